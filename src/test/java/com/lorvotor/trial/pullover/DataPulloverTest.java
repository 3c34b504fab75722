/*
 * Fetches through DataPullover into a Result callback that records either the parsed object or the
 * error code. deliver waits on the returned Future and then runs the main looper, so anything the
 * task posted there arrives before the assertions. One test reads a parsed ZoneConfigData. The
 * other stops the backend while keeping its address in the system property, then checks the error
 * codes for a GET, for a multipart POST and for a missing network. tearDown clears the property so
 * later tests do not inherit it.
 */
package com.lorvotor.trial.pullover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lorvotor.backend.Backend;
import com.lorvotor.trial.ApiUrls;
import com.lorvotor.trial.download.MultipartBody;
import com.lorvotor.trial.netprotocol.ResultData;
import com.lorvotor.trial.netprotocol.ZoneConfigData;
import com.solmevo.trial.util.UrlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A server call through DataPullover and the engine, answered by the backend stand-in: parsed
 * data on success, and the real error code for a failed call.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPulloverTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.startLocal();
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty(Backend.SERVER_PROPERTY);
    }

    private static class Result<T> implements DataCallback<T> {
        T data;
        /**
         * MIN_VALUE means the error callback never ran, and a null data field means the success
         * callback never ran.
         */
        int errorCode = Integer.MIN_VALUE;

        @Override
        public void onResult(T data, DataPullover.PullOptions options) {
            this.data = data;
        }

        @Override
        public void onResult(int errorCode, DataPullover.PullOptions options) {
            this.errorCode = errorCode;
        }
    }

    /**
     * Future.get waits up to 20 seconds for the background work. Idling the main looper afterwards
     * runs what the task posted there, such as the callback.
     */
    private static <T> Result<T> deliver(Future<?> task, Result<T> result) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static Result<ZoneConfigData> fetchZoneConfig() throws Exception {
        Result<ZoneConfigData> result = new Result<ZoneConfigData>();
        // The signed zone config URL is fetched as ZoneConfigData, and the returned Future is
        // handed to deliver.
        return deliver(new DataPullover().submitFetchWithoutLatch(DataPullover.Protocol.ACT,
                UrlUtils.signUrl(null, ApiUrls.API_1001_URL), ZoneConfigData.class, null, null, result, true), result);
    }

    @Test
    public void zoneConfigComesBackParsed() throws Exception {
        ZoneConfigData zone = fetchZoneConfig().data;

        // These are the values the backend serves for this call; JDSearchRows has three rows, and
        // the third of them has two SRows.
        assertEquals(10000, zone.BaseStatusCode);
        assertEquals(3600, zone.NextUpdateTimeSpan);
        assertEquals("10", zone.MinCashOut);
        assertEquals(1, zone.hideVerify);
        assertEquals(3, zone.JDSearchRows.size());
        assertEquals(2, zone.JDSearchRows.get(2).SRows.size());
    }

    @Test
    public void failedCallsReachOnResultWithTheirCode() throws Exception {
        // The server goes away (its port stays the target): no body comes back.
        String server = System.getProperty(Backend.SERVER_PROPERTY);
        // Setting the property again after stop keeps the calls aimed at the now-closed port.
        backend.stop();
        System.setProperty(Backend.SERVER_PROPERTY, server);

        Result<ZoneConfigData> get = fetchZoneConfig();
        assertNull(get.data);
        // A connection that cannot be made gives ERROR_CODE_NEG_102, and the POST below gets the
        // same code.
        assertEquals(PulloverConstants.ERROR_CODE_NEG_102, get.errorCode);

        Result<ResultData> post = new Result<ResultData>();
        deliver(new DataPullover().submitPost(DataPullover.Protocol.ACT, UrlUtils.signUrl(null, ApiUrls.API_2015_URL),
                ResultData.class, null, null, post,
                MultipartBody.buildBody(new MultipartBody.FormPart("content", "x"))), post);
        assertEquals(PulloverConstants.ERROR_CODE_NEG_102, post.errorCode);

        // Without a network the call is not made.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the fetch reports ERROR_CODE_NEG_100 instead of contacting
        // the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(PulloverConstants.ERROR_CODE_NEG_100, fetchZoneConfig().errorCode);
    }
}
