/*
 * Part of the backend stand-in (see Backend): the 4001 pages that show the remaining form IDs.
 */
package com.lorvotor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 4001 pages beside PageArea's: sid 16 (精选, the zone config's JDTypeRows: type bar, new-people
 * tiles, seckill strip, high-commission tiles, hot coupon pager, notices and the trial goods as a
 * two-column waterfall; with seckill=N the coupon goods of that time slot) and sid 20 (晒单: an
 * order bar, the share feed ordered by time or by share count, gettype 1 = the session user's
 * own posts, then two coupon lists in one tab group). Rows come from the goods and coupons tables
 * and from the small tables below.
 */
public final class StyleArea implements Backend.Area {

    private static final String[][] NOTICES = {
            {"1", "试用规则更新", "2024-05-01", "中奖后请在48小时内下单并提交订单号。", "help/qa.html"},
            {"2", "五一活动", "2024-04-28", "活动期间每天加开20份试用名额。", "Page/InvitingApprentice.html"},
    };
    private static final String[][] SHARERS = {
            {"10001", "小试"}, {"10002", "盟主老王"}, {"10001", "小试"},
    };
    private static final String[] SLOT_NAMES = {"10:00", "14:00", "20:00"};

    @Override
    public void register(Backend backend) {
        backend.page("16", this::featured);
        backend.page("20", this::shareFeed);
    }

    private Pages.Page featured(Request request) {
        Store store = request.store();
        Backend backend = request.backend();
        int slot = request.intParam("seckill", -1);
        if (slot >= 0) {
            return seckillSlot(request, slot);
        }
        Pages.Page page = new Pages.Page("16", "精选", "精选").nextUpdate(0);

        List<JsonObject> types = new ArrayList<JsonObject>();
        types.add(typeRow("1", "新品", "img/type-new.png", "xaction:byte(" + backend.apiUrl(4001, "sid=2&newpage=1") + ")", 0));
        types.add(typeRow("2", "晒单", "img/type-share.png", "xaction:byte(" + backend.apiUrl(4001, "sid=20&gettype=0") + ")", 0));
        types.add(typeRow("3", "攻略", "img/type-help.png", backend.publicUrl("help/qa.html"), 2));
        // type 1: the app fetches this page and opens its seckill strip
        types.add(typeRow("4", "秒杀", "img/type-seckill.png", backend.apiUrl(4001, "sid=16"), 1));
        // type 3: the WeChat mini program's free-buy page (the app ignores the link)
        types.add(typeRow("5", "免费购", "img/type-free.png", "miniprogram", 3));
        page.form(19, "分类").rows(types, 8);

        List<JsonObject> tiles = new ArrayList<JsonObject>();
        for (JsonObject g : openGoods(store)) {
            if (Store.integer(g, "activityType") == 1 || tiles.isEmpty()) {
                JsonObject tile = new JsonObject();
                tile.addProperty("Tag", Store.text(g, "GoodsID"));
                tile.addProperty("Img", Store.text(g, "ImgUrl"));
                tile.addProperty("Url", "xaction:go(" + Store.text(g, "GoodsID") + ",2)");
                tiles.add(tile);
            }
        }
        page.form(12, "新人专享").rows(tiles, 4);

        long now = System.currentTimeMillis();
        List<JsonObject> slots = new ArrayList<JsonObject>();
        for (int i = 0; i < SLOT_NAMES.length; i++) {
            // slot 0 is running now, the others start later the same day
            long start = now - 3600000L + i * 4 * 3600000L;
            JsonObject row = new JsonObject();
            row.addProperty("Tag", SLOT_NAMES[i]);
            row.addProperty("start_time", String.valueOf(start));
            row.addProperty("end_time", String.valueOf(start + 4 * 3600000L));
            row.addProperty("cur_time", String.valueOf(now));
            row.addProperty("is_selected", i == 0 ? 1 : 0);
            row.addProperty("href", "xaction:byte(" + backend.apiUrl(4001, "sid=16&seckill=" + i) + ")");
            slots.add(row);
        }
        page.form(16, "限时秒杀").set("is_more", 1).rows(slots, SLOT_NAMES.length);

        List<JsonObject> commission = new ArrayList<JsonObject>();
        for (JsonObject c : store.table("coupons")) {
            JsonObject row = new JsonObject();
            row.addProperty("Tag", Store.text(c, "goods_id"));
            row.addProperty("Title", Store.text(c, "goods_name"));
            row.addProperty("sTitle", "分享赚" + cents(Store.integer(c, "min_group_price") * Store.integer(c, "client_rate") / 1000));
            row.addProperty("ImgUrl", Store.text(c, "goods_thumbnail_url"));
            row.addProperty("Href", "xaction:go(" + Store.integer(c, "shop_type") + "_" + Store.text(c, "goods_id") + ",6)");
            commission.add(row);
        }
        page.form(13, "高佣精选").rows(commission, 4);

        page.form(20, "爆款推荐").rows(coupons(store, false), 10);

        List<JsonObject> notices = new ArrayList<JsonObject>();
        for (String[] n : NOTICES) {
            JsonObject row = new JsonObject();
            row.addProperty("Tag", n[0]);
            row.addProperty("Title", n[1]);
            row.addProperty("Time", n[2]);
            row.addProperty("Content", n[3]);
            row.addProperty("Herf", backend.publicUrl(n[4]));
            notices.add(row);
        }
        page.form(11, "公告").rows(notices, 5);

        List<JsonObject> goods = new ArrayList<JsonObject>();
        for (JsonObject g : openGoods(store)) {
            goods.add(PageArea.goodsRow(g));
        }
        page.form(3, "猜你喜欢").rows(goods, 4);
        return page;
    }

    /** The coupon goods of one seckill time slot: those whose coupon is still running. */
    private Pages.Page seckillSlot(Request request, int slot) {
        String name = slot < SLOT_NAMES.length ? SLOT_NAMES[slot] : "";
        Pages.Page page = new Pages.Page("16", "秒杀", name + "场").nextUpdate(0);
        page.form(18, name + "场").rows(coupons(request.store(), true), 10);
        return page;
    }

    private Pages.Page shareFeed(Request request) {
        Store store = request.store();
        Backend backend = request.backend();
        int getType = request.intParam("gettype", 0);
        int orderType = request.intParam("ordertype", 0);
        JsonObject user = request.user();
        String uid = user != null ? Store.text(user, "UID") : "";

        Pages.Page page = new Pages.Page("20", "晒单", getType == 1 ? "我的晒单" : "晒单").nextUpdate(0);
        JsonObject bar = new JsonObject();
        bar.addProperty("Title", "排序");
        JsonArray orders = new JsonArray();
        String[] titles = {"最新", "最热"};
        for (int i = 0; i < titles.length; i++) {
            JsonObject order = new JsonObject();
            order.addProperty("OrderID", i);
            order.addProperty("Title", titles[i]);
            order.addProperty("OrderUrl", "xaction:byte(" + backend.apiUrl(4001, "sid=20&gettype=" + getType + "&ordertype=" + i) + ")");
            order.addProperty("IsSelection", i == orderType);
            orders.add(order);
        }
        bar.add("RowsOrder", orders);
        List<JsonObject> bars = new ArrayList<JsonObject>();
        bars.add(bar);
        page.form(7, "排序").rows(bars, 1);

        List<JsonObject> posts = new ArrayList<JsonObject>();
        List<JsonObject> coupons = store.table("coupons");
        for (int i = 0; i < coupons.size(); i++) {
            JsonObject c = coupons.get(i);
            String[] sharer = SHARERS[i % SHARERS.length];
            if (getType == 1 && !sharer[0].equals(uid)) {
                continue;
            }
            JsonObject user2 = store.user(sharer[0]);
            JsonObject post = new JsonObject();
            post.addProperty("Tag", String.valueOf(i + 1));
            post.addProperty("id", i + 1);
            post.addProperty("oneShareName", sharer[1]);
            post.addProperty("samllImg", user2 != null ? Store.text(user2, "UImg") : "");
            post.addProperty("shareDes", "入手「" + Store.text(c, "goods_name") + "」，券后只要" + cents(Store.integer(c, "min_group_price") - Store.integer(c, "coupon_discount")) + "元");
            JsonArray imgs = new JsonArray();
            JsonObject img = new JsonObject();
            img.addProperty("url", Store.text(c, "goods_image_url"));
            img.addProperty("width", 400);
            img.addProperty("height", 400);
            imgs.add(img);
            post.add("imgs", imgs);
            post.addProperty("comment", "好评如潮");
            post.addProperty("shareNum", Store.integer(c, "sold_quantity") / 10);
            post.addProperty("goodsHerf", "xaction:go(" + Store.integer(c, "shop_type") + "_" + Store.text(c, "goods_id") + ",6)");
            // epoch milliseconds: one post a day, the newest yesterday
            post.addProperty("createTime", String.valueOf(System.currentTimeMillis() - (coupons.size() - i) * 86400000L));
            post.add("goodstyle", PageArea.couponRow(c));
            posts.add(post);
        }
        if (orderType == 1) {
            Collections.sort(posts, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Store.integer(b, "shareNum") - Store.integer(a, "shareNum");
                }
            });
        } else {
            Collections.reverse(posts);
        }
        page.form(17, "晒单").rows(posts, 2);

        // two coupon lists in one tab group (same GroupIndex, adjacent)
        page.form(18, "有券").set("GroupIndex", "5").rows(coupons(store, true), 10);
        page.form(18, "全部").set("GroupIndex", "5").rows(coupons(store, false), 10);
        return page;
    }

    private static JsonObject typeRow(String tag, String title, String img, String href, int type) {
        JsonObject row = new JsonObject();
        row.addProperty("Tag", tag);
        row.addProperty("title", title);
        row.addProperty("img", "https://aa.shop.example/" + img);
        row.addProperty("herf", href);
        row.addProperty("type", type);
        return row;
    }

    private static List<JsonObject> openGoods(Store store) {
        List<JsonObject> goods = new ArrayList<JsonObject>();
        for (JsonObject g : store.table("goods")) {
            if (Store.integer(g, "EndInDays") > 0) {
                goods.add(g);
            }
        }
        return goods;
    }

    private static List<JsonObject> coupons(Store store, boolean withCouponOnly) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject c : store.table("coupons")) {
            if (!withCouponOnly || Store.integer(c, "has_coupon") == 1) {
                rows.add(PageArea.couponRow(c));
            }
        }
        return rows;
    }

    private static String cents(int cents) {
        return String.format(java.util.Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }
}
