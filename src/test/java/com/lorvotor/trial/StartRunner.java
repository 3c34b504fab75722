/*
 * Starts the app under Robolectric with settings taken from system properties, replays the
 * ';'-separated steps, and reports what each screen shows. At the end it writes the app's data and
 * the backend's data back to the device folder, so the next run picks up where this one stopped.
 * Phone builds the Host before ApplicationInit.onCreate runs. run then reuses that Host unless
 * fresh is set, attaches the backend's store to it, and always stops the backend, even when a step
 * throws.
 */
package com.lorvotor.trial;

import android.app.Activity;

import com.lorvotor.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/**
 * The start command (README "Start"): runs the app under Robolectric as its host, against the
 * backend stand-in, and shows what each screen shows.
 * <pre>
 * mvn -B -q test -Dtest=StartRunner -Dsteps="click:同意;click:id/mytab"
 * </pre>
 * -Dactivity: the activity to launch (default home.SplashActivity; a name without a package is
 * looked up under com.lorvotor.trial), -Dsteps: steps separated by ';' (click:TEXT, click:id/NAME,
 * click:id/NAME#N, type:id/NAME=TEXT with TEXT {sms:PHONE} for the SMS code the phone received,
 * clip:TEXT, back, wait:MS; see Host.step), -Dsettle: how long the app runs after each step (ms,
 * default 2000), -Dpermissions=deny: refuse the permission request, -Dscreens: folder for the PNGs
 * (default target/screens), -Dpictures: a folder whose pictures (png, jpg) are in the phone's
 * gallery. The app's data and the backend's (backend.json) are kept between runs in -Ddevice
 * (default target/device), as a phone and a server keep them; -Dfresh=true starts from a fresh
 * install and the backend's seed data. The class name matches no surefire pattern, so plain
 * "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = StartRunner.Phone.class)
public class StartRunner {

    /**
     * Read once at class load. Phone and run both use it, so the folder that is loaded is the same
     * one that is saved.
     */
    private static final File DEVICE = new File(System.getProperty("device", "target/device"));
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case. If the
     * property is absent or has any other value, the kept data is used.
     */
    private static final boolean FRESH = Boolean.getBoolean("fresh");

    /**
     * The app's application as the phone starts it: its data from an earlier run is in place
     * before ApplicationInit.onCreate reads it (the version that ran last, the zone config cache).
     */
    public static class Phone extends ApplicationInit {
        /**
         * Set in onCreate and read by run. It stays null on a fresh start, and run then creates
         * its own Host.
         */
        static Host host;

        @Override
        public void onCreate() {
            if (!FRESH) {
                // This must come before super.onCreate, because that call reads the data this Host
                // puts in place.
                host = new Host(DEVICE);
            }
            super.onCreate();
        }
    }

    @Test
    public void run() throws Exception {
        Backend backend = Backend.startLocal();
        File kept = new File(DEVICE, "backend.json");
        // The kept file is loaded only when it exists. A first run, or a fresh one, starts from
        // the backend's seed data.
        if (!FRESH && kept.isFile()) {
            backend.store().load(kept);
        }
        try {
            Host host = FRESH ? new Host() : Phone.host;
            host.backend = backend.store();
            // Every value except "deny", including no value, grants the request.
            host.grantPermissions = !"deny".equals(System.getProperty("permissions"));
            host.screensDir = new File(System.getProperty("screens", "target/screens"));
            long settle = Long.parseLong(System.getProperty("settle", "2000"));
            if (System.getProperty("pictures") != null) {
                File[] pictures = new File(System.getProperty("pictures")).listFiles((dir, name) -> name.matches("(?i).*\\.(png|jpe?g)"));
                // Sorting by file name gives the gallery the same order on every run.
                Arrays.sort(pictures);
                Host.gallery(pictures);
            }

            host.launch(activityClass(System.getProperty("activity", "home.SplashActivity")), settle);
            host.report("start");
            String steps = System.getProperty("steps", "");
            // Counts only non-empty steps. For example, "click:a;;back" reports step 1 and step 2.
            int n = 0;
            for (String step : steps.split(";")) {
                if (step.trim().isEmpty()) {
                    continue;
                }
                host.step(step, settle);
                host.report("step " + (++n) + " " + step.trim());
                // A null top means the app has closed. Later steps are skipped, but the data is
                // still saved below.
                if (host.top() == null) {
                    break;
                }
            }
            // This is reached only if every step completes without throwing, so a failed run
            // leaves the previously saved data untouched.
            host.save(DEVICE);
            backend.store().save(kept);
        } finally {
            backend.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return (Class<? extends Activity>) Class.forName("com.lorvotor.trial." + name);
        }
    }
}
