package com.pelvatix.ads.openrtbnativecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.TestSupport;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenRTBNativeControllerTest {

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
        TestSupport.await(() -> !result.isEmpty());
        return result.get(0);
    }

    @Test
    public void acceptsVersion1AndComplete11ContentOnly() {
        String image = "http://127.0.0.1/i.png";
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
            assertEquals(OpenRTBNativeController.ERROR_LOAD_TIMED_OUT, load(content("", imageUrl, 1), 200).getErrorCode());
        }
    }
}
