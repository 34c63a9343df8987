/*
 * Tests the recommends control inside a Robolectric activity: how loadContent builds its web view
 * once and reloads it afterwards, which errors blank input gives, the config the page reads
 * through the injected JavaScript interface, and how page callbacks and link navigation reach the
 * app. Handler calls are recorded as strings in one list, so their order is checked too.
 */
package com.pelvatix.ads.recommendscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelvatix.ads.Configuration;
import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.TestSupport;
import com.pelvatix.ads.webview.VASAdsWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RecommendsControlTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Collects "error <code>" and "success <message>" entries from every control made by
     * control(), in call order.
     */
    private final List<String> handled = new ArrayList<>();

    private RecommendsControl control(String module, String publisherUrl) {
        RecommendsControl control = new RecommendsControl(activity, module, publisherUrl);
        // The handlers are Kotlin function types, so each returns Unit.INSTANCE.
        control.setErrorHandler(errorInfo -> {
            handled.add("error " + errorInfo.getErrorCode());
            return Unit.INSTANCE;
        });
        control.setSuccessHandler(message -> {
            handled.add("success " + message);
            return Unit.INSTANCE;
        });
        activity.setContentView(control);
        return control;
    }

    /** Loads the control and returns its web view once it is there. */
    private static VASAdsWebView load(RecommendsControl control) throws InterruptedException {
        control.loadContent();
        // The web view does not appear at once; it sits inside the control's one child container.
        TestSupport.await(() -> control.getChildCount() == 1);
        return (VASAdsWebView) ((ViewGroup) control.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void loadContentLoadsTheTemplateOnceAndThenReloadsTheModule() throws Exception {
        RecommendsControl control = control("module-a", "https://news.example.com/");
        VASAdsWebView webView = load(control);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The template is loaded as data under the recommends base url, and the page data calls
        // the injected interface for the client script url.
        assertEquals("https://recommends.yahoo.com", page.baseUrl);
        assertTrue(page.data.contains("RecommendsInjectedFunctions.getClientJSUrl()"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("RecommendsInjectedFunctions") instanceof RecommendsJavascriptInterface);

        // A second loadContent keeps the same web view and evaluates Readmo.reload with the module
        // name instead; the script runs only once the main looper idles.
        control.loadContent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Readmo.reload(\"module-a\")", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(1, control.getChildCount());
    }

    @Test
    public void aBlankPublisherUrlOrModuleIsAnError() {
        // A whitespace-only publisher url counts as blank and gives -1002, an empty module gives
        // -1003, and both errors arrive without idling the looper.
        control("module-a", " ").loadContent();
        control("", "https://news.example.com/").loadContent();
        assertEquals(List.of("error -1002", "error -1003"), handled);
    }

    @Test
    public void thePageReadsItsConfigAndReportsBack() throws Exception {
        Map<String, Object> privacy = new HashMap<>();
        privacy.put("gdpr", Collections.singletonMap("consentMap", Collections.singletonMap("iab", "consent-string")));
        privacy.put("ccpa", Collections.singletonMap("us_privacy", "1YNN"));
        privacy.put("collectionMode", "DO_NOT_COLLECT");
        // Privacy data is a nested map: the IAB consent string under gdpr.consentMap, a us_privacy
        // string under ccpa, and a collection mode.
        Configuration.set(privacy, "com.pelvatix.ads.core", "userPrivacyData", null);
        Configuration.set(true, "com.pelvatix.ads.core", "coppa", null);
        RecommendsControl control = control("module-a", "https://news.example.com/");
        control.setTitle("Title");
        control.setCtaLabel("More");
        control.setGender(RecommendsControl.Gender.MALE);
        control.setAgeRange(RecommendsControl.AgeRange.R18_24);
        // The override key is taken out of the params and served as the client script url, while
        // other extras such as foo are copied into the params.
        control.setExtras(Map.of(RecommendsControl.READMO_JS_OVERRIDE_URL_KEY, "https://cdn.example.com/client.js", "foo", "bar"));
        // Returns the sponsored flag, so a click on sponsored content reports true.
        control.setClickHandler((url, sponsored) -> sponsored);
        VASAdsWebView webView = load(control);
        RecommendsJavascriptInterface page = (RecommendsJavascriptInterface) shadowOf(webView).getJavascriptInterface("RecommendsInjectedFunctions");

        // Dark mode is set after the load and still shows in the config, so getSectionConfig
        // builds the config at call time.
        control.setDarkMode(true);
        JSONObject config = new JSONObject(page.getSectionConfig());
        assertEquals("module-a", config.getString("section"));
        assertEquals("Title", config.getString("title"));
        assertEquals("More", config.getString("callToActionLabel"));
        assertTrue(config.getBoolean("darkMode"));
        JSONObject params = config.getJSONObject("params");
        // euconsent, us_privacy, gdpr and coppa come from the configuration set above, and dnt is
        // "1" under the DO_NOT_COLLECT collection mode.
        assertEquals("consent-string", params.getString("euconsent"));
        assertEquals("1YNN", params.getString("us_privacy"));
        assertEquals("1", params.getString("dnt"));
        assertTrue(params.getBoolean("gdpr"));
        assertTrue(params.getBoolean("coppa"));
        assertEquals("M", params.getString("ge"));
        assertEquals("18-24", params.getString("ar"));
        assertEquals("po", params.getString("orientation"));
        assertEquals("bar", params.getString("foo"));
        assertFalse(params.has(RecommendsControl.READMO_JS_OVERRIDE_URL_KEY));
        assertTrue(params.getString("ua").startsWith("YMobile/1.0 (" + activity.getPackageName() + "/"));
        assertEquals("https://cdn.example.com/client.js", page.getClientJSUrl());
        assertEquals("https://news.example.com/", page.getPublisherUrl());
        // Dark mode reaches the page only where the web view supports it, which it does not here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(webView).getLastEvaluatedJavascript());

        page.resize(320, 150);
        shadowOf(Looper.getMainLooper()).idle();
        // The height is converted from dp to pixels: with a density of 2, a height of 150 gives
        // 300.
        assertEquals(Math.round(150 * activity.getResources().getDisplayMetrics().density),
                control.getChildAt(0).getLayoutParams().height);
        page.successHandler("shown");
        // The page's error and passback callbacks both reach the error handler, with codes -1000
        // and -1001.
        page.errorHandler("failed");
        page.passbackHandler();
        assertTrue(page.clickHandler("https://news.example.com/story", true));
        assertEquals(List.of("success shown", "error -1000", "error -1001"), handled);
    }

    @Test
    public void navigationInThePageOpensACustomTab() throws Exception {
        VASAdsWebView webView = load(control("module-a", "https://news.example.com/"));
        TestSupport.allowView("https://news.example.com/story");
        // Returning true keeps the web view from loading the url itself; the control starts an
        // activity for it instead, carrying the custom tabs session extra.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://news.example.com/story"));
        Intent customTab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://news.example.com/story", customTab.getDataString());
        assertTrue(customTab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
    }
}
