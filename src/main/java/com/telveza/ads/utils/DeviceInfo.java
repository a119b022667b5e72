/*
 * Collects device, network and app attributes into a string map that an ad SDK can report, built
 * once and then served from a static cache. getDeviceInfo is the entry point and calls the public
 * getters in this class plus OdinId and ConnectionType to fill each key. Those getters can also be
 * called on their own. Most getters catch their own failures and fall back to null or an empty
 * string, so building the map does not throw. Screen sizes are normalised so that width is the
 * shorter side, while the app area keeps the current orientation.
 */
package com.telveza.ads.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class DeviceInfo {
    /**
     * Stays null until the first getDeviceInfo call, then holds the read-only map for the rest of
     * the process; it is never rebuilt, so the Context passed to later calls has no effect.
     */
    private static Map<String,String> cachedInfo = null;

    /**
     * Synchronized so that two threads making the first call at the same time cannot both build
     * the map; every call after that returns the same cached instance.
     */
    public synchronized static Map<String,String>   getDeviceInfo(Context ctx) {
        if (cachedInfo == null ) {
            Map<String,String> resultMap = new HashMap<String,String>();

            resultMap.put("platform",    "android");
            resultMap.put("package",     ctx.getPackageName());

            // The whole display section shares one catch-all: if any step throws, the screen and
            // app size keys after that step are left out, but the keys added below the block are
            // still filled in.
            try {
                DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
                resultMap.put("density", Float.toString(metrics.density));
                Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                // From API 17 the real display size is read, which includes areas covered by
                // system bars; older versions fall back to the DisplayMetrics pixel size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Point point = new Point();
                    display.getRealSize(point);

                    // The sides are sorted so that width is always the shorter one, whatever the
                    // rotation: a landscape reading of 1920x1080 is stored as width 1080 and
                    // height 1920.
                    if (point.x < point.y) {
                        resultMap.put("screen_width", Integer.toString(point.x));
                        resultMap.put("screen_height", Integer.toString(point.y));
                    }
                    else {
                        resultMap.put("screen_width", Integer.toString(point.y));
                        resultMap.put("screen_height", Integer.toString(point.x));
                    }
                }
                else {
                    int width = metrics.widthPixels;
                    int height = metrics.heightPixels;
                    if (width < height) {
                        resultMap.put("screen_width", Integer.toString(width));
                        resultMap.put("screen_height", Integer.toString(height));
                    }
                    else {
                        resultMap.put("screen_width", Integer.toString(height));
                        resultMap.put("screen_height", Integer.toString(width));
                    }
                }
                // Unlike the screen keys, the app area is not sorted, so these values follow the
                // current orientation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point point = new Point();
                    display.getSize(point);
                    resultMap.put("app_width", Integer.toString(point.x));
                    resultMap.put("app_height", Integer.toString(point.y));
                }
                else {
                    int width = metrics.widthPixels;
                    int height = metrics.heightPixels;
                    resultMap.put("app_width", Integer.toString(width));
                    resultMap.put("app_height", Integer.toString(height));
                }
            }
            catch (Throwable th) {}

            // Several of these getters return null on failure, and HashMap keeps null values, so
            // readers of the map must expect null entries; getMnc and getMcc return an empty
            // string instead.
            resultMap.put("app_version",     getAppVersion(ctx));
            resultMap.put("carrier",         getCarrierName(ctx));
            resultMap.put("os",              getOsVersion());
            resultMap.put("imei",            getImei(ctx));
            resultMap.put("odin",            OdinId.getOdinId(ctx));
            resultMap.put("mac",             getMacAddress2(ctx));
            resultMap.put("sdkname",         getSdkName());
            resultMap.put("sdkversion",      getSdkVersion());
            resultMap.put("connectionType",  ConnectionType.getConnectionType(ctx));
            resultMap.put("mnc",             getMnc(ctx));
            resultMap.put("mcc",             getMcc(ctx));
            resultMap.put("device_manufacturer",getDeviceManufacturer());
            resultMap.put("device_model",    getDeviceModel());

            // Made unmodifiable because every caller shares this one cached instance.
            cachedInfo = Collections.unmodifiableMap(resultMap);
        }

        return cachedInfo;
    }

    /**
     * Returns null when the telephony service is absent or when any Throwable is raised while
     * reading the operator name.
     */
    public static String getCarrierName(Context ctx) {
        String carrierName = null;
        try {
            TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tel != null)
                carrierName = tel.getNetworkOperatorName();
        }
        catch (Throwable th) {
            carrierName = null;
        }
        return carrierName;
    }

    /**
     * First looks for a string resource named app_version through ResourceLookup; if that throws
     * any Exception, it logs a warning and falls back to the package's versionName, and returns
     * null if the package cannot be found.
     */
    public static String getAppVersion(Context ctx) {
        String appVersion = null;

        try {
            appVersion = ctx.getString(ResourceLookup.getResourceId("app_version", "string", ctx));
        }
        catch (Exception e) {
            Logger.warn("AnalyticsException", "there is no app version in strings.xml");

            try {
                appVersion =
                        ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e1) {
                appVersion = null;
            }
        }

        return appVersion;
    }

    /**
     * Reports the API level number as text, for example "21" on Lollipop, not a release name.
     */
    public static String getOsVersion() {
        return Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    /**
     * Yields null if there is no telephony service or if reading the device id throws anything.
     */
    public static String getImei(Context ctx) {
        String imei = null;
        try {
            TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tel != null)
                imei = tel.getDeviceId();
        }
        catch (Throwable th) {
            imei = null;
        }
        return imei;
    }

    /**
     * Reads the address from the current Wi-Fi connection info; null when there is no Wi-Fi
     * service or on any Throwable.
     */
    public static String getMacAddress2(Context ctx) {
        String macAddr = null;
        try {
            android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
                macAddr = wifiManager.getConnectionInfo().getMacAddress();
        }
        catch (Throwable th) {
            macAddr = null;
        }
        return macAddr;
    }

    /**
     * Masks out the screen size class from screenLayout; both large and xlarge count as a tablet,
     * while small and normal do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }

    public static String getDeviceType(Context ctx) {
        return isTablet(ctx) ? "tablet" : "phone";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The network operator string is the country code followed by the network code, so "310260"
     * yields "260"; anything of four characters or fewer, null, or an exception (which is logged)
     * yields an empty string.
     */
    public static String getMnc(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();

            if (networkOperator != null && networkOperator.length() > 4) {
                return networkOperator.substring(3);
            }
        }
        catch (Exception e) {
            Logger.error("DeviceStat", Log.getStackTraceString(e));
        }
        return "";
    }

    /**
     * Takes the first three characters of the operator string, so "310260" yields "310"; a null or
     * empty operator, or an exception (which is logged), yields an empty string.
     */
    public static String getMcc(Context context){
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();

            if (networkOperator != null && networkOperator.length() > 0) {
                return networkOperator.substring(0, 3);
            }
        }
        catch (Exception e) {
            Logger.error("DeviceStat", Log.getStackTraceString(e));
        }
        return "";
    }

    /**
     * Fixed values reported under the sdkversion and sdkname keys of the device map.
     */
    public static String getSdkVersion() {
        return "2.32.9";
    }

    public static String getSdkName() {
        return "com.telveza.ads";
    }
}
