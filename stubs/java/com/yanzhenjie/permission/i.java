// Stand-in for AndPermission 1.x under shrunk names: i = Rationale; d() = resume, which goes on with the
// permission request after the app has explained it.
package com.yanzhenjie.permission;

public interface i {
    void d();
}
