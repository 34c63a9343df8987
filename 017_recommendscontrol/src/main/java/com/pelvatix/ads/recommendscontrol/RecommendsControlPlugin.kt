/*
 * Registers the recommends control as a plugin by passing fixed identity values from its companion
 * object to the Plugin base constructor. Its lifecycle hooks do no work: prepare always reports
 * success, and enabling or disabling changes nothing.
 */
package com.pelvatix.ads.recommendscontrol

import android.content.Context
import com.pelvatix.ads.Plugin
import java.net.URI
import java.net.URL

class RecommendsControlPlugin(applicationContext: Context?) : Plugin(applicationContext,
        PLUGIN_ID, PLUGIN_NAME,PLUGIN_VERSION,PLUGIN_AUTHOR, PLUGIN_EMAIL,
        PLUGIN_WEBSITE, PLUGIN_MIN_API_LEVEL) {

    override fun prepare(): Boolean = true
    override fun onPluginEnabled() = Unit
    override fun onPluginDisabled() = Unit

    companion object {
        private const val PLUGIN_ID = "com.pelvatix.ads.recommendscontrol"
        private const val PLUGIN_NAME = "Recommends Control"
        /**
         * The version comes from the generated build configuration, so it follows the module's
         * build settings.
         */
        private const val PLUGIN_VERSION = BuildConfig.VAS_RECOMMENDS_CONTROL_VERSION
        private const val PLUGIN_AUTHOR = "Verizon"
        /**
         * No contact email or website is given; both reach the base constructor as null.
         */
        private val PLUGIN_EMAIL: URI? = null
        private val PLUGIN_WEBSITE: URL? = null
        private const val PLUGIN_MIN_API_LEVEL = 1
    }
}
