// Stand-in for the native LxEncrypt (JNI) library: plain stand-in. The native algorithm is not
// available, so decrypt decodes nothing and returns its input unchanged.
package com.lexun99.move.jni;

public final class LxEncrypt {

    private static final LxEncrypt INSTANCE = new LxEncrypt();

    private LxEncrypt() {
    }

    public static LxEncrypt getInstance() {
        return INSTANCE;
    }

    public String decrypt(String data) {
        return data;
    }
}
