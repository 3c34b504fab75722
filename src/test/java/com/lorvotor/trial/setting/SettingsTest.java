/*
 * Checks how SettingActivity and ClearCacheActivity measure and clear the cache folders under
 * StoragePaths. The tests write zero-filled files of fixed sizes, so each expected total is the
 * sum of those sizes. A file in the download folder must be neither counted nor deleted. setUp
 * starts the backend and settles a throwaway Host before creating the one the tests use.
 */
package com.lorvotor.trial.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorvotor.backend.Backend;
import com.lorvotor.trial.Host;
import com.lorvotor.trial.R;
import com.lorvotor.trial.pullover.PulloverConstants;
import com.lorvotor.trial.util.cache.StoragePaths;
import com.solmevo.trial.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The settings screen's cache size and the cache cleaner. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Backend backend;
    private Host host;

    @Before
    public void setUp() throws Exception {
        backend = Backend.startLocal();
        // Images an earlier test's screens still load land in the cache folders: let them finish
        // before starting from a clean install.
        new Host().settle(1500);
        host = new Host();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void showsTheCacheSizeAndClearingEmptiesTheCacheFolders() throws Exception {
        // The image cache as ImageLoader writes it, a cached answer, a screenshot; and a download.
        File image = write(StoragePaths.getWritablePath(String.format(PulloverConstants.IMAGE_PATH_FORMAT, "abc")), 3000);
        File answer = write(StoragePaths.getWritablePath("temp/x.dat"), 2000);
        File shot = write(StoragePaths.getWritablePath("screenshot/s.png"), 1000);
        File apk = write(StoragePaths.getWritablePath("download/keep.apk"), 500);

        host.launch(SettingActivity.class, 300);
        assertEquals(FileUtil.formatSize(6000), text(R.id.clear_cache));
        // No one is logged in, so the account row shows the login text.
        assertEquals("登录", text(R.id.login_out));

        host.click("清除缓存");
        host.settle(300);
        assertTrue(host.top() instanceof ClearCacheActivity);
        // The confirmation dialog repeats the same 6000-byte size.
        assertTrue(host.texts().contains("当前缓存" + FileUtil.formatSize(6000) + "，确定要清除吗？"));
        host.click("id/btn_ok");
        host.settle(1500);

        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof SettingActivity);
        assertFalse(image.exists());
        assertFalse(answer.exists());
        assertFalse(shot.exists());
        // Clearing removes the three cache files and leaves the download file in place.
        assertTrue(apk.exists());
        assertEquals(FileUtil.formatSize(0), text(R.id.clear_cache));

        // Nothing left to clear: a toast instead of the dialog.
        host.click("清除缓存");
        host.settle(300);
        assertEquals("暂无缓存可清除", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof SettingActivity);
    }

    @Test
    public void onlyTheCacheFoldersAreCounted() throws Exception {
        write(StoragePaths.getWritablePath("download/keep.apk"), 500);
        write(StoragePaths.getWritablePath("images/old.png"), 700);
        // calculateCacheSize fills the static totalSize field, so it has to run before that field
        // is read.
        ClearCacheActivity.calculateCacheSize();
        // A file under "images" is not counted, while the same size under "Images" is counted as
        // 700, so the folder match depends on letter case.
        assertEquals(0, ClearCacheActivity.totalSize);
        write(StoragePaths.getWritablePath("Images/new.png"), 700);
        ClearCacheActivity.calculateCacheSize();
        assertEquals(700, ClearCacheActivity.totalSize);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private static File write(String path, int size) throws Exception {
        File file = new File(path);
        // Creates the parent folders so nested paths can be written, and a new byte[size] gives a
        // file of exactly size bytes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
