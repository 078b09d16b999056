/*
 * Persists login and VIP state in preferences and reports the login to the server, merging the
 * reply into the cached init data. reportLoginState does nothing at all when offline. Otherwise it
 * stores each value through the setters first, then either asks the init reporter to run (when no
 * cached init data exists) or posts to the login URL. On a "0" result it overlays the reply's
 * "data" map on the cached map, with reply keys winning. The setters share one rule: a zero or
 * empty value removes the preference key, and the getters default to 0 or "", so a cleared value
 * and a never-set value read the same.
 */
package com.jalnoren.aiolos.action;

import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.collect.AccountCache;
import com.jalnoren.aiolos.collect.PromoteReporter;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.net.AiolosHttpClient;
import com.jalnoren.aiolos.net.HttpManager;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.NetworkUtil;
import com.jalnoren.aiolos.util.PrefsUtils;
import com.jalnoren.aiolos.util.RequestSigner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActionImpl implements LoginAction {

    @Override
    public void reportLoginState(long accountId, String loginSignature, int vipType, long startTime, long endTime) {


        // Offline, the passed values are dropped without being stored.
        if (!NetworkUtil.isNetworkAvailable(AppInfo.getContext())) {
            return;
        }

        // The values are stored before the init check, so they survive even when the request
        // itself is deferred.
        setAccountId(accountId);
        setLoginSignature(loginSignature);
        setVipType(vipType);
        setVipStartTime(startTime);
        setVipEndTime(endTime);

        // 判断是否存在存储的数据，如果不存在说明设备还未初始化
        if (TextUtils.isEmpty(LocalStore.getInstance().getCacheData())) {
            // Only init is triggered here. The login request is not queued and needs a later call.
            PromoteReporter.getInstance().getDeviceInitReporter().reportPending();
            return;
        }

        AiolosHttpClient.getInstance().postForm(RequestSigner.getLoginActionUrl(), null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure is only logged and no retry is scheduled.
                Logger.i("LoginActionImpl:数据onError:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {

                    if (response.isSuccessful()) {
                        JSONObject obj = HttpManager.getInstance().parseResponse("LoginActionImpl:", response);


                        String rspCode = obj.optString("resultCode");

                        // The merge happens only for a "0" result code; any other code leaves the
                        // cache untouched.
                        if (rspCode.equalsIgnoreCase("0")) {
                            // 整合数据
                            String responseStr = obj.optJSONObject("data").toString();
                            if (TextUtils.isEmpty(responseStr)) {
                                return;
                            }
                            Map<String, String> map = new Gson().fromJson(responseStr, new TypeToken<Map<String, String>>() {
                            }.getType());

                            if (map.isEmpty()) {
                                return;
                            }

                            String cacheStr = LocalStore.getInstance().getCacheData();
                            if (TextUtils.isEmpty(cacheStr)) {
                                return;
                            }

                            Map<String, String> cacheMap = new Gson().fromJson(cacheStr, new TypeToken<Map<String, String>>() {
                            }.getType());

                            if (cacheMap != null && !cacheMap.isEmpty()) {
                                Map<String, String> tempMap = new HashMap<>();
                                tempMap.putAll(cacheMap);
                                // Cached keys are written first and reply keys after, so for
                                // example cache {a:1} with data {a:2,b:3} becomes {a:2,b:3}.
                                tempMap.putAll(map);

                                String tempStr = new Gson().toJson(tempMap);
                                LocalStore.getInstance().setCacheData(tempStr);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void setVipStartTime(long vipStartTime) {
        // Zero removes the key, and getVipStartTime then falls back to its default of 0.
        if (vipStartTime == 0) {
            PrefsUtils.removeKey("spf_key_vip_start_time");
        } else {
            PrefsUtils.setLong("spf_key_vip_start_time", vipStartTime);
        }

        Logger.i("LoginActionImpl:设置VipStartTime = " + vipStartTime);
    }

    @Override
    public String getLoginSignature() {
        return PrefsUtils.getString("spf_key_login_signature", "");
    }

    @Override
    public long getVipStartTime() {
        return PrefsUtils.getLong("spf_key_vip_start_time", 0L);
    }

    @Override
    public int getVipType() {
        // This reads the same key and default of 0 that setVipType writes through the
        // context-taking overload.
        return PrefsUtils.getInt(AppInfo.getContext(), "spf_key_vip_type", 0);
    }

    @Override
    public void setVipEndTime(long vipEndTime) {
        if (vipEndTime == 0) {
            PrefsUtils.removeKey("spf_key_vip_end_time");
        } else {
            PrefsUtils.setLong("spf_key_vip_end_time", vipEndTime);
        }

        Logger.i("LoginActionImpl:设置VipEndTime = " + vipEndTime);
    }

    @Override
    public long getVipEndTime() {
        return PrefsUtils.getLong("spf_key_vip_end_time", 0L);
    }

    @Override
    public long getAccountId() {
        return PrefsUtils.getLongIn(AppInfo.getContext(), "spf_key_account_id", 0L);
    }

    @Override
    public void setAccountId(long accountId) {
        // The static config copy is updated for every value, including 0, before the preferences
        // are touched.
        AiolosConfig.accountId = accountId;

        if (accountId == 0) {
            PrefsUtils.removeKey("spf_key_account_id");
        } else {
            PrefsUtils.setLong("spf_key_account_id", accountId);
            // Only non-zero ids are added to AccountCache. Setting 0 removes the preference but
            // leaves AccountCache unchanged.
            AccountCache.getInstance().addAccount(accountId);
        }

        Logger.i("LoginActionImpl:设置accountid = " + accountId);
    }

    @Override
    public void setLoginSignature(String loginSignature) {
        // Both null and empty signatures clear the stored key.
        if (TextUtils.isEmpty(loginSignature)) {
            PrefsUtils.removeKey("spf_key_login_signature");
        } else {
            PrefsUtils.setString("spf_key_login_signature", loginSignature);
        }

        // 签名不写入日志
        Logger.i("LoginActionImpl:设置loginSignature = " + (TextUtils.isEmpty(loginSignature) ? "" : "******"));
    }

    @Override
    public void setVipType(int vipType) {
        // Zero removes the key, and getVipType then falls back to its default of 0.
        if (vipType == 0) {
            PrefsUtils.removeKey("spf_key_vip_type");
        } else {
            PrefsUtils.setInt(AppInfo.getContext(), "spf_key_vip_type", vipType);
        }

        Logger.i("LoginActionImpl:设置vipType = " + vipType);
    }
}
