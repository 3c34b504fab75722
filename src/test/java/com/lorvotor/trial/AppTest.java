/*
 * Builds a new backend and Host before every test and stops that backend after it, so each test
 * works on instances of its own.
 */
package com.lorvotor.trial;

import com.lorvotor.backend.Backend;

import org.junit.After;
import org.junit.Before;

/**
 * What the app's tests start from: the backend stand-in on a loopback port, and the app freshly
 * installed on the host (no files, nobody logged in). A test's own @Before runs after this one.
 */
public abstract class AppTest {

    protected Backend backend;
    protected Host host;

    @Before
    public void startBackendAndHost() throws Exception {
        backend = Backend.startLocal();
        host = new Host();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
