/*
 * Collects device identifiers, screen size, locale and heap figures for the rest of the library.
 * Hardware identifiers (wlan0 MAC, Android ID and serial) pass through two caches. The first is a
 * static field holding either the value or "IS_ALREADY" once a read came back empty. The second is
 * a copy persisted under a PrefsUtils key, which later calls return first. The MAC, Android ID and
 * serial paths check an AiolosConfig allow flag before touching any cache. AAID, OAID and VAID
 * come from AiolosConfig or the setters and are persisted the first time they are non-empty, while
 * getDeviceFingerprint and getHeaderId combine the cached MAC with other stored values.
 */
package com.jalnoren.aiolos.util;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.jalnoren.aiolos.AiolosConfig;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息工具类，提供 UUID、MAC、AAID 等标识的读取、缓存和生成。
 */
public class DeviceInfo {

    /** MAC 地址缓存，"IS_ALREADY" 表示已尝试但未获取到。 */
    private static String macCache = "";

    /** 序列号缓存，"IS_ALREADY" 表示已尝试但未获取到。 */
    private static String serialCache = "";

    /** Android ID 缓存，"IS_ALREADY" 表示已尝试但未获取到。 */
    private static String androidIdCache = "";

    /**
     * 缓存屏幕尺寸（宽/高取大取小）。
     *
     * @param context 上下文
     */
    public static void cacheScreenSize(Context context) {
        int realHeight = 0;
        int realWidth = 0;
        // From API 17, getRealMetrics reports the full display including the system bars. Older
        // versions fall back to getSize, which can leave out areas such as the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getRealMetrics(metrics);
            realHeight = metrics.heightPixels;
            realWidth = metrics.widthPixels;
        } else {
            Point screenSize = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getSize(screenSize);
            realHeight = screenSize.y;
            realWidth = screenSize.x;
        }
        // Storing the larger and smaller side makes the result independent of orientation:
        // 1080x2340 in portrait and 2340x1080 in landscape both give max "2340" and min "1080".
        AiolosConfig.screenMaxSide = "" + Math.max(realWidth, realHeight);
        AiolosConfig.screenMinSide = "" + Math.min(realWidth, realHeight);
    }

    /**
     * 获取设备品牌 + 型号，格式为"品牌_型号"。
     *
     * @return "品牌_型号" 字符串
     */
    public static String getBrandModel() {
        // Spaces in the brand or model are kept here; getDeviceFingerprint strips them from its
        // own copy.
        return Build.BRAND + "_" + Build.MODEL;
    }

    /**
     * 获取屏幕尺寸类型: 1=普通屏,2=大屏。
     *
     * @param context 上下文
     * @return "1"=普通屏, "2"=大屏
     */
    public static String getScreenSizeType(Context context) {
        return isLargeScreen(context) ? "2" : "1";
    }

    /**
     * 判断是否为大屏幕设备（通过屏幕布局判断）。
     *
     * @param context 上下文
     * @return true 表示大屏幕
     */
    private static boolean isLargeScreen(Context context) {
        // XLARGE lies above LARGE, so both count as large.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 生成随机 UUID（去除连字符）。
     *
     * @return 32 位无连字符的 UUID 字符串
     */
    public static String generateUuid() {
        // The standard 36-character UUID form holds four hyphens, so removing them leaves 32 hex
        // digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 设备唯一性标识，由缓存标识 + MAC + 品牌型号组合而成。
     *
     * @return 唯一标识字符串
     */
    public static String getDeviceFingerprint() {
        String brandModel = getBrandModel();
        String macAddress = getCachedMac();
        String identifier = getCachedIdentifier();
        // An empty MAC is replaced by the text "null" and persisted under "m". getCachedMac only
        // reads afresh when "m" is empty, so this placeholder stops any later live MAC read
        // through getCachedMac.
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = "null";
            PrefsUtils.setString("m", "null");
        }
        // A missing identifier is stored as "-1". getCachedIdentifier turns "-1" back into "", so
        // every call ends up using "-1" and writing it again.
        if (TextUtils.isEmpty(identifier)) {
            identifier = "-1";
            PrefsUtils.setString("i", "-1");
        }
        // Example: identifier "-1", MAC "null" and brand model "Brand_Model X" give
        // "-1_null_Brand_ModelX".
        return identifier + "_" + macAddress + "_" + brandModel.replace(" ", "");
    }

    /**
     * 获取缓存的 MAC 地址，缓存为空时重新读取并保存。
     *
     * @return MAC 地址字符串
     */
    public static String getCachedMac() {
        // Only an empty stored value triggers a live read, and an empty result is not persisted.
        // The in-memory sentinel inside getMacAddress still keeps the interfaces from being
        // rescanned in this process.
        String cachedMac = PrefsUtils.getString("m", "");
        if (TextUtils.isEmpty(cachedMac)) {
            try {
                cachedMac = getMacAddress();
                if (!TextUtils.isEmpty(cachedMac)) {
                    PrefsUtils.setString("m", cachedMac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedMac;
    }

    /**
     * 获取缓存的标识，值为 "-1" 时返回空字符串。
     *
     * @return 标识字符串
     */
    public static String getCachedIdentifier() {
        String cachedIdentifier = PrefsUtils.getString("i", "");
        // "-1" is the placeholder written by getDeviceFingerprint, so it is reported as no
        // identifier.
        if ("-1".equals(cachedIdentifier)) {
            return "";
        }
        return cachedIdentifier;
    }

    /**
     * 读取设备 MAC 地址（wlan0 接口）。
     *
     * @return MAC 地址，获取失败返回空字符串
     */
    public static String getMacAddress() {
        try {
            // 不允许采集 MAC 时返回空字符串
            if (!AiolosConfig.getInstance().isAllowToCollectMac()) {
                return "";
            }
            // 已尝试过读取则直接使用缓存结果
            if (!TextUtils.isEmpty(macCache)) {
                // "IS_ALREADY" marks an earlier scan that found nothing, so it maps to "" without
                // scanning again.
                if (TextUtils.equals("IS_ALREADY", macCache)) {
                    return "";
                }
                return macCache;
            }
            Logger.debug("===getMacAddress===");
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Every interface is visited, but only one named wlan0 with a non-empty hardware
            // address sets macCache.
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                String interfaceName = networkInterface.getName();
                if ("wlan0".equals(interfaceName)) {
                    byte[] mac = networkInterface.getHardwareAddress();
                    if (mac == null || mac.length == 0) {
                        continue;
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte b : mac) {
                        // %02X renders each byte as two uppercase hex digits, with negative bytes
                        // shown as their unsigned value. Six bytes therefore give 17 characters
                        // once the trailing colon is removed below.
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    macCache = buf.toString();
                }
            }
            if (!TextUtils.isEmpty(macCache)) {
                return macCache;
            }
            // This line is reached only when no wlan0 address was found. The sentinel makes later
            // calls in this process return "" at once.
            macCache = "IS_ALREADY";
        } catch (SocketException e) {
            // sneakyThrow raises the checked SocketException without a throws clause; getCachedMac
            // and getHeaderId catch it as Exception.
            throw sneakyThrow(e);
        }
        return "";
    }

    /**
     * 获取缓存的 AAID，缓存为空时从配置读取并保存。
     *
     * @return AAID 字符串
     */
    public static String getAaid() {
        // A persisted value wins, and AiolosConfig is asked only when nothing is stored. Only a
        // non-empty answer is saved, so an empty one is asked again on the next call. getOaid and
        // getVaid follow the same pattern.
        String aaid = PrefsUtils.getString("aaid", "");
        if (!TextUtils.isEmpty(aaid)) {
            return aaid;
        }
        aaid = AiolosConfig.getInstance().getAaid();
        if (!TextUtils.isEmpty(aaid)) {
            PrefsUtils.setString("aaid", aaid);
        }
        return aaid;
    }

    /**
     * 获取 HTTP 请求头中使用的设备标识，优先使用缓存，缓存为空时重新读取并保存。
     *
     * @return 设备标识字符串
     */
    public static String getHeaderId() {
        // The header id is taken from its own stored key, falling back to the cached MAC.
        String headerId = PrefsUtils.getString("aiolos_m_header", "");
        if (TextUtils.isEmpty(headerId)) {
            headerId = getCachedMac();
        }
        // "null" is the MAC placeholder written by getDeviceFingerprint, so it counts as missing.
        // A live read is then tried, and its result is stored only if non-empty.
        if (TextUtils.isEmpty(headerId) || TextUtils.equals("null", headerId)) {
            try {
                headerId = getMacAddress();
                if (!TextUtils.isEmpty(headerId)) {
                    PrefsUtils.setString("aiolos_m_header", headerId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A usable value from either source is written back, so "aiolos_m_header" keeps it
            // even if the "m" key later changes.
            PrefsUtils.setString("aiolos_m_header", headerId);
        }
        return headerId;
    }

    /**
     * 获取 Android ID，缓存为空时重新读取并保存。
     *
     * @param context 上下文
     * @return Android ID 字符串
     */
    public static String getAndroidId(Context context) {
        // 不允许采集 Android ID 时返回空字符串
        if (!AiolosConfig.getInstance().isAllowToCollectAndroidId()) {
            return "";
        }
        // A non-empty static cache returns at once; "IS_ALREADY" means an earlier system read
        // found nothing.
        if (!TextUtils.isEmpty(androidIdCache)) {
            if (TextUtils.equals("IS_ALREADY", androidIdCache)) {
                return "";
            }
            return androidIdCache;
        }
        // The persisted copy is loaded into the static cache first, so the system is queried only
        // when both are empty.
        androidIdCache = PrefsUtils.getString("android_id", "");
        try {
            // androidIdCache从缓存获取，如果为空
            if (TextUtils.isEmpty(androidIdCache)) {
                androidIdCache = readAndroidId(context);
                if (!TextUtils.isEmpty(androidIdCache)) {
                    PrefsUtils.setString("android_id", androidIdCache);
                } else {
                    // An empty system read sets the sentinel so later calls skip the system query
                    // within this process.
                    androidIdCache = "IS_ALREADY";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidIdCache;
    }

    /**
     * 获取缓存的 OAID，缓存为空时从配置读取并保存。
     *
     * @return OAID 字符串
     */
    public static String getOaid() {
        String oaid = PrefsUtils.getString("oaid", "");
        if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        }
        oaid = AiolosConfig.getInstance().getOaid();
        if (!TextUtils.isEmpty(oaid)) {
            PrefsUtils.setString("oaid", oaid);
        }
        return oaid;
    }

    /**
     * 获取已保存的 App Set ID。
     *
     * @return App Set ID 字符串
     */
    public static String getAppSetId() {
        // Nothing is read from the system here; the value is only what setAppSetId stored.
        return PrefsUtils.getString("app_set_id", "");
    }

    /**
     * PrefsUtils.setString ignores null or empty values, so these setters cannot clear a stored id
     * by passing "".
     */
    public static void setAaid(String aaid) {
        PrefsUtils.setString("aaid", aaid);
    }

    public static void setAppSetId(String id) {
        PrefsUtils.setString("app_set_id", id);
    }

    public static void setOaid(String oaid) {
        PrefsUtils.setString("oaid", oaid);
    }

    public static void setVaid(String vaid) {
        PrefsUtils.setString("vaid", vaid);
    }

    public static String getLocale() {
        // Language and country are joined by a hyphen, for example "zh-CN". A locale without a
        // country yields a trailing hyphen, such as "en-".
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    /**
     * 获取当前可用内存（最大内存 - 已分配内存 + 空闲内存），单位字节。
     *
     * @return 可用内存字节数
     */
    public static float getAvailableMemory() {
        float maxMemory = Runtime.getRuntime().maxMemory();
        float totalMemory = Runtime.getRuntime().totalMemory();
        float freeMemory = Runtime.getRuntime().freeMemory();
        // This is the heap still obtainable: maxMemory is the ceiling, totalMemory is what is
        // reserved, and freeMemory is unused within it. Example: max 256 MB, total 64 MB and free
        // 16 MB give 208 MB, returned in bytes.
        float availableMemory = maxMemory - totalMemory + freeMemory;
        // The breakdown in MB is logged only in the test environment.
        if (AiolosConfig.isTestEnvironment) {
            Logger.debug("【内存信息】" + ":maxMemory " + (maxMemory / (1024 * 1024)) + " totalMemory " + (totalMemory / (1024 * 1024)) + " freeMemory " + (freeMemory / (1024 * 1024)) + " FreeMemory " + (availableMemory / (1024 * 1024)));
        }
        return availableMemory;
    }

    /**
     * 通过系统 API 读取 Android ID。
     *
     * @param context 上下文
     * @return Android ID 字符串
     */
    public static String readAndroidId(Context context) {
        Logger.debug("===getAndroidId===");
        // A null context returns "" before any system call.
        if (context == null) {
            return "";
        }
        try {
            String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                return androidId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取缓存的序列号，缓存为空时重新读取并保存。
     *
     * @param context 上下文
     * @return 序列号字符串
     */
    public static String getSerialId(Context context) {
        // Caching works as in getCachedMac: the persisted "serial_id" comes first, a live read
        // happens only when it is empty, and only a non-empty result is saved.
        String serialId = PrefsUtils.getString("serial_id", "");
        if (TextUtils.isEmpty(serialId)) {
            try {
                serialId = getSerialNumber(context);
                if (!TextUtils.isEmpty(serialId)) {
                    PrefsUtils.setString("serial_id", serialId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return serialId;
    }

    /**
     * 获取设备序列号，Android 10+ 返回空，Android 8.0+ 且有权限时用 Build.getSerial()。
     *
     * @param context 上下文
     * @return 序列号字符串
     */
    public static String getSerialNumber(Context context) {
        // 不允许采集序列号时返回空字符串
        if (!AiolosConfig.getInstance().isAllowToCollectSerial()) {
            return "";
        }
        // Android 10 及以上直接返回空字符串
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The version check comes before the static cache, so on API 29 and above no cached or
            // live serial is ever returned.
            return "";
        }
        if (!TextUtils.isEmpty(serialCache)) {
            if (TextUtils.equals("IS_ALREADY", serialCache)) {
                return "";
            }
            return serialCache;
        }
        Logger.debug("===getSerial===");
        try {
            // Android 8.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PermissionChecker.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                serialCache = Build.getSerial();
            } else {
                serialCache = Build.SERIAL;
            }
            // Build.UNKNOWN is treated like an empty value and recorded as a failed read.
            if (TextUtils.equals(Build.UNKNOWN, serialCache) || TextUtils.isEmpty(serialCache)) {
                serialCache = "IS_ALREADY";
                return "";
            }
            return serialCache;
        } catch (Exception e) {
            e.printStackTrace();
            // A failing read, for example a SecurityException, is also remembered as failed, so it
            // is not retried in this process.
            serialCache = "IS_ALREADY";
        }
        return "";
    }

    /**
     * 获取缓存的 VAID，缓存为空时从配置读取并保存。
     *
     * @return VAID 字符串
     */
    public static String getVaid() {
        String vaid = PrefsUtils.getString("vaid", "");
        if (!TextUtils.isEmpty(vaid)) {
            return vaid;
        }
        vaid = AiolosConfig.getInstance().getVaid();
        if (!TextUtils.isEmpty(vaid)) {
            PrefsUtils.setString("vaid", vaid);
        }
        return vaid;
    }

    /**
     * 不声明地抛出受检异常。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast to T unchecked, so the original checked exception is thrown
        // as it is. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
