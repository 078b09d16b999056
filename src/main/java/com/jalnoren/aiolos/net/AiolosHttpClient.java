/*
 * Wraps one OkHttp client in an eagerly created singleton. The constructor builds the client with
 * these parts: timeouts from AiolosConfig in seconds, TLS from SessionManager's trust managers, a
 * persistent cookie jar, a hostname verifier and one interceptor. Every request passes through
 * that interceptor. It adds User-Agent, the ClientHeaderInfo string from HeaderBuilder, a time
 * zone and a fresh Request-ID, plus Accept-Language when available. For the ActionData endpoints
 * in needsEncryption, it swaps the URL for RequestSigner's signed one. The post methods enqueue
 * calls and report through the caller's Callback; only postBody encrypts the body.
 */
package com.jalnoren.aiolos.net;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.crypto.Cipher;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.CipherKeyProvider;
import com.jalnoren.aiolos.util.DeviceInfo;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.RequestSigner;
import com.jalnoren.aiolos.util.TimeUtil;
import com.ralbetec.android.base.util.LanguageUtil;
import com.ralbetec.jalnoren.network.persistentcookiejar.PersistentCookieJar;
import com.ralbetec.jalnoren.network.persistentcookiejar.cache.SetCookieCache;
import com.ralbetec.jalnoren.network.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AiolosHttpClient {
    /**
     * Created at class load, so initClient runs on first use of the class. AppInfo's application,
     * AiolosConfig and SessionManager must be set up by then.
     */
    private static final AiolosHttpClient instance = new AiolosHttpClient();

    /**
     * Empty, so no host is rejected by this list; any hostname added here fails verification even
     * when its certificate matches.
     */
    private static String[] excludedHosts = {};
    private OkHttpClient client;
    /**
     * Built lazily by getUserAgent on the first request, then reused.
     */
    private String userAgent;


    private AiolosHttpClient() {
        initClient();
    }


    /**
     * Cookies are kept in the application's SharedPreferences, so they survive process restarts
     * and a rebuilt client reuses them.
     */
    private PersistentCookieJar createCookieJar() {
        Logger.log("设置cookiejar");
        Application app = AppInfo.getApplication();
        return new PersistentCookieJar(app,
                new SetCookieCache(),
                new SharedPrefsCookiePersistor(app)
        );
    }


    /**
     * Any failure is rethrown unchecked, which aborts initClient and, during class load, creation
     * of the singleton.
     */
    private SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, SessionManager.getInstance().getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty parts get placeholder words so the format keeps every field, and the result is
     * URL-encoded. For example, name "demo", version "1", model "M1", release "12" and country
     * "DE" give "demo/1(M1;android 12;DE)", sent as "demo%2F1%28M1%3Bandroid+12%3BDE%29". If
     * encoding fails, the value becomes "errorAgent".
     */
    private void initUserAgent() {
        String appName = AiolosConfig.appName;
        String appVersion = AiolosConfig.appVersion;
        String model = "";
        try {
            model = Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(model)) {
            model = "model";
        }

        String buildVersion = Build.VERSION.RELEASE;
        if (TextUtils.isEmpty(buildVersion)) {
            buildVersion = "buildVersion";
        }

        String country = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(country)) {
            country = "country";
        }

        try {
            userAgent = appName + "/" + appVersion + "(" + model + ";android " + buildVersion + ";" + country + ")";
            userAgent = URLEncoder.encode(userAgent, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            userAgent = "errorAgent";
        }
        Logger.log("【请求】:User-Agent = " + userAgent);
    }

    public static synchronized AiolosHttpClient getInstance() {
        return instance;
    }

    private String getUserAgent() {
        if (TextUtils.isEmpty(userAgent)) {
            initUserAgent();
        }
        return userAgent;
    }


    /**
     * Rejects empty hostnames and excluded hosts; every other host is decided by the platform's
     * default verifier.
     */
    private HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (TextUtils.isEmpty(hostname)) {
                    return false;
                }
                return !Arrays.asList(excludedHosts).contains(hostname)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    /**
     * 初始化网络客户端
     */
    public void initClient() {
        // Can be called again to replace the client; calls already enqueued keep the old one.
        // Timeouts are read from AiolosConfig only when the client is built.
        client = new OkHttpClient.Builder()
                //设置超时时间
                .connectTimeout(AiolosConfig.getInstance().getConnectTimeout(), TimeUnit.SECONDS)
                .writeTimeout(AiolosConfig.getInstance().getWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(AiolosConfig.getInstance().getReadTimeout(), TimeUnit.SECONDS)
                //设置ssl
                .sslSocketFactory(createSslSocketFactory(), (X509TrustManager) SessionManager.getInstance().getTrustManagers()[0])
                //设置cookiejar
                .cookieJar(createCookieJar())
                //设置hostnameVerifier
                .hostnameVerifier(createHostnameVerifier())
                .addInterceptor(new Interceptor() { //拦截器
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Generated on each pass through the interceptor, so every request,
                        // including one the caller sends again, carries a new ID.
                        final String requestID = DeviceInfo.generateUuid();
                        Request original = chain.request();
                        String url = original.url().toString();
                        Logger.log("【请求】:cur url = " + url);
                        String headerString = "";
                        // A failure while building the header leaves ClientHeaderInfo empty
                        // instead of failing the request.
                        try {
                            headerString = HeaderBuilder.buildHeaderString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Request.Builder requestBuilder = original.newBuilder()
                                .url(url)
                                .addHeader("User-Agent", getUserAgent())
                                .addHeader("ClientHeaderInfo", headerString)
                                .addHeader("Accept-TimeZone", TimeUtil.getTimeZone())
                                .addHeader("Request-ID", requestID);//请求id，由客户端生成，唯一标识一次请求
                        String language = LanguageUtil.getAcceptAppLanguage();
                        if (!TextUtils.isEmpty(language)) {
                            requestBuilder = requestBuilder.addHeader("Accept-Language", language);
                        }
                        // For matched endpoints, the signed URL from RequestSigner, built from the
                        // same header string, replaces the original; other requests keep their
                        // URL.
                        if (needsEncryption(url)) {
                            url = RequestSigner.signRequest(headerString, original);
                            Logger.log("【请求】:end url = " + url);
                        }

                        requestBuilder.url(url);

                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                })
                .build();
    }


    /**
     * 以post提交表单数据
     */
    public void postForm(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        // A null or empty map sends an empty form body.
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> item : params.entrySet()) {
                formBuilder.add(item.getKey(), item.getValue());
            }
        }

        Request request = new Request.Builder()
                .url(url)
                .post(formBuilder.build())
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * 以post提交json数据
     */
    public void postBody(String url, String json, Callback callback) {
        // Encrypts when configured and sends the result as octet-stream. Any exception while
        // building is delivered as onFailure with a null Call, so callbacks must not rely on the
        // Call argument.
        try {
            if (AiolosConfig.getInstance().isEnCodeRequestData()) {
                json = Cipher.encrypt(json, CipherKeyProvider.getKey());
            }

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream; charset=utf-8"), json);
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(null, new IOException(e));
        }

    }

    /**
     * 以post提交表单数据
     */
    public void postFormWithHeader(String url, Map<String, String> params, Callback callback, String header) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> item : params.entrySet()) {
                formBuilder.add(item.getKey(), item.getValue());
            }
        }

        Request request = new Request.Builder()
                .addHeader("sve", header)
                .url(url)
                .post(formBuilder.build())
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Plain substring checks on the full URL, so any URL containing one of these segments matches,
     * query strings included, e.g. ".../ActionData/Token?id=1".
     */
    private boolean needsEncryption(String url) {
        return url.contains("ActionData/DeviceInit") ||
                url.contains("ActionData/Register") ||
                url.contains("ActionData/Token") ||
                url.contains("ActionData/LoginAction") ||
                url.contains("ActionData/UpdateTag");
    }


    public void release() {
    }


}
