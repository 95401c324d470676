package ru.yandex.afisha;

import android.os.Looper;

import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in for a test and runs the main looper until the app's background
 * work has given the expected result.
 */
public final class Backend {

    private Backend() {
    }

    public static void start() throws Exception {
        System.clearProperty("backend.down");
        System.setProperty("backend.location", "213,55.7558,37.6173");
        BackendServer.ensureStarted();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("the app did not get there in time");
    }
}
