/*
 * Serializable holder for a logged-in user's profile and tokens. Every string starts empty and
 * loginType starts at 0, so a fresh instance holds no nulls.
 */
package com.lorvotor.trial.login;

import java.io.Serializable;

public class LoginUserInfo implements Serializable {
    /**
     * A fixed version id keeps serialized instances readable while the class stays compatible.
     */
    private static final long serialVersionUID = 1L;
    public String unionID = "";
    public String thirdID = "";
    public String UID = "";
    /** 用户名 */
    public String userName = "";
    /** 昵称 */
    public String nickName = "";
    /** 性别 */
    public String sex = "";
    /** 头像 */
    public String headImgurl = "";
    /** 登陆类型 */
    public int loginType = 0;
    public String accessToken = "";
    /** 我们自己的token */
    public String ourToken = "";
}
