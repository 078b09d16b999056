/*
 * Sends the push token and its type to the server, but only when they differ from the stored pair.
 * uploadToken rejects an empty token or type -1, then calls saveTokenIfChanged, which stores the
 * new pair and reports whether a request is needed. Before device init, the pair is stored and
 * nothing is sent; a later call with the same pair therefore finds it unchanged and also sends
 * nothing. On failure, including a non-success HTTP status, the stored token is cleared and marked
 * for retry, so the next call with that token counts as changed.
 */
package com.jalnoren.aiolos.action;

import android.text.TextUtils;

import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.net.AiolosHttpClient;
import com.jalnoren.aiolos.pojo.PushTokenBean;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.RequestSigner;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 推送服务提交数据
 */
public class PushTokenActionImpl implements PushTokenAction {


    @Override
    public void uploadToken(String token, int tokenType) {

        // Type -1 counts as invalid, so nothing is stored or sent for it.
        if (isInvalidToken(token, tokenType)) {
            Logger.w("推送:", "数据异常");
            return;
        }

        // 更新存储信息。如果 token 无变化，无需处理
        if (!saveTokenIfChanged(token, tokenType)) {
            return;
        }

        // 执行新增逻辑
        PushTokenBean bean = new PushTokenBean();
        bean.setToken(token);
        bean.setTokenType(tokenType);

        final String jsonStr = new Gson().toJson(bean);

        // The body is the Gson JSON of a bean holding only token and tokenType.
        AiolosHttpClient.getInstance().postBody(RequestSigner.getTokenUrl(), jsonStr, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.i("推送:数据onError:" + e.getMessage());
                LocalStore.getInstance().clearToken();
                LocalStore.getInstance().markTokenForRetry();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {

                    if (response.isSuccessful()) {
                        Logger.i("推送:数据提交完成");
                    } else {
                        // A non-success status reuses onFailure, so it too clears the token and
                        // marks it for retry.
                        onFailure(call, new IOException("HTTP " + response.code()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public String getToken() {
        return LocalStore.getInstance().getToken();
    }

    @Override
    public int getTokenType() {
        return LocalStore.getInstance().getTokenType();
    }

    /**
     * 校验 token 和 tokenType 是否有效
     *
     * @param token     推送Token
     * @param tokenType 推送Token类型
     * @return true 表示无效，false 表示有效
     */
    private boolean isInvalidToken(String token, int tokenType) {
        return TextUtils.isEmpty(token) || tokenType == -1;
    }

    /**
     * 比较并保存新的 token 和 tokenType，仅在发生变化时返回 true
     *
     * @param token     新的推送Token
     * @param tokenType 新的推送Token类型
     * @return true 表示需要执行网络请求
     */
    private boolean saveTokenIfChanged(String token, int tokenType) {
        if (TextUtils.isEmpty(LocalStore.getInstance().getCacheData())) {
            Logger.i("推送:设备未初始化，延时处理,记录数据");
            LocalStore.getInstance().setToken(token);
            LocalStore.getInstance().setTokenType(tokenType);
            return false;
        }

        String savedToken = LocalStore.getInstance().getToken();
        int savedType = LocalStore.getInstance().getTokenType();

        // The token is non-empty here because isInvalidToken already rejected null and empty
        // values.
        if (token.equals(savedToken) && tokenType == savedType) {
            return false; // 数据一致，无需重复提交
        }

        // 数据变化，更新本地存储
        LocalStore.getInstance().setToken(token);
        LocalStore.getInstance().setTokenType(tokenType);

        return true;
    }

}
