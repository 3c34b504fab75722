// Stand-in for Umeng share (ShareAction): plain stand-in, nothing is shared. share() keeps the action in
// lastShared (so a test can see what the app asked to share) and reports onStart then onError on the
// main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {

    /** The last action share() was called on. */
    public static ShareAction lastShared;

    private SHARE_MEDIA platform;
    private String text;
    private final List<Object> media = new ArrayList<Object>();
    private UMShareListener callback;

    /**
     * The activity is dropped here; Umeng's ShareAction keeps it to open the platform's share
     * screen.
     */
    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        media.add(image);
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        media.add(web);
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public SHARE_MEDIA getPlatform() {
        return platform;
    }

    public String getText() {
        return text;
    }

    public List<Object> getMedia() {
        return media;
    }

    public void share() {
        lastShared = this;
        final UMShareListener listener = callback;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onError(platform, new IllegalStateException("share service not available in this build"));
            }
        });
    }
}
