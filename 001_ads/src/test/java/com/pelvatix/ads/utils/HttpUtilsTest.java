/*
 * Runs HttpUtils' get requests against the local TestSupport server. Text, bitmap and file
 * downloads give their body with code 200, a 404 gives a null file, and a refused connection gives
 * a code other than 200 and null content.
 */
package com.pelvatix.ads.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvatix.ads.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void getRequestsGiveTheBodyOnlyFor200() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The accented character checks that the body is decoded as UTF-8.
            HttpUtils.Response text = HttpUtils.getContentFromGetRequest(server.serve("/text", "héllo".getBytes(StandardCharsets.UTF_8)));
            assertEquals(200, text.code);
            assertEquals("héllo", text.content);

            // A 4 by 3 PNG made by TestSupport comes back as a bitmap of the same size.
            HttpUtils.Response image = HttpUtils.getBitmapFromGetRequest(server.serve("/image.png", TestSupport.png(4, 3)));
            assertEquals(200, image.code);
            assertEquals(4, image.bitmap.getWidth());
            assertEquals(3, image.bitmap.getHeight());

            File file = temporaryFolder.newFile();
            // The downloaded body is written to the given file, and the response points at that
            // same file.
            HttpUtils.Response download = HttpUtils.getFileFromGetRequest(server.url("/text"), file, 1000);
            assertEquals(file, download.file);
            assertEquals("héllo", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // A timeout of zero or less waits for ever.
            assertEquals(file, HttpUtils.getFileFromGetRequest(server.url("/text"), file, -1).file);

            HttpUtils.Response missing = HttpUtils.getFileFromGetRequest(server.url("/missing"), temporaryFolder.newFile(), 1000);
            assertEquals(404, missing.code);
            assertNull(missing.file);

            String closedUrl = server.url("/text");
            // Closing the server first makes the next request fail to connect; the test asserts
            // only a code other than 200, not a particular one.
            server.close();
            HttpUtils.Response refused = HttpUtils.getContentFromGetRequest(closedUrl);
            assertTrue(refused.code != 200);
            assertNull(refused.content);
        }
    }
}
