/*
 * Runs the example activity under Robolectric with native graphics and checks that the recommends
 * control reads its layout attributes and loads its page. The test waits for the control's web
 * view, then reads the page and the injected JavaScript interface from the shadow web view rather
 * than from a rendered page. It prints what it found, asserts the edition and section settings,
 * and saves a PNG of the whole window.
 */
package com.pelvatix.ads.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.ads.ComponentRegistry;
import com.pelvatix.ads.Configuration;
import com.pelvatix.ads.TestSupport;
import com.pelvatix.ads.recommendscontrol.RecommendsControl;
import com.pelvatix.ads.recommendscontrol.RecommendsJavascriptInterface;
import com.pelvatix.ads.verizonsspwaterfallprovider.VerizonSSPWaterfallProvider;
import com.pelvatix.ads.webview.VASAdsWebView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the example app as the launcher would, prints what its screen holds, and writes a
 * screenshot to target/example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void startsTheEditionAndLoadsTheRecommendsControlFromTheLayout() throws Exception {
        // visible() attaches the window, so the decor view is measured and laid out and has the
        // size the screenshot uses below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecommendsControl control = activity.findViewById(R.id.recommends_control);
        // The control reads its template and looks up the advertising id off the UI thread, then
        // adds its web view on the UI thread.
        TestSupport.await(() -> control.getChildCount() == 1);
        // The web view sits inside the control's only child, hence two getChildAt(0) calls; a
        // different view tree fails here with a ClassCastException.
        VASAdsWebView webView = (VASAdsWebView) ((ViewGroup) control.getChildAt(0)).getChildAt(0);
        // The shadow keeps the HTML and base URL of the last loadDataWithBaseURL call without
        // rendering them.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // This is the name the page script calls, which the check on page.data below confirms.
        RecommendsJavascriptInterface pageFunctions =
                (RecommendsJavascriptInterface) shadowOf(webView).getJavascriptInterface("RecommendsInjectedFunctions");
        // getSectionConfig returns a JSON string, so a malformed config fails the test here with a
        // JSONException.
        JSONObject sectionConfig = new JSONObject(pageFunctions.getSectionConfig());
        TextView status = activity.findViewById(R.id.status);

        System.out.println("[example] edition " + Configuration.getString("com.pelvatix.ads", "editionName", null)
                + " " + Configuration.getString("com.pelvatix.ads", "editionVersion", null));
        System.out.println("[example] RecommendsControl: web view loaded the template at " + page.baseUrl
                + " for " + pageFunctions.getPublisherUrl() + ", section config " + sectionConfig);
        System.out.println("[example] TextView: " + status.getText());

        assertEquals("1.3.2", Configuration.getString("com.pelvatix.ads", "editionVersion", null));
        // instanceof is false for null, so the test also fails here if the id resolves to nothing.
        assertTrue(ComponentRegistry.getComponent("waterfallprovider/verizonssp", activity) instanceof VerizonSSPWaterfallProvider);
        assertEquals("https://news.example.com/today", pageFunctions.getPublisherUrl());
        assertTrue(page.data.contains("RecommendsInjectedFunctions.getClientJSUrl()"));
        // Every attribute of the layout reaches the page.
        assertEquals("example-module", sectionConfig.getString("section"));
        assertEquals("Recommended for you", sectionConfig.getString("title"));
        assertEquals("Read more", sectionConfig.getString("callToActionLabel"));
        assertEquals(false, sectionConfig.getBoolean("darkMode"));
        JSONObject params = sectionConfig.getJSONObject("params");
        assertEquals("25-34", params.getString("ar"));
        assertEquals("F", params.getString("ge"));
        assertEquals("technology", params.getString("context"));
        assertEquals("science,travel", params.getString("interests"));
        assertEquals("Android_(operating_system)", params.getString("wiki"));
        // The status still shows the loading string, so neither handler has replaced it yet.
        assertEquals(activity.getString(R.string.loading), status.getText().toString());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, for example the full window width and
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        File screenshot = new File("target/example.png");
        try (FileOutputStream outputStream = new FileOutputStream(screenshot)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream));
        }
        System.out.println("[example] screenshot " + screenshot.getAbsolutePath());
    }
}
