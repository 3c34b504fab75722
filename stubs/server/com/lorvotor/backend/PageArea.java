/*
 * Part of the backend stand-in (see Backend): server-built pages (4001).
 */
package com.lorvotor.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 4001 answers the page of its sid (Backend.page registers one; other areas add theirs). This
 * area builds sid 1 (home: banner, entries, trial goods, coupon goods), sid 2 (new trial goods)
 * and sid 11 (the session user's messages), from the seed's tables.
 */
public final class PageArea implements Backend.Area {

    @Override
    public void register(Backend backend) {
        backend.action(4001, request -> {
            String sid = request.param("sid", "");
            Backend.PageBuilder builder = request.backend().pageBuilder(sid);
            if (builder == null) {
                throw new Backend.Failure(Backend.REQUEST_ERROR, "unknown page sid " + sid);
            }
            return Pages.answer(request, 4001, builder.build(request));
        });
        backend.page("1", this::home);
        backend.page("2", this::newGoods);
        backend.page("11", this::messages);
    }

    private Pages.Page home(Request request) {
        Store store = request.store();
        Backend backend = request.backend();
        Pages.Page page = new Pages.Page("1", "首页", "首页");
        page.form(4, "广告").set("Interval", 5000).set("ratio", "0.4")
                .rows(copy(store.table("banners")), 10);
        page.form(1, "入口").rows(copy(store.table("entries")), 8);
        page.form(6, "今日试用").set("Title", "今日试用").set("RightTitle", "更多")
                .set("MoreHref", "xaction:byte(" + backend.apiUrl(4001, "sid=2&newpage=1") + ")");
        List<JsonObject> goods = new ArrayList<JsonObject>();
        for (JsonObject g : store.table("goods")) {
            if (Store.integer(g, "EndInDays") > 0) {
                goods.add(goodsRow(g));
            }
        }
        page.form(2, "推荐试用").rows(goods, 4);
        page.form(6, "领券省钱").set("Title", "领券省钱");
        List<JsonObject> coupons = new ArrayList<JsonObject>();
        for (JsonObject c : store.table("coupons")) {
            coupons.add(couponRow(c));
        }
        page.form(14, "优惠券").rows(coupons, 2);
        return page;
    }

    private Pages.Page newGoods(Request request) {
        List<JsonObject> goods = new ArrayList<JsonObject>();
        for (JsonObject g : request.store().table("goods")) {
            if (Store.integer(g, "EndInDays") > 0) {
                goods.add(g);
            }
        }
        // newest first
        Collections.sort(goods, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Store.integer(b, "GoodsID") - Store.integer(a, "GoodsID");
            }
        });
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject g : goods) {
            rows.add(goodsRow(g));
        }
        Pages.Page page = new Pages.Page("2", "新品", "新品试用");
        page.form(6, "新品试用").set("Title", "新品试用").set("bCenter", 1);
        page.form(5, "提示").set("InnerHtml", "共 " + rows.size() + " 件新品，先到先得").set("State", 0);
        page.form(2, "新品").rows(rows, 4);
        return page;
    }

    private Pages.Page messages(Request request) {
        JsonObject user = request.user();
        String uid = user != null ? Store.text(user, "UID") : null;
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject m : request.store().table("messages")) {
            String to = Store.text(m, "UID");
            if ("0".equals(to) || (uid != null && uid.equals(to))) {
                JsonObject row = m.deepCopy();
                row.remove("UID");
                row.addProperty("Tag", Store.text(m, "NotificationID"));
                row.addProperty("AddTime", String.valueOf(Store.millis(Store.text(m, "AddTime"))));
                rows.add(row);
            }
        }
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Store.integer(b, "NotificationID") - Store.integer(a, "NotificationID");
            }
        });
        Pages.Page page = new Pages.Page("11", "消息", "消息").nextUpdate(0);
        page.form(10, "消息").rows(rows, 10);
        return page;
    }

    /** A trial goods as a GoodsEntity row (forms 2 and 3). */
    public static JsonObject goodsRow(JsonObject goods) {
        JsonObject row = new JsonObject();
        String id = Store.text(goods, "GoodsID");
        row.addProperty("Tag", id);
        row.addProperty("GoodsID", id);
        row.addProperty("Title", Store.text(goods, "Title"));
        row.addProperty("ResidualQuantity", Math.max(0, Store.integer(goods, "Num") - Store.integer(goods, "WinNum")));
        row.addProperty("Limit", Store.integer(goods, "Limit"));
        row.addProperty("Price", Store.text(goods, "Price"));
        row.addProperty("DetailHref", "xaction:go(" + id + ",2)");
        row.addProperty("ImgUrl", Store.text(goods, "ImgUrl"));
        row.addProperty("ShopType", Store.integer(goods, "ShopType"));
        row.addProperty("returnMoney", Store.text(goods, "returnMoney"));
        return row;
    }

    /**
     * A coupon goods as a CoupousEntity row (forms 14, 17, 18, 20): the coupon's times in epoch
     * seconds from StartInDays/EndInDays.
     */
    public static JsonObject couponRow(JsonObject coupon) {
        JsonObject row = coupon.deepCopy();
        long now = System.currentTimeMillis() / 1000;
        row.remove("StartInDays");
        row.remove("EndInDays");
        row.addProperty("Tag", Store.text(coupon, "goods_id"));
        if (Store.integer(coupon, "has_coupon") == 1) {
            row.addProperty("coupon_start_time", String.valueOf(now + 86400L * Store.integer(coupon, "StartInDays")));
            row.addProperty("coupon_end_time", String.valueOf(now + 86400L * Store.integer(coupon, "EndInDays")));
        } else {
            row.addProperty("coupon_start_time", "0");
            row.addProperty("coupon_end_time", "0");
        }
        return row;
    }

    private static List<JsonObject> copy(List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject r : rows) {
            out.add(r.deepCopy());
        }
        return out;
    }
}
