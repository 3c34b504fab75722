// Stand-in for AndPermission 1.x: a headless framework fragment the Request adds to the activity. It
// asks the system for the permissions and hands onRequestPermissionsResult back to the Request, then
// removes itself. Re-created by the system without a request (e.g. after a restart), it only removes
// itself.
package com.yanzhenjie.permission;

import android.app.Fragment;
import android.os.Bundle;

public class RequestFragment extends Fragment {

    static final String TAG = "com.yanzhenjie.permission.RequestFragment";
    private static final int REQUEST_CODE = 0x5e;

    Request request;
    String[] toRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (request == null || toRequest == null) {
            remove();
            return;
        }
        requestPermissions(toRequest, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        Request current = request;
        request = null;
        remove();
        if (current != null) {
            current.onResult(permissions.length > 0 ? permissions : toRequest, grantResults);
        }
    }

    private void remove() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
