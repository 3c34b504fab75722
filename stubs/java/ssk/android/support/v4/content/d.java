// Stand-in for the renamed support-v4 copy (ssk.android.support.v4): d is its LocalBroadcastManager
// under the shrunk names (a(Context) = getInstance, a(Intent) = sendBroadcast), a thin wrapper over the
// same real android.support.v4.content.LocalBroadcastManager instance that LocalBroadcastManager uses.
package ssk.android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class d {

    private final android.support.v4.content.LocalBroadcastManager manager;

    private d(android.support.v4.content.LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static d a(Context context) {
        return new d(android.support.v4.content.LocalBroadcastManager.getInstance(context));
    }

    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
