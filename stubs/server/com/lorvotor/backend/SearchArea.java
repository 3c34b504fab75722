/*
 * Part of the backend stand-in (see Backend): search, the coupon look-up and the help pages with
 * xaction: links.
 */
package com.lorvotor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 4002 searches the trial goods (title, shop name, keywords) and 4004 the coupon goods (name, mall
 * name), both for the keyword, paged by pageindex/pagesize (Pages), 4004 sorted by ordertype
 * (1 sales, 2 coupon price; orderid 0 ascending, 1 descending; others as stored); 4003 gives the
 * words of the data that contain the keyword; 2017 gives one coupon goods by shoptype and goods_id
 * (isout=1: a goods seen outside the app, answered with an empty Tag when it has no coupon).
 * help/qa.html, help/jd.html and Page/InvitingApprentice.html are served here with the xaction:
 * links the app's browser follows (they win over StaticArea's plain pages by their longer path).
 */
public final class SearchArea implements Backend.Area {

    private static final int MAX_WORDS = 10;

    @Override
    public void register(Backend backend) {
        backend.action(4002, this::searchGoods);
        backend.action(4003, this::relatedWords);
        backend.action(4004, this::searchCoupons);
        backend.action(2017, this::couponDetail);
        backend.route("/help/qa.html", this::qaPage);
        backend.route("/help/jd.html", this::jdPage);
        backend.route("/page/invitingapprentice.html", this::invitePage);
    }

    private JsonObject searchGoods(Request request) throws Backend.Failure {
        String keyword = keyword(request);
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject g : request.store().table("goods")) {
            if (matches(keyword, Store.text(g, "Title"), Store.text(g, "ShopName")) || matches(keyword, words(g, "Keywords"))) {
                rows.add(PageArea.goodsRow(g));
            }
        }
        return results(request, 4002, keyword, 3, "试用商品", rows);
    }

    private JsonObject searchCoupons(Request request) throws Backend.Failure {
        String keyword = keyword(request);
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject c : request.store().table("coupons")) {
            if (matches(keyword, Store.text(c, "goods_name"), Store.text(c, "mall_name"))) {
                found.add(c);
            }
        }
        final int orderType = request.intParam("ordertype", 0);
        final int direction = request.intParam("orderid", 0) == 1 ? -1 : 1;
        if (orderType == 1) {
            // sales: the best sellers first
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Store.integer(b, "sold_quantity") - Store.integer(a, "sold_quantity");
                }
            });
        } else if (orderType == 2) {
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return direction * (couponPrice(a) - couponPrice(b));
                }
            });
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject c : found) {
            rows.add(PageArea.couponRow(c));
        }
        return results(request, 4004, keyword, 18, "优惠券", rows);
    }

    /** A search's answer: the rows in one form of the given ID, or the not-found hint. */
    private static JsonObject results(Request request, int actionId, String keyword, int formId, String formName,
            List<JsonObject> rows) {
        Pages.Page page = new Pages.Page(String.valueOf(actionId), "搜索", "搜索结果").nextUpdate(0);
        if (rows.isEmpty()) {
            page.form(5, "提示").set("InnerHtml", notFound(keyword)).set("State", 0);
        } else {
            page.form(formId, formName).rows(rows, 20);
        }
        return Pages.answer(request, actionId, page);
    }

    private JsonObject relatedWords(Request request) throws Backend.Failure {
        String keyword = keyword(request);
        Set<String> found = new LinkedHashSet<String>();
        for (JsonObject g : request.store().table("goods")) {
            List<String> candidates = words(g, "Keywords");
            candidates.add(Store.text(g, "Title"));
            for (String w : candidates) {
                if (found.size() < MAX_WORDS && matches(keyword, w)) {
                    found.add(w);
                }
            }
        }
        for (JsonObject c : request.store().table("coupons")) {
            String name = Store.text(c, "goods_name");
            if (found.size() < MAX_WORDS && matches(keyword, name)) {
                found.add(name);
            }
        }
        JsonArray rows = new JsonArray();
        for (String w : found) {
            rows.add(w);
        }
        JsonObject output = new JsonObject();
        // The app keeps one cache entry for every keyword: a cached answer would show the words of
        // an earlier keyword, so none is cached.
        output.addProperty("NextUpdateTimeSpan", 0);
        output.add("Rows", rows);
        return output;
    }

    private JsonObject couponDetail(Request request) throws Backend.Failure {
        String goodsId = request.param("goods_id", "");
        String shopType = request.param("shoptype");
        boolean outside = "1".equals(request.param("isout"));
        JsonObject coupon = null;
        for (JsonObject c : request.store().select("coupons", "goods_id", goodsId)) {
            if (shopType == null || shopType.equals(Store.text(c, "shop_type"))) {
                coupon = c;
                break;
            }
        }
        if (outside && (coupon == null || Store.integer(coupon, "has_coupon") != 1)) {
            // no coupon for a goods found outside the app
            JsonObject none = new JsonObject();
            none.addProperty("Tag", "");
            none.addProperty("goods_id", "0");
            return none;
        }
        if (coupon == null) {
            throw new Backend.Failure(Backend.REQUEST_ERROR, "商品不存在");
        }
        return PageArea.couponRow(coupon);
    }

    // ------ pages with xaction: links ------ //

    private Backend.Reply qaPage(Request request) {
        Backend backend = request.backend();
        JsonObject goods = first(request.store().table("goods"));
        StringBuilder body = new StringBuilder();
        body.append("<p>问：怎样申请试用？</p><p>答：在商品页点“申请试用”，中奖后按提示下单、提交订单号和试用报告。</p>");
        if (goods != null) {
            body.append(link("xaction:go(" + Store.text(goods, "GoodsID") + ",2)", "去看看：" + Store.text(goods, "Title")));
        }
        body.append(link("xaction:byte(" + backend.apiUrl(4001, "sid=2&newpage=1") + ")", "今日新品试用"));
        body.append("<p>问：中奖后在哪里下单？</p><p>答：在“我的试用”里找到中奖商品，按说明去淘宝或京东搜索下单。</p>");
        body.append(link("xaction:go(1,3)", "我的试用"));
        body.append(link("xaction:aspx(" + backend.publicUrl("help/taokl.html") + ")", "淘口令使用说明"));
        return page("常见问题", body.toString());
    }

    private Backend.Reply jdPage(Request request) {
        StringBuilder body = new StringBuilder();
        body.append("<p>在京东商品页点“一键找券”，有优惠券的商品会显示“分享赚”和“领券”。</p>");
        for (JsonObject c : request.store().table("coupons")) {
            String link = Store.text(c, "coupon_link");
            if (Store.integer(c, "shop_type") == 1 && link != null && !link.isEmpty()) {
                body.append(link(link, "试一试：" + Store.text(c, "goods_name")));
                body.append(link("xaction:go(1_" + Store.text(c, "goods_id") + ",6)", "查看优惠详情"));
            }
        }
        return page("京东采集优惠券说明", body.toString());
    }

    private Backend.Reply invitePage(Request request) {
        StringBuilder body = new StringBuilder();
        body.append("<p>把邀请链接分享给好友，好友填写你的邀请码后即成为你的徒弟，徒弟试用和推广时你都有奖励。</p>");
        // type 0 with empty fields: the app's own invitation share
        body.append(link("xaction:share(0,,,,)", "立即邀请"));
        body.append(link("xaction:go(0,1)", "查看我的邀请码"));
        return page("如何邀请徒弟", body.toString());
    }

    private static Backend.Reply page(String title, String body) {
        return Backend.Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>");
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + href.replace("&", "&amp;") + "\">" + text + "</a></p>";
    }

    // ------ matching ------ //

    private static String keyword(Request request) throws Backend.Failure {
        String keyword = request.param("keyword", "").trim();
        if (keyword.isEmpty()) {
            throw new Backend.Failure(Backend.REQUEST_ERROR, "请输入搜索关键字");
        }
        return keyword;
    }

    private static boolean matches(String keyword, String... texts) {
        return matches(keyword, java.util.Arrays.asList(texts));
    }

    private static boolean matches(String keyword, List<String> texts) {
        String k = keyword.toLowerCase(Locale.ROOT);
        for (String t : texts) {
            if (t != null && t.toLowerCase(Locale.ROOT).contains(k)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> words(JsonObject row, String field) {
        List<String> out = new ArrayList<String>();
        JsonElement e = row.get(field);
        if (e != null && e.isJsonArray()) {
            for (JsonElement w : e.getAsJsonArray()) {
                out.add(w.getAsString());
            }
        }
        return out;
    }

    private static int couponPrice(JsonObject c) {
        int price = Store.integer(c, "min_group_price");
        return Store.integer(c, "has_coupon") == 1 ? price - Store.integer(c, "coupon_discount") : price;
    }

    private static String notFound(String keyword) {
        return "没有找到与“" + keyword.replace("<", "&lt;") + "”相关的商品";
    }

    private static JsonObject first(List<JsonObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
