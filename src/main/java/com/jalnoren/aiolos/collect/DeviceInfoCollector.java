/*
 * Builds a DevBean that describes the device for event uploads. It combines Build fields, the
 * display size, the locale and values held in AiolosConfig. buildDevInfo does all the work,
 * calling getResolution, which reads the default display through the WindowManager and puts the
 * longer side first so portrait and landscape give the same string. The MAC, Android ID, Oaid and
 * empty bitmap id setters run only outside the special channel.
 */
package com.jalnoren.aiolos.collect;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.pojo.DevBean;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.DeviceInfo;

/**
 * DeviceInfoCollector - 设备信息收集器
 * <p>
 * 从系统和应用配置中采集设备信息并构建DevBean：
 * <ul>
 * <li>品牌、型号、分辨率、系统版本、语言</li>
 * <li>Devid、Bid、DevType、SystemType</li>
 * <li>非特殊渠道：MAC地址、Android ID、Oaid</li>
 * </ul>
 */
public class DeviceInfoCollector {

    /** 单例实例 */
    private static final DeviceInfoCollector instance = new DeviceInfoCollector();

    /**
     * 私有构造函数
     */
    private DeviceInfoCollector() {
    }

    /**
     * Empty body, so calling it changes nothing about what buildDevInfo produces.
     */
    public void init() {
    }

    /**
     * 获取设备信息收集器单例实例
     *
     * @return DeviceInfoCollector单例
     */
    public static synchronized DeviceInfoCollector getInstance() {
        return instance;
    }

    /**
     * 获取屏幕分辨率
     * <p>
     * Context不存在时返回空字符串；较大的边在前，格式为"长x短"
     *
     * @return 屏幕分辨率字符串
     */
    private String getResolution() {
        // Without this check, getSystemService would be called on a null Context and buildDevInfo
        // would throw before any field is set.
        if (AppInfo.getContext() == null) {
            return "";
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) AppInfo.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Swapping puts the longer side first, e.g. a portrait reading of 1080 wide by 2340 high
        // becomes "2340x1080", the same string a landscape reading of that screen gives.
        if (width < height) {
            int temp = width;
            width = height;
            height = temp;
        }
        return "" + width + "x" + height;
    }

    /**
     * 构建设备信息对象
     * <p>
     * 非特殊渠道时额外填写MAC地址、Android ID和Oaid
     *
     * @return 构建好的DevBean设备信息对象
     */
    public DevBean buildDevInfo() {
        // Brand and model are joined with an underscore, e.g. BRAND "acme" and MODEL "X1" give
        // "acme_X1".
        String brand = Build.BRAND + "_" + Build.MODEL;
        String systemType = AiolosConfig.systemType;
        String sysVersion = Build.VERSION.RELEASE;
        String resolution = getResolution();
        String language = DeviceInfo.getLocale();

        DevBean bean = new DevBean();
        bean.setDevid(AiolosConfig.deviceId);
        bean.setBid(AiolosConfig.bid);
        bean.setBrand(brand);
        bean.setDevType(AiolosConfig.deviceType);
        bean.setSystemType(systemType);
        bean.setSystemVersion(sysVersion);
        bean.setResolution(resolution);
        bean.setLanguage(language);

        // In the special channel these four setters are skipped, so mac, androidid, oaid and
        // bitmapid keep the values DevBean starts with.
        if (!AppInfo.isSpecialChannel()) {
            String mac = DeviceInfo.getCachedMac();
            String androidId = DeviceInfo.getAndroidId(AppInfo.getContext());
            bean.setBitmapid("");
            bean.setMac(mac);
            bean.setAndroidid(androidId);
            bean.setOaid(AiolosConfig.oaid);
        }
        return bean;
    }
}
