/*
 * Robolectric tests of what the switch answer and the account cache put into the event payload.
 * Each test makes sure the device has init data, then drives a switch request or login calls. It
 * then forces an upload with upload(), which pauses EventReporter and returns the first decoded
 * event body. The shared backend's refuse and switch settings are reset after each test.
 */
package com.jalnoren.aiolos.collect;

import static com.jalnoren.aiolos.action.ActionReportsTest.await;
import static com.jalnoren.aiolos.action.ActionReportsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.action.LoginActionImpl;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.PrefsUtils;

import analyticsbackend.AnalyticsBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The switch answer turns page tracking and app collection on, and the collected apps go
 * into the next payload; the accounts cache goes out with the payload and is cleared by status 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchAndAccountTest {
    private static AnalyticsBackend backend;

    @BeforeClass
    public static void startBackend() {
        backend = AnalyticsBackend.get();
    }

    @Before
    public void settleStart() throws Exception {
        // Waits out requests from the SDK start and from earlier tests before anything is changed.
        settle();
        // The payload goes out only once the device has its init data.
        if (TextUtils.isEmpty(LocalStore.getInstance().getCacheData())) {
            // Seeds data only when none exists, leaving init data from a previous test in place.
            LocalStore.getInstance().setCacheData("{\"keep\":\"x\"}");
        }
    }

    @After
    public void resetBackend() {
        backend.setRefuse(false);
        backend.setSwitch(false, false);
    }

    @Test
    public void switchAnswerTurnsOnPageTrackingAndAppCollectionAndTheAppsGoOut() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.versionName = "2.0";
        // Adds a second installed package to Robolectric's PackageManager, so the collector has
        // something besides this app to find.
        shadowOf(AppInfo.getContext().getPackageManager()).installPackage(other);
        backend.setSwitch(true, true);
        // Asked again after the start's request has ended.
        SwitchManager.getInstance().requestSwitch(AiolosConfig.appKey);
        // The cached app list appears once the switch answer has enabled collection, so its
        // presence shows the answer was handled.
        await(() -> InstalledAppCollector.getInstance().readCachedInfo() != null);

        SwitchManager.SwitchBean bean = SwitchManager.getInstance().getSwitchBean();
        assertTrue(bean.pageTrackingSwitch && bean.appInfoCollect);
        // The collection switch is persisted to preferences as well.
        assertTrue(PrefsUtils.getBoolean("SwitchBean_appInfoCollect", false));
        JSONObject payload = upload();
        assertTrue(payload.getJSONObject("collect").toString(), payload.getJSONObject("collect")
                .getJSONArray("data").toString().contains("com.example.other"));

        // Turned off again: nothing is collected and "collect" leaves the payload.
        backend.setSwitch(false, false);
        SwitchManager.getInstance().requestSwitch(AiolosConfig.appKey);
        // Switching collection off clears the cached list again.
        await(() -> InstalledAppCollector.getInstance().readCachedInfo() == null);
        assertFalse(SwitchManager.getInstance().getSwitchBean().pageTrackingSwitch);
        // With collection off, the payload has no "collect" key at all rather than an empty one.
        assertFalse(upload().has("collect"));
    }

    @Test
    public void accountsAreCachedOnceEachSentWithThePayloadAndClearedOnlyByStatusOne() throws Exception {
        AccountCache accounts = AccountCache.getInstance();
        accounts.clearCache();
        LoginActionImpl login = PromoteReporter.getInstance().getLoginReporter();
        login.setAccountId(7);
        // Calls with 7 twice, then 8, then 0: the repeat and the 0 are not cached, which leaves
        // two accounts.
        login.setAccountId(7);
        login.setAccountId(8);
        login.setAccountId(0);
        assertEquals(2, accounts.readCachedAccounts().length());

        // While the backend refuses, the accounts still go out but stay cached for the next
        // upload.
        backend.setRefuse(true);
        assertEquals(2, upload().getJSONObject("account").getJSONArray("data").length());
        assertEquals(2, accounts.readCachedAccounts().length());

        backend.setRefuse(false);
        JSONArray sent = upload().getJSONObject("account").getJSONArray("data");
        // Accounts are sent in the order they were cached.
        assertEquals(7, sent.getJSONObject(0).getLong("uid"));
        assertEquals(8, sent.getJSONObject(1).getLong("uid"));
        assertNull(accounts.readCachedAccounts());
    }

    /** A pause uploads the payload; returns what the backend decoded. */
    private static JSONObject upload() throws Exception {
        backend.clear();
        EventReporter.getInstance().onPause(1000);
        // Waits for an answered event request, then settles, so follow-up work such as clearing
        // the account cache has finished before the assertions.
        await(() -> backend.requests("event").stream().anyMatch(r -> r.answer != null));
        settle();
        // Only the first event request after clear() is returned.
        return new JSONObject(backend.requests("event").get(0).body);
    }
}
