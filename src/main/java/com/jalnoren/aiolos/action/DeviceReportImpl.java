/*
 * Uploads locally stored user-activity rows to the registration endpoint and folds the server
 * reply back into the cached init data. report() first checks three things in turn: that cached
 * init data exists, that the device-init reporter is idle, and that this object's own reporting
 * flag is clear. It then reads every database row on the executor, splits the rows into today's
 * and older ones, uploads today's rows and deletes the older ones. On a "0" result, upload()
 * deletes the uploaded rows and merges the response "data" map into the cache. The reporting flag
 * is set in report() and cleared by finishReport, which the empty, failure and deletion-complete
 * paths call.
 */
package com.jalnoren.aiolos.action;

import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.action.merge.UserActiveMerger;
import com.jalnoren.aiolos.collect.PromoteReporter;
import com.jalnoren.aiolos.crypto.Cipher;
import com.jalnoren.aiolos.data.Database;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.interfaces.DeleteCallback;
import com.jalnoren.aiolos.interfaces.DurationListener;
import com.jalnoren.aiolos.net.AiolosHttpClient;
import com.jalnoren.aiolos.pojo.UploadBean;
import com.jalnoren.aiolos.pojo.UserActiveBean;
import com.jalnoren.aiolos.monitor.ErrorReporter;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.CipherKeyProvider;
import com.jalnoren.aiolos.util.Codec;
import com.jalnoren.aiolos.util.ExecutorHelper;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.NetworkUtil;
import com.jalnoren.aiolos.util.RequestSigner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 【 设备注册 】
 */
public class DeviceReportImpl implements ReportTask {

    /**
     * Guards against overlapping submissions. It is set in report() before any asynchronous work
     * starts and cleared only in finishReport or in the database-not-ready branch.
     */
    private boolean reporting;
    /**
     * Optional listener, which may be null. onDuration fires when a report is deferred because
     * init is still in flight, and again in finishReport.
     */
    private DurationListener callback;

    public void setCallback(DurationListener callback) {
        this.callback = callback;
    }

    @Override
    public void report() {
        // 判断是否存在存储的数据，如果不存在，进行初始化请求
        if (TextUtils.isEmpty(LocalStore.getInstance().getCacheData())) {
            Logger.i("【设备报道】:缓存数据不存在，进行初始化请求");
            // With no cached init data nothing is uploaded. The init reporter is asked to run
            // instead, and neither the flag nor the listener is touched.
            PromoteReporter.getInstance().getDeviceInitReporter().reportPending();
            return;
        }

        // While the init request is running, the report is deferred. The listener is notified so
        // the caller can try again, and the reporting flag stays as it was.
        if (PromoteReporter.getInstance().getDeviceInitReporter().isReporting()) {
            Logger.i("【设备报道】:正在请求,下次再进行设备报道");
            if (callback != null) {
                callback.onDuration();
            }
            return;
        }

        // A second call made while an upload is in progress returns silently. The listener is not
        // notified.
        if (reporting) {
            Logger.i("【设备报道】:正在提交");
            return;
        }

        // The flag is raised before the database check and the executor hand-off, so any call made
        // meanwhile stops at the check above.
        reporting = true;

        if (Database.getInstance().isNotReady()) {
            Logger.i("【设备报道】:数据库未准备好");
            // No asynchronous work was started, so the flag is cleared here directly and the
            // listener is not called.
            reporting = false;
            return;
        }

        ExecutorHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The query runs on the executor thread, not on the thread that called report().
                List<UserActiveBean> beanList = Database.getInstance().queryAll();

                if (beanList != null && !beanList.isEmpty()) {
                    Logger.i("【设备报道】:数据库中存在数据：" + new Gson().toJson(beanList));

                    // 获取今日数据和历史数据
                    final List<UserActiveBean> todayList = new ArrayList();

                    final List<UserActiveBean> oldList = new ArrayList();
                    int size = beanList.size();
                    for (int i = 0; i < size; i++) {
                        UserActiveBean bean = beanList.get(i);
                        // Rows are split on their creation date. For example, with three rows, two
                        // created today and one yesterday, two are uploaded and one is deleted
                        // without ever being sent.
                        if (Codec.isToday(bean.getCreateDate())) {
                            todayList.add(bean);
                        } else {
                            oldList.add(bean);
                        }
                    }

                    // This is called even when todayList is empty. buildUploadJson then returns
                    // "", and upload() ends the report through finishReport.
                    upload(todayList);

                    if (!oldList.isEmpty()) {
                        if (AiolosConfig.debug) {
                            Logger.i("【设备报道】:数据库存在旧数据：" + new Gson().toJson(oldList));
                        }

                        // Deleting the older rows is a separate executor task. It is not awaited
                        // and does not depend on the upload result.
                        ExecutorHelper.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                Database.getInstance().delete(oldList);
                            }
                        });
                    }

                } else {
                    Logger.i("【设备报道】:数据库中不存在数据");
                    // A null or empty query result ends the report at once.
                    finishReport();
                }
            }
        });
    }

    /**
     * 上报数据
     */
    private void upload(final List<UserActiveBean> beanList) {
        // 网络未准备好
        if (!NetworkUtil.isNetworkAvailable(AppInfo.getContext())) {
            // Without network the rows stay in the database for the next report.
            Logger.i("【设备报道】:无网络");
            finishReport();
            return;
        }

        String jsonStr = buildUploadJson(beanList);
        if (TextUtils.isEmpty(jsonStr)) {
            finishReport();
            return;
        }


        // beanList is captured by the callback so that exactly the rows sent are the ones deleted
        // afterwards. The callbacks run on the HTTP client's threads.
        AiolosHttpClient.getInstance().postBody(RequestSigner.getRegisterUrl(), jsonStr, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.i("【设备报道】:DevRegister onFailure = " + e.getMessage());
                recordEvent("1004", e.getMessage());

                finishReport();
                return;
            }

            @Override
            public void onResponse(Call call, Response response) {
                // recordId is a step trail sent with the "steps" event. For example, if the body
                // is read and decrypted but JSON parsing fails, the trail is "0_1_2". A
                // non-success HTTP status gives "0_7".
                String recordId = "0";

                try {

                    if (response.isSuccessful()) {

                        String responseData = response.body().string();
                        recordId = "0_1";
                        Logger.i("【设备报道】:responseData：" + responseData);
                        // 对结果进行解析
                        if (AiolosConfig.getInstance().isEnCodeRequestData()) {
                            // The body is decrypted only when the config says request data is
                            // encoded, using the key from CipherKeyProvider.
                            responseData = Cipher.decrypt(responseData, CipherKeyProvider.getKey());
                        }

                        Logger.i("【设备报道】:decodeStr：" + responseData);
                        recordId = recordId + "_2";
                        JSONObject obj = new JSONObject(responseData);
                        final String rspCode = obj.optString("resultCode");
                        recordId = recordId + "_3";
                        // optString returns "" when resultCode is missing, so a reply without it
                        // takes the else branch and the rows are kept.
                        if (rspCode.equalsIgnoreCase("0")) {
                            // Deletion runs asynchronously while mergeResponse continues on this
                            // thread. finishReport comes later, from the deletion callback chain.
                            deleteRecords(beanList);

                            recordId = recordId + "_4";
                            mergeResponse(obj);

                        } else {
                            // A non-zero result code is reported as event "dev_register_1007" and
                            // the rows stay for another attempt.
                            recordEvent("1007", rspCode);
                            recordId = recordId + "_6";
                            recordEvent("steps", recordId);
                            finishReport();
                            return;
                        }

                    } else {
                        recordEvent("1005", String.valueOf(response.code()));
                        recordId = recordId + "_7";
                        recordEvent("steps", recordId);
                        finishReport();
                        return;
                    }

                } catch (Exception e) {
                    // Any exception in reading, decrypting or parsing records "1006" and the step
                    // trail, then still deletes the uploaded rows just as on success, so they are
                    // not sent again.
                    recordEvent("1006", e.getMessage());
                    e.printStackTrace();
                    recordEvent("steps", recordId);
                    try {
                        deleteRecords(beanList);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        finishReport();
                    }


                    return;
                }
            }
        });
    }

    /**
     * 删除数据
     */
    private void deleteRecords(List<UserActiveBean> beanList) {
        // For a null or empty list there is nothing to delete, so the report ends here.
        if (beanList != null && beanList.size() != 0) {
            Logger.i("【设备报道】:删除开始");

            // 删除当前的记录
            ExecutorHelper.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Deletion goes through removeExpired rather than the list itself.
                    // finishReport is reached only from onDeleted, so the reporting flag stays set
                    // until the database signals completion.
                    Database.getInstance().removeExpired(new DeleteCallback() {
                        @Override
                        public void onDeleted(long deleteTime) {
                            if (AiolosConfig.debug) {
                                // In debug builds only, the remaining rows are re-queried and
                                // logged, with timing measured from the callback. finishReport
                                // then runs on that extra executor task.
                                final long start = System.currentTimeMillis();

                                ExecutorHelper.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<UserActiveBean> tempBeanList = Database.getInstance().queryAll();

                                        if (!tempBeanList.isEmpty()) {
                                            Logger.i("【设备报道】:tempBeanList = " + new Gson().toJson(tempBeanList));
                                        } else {
                                            Logger.i("【设备报道】:本地已无数据");
                                        }

                                        long duration = System.currentTimeMillis() - start;
                                        Logger.i("【设备报道】:删除结束，耗时：" + duration);
                                        finishReport();
                                    }
                                });

                            } else {
                                finishReport();
                            }
                        }
                    });
                }
            });

        } else {
            finishReport();
        }
    }

    /**
     * Notifies the listener before clearing the flag, so a report started from inside onDuration()
     * still returns at the reporting check.
     */
    private void finishReport() {
        if (callback != null) {
            callback.onDuration();
        }
        reporting = false;
    }

    private void recordEvent(String key, String value) {
        // Event ids get a fixed prefix. For example, key "1004" becomes "dev_register_1004".
        String eventId = "dev_register_" + key;
        ErrorReporter.reportError(eventId, value);
    }

    private void mergeResponse(JSONObject obj) {

        // 整合数据
        if (obj.optJSONObject("data") == null) {
            return;
        }
        String responseStr = obj.optJSONObject("data").toString();
        if (TextUtils.isEmpty(responseStr)) {
            return;
        }
        // The reply's "data" object is read as a flat string-to-string map.
        Map<String, String> map = new Gson().fromJson(responseStr, new TypeToken<Map<String, String>>() {
        }.getType());

        if (map == null || map.isEmpty()) {
            return;
        }

        String cacheStr = LocalStore.getInstance().getCacheData();
        if (TextUtils.isEmpty(cacheStr)) {
            return;
        }

        Map<String, String> cacheMap = new Gson().fromJson(cacheStr, new TypeToken<Map<String, String>>() {
        }.getType());

        Logger.i("【设备报道】:开始数据合并");
        // Nothing is saved when the cache is empty or does not parse to a non-empty map.
        if (cacheMap != null && !cacheMap.isEmpty()) {
            Map<String, String> tempMap = new HashMap<>();
            tempMap.putAll(cacheMap);
            // The cache is copied first and the reply second, so reply keys win. For example,
            // cache {a:1,b:2} with data {b:3,c:4} gives {a:1,b:3,c:4}.
            tempMap.putAll(map);

            String tempStr = new Gson().toJson(tempMap);
            Logger.i("【设备报道】:合并结束，最终数据:" + tempStr);
            LocalStore.getInstance().setCacheData(tempStr);
        }

    }

    /**
     * 构建json字符串
     */
    private String buildUploadJson(List<UserActiveBean> beanList) {
        if (beanList == null || beanList.isEmpty()) {
            Logger.i("【设备报道】:无数据上报");
            // upload() treats "" as nothing to send.
            return "";
        }

        // The merger returns rows keyed by string. Only the values are uploaded, in the map's
        // iteration order.
        Map<String, UserActiveBean> beanMap = UserActiveMerger.merge(beanList);

        if (beanMap.isEmpty()) {
            return "";
        }
        List<UserActiveBean> realList = new ArrayList();
        Iterator<Map.Entry<String, UserActiveBean>> iterator = beanMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, UserActiveBean> entry = iterator.next();
            realList.add(entry.getValue());
        }

        String jsonStr;
        UploadBean uploadBean = new UploadBean();
        // The merged rows are wrapped in UploadBean's list, so the request body is that object's
        // JSON and not a bare array.
        uploadBean.setList(realList);
        jsonStr = new Gson().toJson(uploadBean);
        Logger.i("【设备报道】:最终上传数据 ：" + jsonStr);

        return jsonStr;
    }

}
