/*
 * Reads facts about the device when asked, through the application context, with nothing cached
 * between calls. It finds the newest last known location across enabled providers, and locale,
 * orientation and build values through DeviceInfo. It also reads the network operator's country
 * code and name through TelephonyManager. Android's res Configuration is imported here, not the
 * SDK's own Configuration class.
 */
package com.pelvatix.ads;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelvatix.ads.utils.TextUtils;

import java.util.Locale;

/**
 * Facts about the device and its environment, read when asked for.
 */
public class EnvironmentInfo {

    private static final Logger logger = Logger.getInstance(EnvironmentInfo.class);

    private final Context context;

    public EnvironmentInfo(Context context) {
        // Keeping only the application context stops this object from holding an activity; the
        // inner DeviceInfo reads resources through this field.
        this.context = context.getApplicationContext();
    }

    /**
     * @return The most recent last known location of any provider, or null when the application
     * may not read the location or none is known.
     */
    public Location getLocation() {
        // Either fine or coarse permission is enough; null comes back only when both are denied.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location location = null;
        try {
            // getProviders(true) lists enabled providers only. The fix with the largest getTime
            // wins: gps at 1000 ms and network at 2500 ms gives the network fix.
            for (String provider : locationManager.getProviders(true)) {
                Location candidate = locationManager.getLastKnownLocation(provider);
                if (candidate != null && (location == null || candidate.getTime() > location.getTime())) {
                    location = candidate;
                }
            }
        } catch (SecurityException e) {
            // If permission is withdrawn during the loop, the best location found before the
            // exception is still returned.
            logger.w("Location is not available: " + e.getMessage());
        }
        return location;
    }

    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo();
    }

    /**
     * @return The network operator, or null when the device has none.
     */
    public NetworkOperatorInfo getNetworkOperatorInfo() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        // The numeric operator code is the three digit MCC followed by the MNC.
        String networkOperator = telephonyManager.getNetworkOperator();
        // The length check guards substring(0, 3). For example, "310260" yields the MCC "310".
        if (TextUtils.isEmpty(networkOperator) || networkOperator.length() < 3) {
            return null;
        }
        return new NetworkOperatorInfo(networkOperator.substring(0, 3), telephonyManager.getNetworkOperatorName());
    }

    /**
     * A non-static inner class, so it reads the outer context; each getDeviceInfo call makes a new
     * instance.
     */
    public class DeviceInfo {

        public String getLanguage() {
            return Locale.getDefault().getLanguage();
        }

        public String getCountryCode() {
            return Locale.getDefault().getCountry();
        }

        /**
         * @return "portrait", "landscape" or "undefined".
         */
        public String getConfigurationOrientation() {
            // Any value other than portrait or landscape, including undefined or square, maps to
            // "undefined".
            switch (context.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    return "portrait";
                case Configuration.ORIENTATION_LANDSCAPE:
                    return "landscape";
                default:
                    return "undefined";
            }
        }

        public String getOSVersion() {
            return Build.VERSION.RELEASE;
        }

        public String getOSBuildNumber() {
            return Build.ID;
        }

        public String getName() {
            return Build.DEVICE;
        }

        public String getManufacturer() {
            return Build.MANUFACTURER;
        }

        public String getModel() {
            return Build.MODEL;
        }
    }

    public static class NetworkOperatorInfo {

        private final String mcc;
        private final String networkOperatorName;

        NetworkOperatorInfo(String mcc, String networkOperatorName) {
            this.mcc = mcc;
            this.networkOperatorName = networkOperatorName;
        }

        public String getMcc() {
            return mcc;
        }

        public String getNetworkOperatorName() {
            return networkOperatorName;
        }
    }
}
