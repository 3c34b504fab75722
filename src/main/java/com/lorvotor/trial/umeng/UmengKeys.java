/*
 * Holds the keys that UmengInitializer and SocialAuthHelper pass to the Umeng SDK and to the Sina,
 * WeChat and QQ platform configs.
 */
package com.lorvotor.trial.umeng;

public class UmengKeys {
	
    public static String appKey = "YOUR_UMENG_APP_KEY";
    /**
     * These three copy appKey when the class is initialized, so assigning appKey later does not
     * change them.
     */
    public static String secondaryAppKey = appKey;
    public static String tertiaryAppKey = appKey;
    public static String socializeAppKey = appKey;
    public static String pushSecret = "YOUR_UMENG_MESSAGE_SECRET";
    
    public static final String sinaAppKey = "YOUR_SINA_APP_KEY";
    public static final String sinaAppSecret = "YOUR_SINA_APP_SECRET";
    
    public static final String wechatAppId = "YOUR_WECHAT_APP_ID";
    public static final String wechatAppSecret = "YOUR_WECHAT_APP_SECRET";

    public static final String qqAppId = "YOUR_QQ_APP_ID";
    public static final String qqAppKey = "YOUR_QQ_APP_KEY";
}
