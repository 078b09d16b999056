/*
 * A singleton helper. postForm forwards to AiolosHttpClient.postFormWithHeader, with the header
 * sent as the "sve" value. parseResponse turns a response into JSON after optional decryption.
 * createTrustManagers returns the platform's default trust managers.
 */
package com.jalnoren.aiolos.net;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.crypto.Cipher;
import com.jalnoren.aiolos.util.CipherKeyProvider;
import com.jalnoren.aiolos.util.Logger;

import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpManager {

    private static final HttpManager instance = new HttpManager();

    private HttpManager() {
    }

    public static synchronized HttpManager getInstance() {
        return instance;
    }

    public void postForm(String url, Map<String, String> params, Callback callback, String header) {
        AiolosHttpClient.getInstance().postFormWithHeader(url, params, callback, header);
    }

    /**
     * Consumes the response body, so it can run only once per response. IO, decrypt and JSON
     * errors are rethrown as they are, undeclared, so callers need to catch Exception.
     */
    public JSONObject parseResponse(String tag, Response response) {
        try {
            String responseData = response.body().string();
            Logger.log(tag + "responseData：" + responseData);

            if (AiolosConfig.getInstance().isEnCodeRequestData()) {
                responseData = Cipher.decrypt(responseData, CipherKeyProvider.getKey());
            }

            Logger.log(tag + "decodeStr：" + responseData);
            JSONObject jsonObject = new JSONObject(responseData);
            Logger.log(tag + "jsonObject：" + jsonObject.toString());
            return jsonObject;
        } catch (Exception e) {
            // sneakyThrow never returns; the throw keyword lets this branch end without a return
            // value.
            throw sneakyThrow(e);
        }
    }


    public TrustManager[] createTrustManagers() {
        Logger.log("SDK内部获取TrustManager");
        try {
            // 使用系统默认的证书校验
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 不声明受检异常而原样抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged without being declared.
        throw (T) thrown;
    }


}
