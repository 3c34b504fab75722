// Stand-in for Glide 3: Glide.with(Activity) under its real name; it gives the same request manager as
// l.a(Activity). See RequestBuilder for what the stand-in loads and how.
package com.bumptech.glide;

import android.app.Activity;

public final class Glide {

    private Glide() {
    }

    public static l with(Activity activity) {
        return l.a(activity);
    }
}
