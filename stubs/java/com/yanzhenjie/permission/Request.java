// Stand-in for AndPermission 1.x: the request a_2.c(Context) starts (the app never names this type).
// a(int) = requestCode, a(String[]...) = permission groups, a(k) = rationale listener, a(f) = callback,
// c() = start. start: if every permission is granted, f.a (success) is called at once; if the context is
// not an Activity (or the system has no runtime permissions) the denied ones go to f.b. Otherwise, when a
// rationale listener is set and the user refused before, k.a is asked first and i.d() goes on; the
// request itself is made through a headless fragment (RequestFragment) added to the activity, which gets
// onRequestPermissionsResult and calls f.a when everything is granted, else f.b with the denied ones.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public final class Request {

    private final Context context;
    private int requestCode;
    private final List<String> permissions = new ArrayList<String>();
    private k rationaleListener;
    private f callback;

    Request(Context context) {
        this.context = context;
    }

    public Request a(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Request a(String[]... groups) {
        for (String[] group : groups) {
            for (String permission : group) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
        }
        return this;
    }

    public Request a(k rationale) {
        this.rationaleListener = rationale;
        return this;
    }

    public Request a(f callback) {
        this.callback = callback;
        return this;
    }

    public void c() {
        final List<String> denied = deniedPermissions();
        if (denied.isEmpty()) {
            if (callback != null) {
                callback.a(requestCode, new ArrayList<String>(permissions));
            }
            return;
        }
        if (!(context instanceof Activity) || Build.VERSION.SDK_INT < 23) {
            if (callback != null) {
                callback.b(requestCode, denied);
            }
            return;
        }
        final Activity activity = (Activity) context;
        if (rationaleListener != null && shouldShowRationale(activity, denied)) {
            rationaleListener.a(requestCode, new i() {
                @Override
                public void d() {
                    request(activity, deniedPermissions());
                }
            });
        } else {
            request(activity, denied);
        }
    }

    private List<String> deniedPermissions() {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (!a_2.isGranted(context, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private static boolean shouldShowRationale(Activity activity, List<String> denied) {
        for (String permission : denied) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    private void request(Activity activity, List<String> denied) {
        if (denied.isEmpty()) {
            if (callback != null) {
                callback.a(requestCode, new ArrayList<String>(permissions));
            }
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        fragment.toRequest = denied.toArray(new String[denied.size()]);
        activity.getFragmentManager().beginTransaction().add(fragment, RequestFragment.TAG).commitAllowingStateLoss();
    }

    void onResult(String[] requested, int[] grantResults) {
        List<String> denied = new ArrayList<String>();
        for (int n = 0; n < requested.length; n++) {
            boolean granted = n < grantResults.length
                    && grantResults[n] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            if (!granted && !a_2.isGranted(context, requested[n])) {
                denied.add(requested[n]);
            }
        }
        if (callback == null) {
            return;
        }
        if (denied.isEmpty()) {
            callback.a(requestCode, new ArrayList<String>(permissions));
        } else {
            callback.b(requestCode, denied);
        }
    }
}
