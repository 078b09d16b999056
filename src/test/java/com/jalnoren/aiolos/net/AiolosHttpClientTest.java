/*
 * Sends signed, encrypted POSTs through AiolosHttpClient.postBody to the AnalyticsBackend test
 * server and inspects what that server received. The post helper turns the OkHttp callback into a
 * CompletableFuture, and lastToken picks the newest request on the token path. LocalStore's cache
 * data and AiolosConfig.extraHeaders are shared by the whole process, so the test saves and
 * restores them around its posts.
 */
package com.jalnoren.aiolos.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.crypto.Cipher;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.util.CipherKeyProvider;
import com.jalnoren.aiolos.util.RequestSigner;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import analyticsbackend.AnalyticsBackend;
import okhttp3.Call;
import okhttp3.Callback;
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
        // The current cache data is kept so it can be put back after the test's own values have
        // been sent.
        String cached = LocalStore.getInstance().getCacheData();
        LocalStore.getInstance().setCacheData("{\"merged\":\"from-cache\"}");
        String body = post(RequestSigner.getTokenUrl(), json).get(20, TimeUnit.SECONDS);

        AnalyticsBackend.Received request = lastToken();
        assertTrue(request.signed);
        assertEquals(json, request.body);
        // ClientHeaderInfo travels encoded, so the raw header does not start with a brace; the
        // server's decoded clientHeader shows the cached JSON was folded in.
        assertFalse(request.headers.get("ClientHeaderInfo").startsWith("{"));
        assertEquals("from-cache", new JSONObject(request.clientHeader).getString("merged"));
        assertTrue(request.headers.get("User-Agent").startsWith(AiolosConfig.appName));
        for (String header : new String[]{"Accept-TimeZone", "Request-ID", "Accept-Language"}) {
            assertFalse(header, request.headers.get(header).isEmpty());
        }
        // The reply body is encrypted with the same key Cipher uses; once decrypted, its
        // resultCode must be "0".
        assertEquals("0", new JSONObject(Cipher.decrypt(body, CipherKeyProvider.getKey())).getString("resultCode"));

        // The app's extra headers go in without cached data as well.
        LocalStore.getInstance().setCacheData("");
        AiolosConfig.extraHeaders.put("extra", "x");
        post(RequestSigner.getTokenUrl(), json).get(20, TimeUnit.SECONDS);
        // The extra header is removed and the cache restored before the assert runs, so a failing
        // assert cannot leave them set for later tests.
        AiolosConfig.extraHeaders.remove("extra");
        LocalStore.getInstance().setCacheData(cached);
        assertEquals("x", new JSONObject(lastToken().clientHeader).getString("extra"));

        // A request that cannot be built is reported as failed.
        assertTrue(post("no url", json).isCompletedExceptionally());
    }

    private static AnalyticsBackend.Received lastToken() {
        List<AnalyticsBackend.Received> received = backend.requests("ActionData/Token");
        // This throws if nothing has arrived on the token path yet, because the list would be
        // empty.
        return received.get(received.size() - 1);
    }

    private static CompletableFuture<String> post(String url, String json) {
        CompletableFuture<String> answer = new CompletableFuture<>();
        AiolosHttpClient.getInstance().postBody(url, json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() reads the whole reply on the callback thread; the future holds
                // the still-encrypted text.
                answer.complete(response.body().string());
            }
        });
        return answer;
    }
}
