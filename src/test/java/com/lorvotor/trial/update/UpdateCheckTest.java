/*
 * Runs the settings screen's version check against a backend whose store announces a given
 * version. start builds the store JSON, starts the server, and points the app at it before Host is
 * created. A newer version shows its notes and, once accepted, opens a download panel that must
 * reach 100% and leave a recorded APK. An equal version yields only a toast.
 */
package com.lorvotor.trial.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvotor.backend.Backend;
import com.lorvotor.backend.Store;
import com.lorvotor.trial.Host;
import com.lorvotor.trial.R;
import com.lorvotor.trial.download.DownloadData;
import com.lorvotor.trial.download.DownloadDatabase;
import com.lorvotor.trial.download.NewDownloadPanel;
import com.lorvotor.trial.setting.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** "检查新版本" finds the stand-in's newer version and downloads its APK. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Each test creates its own backend in start, and tearDown stops whichever one ran.
     */
    private Backend backend;
    private Host host;

    @After
    public void tearDown() {
        backend.stop();
    }

    private void start(String latestVersion) throws Exception {
        // The store holds only an update block: the version and HTML notes, whose paragraph text
        // is checked in the dialog.
        backend = new Backend(new Store("{\"update\": {\"version\": \"" + latestVersion
                + "\", \"content\": \"<p>1. 修复已知问题</p>\"}}"));
        backend.start(0);
        // The property is set before Host is created so the app starts against this server.
        System.setProperty(Backend.SERVER_PROPERTY, backend.localUrl(""));
        host = new Host();
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndRecorded() throws Exception {
        start("3.02");
        host.launch(SettingActivity.class, 300);
        host.click("检查新版本");
        host.settle(1000);
        assertTrue(host.texts().contains("1. 修复已知问题"));

        final List<Activity> panels = new ArrayList<Activity>();
        // Registered before the click so the panel's creation is seen, because the panel finishes
        // itself and is no longer top when the asserts run.
        host.app().registerActivityLifecycleCallbacks(new Callbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof NewDownloadPanel) {
                    panels.add(activity);
                }
            }
        });
        host.click("立即更新");
        host.settle(3000);

        // The panel followed the download to its end and closed.
        assertEquals(1, panels.size());
        Activity panel = panels.get(0);
        assertTrue(panel.isFinishing());
        assertTrue(host.top() instanceof SettingActivity);
        assertEquals("100.0%", ((TextView) panel.findViewById(R.id.tv_common_notice)).getText().toString());
        assertEquals(100, ((ProgressBar) panel.findViewById(R.id.pgb_common)).getProgress());
        // The download record is looked up by id 1 and a key made of the APK name and the version.
        DownloadData row = DownloadDatabase.queryById(host.app(), 1, "1_trial-3.02.apk3.02");
        assertNotNull(row);
        // The record's state is read through getSize and must equal STATE_FINISHED.
        assertEquals(DownloadDatabase.STATE_FINISHED, row.getSize());
        File apk = new File(row.getApkPath());
        // The finished file carries the .apk name, and the .temp file with the same base name must
        // be gone.
        assertEquals("新版本.apk", apk.getName());
        assertEquals(new File(DownloadData.buildFilePath("", 1)).getParent(), apk.getParent());
        // The file must hold all 256 KiB served by the backend.
        assertEquals(256 * 1024, apk.length());
        assertFalse(new File(apk.getParent(), "新版本.temp").exists());
    }

    @Test
    public void theSameVersionIsReportedAsTheLatest() throws Exception {
        start("3.01");
        host.launch(SettingActivity.class, 300);
        host.click("检查新版本");
        host.settle(1000);
        // Version 3.01 equals the current one, so only a toast naming it appears and the settings
        // screen stays on top.
        assertEquals("当前已是最新版本（3.01）", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof SettingActivity);
    }

    /** Lifecycle callbacks that do nothing unless overridden. */
    private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity a, Bundle b) { }
        public void onActivityStarted(Activity a) { }
        public void onActivityResumed(Activity a) { }
        public void onActivityPaused(Activity a) { }
        public void onActivityStopped(Activity a) { }
        public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        public void onActivityDestroyed(Activity a) { }
    }
}
