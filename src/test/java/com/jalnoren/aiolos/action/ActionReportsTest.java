/*
 * Robolectric tests of the reports PromoteReporter sends. Each is checked against what the shared
 * AnalyticsBackend recorded and what LocalStore caches afterwards. Every test starts with the
 * database ready, nothing in flight and an empty request log, and ends with the backend's failure
 * switches reset, because the backend, store and reporters are singletons shared by all tests in
 * the process. The static settle and await helpers also serve the other test classes.
 */
package com.jalnoren.aiolos.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.collect.PromoteReporter;
import com.jalnoren.aiolos.data.Database;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.pojo.UserActiveBean;
import com.jalnoren.aiolos.util.PrefsUtils;
import com.jalnoren.app.App;

import analyticsbackend.AnalyticsBackend;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Foreground time, login state, push token, user tags and promote info reach the backend
 * stand-in through PromoteReporter, and the answers land in the cached data.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionReportsTest {
    private static AnalyticsBackend backend;
    private final PromoteReporter promote = PromoteReporter.getInstance();
    private final LocalStore store = LocalStore.getInstance();

    @BeforeClass
    public static void startBackend() {
        backend = AnalyticsBackend.get();
    }

    @Before
    public void settleStart() throws Exception {
        // The app hands in its MSA ids, which starts the init flow at once rather than after a delay.
        promote.setMsaData(App.get(), "oaid-7", "aaid-7", "vaid-7");
        // Waits until the Database reports ready, so tests can query and insert rows.
        await(() -> !Database.getInstance().isNotReady());
        settle();
        // Drops requests left from earlier work, so a test's requests("X").get(0) is always its
        // own.
        backend.clear();
    }

    @After
    public void resetBackend() {
        // The backend is shared, so a test that forced failure, refusal, an error status or switch
        // values must not leave them for the next test.
        backend.setDown(false);
        backend.setRefuse(false);
        backend.setStatus(0);
        backend.setSwitch(false, false);
    }

    @Test
    public void foregroundTimeSendsTodaysMergedRowsToRegisterAndMergesTheAnswer() throws Exception {
        Database db = Database.getInstance();
        db.delete(db.queryAll());
        long now = System.currentTimeMillis();
        // A row three days old (3 × 86,400,000 ms), which the report must leave out because it is
        // not from today.
        db.insert(row("old", now - 3 * 86400000L, 50, 50), null);
        db.insert(row("s1", now, 5, 5), null);
        // Two rows for s1 (seconds 5 and 7, totals 5 and 12); the report must merge them into one
        // row with totalSeconds 12.
        db.insert(row("s1", now, 7, 12), null);
        store.setCacheData("{\"keep\":\"x\"}");
        promote.getUserActiveTracker().createSession();
        AtomicBoolean finished = new AtomicBoolean();

        promote.setForegroundTimeWithCallback(3, tag -> finished.set(true));
        await(finished::get);

        JSONArray list = new JSONObject(backend.requests("Register").get(0).body).getJSONArray("list");
        Map<String, JSONObject> rows = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            assertFalse("one row per session", rows.containsKey(r.getString("sessionID")));
            rows.put(r.getString("sessionID"), r);
        }
        assertFalse(rows.containsKey("old"));
        assertEquals(12, rows.get("s1").getLong("totalSeconds"));
        assertEquals(3, rows.get(SessionManager.getInstance().getSessionId()).getLong("seconds"));
        // Deletion happens asynchronously, so this waits for the table to empty instead of
        // checking once.
        await(() -> db.queryAll().isEmpty());
        JSONObject cache = new JSONObject(store.getCacheData());
        assertEquals("x", cache.getString("keep"));
        // The answer's fields are merged into the cached JSON: an existing key such as "keep"
        // survives, and new ones like activeSeconds arrive as strings.
        assertEquals("10", cache.getString("activeSeconds"));
    }

    @Test
    public void loginStateIsStoredAndSentAndTheAnswerIsMerged() throws Exception {
        store.setCacheData("{\"keep\":\"x\"}");
        // Arguments are account id, signature, VIP type, 100L and VIP end time; the assertions
        // below read back all of them except 100L.
        promote.reportActive(42L, "sig", 2, 100L, 200L);
        await(() -> store.getCacheData().contains("loginTime"));

        LoginActionImpl login = promote.getLoginReporter();
        assertEquals(42L, login.getAccountId());
        assertEquals("sig", login.getLoginSignature());
        assertEquals(2, login.getVipType());
        assertEquals(200L, login.getVipEndTime());
        assertTrue(backend.requests("LoginAction").get(0).signed);
        JSONObject cache = new JSONObject(store.getCacheData());
        assertEquals("x", cache.getString("keep"));
        assertEquals("42", cache.getString("loginAccountId"));
    }

    @Test
    public void pushTokenIsSentOnceResentAfterFailureAndOnlyStoredBeforeInit() throws Exception {
        // Empty cache data means no init data yet, so the token is only stored locally and no
        // Token request is made.
        store.setCacheData("");
        promote.reportEvent("tok-a", 1);
        assertEquals("tok-a", store.getToken());
        store.setCacheData("{\"keep\":\"x\"}");
        // Sending the already stored "tok-a" again sends nothing, and the repeated "tok-b" goes
        // out once, as the counts below show.
        promote.reportEvent("tok-a", 1);
        promote.reportEvent("tok-b", 2);
        promote.reportEvent("tok-b", 2);
        await(() -> tokens("tok-b") == 1);
        settle();
        assertEquals(0, tokens("tok-a"));
        assertEquals(1, tokens("tok-b"));

        // With the backend down the send fails and the stored token is cleared, so the same token
        // is sent again once the backend is back up.
        backend.setDown(true);
        promote.reportEvent("tok-c", 2);
        await(() -> TextUtils.isEmpty(store.getToken()));
        backend.clear();
        backend.setDown(false);
        promote.reportEvent("tok-c", 2);
        await(() -> tokens("tok-c") == 1);
        assertEquals("tok-c", store.getToken());
        assertEquals(2, store.getTokenType());

        // An error status is a failed send too.
        backend.setStatus(500);
        promote.reportEvent("tok-d", 2);
        await(() -> TextUtils.isEmpty(store.getToken()));
        backend.setStatus(0);
        promote.reportEvent("tok-d", 2);
        await(() -> tokens("tok-d") == 1);
    }

    @Test
    public void userTagSyncCachesTheAnsweredUserTag() throws Exception {
        store.setCacheData("{\"keep\":\"x\"}");
        // The entry level=3 must come back in the answer as userTag, a JSON string nested inside
        // the cached JSON.
        promote.reportEventMap(42L, "sig", Collections.singletonMap("level", "3"));
        await(() -> store.getCacheData().contains("userTag"));

        JSONObject cache = new JSONObject(store.getCacheData());
        assertEquals("x", cache.getString("keep"));
        assertEquals("3", new JSONObject(cache.getString("userTag")).getString("level"));
        assertTrue(backend.requests("UpdateTag").get(0).body.contains("level"));
    }

    @Test
    public void initReportCarriesPromoteInfoAndIdsAndDropsThePromoteInfoAfterSuccess() throws Exception {
        promote.setAppSetId("set-7");
        settle();
        promote.setPromoteInfo("vc-7", "100", "200");
        assertTrue(PrefsUtils.getString("HUAWEI_PROMOTE_INFO", "").contains("vc-7"));
        backend.clear();
        // No init data: a long absence makes the next report the init report.
        store.setCacheData("");
        promote.onResume(true, 1000000);
        // Waits for both the promote flag and the stored init answer, so the DeviceInit request
        // has been answered.
        await(() -> promote.isHuaweiPromoteSet() && !TextUtils.isEmpty(store.getCacheData()));

        AnalyticsBackend.Received init = backend.requests("DeviceInit").get(0);
        JSONObject body = new JSONObject(init.body);
        assertEquals("vc-7", new JSONObject(body.getString("promoteHuawei")).getString("virtualChannel"));
        // Device ids go in the client header, not the body: the oaid from setMsaData in
        // settleStart and the app set id from above.
        JSONObject header = new JSONObject(init.clientHeader);
        assertEquals("oaid-7", header.getString("oaid"));
        assertEquals("set-7", header.getString("appSetId"));
        assertEquals("", PrefsUtils.getString("HUAWEI_PROMOTE_INFO", ""));
        assertTrue(store.getCacheData().contains("deviceRegister"));
        // Once sent, later promote info is not taken again.
        promote.setPromoteInfo("vc-8", "1", "2");
        assertEquals("", PrefsUtils.getString("HUAWEI_PROMOTE_INFO", ""));
    }

    private static UserActiveBean row(String session, long created, long seconds, long total) {
        UserActiveBean bean = new UserActiveBean();
        bean.setSessionID(session);
        bean.setCreateDate(created);
        bean.setSeconds(seconds);
        bean.setTotalSeconds(total);
        return bean;
    }

    private static int tokens(String token) {
        // Counts Token requests whose body contains the token as a substring; no test token
        // contains another.
        return (int) backend.requests("Token").stream().filter(r -> r.body.contains(token)).count();
    }

    /** Waits until every request the backend got is answered and no init report is in flight. */
    public static void settle() throws Exception {
        await(() -> AnalyticsBackend.get().requests("").stream().allMatch(r -> r.answer != null)
                && !PromoteReporter.getInstance().getDeviceInitReporter().isReporting());
        // The extra 300 ms lets work that follows the last answer finish too.
        Thread.sleep(300);
    }

    public static void await(BooleanSupplier done) throws Exception {
        // Polls every 50 ms for up to 15 s and idles the Robolectric main looper each round so
        // tasks posted to the main thread run; a condition that turns true on the third check
        // returns after about 100 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
