package com.lorvotor.trial.Goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorvotor.backend.Backend;
import com.lorvotor.backend.Store;
import com.lorvotor.trial.login2.LoginResult;
import com.lorvotor.trial.login2.LoginTask;
import com.lorvotor.trial.login2.UserSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The trial tests' setup (backend stand-in, a logged-in user) and the user's hands on a screen. */
final class TrialTestSupport {

    /** The seed's user 10001 (小试): trials of goods 101 (won), 102 (applied), 103 (to evaluate). */
    static final String USER = "13800000001";

    private TrialTestSupport() {
    }

    /** Starts the backend and logs the seed user in through the app's own login. */
    static Backend startLoggedIn() throws Exception {
        Backend backend = Backend.startLocal();
        UserSession session = new UserSession();
        session.setUserId(USER);
        session.setRemark("123456");
        session.setLoginType(0);
        LoginResult result = LoginTask.login(RuntimeEnvironment.getApplication(), false, false, session);
        assertEquals(LoginResult.RESULT_SUCCESS, result.getCode());
        return backend;
    }

    static <T extends Activity> T open(Class<T> cls, android.os.Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the screen an activity has asked for (the next one it started). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Lets the main looper and the app's threads run until the condition holds (10 s at most). */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Moves the main looper's clock on (timers, delayed messages). */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    static String screen(Activity activity) {
        return String.join(" | ", texts(activity.getWindow().getDecorView()));
    }

    static boolean shows(Activity activity, String text) {
        return screen(activity).contains(text);
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The shown TextView with exactly this text under root, or null. */
    static TextView findText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user's trial row of a goods in the backend's store. */
    static JsonObject trial(Backend backend, int goodsId) {
        for (JsonObject t : backend.store().select("trials", "UID", "10001")) {
            if (Store.integer(t, "GoodsID") == goodsId) {
                return t;
            }
        }
        return null;
    }
}
