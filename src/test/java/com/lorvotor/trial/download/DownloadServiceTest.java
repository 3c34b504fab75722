/*
 * Binds DownloadManagerService through ServiceHelper and drives it by calls on the
 * IDownloadService it returns. A registered listener records pause, resume, cancel, remove and
 * retry events by title. A task's progress shows in two places: its DownloadData's size, which the
 * service sets to its STATE_ constants, and the database row, whose size holds the state as 0, 1
 * or 2. Because the transfers run on other threads, waitUntil polls both the main looper and real
 * time until a condition holds. The tests check that a second task pushes the first back into the
 * queue, and that a paused part is finished by starting it again.
 */
package com.lorvotor.trial.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lorvotor.trial.AppTest;
import com.solmevo.trial.util.ServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The bound download service: the queue (a new task takes over and the one it replaced waits
 * and then resumes), pause and resume, cancel, the .temp file, the KUQI rows and the progress
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends AppTest {

    /**
     * The size requested by kb=64: 64 x 1024 = 65536 bytes.
     */
    private static final int FULL = 64 * 1024;

    private IDownloadService service;
    /**
     * Filled by listener calls and read by the waits; it is also printed in the timeout message to
     * show how far a test got.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // The table exists once an update check has run (UpdateChecker creates it).
        SQLiteDatabase db = host.app().openOrCreateDatabase(DownloadDatabase.databaseName, 0, null);
        DownloadDatabase.createTable(host.app(), db);
        db.close();
        DownloadServiceConnection connection = new DownloadServiceConnection();
        ServiceHelper.getInstance().bindService(host.app(), DownloadManagerService.class, null, connection,
                Context.BIND_AUTO_CREATE, true);
        // The settle lets the bind complete on the main looper; only then does the connection hold
        // the service.
        host.settle(100);
        service = connection.getService();
        // Only the events that carry a title are recorded, and the tests wait on them by name: a
        // pause of c is confirmed by "resume c", and the end of d by "pause d".
        service.registerListener(new DownloadClient.DownloadClientStub() {
            public void setPriority(int state, String title, int priority) { }
            public void setRange(int state, String title, long offset, long length) { }
            public void setOffset(int state, String title, long offset) { }
            public void pause(int state, String title) { events.add("pause " + title); }
            public void resume(int state, String title) { events.add("resume " + title); }
            public void cancel(int state, String title) { events.add("cancel " + title); }
            public void remove(int state, String title) { events.add("remove " + title); }
            public void retry(int state, String title) { events.add("retry " + title); }
            public void cancelAll() { }
        });
    }

    @Test
    public void aNewTaskTakesOverAndTheReplacedOneWaitsThenResumes() throws Exception {
        DownloadData a = task("a");
        service.registerCallback(a);
        // Once connected, a's size becomes STATE_WAITING and its row reads state 0.
        waitUntil("a connected", () -> a.getSize() == DownloadManagerService.STATE_WAITING);
        assertEquals("0", state("a"));
        // Its progress notification opens the "cancel download?" dialog.
        Notification shown = shadowOf((NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("a".hashCode());
        assertNotNull(shown);
        assertEquals(DownloadAppDialogActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // A non-empty .temp file shows bytes are arriving, so b will interrupt a mid-transfer.
        waitUntil("a under way", () -> new File(a.getApkPath() + ".temp").length() > 0);

        DownloadData b = task("b");
        service.registerCallback(b);
        // Registering b sends a back into the queue: its size turns to STATE_CANCELLED and a
        // "remove a" event fires, while its partial .temp stays on disk.
        waitUntil("a queued", () -> a.getSize() == DownloadManagerService.STATE_CANCELLED);
        assertTrue(events.contains("remove a"));
        long part = new File(a.getApkPath() + ".temp").length();
        assertTrue(part > 0 && part < FULL);

        waitUntil("b done", () -> b.getSize() == DownloadManagerService.STATE_COMPLETED);
        assertEquals(FULL, new File(b.getApkPath()).length());
        assertEquals("2", state("b"));
        // After b finishes, a completes from its kept part: full length, no .temp left, row state
        // 2.
        waitUntil("a done", () -> a.getSize() == DownloadManagerService.STATE_COMPLETED);
        assertEquals(FULL, new File(a.getApkPath()).length());
        assertFalse(new File(a.getApkPath() + ".temp").exists());
        assertEquals("2", state("a"));
        // Both tasks must have reported a pause event at some point in the run.
        assertTrue(events.contains("pause a") && events.contains("pause b"));
    }

    @Test
    public void pauseKeepsThePartResumeFinishesItAndCancelDeletesIt() throws Exception {
        DownloadData c = task("c");
        service.registerCallback(c);
        waitUntil("c under way", () -> new File(c.getApkPath() + ".temp").length() > 0);
        // Paused by type 1 and title; the test then waits for the "resume c" event before it reads
        // the state.
        service.pauseDownload(1, "c");
        waitUntil("c paused", () -> events.contains("resume c"));
        // Paused means STATE_PAUSED in the data, state 1 in the row, and a partial .temp kept on
        // disk.
        assertEquals(DownloadManagerService.STATE_PAUSED, c.getSize());
        assertEquals("1", state("c"));
        long part = new File(c.getApkPath() + ".temp").length();
        assertTrue(part > 0 && part < FULL);

        // Resumed as DownloadNotifier restarts unfinished downloads: the rest is asked for.
        service.startDownload(1, "c", c.getFileName(), c.getChecksum());
        waitUntil("c done", () -> c.getSize() == DownloadManagerService.STATE_COMPLETED);
        // A file of exactly FULL bytes after the restart shows the kept part was continued to the
        // end.
        assertEquals(FULL, new File(c.getApkPath()).length());

        DownloadData d = task("d");
        service.registerCallback(d);
        waitUntil("d connected", () -> d.getSize() == DownloadManagerService.STATE_WAITING);
        // Called on d while it waits; the "pause d" event marks its removal, after which its row,
        // part and file must all be gone.
        service.resumeDownload(1, "d");
        waitUntil("d removed", () -> events.contains("pause d"));
        // The extra settle gives the deletion time to reach the database and the disk.
        host.settle(300);
        assertNull(DownloadDatabase.queryById(host.app(), 1, "d"));
        assertFalse(new File(d.getApkPath() + ".temp").exists());
        assertFalse(new File(d.getApkPath()).exists());
    }

    /** An app download as UpdateChecker makes one (type 1), of a package the stand-in sends slowly. */
    private static DownloadData task(String name) {
        DownloadData data = new DownloadData();
        data.setStatus(1);
        data.setTitle(name);
        data.setFileName(name + ".apk");
        // kb=64 makes the package FULL bytes; it is sent slowly so the tests can act in the middle
        // of a download.
        data.setChecksum("https://aa.shop.example/download/slow/" + name + ".apk?kb=64&ms=50");
        return data;
    }

    private String state(String id) {
        DownloadData row = DownloadDatabase.queryById(host.app(), 1, id);
        // The row's size field stores the state; null means there is no row for that id.
        return row == null ? null : Integer.toString(row.getSize());
    }

    private void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " " + events, System.currentTimeMillis() < end);
            // Idling the main looper delivers posted callbacks, and the 20 ms sleep gives the
            // download threads time; an interrupt is flagged again rather than swallowed.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
