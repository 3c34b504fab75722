/*
 * Part of the backend stand-in (see Backend): coupon links, share counts and coupon orders.
 */
package com.lorvotor.backend;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 2016 converts a coupon goods' link into an order link (a click URL on the server that
 * names the device, the goods and the target link); 2021 counts a share of a share-feed post and
 * gives its new count; 4001 sid=18 gives the session user's coupon orders (gettype 0 all,
 * 1 待付款, 2 已付款 or settled, 3 已失效). The coupon goods detail (2017) is SearchArea's, the
 * seckill pages StyleArea's.
 */
public final class CouponArea implements Backend.Area {

    /** Order status: 0 to pay, 1 paid, 2 settled, 3 invalid. */
    private static final String[][] ORDERS = {
            // UID, order_sn, goods_id, order_amount (cents), order_status, days ago
            {"10001", "CP240501001", "2001", "16900", "0", "0"},
            {"10001", "CP240428002", "2002", "2990", "1", "3"},
            {"10001", "CP240420003", "2001", "16900", "2", "11"},
            {"10001", "CP240410004", "2003", "6900", "3", "21"},
            {"10002", "CP240502005", "2002", "2990", "1", "1"},
    };
    private static final String[] HINTS = {
            "订单待付款，付款后可获得预估佣金", "订单已付款，确认收货后结算佣金", "佣金已结算到余额", "订单已失效，无佣金"};

    @Override
    public void register(Backend backend) {
        backend.action(2016, this::changeUrl);
        backend.action(2021, this::shareCount);
        backend.page("18", this::orders);
    }

    private JsonObject changeUrl(Request request) throws Backend.Failure {
        // the app sends no session here (only MobileKey and sign): the link names the device
        String mobileKey = request.param("MobileKey", request.param("mobilekey", "app"));
        String shopType = request.param("shoptype", "");
        String goodsId = request.param("goods_id", "");
        JsonObject coupon = null;
        for (JsonObject c : request.store().select("coupons", "goods_id", goodsId)) {
            if (shopType.equals(Store.text(c, "shop_type"))) {
                coupon = c;
            }
        }
        if (coupon == null) {
            return Backend.result(0, "商品不存在");
        }
        // the link the app sent, else the goods' own
        String link = request.param("coupon_link", "");
        if (link.isEmpty()) {
            link = Store.text(coupon, "coupon_link");
        }
        if (link == null || link.isEmpty()) {
            // a goods without a coupon link: its goods page
            link = request.backend().publicUrl("views/pdgoodsdetails.aspx?goods_id=" + goodsId + "&shoptype=" + shopType);
        }
        JsonObject out = Backend.result(1, "");
        out.addProperty("Url", request.backend().publicUrl("union/click?shoptype=" + shopType + "&goods_id=" + goodsId
                + "&mk=" + URLEncoder.encode(mobileKey, StandardCharsets.UTF_8) + "&to=" + URLEncoder.encode(link, StandardCharsets.UTF_8)));
        return out;
    }

    /** Share-feed posts are numbered from 1 in the order of the coupons table (see StyleArea). */
    private JsonObject shareCount(Request request) throws Backend.Failure {
        int id = request.intParam("id", 0);
        List<JsonObject> coupons = request.store().table("coupons");
        if (id < 1 || id > coupons.size()) {
            throw new Backend.Failure(Backend.REQUEST_ERROR, "no post " + id);
        }
        Store store = request.store();
        int count;
        synchronized (store) {
            JsonObject row = store.find("share_counts", "id", String.valueOf(id));
            if (row == null) {
                row = new JsonObject();
                row.addProperty("id", id);
                row.addProperty("ShareNum", Store.integer(coupons.get(id - 1), "sold_quantity") / 10);
                store.table("share_counts").add(row);
            }
            count = Store.integer(row, "ShareNum") + 1;
            row.addProperty("ShareNum", count);
        }
        JsonObject out = new JsonObject();
        out.addProperty("Status", 1);
        out.addProperty("ShareNum", count);
        return out;
    }

    private Pages.Page orders(Request request) throws Backend.Failure {
        JsonObject user = request.requireUser();
        int getType = request.intParam("gettype", 0);
        String uid = Store.text(user, "UID");
        List<JsonObject> rows = new ArrayList<JsonObject>();
        long now = System.currentTimeMillis();
        for (String[] o : ORDERS) {
            int status = Integer.parseInt(o[4]);
            boolean wanted = getType == 0 || (getType == 1 && status == 0)
                    || (getType == 2 && (status == 1 || status == 2)) || (getType == 3 && status == 3);
            if (!uid.equals(o[0]) || !wanted) {
                continue;
            }
            JsonObject coupon = request.store().find("coupons", "goods_id", o[2]);
            int amount = Integer.parseInt(o[3]);
            JsonObject row = new JsonObject();
            row.addProperty("Tag", o[1]);
            row.addProperty("order_sn", o[1]);
            row.addProperty("goods_id", o[2]);
            row.addProperty("goods_name", Store.text(coupon, "goods_name"));
            row.addProperty("goods_thumbnail_url", Store.text(coupon, "goods_thumbnail_url"));
            row.addProperty("order_amount", amount);
            // commission: the amount paid times the user's rate (per mille)
            row.addProperty("commission_amount", status == 3 ? 0 : amount * Store.integer(coupon, "client_rate") / 1000);
            row.addProperty("order_status", status);
            row.addProperty("bottom_hint_content", HINTS[status]);
            // epoch seconds
            row.addProperty("order_group_success_time", String.valueOf(now / 1000 - Long.parseLong(o[5]) * 86400L));
            row.addProperty("shop_type", Store.integer(coupon, "shop_type"));
            row.addProperty("isjdsale", Store.integer(coupon, "isjdsale"));
            rows.add(row);
        }
        String[] names = {"全部", "待付款", "已付款", "已失效"};
        String name = getType >= 0 && getType < names.length ? names[getType] : names[0];
        Pages.Page page = new Pages.Page("18", "我的订单", name).nextUpdate(0);
        page.form(15, name).rows(rows, 10);
        return page;
    }
}
