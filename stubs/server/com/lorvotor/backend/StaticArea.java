/*
 * Part of the backend stand-in (see Backend): web pages, images, the update check and its APK.
 */
package com.lorvotor.backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The web pages the app opens (help/, Page/, Views/, views/: tiny HTML, some of it from the data),
 * images (/img/NAME.png: a plain square coloured by NAME; w and h set the size), the update check
 * (/Api.ashx without an actionid, on update.example: XML comparing the app's version with the
 * seed's "update") and the APK it names (/download/, with Range).
 */
public final class StaticArea implements Backend.Area {

    private static final Map<String, String> TITLES = new HashMap<String, String>();

    static {
        TITLES.put("/help/qa.html", "常见问题");
        TITLES.put("/help/taokl.html", "淘口令使用说明");
        TITLES.put("/help/jd.html", "京东采集优惠券说明");
        TITLES.put("/help/assessmentreport.html", "评估报告的作用");
        TITLES.put("/help/taobaocomment.html", "评论-淘宝使用说明");
        TITLES.put("/help/jdcomment.html", "评论-京东使用说明");
        TITLES.put("/help/problem.html", "使用前必读");
        TITLES.put("/help/userprotocol.html", "用户须知协议");
        TITLES.put("/help/private.html", "隐私保护政策");
        TITLES.put("/page/invitingapprentice.html", "如何邀请徒弟");
        TITLES.put("/page/shareinviting.html", "如何高质量分享和邀请好友");
        TITLES.put("/page/incomeofapprentice.html", "徒弟收益如何计算");
        TITLES.put("/page/incomerankings.html", "如何登上榜单收益");
    }

    @Override
    public void register(Backend backend) {
        backend.route("/help/", this::page);
        backend.route("/page/", this::page);
        backend.route("/views/", this::page);
        backend.route("/img/", this::image);
        backend.route("/download/", this::apk);
        backend.route("/api.ashx", this::updateCheck);
    }

    private Backend.Reply page(Request request) {
        String path = request.path.toLowerCase();
        String title = TITLES.get(path);
        String body;
        if (title != null) {
            body = "<p>" + title + "：本页为本地服务器提供的说明页。</p>";
        } else if (path.equals("/views/income/detail.aspx")) {
            title = "账户收支明细";
            JsonObject user = request.user();
            body = user == null ? "<p>请先登录</p>"
                    : "<p>" + Store.text(user, "NickName") + " 的可提现余额：¥" + Store.text(user, "Balance") + "</p>";
        } else if (path.equals("/views/pdgoodsdetails.aspx")) {
            JsonObject coupon = request.store().find("coupons", "goods_id", request.param("goods_id"));
            if (coupon == null) {
                return null;
            }
            title = Store.text(coupon, "goods_name");
            body = "<p><img src=\"" + Store.text(coupon, "goods_image_url") + "\" width=\"100%\"/></p><p>" + title
                    + "</p><p>" + Store.text(coupon, "mall_name") + "</p>";
        } else {
            return null;
        }
        return Backend.Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>");
    }

    private Backend.Reply image(Request request) {
        String name = request.path.substring("/img/".length());
        boolean wide = name.startsWith("banner");
        int w = Math.max(1, Math.min(1080, request.intParam("w", wide ? 720 : 200)));
        int h = Math.max(1, Math.min(1080, request.intParam("h", wide ? 288 : 200)));
        return new Backend.Reply(200, "image/png", Png.solid(w, h, Png.colourOf(name)));
    }

    private Backend.Reply updateCheck(Request request) {
        JsonObject update = request.store().object("update");
        String latest = Store.text(update, "version");
        boolean newer = latest != null && compareVersions(latest, request.param("version", "0")) > 0;
        String file = newer ? request.backend().publicUrl("download/trial-" + latest + ".apk") : "";
        String content = newer ? Store.text(update, "content") : "";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><status><code>0</code></status><data><returndata>"
                + "<filelist><file>" + file + "</file></filelist><content>" + escape(content) + "</content>"
                + "<version>" + (latest != null ? latest : "") + "</version></returndata></data></root>";
        return new Backend.Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The APK of a version: 256 KB made from its name, served whole or from a Range start. */
    private Backend.Reply apk(Request request) {
        String name = request.path.substring("/download/".length());
        if (!name.endsWith(".apk")) {
            return null;
        }
        return DownloadArea.apk(name, 256 * 1024, request, 0);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
