/*
 * A FrameLayout that takes a publisher URL, a module and optional targeting fields from XML
 * attributes or constructor arguments. When loadContent is called, it reads a bundled HTML
 * template and the advertising ID off the main thread, then hosts them in a VASAdsWebView inside
 * an inner FrameLayout. The web view receives a JavaScript bridge object built from this control
 * and the advertising info, and dark-mode settings taken from darkMode or the system night flag.
 * Callers set handlers and optional properties first, then call loadContent; a second call asks
 * the page to reload instead of building a new view. While attached, a pre-draw listener sizes the
 * web view to the visible part of the control until fullyVisible becomes true.
 */
package com.pelvatix.ads.recommendscontrol

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.pelvatix.ads.EnvironmentInfo
import com.pelvatix.ads.ErrorInfo
import com.pelvatix.ads.Logger
import com.pelvatix.ads.support.utils.ViewUtils
import com.pelvatix.ads.utils.IOUtils
import com.pelvatix.ads.utils.ThreadUtils
import com.pelvatix.ads.webview.VASAdsWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A view that delivers recommended content to users.
 */
class RecommendsControl : FrameLayout {

    companion object {

        private const val WHO = "RecommendsControl"
        private const val BASE_URL = "https://recommends.yahoo.com"
        private const val DEFAULT_READMO_JS_URL = "https://s.yimg.com/dy/ads/sdk/readmo/v1/readmo.js"
        /**
         * Public so callers can put this key into extras; getClientJSUrl looks it up there.
         */
        const val READMO_JS_OVERRIDE_URL_KEY = "readmo.js.override.url"
        /**
         * These codes are carried in the ErrorInfo passed to errorHandler: GENERIC when the
         * template cannot be read or the web view reports an error without details, and the
         * publisher-URL and module codes when loadContent validation fails.
         */
        const val ERROR_CODE_GENERIC = -1000
        const val ERROR_CODE_NO_FILL = -1001
        const val ERROR_CODE_PUBLISHER_URL_REQUIRED = -1002
        const val ERROR_CODE_MODULE_REQUIRED = -1003

        private val logger = Logger.getInstance(RecommendsControl::class.java)
        /**
         * Every attribute is read only under this namespace URI, so a layout must declare exactly
         * this value; an attribute under any other namespace reads as null.
         */
        private const val NAMESPACE = "http://pelvatix.com/ads/recommends"
        private const val PUBLISHER_URL_ATTR = "publisher_url"
        private const val MODULE_ATTR = "module"
        private const val TITLE_ATTR = "title"
        private const val CTA_LABEL_ATTR = "cta_label"
        private const val AGE_RANGE_ATTR = "age_range"
        private const val GENDER_ATTR = "gender"
        private const val CONTEXTUAL_DATA_ATTR = "contextual_data"
        private const val INTERESTS_ATTR = "interests"
        private const val WIKI_ATTR = "wiki"
        private const val DARK_MODE_ATTR = "dark_mode"
    }

    /**
     * Instantiates a new Recommends Control from an XML definition.
     *
     * @param context The Apps context.
     * @param attrs   The XML attributes, such as publisher_url and module.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        logger.d("Recommends Control Version: ${BuildConfig.VERSION_NAME}")
        // Clears the will-not-draw flag so the framework runs this layout's draw pass.
        setWillNotDraw(false)
        // publisherUrl and module are vals, so every branch must assign them; when attrs is null
        // they stay null, and loadContent reports the error later.
        if (attrs != null) {
            publisherUrl = attrs.getAttributeValue(NAMESPACE, PUBLISHER_URL_ATTR)
            module = attrs.getAttributeValue(NAMESPACE, MODULE_ATTR)
            parseOptionalAttributes(attrs)
        } else {
            publisherUrl = null
            module = null
        }
    }

    /**
     * Same steps as the two-argument constructor, with the default style attribute passed through
     * to FrameLayout.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        logger.d("Recommends Control Version: ${BuildConfig.VERSION_NAME}")
        setWillNotDraw(false)
        if (attrs != null) {
            publisherUrl = attrs.getAttributeValue(NAMESPACE, PUBLISHER_URL_ATTR)
            module = attrs.getAttributeValue(NAMESPACE, MODULE_ATTR)
            parseOptionalAttributes(attrs)
        } else {
            publisherUrl = null
            module = null
        }
    }

    /**
     * Instantiates a new Recommends Control using the provided params.
     * @param context The Apps context.
     * @param module The recommends module name.
     * @param publisherUrl The publisher URL.
     */
    constructor(context: Context, module: String, publisherUrl: String) : super(context) {
        logger.d("Recommends Control Version: ${BuildConfig.VERSION_NAME}")
        setWillNotDraw(false)
        this.publisherUrl = publisherUrl
        this.module = module
    }

    /**
     * The XML age_range attribute is parsed with valueOf, so it must name the constant, such as
     * "R25_34", not its value "25-34".
     */
    enum class AgeRange(internal val value: String) {
        R1_12("1-12"), R13_17("13-17"), R18_24("18-24"), R25_34("25-34"),
        R35_44("35-44"), R45_54("45-54"), R55_64("55-64"), R65_120("65-120"), UNKNOWN("Unknown")
    }

    /**
     * The XML gender attribute must also be the constant name, such as "MALE"; the abbreviation
     * "M" would fail valueOf.
     */
    enum class Gender(internal val abbreviation: String) {
        MALE("M"), FEMALE("F"), UNKNOWN("U")
    }

    /**
     * (Optional) The title text for the control.
     */
    var title: String? = null

    /**
     * (Optional) The call to action label for the control.
     */
    var ctaLabel: String? = null

    /**
     * Returns the age range property, if set.
     */
    var ageRange: AgeRange? = null

    /**
     * Returns the gender property, if set.
     */
    var gender: Gender? = null

    /**
     * Returns the optional contextual data for the control, if set.
     */
    var contextualData: String? = null

    /**
     * Returns the optional interests for the control, if set.
     */
    var interests: String? = null

    /**
     * Returns the optional wiki values for the control, if set.
     */
    var wiki: String? = null

    /**
     * Optional extra key/value pairs; [READMO_JS_OVERRIDE_URL_KEY] overrides the client script URL.
     */
    var extras: Map<String, String>? = null

    /**
     * Null means the system night-mode flag decides. If the web view already exists, a new value
     * is applied to it right away and sent to the page; during XML parsing no web view exists yet,
     * so the value is only stored.
     */
    var darkMode: Boolean? = null
        set(value) {
            field = value
            recommendsWebView?.let {
                forceDark(it, true)
            }
        }

    /**
     * Fixed at construction. loadContent rejects a null or blank value before any loading starts.
     */
    internal val publisherUrl: String?
    internal val module: String?

    var successHandler: (String) -> Unit = {}
    /**
     * May run on a Dispatchers.Default thread when the template cannot be read, or on the caller's
     * thread when validation fails.
     */
    var errorHandler: (ErrorInfo) -> Unit = {}
    var clickHandler: (String, Boolean) -> Boolean = { _, _ -> false }

    /**
     * Kept so onDetachedFromWindow removes the same listener instance that onAttachedToWindow
     * added.
     */
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
    internal var globalVisibleRect: Rect? = null
    /**
     * Once true, the pre-draw listener stops resizing the web view; setFixedHeight sets it back to
     * false.
     */
    internal var fullyVisible: Boolean = false
    /**
     * Set before validation, so every later call takes the reload branch, even if the first call
     * failed.
     */
    @Volatile
    private var loaded = false
    internal var recommendsWebView: VASAdsWebView? = null
    internal var webViewFrameLayout: FrameLayout? = null

    /**
     * A missing attribute leaves its property null. An invalid enum name is logged and leaves the
     * property null. dark_mode goes through toBoolean, so only a case-insensitive "true" yields
     * true, and any other text yields false.
     */
    private fun parseOptionalAttributes(attrs: AttributeSet) {
        title = attrs.getAttributeValue(NAMESPACE, TITLE_ATTR)
        ctaLabel = attrs.getAttributeValue(NAMESPACE, CTA_LABEL_ATTR)
        val rawAgeRange = attrs.getAttributeValue(NAMESPACE, AGE_RANGE_ATTR)
        if (rawAgeRange != null) {
            try {
                ageRange = AgeRange.valueOf(rawAgeRange)
            } catch (e: IllegalArgumentException) {
                logger.e("'$rawAgeRange' is not a valid value for age range.")
            }
        }

        val rawGender = attrs.getAttributeValue(NAMESPACE, GENDER_ATTR)
        if (rawGender != null) {
            try {
                gender = Gender.valueOf(rawGender)
            } catch (e: IllegalArgumentException) {
                logger.e("'$rawGender' is not a valid value for gender.")
            }
        }

        contextualData = attrs.getAttributeValue(NAMESPACE, CONTEXTUAL_DATA_ATTR)
        interests = attrs.getAttributeValue(NAMESPACE, INTERESTS_ATTR)
        wiki = attrs.getAttributeValue(NAMESPACE, WIKI_ATTR)
        val rawDarkMode = attrs.getAttributeValue(NAMESPACE, DARK_MODE_ATTR)
        if (rawDarkMode != null) {
            darkMode = rawDarkMode.toBoolean()
        }
    }

    /**
     * Begin the loading process for the control's content.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun loadContent() {
        if (loaded) {
            // Sends the module to the page's reload function; if the web view does not exist yet,
            // the safe call does nothing.
            recommendsWebView?.callJavascript("Readmo.reload", arrayOf(module))
        } else {
            loaded = true
            if (publisherUrl.isNullOrBlank()) {
                errorHandler.invoke(
                        ErrorInfo(WHO, "publisher url cannot be null or blank", ERROR_CODE_PUBLISHER_URL_REQUIRED))
            } else if (module.isNullOrBlank()) {
                errorHandler.invoke(ErrorInfo(WHO, "module cannot be null or blank", ERROR_CODE_MODULE_REQUIRED))
            } else {
                // The template and the advertising ID are fetched one after the other on the IO
                // dispatcher; loadWebView then switches to Main to build the views.
                CoroutineScope(Dispatchers.Default).launch {
                    val recommendsTemplate = getRecommendsTemplate()
                    val startTime = System.currentTimeMillis()
                    val advertiserInfo = getAdvertiserInfo()
                    logger.d("fetch time for aaid = ${System.currentTimeMillis() - startTime}ms")

                    if (recommendsTemplate != null) {
                        loadWebView(recommendsTemplate, advertiserInfo)
                    } else {
                        errorHandler.invoke(
                                ErrorInfo(WHO, "Fatal error. Recommends template not available", ERROR_CODE_GENERIC))
                    }
                }
            }
        }
    }

    /**
     * Builds a new EnvironmentInfo from the current context on every call.
     */
    internal fun getEnvironmentInfo(): EnvironmentInfo {
        return EnvironmentInfo(context)
    }

    /**
     * Sets a fixed height for the web view container of the RecommendsControl.
     * @param height
     *      The new height of the web view container in dp.
     */
    internal fun setFixedHeight(height: Int) {
        // Does nothing before loadWebView has created the container. The change is posted to the
        // UI thread, so the method may be called from any thread.
        webViewFrameLayout?.let {
            ThreadUtils.postOnUiThread {
                // Just before we change the height, let's mark that the web view height may no longer match the screen invariant.
                fullyVisible = false
                // Copies the container's current layout params so that only the height changes;
                // the dp value is converted to pixels by ViewUtils.
                val newLayoutParams = LayoutParams(it.layoutParams)
                newLayoutParams.run {
                    // convert the requested dp height to pixels
                    this.height = ViewUtils.convertDipsToPixels(context, height)
                }
                logger.d("setFixedHeight: height = ${newLayoutParams.height}")
                updateViewLayout(webViewFrameLayout, newLayoutParams)
            }
        }
    }

    internal fun getClientJSUrl(): String {
        // If extras is null or has no override key, the default script URL is used.
        return extras?.get(READMO_JS_OVERRIDE_URL_KEY) ?: DEFAULT_READMO_JS_URL
    }

    /**
     * Applies the dark mode setting to the web view content and optionally notifies the page.
     */
    internal fun forceDark(webView: WebView, notifyJS: Boolean) {
        // An explicit darkMode value wins. Otherwise, for example, a uiMode whose night bits equal
        // UI_MODE_NIGHT_YES gives true.
        val isDarkMode = darkMode ?: run {
            val nightModeFlags = this.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK
            nightModeFlags == Configuration.UI_MODE_NIGHT_YES
        }
        // If the device's WebView lacks FORCE_DARK, nothing is applied and the page is not
        // notified either.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            if (isDarkMode) {
                WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_ON)
            } else {
                WebSettingsCompat.setForceDark(webView.settings, WebSettingsCompat.FORCE_DARK_OFF)
            }
            if (notifyJS) {
                // Passes the module and the resolved flag to the page's darkMode function.
                recommendsWebView?.callJavascript("darkMode", arrayOf(module, isDarkMode))
            }
        }
    }

    /**
     * Any failure to open or read the raw resource returns null, which loadContent reports as
     * ERROR_CODE_GENERIC.
     */
    internal suspend fun getRecommendsTemplate() = withContext(Dispatchers.IO) {
        try {
            val recommendsTemplateStream = resources.openRawResource(R.raw.recommends_template)
            IOUtils.read(recommendsTemplateStream, "UTF-8")
        } catch (e: Exception) {
            logger.e("Unable to load recommends template", e)
            null
        }
    }

    /**
     * Returns null when the ID cannot be fetched, and the JavaScript bridge then receives null.
     */
    internal suspend fun getAdvertiserInfo() = withContext(Dispatchers.IO) {
        try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: Exception) {
            logger.d("AAID is not available.", e)
            null
        }
    }

    /**
     * Runs on Main because the views are created and attached here; each call replaces both stored
     * references.
     */
    internal suspend fun loadWebView(recommendsTemplate: String, advertiserIdInfo: AdvertisingIdClient.Info?) = withContext(Dispatchers.Main) {
        webViewFrameLayout = FrameLayout(context)
        recommendsWebView = VASAdsWebView(context, object : VASAdsWebView.VASAdsWebViewListener {
            override fun onAdLeftApplication(vasAdsWebView: VASAdsWebView?) {
                logger.i("Recommends left application")
            }

            override fun onClicked(vasAdsWebView: VASAdsWebView?) {
                logger.i("WebView was clicked.")
            }

            override fun onError(errorInfo: ErrorInfo?) {
                if (errorInfo != null) {
                    logger.e(errorInfo.toString())
                    errorHandler(errorInfo)
                } else {
                    errorHandler(ErrorInfo(WHO, "No additional information is available.", ERROR_CODE_GENERIC))
                }
            }
        })

        // The control holds the inner FrameLayout, which holds the web view. setFixedHeight sizes
        // the inner container, and the pre-draw listener sizes the web view inside it.
        webViewFrameLayout?.let { webViewFrameLayout ->
            webViewFrameLayout.addView(recommendsWebView, LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT))
            addView(webViewFrameLayout, LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT))
        }

        recommendsWebView?.let { webView ->
            forceDark(webView, false)
            // Registered before the page loads, so the template's script can reach the bridge
            // under this name as soon as it runs.
            webView.addJavascriptInterface(RecommendsJavascriptInterface(this@RecommendsControl, advertiserIdInfo), "RecommendsInjectedFunctions")
            webView.webViewClient = RecommendsWebViewClient()
            // The base URL becomes the page's origin for relative URLs and same-origin checks.
            // Load errors reported here are only logged and never reach errorHandler.
            webView.loadDataWithBaseURL(BASE_URL, recommendsTemplate, "text/html", "UTF-8", null, object : VASAdsWebView.LoadDataListener {
                override fun onComplete(errorInfo: ErrorInfo?) {
                    if (errorInfo != null) {
                        logger.e(errorInfo.toString())
                    }
                }
            })
        }
    }

    class UserParameterKeys {
        companion object {
            const val REGION = "re"
            const val CITY = "cy"
            const val POSTAL_CODE = "zi"
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val vto = viewTreeObserver
        if (vto.isAlive) {
            preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val globalOffset = Point()
                    val visibleRect = Rect()
                    // Returns false when the control is entirely clipped. globalOffset receives
                    // the control's top-left corner in window coordinates.
                    val visible = getGlobalVisibleRect(visibleRect, globalOffset)
                    if (visibleRect != globalVisibleRect) {
                        globalVisibleRect = visibleRect
                    }

                    // Don't update the web site view if we are sure the web site view is already the same size.
                    recommendsWebView?.let { recommendsWebView ->
                        if (!fullyVisible) {
                            webViewFrameLayout?.let { webViewFrameLayout ->
                                val newHeight = visibleRect.bottom - globalOffset.y
                                // A container that already matches the visible height sets the
                                // flag, so later frames skip resizing.
                                if (visible && webViewFrameLayout.height == newHeight) {
                                    fullyVisible = true
                                }

                                // The resize is posted to run on the UI thread after the pre-draw
                                // callback returns, rather than inside it. A clipped control gives
                                // the web view a height of 0.
                                ThreadUtils.postOnUiThread {
                                    val newLayoutParams = LayoutParams(recommendsWebView.layoutParams)
                                    newLayoutParams.run {
                                        height = if (visible) newHeight else 0
                                    }
                                    webViewFrameLayout.updateViewLayout(recommendsWebView, newLayoutParams)
                                }
                            }
                        }
                    }
                    // Returning true lets the current frame continue to draw.
                    return true
                }
            }
            viewTreeObserver.addOnPreDrawListener(preDrawListener)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Safe-called because the listener is set only if the observer was alive at attach time.
        preDrawListener?.let {
            viewTreeObserver.removeOnPreDrawListener(it)
        }
    }
}
