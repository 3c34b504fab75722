// Stand-in for Umeng push: a push message; the app reads only its extra key/value map.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public Map<String, String> extra;
}
