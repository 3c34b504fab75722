/*
 * Requests runtime permissions through the yanzhenjie permission library and, once they are held,
 * lets SplashActivity carry on through checkPhoneCallState. requestPermissions registers three
 * callbacks on one request. One re-checks the permissions and otherwise shows a dialog that can
 * ask again, one handles a grant, and one handles a failure and may show a dialog that points to
 * the system settings. Cancelling either dialog finishes the context when it is an activity.
 */
package com.solmevo.trial.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.lorvotor.trial.R;
import com.lorvotor.trial.dialog.CustomAlertDialog;
import com.lorvotor.trial.home.SplashActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * The three permissions that hasPermissions tests; the static block fills this list once, when
     * the class loads.
     */
    private static List<String> REQUIRED_PERMISSIONS = new ArrayList<>();

    static {
        REQUIRED_PERMISSIONS.clear();
        // 获取电话状态权限
        REQUIRED_PERMISSIONS.add(Manifest.permission.READ_PHONE_STATE);
        // 写外部存储权限
        REQUIRED_PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 读外部存储权限
        REQUIRED_PERMISSIONS.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * 动态权限请求
     */
    public static void requestPermissions(final Context context) {
        // 101 is the request code that the grant and failure callbacks receive and write to the
        // log.
        com.yanzhenjie.permission.a_2.c(context).a(101).a(com.yanzhenjie.permission.e.f, com.yanzhenjie.permission.e.i).a(new com.yanzhenjie.permission.k() {
            @Override
            public void a(int requestCode, com.yanzhenjie.permission.i rationale) {
                // If the permissions turn out to be held already, the splash carries on; otherwise
                // the rejected dialog is shown and is given the rationale object, so its Continue
                // button can act on it.
                if (hasPermissions(context)) {
                    if (context instanceof SplashActivity) {
                        ((SplashActivity) context).checkPhoneCallState();
                    }
                } else {
                    // 权限拒绝了（可再次请求）
                    showPermissionRejectedDialog(context, rationale);
                }
            }
        }).a(new com.yanzhenjie.permission.f() {
            @Override
            public void a(int requestCode, @NonNull List<String> list) {
                // 权限申请成功回调
                Logger.error("onSucceed:" + requestCode);
                // A grant carries the splash start on, as the other callbacks do once the
                // permissions are held.
                if (context instanceof SplashActivity) {
                    ((SplashActivity) context).checkPhoneCallState();
                }
            }

            @Override
            public void b(int requestCode, @NonNull List<String> list) {
                // 权限申请失败回调
                Logger.error("onFailed:" + requestCode);

                // Even on failure the permissions are checked again, so a request that reports
                // failure while they are held still lets the splash carry on; if the check on the
                // denied list is also false, no dialog is shown and nothing further happens here.
                if (hasPermissions(context)) {
                    if (context instanceof SplashActivity) {
                        ((SplashActivity) context).checkPhoneCallState();
                    }
                } else if (com.yanzhenjie.permission.a_2.b(context, list)) {
                    // 权限申请失败，弹窗引导用户到设置中手动赋予权限
                    showRequestFailedDialog(context, com.yanzhenjie.permission.a_2.b(context));
                }
            }
        }).c();
    }

    /**
     * Checks the context against REQUIRED_PERMISSIONS; the callbacks above use the result to
     * choose between carrying on with the splash and showing a dialog.
     */
    public static boolean hasPermissions(Context context) {
        return com.yanzhenjie.permission.a_2.a(context, REQUIRED_PERMISSIONS);
    }

    /**
     * 权限申请失败后引导用户到设置页面手动授权的提示框
     */
    private static void showRequestFailedDialog(final Context context, final com.yanzhenjie.permission.o listener) {
        // "去设置" calls listener.b() and leaves the screen open, while Cancel and a dialog cancel
        // both call listener.a() and then finish an activity context, so the two ways out behave
        // alike.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
        builder.setTitle3("权限申请失败");
        builder.setMessage("我们需要的一些权限(获取手机信息，读写手机存储)被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！");
        builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if (listener != null) {
                    listener.b();
                }
                di.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if (listener != null) {
                    listener.a();
                }
                di.dismiss();

                finishIfActivity(context);
            }
        });
        builder.setOnCancelListener2(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                if (listener != null) {
                    listener.a();
                }
                di.dismiss();

                finishIfActivity(context);
            }
        });
        builder.setOutsideCancelable(false);
        builder.show2();
    }

    /**
     * 用户点击拒绝授权申请后的提示框（可再次申请）
     */
    private static void showPermissionRejectedDialog(final Context context, final com.yanzhenjie.permission.i rationale) {
        // "继续" calls rationale.d() and keeps the screen; Cancel and a dialog cancel only dismiss
        // and finish an activity context, without touching the rationale.
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
        builder.setTitle3("权限已经被拒绝");
        builder.setMessage("您已经拒绝过我们的申请授权，请您同意授权，否则功能无法正常使用！");
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                if (rationale != null) {
                    rationale.d();
                }
                di.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();

                finishIfActivity(context);
            }
        });
        builder.setOnCancelListener2(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                di.dismiss();

                finishIfActivity(context);
            }
        });
        builder.setOutsideCancelable(false);
        builder.show2();
    }

    /**
     * Contexts that are not activities, such as an application context, are left as they are.
     */
    private static void finishIfActivity(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
