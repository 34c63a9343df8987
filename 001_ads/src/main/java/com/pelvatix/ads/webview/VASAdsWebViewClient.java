package com.pelvatix.ads.webview;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvatix.ads.ErrorInfo;

/**
 * The WebViewClient of a {@link VASAdsWebView}: tells it when its page has finished or failed.
 * Subclasses that override these methods call super.
 */
public class VASAdsWebViewClient extends WebViewClient {

    public static final int ERROR_LOADING_PAGE = -1;

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view instanceof VASAdsWebView) {
            ((VASAdsWebView) view).onLoadComplete(null);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only the page itself failing fails the load; a failed image or script does not.
        if (request.isForMainFrame() && view instanceof VASAdsWebView) {
            ((VASAdsWebView) view).onLoadComplete(new ErrorInfo(VASAdsWebViewClient.class.getName(),
                    String.format("Error %d loading %s: %s", error.getErrorCode(), request.getUrl(), error.getDescription()),
                    ERROR_LOADING_PAGE));
        }
    }
}
