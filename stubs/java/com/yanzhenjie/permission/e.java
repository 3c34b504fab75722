// Stand-in for AndPermission 1.x under shrunk names: e = Permission, the permission groups. By the
// order of the groups in that class, f is PHONE and i is STORAGE (the app's required list, read phone
// state and external storage, agrees with that).
package com.yanzhenjie.permission;

import android.Manifest;

public final class e {

    public static final String[] f = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ADD_VOICEMAIL,
            Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS};

    public static final String[] i = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private e() {
    }
}
