/*
 * Sends the device initialization report and retries it on failure. report() wraps a copy of the
 * given bean in an upload body and posts it as JSON; the copy has its activity counters zeroed,
 * and the body also carries any stored Huawei promote info and the ad tag. The reporting flag
 * blocks overlapping attempts and is cleared when an attempt ends. Failures go through
 * scheduleRetry, which re-enters report() on a background task with the bean saved in
 * userActiveBean. If the database is not ready, a listener is registered that later calls
 * reportPending. A "0" result code caches the returned init data, notifies the external callback
 * at most once and triggers the device reporter when cached data is present.
 */
package com.jalnoren.aiolos.action;

import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.collect.PromoteReporter;
import com.jalnoren.aiolos.collect.TrackLogic;
import com.jalnoren.aiolos.crypto.Cipher;
import com.jalnoren.aiolos.data.Database;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.monitor.ErrorReporter;
import com.jalnoren.aiolos.interfaces.BackgroundTask;
import com.jalnoren.aiolos.interfaces.ReadyListener;
import com.jalnoren.aiolos.net.AiolosHttpClient;
import com.jalnoren.aiolos.pojo.DeviceInitData;
import com.jalnoren.aiolos.pojo.UploadBean;
import com.jalnoren.aiolos.pojo.UserActiveBean;
import com.jalnoren.aiolos.report.ActiveReporter;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.CipherKeyProvider;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.NetworkUtil;
import com.jalnoren.aiolos.util.PrefsUtils;
import com.jalnoren.aiolos.util.RequestSigner;
import com.jalnoren.aiolos.util.Threads;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class DeviceInitReporter implements ActiveReporter {

    /**
     * 防止重复请求
     */
    private boolean reporting;

    /**
     * 如果userActiveBean当前还没准备好，就先暂存着，等准备好后提交
     */
    private UserActiveBean userActiveBean;

    /**
     * 重试次数
     */
    private int count = 3;

    /**
     * 通知外部后，不应该再通知
     */
    private boolean notified;


    /**
     * Set for each attempt in report() and read later in the response callback to decide whether
     * the stored Huawei promote info was sent and may be deleted; it holds the value of the most
     * recent attempt.
     */
    private boolean isHuaweiData;

    /**
     * Called only on success, so the stored value is the time of the latest successful report.
     */
    private void saveReportTime() {
        PrefsUtils.setLong("AIOLOS_DEVICE_INIT_LAST_REPORT", System.currentTimeMillis());
    }

    /**
     * Records only when init data was first saved: the timestamp is written while the stored value
     * is still the default 0, and later successes leave it unchanged. The data itself is not
     * written here; the caller stores it in LocalStore.
     */
    private void saveInitData(String initData) {
        if (TextUtils.isEmpty(initData)) {
            return;
        }
        long initSaveTime = PrefsUtils.getLong("AIOLOS_DEVICE_INIT_DATA_SAVE", 0L);
        if (initSaveTime == 0) {
            PrefsUtils.setLong("AIOLOS_DEVICE_INIT_DATA_SAVE", System.currentTimeMillis());
        }

    }

    /**
     * Each failure uses one of three retries, so there are at most four attempts. Once they are
     * used up, count resets to 3 so a later report() starts fresh, and any cached data goes to the
     * device reporter.
     */
    private void scheduleRetry() {
        // Status 0 marks each failed attempt on the tracker; the success path sets 1.
        PromoteReporter.getInstance().getUserActiveTracker().updateStatus(0);
        if (count <= 0) {
            count = 3;
            reporting = false;
            //初始化报道失败，提交缓存
            String cache = LocalStore.getInstance().getCacheData();
            if (!TextUtils.isEmpty(cache)) {
                PromoteReporter.getInstance().getDeviceReporter().report();
            }
            return;
        }

        // The task decrements count and clears reporting before re-entering report(), so the
        // in-progress guard does not reject the retry. The userActiveBean passed in is the copy
        // built by the failed attempt, so its session ID and create date carry over.
        Threads.execute(new BackgroundTask() {
            @Override
            public void run() {
                count--;
                reporting = false;
                report(userActiveBean);
            }
        });
    }

    /**
     * Only the session ID and create date of the given bean are sent; the update flag, seconds and
     * total seconds are forced to 0. A null bean is ignored without touching the reporting flag.
     */
    @Override
    public void report(UserActiveBean userActiveBean) {
        if (userActiveBean == null) {
            return;
        }

        if (reporting) {
            Logger.log("【初始化报道】:正在提交");
            return;
        }

        reporting = true;

        UserActiveBean newBean = new UserActiveBean();
        newBean.setIsUpdate(0);
        newBean.setSessionID(userActiveBean.getSessionID());
        newBean.setCreateDate(userActiveBean.getCreateDate());
        newBean.setSeconds(0L);

        newBean.setTotalSeconds(0L);//累计活跃时长_全部

        List<UserActiveBean> list = new ArrayList<>();
        list.add(newBean);

        UploadBean uploadBean = new UploadBean();
        uploadBean.setList(list);

        // Reset on each attempt so the flag reflects only this request's body; stored promote info
        // is attached whenever it is still present, retries included.
        isHuaweiData = false;
        String huaweiPromoteInfo = PrefsUtils.getString("HUAWEI_PROMOTE_INFO", "");
        if (!TextUtils.isEmpty(huaweiPromoteInfo)) {
            uploadBean.setPromoteHuawei(huaweiPromoteInfo);
            isHuaweiData = true;
        }

        String functionCode = PromoteReporter.getInstance().getAdTag();
        if (!TextUtils.isEmpty(functionCode)) {
            uploadBean.setFunctionCode(functionCode);
        }

        String listString = new Gson().toJson(uploadBean);
        // Saved before the network and database checks, so reportPending and scheduleRetry can
        // resend this bean even when this attempt stops early.
        this.userActiveBean = newBean;

        Logger.log("【初始化报道】:list = " + listString);

        // Without network the attempt just ends: no retry is scheduled and no listener is
        // registered, so nothing is sent until report() or reportPending() is called again.
        if (!NetworkUtil.isNetworkAvailable(AppInfo.getContext())) {
            Logger.log("【初始化报道】:无网络");
            reporting = false;
            return;
        }

        if (Database.getInstance().isNotReady()) {
            Logger.log("【初始化报道】:数据库未准备好");
            reporting = false;
            //注册监听器，等准备好后，再提交
            Database.getInstance().addReadyListener(new ReadyListener() {
                @Override
                public void onReady() {
                    reportPending();
                }
            });
            return;
        }

        String deviceInitUrl = RequestSigner.getDeviceInitUrl();

        // postBody encrypts the body when request encryption is on, and it turns errors raised
        // while building the request into onFailure, so those errors also end in scheduleRetry.
        AiolosHttpClient.getInstance().postBody(deviceInitUrl, listString, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.log("【初始化报道】:deviceInit onFailure = " + e.getMessage());
                ErrorReporter.reportError("dev_init_1004", e.getMessage());
                scheduleRetry();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {

                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        Logger.log("【初始化报道】:responseData：" + responseData);

                        if (AiolosConfig.getInstance().isEnCodeRequestData()) {
                            responseData = Cipher.decrypt(responseData, CipherKeyProvider.getKey());
                        }

                        Logger.log("【初始化报道】:decodeStr：" + responseData);

                        JSONObject jsonObject = new JSONObject(responseData);
                        Logger.log("【初始化报道】:jsonObject：" + jsonObject.toString());
                        // A missing resultCode gives an empty string, which fails the "0" test and
                        // is reported as dev_init_1007 before a retry.
                        String resultCode = jsonObject.optString("resultCode");

                        if (resultCode.equalsIgnoreCase("0")) {
                            if (isHuaweiData) {
                                PrefsUtils.removeKey("HUAWEI_PROMOTE_INFO");
                                PromoteReporter.getInstance().markHuaweiPromoteSet();
                                Logger.log("【初始化报道】:已设置华为分包信息，上报成功删除本地信息");
                            }
                            TrackLogic.getInstance().markPostActed(AppInfo.getContext());

                            PromoteReporter.getInstance().getUserActiveTracker().updateStatus(1);//设置网络请求结果标识

                            JSONObject data = jsonObject.optJSONObject("data");
                            // If data or initdata is absent, this throws a NullPointerException
                            // that the catch below reports as dev_init_1006 before retrying. A
                            // present object serializes to at least "{}", so it is cached in
                            // LocalStore, whose cached data HeaderBuilder merges into later
                            // request headers.
                            String initData = data.optJSONObject("initdata").toString();
                            Logger.log("【初始化报道】:获取设备初始化数据：" + initData);
                            saveInitData(initData);
                            saveReportTime();
                            if (!TextUtils.isEmpty(initData)) {
                                LocalStore.getInstance().setCacheData(initData);
                            }

                            String promoteUrl = data.optString("promoteUrl");
                            Logger.log("【初始化报道】:获取promoteUrl：" + promoteUrl);
                            //通知外部的初始化报道接口
                            notifyExternal(promoteUrl);
                            // Cleared only after the external callback returns, so a report()
                            // issued from inside that callback is still rejected as in progress.
                            reporting = false;
                            String cache = LocalStore.getInstance().getCacheData();

                            if (!TextUtils.isEmpty(cache)) {
                                PromoteReporter.getInstance().getDeviceReporter().report();
                            }

                        } else {
                            ErrorReporter.reportError("dev_init_1007", String.valueOf(resultCode));
                            scheduleRetry();
                        }

                    } else {
                        Logger.log("【初始化报道】:deviceInit onResponse !response.isSuccessful()" + response.message());
                        ErrorReporter.reportError("dev_init_1005", String.valueOf(response.code()));
                        scheduleRetry();
                    }
                } catch (Exception e) {
                    ErrorReporter.reportError("dev_init_1006", e.getMessage());
                    e.printStackTrace();
                    scheduleRetry();
                }
            }

        });
    }


    /**
     * Resends the bean saved by the last report() call that got past the in-progress check; it
     * does nothing until such a call has happened.
     */
    public void reportPending() {
        if (userActiveBean == null) {
            return;
        }
        report(userActiveBean);
    }


    /**
     * notified is set only when a callback is registered, so a success with no callback does not
     * use up the single notification. An empty promoteUrl reaches the callback as an empty string
     * rather than JSON.
     */
    private void notifyExternal(String promoteUrl) {
        if (notified) {Logger.log("【初始化报道】:已通知外部");
            return;
        }

        if (AiolosConfig.getInstance().getIDeviceInitCallback() != null) {

            String promoteData = "";
            if (!TextUtils.isEmpty(promoteUrl)) {
                DeviceInitData deviceInitData = new DeviceInitData();
                deviceInitData.setPromoteUrl(promoteUrl);
                promoteData = new Gson().toJson(deviceInitData, DeviceInitData.class);
            }

            AiolosConfig.getInstance().getIDeviceInitCallback().onSuccess(promoteData);
            notified = true;
            Logger.log("【初始化报道】:通知外部初始化报道结束");
        }
    }

    /**
     * True from the start of an attempt until it ends, including while a retry task is pending.
     */
    public boolean isReporting() {
        return reporting;
    }

}
