package com.pelvatix.ads.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.pelvatix.ads.ErrorInfo;
import com.pelvatix.ads.Logger;
import com.pelvatix.ads.utils.ThreadUtils;

import org.json.JSONArray;

/**
 * A WebView for ad content, with JavaScript enabled. It tells its listener of taps and errors, and
 * a load listener when the page it was given has loaded.
 */
public class VASAdsWebView extends WebView {

    private static final Logger logger = Logger.getInstance(VASAdsWebView.class);

    public interface VASAdsWebViewListener {

        void onAdLeftApplication(VASAdsWebView vasAdsWebView);

        void onClicked(VASAdsWebView vasAdsWebView);

        void onError(ErrorInfo errorInfo);
    }

    public interface LoadDataListener {

        /**
         * @param errorInfo The error, or null once the page has finished loading.
         */
        void onComplete(ErrorInfo errorInfo);
    }

    private final VASAdsWebViewListener vasAdsWebViewListener;
    private LoadDataListener loadDataListener;

    @SuppressLint("SetJavaScriptEnabled")
    public VASAdsWebView(Context context, VASAdsWebViewListener vasAdsWebViewListener) {
        super(context);
        this.vasAdsWebViewListener = vasAdsWebViewListener;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new VASAdsWebViewClient());
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                    String historyUrl, LoadDataListener loadDataListener) {
        this.loadDataListener = loadDataListener;
        loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Runs {@code function(arg, ...)} in the page, each argument JSON-encoded.
     */
    public void callJavascript(String function, Object[] args) {
        final String script = function + "(" + encodeArguments(args) + ")";
        ThreadUtils.postOnUiThread(() -> evaluateJavascript(script, null));
    }

    private static String encodeArguments(Object[] args) {
        if (args == null) {
            return "";
        }
        // A JSON array of the arguments, less its brackets, is the argument list.
        JSONArray jsonArray = new JSONArray();
        for (Object arg : args) {
            jsonArray.put(arg);
        }
        String array = jsonArray.toString();
        return array.substring(1, array.length() - 1);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && vasAdsWebViewListener != null) {
            vasAdsWebViewListener.onClicked(this);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Called by {@link VASAdsWebViewClient} when the page has finished loading or failed.
     */
    void onLoadComplete(ErrorInfo errorInfo) {
        if (errorInfo != null) {
            logger.e("Page load failed: " + errorInfo);
            if (vasAdsWebViewListener != null) {
                vasAdsWebViewListener.onError(errorInfo);
            }
        }
        LoadDataListener listener = loadDataListener;
        loadDataListener = null;
        if (listener != null) {
            listener.onComplete(errorInfo);
        }
    }
}
