/*
 * Endpoint addresses kept as string constants. Each backend action is the same Api.ashx handler
 * picked by its actionid query number, while help and promotion pages are static paths. All of
 * these except BASE_API_URL are joined to one https host by buildUrl when the class initializes.
 */
package com.lorvotor.trial;

public class ApiUrls {
    /**
     * Written out whole rather than built by buildUrl, so its host and scheme differ from every
     * other constant here, and it already ends with the query's question mark.
     */
    public static final String BASE_API_URL = "http://au.shop.example/Api.ashx?";
    /**
     * Each actionid constant already holds a query with its first parameter after the question
     * mark, so further parameters must be appended with an ampersand, not another question mark.
     */
    public static final String API_1001_URL = buildUrl("Api.ashx?actionid=1001");//banner信息
    public static final String API_2001_URL = buildUrl("Api.ashx?actionid=2001");//获取今日新品推荐
    public static final String API_2002_URL = buildUrl("Api.ashx?actionid=2002");//获取热评精品推荐
    public static final String API_2003_URL = buildUrl("Api.ashx?actionid=2003");//获取入驻品牌
    public static final String API_2004_URL = buildUrl("Api.ashx?actionid=2004");//获取搜索框默认文字
    public static final String API_2005_URL = buildUrl("Api.ashx?actionid=2005");//搜索框提示
    public static final String API_2006_URL = buildUrl("Api.ashx?actionid=2006");//获取其它地区精品推荐
    public static final String API_2010_URL = buildUrl("Api.ashx?actionid=2010");//精品商品左侧分类
    public static final String API_2011_URL = buildUrl("Api.ashx?actionid=2011");//精品-商品搜索
    public static final String API_2012_URL = buildUrl("Api.ashx?actionid=2012");//商品详情（淘宝）
    public static final String API_2013_URL = buildUrl("Api.ashx?actionid=2013");//商品详情（京东）
    public static final String API_2014_URL = buildUrl("Api.ashx?actionid=2014");//商品详情推荐
    public static final String API_2015_URL = buildUrl("Api.ashx?actionid=2015");//获取淘宝推广列表
    public static final String API_2016_URL = buildUrl("Api.ashx?actionid=2016");//获取淘宝推广链接
    public static final String API_2017_URL = buildUrl("Api.ashx?actionid=2017");//获取京东推广列表
    public static final String API_2018_URL = buildUrl("Api.ashx?actionid=2018");//获取京东推广链接
    public static final String API_2019_URL = buildUrl("Api.ashx?actionid=2019");//获取推广店铺列表
    public static final String API_2020_URL = buildUrl("Api.ashx?actionid=2020");//获取店铺二维码
    public static final String API_2021_URL = buildUrl("Api.ashx?actionid=2021");//获取入驻店铺列表
    public static final String API_2022_URL = buildUrl("Api.ashx?actionid=2022");//测试接口
    public static final String API_2025_URL = buildUrl("Api.ashx?actionid=2025");//分享按钮（分享有礼）（试用使用）
    public static final String API_2026_URL = buildUrl("Api.ashx?actionid=2026");//添加采集
    public static final String API_2028_URL = buildUrl("Api.ashx?actionid=2028");//商品搜索类别
    public static final String API_2029_URL = buildUrl("Api.ashx?actionid=2029");//地区分类
    public static final String API_2030_URL = buildUrl("Api.ashx?actionid=2030");//获取地区
    // The next three actionids, and ACCOUNT_CENTER's below, are not named anywhere in the code;
    // these numbers are free ones picked for them (the backend stand-in answers them).
    public static final String BIND_INVITATION_CODE_URL = buildUrl("Api.ashx?actionid=2023");//绑定邀请码
    /**
     * Like the line above and the one below, this keeps the actionid form and differs only in the
     * number; the server tells the actions apart by that number alone.
     */
    public static final String BIND_WEIXIN = buildUrl("Api.ashx?actionid=2024");//绑定微信
    public static final String WITHDRAW_URL = buildUrl("Api.ashx?actionid=2027");//提现

    /**
     * The 3000 numbers group account-side actions such as points, coupon lists, coupon
     * transactions and income details, alongside ACCOUNT_CENTER below.
     */
    public static final String API_3001_URL = buildUrl("Api.ashx?actionid=3001");//积分等级
    public static final String API_3002_URL = buildUrl("Api.ashx?actionid=3002");//成功券列表
    public static final String API_3003_URL = buildUrl("Api.ashx?actionid=3003");//成功券金额交易
    public static final String ACCOUNT_CENTER = buildUrl("Api.ashx?actionid=3004");//个人中心 (actionid picked, see above)
    public static final String API_3005_URL = buildUrl("Api.ashx?actionid=3005");//积分、提现明细

    /**
     * The 4000 numbers cover category data, reporting the device token, app start and home-module
     * categories; 7001 checks for updates and 9001 logs in.
     */
    public static final String API_4001_URL = buildUrl("Api.ashx?actionid=4001");//获取类别信息
    public static final String API_4002_URL = buildUrl("Api.ashx?actionid=4002");//上报设备标识符deviceToken
    public static final String API_4003_URL = buildUrl("Api.ashx?actionid=4003");//启动APP
    public static final String API_4004_URL = buildUrl("Api.ashx?actionid=4004");//获取首页模块分类信息（精、品牌）

    public static final String API_7001_URL = buildUrl("Api.ashx?actionid=7001");//检查版本更新

    public static final String API_9001_URL = buildUrl("Api.ashx?actionid=9001");//用户登录

    /**
     * These page constants are plain paths with no actionid query; help/qa.html, for example,
     * becomes the host root followed by help/qa.html.
     */
    public static final String HELP_QA_URL = buildUrl("help/qa.html");//一些常见问题
    public static final String INCOME_DETAIL_URL = buildUrl("Views/income/detail.aspx");//账户收支明细
    public static final String HELP_TAOKL_URL = buildUrl("help/taokl.html");//显示淘口令使用说明操作
    public static final String HELP_JD_URL = buildUrl("help/jd.html");//京东采集优惠券说明
    public static final String HELP_ASSESSMENT_REPORT_URL = buildUrl("help/assessmentreport.html");//评估报告的作用说明
    public static final String HELP_TAOBAO_COMMENT_URL = buildUrl("help/taobaocomment.html");//“评论-淘宝”使用说明
    public static final String HELP_JD_COMMENT_URL = buildUrl("help/jdcomment.html");//“评论-京东”使用说明
    public static final String HELP_PROBLEM_URL = buildUrl("help/problem.html");//使用前必读
    public static final String HELP_USER_PROTOCOL_URL = buildUrl("help/userprotocol.html");//用户须知协议
    public static final String HELP_PRIVATE_URL = buildUrl("help/private.html");//隐私保护政策
    public static final String PAGE_INVITING_APPRENTICE_URL = buildUrl("Page/InvitingApprentice.html");//如何邀请徒弟
    public static final String PAGE_SHARE_INVITING_URL = buildUrl("Page/ShareInviting.html");//如何高质量分享和邀请好友
    public static final String PAGE_INCOME_OF_APPRENTICE_URL = buildUrl("Page/IncomeOfApprentice.html");//徒弟收益如何计算
    public static final String PAGE_INCOME_RANKINGS_URL = buildUrl("Page/IncomeRankings.html");//如何登上榜单收益

    /**
     * Uses only a string literal and reads no static field, so the field initializers above can
     * call it even though it is declared after them. A path starting with a slash would produce a
     * double slash after the host, since no separator check is done.
     */
    private static String buildUrl(String path) {
        return "https://aa.shop.example/" + path;
    }
}
