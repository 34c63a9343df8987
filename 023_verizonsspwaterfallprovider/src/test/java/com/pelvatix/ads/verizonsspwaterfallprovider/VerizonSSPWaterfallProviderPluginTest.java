/*
 * Tests that enabling the SSP waterfall provider plugin makes the component registry build a
 * provider for "waterfallprovider/verizonssp".
 */
package com.pelvatix.ads.verizonsspwaterfallprovider;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvatix.ads.ComponentRegistry;
import com.pelvatix.ads.VASAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerizonSSPWaterfallProviderPluginTest {

    @Test
    public void theEnabledPluginServesProvidersForItsId() {
        // The application context serves both the plugin and the registry lookups.
        Context context = RuntimeEnvironment.getApplication();
        // The registry returns null for the id until the plugin is registered enabled.
        assertNull(ComponentRegistry.getComponent("waterfallprovider/verizonssp", context));
        assertTrue(VASAds.registerPlugin(new VerizonSSPWaterfallProviderPlugin(context), true));
        assertTrue(ComponentRegistry.getComponent("waterfallprovider/verizonssp", context) instanceof VerizonSSPWaterfallProvider);
    }
}
