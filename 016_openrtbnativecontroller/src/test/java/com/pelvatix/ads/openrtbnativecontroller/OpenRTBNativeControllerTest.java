/*
 * Tests the OpenRTB native controller: which content it accepts, how a failed or slow asset fails
 * a load, and how load requests are handled one after another on its one handler thread. Loads run
 * against a local server or a loopback socket that never answers, and results arrive through
 * listeners.
 */
package com.pelvatix.ads.openrtbnativecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.TestSupport;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenRTBNativeControllerTest {

    /**
     * Builds native content with one required title asset and one image asset; version is spliced
     * in verbatim, so it must be empty or end in a comma, as in "\"ver\":\"1.1\",", and
     * imageRequired is 1 or 0.
     */
    private static AdContent content(String version, String imageUrl, int imageRequired) {
        return new AdContent("{\"native\":{" + version + "\"link\":{\"url\":\"https://advertiser.example.com/\"},\"assets\":["
                + "{\"id\":100100100,\"required\":1,\"title\":{\"text\":\"Title\"}},"
                + "{\"id\":100103100,\"required\":" + imageRequired + ",\"img\":{\"url\":\"" + imageUrl + "\"}}]}}", null);
    }

    /** Loads the assets and returns the load's result. */
    private static ErrorInfo load(AdContent adContent, int timeout) throws InterruptedException {
        OpenRTBNativeController controller = new OpenRTBNativeController();
        assertNull(controller.prepare(adContent));
        List<ErrorInfo> result = new CopyOnWriteArrayList<>();
        controller.loadAssets(timeout, result::add);
        // The listener may be called from the controller's own thread, hence the copy-on-write
        // list; a null error still makes the list non-empty, so success comes back as null.
        TestSupport.await(() -> !result.isEmpty());
        return result.get(0);
    }

    /**
     * Holds the handler thread, in the listener of a request rejected by the active load, until the
     * returned latch opens.
     */
    private static CountDownLatch holdHandlerThread(OpenRTBNativeController controller) throws InterruptedException {
        // held shows that the listener is running before this returns; resume lets the caller
        // choose when the handler thread may go on.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        controller.loadAssets(0, errorInfo -> {
            held.countDown();
            try {
                resume.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the handler thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        held.await();
        return resume;
    }

    @Test
    public void acceptsVersion1AndComplete11ContentOnly() {
        String image = "http://127.0.0.1/i.png";
        // Version 1.1 and a missing version pass when the assets are complete; version "1" passes
        // even with no assets, while 1.1 with an empty asset list, version 1.2 and text that is
        // not JSON are refused.
        assertTrue(OpenRTBNativeController.accepts(content("\"ver\":\"1.1\",", image, 1)));
        assertTrue(OpenRTBNativeController.accepts(content("", image, 1)));
        assertTrue(OpenRTBNativeController.accepts(new AdContent("{\"native\":{\"ver\":\"1\"}}", null)));
        assertFalse(OpenRTBNativeController.accepts(new AdContent("{\"native\":{\"ver\":\"1.1\",\"assets\":[]}}", null)));
        assertFalse(OpenRTBNativeController.accepts(content("\"ver\":\"1.2\",", image, 1)));
        assertFalse(OpenRTBNativeController.accepts(new AdContent("not json", null)));
    }

    @Test
    public void onlyARequiredAssetThatFailsFailsTheLoad() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // With the same missing image, required 1 fails the load with ERROR_LOADING_ASSET,
            // while required 0 lets it end with no error.
            assertEquals(OpenRTBNativeController.ERROR_LOADING_ASSET,
                    load(content("", server.url("/missing.png"), 1), 0).getErrorCode());
            assertNull(load(content("", server.url("/missing.png"), 0), 0));
        }
    }

    @Test
    public void aLoadThatOutlastsItsTimeoutFails() throws Exception {
        // A socket that accepts connections and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String imageUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/slow.png";
            // The socket accepts the connection but sends nothing, so only the 200 ms timeout can
            // end the load.
            assertEquals(OpenRTBNativeController.ERROR_LOAD_TIMED_OUT, load(content("", imageUrl, 1), 200).getErrorCode());
        }
    }

    @Test
    public void requestsQueuedBehindATimeoutOrAnAbortRunAndReleaseEndsTheThread() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            OpenRTBNativeController controller = new OpenRTBNativeController();
            assertNull(controller.prepare(content("", "http://127.0.0.1:" + silent.getLocalPort() + "/slow.png", 1)));
            List<ErrorInfo> timedOut = new CopyOnWriteArrayList<>();
            controller.loadAssets(200, timedOut::add);
            // The first load is stuck on the silent socket, so this second request is rejected and
            // its listener blocks the handler thread.
            CountDownLatch resume = holdHandlerThread(controller);
            // Queued after the timeout is due, so the timeout is handled first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            List<ErrorInfo> queued = new CopyOnWriteArrayList<>();
            // Queued behind the blocked listener, this load runs after the first has timed out
            // and, meeting the same silent socket, times out too.
            controller.loadAssets(200, queued::add);
            resume.countDown();
            TestSupport.await(() -> !queued.isEmpty());
            assertEquals(OpenRTBNativeController.ERROR_LOAD_TIMED_OUT, timedOut.get(0).getErrorCode());
            assertEquals(OpenRTBNativeController.ERROR_LOAD_TIMED_OUT, queued.get(0).getErrorCode());

            List<ErrorInfo> aborted = new CopyOnWriteArrayList<>();
            controller.loadAssets(0, aborted::add);
            resume = holdHandlerThread(controller);
            // Aborts the load started above while the handler thread is still held; the load
            // requested next is expected to run in its place.
            controller.abortLoadAssets();
            List<ErrorInfo> afterAbort = new CopyOnWriteArrayList<>();
            controller.loadAssets(200, afterAbort::add);
            resume.countDown();
            TestSupport.await(() -> !afterAbort.isEmpty());
            assertEquals(OpenRTBNativeController.ERROR_LOAD_TIMED_OUT, afterAbort.get(0).getErrorCode());
            // The aborted load never calls its listener.
            assertTrue(aborted.isEmpty());

            // All these loads share one handler thread, and release ends it.
            assertEquals(1, TestSupport.threadsStartedSince(before, OpenRTBNativeController.class.getName()));
            controller.release();
            TestSupport.await(() -> TestSupport.threadsStartedSince(before, OpenRTBNativeController.class.getName()) == 0);
        }
    }
}
