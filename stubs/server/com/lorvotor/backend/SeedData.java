/*
 * Part of the backend stand-in (see Backend): the small data set it ships with.
 */
package com.lorvotor.backend;

/**
 * The data set the backend answers from, as JSON: top-level arrays are tables (Store.table),
 * objects are settings (Store.object). Field names are those the app reads where there is one.
 * <ul>
 * <li>zone: the 1001 zone config (NextUpdateTimeSpan is added when answering).</li>
 * <li>users: accounts; Password is the plain password (login compares it through
 *     LoginArea.passwordMatches).</li>
 * <li>goods: trial goods; EndInDays = days from now until the trial closes.</li>
 * <li>trials: a user's trial of a goods; Stage: 1 applied (待开奖), 2 won, order to be placed
 *     (待下单), 3 order number sent (待确认), 4 confirmed, to be evaluated (待评价), 5 evaluated,
 *     cash back pending (返现), 6 done, 0 not won or given up.</li>
 * <li>coupons: coupon goods (prices in cents; StartInDays/EndInDays give the coupon's times).</li>
 * <li>messages: UID "0" = for everybody.</li>
 * <li>appeals, banners and entries (home page), update (the newest version for the update check).</li>
 * </ul>
 * Image URLs point at /img/NAME.png, which the backend draws as a plain coloured square.
 */
final class SeedData {

    private SeedData() {
    }

    static final String JSON = """
{
  "zone": {
    "Img150150": "", "Img160160": "", "Img360360": "",
    "getInviteShareUrl": "https://aa.shop.example/Page/InvitingApprentice.html",
    "getInviteAwardFee": "2", "getBindNewFee": "1",
    "ShareLogo": "https://aa.shop.example/img/logo.png",
    "HandlingFee": "0.01", "MinHandlingFee": "1", "MaxHandlingFee": "25",
    "HandlingTipBox": "提现收取1%手续费，最低1元，最高25元", "HandlingTipTop": "提现手续费1%",
    "MinCashOut": "10",
    "ctrows": [
      {"ImgUrl": "https://aa.shop.example/img/ct-digital.png", "DetailHref": "xaction:search(耳机)", "Title": "数码"},
      {"ImgUrl": "https://aa.shop.example/img/ct-home.png", "DetailHref": "xaction:search(收纳)", "Title": "家居"}
    ],
    "JDTypeRows": [
      {"JDTypeID": "1", "Href": "xaction:byte(https://aa.shop.example/Api.ashx?actionid=4001&sid=16)", "Title": "精选"},
      {"JDTypeID": "2", "Href": "xaction:byte(https://aa.shop.example/Api.ashx?actionid=4001&sid=16&type=2)", "Title": "数码"}
    ],
    "JDSearchRows": [
      {"Title": "综合", "SRows": []},
      {"Title": "销量", "SRows": [{"OrderType": 1, "OrderID": 0}]},
      {"Title": "价格", "SRows": [{"OrderType": 2, "OrderID": 0}, {"OrderType": 2, "OrderID": 1}]}
    ],
    "hideVerify": 1
  },
  "users": [
    {"UID": "10001", "UserName": "13800000001", "Password": "123456", "MobilePhone": "13800000001",
     "NickName": "小试", "UImg": "https://aa.shop.example/img/avatar-10001.png", "USex": 1,
     "AlipayAccount": "", "TrueName": "", "PromotionRole": 0, "InvitationCode": "TR10001",
     "masterInvitCode": "", "certificationStatus": 0, "oldSn": "", "USign": "",
     "WeiXinUnionId": "wx-union-10001", "WeiXin": "", "QQ": "", "Balance": "23.50",
     "CreatTime": "2024-04-01 09:30"},
    {"UID": "10002", "UserName": "13800000002", "Password": "abc123", "MobilePhone": "13800000002",
     "NickName": "盟主老王", "UImg": "https://aa.shop.example/img/avatar-10002.png", "USex": 1,
     "AlipayAccount": "wang@example.com", "TrueName": "王五", "PromotionRole": 1, "InvitationCode": "TR10002",
     "masterInvitCode": "TR10001", "certificationStatus": 1, "oldSn": "", "USign": "",
     "WeiXinUnionId": "wx-union-10002", "WeiXin": "laowang", "QQ": "", "Balance": "108.00",
     "CreatTime": "2024-04-20 16:05"}
  ],
  "goods": [
    {"GoodsID": 101, "Title": "无线蓝牙耳机 降噪版", "ShopName": "声悦数码旗舰店", "ShopNameShort": "声悦",
     "ShopType": 1, "Price": "129.00", "Num": 10, "NumUnit": "份", "ApplicationNum": 36, "WinNum": 4,
     "Limit": 1, "activityType": 0, "ImgUrl": "https://aa.shop.example/img/goods-101.png",
     "CommodityPassword": "JD101", "Keywords": ["耳机", "蓝牙"], "EndInDays": 3,
     "CautionMoney": "129.00", "returnMoney": "129.00", "Specification": "黑色"},
    {"GoodsID": 102, "Title": "不锈钢保温杯 500ml", "ShopName": "居家好物店", "ShopNameShort": "居家",
     "ShopType": 2, "Price": "59.00", "Num": 20, "NumUnit": "个", "ApplicationNum": 58, "WinNum": 12,
     "Limit": 1, "activityType": 0, "ImgUrl": "https://aa.shop.example/img/goods-102.png",
     "CommodityPassword": "TB102", "Keywords": ["杯子", "保温"], "EndInDays": 5,
     "CautionMoney": "59.00", "returnMoney": "59.00", "Specification": "白色"},
    {"GoodsID": 103, "Title": "桌面收纳盒三件套", "ShopName": "整理控", "ShopNameShort": "整理控",
     "ShopType": 3, "Price": "39.90", "Num": 30, "NumUnit": "套", "ApplicationNum": 20, "WinNum": 9,
     "Limit": 1, "activityType": 1, "ImgUrl": "https://aa.shop.example/img/goods-103.png",
     "CommodityPassword": "TM103", "Keywords": ["收纳"], "EndInDays": 2,
     "CautionMoney": "39.90", "returnMoney": "39.90", "Specification": "三件套"},
    {"GoodsID": 104, "Title": "便携榨汁杯", "ShopName": "鲜榨生活", "ShopNameShort": "鲜榨",
     "ShopType": 1, "Price": "89.00", "Num": 8, "NumUnit": "个", "ApplicationNum": 15, "WinNum": 0,
     "Limit": 1, "activityType": 0, "ImgUrl": "https://aa.shop.example/img/goods-104.png",
     "CommodityPassword": "JD104", "Keywords": ["榨汁", "杯子"], "EndInDays": 6,
     "CautionMoney": "89.00", "returnMoney": "89.00", "Specification": "粉色"},
    {"GoodsID": 105, "Title": "护眼台灯", "ShopName": "光明灯饰", "ShopNameShort": "光明",
     "ShopType": 2, "Price": "99.00", "Num": 5, "NumUnit": "台", "ApplicationNum": 41, "WinNum": 1,
     "Limit": 1, "activityType": 0, "ImgUrl": "https://aa.shop.example/img/goods-105.png",
     "CommodityPassword": "TB105", "Keywords": ["台灯"], "EndInDays": 4,
     "CautionMoney": "99.00", "returnMoney": "99.00", "Specification": "白色"}
  ],
  "trials": [
    {"TrialID": 1, "UID": "10001", "GoodsID": 101, "Stage": 2},
    {"TrialID": 2, "UID": "10001", "GoodsID": 102, "Stage": 1},
    {"TrialID": 3, "UID": "10001", "GoodsID": 103, "Stage": 4},
    {"TrialID": 4, "UID": "10002", "GoodsID": 101, "Stage": 5}
  ],
  "coupons": [
    {"goods_id": "2001", "goods_name": "机械键盘 87键", "shop_type": 1, "mall_name": "键客旗舰店",
     "goods_thumbnail_url": "https://aa.shop.example/img/coupon-2001.png",
     "goods_image_url": "https://aa.shop.example/img/coupon-2001-big.png",
     "sold_quantity": 532, "min_group_price": 19900, "min_normal_price": 24900, "has_coupon": 1,
     "coupon_min_order_amount": 15000, "coupon_discount": 3000, "coupon_total_quantity": 1000,
     "coupon_remain_quantity": 468, "StartInDays": -1, "EndInDays": 7, "client_rate": "200",
     "alliance_client_rate": "300", "coupon_link": "https://item.m.jd.com/product/2001.html", "isjdsale": 1},
    {"goods_id": "2002", "goods_name": "纯棉毛巾 4条装", "shop_type": 2, "mall_name": "棉语家纺",
     "goods_thumbnail_url": "https://aa.shop.example/img/coupon-2002.png",
     "goods_image_url": "https://aa.shop.example/img/coupon-2002-big.png",
     "sold_quantity": 2310, "min_group_price": 3990, "min_normal_price": 4990, "has_coupon": 1,
     "coupon_min_order_amount": 3000, "coupon_discount": 1000, "coupon_total_quantity": 5000,
     "coupon_remain_quantity": 2690, "StartInDays": -2, "EndInDays": 3, "client_rate": "150",
     "alliance_client_rate": "250", "coupon_link": "https://detail.tmall.example/2002", "isjdsale": 0},
    {"goods_id": "2003", "goods_name": "坚果礼盒 1kg", "shop_type": 4, "mall_name": "果仁铺",
     "goods_thumbnail_url": "https://aa.shop.example/img/coupon-2003.png",
     "goods_image_url": "https://aa.shop.example/img/coupon-2003-big.png",
     "sold_quantity": 880, "min_group_price": 6900, "min_normal_price": 8900, "has_coupon": 0,
     "coupon_min_order_amount": 0, "coupon_discount": 0, "coupon_total_quantity": 0,
     "coupon_remain_quantity": 0, "StartInDays": 0, "EndInDays": 0, "client_rate": "100",
     "alliance_client_rate": "180", "coupon_link": "", "isjdsale": 0}
  ],
  "messages": [
    {"NotificationID": 1, "UID": "0", "NotificationTitle": "欢迎来到0元试用",
     "NotificationContent": "每天都有新的免费试用，快去申请吧！", "DetailHref": "https://aa.shop.example/help/qa.html",
     "IsRead": 0, "AddTime": "2024-05-01 10:00", "ImgUrl": "https://aa.shop.example/img/msg-welcome.png"},
    {"NotificationID": 2, "UID": "10001", "NotificationTitle": "恭喜您获得试用资格",
     "NotificationContent": "您申请的「无线蓝牙耳机 降噪版」已中奖，请尽快下单并提交订单号。", "DetailHref": "xaction:go(1,3)",
     "IsRead": 0, "AddTime": "2024-05-02 09:30", "ImgUrl": "https://aa.shop.example/img/goods-101.png"},
    {"NotificationID": 3, "UID": "10001", "NotificationTitle": "订单已确认",
     "NotificationContent": "「桌面收纳盒三件套」的订单已确认，请提交试用报告。", "DetailHref": "xaction:go(4,3)",
     "IsRead": 1, "AddTime": "2024-05-03 18:12", "ImgUrl": "https://aa.shop.example/img/goods-103.png"},
    {"NotificationID": 4, "UID": "10002", "NotificationTitle": "返现处理中",
     "NotificationContent": "您的试用报告已通过，返现将在3个工作日内到账。", "DetailHref": "xaction:go(0,3)",
     "IsRead": 0, "AddTime": "2024-05-04 11:00", "ImgUrl": "https://aa.shop.example/img/goods-101.png"}
  ],
  "appeals": [
    {"RepresentationsID": 1, "UID": "10001", "GoodsID": 103, "TrialID": 3, "TrialProcessID": 4,
     "CreateTime": "2024-05-05 14:20", "Reasons": "商家未确认订单", "Remarks": "已按要求下单，订单号已提交。",
     "ImgUrl": [], "Status": 1}
  ],
  "banners": [
    {"AdvName": "新人0元试用", "ImgUrl": "https://aa.shop.example/img/banner-new.png", "Href": "xaction:go(101,2)"},
    {"AdvName": "邀请好友赚奖励", "ImgUrl": "https://aa.shop.example/img/banner-invite.png",
     "Href": "https://aa.shop.example/Page/InvitingApprentice.html"}
  ],
  "entries": [
    {"Title": "新品试用", "ImgUrl": "https://aa.shop.example/img/entry-new.png",
     "Href": "xaction:byte(https://aa.shop.example/Api.ashx?actionid=4001&sid=2&newpage=1)"},
    {"Title": "我的试用", "ImgUrl": "https://aa.shop.example/img/entry-trial.png", "Href": "xaction:go(0,3)"},
    {"Title": "消息", "ImgUrl": "https://aa.shop.example/img/entry-msg.png", "Href": "xaction:go(0,4)"},
    {"Title": "常见问题", "ImgUrl": "https://aa.shop.example/img/entry-qa.png", "Href": "https://aa.shop.example/help/qa.html"},
    {"Title": "精选", "ImgUrl": "https://aa.shop.example/img/entry-featured.png",
     "Href": "xaction:byte(https://aa.shop.example/Api.ashx?actionid=4001&sid=16)"}
  ],
  "update": {
    "version": "3.01",
    "content": "<p>1. 试用流程更顺畅</p><p>2. 修复已知问题</p>"
  }
}
""";
}
