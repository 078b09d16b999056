/*
 * Decides when to send a device init report rather than a plain device report, and holds lazily
 * created reporters for device info, device init, login state, push tokens and user tags. init
 * runs once: it starts the flow at once when cached data or the channel's identifier exists,
 * otherwise after a 3 or 8 second delay. setMsaData and setAppSetId can start the flow sooner, and
 * the started flag in startInit lets only the first caller run reportInit. needInitReport compares
 * calendar-day strings of the registration time, today and the last init report kept in
 * preferences. Promote info set before onAppCreate waits in promoteInfoJson until
 * applyPendingPromote writes it to preferences; later calls write it directly.
 */
package com.jalnoren.aiolos.collect;

import android.content.Context;
import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.interfaces.ResultCallback;
import com.jalnoren.aiolos.interfaces.SessionListener;
import com.jalnoren.aiolos.interfaces.DelayedTask;
import com.jalnoren.aiolos.pojo.PromoteInfoBean;
import com.jalnoren.aiolos.pojo.UserActiveBean;
import com.jalnoren.aiolos.action.DeviceInitReporter;
import com.jalnoren.aiolos.action.DeviceReportImpl;
import com.jalnoren.aiolos.action.LoginActionImpl;
import com.jalnoren.aiolos.action.PushTokenActionImpl;
import com.jalnoren.aiolos.action.UserTagActionImpl;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.DateUtil;
import com.jalnoren.aiolos.util.DeviceInfo;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.NetworkUtil;
import com.jalnoren.aiolos.util.PrefsUtils;
import com.jalnoren.aiolos.util.Threads;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * PromoteReporter - 推广报告器
 * <p>
 * 负责设备初始化相关上报与推广信息：
 * <ul>
 * <li>设备初始化上报或设备信息上报</li>
 * <li>登录状态、令牌、用户标签等上报实现的获取</li>
 * <li>Msa、appSetId等标识的设置</li>
 * <li>华为分包推广信息的缓存与保存</li>
 * </ul>
 */
public class PromoteReporter {

    /** 单例实例 */
    private static PromoteReporter instance = new PromoteReporter();

    /** 用户时长统计 */
    private UserActiveTracker userActiveTracker;
    /** 设备信息上报实现 */
    private DeviceReportImpl deviceReporter;
    /** 登录状态上报实现 */
    private LoginActionImpl loginReporter;
    /** 推送令牌上报实现 */
    private PushTokenActionImpl pushTokenReporter;
    /** 用户标签上报实现 */
    private UserTagActionImpl userTagReporter;
    /** 设备初始化上报实现 */
    private DeviceInitReporter deviceInitReporter;
    /** 是否已启动报告流程 */
    private boolean started = false;

    /** 是否已调用init */
    private boolean onCreateCalled;

    /** 是否已调用onAppCreate */
    private boolean sdkInited;
    /** 缓存的推广信息JSON */
    private String promoteInfoJson;

    /**
     * The static field starts with an eagerly created instance that getInstance returns.
     */
    private PromoteReporter() {
    }

    /**
     * 判断是否需要设备初始化上报
     * <ul>
     * <li>本地存储无数据：需要</li>
     * <li>无注册时间：需要</li>
     * <li>注册日期是今天：需要</li>
     * <li>无上次上报时间，或上次上报不是今天：需要</li>
     * </ul>
     *
     * @return true表示需要初始化上报，false表示仅上报设备信息
     */
    private boolean needInitReport() {
        // No cached init data means no registration was ever stored, so a full init report is
        // needed.
        String data = LocalStore.getInstance().getCacheData();
        if (TextUtils.isEmpty(data)) {
            return true;
        }

        // The registration time is cached in preferences; on first use it is parsed from the
        // "deviceRegister" entry of the cached JSON and stored, so later calls skip the Gson
        // parse. A non-numeric value makes Long.parseLong throw, and the exception propagates to
        // the caller.
        long saveTime = PrefsUtils.getLong("AIOLOS_DEVICE_INIT_DATA_SAVE", 0);
        if (saveTime == 0) {
            Map<String, String> dataMap = new Gson().fromJson(data, new TypeToken<Map<String, String>>() {
            }.getType());
            if (dataMap != null && dataMap.containsKey("deviceRegister")) {
                String deviceRegister = dataMap.get("deviceRegister");
                if (deviceRegister != null) {
                    saveTime = Long.parseLong(deviceRegister);
                    PrefsUtils.setLong("AIOLOS_DEVICE_INIT_DATA_SAVE", saveTime);
                }
            }
        }
        if (saveTime == 0) {
            return true;
        }
        long currentTime = System.currentTimeMillis();
        String currentDay = DateUtil.formatDay(currentTime);
        String saveDay = DateUtil.formatDay(saveTime);
        // A device registered today gets an init report on every call that day.
        if (TextUtils.equals(currentDay, saveDay)) {
            return true;
        }
        // Otherwise an init report is needed only when the stored last report falls on an earlier
        // day; e.g. a last report yesterday gives true and one earlier today gives false.
        long lastUpload = PrefsUtils.getLong("AIOLOS_DEVICE_INIT_LAST_REPORT", 0);

        if (lastUpload == 0) {
            return true;
        }
        String dayStr = DateUtil.formatDay(lastUpload);
        return !TextUtils.equals(dayStr, currentDay);
    }

    /**
     * 判断是否有初始化标识
     * <ul>
     * <li>特殊渠道：检查appSetId是否存在</li>
     * <li>普通渠道：检查Oaid是否存在</li>
     * </ul>
     *
     * @return true如果有初始化标识
     */
    private boolean hasIdentifier() {
        boolean hasId;
        // These are the values setAppSetId and setMsaData write, so once either arrives before
        // init, init skips the delay.
        if (AppInfo.isSpecialChannel()) {
            hasId = !TextUtils.isEmpty(AiolosConfig.appSetId);
        } else {
            hasId = !TextUtils.isEmpty(AiolosConfig.oaid);
        }
        return hasId;
    }

    /**
     * 处理缓存的推广信息
     * <p>如果有缓存的推广信息：华为分包信息已设置则清空缓存，否则保存到本地存储</p>
     */
    private void applyPendingPromote() {
        if (!TextUtils.isEmpty(promoteInfoJson)) {
            Logger.log("【TJINIT】:未初始化sdk时先设置华为参数");
            // When the flag is already set, the pending JSON is dropped without being saved.
            if (isHuaweiPromoteSet()) {
                Logger.log("【TJINIT】:已经设置华为分包数据");
                promoteInfoJson = "";
            } else {
                saveHuaweiPromote(promoteInfoJson);
            }
        }
    }

    /**
     * 保存华为推广信息到本地存储
     *
     * @param json 华为推广信息JSON字符串
     */
    private void saveHuaweiPromote(String json) {
        Logger.log("【TJINIT】:华为分包数据:" + json);
        // This only stores the JSON; the already-set flag changes only through
        // markHuaweiPromoteSet.
        PrefsUtils.setString("HUAWEI_PROMOTE_INFO", json);
    }

    /**
     * 启动初始化流程（仅一次）：创建推广会话并执行初始化报告
     */
    private void startInit() {
        // The delayed task in init, setMsaData and setAppSetId can each call this; only the first
        // creates a session and reports.
        if (started) {
            return;
        }
        started = true;
        getUserActiveTracker().createSession();
        reportInit();
    }

    /**
     * 获取推广报告器单例实例
     *
     * @return 推广报告器实例
     */
    public static synchronized PromoteReporter getInstance() {
        if (null == instance) {
            instance = new PromoteReporter();
        }
        return instance;
    }

    /**
     * 执行初始化报告
     * <p>
     * 允许初始化时：需要初始化上报则执行设备初始化上报，否则仅上报设备信息
     */
    private void reportInit() {
        // With init disabled, neither a device init report nor a device report is sent from this
        // method.
        if (!AiolosConfig.getInstance().isEnableToInit()) {
            return;
        }
        if (needInitReport()) {
            Logger.log("【TJINIT】:进行初始化报道");
            // The active-user bean from the shared tracker is what the device init reporter sends.
            UserActiveBean bean = getUserActiveTracker().getActiveBean();
            getDeviceInitReporter().report(bean);
        } else {
            Logger.log("【TJINIT】:进行设备报道");
            getDeviceReporter().report();
        }
    }

    /**
     * 判断华为推广数据是否已经设置过
     *
     * @return true 表示已经设置过
     */
    public boolean isHuaweiPromoteSet() {
        // Reads the flag through the app context, defaulting to false when it was never written.
        return PrefsUtils.getBooleanIn(AppInfo.getContext(), "IS_ALREADY_SET_HUAWEI_PROMOTE_INFO", false);
    }

    /**
     * 初始化流程（仅执行一次）
     * <ul>
     * <li>无缓存数据且缺少必要标识：延迟启动（特殊渠道8秒，普通渠道3秒）</li>
     * <li>否则立即启动</li>
     * </ul>
     */
    public void init() {
        // onCreateCalled also tells setMsaData whether it may start the flow.
        if (onCreateCalled) {
            return;
        }
        onCreateCalled = true;
        String cache = LocalStore.getInstance().getCacheData();
        // The delay applies only when the cache is empty and the identifier is missing; e.g. a
        // first launch with Oaid already set starts at once.
        if (TextUtils.isEmpty(cache) && !hasIdentifier()) {
            Logger.log("【TJINIT】:无缓存数据或者必要数据为空，等待必要数据");
            long waitTime = 3000;
            if (AppInfo.isSpecialChannel()) {
                waitTime = 8000;
            }
            // If setMsaData or setAppSetId started the flow during the wait, the delayed startInit
            // returns without effect.
            Threads.postDelayed(new DelayedTask() {
                @Override
                public void run() {
                    startInit();
                }
            }, waitTime);
        } else {
            Logger.log("【TJINIT】:本地有数据，直接进行初始化报道");
            startInit();
        }
    }

    /**
     * 在本地存储中标记华为推广数据已设置
     */
    public void markHuaweiPromoteSet() {
        PrefsUtils.setBooleanIn(AppInfo.getContext(), "IS_ALREADY_SET_HUAWEI_PROMOTE_INFO", true);
    }

    /**
     * 应用创建时调用：标记已创建，并处理缓存的推广信息
     */
    public void onAppCreate() {
        // Once sdkInited is true, setPromoteInfo saves directly instead of caching.
        sdkInited = true;
        applyPendingPromote();
    }

    /**
     * 获取用户时长统计（延迟创建）
     *
     * @return 用户时长统计
     */
    public UserActiveTracker getUserActiveTracker() {
        if (userActiveTracker == null) {
            userActiveTracker = new UserActiveTracker();
        }
        return userActiveTracker;
    }

    /**
     * 获取设备信息上报实现（延迟创建，创建时设置用户时长统计为回调）
     *
     * @return 设备信息上报实现
     */
    public DeviceReportImpl getDeviceReporter() {
        if (deviceReporter == null) {
            deviceReporter = new DeviceReportImpl();
            // The shared tracker becomes the device reporter's callback, so device reports feed
            // the same tracker that startInit and onResume use.
            deviceReporter.setCallback(getUserActiveTracker());
        }
        return deviceReporter;
    }

    /**
     * 获取登录状态上报实现（延迟创建）
     *
     * @return 登录状态上报实现
     */
    public LoginActionImpl getLoginReporter() {
        if (loginReporter == null) {
            loginReporter = new LoginActionImpl();
        }
        return loginReporter;
    }

    /**
     * 获取推送令牌上报实现（延迟创建）
     *
     * @return 推送令牌上报实现
     */
    public PushTokenActionImpl getPushTokenReporter() {
        if (pushTokenReporter == null) {
            pushTokenReporter = new PushTokenActionImpl();
        }
        return pushTokenReporter;
    }

    /**
     * 获取用户标签上报实现（延迟创建）
     *
     * @return 用户标签上报实现
     */
    public UserTagActionImpl getUserTagReporter() {
        if (userTagReporter == null) {
            userTagReporter = new UserTagActionImpl();
        }
        return userTagReporter;
    }

    /**
     * 获取设备初始化上报实现（延迟创建）
     *
     * @return 设备初始化上报实现
     */
    public DeviceInitReporter getDeviceInitReporter() {
        if (deviceInitReporter == null) {
            deviceInitReporter = new DeviceInitReporter();
        }
        return deviceInitReporter;
    }

    /**
     * 获取广告标签
     *
     * @return 包含广告SDK元数据时返回"ad"，否则返回空字符串
     */
    public String getAdTag() {
        // The ad tag depends only on whether the app's metadata declares the ad SDK.
        if (AppInfo.hasAdSdkMetaData(AppInfo.getContext())) {
            return "ad";
        }
        return "";
    }

    /**
     * 应用生命周期恢复上报
     * <ul>
     * <li>进入前台：创建新的推广会话</li>
     * <li>时长大于阈值：执行初始化报告</li>
     * <li>否则：仅上报设备信息</li>
     * </ul>
     *
     * @param visible  是否切换到前台
     * @param duration 时长
     */
    public void onResume(boolean visible, long duration) {
        if (visible) {
            getUserActiveTracker().createSession();
        }
        // The duration is compared with AppInfo.getRequestTimeout(); e.g. with a threshold of
        // 30000, a duration of 45000 goes to reportInit. The else branch sends a device report
        // without checking isEnableToInit.
        long threshold = AppInfo.getRequestTimeout();
        if (duration > threshold) {
            reportInit();
        } else {
            getDeviceReporter().report();
        }
    }

    /**
     * 接收Gaid并记录日志
     *
     * @param gaid Google Advertising ID
     */
    public void onGaidReceived(String gaid) {
        // The value is only logged and is not stored.
        Logger.log("【TJINIT】:获取Gaid数据,gaid=" + gaid);
    }

    /**
     * 记录在前台的时长
     *
     * @param foregroundDuration 在前台的时长（单位：秒）
     */
    public void setForegroundTime(long foregroundDuration) {
        // 必须大于等于 1 秒，且不超过 6 小时（21600 秒）
        if (foregroundDuration >= 1 && foregroundDuration <= 60 * 60 * 6) {
            // A valid duration goes to the shared tracker; e.g. 0 or 21601 takes the log branch
            // and nothing is recorded.
            getUserActiveTracker().recordDuration(foregroundDuration);
        } else {
            Logger.log("【TJINIT】:在前台时间小于1s获大于6小时，属于无效数据，不执行设备报道");
        }
    }

    /**
     * 记录在前台的时长，并在完成后回调；时长无效时直接回调
     *
     * @param foregroundDuration 在前台的时长（单位：秒）
     * @param callback            完成后的回调，可为 null
     */
    public void setForegroundTimeWithCallback(long foregroundDuration, ResultCallback callback) {
        if (foregroundDuration >= 1 && foregroundDuration <= 60 * 60 * 6) {
            // The listener is set on the shared tracker before recordDuration, so completion of
            // this recording calls the caller back.
            getUserActiveTracker().setListener(new SessionListener() {
                @Override
                public void onComplete() {
                    if (null != callback) {
                        callback.onFinish(PromoteReporter.class.getSimpleName());
                    }
                }
            });
            getUserActiveTracker().recordDuration(foregroundDuration);
        } else {
            Logger.log("【TJINIT】:在前台时间小于1s获大于6小时，属于无效数据，直接退出");
            // An invalid duration still calls back, so a caller waiting on completion is not left
            // waiting.
            if (null != callback) {
                callback.onFinish(PromoteReporter.class.getSimpleName());
            }
        }
    }

    /**
     * 上报登录状态
     */
    public void reportActive(long accountId, String loginSignature, int vipType,
                             long vipStartTime, long vipEndTime) {
        // Delegates all five values unchanged to the lazily created login reporter.
        getLoginReporter().reportLoginState(accountId, loginSignature, vipType,
                vipStartTime, vipEndTime);
    }

    /**
     * 上报推送令牌，网络不可用时跳过
     *
     * @param token     推送令牌
     * @param tokenType 推送令牌类型
     */
    public void reportEvent(String token, int tokenType) {
        // Offline tokens are dropped here, not queued.
        if (!NetworkUtil.isNetworkAvailable(AppInfo.getContext())) {
            return;
        }
        getPushTokenReporter().uploadToken(token, tokenType);
    }

    /**
     * 同步用户标签，网络不可用时跳过
     *
     * @param accountId      账号ID
     * @param loginSignature 登录签名
     * @param tagMap         标签映射表
     */
    public void reportEventMap(long accountId, String loginSignature, Map<String, String> tagMap) {
        // As with push tokens, tag updates made while offline are dropped.
        if (!NetworkUtil.isNetworkAvailable(AppInfo.getContext())) {
            return;
        }
        getUserTagReporter().updateUserTag(accountId, loginSignature, tagMap);
    }

    /**
     * 设置MSA数据（Oaid/Aaid/Vaid）
     * <p>
     * 特殊渠道忽略；已调用init时启动初始化流程
     *
     * @param context 上下文
     * @param oaid    Oaid标识
     * @param aaid    Aaid标识
     * @param vaid    Vaid标识
     */
    public void setMsaData(Context context, String oaid, String aaid, String vaid) {
        if (context == null) {
            return;
        }
        // The special channel uses appSetId instead, so Msa values are ignored there.
        if (AppInfo.isSpecialChannel()) {
            return;
        }
        Logger.log("【TJINIT】:外部主动设置Msa数据,oaid=" + oaid);

        // hasIdentifier and buildDevInfo read AiolosConfig.oaid, so this write affects both the
        // init delay and later uploads.
        AiolosConfig.oaid = oaid;
        AiolosConfig.aaid = aaid;
        AiolosConfig.vaid = vaid;


        DeviceInfo.setOaid(oaid);
        DeviceInfo.setAaid(aaid);
        DeviceInfo.setVaid(vaid);
        // Before init has run, the values are only stored; init then sees them through
        // hasIdentifier and starts without the delay.
        if (onCreateCalled) {
            Logger.log("【TJINIT】:已经在OnCreate进行初始化");
            startInit();
        } else {
            Logger.log("【TJINIT】:未在OnCreate进行初始化");
        }
    }

    /**
     * 设置AppSetId并启动初始化流程
     *
     * @param appSetId AppSet标识
     */
    public void setAppSetId(String appSetId) {
        Logger.log("【TJINIT】:获取appSetId数据,appSetId=" + appSetId);
        AiolosConfig.appSetId = appSetId;
        DeviceInfo.setAppSetId(appSetId);
        // Unlike setMsaData, this starts the flow in any channel, even when init has not run.
        startInit();
    }

    /**
     * 设置华为推广信息
     * <ul>
     * <li>已调用onAppCreate且已设置过：跳过</li>
     * <li>未调用onAppCreate：缓存推广信息</li>
     * <li>已调用onAppCreate：立即保存</li>
     * </ul>
     *
     * @param virtualChannel      虚拟渠道
     * @param clickTime           点击时间
     * @param installCompleteTime 安装完成时间
     */
    public void setPromoteInfo(final String virtualChannel, final String clickTime, final String installCompleteTime) {
        // The duplicate check applies only after onAppCreate; before that, each call overwrites
        // promoteInfoJson, so the last call wins.
        if (sdkInited && isHuaweiPromoteSet()) {
            Logger.log("【TJINIT】:已经设置华为分包数据");
            return;
        }
        PromoteInfoBean promoteInfo = new PromoteInfoBean();
        promoteInfo.setVirtualChannel(virtualChannel);
        promoteInfo.setClickTime(clickTime);
        promoteInfo.setInstallCompleteTime(installCompleteTime);
        String json = new Gson().toJson(promoteInfo);
        // Before onAppCreate the JSON is only held in memory until applyPendingPromote saves it.
        if (!sdkInited) {
            promoteInfoJson = json;
        } else {
            saveHuaweiPromote(json);
        }
    }
}
