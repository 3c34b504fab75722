/*
 * Part of the backend stand-in (see Backend): the account centre and the profile (3004 =
 * ApiUrls.ACCOUNT_CENTER, 2024 = ApiUrls.BIND_WEIXIN, 2025, 2026, 2028, 2030).
 */
package com.lorvotor.backend;

import static com.lorvotor.backend.Store.money;
import static com.lorvotor.backend.Store.isEmpty;
import static com.lorvotor.backend.Backend.result;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * Everything is read from and written to the session user's row (table "users"):
 * <ul>
 * <li>3004 account centre: the user's names and codes, the balance, disciples (users whose
 *     masterInvitCode is the user's InvitationCode) and figures summed over the user's trials
 *     (table "trials", Stage as in SeedData): advanced = price of the trials with an order placed
 *     and not yet paid back (stages 3-5), trial income = price of the finished ones (stage 6);
 *     without a session, empty names and zero figures.</li>
 * <li>2025 profile; 2026 type 0 sets WeiXin/QQ/USex once, type 1/2 hands in the Taobao / JD
 *     account for review (status 1 审核中).</li>
 * <li>2028 binds a phone with an SMS code of state 4; a user who has a phone verifies it first
 *     with 2030 (SMS code of state 5 to the old phone).</li>
 * <li>2024 binds a WeChat account (unionid) to the user.</li>
 * </ul>
 */
public final class AccountArea implements Backend.Area {

    static final String FORECAST_TIP = "预估收益为本月尚未结算的推广收益，每月25日结算上月收益";

    @Override
    public void register(Backend backend) {
        backend.action(3004, this::accountCenter);
        backend.action(2024, this::bindWeixin);
        backend.action(2025, this::profile);
        backend.action(2026, this::editProfile);
        backend.action(2028, this::bindPhone);
        backend.action(2030, this::verifyOldPhone);
    }

    private JsonObject accountCenter(Request request) throws Backend.Failure {
        Store store = request.store();
        // The "my" tab loads it without a session too, and shows its logged-out placeholders
        // after a successful answer: a guest gets empty names and zero figures.
        JsonObject user = request.user() != null ? request.user() : new JsonObject();
        BigDecimal advance = money("0"), trialIncome = money("0");
        int advanceNum = 0, doneNum = 0;
        for (JsonObject trial : store.select("trials", "UID", Store.text(user, "UID"))) {
            int stage = Store.integer(trial, "Stage");
            BigDecimal price = money(Store.text(store.find("goods", "GoodsID", Store.text(trial, "GoodsID")), "Price"));
            if (stage >= 3 && stage <= 5) {
                advance = advance.add(price);
                advanceNum++;
            } else if (stage == 6) {
                trialIncome = trialIncome.add(price);
                doneNum++;
            }
        }
        BigDecimal promotion = money(Store.text(user, "PromotionIncome"));
        BigDecimal pending = money(Store.text(user, "PromotionWithoutSettlement"));
        BigDecimal income = trialIncome.add(promotion);

        JsonObject out = new JsonObject();
        for (String field : new String[]{"UID", "UserName", "NickName", "UImg", "MobilePhone", "WeiXinUnionId",
                "InvitationCode", "masterInvitCode"}) {
            String v = Store.text(user, field);
            out.addProperty(field, v != null ? v : "");
        }
        out.addProperty("PromotionRole", Store.integer(user, "PromotionRole"));
        out.addProperty("WithdrawableBalance", money(Store.text(user, "Balance")).toPlainString());
        out.addProperty("AdvanceAmount", advance.toPlainString());
        out.addProperty("AdvanceAmountNum", advanceNum);
        out.addProperty("Saved", trialIncome.toPlainString());
        out.addProperty("SavedNum", doneNum);
        out.addProperty("TrialCumulativeIncome", trialIncome.toPlainString());
        out.addProperty("PromotionIncome", promotion.toPlainString());
        out.addProperty("PromotionWithoutSettlement", pending.toPlainString());
        out.addProperty("CumulativeIncome", income.toPlainString());
        out.addProperty("CumulativeTotal", income.add(pending).toPlainString());
        out.addProperty("DiscipleNum", String.valueOf(CashArea.disciplesOf(store, user).size()));
        out.addProperty("ThisForecastTip", FORECAST_TIP);
        return out;
    }

    private JsonObject profile(Request request) throws Backend.Failure {
        Store store = request.store();
        JsonObject user = request.requireUser();
        JsonObject out = new JsonObject();
        for (String field : new String[]{"UID", "UserName", "TrueName", "AlipayAccount", "MobilePhone", "WeiXin", "QQ",
                "oldSn", "TaoBaoID", "Explain", "JDID", "JDoldSn", "JDExplain"}) {
            String v = Store.text(user, field);
            out.addProperty(field, v != null ? v : "");
        }
        for (String field : new String[]{"USex", "TaoBaoStatus", "JDStatus", "certificationStatus"}) {
            out.addProperty(field, Store.integer(user, field));
        }
        String masterCode = Store.text(user, "masterInvitCode");
        JsonObject master = isEmpty(masterCode) ? null : store.find("users", "InvitationCode", masterCode);
        out.addProperty("MUserName", master != null ? Store.text(master, "UserName") : "");
        return out;
    }

    private JsonObject editProfile(Request request) throws Backend.Failure {
        JsonObject user = request.requireUser();
        int type = request.intParam("type", -1);
        if (type == 0) {
            String weixin = request.param("weixin", "");
            String qq = request.param("qq", "");
            int sex = request.intParam("usex", 0);
            if (!isEmpty(Store.text(user, "WeiXin")) || !isEmpty(Store.text(user, "QQ")) || Store.integer(user, "USex") > 0) {
                return result(0, "个人信息已维护，不能再修改");
            }
            if (weixin.isEmpty() || qq.isEmpty() || (sex != 1 && sex != 2)) {
                return result(0, "请填写完整的个人信息");
            }
            user.addProperty("WeiXin", weixin);
            user.addProperty("QQ", qq);
            user.addProperty("USex", sex);
            return result(1, "保存成功");
        }
        if (type == 1 || type == 2) {
            String prefix = type == 1 ? "TaoBao" : "JD";
            String account = request.param(type == 1 ? "taobaoid" : "jdid", "");
            String orderSn = request.param(type == 1 ? "oldsn" : "jdoldsn", "");
            if (account.isEmpty() || orderSn.isEmpty()) {
                return result(0, "请填写账号和订单号");
            }
            if (Store.integer(user, prefix + "Status") == 1 || Store.integer(user, prefix + "Status") == 2) {
                return result(0, "账号已提交，不能重复提交");
            }
            user.addProperty(type == 1 ? "TaoBaoID" : "JDID", account);
            user.addProperty(type == 1 ? "oldSn" : "JDoldSn", orderSn);
            user.addProperty(prefix + "Status", 1);
            return result(1, "提交成功，请等待审核");
        }
        return result(0, "参数错误");
    }

    private JsonObject bindPhone(Request request) throws Backend.Failure {
        Store store = request.store();
        JsonObject user = request.requireUser();
        String phone = request.param("mobilephone", "");
        if (!phone.matches("1\\d{10}")) {
            return result(0, "请输入正确的手机号");
        }
        JsonObject owner = store.find("users", "MobilePhone", phone);
        if (owner != null && owner != user) {
            return result(0, "该手机号已绑定其他账号");
        }
        if (!isEmpty(Store.text(user, "MobilePhone")) && Store.integer(user, "PhoneVerified") != 1) {
            return result(0, "请先验证原手机号");
        }
        if (!store.useSmsCode(phone, request.param("smscode"))) {
            return result(0, "验证码错误或已过期");
        }
        user.addProperty("MobilePhone", phone);
        user.remove("PhoneVerified");
        return result(1, "绑定成功");
    }

    private JsonObject verifyOldPhone(Request request) throws Backend.Failure {
        JsonObject user = request.requireUser();
        String phone = request.param("mobilephone", "");
        if (isEmpty(Store.text(user, "MobilePhone")) || !phone.equals(Store.text(user, "MobilePhone"))) {
            return result(0, "请输入当前绑定的手机号");
        }
        if (!request.store().useSmsCode(phone, request.param("smscode"))) {
            return result(0, "验证码错误或已过期");
        }
        user.addProperty("PhoneVerified", 1);
        return result(1, "验证成功");
    }

    private JsonObject bindWeixin(Request request) throws Backend.Failure {
        Store store = request.store();
        JsonObject user = request.requireUser();
        String unionId = request.param("unionid", "");
        if (unionId.isEmpty() || "null".equals(unionId)) {
            return result(0, "未获取到微信授权信息");
        }
        JsonObject owner = store.find("users", "WeiXinUnionId", unionId);
        if (owner != null && owner != user) {
            return result(0, "该微信已绑定其他账号");
        }
        user.addProperty("WeiXinUnionId", unionId);
        user.addProperty("ThirdUID", request.param("thirduid", ""));
        if (isEmpty(Store.text(user, "UImg"))) {
            user.addProperty("UImg", request.param("thirduimg", ""));
        }
        return result(1, "绑定成功");
    }
}
