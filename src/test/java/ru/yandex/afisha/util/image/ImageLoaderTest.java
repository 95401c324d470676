/*
 * Tests that cancelling an image download that has already reached its host ends with
 * LOAD_CANCELLED rather than with a network error.
 */
package ru.yandex.afisha.util.image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;

import ru.yandex.afisha.Backend;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void aDownloadCancelledWhileItRunsEndsAsCancelled() throws Exception {
        Backend.start();
        // A one-element array, so the callback lambda can store the outcome.
        final ImageLoader.LoadErr[] outcome = new ImageLoader.LoadErr[1];
        ImageLoader loader = ImageLoader.getInstance(RuntimeEnvironment.getApplication());
        // Port 0 takes any free port; the socket accepts the request but never answers, so the
        // download is still running when it is cancelled.
        try (ServerSocket slowHost = new ServerSocket(0)) {
            loader.loadImage("http://localhost:" + slowHost.getLocalPort() + "/slow.png", "test", "slow",
                    (image, customData, error) -> outcome[0] = error, false);
            try (Socket request = slowHost.accept()) {
                loader.cancelLoading("slow");
                // Keeps the connection open briefly after the cancel; closing it afterwards fails
                // the read, yet the outcome must still be LOAD_CANCELLED.
                Thread.sleep(300);
            }
        }
        Backend.waitFor(() -> outcome[0] != null);
        assertEquals(ImageLoader.LoadErr.LOAD_CANCELLED, outcome[0]);
    }
}
