/*
 * Part of the backend stand-in (see Backend): the home badges (3001).
 */
package com.lorvotor.backend;

import com.google.gson.JsonObject;

/**
 * 3001: the counts on the home screen's trial and message badges, counted from the session
 * user's trials (by Stage, see SeedData) and unread messages; all 0 without a session.
 */
public final class BadgeArea implements Backend.Area {

    @Override
    public void register(Backend backend) {
        backend.action(3001, request -> {
            int[] stages = new int[7];
            int unread = 0;
            JsonObject user = request.user();
            if (user != null) {
                String uid = Store.text(user, "UID");
                for (JsonObject trial : request.store().select("trials", "UID", uid)) {
                    int stage = Store.integer(trial, "Stage");
                    if (stage >= 0 && stage < stages.length) {
                        stages[stage]++;
                    }
                }
                for (JsonObject msg : request.store().table("messages")) {
                    String to = Store.text(msg, "UID");
                    if (("0".equals(to) || uid.equals(to)) && Store.integer(msg, "IsRead") == 0) {
                        unread++;
                    }
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("TobedrawnNum", stages[1]);
            out.addProperty("PendingorderNum", stages[2]);
            out.addProperty("OrdertobeconfirmedNum", stages[3]);
            out.addProperty("TobeevaluatedNum", stages[4]);
            out.addProperty("ReturnoffundsNum", stages[5]);
            out.addProperty("MessagesNum", unread);
            return out;
        });
    }
}
