// Stand-in for AndPermission 1.x under shrunk names: o = SettingService; a() = cancel, b() = execute
// (open this app's page in the system settings).
package com.yanzhenjie.permission;

public interface o {
    void a();

    void b();
}
