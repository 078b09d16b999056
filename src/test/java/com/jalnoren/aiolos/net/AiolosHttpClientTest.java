package com.jalnoren.aiolos.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnoren.aiolos.crypto.Cipher;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.CipherKeyProvider;
import com.jalnoren.aiolos.util.RequestSigner;
import com.ralbetec.jalnoren.network.persistentcookiejar.PersistentCookieJar;
import com.ralbetec.jalnoren.network.persistentcookiejar.cache.SetCookieCache;
import com.ralbetec.jalnoren.network.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import analyticsbackend.AnalyticsBackend;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class AiolosHttpClientTest {

    private static AnalyticsBackend backend;

    @BeforeClass
    public static void startBackend() {
        backend = AnalyticsBackend.get();
    }

    @Test
    public void signedEncryptedRequestCarriesTheHeaders() throws Exception {
        String json = "{\"token\":\"t-42\",\"tokenType\":3}";
        CompletableFuture<String> answer = new CompletableFuture<>();
        AiolosHttpClient.getInstance().postBody(RequestSigner.getTokenUrl(), json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                answer.complete(response.body().string());
            }
        });
        String body = answer.get(20, TimeUnit.SECONDS);

        List<AnalyticsBackend.Received> received = backend.requests("ActionData/Token");
        AnalyticsBackend.Received request = received.get(received.size() - 1);
        assertTrue(request.signed);
        assertEquals(json, request.body);
        assertFalse(request.headers.get("ClientHeaderInfo").startsWith("{"));
        assertTrue(request.clientHeader.startsWith("{"));
        for (String header : new String[]{"User-Agent", "Accept-TimeZone", "Request-ID", "Accept-Language"}) {
            assertFalse(header, request.headers.get(header).isEmpty());
        }
        assertEquals("0", new JSONObject(Cipher.decrypt(body, CipherKeyProvider.getKey())).getString("resultCode"));
    }

    @Test
    public void persistentCookiesOutliveTheJar() {
        HttpUrl url = HttpUrl.get(backend.url() + "/ActionData/Token");
        Cookie kept = Cookie.parse(url, "sid=abc; Max-Age=3600; Path=/");
        Cookie session = Cookie.parse(url, "tmp=1; Path=/");
        new PersistentCookieJar(AppInfo.getApplication(), new SetCookieCache(), new SharedPrefsCookiePersistor(AppInfo.getApplication()))
                .saveFromResponse(url, List.of(kept, session));

        List<Cookie> loaded = new PersistentCookieJar(AppInfo.getApplication(), new SetCookieCache(),
                new SharedPrefsCookiePersistor(AppInfo.getApplication())).loadForRequest(url);
        assertEquals(Collections.singletonList(kept.toString()), loaded.stream().map(Cookie::toString).toList());
    }
}
