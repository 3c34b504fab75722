/*
 * Runs ImageUploader against a local Backend that is started before each test and stopped after
 * it. A test sets or clears the session id, writes small files to the cache directory and starts
 * an upload with delete-after-success turned on. It then polls the main looper until the listener
 * records URLs or a failure. The success case matches the returned JSON array with a regex and
 * compares the stored objects' bytes with what was written. The failure case checks that the file
 * was kept.
 */
package com.lorvotor.trial.j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorvotor.backend.Backend;
import com.lorvotor.trial.login2.SessionManager;
import com.lorvotor.trial.pullover.DataPullover;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Uploads: 9001 credentials, then the OSS SDK puts each file to the bucket the answer names. */
@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest {

    private Backend backend;
    private Activity activity;
    /**
     * Set only by onSuccess and null until then. waitForAnswer polls this field together with
     * failed.
     */
    private String urls;
    private boolean failed;

    private final ImageUploader.ImageUploadListener listener = new ImageUploader.ImageUploadListener() {
        @Override
        public void onSuccess(String result) {
            urls = result;
        }

        @Override
        public void onFailure() {
            failed = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        // A fresh backend for each test keeps sessions and stored objects from leaking between
        // tests.
        backend = Backend.startLocal();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void uploadsTwoPicturesAndHandsBackTheirPublicUrls() throws Exception {
        // The session belongs to user 10001, and that id appears as a path segment in every
        // uploaded object's key.
        SessionManager.setSessionId(backend.store().newSession("10001"));
        File first = writeFile("first.jpg", new byte[]{1, 2, 3});
        File second = writeFile("second.png", new byte[]{4, 5, 6, 7});

        // The last constructor argument, 3, appears as the segment before the user id in the
        // object keys.
        new ImageUploader(activity, new DataPullover(), listener, 3)
                .uploadPaths(new ArrayList<String>(Arrays.asList(first.getPath(), second.getPath())), true);
        waitForAnswer();

        assertFalse(failed);
        // The answer must be exactly a two-element JSON array in input order, the .jpg first and
        // then the .png. Each key keeps its file's extension. The two groups capture the keys so
        // the stored bytes can be fetched.
        Matcher m = Pattern.compile("\\[\"https://aa\\.shop\\.example/trial-oss/(upload/3/10001/[^\"]+\\.jpg)\","
                + "\"https://aa\\.shop\\.example/trial-oss/(upload/3/10001/[^\"]+\\.png)\"\\]").matcher(urls);
        assertTrue(urls, m.matches());
        assertArrayEquals(new byte[]{1, 2, 3}, backend.store().getObject(m.group(1)));
        assertArrayEquals(new byte[]{4, 5, 6, 7}, backend.store().getObject(m.group(2)));
        // Asked to delete after success: the local copies are gone.
        assertFalse(first.exists());
        assertFalse(second.exists());
    }

    @Test
    public void withoutASessionThe9001AnswerFailsTheUploadAndKeepsTheFile() throws Exception {
        // With no session the credential request fails, so onFailure runs and the file stays even
        // though the delete flag is true.
        SessionManager.setSessionId(null);
        File file = writeFile("kept.jpg", new byte[]{9});

        new ImageUploader(activity, new DataPullover(), listener, 4)
                .uploadPaths(new ArrayList<String>(Arrays.asList(file.getPath())), true);
        waitForAnswer();

        assertTrue(failed);
        // A failed upload never calls onSuccess, so urls stays null.
        assertEquals(null, urls);
        assertTrue(file.exists());
    }

    private void waitForAnswer() {
        long end = System.currentTimeMillis() + 20000;
        // Stops on either answer or after 20 seconds. A timeout does not throw, so the assertions
        // that follow are what report it.
        while (urls == null && !failed && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static File writeFile(String name, byte[] data) throws Exception {
        // Files go under upload-test in the app's cache directory, which is created if it is
        // missing.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload-test");
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }
}
