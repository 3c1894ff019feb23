/*
 * Base for Robolectric tests that need the IFAA stack connected to a local CloudServer. Before
 * each test it starts a new server, points HttpClient's static base URL at it, resets the device
 * fields, sets the auth number and runs IFAAInit; after each test it stops the server. Because the
 * URL and the device settings are static, doing this for every test keeps one test's changes from
 * reaching the next.
 */
package com.valmeza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.ifaa.sdk.api.StandInDevice;
import com.valmeza.cloud.CloudServer;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.utils.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each test against a fresh server stand-in and a device with fingerprint and face enrolled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected Application app;
    protected CloudServer server;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = CloudServer.start();
        // The base URL is static, so it has to be set after each new server starts and before any
        // flow posts.
        HttpClient.setBaseUrl(server.baseUrl());
        StandInDevice.reset();
        // IFAAManagerTest shows that 6 is refused and the value stays 3, while 5 is accepted.
        IFAAManager.setAuthNumber(3);
        IFAABaseInfo.showPowerByIfaaTv = true;
        IFAAManager.IFAAInit(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void grantCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Lets the simulated finger or face answer. */
    protected static void touch() {
        // Idles the main looper for one simulated second, running the delayed callbacks posted
        // there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Collects what an IFAA flow reports. */
    public static class Recorder implements IFAACallback {
        public final List<AuthStatusCode> statuses = new ArrayList<>();
        public IFAAResult result;

        @Override
        public void onStatus(AuthStatusCode code) {
            // Statuses are kept in order, so tests can check that any step was reported.
            statuses.add(code);
        }

        @Override
        public void onResult(IFAAResult result) {
            // Only the latest result is kept; a second report overwrites the first.
            this.result = result;
        }
    }
}
