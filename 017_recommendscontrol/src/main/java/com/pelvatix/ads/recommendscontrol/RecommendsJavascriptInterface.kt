/*
 * Connects a WebView's page script to a RecommendsControl. Each @JavascriptInterface method either
 * forwards an event to the control or returns data to the script. getSectionConfig builds a JSON
 * string from the control's settings, the stored privacy configuration, the advertising ID info
 * given at construction, and environment details such as user agent, location, carrier and screen
 * size. The private user-agent and screen helpers serve only that builder.
 */
package com.pelvatix.ads.recommendscontrol

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.JavascriptInterface
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.pelvatix.ads.Configuration
import com.pelvatix.ads.EnvironmentInfo
import com.pelvatix.ads.ErrorInfo
import com.pelvatix.ads.Logger
import com.pelvatix.ads.VASAds
import com.pelvatix.ads.utils.TextUtils
import org.json.JSONObject

/**
 * Exposes native methods to Readmo.js.
 */
internal class RecommendsJavascriptInterface(private val recommendsControl: RecommendsControl, private val advertisingIdInfo: AdvertisingIdClient.Info?) {

    /**
     * Only the height is applied: the control gets a fixed height and the width is ignored.
     */
    @JavascriptInterface
    fun resize(width: Int, height: Int) {
        recommendsControl.setFixedHeight(height)
    }

    @JavascriptInterface
    fun errorHandler(error: String) {
        logger.e("Error received from $WHO: $error")
        // Script errors use the generic error code, while a passback below uses the no-fill code,
        // so the control can tell the two apart.
        val errorInfo = ErrorInfo(WHO, error, RecommendsControl.ERROR_CODE_GENERIC)
        recommendsControl.errorHandler(errorInfo)
    }

    @JavascriptInterface
    fun passbackHandler() {
        logger.d("no content received from $WHO")
        recommendsControl.errorHandler(ErrorInfo(WHO, NO_FILL_DESCRIPTION, RecommendsControl.ERROR_CODE_NO_FILL))
    }

    @JavascriptInterface
    fun successHandler(message: String) {
        logger.d("Success: $message")
        recommendsControl.successHandler(message)
    }

    @JavascriptInterface
    fun renderCompleteHandler(width: Int, height: Int) {
        logger.d("Recommends render complete [$width, $height]")
        // As with resize, only the height reaches the control.
        recommendsControl.setFixedHeight(height)
    }

    @JavascriptInterface
    fun clickHandler(url: String, sponsored: Boolean): Boolean {
        logger.d("Recommends click on $url and sponsored is $sponsored")
        // The Boolean the control returns goes back to the script as this call's result.
        return recommendsControl.clickHandler(url, sponsored)
    }

    @JavascriptInterface
    fun getSectionConfig(): String {
        // The optional section fields (title, label, dark mode) are added only when the control
        // has them set.
        val sectionConfig = JSONObject()
        sectionConfig.put("section", recommendsControl.module)
        recommendsControl.title?.let {
            sectionConfig.put("title", it)
        }
        recommendsControl.ctaLabel?.let {
            sectionConfig.put("callToActionLabel", it)
        }
        recommendsControl.darkMode?.let {
            sectionConfig.put("darkMode", it)
        }

        val parameters = JSONObject()
        // When this stored map is absent, no consent strings are sent, gdprScope stays false and
        // dnt stays null.
        val privacyData = Configuration.getMap("com.pelvatix.ads.core", "userPrivacyData", null)
        var gdprScope = false
        var dnt: String? = null

        if (privacyData != null) {
            // A gdpr entry marks the request as in GDPR scope even without a consentMap. The IAB
            // string from that map is sent as euconsent.
            val gdpr = privacyData["gdpr"] as? Map<String, Any?>
            gdpr?.let {
                val consentMap = it["consentMap"] as? Map<String, Any?>
                consentMap?.let {
                    parameters.put("euconsent", consentMap["iab"])
                }
                gdprScope = true
            }

            val ccpa = privacyData["ccpa"] as? Map<String, Any?>
            ccpa?.get("us_privacy")?.let {
                parameters.put("us_privacy", it)
            }

            // COLLECT gives "0", DO_NOT_COLLECT gives "1", and any other value gives null.
            dnt = when (privacyData["collectionMode"]) {
                "COLLECT" -> "0"
                "DO_NOT_COLLECT" -> "1"
                else -> null
            }
        }

        val locationRequiresConsent = Configuration.getBoolean("com.pelvatix.ads.core", "locationRequiresConsent", true)
        // JSONObject.put with a null value removes the key, so dnt is left out when no collection
        // mode was recognised.
        parameters.put("dnt", dnt)
        // True when consent is required by location (true if the setting is unset) or a gdpr entry
        // was found. It is false only when the setting is explicitly false and no gdpr entry
        // exists.
        parameters.put("gdpr", locationRequiresConsent || gdprScope)

        // Send `coppa` as a boolean; leave it out when unset.
        VASAds.getCoppa()?.let {
            parameters.put("coppa", it)
        }
        recommendsControl.wiki?.let {
            parameters.put("wiki", it)
        }
        recommendsControl.interests?.let {
            parameters.put("interests", it)
        }
        recommendsControl.contextualData?.let {
            parameters.put("context", it)
        }
        recommendsControl.gender?.let {
            parameters.put("ge", it.abbreviation)
        }
        recommendsControl.ageRange?.let {
            parameters.put("ar", it.value)
        }
        // The mobile ID is sent only when non-empty, but the limit-ad-tracking flag is sent
        // whenever advertising info exists.
        advertisingIdInfo?.let { adInfo ->
            if (!TextUtils.isEmpty(adInfo.id)) {
                parameters.put("mobileId", adInfo.id)
            }
            parameters.put("lmt", adInfo.isLimitAdTrackingEnabled)
        }

        recommendsControl.getEnvironmentInfo().let {
            parameters.put("ua", getMEPUserAgent(recommendsControl.context, it))
            // A known location adds latitude and longitude, and adds accuracy only when the fix
            // reports one.
            it.location?.let {
                parameters.put("la", it.latitude)
                parameters.put("lo", it.longitude)
                if (it.hasAccuracy()) {
                    parameters.put("ra", it.accuracy)
                }
            }
            val deviceInfo = it.deviceInfo
            parameters.put("ln", deviceInfo.language)
            val operatorInfo = it.getNetworkOperatorInfo()
            // The carrier code needs operator info, and the carrier name also needs a non-null
            // name.
            if (operatorInfo != null) {
                parameters.put("ca", operatorInfo.mcc)
                val networkOperator = operatorInfo.networkOperatorName
                if (networkOperator != null) {
                    parameters.put("ci", networkOperator)
                }
            }
            // Orientation is shortened: portrait becomes po, landscape becomes la, and anything
            // else becomes un.
            parameters.put("orientation", when (deviceInfo.configurationOrientation) {
                "portrait" -> "po"
                "landscape" -> "la"
                else -> "un"
            })
            // Width and height here are the shorter and longer sides, so they stay the same when
            // the device rotates.
            getScreenDimensions(recommendsControl.context).let {
                parameters.put("sw", it.width)
                parameters.put("sh", it.height)
            }

            parameters.put("cc", deviceInfo.countryCode)
        }

        // Extras go in last, so one that shares a key with an earlier parameter replaces it. The
        // override URL key is skipped and never sent to the script.
        recommendsControl.extras?.let {
            for ((key, value) in it) {
                if (RecommendsControl.READMO_JS_OVERRIDE_URL_KEY == key) continue
                parameters.put(key, value)
            }
        }

        sectionConfig.put("params", parameters)
        return sectionConfig.toString()
    }

    /**
     * Throws if the control's publisherUrl is null, so it must be set before the script asks for
     * it.
     */
    @JavascriptInterface
    fun getPublisherUrl(): String = recommendsControl.publisherUrl!!

    @JavascriptInterface
    fun getClientJSUrl(): String = recommendsControl.getClientJSUrl()

    /**
     * Builds a semicolon-separated user agent from the package, app version, OS version and build,
     * device name, manufacturer, model, screen diagonal and dimensions. If reading package info or
     * screen metrics throws, the error is logged and those fields stay empty, so a string is still
     * returned.
     */
    private fun getMEPUserAgent(context: Context, environmentInfo: EnvironmentInfo): String {
        var appVersion: String? = null
        var screenSizeInches: String? = null
        var screenDimensionsString: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersion = packageInfo.versionName
            val screenDimensions = getScreenDimensions(context)
            // Inch calculation is done with x and y in pixels
            val x = screenDimensions.width
            val y = screenDimensions.height
            val densityDpi = screenDimensions.density
            // Example: 1080 by 2160 pixels at 480 dpi gives 2.25 and 4.5 inches, a diagonal of
            // about 5.031, formatted as "5.03".
            val wInch = x / densityDpi.toDouble()
            val hInch = y / densityDpi.toDouble()
            val screenInchesDouble = Math.sqrt(Math.pow(wInch, 2.0) + Math.pow(hInch, 2.0))
            screenSizeInches = String.format("%.2f", screenInchesDouble)
            // Height comes first, as in 2160x1080.
            screenDimensionsString = "${screenDimensions.height}x${screenDimensions.width}"
        } catch (t: Throwable) {
            logger.e("Error generating MEP User Agent", t)
        }

        val deviceInfo = environmentInfo.deviceInfo
        val sb = StringBuilder()
        sb.append("YMobile/1.0 (")
                .append(context.packageName).append('/').append(appVersion ?: "").append("); ")
                .append("Android/").append(deviceInfo.getOSVersion()).append("; ")
                .append(deviceInfo.getOSBuildNumber()).append("; ")
                .append(deviceInfo.name ?: "").append("; ")
                .append(deviceInfo.manufacturer ?: "").append("; ")
                .append(deviceInfo.model ?: "").append("; ")
                .append(screenSizeInches ?: "").append("; ")
                .append(screenDimensionsString ?: "").append(";)")
        return sb.toString()
    }

    /**
     * Pixel sizes plus density in dots per inch, used both for the parameters and for the
     * user-agent diagonal.
     */
    private interface ScreenDimensions {
        /**
         * @return The screen width in pixels
         */
        val width: Int

        /**
         * @return The screen height in pixels
         */
        val height: Int

        /**
         * @return The screen's density
         */
        val density: Int
    }

    // Width is always the shorter side and height the longer one, whatever the orientation.
    private fun getScreenDimensions(context: Context): ScreenDimensions {
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE)
                as WindowManager).defaultDisplay.getMetrics(displayMetrics)
        val x = displayMetrics.widthPixels
        val y = displayMetrics.heightPixels
        val longerDimension = if (x > y) x else y
        val shorterDimension = if (x > y) y else x

        return object : ScreenDimensions {
            override val width: Int
                get() = shorterDimension

            override val height: Int
                get() = longerDimension

            override val density: Int
                get() = displayMetrics.densityDpi
        }
    }


    companion object {
        private val logger = Logger.getInstance(RecommendsJavascriptInterface::class.java)

        /**
         * Used as the source name in logs and in each ErrorInfo built from script callbacks.
         */
        private const val WHO = "Readmo.js"
        private const val NO_FILL_DESCRIPTION = "The server did not return any recommendations (no fill)"
    }
}
