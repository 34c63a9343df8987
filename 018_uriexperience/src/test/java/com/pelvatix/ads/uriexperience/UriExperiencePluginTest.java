/*
 * Tests the URI experience plugin: once registered it serves a handler for "experience/uri" that
 * prepares with no error and, on execute, starts an activity for the first listed uri that one
 * resolves for, reporting adLeftApplication, or for the internalBrowser type opens a custom tab
 * and reports customTabOpen.
 */
package com.pelvatix.ads.uriexperience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.PEXHandler;
import com.pelvatix.ads.PEXRegistry;
import com.pelvatix.ads.TestSupport;
import com.pelvatix.ads.VASAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UriExperiencePluginTest {

    @Test
    public void theRegisteredExperienceLaunchesTheFirstUriThatAnActivityHandles() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Nothing is registered for the id before the plugin is enabled.
        assertNull(PEXRegistry.getHandler("experience/uri"));
        assertTrue(VASAds.registerPlugin(new UriExperiencePlugin(application), true));
        PEXHandler handler = PEXRegistry.getHandler("experience/uri");
        assertTrue(handler instanceof UriExperiencePEXHandler);
        List<ErrorInfo> prepared = new ArrayList<>();
        handler.prepare(prepared::add, true, null);
        // prepare answers exactly once, with a null error.
        assertEquals(Collections.singletonList(null), prepared);

        List<String> events = new ArrayList<>();
        // Each event is recorded together with the URI argument the handler passes.
        PEXHandler.PEXHandlerListener listener = (event, arguments) -> events.add(event + " " + arguments.get("URI"));
        TestSupport.allowView("market://details?id=app");
        TestSupport.allowView("https://example.com/tab");
        handler.execute(application, listener, new JSONObject("{\"uris\":[{\"uri\":\"unhandled://x\"},"
                + "{\"uri\":\"market://details?id=app\"},{\"uri\":\"https://example.com/tab\"}]}"));
        assertEquals(Uri.parse("market://details?id=app"), shadowOf(application).getNextStartedActivity().getData());

        handler.execute(application, listener, new JSONObject(
                "{\"uris\":[{\"uri\":\"https://example.com/tab\",\"type\":\"internalBrowser\"}]}"));
        Intent customTab = shadowOf(application).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/tab"), customTab.getData());
        assertTrue(customTab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));

        // Null arguments start nothing and report no event, so the list holds only the two events
        // above.
        handler.execute(application, listener, null);
        assertEquals(Arrays.asList("adLeftApplication market://details?id=app", "customTabOpen https://example.com/tab"), events);
    }
}
