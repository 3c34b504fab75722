/*
 * Builds explicit share intents for named activities in other apps' packages and starts them from
 * the caller's activity. Each path becomes a content Uri through AppUtils.getFileUri. A single Uri
 * is sent with ACTION_SEND and several with ACTION_SEND_MULTIPLE. If the target activity is
 * missing, a short toast is shown instead of an exception being thrown.
 */
package com.lorvotor.trial.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Hands local pictures to QQ / WeChat through their system share screens.
 */
public class ShareUtil {
    /**
     * Package and activity class names of the share targets. Each intent names its component
     * explicitly, so startActivity throws ActivityNotFoundException when that class is absent on
     * the device.
     */
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QQ_SHARE = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private static final String WEIXIN_SHARE = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String WEIXIN_CIRCLE_SHARE = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    private static final String WEIXIN_LAUNCHER = "com.tencent.mm.ui.LauncherUI";

    public static void shareImageToQQ(Activity activity, String path) {
        shareImages(activity, QQ_PACKAGE, QQ_SHARE, single(path), "QQ");
    }

    public static void shareImageToWeixin(Activity activity, String path) {
        shareImages(activity, WEIXIN_PACKAGE, WEIXIN_SHARE, single(path), "微信");
    }

    public static void shareImageToWeixinCircle(Activity activity, String path) {
        shareImages(activity, WEIXIN_PACKAGE, WEIXIN_CIRCLE_SHARE, single(path), "微信");
    }

    public static void shareImagesToQQ(Activity activity, ArrayList<String> paths) {
        shareImages(activity, QQ_PACKAGE, QQ_SHARE, paths, "QQ");
    }

    public static void shareImagesToWeixin(Activity activity, ArrayList<String> paths) {
        shareImages(activity, WEIXIN_PACKAGE, WEIXIN_SHARE, paths, "微信");
    }

    public static void openWeixin(Activity activity) {
        // An explicit launcher intent, like the one the home screen sends, opens the target app's
        // main screen. FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(WEIXIN_PACKAGE, WEIXIN_LAUNCHER));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(activity, intent, "微信");
    }

    /**
     * Wraps one path in a list, so the single-image entry points share the code path used for
     * multiple images.
     */
    private static ArrayList<String> single(String path) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(path);
        return list;
    }

    /**
     * An empty paths list produces no Uris, so the intent becomes ACTION_SEND_MULTIPLE with an
     * empty stream list.
     */
    private static void shareImages(Activity activity, String pkg, String cls, ArrayList<String> paths, String appName) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : paths) {
            uris.add(AppUtils.getFileUri(activity, new File(path)));
        }
        // The action must match the shape of the extra: ACTION_SEND reads one Uri from
        // EXTRA_STREAM, and ACTION_SEND_MULTIPLE reads a list.
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setComponent(new ComponentName(pkg, cls));
        intent.setType("image/*");
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Lets the receiving app read the content Uris without holding its own permission to them.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent, appName);
    }

    /**
     * Only ActivityNotFoundException is caught, for example when the target package is not
     * installed. The toast text is a fixed prefix followed by appName.
     */
    private static void start(Activity activity, Intent intent, String appName) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showShortText("未安装" + appName);
        }
    }
}
