// Stand-in for Umeng push: the registration callback (onSuccess(deviceToken) / onFailure(code, desc)).
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String description);
}
