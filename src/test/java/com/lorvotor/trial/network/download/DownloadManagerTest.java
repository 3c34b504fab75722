/*
 * Runs DownloadManager tasks against a local Backend, with each task's callbacks delivered through
 * a DownloadSession bound to a HandlerThread's looper. Events gathers those callbacks behind a
 * latch that is released by completion, by an error or by a failed connection, so await returns
 * however the task ends. The test then reads the body from its DownloadResponse. setUp must start
 * the thread before any Events is built, because each Events takes the thread's looper.
 */
package com.lorvotor.trial.network.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvotor.backend.Backend;
import com.lorvotor.trial.download.MultipartBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine's rules: a multipart POST reaches the server with its parts, and redirects are
 * followed and reported.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private Backend backend;
    private HandlerThread thread;
    /**
     * getInstance returns one shared engine, so the tasks of both tests run on the same instance.
     */
    private final DownloadManager engine = DownloadManager.getInstance();

    @Before
    public void setUp() throws Exception {
        backend = Backend.startLocal();
        thread = new HandlerThread("session");
        thread.start();
    }

    @After
    public void tearDown() {
        backend.stop();
        thread.quit();
    }

    /** Collects one task's events. */
    private class Events {
        /**
         * The listeners run on the HandlerThread's looper instead of the test thread, and the
         * latch makes the test wait until they have run.
         */
        final DownloadSession session = new DownloadSession(thread.getLooper());
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> redirects = new ArrayList<String>();
        /**
         * MIN_VALUE marks a task that never completed, so a task that ended in error fails the
         * later check against 0.
         */
        final AtomicInteger complete = new AtomicInteger(Integer.MIN_VALUE);

        Events() {
            session.setOnReDirectListener((id, url) -> redirects.add(url));
            session.setOnProcessCompleteListener((id, code) -> {
                complete.set(code);
                done.countDown();
            });
            session.setOnProcessErrorListener((id, code, e) -> done.countDown());
            // Only a nonzero build-connect code ends the task here. A code of 0 lets the task go
            // on to complete or fail.
            session.setOnBuildConnectListener((id, code) -> {
                if (code != 0) {
                    done.countDown();
                }
            });
        }

        void await() throws InterruptedException {
            // The 20-second bound turns a hung task into a test failure instead of a stall.
            assertTrue("task did not end", done.await(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void multipartPostReachesServerWithItsParts() throws Exception {
        // The WeChat login posts its user data as multipart parts; the account is made from them.
        byte[] body = MultipartBody.buildBody(
                new MultipartBody.FormPart("thirduid", "wx-openid-77"),
                new MultipartBody.FormPart("thirdnickname", URLEncoder.encode("微信小明", "utf-8")),
                new MultipartBody.FormPart("thirdusex", "2"));
        Events events = new Events();
        DownloadResponse response = new DownloadResponse();
        // The engine receives the prebuilt multipart bytes together with MultipartBody's matching
        // headers, which lets the server split the parts.
        engine.startTask("https://aa.shop.example/Api.ashx?actionid=2001&logintype=2", body, response,
                MultipartBody.getHeaders(), events.session, null);
        events.await();

        assertEquals(0, events.complete.get());
        // The reply is JSON holding an Output object. Its fields show the account was built from
        // the parts: the nickname URL-decoded back, sex 2, and a user name formed as "wx_" plus
        // the uid.
        JsonObject out = JsonParser.parseString(new String(response.getBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("Output");
        assertEquals(1, out.get("NewStatus").getAsInt());
        assertEquals("微信小明", out.get("NickName").getAsString());
        assertEquals(2, out.get("USex").getAsInt());
        assertEquals("wx_wx-openid-77", out.get("UserName").getAsString());
    }

    @Test
    public void redirectIsFollowedAndReported() throws Exception {
        // The route answers 302 with an empty body and a Location header, so any page text checked
        // later can only come from the redirect target.
        backend.route("/moved", request -> new Backend.Reply(302, null, new byte[0])
                .header("Location", "https://aa.shop.example/help/qa.html"));
        Events events = new Events();
        DownloadResponse response = new DownloadResponse();
        // A null body and null headers make a plain request.
        engine.startTask("https://aa.shop.example/moved", (byte[]) null, response, null, events.session, null);
        events.await();

        assertEquals(0, events.complete.get());
        // Exactly one redirect callback is expected, carrying the Location URL.
        assertEquals(Arrays.asList("https://aa.shop.example/help/qa.html"), events.redirects);
        assertTrue(new String(response.getBytes(), StandardCharsets.UTF_8).contains("常见问题"));
    }
}
