/*
 * Exercises StyleZoneManager's zone configuration and ImageLoader against the backend. load clears
 * the stored config, starts either a network or a local load with a callback that captures the
 * result, and polls until it arrives. The config test reads the getters, then stops the server and
 * loads again to check the kept copy. The image test displays a picture, then shows that a second
 * loader finds it on disk once the server is gone. tearDown clears the static config so later
 * tests start without one.
 */
package com.lorvotor.trial.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.bitmap.ImageTask;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.lorvotor.trial.pullover.DataCallback;
import com.lorvotor.trial.pullover.DataPullover;
import com.lorvotor.trial.pullover.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** The zone configuration and its getters, and images loaded and cached. */
@RunWith(RobolectricTestRunner.class)
public class ZoneAndImageTest extends AppTest {

    @After
    public void tearDown() {
        // The zone config lives in static state on StyleZoneManager, so it is cleared to keep this
        // class's config out of other tests.
        StyleZoneManager.setZoneConfig(null);
    }

    private ZoneConfigData load(boolean fromNetwork) {
        final AtomicReference<ZoneConfigData> got = new AtomicReference<ZoneConfigData>();
        // Only the data overload stores anything: on an error code got stays null, and load
        // returns null once polling ends.
        DataCallback<ZoneConfigData> callback = new DataCallback<ZoneConfigData>() {
            @Override
            public void onResult(ZoneConfigData data, DataPullover.PullOptions options) {
                got.set(data);
            }

            @Override
            public void onResult(int errorCode, DataPullover.PullOptions options) {
            }
        };
        // Cleared first so the getters can only reflect the load started here.
        StyleZoneManager.setZoneConfig(null);
        if (fromNetwork) {
            // The flag passed to each loader follows fromNetwork: true with the Alt loader, false
            // with the plain one.
            StyleZoneManager.loadZoneConfigAlt(new DataPullover(), true, callback);
        } else {
            StyleZoneManager.loadZoneConfig(new DataPullover(), false, callback);
        }
        // Polls at most 50 times at 200 ms, about 10 s, and stops as soon as the callback has set
        // a value.
        for (int i = 0; i < 50 && got.get() == null; i++) {
            host.settle(200);
        }
        return got.get();
    }

    @Test
    public void zoneConfigComesFromTheServerAndIsKeptForTheNextStart() {
        assertNotNull(load(true));
        assertEquals("https://aa.shop.example/Page/InvitingApprentice.html", StyleZoneManager.getInviteShareUrl());
        assertEquals("2", StyleZoneManager.getInviteAwardFee());
        assertTrue(StyleZoneManager.isVerifyHidden());

        // the next start reads the server's copy kept on disk (the bundled one has no lifetime),
        // with the server gone
        backend.stop();
        ZoneConfigData kept = load(false);
        assertNotNull(kept);
        // 3600 and two ctrows show that the server's kept copy was read rather than the bundled
        // one.
        assertEquals(3600, kept.NextUpdateTimeSpan);
        assertEquals(2, kept.ctrows.size());
        assertEquals("数码", StyleZoneManager.getZoneConfig().ctrows.get(0).Title);
    }

    @Test
    public void anImageIsShownAndServedFromItsCacheAfterwards() {
        String url = backend.publicUrl("img/goods-101.png");
        ImageLoader loader = new ImageLoader();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        loader.display(null, new ImageTask(view, false, url));
        // After a second the picture has been fetched, decoded into a BitmapDrawable with a
        // non-zero width, and written to its cache file.
        host.settle(1000);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 0);
        // getCachePath maps the URL to the file that must now be non-empty.
        assertTrue(new File(loader.getCachePath(null, url)).length() > 0);

        // another loader (another screen) finds the picture on disk with the server gone
        backend.stop();
        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        new ImageLoader().display(null, new ImageTask(again, false, url));
        // With the server stopped, a drawable can only come from the file written above.
        host.settle(300);
        assertTrue(again.getDrawable() instanceof BitmapDrawable);
    }
}
