/*
 * Runs a native ad end to end with the placement, OpenRTB controller and adapter plugins
 * registered. Content of another native version finds no adapter. OpenRTB 1.1 content prepares,
 * loads its image from the local server and builds text and media views. A click opens the link or
 * its fallback and fires the click tracker. The impression tracker fires once, only after both
 * required components are on screen, and release takes the views out of their layout.
 */
package com.pelvatix.ads.nativeopenrtbnativeadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import com.pelvatix.ads.Ad;
import com.pelvatix.ads.AdContent;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.TestSupport;
import com.pelvatix.ads.VASAds;
import com.pelvatix.ads.nativeplacement.NativeAd;
import com.pelvatix.ads.nativeplacement.NativeComponentBundle;
import com.pelvatix.ads.nativeplacement.NativePlacementPlugin;
import com.pelvatix.ads.nativeplacement.VASDisplayMediaView;
import com.pelvatix.ads.nativeplacement.VASTextView;
import com.pelvatix.ads.openrtbnativecontroller.OpenRTBNativeControllerPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdFlowTest {

    private static final String LINK = "https://advertiser.example.com/landing";
    private static final String FALLBACK = "https://advertiser.example.com/fallback";

    @Test
    public void openRTBContentLoadsShowsClicksAndFiresItsImpressionOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // These three registrations let NativeAd.prepare find an adapter for the OpenRTB content
        // below.
        VASAds.registerPlugin(new NativePlacementPlugin(activity.getApplicationContext()), true);
        VASAds.registerPlugin(new OpenRTBNativeControllerPlugin(activity.getApplicationContext()), true);
        VASAds.registerPlugin(new NativeOpenRTBNativeAdapterPlugin(activity.getApplicationContext()), true);
        List<String> events = new CopyOnWriteArrayList<>();
        NativeAd.NativeAdListener listener = new NativeAd.NativeAdListener() {
            @Override
            public void onClicked(NativeComponentBundle nativeComponentBundle) {
                events.add("clicked");
            }

            @Override
            public void onAdLeftApplication() {
                events.add("left application");
            }
        };
        // Version "2" content has no adapter, so prepare returns an error with ERROR_NO_ADAPTER.
        assertEquals(Ad.ERROR_NO_ADAPTER, new NativeAd(new HashSet<>(), 50, listener)
                .prepare(new AdContent("{\"native\":{\"ver\":\"2\"}}", null)).getErrorCode());

        try (TestSupport.Server server = new TestSupport.Server()) {
            // The click tracker, the image and the impression tracker all point at the local
            // server, so the test can count their requests.
            String content = "{\"native\":{\"ver\":\"1.1\",\"link\":{\"url\":\"" + LINK + "\",\"fallback\":\"" + FALLBACK
                    + "\",\"clicktrackers\":[\"" + server.serve("/click", new byte[0]) + "\"]},\"assets\":["
                    + "{\"id\":100100100,\"required\":1,\"title\":{\"text\":\"A title\"}},"
                    + "{\"id\":100101100,\"data\":{\"value\":\"A body\"}},"
                    + "{\"id\":100103100,\"required\":1,\"img\":{\"url\":\"" + server.serve("/main.png", TestSupport.png(40, 30))
                    + "\",\"w\":120,\"h\":80}}],\"imptrackers\":[\"" + server.serve("/impression", new byte[0]) + "\"]}}";
            // Title and main image must both have been at least 50 percent viewable before the
            // impression fires.
            NativeAd nativeAd = new NativeAd(new HashSet<>(Arrays.asList("title", "mainImage")), 50, listener);
            assertNull(nativeAd.prepare(new AdContent(content, null)));
            assertEquals("inline", nativeAd.getAdType());
            List<ErrorInfo> loads = new CopyOnWriteArrayList<>();
            // Loading runs asynchronously; the listener gets null on success, and await runs the
            // main looper until it is called.
            nativeAd.loadComponents(5000, loads::add);
            TestSupport.await(() -> !loads.isEmpty());
            assertNull(loads.get(0));
            assertTrue(nativeAd.isComponentLoaded("mainImage"));

            VASTextView title = nativeAd.getText(activity, "title");
            assertEquals("A title", title.getText().toString());
            // A second request for the same component returns the same view, not a new one.
            assertSame(title, nativeAd.getText(activity, "title"));
            assertEquals("A body", nativeAd.getText(activity, "body").getText().toString());
            VASDisplayMediaView image = nativeAd.getDisplayMedia(activity, "mainImage");
            // The view's size comes from the asset's w and h, 120 by 80, not from the 40 by 30
            // image served.
            assertEquals(120, image.getLayoutParams().width);
            assertEquals(80, image.getLayoutParams().height);
            // The ids are the adapter's full set of components, including ones this content does
            // not carry, such as the icon and the rating.
            assertEquals(new HashSet<>(Arrays.asList("title", "body", "iconImage", "mainImage", "callToAction", "rating",
                    "disclaimer")), nativeAd.getComponentIds());

            // Only the fallback resolves to an activity, then the link as well.
            TestSupport.allowView(FALLBACK);
            title.performClick();
            assertEquals(Uri.parse(FALLBACK), shadowOf(activity).getNextStartedActivity().getData());
            TestSupport.allowView(LINK);
            title.performClick();
            // Once the link resolves as well, it is opened in preference to the fallback.
            assertEquals(Uri.parse(LINK), shadowOf(activity).getNextStartedActivity().getData());
            // Each click reports leaving the application before the click itself, and the click
            // tracker is requested once per click.
            assertEquals(Arrays.asList("left application", "clicked", "left application", "clicked"), events);
            TestSupport.await(() -> server.hits("/click") == 2);

            LinearLayout layout = new LinearLayout(activity);
            layout.addView(title);
            activity.setContentView(layout);
            shadowOf(Looper.getMainLooper()).idle();
            // Only the title is on screen, so the required main image has not been viewed and no
            // impression is sent.
            assertEquals(0, server.hits("/impression"));
            layout.addView(image);
            shadowOf(Looper.getMainLooper()).idle();
            TestSupport.await(() -> server.hits("/impression") == 1);
            // A further layout pass and a short wait check that the impression is not sent a
            // second time.
            layout.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            assertEquals(1, server.hits("/impression"));

            nativeAd.release();
            // Releasing the ad removed both views from the layout.
            assertEquals(0, layout.getChildCount());
        }
    }
}
