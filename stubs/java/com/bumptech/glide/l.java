// Stand-in for Glide 3 (shrunk names): l holds the with(...) entry points (a(Activity), a(support
// Fragment), c(Context)) and is itself the request manager: a(File), load(File) (the real name that
// Glide.with(..) is chained with) and a(String) start a RequestBuilder. See RequestBuilder for what
// the stand-in loads and how.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;

import java.io.File;

public final class l {

    private final Context context;

    private l(Context context) {
        this.context = context;
    }

    public static l a(Activity activity) {
        return new l(activity);
    }

    public static l a(android.support.v4.app.Fragment fragment) {
        // An unattached fragment falls back to getContext() here; Glide throws
        // IllegalArgumentException instead.
        return new l(fragment.getActivity() != null ? fragment.getActivity() : fragment.getContext());
    }

    public static l c(Context context) {
        return new l(context);
    }

    public RequestBuilder a(File file) {
        return new RequestBuilder(context, file);
    }

    public RequestBuilder a(String pathOrUrl) {
        return new RequestBuilder(context, pathOrUrl);
    }

    public RequestBuilder load(File file) {
        return a(file);
    }
}
