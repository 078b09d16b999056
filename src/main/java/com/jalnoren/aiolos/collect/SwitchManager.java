/*
 * Holds two remote switches, page tracking and installed-app collection, in a SwitchBean seeded
 * from stored preferences. requestSwitch posts an encoded JSON body with the app key, version and
 * device type. Its callback writes each switch to both the bean and preferences, then starts app
 * collection. init must run first: it creates the bean that the callback writes to and stores the
 * key that retryRequest reuses. PageTracker.flush reads isPageTrackingEnabled to decide whether to
 * write its cache file.
 */
package com.jalnoren.aiolos.collect;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.net.HttpManager;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.EncodeUtil;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.PrefsUtils;
import com.jalnoren.aiolos.util.RequestSigner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SwitchManager {

    private static final SwitchManager instance = new SwitchManager();
    /**
     * Set before sending and cleared in both callbacks. A call made while this is true is dropped,
     * not queued.
     */
    private boolean requesting;
    private String appKey;
    private SwitchBean switchBean;

    private SwitchManager() {
    }

    public synchronized static SwitchManager getInstance() {
        return instance;
    }

    /**
     * Reuses the key stored by init, which is null before init. Errors are printed, not thrown.
     */
    public void retryRequest() {
        try {
            requestSwitch(appKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new bean rereads the stored switches, so values saved by an earlier response survive a
     * restart.
     */
    public void init(String appKey) {
        try {
            switchBean = new SwitchBean();
            this.appKey = appKey;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static class SwitchBean {
        /**
         * Both switches default to false when nothing is stored, so a first run has them off until
         * a response arrives.
         */
        public boolean pageTrackingSwitch = PrefsUtils.getBoolean("SwitchBean_pageTrackingSwitch", false);
        public boolean appInfoCollect = PrefsUtils.getBoolean("SwitchBean_appInfoCollect", false);

        public SwitchBean() {
            // A special channel forces collection off, even if true was stored.
            if (AppInfo.isSpecialChannel()) {
                appInfoCollect = false;
            }
        }
    }

    public SwitchBean getSwitchBean() {
        return switchBean;
    }

    /**
     * 请求开关信息
     */
    @SneakyThrows
    public void requestSwitch(String appKey) {
        // A call made while a request is in flight sends nothing.
        if (requesting) return;
        requesting = true;
        JSONObject json = new JSONObject();
        json.put("app_key", appKey);
        json.put("version", AiolosConfig.version);
        json.put("dvt", AiolosConfig.systemType);
        Map<String, String> bodyMap = new HashMap<>();
        // The JSON text is encoded with EncodeUtil and sent as the single form field "data".
        String data = EncodeUtil.encode(json.toString());
        bodyMap.put("data", data);
        Callback callback = new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Cleared before the status check, so an unsuccessful response still allows a new
                // request.
                requesting = false;
                if (response != null && response.isSuccessful()) {
                    try {
                        String responseStr = response.body().string();
                        Logger.log("【开关】:", "responseStr:" + responseStr);
                        JSONObject objectRoot = new JSONObject(responseStr);
                        // Only "1" enables page tracking. A missing key gives "" from optString
                        // and disables it.
                        if ("1".equals(objectRoot.optString("status"))) {
                            switchBean.pageTrackingSwitch = true;
                            PrefsUtils.setBoolean("SwitchBean_pageTrackingSwitch", true);
                        } else {
                            switchBean.pageTrackingSwitch = false;
                            PrefsUtils.setBoolean("SwitchBean_pageTrackingSwitch", false);
                        }

                        // On a special channel, app_collect is ignored and collection is not
                        // triggered.
                        if (!AppInfo.isSpecialChannel()) {
                            if ("1".equals(objectRoot.optString("app_collect"))) {
                                switchBean.appInfoCollect = true;
                                PrefsUtils.setBoolean("SwitchBean_appInfoCollect", true);
                                Logger.log("【INSTALL】:采集开关开启");
                            } else {
                                switchBean.appInfoCollect = false;
                                PrefsUtils.setBoolean("SwitchBean_appInfoCollect", false);
                            }
                            // Runs after the flag is stored, whether the flag came back true or
                            // false.
                            InstalledAppCollector.getInstance().collect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.log("【开关】:", "请求异常");
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the bean keeps its previous values.
                requesting = false;
            }
        };
        HttpManager.getInstance()
                .postForm(RequestSigner.withServerUrl("https://switch.example"), bodyMap, callback, "YOUR_SWITCH_API_KEY");
    }

    /**
     * Debug mode always enables page tracking. Before init there is no bean, so the answer is
     * false.
     */
    public boolean isPageTrackingEnabled() {
        if (AiolosConfig.getInstance().isDebug()) return true;
        if (getSwitchBean() == null) return false;
        return getSwitchBean().pageTrackingSwitch;
    }


}
