// Stand-in for AndPermission 1.x under shrunk names: f = PermissionListener, the result of a request:
// a = onSucceed (every permission granted), b = onFailed (with the denied permissions).
package com.yanzhenjie.permission;

import java.util.List;

public interface f {
    void a(int requestCode, List<String> grantPermissions);

    void b(int requestCode, List<String> deniedPermissions);
}
