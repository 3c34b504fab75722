/*
 * Part of the backend stand-in (see Backend): withdrawing cash, the promotion report and centre,
 * and the invitation code (2004, 2027 = ApiUrls.WITHDRAW_URL, 2018, 3005, 2019, 2020,
 * 2023 = ApiUrls.BIND_INVITATION_CODE_URL).
 */
package com.lorvotor.backend;

import static com.lorvotor.backend.Store.money;
import static com.lorvotor.backend.Store.isEmpty;
import static com.lorvotor.backend.Backend.result;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything is read from and written to the session user's row (table "users"):
 * <ul>
 * <li>2004 sets AlipayAccount/TrueName after checking the SMS code (state 3) sent to the user's phone.</li>
 * <li>2027 withdraws: at least the zone's MinCashOut, at most Balance; the fee is the zone's
 *     HandlingFee rate clamped to MinHandlingFee..MaxHandlingFee; the balance goes down by the
 *     amount and the withdrawal is kept in table "withdrawals".</li>
 * <li>2018 the promotion report from the user's PromotionIncome / PromotionWithoutSettlement and
 *     invitees (users whose masterInvitCode is the user's InvitationCode: ApprenticeNum, the
 *     screen's 徒弟) and theirs (DiscipleNum); 3005 lists them (apprenticetype 0 the user's
 *     invitees, 1 theirs), ordered by join time or income, 10 a page.</li>
 * <li>2019 the promotion centre; 2020 promotes a role-0 user to 盟主 (PromotionRole 1).</li>
 * <li>2023 binds an invitation code once: sets masterInvitCode and pays the zone's getBindNewFee
 *     into the balance.</li>
 * </ul>
 */
public final class CashArea implements Backend.Area {

    /**
     * Backend throws IllegalStateException when an actionid is registered twice, so none of these
     * seven ids may also be registered by another area of the package.
     */
    @Override
    public void register(Backend backend) {
        backend.action(2004, this::bindAlipay);
        backend.action(2027, this::withdraw);
        backend.action(2023, this::bindInvitationCode);
        backend.action(2018, this::promotionIncome);
        backend.action(3005, this::disciples);
        backend.action(2019, this::promotionCentre);
        backend.action(2020, this::upgrade);
    }

    private JsonObject bindAlipay(Request request) throws Backend.Failure {
        Store store = request.store();
        JsonObject user = request.requireUser();
        // Both fields are trimmed first, so an entry of only spaces counts as empty and is
        // refused.
        String account = request.param("alipayaccount", "").trim();
        String name = request.param("truename", "").trim();
        if (account.isEmpty() || name.isEmpty()) {
            return result(0, "请填写支付宝账号和真实姓名");
        }
        String code = request.param("smscode");
        // The code is tried against the user's phone first and, only when that check returns
        // false, against the UserName. A user with no phone on file can therefore still pass with
        // a code that was sent to the user name.
        if (!store.useSmsCode(Store.text(user, "MobilePhone"), code) && !store.useSmsCode(Store.text(user, "UserName"), code)) {
            return result(0, "验证码错误或已过期");
        }
        user.addProperty("AlipayAccount", account);
        user.addProperty("TrueName", name);
        return result(1, "提现账号保存成功");
    }

    private JsonObject withdraw(Request request) throws Backend.Failure {
        Store store = request.store();
        JsonObject user = request.requireUser();
        JsonObject zone = store.object("zone");
        // The account check comes before the amount is parsed, so without an Alipay account every
        // request gets this message, whatever amount it carries.
        if (isEmpty(Store.text(user, "AlipayAccount"))) {
            return result(0, "请先添加提现账号");
        }
        BigDecimal amount;
        try {
            // The amount is rounded to cents with HALF_UP ("12.345" becomes 12.35). Empty or
            // non-numeric text makes the BigDecimal constructor throw, and that case gets the same
            // message as an out-of-range amount.
            amount = new BigDecimal(request.param("withdrawals", "").trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (Exception e) {
            return result(0, "请输入正确的可提现金额！");
        }
        BigDecimal balance = money(Store.text(user, "Balance"));
        BigDecimal min = money(Store.text(zone, "MinCashOut"));
        // Zero, negative and over-balance amounts are refused here, before the minimum check. The
        // "最低提现金额" message therefore appears only for positive amounts the balance covers.
        if (amount.signum() <= 0 || amount.compareTo(balance) > 0) {
            return result(0, "请输入正确的可提现金额！");
        }
        // An amount equal to MinCashOut passes; only amounts strictly below it are refused.
        if (amount.compareTo(min) < 0) {
            return result(0, "最低提现金额" + Store.text(zone, "MinCashOut") + "元");
        }
        // The fee is amount × HandlingFee rounded to cents, then raised to MinHandlingFee, then
        // lowered to MaxHandlingFee. With rate 0.01, min 2 and max 10: 100.00 gives 1.00, raised
        // to 2.00; 2000.00 gives 20.00, capped at 10.00. Because the cap is applied last, a min
        // above the max yields the max.
        BigDecimal fee = amount.multiply(money4(Store.text(zone, "HandlingFee"))).setScale(2, RoundingMode.HALF_UP)
                .max(money(Store.text(zone, "MinHandlingFee"))).min(money(Store.text(zone, "MaxHandlingFee")));
        BigDecimal arrival = amount.subtract(fee);
        // The balance goes down by the full amount. The fee is taken out of that amount (see
        // arrival), not charged on top of it.
        user.addProperty("Balance", balance.subtract(amount).toPlainString());
        JsonObject row = new JsonObject();
        row.addProperty("WithdrawID", store.nextId("withdrawals", "WithdrawID"));
        row.addProperty("UID", Store.text(user, "UID"));
        row.addProperty("Amount", amount.toPlainString());
        row.addProperty("Fee", fee.toPlainString());
        row.addProperty("AlipayAccount", Store.text(user, "AlipayAccount"));
        // Each withdrawal row records the requested amount and the fee; the arrival amount is only
        // returned in the answer.
        store.table("withdrawals").add(row);

        JsonObject out = result(1, "提现申请已提交");
        out.addProperty("AccountTitle", "支付宝账号：" + Store.text(user, "AlipayAccount") + "（" + Store.text(user, "TrueName") + "）");
        out.addProperty("SuccessTitle", "提现申请成功，提现金额" + amount.toPlainString() + "元");
        out.addProperty("ArrivalAmount", arrival.toPlainString());
        out.addProperty("ExpectedAccountsTitle", "预计1-3个工作日到账");
        out.addProperty("HandlingTipBox", Store.text(zone, "HandlingTipBox"));
        return out;
    }

    private JsonObject bindInvitationCode(Request request) throws Backend.Failure {
        Store store = request.store();
        JsonObject user = request.requireUser();
        String code = request.param("invitationcode", "").trim();
        // An already bound user is refused before the code is looked up, so a second binding fails
        // even when it carries a valid code.
        if (!isEmpty(Store.text(user, "masterInvitCode"))) {
            return result(0, "您已绑定过邀请码");
        }
        // An empty code is never looked up; it falls through to the "邀请码不存在" answer.
        JsonObject master = code.isEmpty() ? null : store.find("users", "InvitationCode", code);
        if (master == null) {
            return result(0, "邀请码不存在");
        }
        // This is a reference comparison. It catches the user's own code only when find returns
        // the same JsonObject instance as the session user.
        if (master == user) {
            return result(0, "不能绑定自己的邀请码");
        }
        // The bonus comes from the zone object's getBindNewFee. It is paid only on a successful
        // first binding, because the earlier returns leave the balance untouched.
        BigDecimal bonus = money(Store.text(store.object("zone"), "getBindNewFee"));
        user.addProperty("masterInvitCode", code);
        user.addProperty("Balance", money(Store.text(user, "Balance")).add(bonus).toPlainString());
        JsonObject out = result(1, "绑定成功");
        out.addProperty("Bonus", bonus.toPlainString());
        return out;
    }

    private JsonObject promotionIncome(Request request) throws Backend.Failure {
        Store store = request.store();
        JsonObject user = request.requireUser();
        // The tree is counted two levels deep. If A's code is bound by B and C, and B's code by D,
        // then ApprenticeNum is 2, DiscipleNum is 1, and AlliesIncome is B's plus C's
        // PromotionIncome.
        List<JsonObject> disciples = disciplesOf(store, user);
        int apprentices = 0;
        BigDecimal alliesIncome = money("0");
        for (JsonObject d : disciples) {
            apprentices += disciplesOf(store, d).size();
            alliesIncome = alliesIncome.add(money(Store.text(d, "PromotionIncome")));
        }
        JsonObject out = new JsonObject();
        out.addProperty("Income", money(Store.text(user, "PromotionIncome")).toPlainString());
        out.addProperty("IncomeTip", "累计已结算的推广收益");
        out.addProperty("PreSettlement", money(Store.text(user, "PromotionWithoutSettlement")).toPlainString());
        out.addProperty("PreSettlementTip", "已确认收货、待结算的推广收益");
        // ThisForecast repeats PromotionWithoutSettlement, the same figure as PreSettlement.
        out.addProperty("ThisForecast", money(Store.text(user, "PromotionWithoutSettlement")).toPlainString());
        out.addProperty("ThisForecastTip", AccountArea.FORECAST_TIP);
        out.addProperty("LastForecast", money(Store.text(user, "LastForecast")).toPlainString());
        out.addProperty("LastForecastTip", "上月预估的推广收益");
        // The screen's apprentice panel (徒弟) lists apprenticetype 0, the disciple panel type 1.
        out.addProperty("ApprenticeNum", disciples.size());
        out.addProperty("DiscipleNum", apprentices);
        out.addProperty("DayOrderNum", Store.integer(user, "DayOrderNum"));
        out.addProperty("YesterdayOrderNum", Store.integer(user, "YesterdayOrderNum"));
        out.addProperty("DayPaymentNum", Store.integer(user, "DayPaymentNum"));
        out.addProperty("YesterdayPaymentNum", Store.integer(user, "YesterdayPaymentNum"));
        out.addProperty("DayEstimateCommission", money(Store.text(user, "DayEstimateCommission")).toPlainString());
        out.addProperty("YesterdayEstimateCommission", money(Store.text(user, "YesterdayEstimateCommission")).toPlainString());
        out.addProperty("AlliesIncome", alliesIncome.toPlainString());
        // The three Allies forecast figures are always answered as zero.
        out.addProperty("AlliesPreSettlement", money("0").toPlainString());
        out.addProperty("AlliesLastForecast", money("0").toPlainString());
        out.addProperty("AlliesThisForecast", money("0").toPlainString());
        return out;
    }

    private JsonObject disciples(Request request) throws Backend.Failure {
        Store store = request.store();
        JsonObject user = request.requireUser();
        List<JsonObject> rows = disciplesOf(store, user);
        // Type 1 replaces the list with the invitees of every direct invitee, concatenated, before
        // sorting. Any other type keeps the direct invitees.
        if (request.intParam("apprenticetype", 0) == 1) {
            List<JsonObject> second = new ArrayList<JsonObject>();
            for (JsonObject d : rows) {
                second.addAll(disciplesOf(store, d));
            }
            rows = second;
        }
        // An ordertype of 1 sorts by PromotionIncome; any other value sorts by numeric UID, which
        // stands for join order here.
        final boolean byIncome = request.intParam("ordertype", 0) == 1;
        // An orderid of 1 sorts ascending; every other value, the default included, sorts
        // descending.
        final int direction = request.intParam("orderid", 0) == 1 ? 1 : -1;
        rows.sort((a, b) -> direction * (byIncome
                ? money(Store.text(a, "PromotionIncome")).compareTo(money(Store.text(b, "PromotionIncome")))
                : Integer.compare(Store.integer(a, "UID"), Store.integer(b, "UID"))));
        // The page size is at least 1. The 1-based pageindex is clamped so that 0 or a negative
        // value reads page 1. Pageindex 3 with size 10 gives rows 20 to 29, and a page past the
        // end gives an empty Rows array.
        int size = Math.max(1, request.intParam("pagesize", 10));
        int from = Math.max(0, request.intParam("pageindex", 1) - 1) * size;
        JsonArray list = new JsonArray();
        for (int i = from; i < rows.size() && i < from + size; i++) {
            JsonObject d = rows.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("UImg", str(d, "UImg"));
            row.addProperty("UserName", str(d, "UserName"));
            row.addProperty("PromotionRole", Store.integer(d, "PromotionRole"));
            // CreatTime is sent as the millisecond value Store.millis derives from the stored
            // text, written as a string.
            row.addProperty("CreatTime", String.valueOf(Store.millis(Store.text(d, "CreatTime"))));
            row.addProperty("ThisTribute", money(Store.text(d, "PromotionWithoutSettlement")).toPlainString());
            row.addProperty("LastTribute", money(Store.text(d, "LastForecast")).toPlainString());
            row.addProperty("AccumulativeTribute", money(Store.text(d, "PromotionIncome")).toPlainString());
            list.add(row);
        }
        JsonObject out = new JsonObject();
        out.add("Rows", list);
        return out;
    }

    private JsonObject promotionCentre(Request request) throws Backend.Failure {
        JsonObject user = request.requireUser();
        int role = Store.integer(user, "PromotionRole");
        int disciples = disciplesOf(request.store(), user).size();
        JsonObject out = new JsonObject();
        out.addProperty("PromotionRole", role);
        out.addProperty("CurrentSituation", "当前身份：" + (role == 1 ? "盟主" : "推广员") + "，已邀请" + disciples + "人");
        // IsUpdate is 1 only for role 0, the same condition upgrade accepts. Any other role is
        // shown as 推广员 unless it is 1, and gets IsUpdate 0.
        out.addProperty("IsUpdate", role == 0 ? 1 : 0);
        out.addProperty("Method1", "申请晋升盟主");
        out.addProperty("Method1Remark", "晋升盟主后可获得徒孙的推广奖励");
        out.addProperty("AgentApprenticeAlert", "推广员不享有徒孙奖励");
        out.addProperty("AgentDiscipleAlert", "推广员享有徒弟的推广奖励");
        out.addProperty("AlliesApprenticeAlert", "盟主享有徒孙的推广奖励");
        out.addProperty("AlliesDiscipleAlert", "盟主享有徒弟的推广奖励");
        out.addProperty("wx", "trial_service");
        out.addProperty("ServiceCharge", "0");
        return out;
    }

    private JsonObject upgrade(Request request) throws Backend.Failure {
        JsonObject user = request.requireUser();
        // Any role other than 0 is refused with status -2. Role 0 becomes 1 at once, with no other
        // condition checked.
        if (Store.integer(user, "PromotionRole") != 0) {
            return result(-2, "您已是盟主");
        }
        user.addProperty("PromotionRole", 1);
        return result(1, "晋升成功");
    }

    /** The users who bound the user's invitation code (the user's own invitees). */
    static List<JsonObject> disciplesOf(Store store, JsonObject user) {
        // Without a code the answer is a new empty list, so select is never asked for rows
        // matching an empty or missing masterInvitCode.
        String code = Store.text(user, "InvitationCode");
        return isEmpty(code) ? new ArrayList<JsonObject>() : store.select("users", "masterInvitCode", code);
    }

    private static String str(JsonObject row, String field) {
        // A missing field becomes "", so list rows never carry null text.
        String v = Store.text(row, field);
        return v != null ? v : "";
    }

    private static BigDecimal money4(String text) {
        try {
            // A null or unparsable rate lands in the catch and becomes zero. A parsed rate keeps
            // all its digits, so the fee is rounded only after the multiplication.
            return new BigDecimal(text.trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
