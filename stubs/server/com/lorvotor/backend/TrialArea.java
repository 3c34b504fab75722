/*
 * Part of the backend stand-in (see Backend): the trial flow (2010, 2011, 2012, 2013, 2015, 3002,
 * 3003 and the give-up link of the trial cards).
 */
package com.lorvotor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvotor.trial.Goods.GoodsType;
import com.lorvotor.trial.Goods.TrialProcessAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A user's trial of a goods (seed table "trials") moves through the Stage numbers SeedData lists;
 * the app sees a stage as the TrialProcessID of GoodsType (step()). What the user does moves it
 * on: 2011 with APPLY_PROCESS_ACTION makes a trial at stage 1, with ACTION_ORDER_NUM stores the
 * order number (stage 2 -> 3, or changes it at 3), with PROCESS_APPRAISE stores the evaluation
 * (stage 4 -> 5, or changes it at 5); the give-up link closes a won trial (stage 2 or 3 -> 0).
 * The draw (1 -> 2) and the merchant's confirmations (3 -> 4, 5 -> 6) happen outside the app;
 * the seed has trials at each stage.
 * <p>
 * Appeals (seed table "appeals") belong to the user's trial of a goods; the app's
 * RepresentationsID of that group is the TrialID.
 */
public final class TrialArea implements Backend.Area {

    /** Days a won trial has for the order number, a confirmed one for the evaluation. */
    private static final int DAYS_TO_ACT = 2;
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The Taobao passwords / JD share codes of the goods, by CommodityPassword: what a user pastes
     * from the shop app's share text (e.g. "【淘宝】￥Pz3kW8qLm2B￥ 复制这条信息…"); 2015 resolves it.
     */
    static final Map<String, String> SHARE_CODES = new HashMap<String, String>();

    static {
        SHARE_CODES.put("JD101", "Jd8uE3rTy6A");
        SHARE_CODES.put("TB102", "Pz3kW8qLm2B");
        SHARE_CODES.put("TM103", "Rt7xY2nQv5C");
        SHARE_CODES.put("JD104", "Jd2pO7iUy4D");
        SHARE_CODES.put("TB105", "Lm4hJ9sKd1E");
    }

    private static final Pattern SHARE_CODE = Pattern.compile("[￥€$¢₤]([0-9A-Za-z]{8,})[￥€$¢₤]");

    static final String TRIAL_GUIDE = "<b>试用流程</b><br>1、申请试用，等待开奖<br>2、中奖后按活动要求下单，"
            + "并提交订单号<br>3、商家确认订单后，确认收货并提交评价报告<br>4、评价审核通过后返还试用金额";

    static final String GIVE_UP_PATH = "/trial/giveup.ashx";

    @Override
    public void register(Backend backend) {
        backend.action(2010, this::goodsDetail);
        backend.action(2011, this::process);
        backend.action(2012, this::trialDetail);
        backend.action(2013, this::appeal);
        backend.action(2015, this::checkShareText);
        backend.action(3002, this::trialPage);
        backend.action(3003, this::appealList);
        backend.route(GIVE_UP_PATH, this::giveUp);
    }

    // ------ steps ------ //

    /** The TrialProcessID the app shows for a trial's Stage. */
    static int step(JsonObject trial) {
        switch (Store.integer(trial, "Stage")) {
            case 2:
                return GoodsType.PROCESS_ORDER_NUM;
            case 3:
                return GoodsType.PROCESS_EDIT_ORDER_NUM;
            case 4:
                return GoodsType.PROCESS_SUBMIT_REPORT;
            case 5:
                return GoodsType.PROCESS_EDIT_REPORT;
            case 6:
                return GoodsType.PROCESS_REPORT_SUBMITTED;
            default:
                // 1 waiting for the draw, 0 closed
                return GoodsType.PROCESS_NO_ACTION;
        }
    }

    /** The stages a trial tab (3002 gettype) lists: 1 幸运, 2 已抢, 3 确认, 4 评价, 0 返现, 5 all. */
    static boolean listed(int getType, int stage) {
        switch (getType) {
            case 0:
                return stage == 5 || stage == 6;
            case 5:
                return true;
            default:
                return stage == getType;
        }
    }

    private static void setStage(JsonObject trial, int stage) {
        trial.addProperty("Stage", stage);
        trial.addProperty("StageTime", System.currentTimeMillis());
    }

    /** When the trial reached its stage; a seed trial counts from its first use. */
    private static long stageTime(JsonObject trial) {
        if (trial.get("StageTime") == null) {
            trial.addProperty("StageTime", System.currentTimeMillis());
        }
        return trial.get("StageTime").getAsLong();
    }

    private static JsonObject userTrial(Store store, String uid, String goodsId) {
        for (JsonObject t : store.select("trials", "UID", uid)) {
            if (goodsId != null && goodsId.equals(Store.text(t, "GoodsID"))) {
                return t;
            }
        }
        return null;
    }

    private static JsonObject ownTrial(Request request, JsonObject user) throws Backend.Failure {
        JsonObject trial = request.store().find("trials", "TrialID", request.param("trialid"));
        if (trial == null || !Store.text(user, "UID").equals(Store.text(trial, "UID"))
                || (request.param("goodsid") != null && !request.param("goodsid").equals(Store.text(trial, "GoodsID")))) {
            throw new Backend.Failure(Backend.REQUEST_ERROR, "试用不存在");
        }
        return trial;
    }

    private static JsonObject goods(Request request, String goodsId) throws Backend.Failure {
        JsonObject goods = request.store().find("goods", "GoodsID", goodsId);
        if (goods == null) {
            throw new Backend.Failure(Backend.REQUEST_ERROR, "商品不存在");
        }
        return goods;
    }

    // ------ 2010 goods detail, 2012 trial detail ------ //

    private JsonObject goodsDetail(Request request) throws Exception {
        JsonObject goods = goods(request, request.param("goodsid"));
        JsonObject out = detail(goods);
        JsonObject user = request.user();
        JsonObject trial = user == null ? null : userTrial(request.store(), Store.text(user, "UID"), Store.text(goods, "GoodsID"));
        out.addProperty("TrialProcessID", trial == null ? GoodsType.APPLIED_PROCESS_ID : step(trial));
        return out;
    }

    /** GoodsDetailData of a goods. */
    static JsonObject detail(JsonObject goods) {
        JsonObject out = new JsonObject();
        out.addProperty("NextUpdateTimeSpan", 0);
        for (String f : new String[]{"GoodsID", "Title", "ShopName", "ShopNameShort", "ShopType", "Price", "NumUnit",
                "activityType", "CommodityPassword", "Specification", "CautionMoney", "returnMoney"}) {
            out.add(f, goods.get(f));
        }
        for (String f : new String[]{"Num", "Limit", "ApplicationNum", "WinNum"}) {
            out.addProperty(f, Store.text(goods, f));
        }
        out.add("Keywords", goods.get("Keywords"));
        JsonArray images = new JsonArray();
        images.add(Store.text(goods, "ImgUrl"));
        out.add("ImgUrls", images);
        out.add("objImgUrls", new JsonArray());
        JsonArray rows = new JsonArray();
        JsonObject info = new JsonObject();
        info.addProperty("Info", Store.text(goods, "Title") + "，规格：" + Store.text(goods, "Specification"));
        rows.add(info);
        JsonObject picture = new JsonObject();
        picture.addProperty("ImgUrl", Store.text(goods, "ImgUrl"));
        rows.add(picture);
        out.add("CommoditydetailsRows", rows);
        out.addProperty("TrialGuide", TRIAL_GUIDE);
        out.addProperty("Etime", String.valueOf(endTime(goods)));
        String id = Store.text(goods, "GoodsID");
        out.addProperty("buyUrl", Store.integer(goods, "ShopType") == 1
                ? "https://item.m.jd.com/product/" + id + ".html"
                : "https://detail.tmall.example/item.htm?id=" + id);
        return out;
    }

    /** The end of the goods' trial: EndInDays from the start of today. */
    private static long endTime(JsonObject goods) {
        long now = System.currentTimeMillis();
        return now - now % DAY + DAY * Store.integer(goods, "EndInDays");
    }

    private JsonObject trialDetail(Request request) throws Exception {
        JsonObject user = request.requireUser();
        JsonObject trial = ownTrial(request, user);
        JsonObject out = detail(goods(request, Store.text(trial, "GoodsID")));
        out.addProperty("TrialProcessID", step(trial));
        out.addProperty("TrialID", Store.integer(trial, "TrialID"));
        for (String f : new String[]{"OrderNumber", "AmountSubmitted", "EvaluationContent", "EvaluationImg", "EvaluationTime"}) {
            out.addProperty(f, Store.text(trial, f) == null ? "" : Store.text(trial, f));
        }
        return out;
    }

    // ------ 2011 apply, order number, evaluation ------ //

    private JsonObject process(Request request) throws Exception {
        JsonObject user = request.requireUser();
        int action = request.intParam("trialprocessaction", -1);
        if (action == GoodsType.APPLY_PROCESS_ACTION) {
            return apply(request, user);
        } else if (action == TrialProcessAction.ACTION_ORDER_NUM) {
            return orderNumber(request, user);
        } else if (action == GoodsType.PROCESS_APPRAISE) {
            return evaluation(request, user);
        }
        return refused("不支持的操作");
    }

    private JsonObject apply(Request request, JsonObject user) throws Exception {
        JsonObject goods = goods(request, request.param("goodsid"));
        String uid = Store.text(user, "UID");
        String goodsId = Store.text(goods, "GoodsID");
        if (userTrial(request.store(), uid, goodsId) != null) {
            return refused("您已申请过该商品");
        }
        if (endTime(goods) <= System.currentTimeMillis()) {
            return refused("活动已结束");
        }
        if (Store.integer(goods, "WinNum") >= Store.integer(goods, "Num")) {
            return refused("试用名额已领完");
        }
        JsonObject trial = new JsonObject();
        trial.addProperty("TrialID", request.store().nextId("trials", "TrialID"));
        trial.addProperty("UID", uid);
        trial.addProperty("GoodsID", Store.integer(goods, "GoodsID"));
        setStage(trial, 1);
        request.store().table("trials").add(trial);
        goods.addProperty("ApplicationNum", Store.integer(goods, "ApplicationNum") + 1);
        return result("申请成功", GoodsType.RESULT_SHARE, step(trial), "申请成功",
                "「" + Store.text(goods, "Title") + "」", "开奖后会通知您，中奖后请按要求下单");
    }

    private JsonObject orderNumber(Request request, JsonObject user) throws Exception {
        JsonObject trial = ownTrial(request, user);
        int stage = Store.integer(trial, "Stage");
        boolean edit = request.intParam("opttype", 0) == 1;
        if (stage != 2 && stage != 3) {
            return refused("当前试用不能填写订单号");
        }
        String orderNumber = request.param("ordernumber", "");
        if (orderNumber.length() <= 8 || !orderNumber.matches("[0-9]+")) {
            return refused("请填写正确的订单号");
        }
        trial.addProperty("OrderNumber", orderNumber);
        trial.addProperty("AmountSubmitted", request.param("amountsubmitted", ""));
        if (stage == 2) {
            setStage(trial, 3);
        }
        return result("订单号", GoodsType.RESULT_RETURN, step(trial), edit ? "订单号修改成功" : "订单号提交成功",
                "订单号：" + orderNumber, "商家确认订单后即可提交评价报告");
    }

    private JsonObject evaluation(Request request, JsonObject user) throws Exception {
        JsonObject trial = ownTrial(request, user);
        int stage = Store.integer(trial, "Stage");
        if (stage != 4 && stage != 5) {
            return refused("当前试用不能提交评价报告");
        }
        String content = request.param("evaluationcontent", "").trim();
        if (content.isEmpty()) {
            return refused("请填写评价内容");
        }
        List<String> images = urlList(request.param("evaluationimg", ""));
        if (images.isEmpty()) {
            return refused("请上传评价截图");
        }
        trial.addProperty("EvaluationContent", content);
        trial.addProperty("EvaluationImg", quoted(images));
        trial.addProperty("EvaluationTime", String.valueOf(System.currentTimeMillis()));
        if (stage == 4) {
            setStage(trial, 5);
        }
        return result("评价报告", GoodsType.RESULT_CLOSE, step(trial), "评价报告发布成功",
                "", "审核通过后将返还试用金额");
    }

    /** ResultFormData with one PROCESS_RESULT form. */
    private static JsonObject result(String name, int resultAction, int processId, String title, String subTitle, String hint) {
        JsonObject form = new JsonObject();
        form.addProperty("ID", 8);
        form.addProperty("Name", name);
        form.addProperty("GroupIndex", "0");
        form.addProperty("TrialProcessAction", resultAction);
        form.addProperty("TrialProcessID", processId);
        form.addProperty("Title", title);
        form.addProperty("SubTitle", subTitle);
        form.addProperty("Hint", hint);
        JsonArray items = new JsonArray();
        items.add(form);
        JsonObject entity = new JsonObject();
        entity.addProperty("ID", "result");
        entity.addProperty("Name", name);
        entity.addProperty("Caption", title);
        entity.add("Items", items);
        JsonObject out = new JsonObject();
        out.addProperty("Status", 1);
        out.addProperty("Description", title);
        out.addProperty("NextUpdateTimeSpan", 0);
        out.add("Form", entity);
        return out;
    }

    /** An answer the app shows as a toast (Status 0, Description). */
    private static JsonObject refused(String description) {
        return Backend.result(0, description);
    }

    /** The URLs of the uploader's list text ["u1","u2"]. */
    static List<String> urlList(String text) {
        List<String> urls = new ArrayList<String>();
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonArray()) {
                for (JsonElement u : e.getAsJsonArray()) {
                    if (u.isJsonPrimitive() && !u.getAsString().isEmpty()) {
                        urls.add(u.getAsString());
                    }
                }
            }
        } catch (RuntimeException notJson) {
            // not a list
        }
        return urls;
    }

    private static String quoted(List<String> urls) {
        JsonArray a = new JsonArray();
        for (String u : urls) {
            a.add(u);
        }
        return a.toString();
    }

    // ------ 2015 share text check ------ //

    private JsonObject checkShareText(Request request) throws Exception {
        String goodsPassword = request.param("goodid", "");
        String content = request.param("content", "");
        boolean valid = !goodsPassword.isEmpty() && content.contains(goodsPassword);
        Matcher m = SHARE_CODE.matcher(content);
        while (!valid && m.find()) {
            valid = m.group(1).equals(SHARE_CODES.get(goodsPassword));
        }
        JsonObject out = new JsonObject();
        out.addProperty("Status", valid ? 1 : 0);
        out.addProperty("Description", valid ? "链接正确" : "链接与活动商品不符");
        return out;
    }

    // ------ 3002 the user's trials ------ //

    private JsonObject trialPage(Request request) throws Exception {
        JsonObject user = request.requireUser();
        int getType = request.intParam("gettype", 5);
        List<JsonObject> trials = new ArrayList<JsonObject>();
        for (JsonObject t : request.store().select("trials", "UID", Store.text(user, "UID"))) {
            if (listed(getType, Store.integer(t, "Stage"))) {
                trials.add(t);
            }
        }
        // newest first
        Collections.sort(trials, (a, b) -> Store.integer(b, "TrialID") - Store.integer(a, "TrialID"));
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject t : trials) {
            rows.add(card(request, t));
        }
        String[] captions = {"返现中的试用", "待开奖的试用", "待下单的试用", "待确认的试用", "待评价的试用", "我的试用"};
        String caption = getType >= 0 && getType < captions.length ? captions[getType] : captions[5];
        Pages.Page page = new Pages.Page("3002", caption, caption).nextUpdate(0);
        page.form(9, caption).rows(rows, 10);
        return Pages.answer(request, 3002, page);
    }

    /** A trial card (PROCESS_LIST row). */
    private static JsonObject card(Request request, JsonObject trial) {
        JsonObject goods = request.store().find("goods", "GoodsID", Store.text(trial, "GoodsID"));
        int stage = Store.integer(trial, "Stage");
        JsonObject row = new JsonObject();
        row.addProperty("Tag", Store.text(trial, "TrialID"));
        row.addProperty("TrialProcessID", step(trial));
        row.addProperty("TrialID", Store.integer(trial, "TrialID"));
        row.addProperty("GoodsID", Store.integer(trial, "GoodsID"));
        row.addProperty("Title", Store.text(goods, "Title"));
        row.addProperty("Price", "¥" + Store.text(goods, "Price"));
        JsonArray images = new JsonArray();
        images.add(Store.text(goods, "ImgUrl"));
        row.add("ImgUrls", images);
        row.addProperty("ShopType", Store.integer(goods, "ShopType"));
        String[] alerts = {"未中奖或已放弃", "等待开奖", "恭喜中奖，请在倒计时结束前下单并填写订单号", "等待商家确认订单",
                "请在倒计时结束前提交评价报告", "评价审核中，通过后返还试用金额", "已返还试用金额"};
        row.addProperty("AlertTitle", stage >= 0 && stage < alerts.length ? alerts[stage] : "");
        if (stage == 2 || stage == 4) {
            row.addProperty("Countdown", String.valueOf(stageTime(trial) + DAY * DAYS_TO_ACT));
        }
        if (stage == 2 || stage == 3) {
            row.addProperty("GiveUpHref", "xaction:do(" + request.backend().publicUrl(GIVE_UP_PATH.substring(1)
                    + "?trialid=" + Store.text(trial, "TrialID")) + ",1)");
        }
        row.addProperty("AllegeNum", request.store().select("appeals", "TrialID", Store.text(trial, "TrialID")).size());
        return row;
    }

    // ------ give up ------ //

    /** The GiveUpHref of a card: closes a won trial; answers NdActionData. */
    private Backend.Reply giveUp(Request request) {
        JsonObject output = new JsonObject();
        JsonObject user = request.user();
        if (user == null) {
            return Backend.Reply.json(Backend.envelope(Backend.LOGIN_ERROR, "请先登录", null).toString());
        }
        JsonObject trial = request.store().find("trials", "TrialID", request.param("trialid"));
        synchronized (request.store()) {
            if (trial == null || !Store.text(user, "UID").equals(Store.text(trial, "UID"))) {
                output.addProperty("Status", "0");
                output.addProperty("Description", "试用不存在");
            } else if (Store.integer(trial, "Stage") != 2 && Store.integer(trial, "Stage") != 3) {
                output.addProperty("Status", "0");
                output.addProperty("Description", "当前试用不能放弃");
            } else {
                setStage(trial, 0);
                trial.addProperty("GaveUp", 1);
                output.addProperty("Status", "1");
                output.addProperty("Description", "已放弃试用资格");
            }
        }
        output.addProperty("NextUpdateTimeSpan", 0);
        Backend.log("give up trial " + request.param("trialid") + ": " + output.get("Description").getAsString());
        return Backend.Reply.json(Backend.envelope(Backend.OK, "ok", output).toString());
    }

    // ------ 2013 appeal, 3003 appeal list ------ //

    private JsonObject appeal(Request request) throws Exception {
        JsonObject user = request.requireUser();
        JsonObject trial = request.store().find("trials", "TrialID", request.param("representationsid"));
        if (trial == null || !Store.text(user, "UID").equals(Store.text(trial, "UID"))
                || !Store.text(trial, "GoodsID").equals(request.param("goodsid"))) {
            return Backend.result(0, "申诉不存在");
        }
        String remarks = request.param("remarks", "").trim();
        if (remarks.isEmpty()) {
            return Backend.result(0, "请填写申诉内容");
        }
        int step = step(trial);
        JsonObject row = new JsonObject();
        row.addProperty("RepresentationsID", request.store().nextId("appeals", "RepresentationsID"));
        row.addProperty("UID", Store.text(user, "UID"));
        row.addProperty("GoodsID", Store.integer(trial, "GoodsID"));
        row.addProperty("TrialID", Store.integer(trial, "TrialID"));
        row.addProperty("TrialProcessID", step);
        row.addProperty("CreateTime", String.valueOf(System.currentTimeMillis()));
        row.addProperty("Reasons", step == GoodsType.PROCESS_REVIEW ? "评价审核" : "订单问题");
        row.addProperty("Remarks", remarks);
        JsonArray images = new JsonArray();
        for (String u : urlList(request.param("imgurl", ""))) {
            images.add(u);
        }
        row.add("ImgUrl", images);
        row.addProperty("Status", 1);
        request.store().table("appeals").add(row);
        return Backend.result(1, "申诉已提交，请等待处理");
    }


    private JsonObject appealList(Request request) throws Exception {
        JsonObject user = request.requireUser();
        String uid = Store.text(user, "UID");
        JsonObject trial = userTrial(request.store(), uid, request.param("goodsid"));
        if (trial == null) {
            throw new Backend.Failure(Backend.REQUEST_ERROR, "试用不存在");
        }
        JsonObject goods = request.store().find("goods", "GoodsID", Store.text(trial, "GoodsID"));
        List<JsonObject> appeals = request.store().select("appeals", "TrialID", Store.text(trial, "TrialID"));
        int size = Math.max(1, request.intParam("pagesize", 10));
        int from = Math.min(appeals.size(), (Math.max(1, request.intParam("pageindex", 1)) - 1) * size);
        JsonArray rows = new JsonArray();
        for (JsonObject a : appeals.subList(from, Math.min(appeals.size(), from + size))) {
            JsonObject row = new JsonObject();
            row.addProperty("CreateTime", String.valueOf(Store.millis(Store.text(a, "CreateTime"))));
            row.addProperty("SkUserName", Store.text(user, "NickName"));
            row.addProperty("SkUImg", Store.text(user, "UImg"));
            row.addProperty("SjUserName", Store.text(goods, "ShopNameShort"));
            row.addProperty("SjUImg", Store.text(goods, "ImgUrl"));
            row.add("ImgUrl", a.get("ImgUrl") != null && a.get("ImgUrl").isJsonArray() ? a.get("ImgUrl") : new JsonArray());
            row.addProperty("Reasons", Store.text(a, "Reasons"));
            row.addProperty("Remarks", Store.text(a, "Remarks"));
            row.addProperty("Status", Store.integer(a, "Status"));
            row.addProperty("GoodsID", Store.integer(a, "GoodsID"));
            rows.add(row);
        }
        JsonObject out = new JsonObject();
        out.addProperty("RepresentationsID", Store.integer(trial, "TrialID"));
        out.add("Rows", rows);
        return out;
    }
}
