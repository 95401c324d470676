/*
 * Resets the app's process-wide state and the backend server for each test, then drives the main
 * looper while the app's background work runs. start() must run first in every test: it empties
 * the city list, drops and re-creates the CacheDB singleton, drops CacheManager's facade, and
 * waits out a cleanup thread left by an earlier test. It then sets the system properties the
 * server reads before making sure the server runs. The other methods advance the main looper:
 * idle() runs only what is due now, while waitFor() also moves the looper's clock on in 50 ms
 * steps until its condition holds or 20 seconds pass.
 */
package ru.yandex.afisha;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import ru.yandex.afisha.cache.CacheManager;
import ru.yandex.afisha.data.Cities;
import ru.yandex.afisha.db.CacheDB;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in for a test and runs the main looper until the app's background
 * work has given the expected result.
 */
public final class Backend {

    private Backend() {
    }

    /**
     * Starts the stand-in (once) for a fresh install that the detection places in Moscow. The
     * app's process-wide state of an earlier test is dropped, as a new process would have it.
     */
    public static void start() throws Exception {
        Cities.getCities().clear();
        // These singleton fields are private, so reflection nulls them; CacheDB.init then builds a
        // fresh instance on this test's application, which Robolectric creates anew for each test.
        Field cacheDb = CacheDB.class.getDeclaredField("instance");
        cacheDb.setAccessible(true);
        cacheDb.set(null, null);
        CacheDB.init(RuntimeEnvironment.getApplication());
        Field cacheFacade = CacheManager.class.getDeclaredField("cacheDBFacade");
        cacheFacade.setAccessible(true);
        cacheFacade.set(null, null);
        Field cleanUp = CacheManager.class.getDeclaredField("cleanUpThread");
        cleanUp.setAccessible(true);
        // The earlier thread is joined before its field is nulled, so its work ends before this
        // test starts; the join waits at most 10 seconds.
        Thread earlierCleanUp = (Thread) cleanUp.get(null);
        if (earlierCleanUp != null) {
            earlierCleanUp.join(10000);
            cleanUp.set(null, null);
        }
        // the search bar's splash was offered at an earlier start
        unnamed.SplashState.setSplashTime(System.currentTimeMillis());
        // Clearing these properties undoes what an earlier test set for the server, such as
        // backend.down, and the location is reset to its default.
        System.clearProperty("backend.down");
        System.clearProperty("backend.trailer.delay");
        System.setProperty("backend.location", "213,55.7558,37.6173");
        BackendServer.ensureStarted();
    }

    /** An install past its start: it has its UUID, the city list and the city. */
    public static YAApplication installedIn(int cityId) {
        YAApplication app = (YAApplication) RuntimeEnvironment.getApplication();
        app.setUUID("0f1e2d3c4b5a69788796a5b4c3d2e1f0");
        // If loadCitiesList returns false, the test fails here before any city is set.
        assertTrue(Cities.loadCitiesList(app));
        app.setCurrentCity(cityId);
        return app;
    }

    /** Picks the day in the date picker that the screen has just opened, as a user would. */
    public static void pickDate(java.util.Calendar day) {
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper's clock by 50 ms, checks the condition, then sleeps 20 ms
        // of real time so background threads can deliver. After 20 seconds of wall time fail()
        // ends the test. Exceptions from the condition pass straight to the caller.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // lets the app's clock run on too, so that posted and delayed work (layout, frames) happens
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("the app did not get there in time");
    }
}
