/*
 * Checks the two buttons of the update download panel against a package the backend sends slowly.
 * One button leaves the screen while the download carries on under a notification; the other
 * removes the download's row and files. Each test first creates the download table and opens the
 * settings screen. It then starts the panel over that screen with a DownloadData built like an
 * update check's, and returns only once the panel shows a percentage. waitFor polls with short
 * settles for up to fifteen seconds, giving the slow transfer time to advance.
 */
package com.lorvotor.trial.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.widget.TextView;

import com.lorvotor.trial.AppTest;
import com.lorvotor.trial.R;
import com.lorvotor.trial.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The update's download panel: "后台下载" hands the download to a notification, "取消下载" drops it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPanelTest extends AppTest {

    /**
     * Fetched once in setUp; each download's notification is looked up by the hashCode of its
     * title.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        SQLiteDatabase db = host.app().openOrCreateDatabase(DownloadDatabase.databaseName, 0, null);
        DownloadDatabase.createTable(host.app(), db);
        db.close();
        notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // SettingActivity is the screen that both tests expect to be back on after the panel
        // closes.
        host.launch(SettingActivity.class, 300);
    }

    @Test
    public void inTheBackgroundTheDownloadGoesOnInItsNotification() {
        DownloadData data = openPanel("bg");
        host.click("后台下载");
        host.settle(300);
        assertTrue(host.top() instanceof SettingActivity);
        assertNotNull(shadowOf(notifications).getNotification(data.getTitle().hashCode()));

        // Row type 1 matches the panel's data; the download counts as finished only when the row's
        // state reaches STATE_FINISHED.
        waitFor(() -> DownloadDatabase.queryStateByIdOrPath(host.app(), 1, data.getTitle(), "") == DownloadDatabase.STATE_FINISHED);
        File apk = new File(DownloadDatabase.queryPathById(host.app(), 1, data.getTitle()));
        // The saved file is named after fileName plus .apk, and its size matches kb=64 in the
        // link: 64 x 1024 bytes.
        assertEquals("新版本.apk", apk.getName());
        assertEquals(64 * 1024, apk.length());
        host.settle(300);
        // Once the download has finished, its notification is removed.
        assertNull(shadowOf(notifications).getNotification(data.getTitle().hashCode()));
    }

    @Test
    public void cancelDropsTheDownloadAndItsPart() {
        DownloadData data = openPanel("cancel");
        host.click("取消下载");
        host.settle(500);
        assertTrue(host.top() instanceof SettingActivity);
        // The row and the .temp part are gone at once, while the target file is checked only after
        // a further 1500 ms settle.
        assertNull(DownloadDatabase.queryById(host.app(), 1, data.getTitle()));
        assertFalse(new File(data.getFilePath() + ".temp").exists());
        host.settle(1500);
        assertFalse(new File(data.getFilePath()).exists());
    }

    /** The panel as UpdateChecker opens it for "立即更新", with a package the stand-in sends slowly; once it shows progress. */
    private DownloadData openPanel(String name) {
        DownloadData data = new DownloadData();
        data.setStatus(1);
        // The title is the download's key in the table and the source of its notification id.
        data.setTitle("1_" + name + ".apk3.02");
        data.setFileName("新版本");
        // The link goes in checksum; its kb parameter sets the package size that the first test
        // checks.
        data.setChecksum("https://aa.shop.example/download/slow/" + name + ".apk?kb=64&ms=50");
        host.top().startActivity(new Intent(host.app(), NewDownloadPanel.class).putExtra("download_data", (Parcelable) data));
        host.settle(300);
        assertTrue(host.top() instanceof NewDownloadPanel);
        final TextView percent = (TextView) host.top().findViewById(R.id.tv_common_notice);
        // The panel is handed over only once it has moved off 0%, so both tests act on a download
        // already under way.
        waitFor(() -> !percent.getText().toString().equals("0%"));
        assertTrue(percent.getText().toString().endsWith("%"));
        return data;
    }

    private void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each settle, so a condition that never holds fails
            // with "timed out" after 15 s instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.settle(50);
        }
    }
}
