/*
 * Part of the backend stand-in (see Backend): the zone config (1001).
 */
package com.lorvotor.backend;

import com.google.gson.JsonObject;

/**
 * 1001: the zone config of the seed (fees, share and invite settings, coupon search tabs, the
 * captcha switch), with a lifetime so the app keeps it in its zone file.
 */
public final class ConfigArea implements Backend.Area {

    @Override
    public void register(Backend backend) {
        backend.action(1001, request -> {
            JsonObject zone = request.store().object("zone");
            zone.addProperty("NextUpdateTimeSpan", 3600);
            return zone;
        });
    }
}
