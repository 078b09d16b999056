/*
 * Sends an account's tag map to the tag-update endpoint and copies the returned userTag into the
 * cached init data. updateUserTag requires cached init data, otherwise it only triggers the init
 * reporter. It stores the request in pendingTag, and uploadUserTag serialises and posts it. For a
 * "0" reply with a non-empty data.userTag, the cached map gains or replaces its "userTag" entry
 * and is saved back, while its other keys stay as they were.
 */
package com.jalnoren.aiolos.action;

import android.text.TextUtils;

import com.jalnoren.aiolos.collect.PromoteReporter;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.net.AiolosHttpClient;
import com.jalnoren.aiolos.net.HttpManager;
import com.jalnoren.aiolos.pojo.UserTagEntry;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.RequestSigner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 用户标签同步
 */
public class UserTagActionImpl implements UserTagAction {
    /**
     * Holds the latest request. Each call replaces it, and it is not cleared after sending.
     */
    private UserTagEntry pendingTag;

    @Override
    public void updateUserTag(long accountId, String loginSignature, Map<String, String> tagMap) {
        // 判断是否存在存储的数据，如果不存在说明设备还未初始化
        if (TextUtils.isEmpty(LocalStore.getInstance().getCacheData())) {
            // Before init the tag request is dropped and not stored, so it must be made again
            // later.
            PromoteReporter.getInstance().getDeviceInitReporter().reportPending();
            return;
        }

        pendingTag = new UserTagEntry(accountId, loginSignature, tagMap);
        uploadUserTag();
    }

    private void uploadUserTag() {
        // This guard covers only a call made before any updateUserTag, since pendingTag is never
        // reset.
        if (pendingTag == null) {
            return;
        }

        // The JSON is built from UserTagEntry's fields, carrying account id, signature and tag map
        // together.
        String jsonStr = new Gson().toJson(pendingTag);
        Logger.i("UpdateUserTagImpl:提交数据:" + jsonStr);

        AiolosHttpClient.getInstance().postBody(RequestSigner.getTagUpdateUrl(), jsonStr, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure is only logged; pendingTag stays set but nothing retries it here.
                Logger.i("UpdateUserTagImpl:数据onError:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        JSONObject obj = HttpManager.getInstance().parseResponse("UpdateUserTagImpl:", response);
                        String rspCode = obj.optString("resultCode");

                        // Only a "0" result code updates the cache.
                        if (rspCode.equalsIgnoreCase("0")) {
                            JSONObject dataObj = obj.optJSONObject("data");
                            String userTag = dataObj.optString("userTag");
                            if (!TextUtils.isEmpty(userTag)) {
                                String cacheStr = LocalStore.getInstance().getCacheData();
                                if (!TextUtils.isEmpty(cacheStr)) {
                                    Map<String, String> cacheMap = new Gson().fromJson(cacheStr, (new TypeToken<Map<String, String>>() {
                                    }).getType());
                                    if (cacheMap != null && !cacheMap.isEmpty()) {
                                        // Only the "userTag" key is changed. For example, {a:1}
                                        // becomes {a:1,userTag:x}.
                                        cacheMap.put("userTag", userTag);
                                        cacheStr = new Gson().toJson(cacheMap);
                                        if (TextUtils.isEmpty(cacheStr)) {
                                            return;
                                        }
                                        LocalStore.getInstance().setCacheData(cacheStr);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
