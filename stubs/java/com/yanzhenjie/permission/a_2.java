// Stand-in for AndPermission 1.x under shrunk names: a_2 = AndPermission, on the framework's permission
// calls. c(Context) = with (starts a Request), a(Context, List) = hasPermission (all granted),
// b(Context, List) = hasAlwaysDeniedPermission (a permission is denied and the system will no longer
// show its dialog), b(Context) = defaultSettingDialog (an o that opens this app's settings page).
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.util.List;

public final class a_2 {

    private a_2() {
    }

    public static Request c(Context context) {
        return new Request(context);
    }

    public static boolean a(Context context, List<String> permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean b(Context context, List<String> deniedPermissions) {
        if (!(context instanceof Activity) || Build.VERSION.SDK_INT < 23) {
            return false;
        }
        Activity activity = (Activity) context;
        for (String permission : deniedPermissions) {
            if (!isGranted(context, permission) && !activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static o b(final Context context) {
        return new o() {
            @Override
            public void a() {
            }

            @Override
            public void b() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        };
    }

    static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
}
