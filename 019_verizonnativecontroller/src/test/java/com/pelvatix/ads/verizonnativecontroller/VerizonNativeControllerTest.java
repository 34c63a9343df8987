/*
 * Tests the native bundle controller: parsing a bundle's components, downloading its image
 * resources to files, running its post-event experience, and cleaning up after failure, abort and
 * release. Downloads come from a local server that counts hits or from a loopback socket that
 * never answers.
 */
package com.pelvatix.ads.verizonnativecontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.TestSupport;
import com.pelvatix.ads.VASAds;
import com.pelvatix.ads.uriexperience.UriExperiencePlugin;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerizonNativeControllerTest {

    private static AdContent bundle(String imageUrl, String required, String experienceType) {
        return new AdContent("{\"adInfo\":{\"type\":\"native-bundle\"},\"components\":{"
                + "\"title\":{\"type\":\"text\",\"data\":{\"value\":\"A title\"}},"
                + "\"image\":{\"type\":\"image\",\"url\":\"" + imageUrl + "\"},"
                + "\"icon\":{\"type\":\"image\",\"variants\":{\"small\":{\"url\":\"" + imageUrl.replace("image", "small") + "\"},\"large\":{\"url\":\"" + imageUrl + "\"}}},"
                + "\"more\":{\"type\":\"bundle\",\"components\":{\"thumb\":{\"url\":\"" + imageUrl.replace("image", "thumb") + "\"}}}},"
                + "\"requiredComponents\":[" + required + "]" + (experienceType == null ? "" : ",\"postEventExperiences\":[{\"id\":"
                + "\"open\",\"cacheable\":false,\"contentType\":\"" + experienceType + "\",\"secret\":false,\"data\":{}}]") + "}", null);
    }

    private static List<ErrorInfo> load(VerizonNativeController controller, int timeout) {
        List<ErrorInfo> result = new CopyOnWriteArrayList<>();
        // Returns the result list at once, without waiting; it stays empty until the listener is
        // called.
        controller.loadResources(false, timeout, result::add);
        return result;
    }

    private static ErrorInfo loadAndWait(VerizonNativeController controller, int timeout) throws InterruptedException {
        List<ErrorInfo> result = load(controller, timeout);
        TestSupport.await(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void resourcesDownloadOnceAndTheExperienceRunsUntilRelease() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        VASAds.registerPlugin(new VerizonNativeControllerPlugin(application), true);
        // Registering the URI experience plugin gives the bundle's "open" experience a handler.
        assertTrue(VASAds.registerPlugin(new UriExperiencePlugin(application), true));
        try (TestSupport.Server server = new TestSupport.Server()) {
            byte[] png = TestSupport.png(2, 2);
            String imageUrl = server.serve("/image.png", png);
            // Threads already running are recorded so the end of the test can check that the
            // controller's own thread has gone.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            VerizonNativeController controller = new VerizonNativeController();
            assertNull(controller.prepare(bundle(imageUrl, "\"title\",\"image\"", "experience/uri")));
            assertEquals("native-bundle", controller.getAdType());
            // Only the four top-level component ids are listed; the nested thumb is not.
            assertEquals(new HashSet<>(Arrays.asList("title", "image", "icon", "more")), controller.getComponentIds(null));
            String smallUrl = server.serve("/small.png", png);
            // small.png is served only now, but its url is already fixed by the content.
            assertEquals(smallUrl, controller.getComponentJSON(null, "icon", "small").getString("url"));

            assertNull(loadAndWait(controller, 5000));
            // The image and the icon's large variant share one url, fetched once into one file; the
            // optional thumb's 404 does not fail the load.
            assertEquals(1, server.hits("/image.png"));
            assertEquals(1, server.hits("/small.png"));
            assertEquals(1, server.hits("/thumb.png"));
            // After a load, each image component's JSON holds under ASSET_KEY the path of its
            // downloaded file.
            File image = new File(controller.getComponentJSON(null, "image").getString(VerizonNativeController.ASSET_KEY));
            assertArrayEquals(png, Files.readAllBytes(image.toPath()));
            assertEquals(image.getPath(), controller.getComponentJSON(null, "icon", "large").getString(VerizonNativeController.ASSET_KEY));

            TestSupport.allowView("https://advertiser.example.com/");
            List<String> events = new ArrayList<>();
            // The experience is looked up by its id and runs through the URI experience handler.
            controller.getLoadedPostEventExperience("open").execute(application, (event, arguments) -> events.add(event),
                    new JSONObject("{\"uris\":[{\"uri\":\"https://advertiser.example.com/\"}]}"));
            assertEquals(Arrays.asList("adLeftApplication"), events);

            controller.release();
            // release deletes the directory the assets were written to and ends the controller's
            // thread.
            TestSupport.await(() -> !image.getParentFile().exists());
            TestSupport.await(() -> TestSupport.threadsStartedSince(before, VerizonNativeController.class.getName()) == 0);

            // A load started after an abort keeps its assets, its experience and its timeout when the
            // aborted load ends.
            try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
                VerizonNativeController aborting = new VerizonNativeController();
                assertNull(aborting.prepare(bundle("http://127.0.0.1:" + silent.getLocalPort() + "/image.png", "\"image\"", "experience/uri")));
                // Its downloads give up after 300 ms, and only then report back.
                List<ErrorInfo> aborted = load(aborting, 300);
                // The asset path is set on the component before the download finishes, so the
                // aborted load's directory can be found while it still runs.
                TestSupport.await(() -> aborting.getComponentJSON(null, "image").has(VerizonNativeController.ASSET_KEY));
                File abortedDir = new File(aborting.getComponentJSON(null, "image").getString(VerizonNativeController.ASSET_KEY)).getParentFile();
                aborting.abortLoadAssets();
                List<ErrorInfo> next = load(aborting, 2000);
                // The aborted load's directory is removed when that load ends, while the new
                // load's directory stays.
                TestSupport.await(() -> !abortedDir.exists());
                assertTrue(new File(aborting.getComponentJSON(null, "image").getString(VerizonNativeController.ASSET_KEY)).getParentFile().exists());
                assertNotNull(aborting.getLoadedPostEventExperience("open"));
                // Advancing the main looper by the new load's 2000 ms fires its timeout.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
                TestSupport.await(() -> !next.isEmpty());
                assertEquals(VerizonNativeController.ERROR_LOAD_TIMED_OUT, next.get(0).getErrorCode());
                // The aborted load never calls its listener.
                assertTrue(aborted.isEmpty());
            }
        }
    }

    @Test
    public void failedResourcesFailTheLoadWithTheirErrorCode() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        VASAds.registerPlugin(new VerizonNativeControllerPlugin(application), true);
        VerizonNativeController controller = new VerizonNativeController();
        // A required id that no component has, here "video", fails prepare itself with
        // ERROR_MISSING_REQUIRED_ASSET.
        assertEquals(VerizonNativeController.ERROR_MISSING_REQUIRED_ASSET,
                controller.prepare(bundle("http://127.0.0.1/x.png", "\"title\",\"video\"", "experience/uri")).getErrorCode());

        try (TestSupport.Server server = new TestSupport.Server()) {
            // The same controller can be prepared again after a failed prepare.
            assertNull(controller.prepare(bundle(server.url("/missing.png"), "\"image\"", "experience/uri")));
            assertEquals(VerizonNativeController.ERROR_LOADING_REQUIRED_ASSET, loadAndWait(controller, 5000).getErrorCode());
            File assetsDir = new File(controller.getComponentJSON(null, "image").getString(VerizonNativeController.ASSET_KEY)).getParentFile();
            // A failed load deletes its assets directory.
            assertFalse(assetsDir.exists());

            controller = new VerizonNativeController();
            assertNull(controller.prepare(bundle(server.serve("/image.png", TestSupport.png(2, 2)), "\"image\"", "experience/none")));
            // With the experience type experience/none the load fails with
            // ERROR_NO_SUCH_EXPERIENCE even though the image is served.
            assertEquals(VerizonNativeController.ERROR_NO_SUCH_EXPERIENCE, loadAndWait(controller, 5000).getErrorCode());
        }

        // A socket that accepts connections and never answers keeps the load running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            controller = new VerizonNativeController();
            assertNull(controller.prepare(bundle("http://127.0.0.1:" + silent.getLocalPort() + "/slow.png", "\"image\"", null)));
            List<ErrorInfo> first = load(controller, 5000);
            // While the first load still waits on the silent socket, a second load on the same
            // controller fails at once with ERROR_ASSET_LOAD_IN_PROGRESS.
            assertEquals(VerizonNativeController.ERROR_ASSET_LOAD_IN_PROGRESS, loadAndWait(controller, 5000).getErrorCode());
            // The load's timer follows the sandbox's clock, the download's timeout the real one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            TestSupport.await(() -> !first.isEmpty());
            assertEquals(VerizonNativeController.ERROR_LOAD_TIMED_OUT, first.get(0).getErrorCode());
        }
    }
}
