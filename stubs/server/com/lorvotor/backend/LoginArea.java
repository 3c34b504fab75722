/*
 * Part of the backend stand-in (see Backend): login, logout and SMS codes (2001, 2007).
 */
package com.lorvotor.backend;

import com.google.gson.JsonObject;
import com.lorvotor.trial.AppConstants;
import com.lorvotor.trial.util.crypto.DesCipher;

/**
 * 2001 login by logintype: 0 user name (or phone) and password, or the token of an earlier login
 * (the silent login); 4 phone and SMS code: registers the phone, or sets a new password when it
 * is registered already (4 without a code is LoginActivity's phone and password login, as 0);
 * 2 WeChat (by unionid / thirduid, a new account on first use); -1 logs the session out. A login answers NewStatus 1 with a new SessionID; a refused one NewStatus 0
 * and NewDescription.
 * <p>
 * 2007 (on api.example) makes an SMS code for a phone (printed to the log) after checking that
 * the phone fits the purpose (state 1 register, 2 reset, 3 Alipay, 4 bind, 5 old phone). Other
 * areas check such a code with Store.useSmsCode.
 */
public final class LoginArea implements Backend.Area {

    @Override
    public void register(Backend backend) {
        backend.action(2001, this::login);
        backend.action(2007, this::smsCode);
    }

    /**
     * The one place the password the app sends is compared with the stored one. The app sends it
     * encrypted (LoginClient: EncryptionHelper.encrypt(AppConstants.OPAQUE_TOKEN, password));
     * stored is the seed's plain password, or, after a register or reset, what the app sent then.
     * If EncryptionHelper encrypts differently from DesCipher, this is the method to change.
     */
    static boolean passwordMatches(String sent, String stored) {
        if (sent == null || stored == null || sent.isEmpty()) {
            return false;
        }
        if (sent.equals(stored)) {
            return true;
        }
        try {
            return sent.equals(new DesCipher(AppConstants.OPAQUE_TOKEN).encryptString(stored));
        } catch (Exception e) {
            return false;
        }
    }

    private JsonObject login(Request request) throws Exception {
        Store store = request.store();
        int type = request.intParam("logintype", 0);
        if (type == -1) {
            store.endSession(request.param("sessionid"));
            JsonObject out = new JsonObject();
            out.addProperty("NewStatus", 1);
            out.addProperty("Status", 0);
            out.addProperty("SessionID", "");
            return out;
        }

        String login = request.param("username", "");
        String password = request.param("password", "");
        JsonObject user;
        if (type == 2) {
            user = weixinUser(request);
        } else if (type == 4 && !request.param("smscode", "").isEmpty()) {
            if (!store.useSmsCode(login, request.param("smscode"))) {
                return refused("验证码错误或已过期");
            }
            user = store.userByLogin(login);
            if (user == null) {
                user = newUser(store, login);
                user.addProperty("MobilePhone", login);
            }
            if (!password.isEmpty()) {
                user.addProperty("Password", password);
            }
        } else {
            // The silent login at start sends the stored session: its user id is the UID the
            // login answered, and no password. It is refused without a message (no toast).
            user = store.userByLogin(login);
            if (user == null && password.isEmpty()) {
                user = store.user(login);
            }
            if (user == null) {
                return refused(password.isEmpty() ? "" : "该账号不存在");
            }
            String token = request.param("token");
            boolean tokenOk = token != null && !token.isEmpty() && token.equals(Store.text(user, "Token"));
            if (!tokenOk && !passwordMatches(password, Store.text(user, "Password"))) {
                return refused(password.isEmpty() ? "" : "账号或密码错误");
            }
        }
        if (Store.text(user, "Token") == null) {
            user.addProperty("Token", store.token(16));
        }
        // The device's push token (ump), kept with the user as a push server keeps it.
        if (!request.param("ump", "").isEmpty()) {
            user.addProperty("PushToken", request.param("ump"));
        }
        return loggedIn(user, store.newSession(Store.text(user, "UID")));
    }

    private JsonObject weixinUser(Request request) {
        Store store = request.store();
        String unionId = request.param("unionid", "");
        String thirdUid = request.param("thirduid", "");
        JsonObject user = unionId.isEmpty() ? null : store.find("users", "WeiXinUnionId", unionId);
        if (user == null && !thirdUid.isEmpty()) {
            user = store.find("users", "ThirdUID", thirdUid);
        }
        if (user == null) {
            user = newUser(store, "wx_" + (thirdUid.isEmpty() ? unionId : thirdUid));
            user.addProperty("WeiXinUnionId", unionId);
            user.addProperty("ThirdUID", thirdUid);
            user.addProperty("NickName", request.param("thirdnickname", request.param("thirdusername", "")));
            user.addProperty("UImg", request.param("thirduimg", ""));
            user.addProperty("USex", request.intParam("thirdusex", 0));
        }
        return user;
    }

    /** A new account with the defaults of the seed's accounts. */
    static JsonObject newUser(Store store, String userName) {
        String uid = String.valueOf(Math.max(10001, store.nextId("users", "UID")));
        JsonObject user = new JsonObject();
        user.addProperty("UID", uid);
        user.addProperty("UserName", userName);
        user.addProperty("MobilePhone", "");
        user.addProperty("NickName", userName);
        user.addProperty("UImg", "");
        user.addProperty("USex", 0);
        user.addProperty("AlipayAccount", "");
        user.addProperty("TrueName", "");
        user.addProperty("PromotionRole", 0);
        user.addProperty("InvitationCode", "TR" + uid);
        user.addProperty("masterInvitCode", "");
        user.addProperty("certificationStatus", 0);
        user.addProperty("oldSn", "");
        user.addProperty("USign", "");
        user.addProperty("WeiXinUnionId", "");
        user.addProperty("WeiXin", "");
        user.addProperty("QQ", "");
        user.addProperty("Balance", "0.00");
        user.addProperty("CreatTime", String.valueOf(System.currentTimeMillis()));
        store.table("users").add(user);
        Backend.log("new account " + uid + " (" + userName + ")");
        return user;
    }

    private static JsonObject loggedIn(JsonObject user, String sessionId) {
        JsonObject out = new JsonObject();
        out.addProperty("NewStatus", 1);
        out.addProperty("Status", 1);
        out.addProperty("SessionID", sessionId);
        for (String field : new String[]{"Token", "UID", "UserName", "NickName", "UImg", "AlipayAccount",
                "TrueName", "InvitationCode", "masterInvitCode", "oldSn", "USign"}) {
            String v = Store.text(user, field);
            out.addProperty(field, v != null ? v : "");
        }
        for (String field : new String[]{"USex", "PromotionRole", "certificationStatus"}) {
            out.addProperty(field, Store.integer(user, field));
        }
        return out;
    }

    private static JsonObject refused(String description) {
        JsonObject out = new JsonObject();
        out.addProperty("NewStatus", 0);
        out.addProperty("NewDescription", description);
        out.addProperty("Status", 0);
        out.addProperty("SessionID", "");
        return out;
    }

    private JsonObject smsCode(Request request) {
        Store store = request.store();
        String phone = request.param("mobilephone", "");
        int state = request.intParam("state", 0);
        String refusal = null;
        JsonObject owner = store.find("users", "MobilePhone", phone);
        if (!phone.matches("1\\d{10}")) {
            refusal = "请输入正确的手机号";
        } else if (state == 1 && owner != null) {
            refusal = "该手机号已注册，请直接登录";
        } else if (state == 2 && owner == null) {
            refusal = "该手机号尚未注册";
        } else if (state == 4 && owner != null) {
            refusal = "该手机号已绑定其他账号";
        } else if (state == 5) {
            JsonObject user = request.user();
            if (user == null || !phone.equals(Store.text(user, "MobilePhone"))) {
                refusal = "请输入当前绑定的手机号";
            }
        }
        if (refusal != null) {
            return Backend.result(0, refusal);
        }
        store.newSmsCode(phone);
        return Backend.result(1, "验证码已发送");
    }
}
