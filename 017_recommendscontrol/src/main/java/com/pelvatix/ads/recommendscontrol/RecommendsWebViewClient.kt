/*
 * Stops VASAdsWebView from navigating: its requested URLs go to
 * ActivityUtils.startCustomTabActivityFromUrl and true is returned. Any other WebView gets false
 * and loads the URL itself.
 */
package com.pelvatix.ads.recommendscontrol

import android.webkit.WebView
import com.pelvatix.ads.support.utils.ActivityUtils
import com.pelvatix.ads.webview.VASAdsWebView
import com.pelvatix.ads.webview.VASAdsWebViewClient

internal class RecommendsWebViewClient : VASAdsWebViewClient() {
    public override fun shouldOverrideUrlLoading(webView: WebView, url: String?): Boolean {
        if (webView is VASAdsWebView) {
            ActivityUtils.startCustomTabActivityFromUrl(webView.context, url)
            return true
        }
        return false
    }
}
