// Stand-in for the JD Kepler SDK: KeplerGlobalParameter, the SDK-wide settings; only held.
package com.kepler.jd.sdk.bean;

public final class KeplerGlobalParameter {

    private static final KeplerGlobalParameter SINGLETON = new KeplerGlobalParameter();

    private boolean openByH5Mode;
    private String jdAppBackTagId;

    private KeplerGlobalParameter() {
    }

    public static KeplerGlobalParameter getSingleton() {
        return SINGLETON;
    }

    public void setIsOpenByH5Mode(boolean openByH5Mode) {
        this.openByH5Mode = openByH5Mode;
    }

    public void setJDappBackTagID(String tagId) {
        this.jdAppBackTagId = tagId;
    }
}
