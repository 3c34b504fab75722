// Stand-in for Umeng share: SocializeConstants, only the app key the app assigns.
package com.umeng.socialize.common;

public final class SocializeConstants {
    public static String APPKEY;

    private SocializeConstants() {
    }
}
