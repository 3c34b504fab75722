package com.lorvotor.trial;

import android.app.Activity;

import com.lorvotor.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README "Start"): runs the app under Robolectric as its host, against the
 * backend stand-in, and shows what each screen shows.
 * <pre>
 * mvn -B -q test -Dtest=StartRunner -Dsteps="click:同意;click:id/mytab"
 * </pre>
 * -Dactivity: the activity to launch (default home.SplashActivity; a name without a package is
 * looked up under com.lorvotor.trial), -Dsteps: steps separated by ';' (click:TEXT, click:id/NAME,
 * type:id/NAME=TEXT, back, wait:MS), -Dsettle: how long the app runs after each step (ms, default
 * 2000), -Dpermissions=deny: refuse the permission request, -Dscreens: folder for the PNGs
 * (default target/screens). The app's data is kept between runs in -Ddevice (default
 * target/device), as a phone keeps it; -Dfresh=true starts from a fresh install. The class name
 * matches no surefire pattern, so plain "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    @Test
    public void run() throws Exception {
        Backend backend = Backend.startLocal();
        try {
            Host host = new Host();
            File device = new File(System.getProperty("device", "target/device"));
            if (!Boolean.getBoolean("fresh")) {
                host.restore(device);
            }
            host.grantPermissions = !"deny".equals(System.getProperty("permissions"));
            host.screensDir = new File(System.getProperty("screens", "target/screens"));
            long settle = Long.parseLong(System.getProperty("settle", "2000"));

            host.launch(activityClass(System.getProperty("activity", "home.SplashActivity")), settle);
            host.report("start");
            String steps = System.getProperty("steps", "");
            int n = 0;
            for (String step : steps.split(";")) {
                if (step.trim().isEmpty()) {
                    continue;
                }
                host.step(step, settle);
                host.report("step " + (++n) + " " + step.trim());
                if (host.top() == null) {
                    break;
                }
            }
            host.save(device);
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
