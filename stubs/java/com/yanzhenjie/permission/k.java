// Stand-in for AndPermission 1.x under shrunk names: k = RationaleListener, asked to explain a request
// the user has refused before; it calls i.d() to go on.
package com.yanzhenjie.permission;

public interface k {
    void a(int requestCode, i rationale);
}
