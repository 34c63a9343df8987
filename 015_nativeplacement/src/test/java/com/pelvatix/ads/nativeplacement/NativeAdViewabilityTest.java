/*
 * Checks when a native ad with two required components reports its impression and its viewability,
 * by replaying one sequence of component viewability changes.
 */
package com.pelvatix.ads.nativeplacement;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdViewabilityTest {

    @Test
    public void impressionOnceAllRequiredWereViewedAndViewableWhileAnyIs() {
        final List<String> events = new ArrayList<>();
        NativeAd nativeAd = new NativeAd(new HashSet<>(Arrays.asList("title", "mainImage")), 50, null) {
            @Override
            void onRequiredComponentsViewed() {
                events.add("impression");
            }

            @Override
            void onViewable(boolean viewable) {
                events.add("viewable " + viewable);
            }
        };
        nativeAd.onComponentViewableChange("title", true);
        nativeAd.onComponentViewableChange("title", false);
        // mainImage now completes the required set, since title was viewed earlier, so
        // "impression" comes first and then "viewable true".
        nativeAd.onComponentViewableChange("mainImage", true);
        // This call and the next each leave at least one component viewable, so neither adds an
        // event.
        nativeAd.onComponentViewableChange("title", true);
        nativeAd.onComponentViewableChange("mainImage", false);
        nativeAd.onComponentViewableChange("title", false);
        // The impression is not repeated; only the change back to viewable is reported.
        nativeAd.onComponentViewableChange("mainImage", true);
        assertEquals(Arrays.asList("viewable true", "viewable false", "impression", "viewable true",
                "viewable false", "viewable true"), events);
    }
}
