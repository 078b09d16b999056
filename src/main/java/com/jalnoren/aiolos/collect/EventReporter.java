/*
 * Turns app lifecycle callbacks into queued session events and posts the queued event list to the
 * collect endpoint. onPause and onPauseWithCallback fill the SessionEvent, queue it through
 * saveSessionEvent, then call startUpload. startUpload checks the network and init data before
 * upload packs app, device and events into a DataBean and posts it. The shared fields uploading,
 * reportType and callback link the asynchronous HTTP response to finishUpload and notifyFinish.
 * onStart and onStateChanged pay out the stored use duration to the listener and pass the resume
 * on to every registered LifecycleListener.
 */
package com.jalnoren.aiolos.collect;

import android.text.TextUtils;

import com.jalnoren.aiolos.Aiolos;
import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.report.ReportBuilder;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.interfaces.IGetAppLastUseDurationListener;
import com.jalnoren.aiolos.interfaces.LifecycleListener;
import com.jalnoren.aiolos.interfaces.ResultCallback;
import com.jalnoren.aiolos.monitor.ErrorReporter;
import com.jalnoren.aiolos.net.HttpManager;
import com.jalnoren.aiolos.pojo.AppBean;
import com.jalnoren.aiolos.pojo.DataBean;
import com.jalnoren.aiolos.pojo.DevBean;
import com.jalnoren.aiolos.pojo.EventBean;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.NetworkUtil;
import com.jalnoren.aiolos.util.PrefsUtils;
import com.jalnoren.aiolos.util.RequestSigner;
import com.jalnoren.aiolos.util.TimeUtil;
import com.google.gson.Gson;
import com.ralbetec.jalnoren.safe.SafeBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * EventReporter - 事件上报器
 * <p>
 * 负责：
 * <ul>
 * <li>记录会话时长事件并保存到事件队列</li>
 * <li>累计并回调上次使用时长</li>
 * <li>上报一次安全信息（SafeBean）</li>
 * <li>将事件队列与应用、设备信息打包上传</li>
 * <li>管理业务层注册的生命周期监听器</li>
 * </ul>
 */
public class EventReporter {

    /** 启动或回到前台时记录的事件 */
    private static final String EVENT_APP_FIRST_CREATE = "app-83453d9998a24a0f821b456ecb907b78";
    /** 会话时长事件 */
    private static final String EVENT_APP_STOP_DURATION = "app-234e475b42244c488f7b7c6c6a16dc6c";
    /** 安全信息事件，值为SafeBean的JSON */
    private static final String EVENT_SAVE_SDK_INFO = "GC80F37FA_AF24_EE8E_C131_B77CCCB4064B";

    /** 上报类型：暂停 */
    private static final int REPORT_TYPE_PAUSE = 2;
    /** 上报类型：停止，结束后执行回调 */
    private static final int REPORT_TYPE_STOP = 3;

    /** 单例实例 */
    private static final EventReporter instance = new EventReporter();
    /** 生命周期监听器集合，以类名为键 */
    private Map<String, LifecycleListener> listeners = new HashMap<>();
    /** 上传结束回调 */
    private ResultCallback callback;
    /** 会话事件数据 */
    private SessionEvent session;
    /** 上次应用使用时长监听器 */
    private IGetAppLastUseDurationListener lastUseListener;
    /** 是否正在上传数据 */
    private boolean uploading;
    /** 是否已上报过安全信息 */
    private boolean safeInfoReported = false;
    /** 累计使用时长存储键 */
    private String lastUseDurationKey = "aiolos_last_use_duration";
    /** 写入base_u_n标记所需超过的时长 */
    private int LONG_USE_TIME = 10;
    /** 是否启用base_u_n标记 */
    private boolean longUseCheckEnabled;
    /** 当前上报类型 */
    private int reportType;

    /**
     * The only instance is the eager static one that getInstance returns.
     */
    private EventReporter() {
    }

    /**
     * 检查初始化数据
     * <ul>
     * <li>LocalStore中无初始化数据：触发设备初始化上报，返回false</li>
     * <li>有初始化数据：返回是否已有设备ID</li>
     * </ul>
     *
     * @return true表示可以上传事件
     */
    private boolean hasInitData() {
        // Empty cached init data means the device was never initialized, so a pending device init
        // report is requested and false makes startUpload skip upload and only notify finish.
        String devInfo = LocalStore.getInstance().getCacheData();
        if (TextUtils.isEmpty(devInfo)) {
            Logger.log("【事件】:初始化数据不存在");
            PromoteReporter.getInstance().getDeviceInitReporter().reportPending();
            return false;
        }
        Logger.log("【事件】:初始化数据存在");
        // Even with init data present, events are posted only once DeviceIdLogic reports a device
        // id.
        return DeviceIdLogic.getInstance().hasDeviceId();
    }

    /**
     * 完成上传流程
     * <p>
     * 执行回调并重置上传状态
     */
    private void finishUpload() {
        // notifyFinish runs before the flag is cleared and calls the callback only when reportType
        // is the stop type, so a pause upload finishes without a callback.
        notifyFinish(callback);
        uploading = false;
    }

    /**
     * 保存会话事件
     * <p>
     * 将会话数据包装为EventBean（eventType="10"）加入事件队列并刷写
     */
    private void saveSessionEvent() {
        if (session != null) {
            EventBean bean = new EventBean();
            // The event value is the session duration and the extra is the foreground duration,
            // both as decimal strings; e.g. a foreground duration of 120 gives extra "120".
            bean.setEventid(session.getEventId());
            bean.setEventValue("" + session.getDuration());
            bean.setEventSessionid(session.getSessionId());
            bean.setEventExtra("" + session.getForegroundDuration());
            bean.setEventType("10");
            bean.setAppversion(AiolosConfig.appVersion);

            EventLogic.getInstance().addEvent(bean);
            // Flushing right after adding writes the queue out before startUpload reads it through
            // getEvents; a flush failure is only printed and the caller goes on to upload.
            try {
                EventLogic.getInstance().flushCalculatedEvents();
                EventLogic.getInstance().flushEvents();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上传数据
     * <ul>
     * <li>防止重复上传</li>
     * <li>获取待上传的事件集合</li>
     * <li>组装上传数据（包含app、dev、events）并编码后上传</li>
     * <li>成功则清空各类缓存，失败则记录错误</li>
     * </ul>
     */
    private void upload() {
        // A second call while a request is in flight returns at once. The callback and reportType
        // in effect when that request finishes are the ones finishUpload uses; startUpload keeps a
        // stop type while a request is in flight.
        if (uploading) {
            Logger.log("【事件】:正在提交");
            return;
        }
        // Each HTTP callback branch below ends in finishUpload, the only place this flag is
        // cleared.
        uploading = true;
        // A null or empty queue posts nothing and finishes at once.
        List<String> content = EventLogic.getInstance().getEvents();
        if (content != null && content.size() > 0) {
            AppBean app = AppInfoHolder.getInstance().buildAppBean();
            DevBean dev = DeviceInfoCollector.getInstance().buildDevInfo();
            DataBean bean = new DataBean();
            bean.setApp(app);
            bean.setDev(dev);
            bean.setEvents(content);
            // The encoded DataBean is sent as the single form field "data".
            String body = ReportBuilder.encode(AppInfo.getContext(), bean);

            Map<String, String> map = new HashMap<>();
            map.put("data", body);
            String url = RequestSigner.withServerUrl("https://collect.analytics.example/event");
            HttpManager.getInstance().postForm(url, map, new Callback() {
                /**
                 * 网络请求失败：记录错误并结束上传流程
                 */
                @Override
                public void onFailure(Call call, IOException e) {
                    // resetCache is not called on this path, so the queued events are not cleared
                    // by a network failure.
                    ErrorReporter.reportError("1004", e.getMessage());
                    finishUpload();
                }

                /**
                 * 服务器响应处理
                 * <ul>
                 * <li>HTTP错误：记录状态码</li>
                 * <li>status="1"：清空事件及各类缓存</li>
                 * <li>其他状态：记录返回的状态</li>
                 * </ul>
                 */
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            // A non-2xx reply is reported as 1005 with its status code, e.g.
                            // "500", and all caches are kept.
                            ErrorReporter.reportError("1005", String.valueOf(response.code()));
                            finishUpload();
                        } else {
                            // A body without a "status" key makes getString throw a JSONException,
                            // which the catch below reports as 1006.
                            String str = response.body().string();
                            JSONObject object = new JSONObject(str);
                            String status = object.getString("status");
                            // Only status "1" clears the event queue and the module, account,
                            // track, page and user tag caches; any other value, e.g. "0", is
                            // reported as 1007 and leaves them in place.
                            if ("1".equals(status)) {
                                EventLogic.getInstance().resetCache();
                                ModuleTracker.getInstance().clearCache();
                                AccountCache.getInstance().clearCache();
                                TrackLogic.getInstance().clearFile();
                                PageTracker.getInstance().deleteCache();
                                UserTagTracker.getInstance().clearCache();
                                Logger.log("【sdk-aiolos】upload success!");
                                ErrorReporter.reportStatus("成功");
                            } else {
                                ErrorReporter.reportError("1007", String.valueOf(status));
                            }
                            finishUpload();
                        }
                    } catch (Exception e) {
                        ErrorReporter.reportError("1006", e.getMessage());
                        e.printStackTrace();
                        finishUpload();
                    }
                }
            }, "110330");
        } else {
            finishUpload();
        }
    }

    /**
     * 已启用标记且时长超过LONG_USE_TIME时，将base_u_n设为1
     *
     * @param duration 本次前台使用时长
     */
    private void markLongUse(long duration) {

        // The comparison is strict: with LONG_USE_TIME 10, a duration of 10 leaves base_u_n alone
        // and 11 sets it; nothing here resets it.
        if (longUseCheckEnabled && duration > LONG_USE_TIME) {
            PrefsUtils.setString("base_u_n", "1");
        }
    }

    /**
     * 上报上次使用时长
     * <ul>
     * <li>记录EVENT_APP_FIRST_CREATE事件</li>
     * <li>累计时长大于0时回调监听器并清零</li>
     * </ul>
     */
    private void reportLastUseDuration() {
        // The start event is recorded on every call, before the stored duration is checked.
        Aiolos.getInstance().recordEvent(EVENT_APP_FIRST_CREATE);
        // Reads the total that the pause handlers add to; e.g. pauses of 30 and 45 give 75, passed
        // once to the listener and then reset to 0. The reset runs even with no listener set, so
        // that total is dropped.
        long duration = PrefsUtils.getLong(lastUseDurationKey, 0);
        if (duration > 0) {
            if (null != lastUseListener) {
                lastUseListener.receive(duration);
            }
            PrefsUtils.setLong(lastUseDurationKey, 0);
        }
    }

    /**
     * 获取EventReporter单例实例
     *
     * @return EventReporter单例
     */
    public static synchronized EventReporter getInstance() {
        return instance;
    }

    /**
     * 应用启动：上报上次使用时长并通知监听器
     */
    public void onStart() {
        reportLastUseDuration();
        // Start is reported to listeners as a foreground change with duration 0.
        dispatchResume(true, 0);
    }

    /**
     * 开始会话：创建新的SessionEvent
     */
    public void startSession() {
        session = new SessionEvent();
    }

    /**
     * 应用前后台切换
     * <p>
     * 切换到前台时上报上次使用时长，随后通知监听器
     *
     * @param visible  是否切换到前台
     * @param duration 时长
     */
    public void onStateChanged(boolean visible, long duration) {
        // Going to the background only notifies listeners; the stored duration is kept for the
        // next foreground.
        if (visible) {
            reportLastUseDuration();
        }
        dispatchResume(visible, duration);
    }

    /**
     * 记录字符串值
     *
     * @param key   Key
     * @param value Value
     */
    public void putString(String key, String value) {
        ReportBuilder.addPushToken(AppInfo.getContext(), key, value);
    }

    /**
     * 上报安全信息（仅一次），通过EVENT_SAVE_SDK_INFO事件上报SafeBean
     */
    public void reportSafeInfo() {
        if (!safeInfoReported) {
            // The flag is set before the work, so a failure in prepareSafeInfo or serialization is
            // not retried on later pauses.
            safeInfoReported = true;
            try {
                AiolosConfig.prepareSafeInfo();
                SafeBean safeBean = new SafeBean(AiolosConfig.safeValue1, AiolosConfig.safeValue2,
                        AiolosConfig.safeValue3, AiolosConfig.safeValue4, AiolosConfig.safeValue5,
                        AiolosConfig.safeValue6, AiolosConfig.safeValue7,
                        AiolosConfig.safeValue8, AiolosConfig.safeValue9,
                        AiolosConfig.safeValue10, AiolosConfig.safeValue11,
                        AiolosConfig.safeValue12, AiolosConfig.safeValue13, AiolosConfig.safeValue14);
                // The SafeBean serialized by Gson becomes the value of the recorded event.
                String safeJson = new Gson().toJson(safeBean);
                Aiolos.getInstance().recordEvent(EVENT_SAVE_SDK_INFO, safeJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通知所有注册的生命周期监听器
     *
     * @param visible  是否切换到前台
     * @param duration 时长
     */
    public void dispatchResume(boolean visible, long duration) {
        if (listeners != null && listeners.size() > 0) {
            // Listeners are called in HashMap iteration order, not in registration order.
            for (Map.Entry<String, LifecycleListener> entry : listeners.entrySet()) {
                entry.getValue().onResume(visible, duration);
            }
        }
    }

    /**
     * 应用暂停处理
     * <ul>
     * <li>会话时长 = 当前时间 - duration</li>
     * <li>累计前台时长到存储</li>
     * <li>设置会话信息并保存会话事件</li>
     * <li>非特殊渠道、允许初始化且启动时长大于1000时上报安全信息</li>
     * <li>启动数据上传</li>
     * </ul>
     *
     * @param duration 前台时长
     */
    public void onPause(long duration) {
        try {
            long currentTime = TimeUtil.getCurrentTime();
            // Session duration is the current time minus the given duration; e.g. a current time
            // of 1,000,000 and a duration of 60,000 give 940,000.
            long sessionDuration = currentTime - duration;
            // Adds this pause to the stored total that reportLastUseDuration pays out; e.g. a
            // stored 30 plus 45 becomes 75.
            long last = PrefsUtils.getLong(lastUseDurationKey, 0);
            long total = duration + last;
            PrefsUtils.setLong(lastUseDurationKey, total);

            // A pause with no prior startSession still gets a SessionEvent, so saveSessionEvent
            // has data to queue.
            if (session == null) {
                session = new SessionEvent();
            }
            session.setDuration(sessionDuration);
            session.setSessionId(SessionManager.getInstance().getSessionId());
            session.setEventId(EVENT_APP_STOP_DURATION);
            session.setForegroundDuration(duration);
            markLongUse(duration);

            saveSessionEvent();

            boolean isSpecialChannel = AppInfo.isSpecialChannel();
            boolean canReport = !isSpecialChannel &&
                    AiolosConfig.getInstance().isEnableToInit() &&
                    AppInfo.getElapsedTime() > 1000;
            // reportSafeInfo runs its body at most once, so later pauses that pass this check
            // record nothing more.
            if (canReport) {
                reportSafeInfo();
            }
            // With the pause type, notifyFinish does not call the stored callback when this upload
            // ends.
            startUpload(REPORT_TYPE_PAUSE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知所有注册的生命周期监听器进入暂停
     *
     * @param duration 时长
     */
    private void dispatchPause(long duration) {
        // Only onPauseWithCallback calls this, so listeners hear of a pause only on that path.
        if (listeners != null && listeners.size() > 0) {
            for (Map.Entry<String, LifecycleListener> entry : listeners.entrySet()) {
                entry.getValue().onPause(duration);
            }
        }
    }

    /**
     * 更新字符串值
     *
     * @param key   Key
     * @param value Value
     */
    public void updateString(String key, String value) {
        ReportBuilder.addTag(AppInfo.getContext(), key, value);
    }

    /**
     * 应用暂停处理（带回调）
     * <p>
     * 与onPause类似，但先通知监听器，不上报安全信息，
     * 并在上传结束后执行回调
     *
     * @param duration 前台时长
     * @param callback 上传结束回调
     */
    public void onPauseWithCallback(long duration, ResultCallback callback) {
        try {
            long currentTime = TimeUtil.getCurrentTime();
            long sessionDuration = currentTime - duration;
            // Listeners are told of the pause before durations are stored and the upload starts.
            dispatchPause(duration);

            long last = PrefsUtils.getLong(lastUseDurationKey, 0);
            long total = duration + last;
            PrefsUtils.setLong(lastUseDurationKey, total);

            if (session == null) {
                session = new SessionEvent();
            }
            session.setDuration(sessionDuration);
            session.setSessionId(SessionManager.getInstance().getSessionId());
            session.setEventId(EVENT_APP_STOP_DURATION);
            session.setForegroundDuration(duration);
            markLongUse(duration);

            saveSessionEvent();
            // The callback is stored in a field before startUpload because notifyFinish is later
            // called from finishUpload, including from the HTTP response callback, with this
            // field.
            this.callback = callback;
            startUpload(REPORT_TYPE_STOP);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置上次使用时长监听器
     *
     * @param listener 上次使用时长监听器
     */
    public void setLastUseDurationListener(IGetAppLastUseDurationListener listener) {
        this.lastUseListener = listener;
    }

    /**
     * 添加生命周期监听器，同一类只保留一个
     *
     * @param listener 生命周期监听器
     */
    public void addListener(LifecycleListener listener) {
        // The class name is the key, so registering a second instance of the same class replaces
        // the first.
        String key = listener.getClass().getName();
        listeners.put(key, listener);
    }

    /**
     * 启用base_u_n标记，供markLongUse判断
     */
    public void enableLongUseCheck() {
        longUseCheckEnabled = true;
    }

    /**
     * 启动数据上传
     * <ul>
     * <li>无网络：通知结束</li>
     * <li>有网络：初始化数据存在则上传，否则通知结束</li>
     * </ul>
     *
     * @param type 上报类型
     */
    public void startUpload(int type) {
        // Stored in a field that an async response reads when it finishes. A pause while an upload
        // is in flight leaves it, so a pending stop caller still gets its callback.
        if (type == REPORT_TYPE_STOP || !uploading) {
            reportType = type;
        }
        // Offline, the queue is left as it is and only the finish notice is sent; uploading is not
        // changed.
        if (!NetworkUtil.isNetworkAvailable(AppInfo.getContext())) {
            notifyFinish(callback);
        } else {
            try {
                // hasInitData may itself request a pending device init report before returning
                // false.
                if (hasInitData()) {
                    ErrorReporter.reportStatus("开始");
                    upload();
                } else {
                    notifyFinish(callback);
                }
            } catch (Exception e) {
                // Exceptions from hasInitData or the synchronous part of upload end here, and a
                // stop-type caller still gets its callback.
                e.printStackTrace();
                notifyFinish(callback);
            }
        }
    }

    /**
     * 通知上报结束，仅停止类型会执行回调
     *
     * @param callback 上传结束回调
     */
    private void notifyFinish(ResultCallback callback) {
        // Reads the shared reportType field, not the type of the request that just ended.
        if (reportType == REPORT_TYPE_STOP) {
            if (null != callback) {
                callback.onFinish(EventReporter.class.getSimpleName());
            }
        }
    }

    /**
     * 删除字符串值
     *
     * @param key   Key
     * @param value Value
     */
    public void removeString(String key, String value) {
        ReportBuilder.restoreValue(AppInfo.getContext(), key, value);
    }

    /**
     * 删除指定Key
     *
     * @param key Key
     */
    public void removeKey(String key) {
        ReportBuilder.clearValue(AppInfo.getContext(), key);
    }

    /**
     * SessionEvent - 会话事件数据
     */
    class SessionEvent {
        /** 会话时长 */
        private long duration;
        /** 前台时长 */
        private long foregroundDuration;
        /** 会话ID */
        private String sessionId;
        /** 事件ID */
        private String eventId;

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getEventId() {
            return eventId;
        }

        public long getDuration() {
            return duration;
        }

        /**
         * 获取前台时长，同时打印日志
         */
        public long getForegroundDuration() {
            // The log line is written on every read, so each saved session event logs its
            // foreground duration once.
            Logger.log("【事件】:【统计时长】:在前台时长" + foregroundDuration);
            return foregroundDuration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public void setForegroundDuration(long foregroundDuration) {
            this.foregroundDuration = foregroundDuration;
        }
    }
}
