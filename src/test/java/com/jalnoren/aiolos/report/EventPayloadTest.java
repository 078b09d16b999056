/*
 * Checks end to end what the analytics SDK sends when GameActivity goes to the background. Events,
 * counts, timers, page views, module time, flow tracks, user tags and stored values all arrive in
 * one payload that AnalyticsBackend decodes. Each test records data, then calls upload to pause
 * and stop the activity and read the newest request on the event path. The before step first makes
 * sure device-init data is cached, lets pending work settle and clears the backend. The SDK
 * singletons keep state across tests, so tests wait for their caches to empty before finishing.
 */
package com.jalnoren.aiolos.report;

import static com.jalnoren.aiolos.action.ActionReportsTest.await;
import static com.jalnoren.aiolos.action.ActionReportsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.jalnoren.aiolos.Aiolos;
import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.collect.EventLogic;
import com.jalnoren.aiolos.collect.EventReporter;
import com.jalnoren.aiolos.collect.ModuleTracker;
import com.jalnoren.aiolos.collect.PageTracker;
import com.jalnoren.aiolos.collect.SwitchManager;
import com.jalnoren.aiolos.collect.TrackLogic;
import com.jalnoren.aiolos.collect.UserTagTracker;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.PrefsUtils;
import com.jalnoren.app.App;
import com.jalnoren.app.GameActivity;

import analyticsbackend.AnalyticsBackend;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What the SDK collects goes out on pause in the one encoded payload that the backend
 * stand-in decodes, driven by the app's activity going to the background and back.
 */
@RunWith(RobolectricTestRunner.class)
public class EventPayloadTest {
    /**
     * The event id under which the once-per-run report appears in the payload's data list.
     */
    private static final String SAFE_EVENT = "GC80F37FA_AF24_EE8E_C131_B77CCCB4064B";
    private static AnalyticsBackend backend;
    private ActivityController<GameActivity> activity;
    /** The backend's answer to the last upload. */
    private String answer;

    @BeforeClass
    public static void startBackend() {
        backend = AnalyticsBackend.get();
    }

    @Before
    public void startActivity() throws Exception {
        // Puts the backend back to accepting and up, in case a previous test switched either off.
        backend.setRefuse(false);
        backend.setDown(false);
        activity = Robolectric.buildActivity(GameActivity.class).setup();
        if (TextUtils.isEmpty(LocalStore.getInstance().getCacheData())) {
            // Without init data a pause sends the pending device-init report; events wait for it.
            activity.pause().stop();
            await(() -> !TextUtils.isEmpty(LocalStore.getInstance().getCacheData()));
            activity.restart().resume();
        }
        // settle lets pending work finish and clear drops every request so far, so upload sees
        // only this test's traffic.
        settle();
        backend.clear();
    }

    @Test
    public void eventsCountsAndTimersGoOutOnPauseAndStatusOneClearsThem() throws Exception {
        EventLogic events = EventLogic.getInstance();
        // The boolean decides whether background time counts: timer_fg stops while in the
        // background and timer_all keeps running.
        events.startTimer("timer_fg", false);
        events.startTimer("timer_all", true);
        events.startTimerWithArgs("timer_args", "a1", "a2", true);
        activity.pause().stop();
        // The app spends 500 ms in the background, and the timer values below are compared against
        // this.
        Thread.sleep(500);
        activity.restart().resume();
        settle();

        Aiolos.getInstance().recordEvent("ev_plain");
        Aiolos.getInstance().recordEvent("ev_value", "v1");
        events.recordEventWithArgs("ev_args", "a1", "a2");
        events.countEvent("ev_count", 2);
        events.countEvent("ev_count", 3);
        events.endTimer("timer_fg");
        events.endTimer("timer_all");
        events.endTimerByPrefix("timer_args", "a1");
        Map<String, JSONObject> sent = byId(upload().getJSONArray("data"));

        assertEquals("0", sent.get("ev_plain").getString("etp"));
        assertEquals("v1", sent.get("ev_value").getString("ea1"));
        assertEquals("a2", sent.get("ev_args").getString("ea2"));
        // Two countEvent calls for one id merge into a single entry with etp "20", and eex holds
        // the sum, 2 + 3 = 5.
        assertEquals("20", sent.get("ev_count").getString("etp"));
        assertEquals("5", sent.get("ev_count").getString("eex"));
        assertEquals(SessionManager.getInstance().getSessionId(), sent.get("ev_plain").getString("eud"));
        long foreground = sent.get("timer_fg").getLong("eex");
        long all = sent.get("timer_all").getLong("eex");
        // timer_all also counted the 500 ms pause, so it must exceed timer_fg by at least 450,
        // which leaves 50 ms slack.
        assertTrue(foreground + " / " + all, all - foreground >= 450);
        assertEquals("a2", sent.get("timer_args").getString("ea2"));
        // After an accepted upload the stored events are cleared; waiting for that stops them from
        // leaking into the next test.
        await(() -> isEmpty(events.getEvents()));
    }

    @Test
    public void eventsRecordedOnTwoThreadsAreEachWrittenOnce() throws Exception {
        Thread other = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                Aiolos.getInstance().recordEvent("ev_thread_b");
            }
        });
        other.start();
        for (int i = 0; i < 200; i++) {
            Aiolos.getInstance().recordEvent("ev_thread_a");
        }
        other.join();
        String events = events();
        // split returns one more piece than there are matches, so each count minus one must be
        // exactly 200: no event lost or written twice.
        assertEquals(200, events.split("ev_thread_a").length - 1);
        assertEquals(200, events.split("ev_thread_b").length - 1);
    }

    @Test
    public void pauseWithCallbackHearsTheEndOfItsUpload() throws Exception {
        EventReporter reporter = EventReporter.getInstance();
        AtomicInteger finished = new AtomicInteger();
        // A plain pause while its upload is in flight.
        reporter.onPauseWithCallback(100, tag -> finished.incrementAndGet());
        // This second pause arrives while the first upload is still in flight, and the callback
        // must still run exactly once.
        reporter.onPause(100);
        await(() -> finished.get() == 1);
        settle();

        // Nothing to send: a cache at its size limit is dropped.
        AiolosConfig.getInstance().setClearEventDataSize(0);
        // The callback still fires when nothing goes out; the limit goes back to 5 right after, so
        // later tests upload normally.
        reporter.onPauseWithCallback(100, tag -> finished.incrementAndGet());
        AiolosConfig.getInstance().setClearEventDataSize(5);
        await(() -> finished.get() == 2);
    }

    @Test
    public void operationDaysCountFromTheFirstLaunch() {
        // The first launch is stored as two days ago, and the days are counted inclusively, so the
        // result is "3".
        PrefsUtils.setLongIn(App.get(), "operation_days_time", System.currentTimeMillis() - 2 * 86400000L);
        for (int launch = 0; launch < 2; launch++) {
            // Resetting the cached value to -1 forces a fresh computation; getting "3" on both
            // passes shows a later launch keeps the stored first-launch time.
            AppInfo.operationDays = -1;
            assertEquals("3", AppInfo.getOperationDays(App.get()));
        }
    }

    @Test
    public void anotherStatusOrNoNetworkKeepsTheEvents() throws Exception {
        Aiolos.getInstance().recordEvent("ev_kept");
        // A refusing backend still receives ev_kept but answers status "0", and the events stay
        // stored.
        backend.setRefuse(true);
        assertTrue(byId(upload().getJSONArray("data")).containsKey("ev_kept"));
        assertEquals("{\"status\":\"0\"}", answer);
        assertTrue(events().contains("ev_kept"));
        backend.setRefuse(false);

        ConnectivityManager manager = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, a pause sends nothing within 300 ms and the events stay; the
        // saved network info is put back so the next upload works.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.pause().stop();
        Thread.sleep(300);
        assertTrue(backend.requests("event").isEmpty());
        assertTrue(events().contains("ev_kept"));
        activity.restart().resume();
        shadowOf(manager).setActiveNetworkInfo(network);

        assertTrue(byId(upload().getJSONArray("data")).containsKey("ev_kept"));
        await(() -> isEmpty(EventLogic.getInstance().getEvents()));
    }

    @Test
    public void pageViewsClicksAndStaysGoOutAsPageWhenTheSwitchIsOn() throws Exception {
        // Page tracking is switched on directly in the shared switch bean.
        SwitchManager.getInstance().getSwitchBean().pageTrackingSwitch = true;
        PageTracker pages = PageTracker.getInstance();
        pages.onViewActivating("Home", "");
        pages.onViewActivating("Home", "btnPlay");
        // The two btnPlay clicks on Home merge into one view entry with vcc 2, so the page list is
        // Home, the btnPlay view and Shop: 3 entries.
        pages.onViewActivating("Home", "btnPlay");
        long shopEntered = System.currentTimeMillis();
        pages.onViewActivating("Shop", "");
        activity.pause().stop();
        Thread.sleep(400);
        activity.restart().resume();
        long back = System.currentTimeMillis();
        settle();

        JSONArray page = upload().getJSONArray("page");
        assertEquals(3, page.length());
        JSONObject view = page.getJSONObject(1);
        assertEquals("btnPlay", view.getString("vna"));
        assertEquals(2, view.getInt("vcc"));
        JSONObject shop = page.getJSONObject(2);
        assertEquals("Shop", shop.getString("sna"));
        assertEquals("Home", shop.getString("sls"));
        assertEquals("1", shop.getString("sed"));
        // Shop's stay ssd may be at most the wall time minus 350 ms; the 400 ms pause is in that
        // wall time, so time spent paused is not counted as stay.
        long stay = shop.getLong("ssd");
        assertTrue(String.valueOf(stay), stay >= 0 && stay <= back - shopEntered - 350);
        await(() -> PageTracker.getInstance().readCache().length() == 0);
    }

    @Test
    public void moduleTimeGoesOutAsParentAndReopensInTheForeground() throws Exception {
        ModuleTracker modules = ModuleTracker.getInstance();
        modules.enterModule("parent");
        modules.setCStoCS("k1", "sprite1");
        // At least 200 ms pass inside the module before upload, and the cs object carries the
        // k1/sprite1 pair set by setCStoCS.
        Thread.sleep(200);
        JSONArray parent = upload().getJSONObject("parent").getJSONArray("data");
        assertEquals(1, parent.length());
        assertTrue(parent.getJSONObject(0).getLong("dur") >= 200);
        assertEquals("sprite1", parent.getJSONObject(0).getJSONObject("cs").getString("k1"));
        await(() -> modules.readCache() == null);

        // Resuming reopens the module in the foreground, so the next pause sends one more parent
        // entry.
        activity.restart().resume();
        assertEquals(1, upload().getJSONObject("parent").getJSONArray("data").length());
    }

    @Test
    public void flowTracksGoOutAsFlow() throws Exception {
        TrackLogic tracks = TrackLogic.getInstance();
        tracks.addTrack("src1", "src2", "aim1");
        // flush writes each track out before the next is added.
        tracks.flush();
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("tcs", "cs1");
        extras.put("aim2", "click");
        // The extras map keeps its insertion order; in the payload, its aim2 key becomes aim with
        // "click" as aic, and tcs passes through unchanged.
        tracks.addTrackWithExtras("src3", "src4", extras);
        tracks.flush();

        JSONArray flow = upload().getJSONArray("flow");
        assertEquals(2, flow.length());
        assertEquals("aim1", flow.getJSONObject(0).getString("aim"));
        JSONObject second = flow.getJSONObject(1);
        assertEquals("src3", second.getString("tr1"));
        assertEquals("aim2", second.getString("aim"));
        assertEquals("click", second.getString("aic"));
        assertEquals("cs1", second.getString("tcs"));
        await(() -> tracks.readTracksFromFile() == null);
    }

    @Test
    public void userTagsAndStoredValuesGoOutInThePayload() throws Exception {
        UserTagTracker.getInstance().addTag("key1", "gold");
        Map<String, String> tags = new HashMap<>();
        tags.put("key2", "v2");
        // The SDK drops a tag key it does not know, so "unknown" is missing from ntf.
        tags.put("unknown", "x");
        UserTagTracker.getInstance().addTags(tags);
        EventReporter reporter = EventReporter.getInstance();
        // putString adds a top/tok pair to tof, and updateString adds a tag to taf joined with a
        // dash, giving level-7.
        reporter.putString("fcm", "token1");
        reporter.updateString("level", "7");
        // The removeString calls set top-level fields: bym "2024-05" is split into yea "2024" and
        // mon "05", and bsx " 1 " is trimmed to "1".
        reporter.removeString("bym", "2024-05");
        reporter.removeString("bsx", " 1 ");
        reporter.removeString("bag", "big");
        reporter.removeString("uct", "3");

        JSONObject payload = upload();
        JSONObject ntf = payload.getJSONObject("ntf");
        assertEquals("gold", ntf.getString("key1"));
        assertEquals("v2", ntf.getString("key2"));
        assertFalse(ntf.has("unknown"));
        JSONObject token = payload.getJSONArray("tof").getJSONObject(0);
        assertEquals("fcm", token.getString("top"));
        assertEquals("token1", token.getString("tok"));
        assertEquals("level-7", payload.getJSONArray("taf").getJSONObject(0).getString("tag"));
        assertEquals("2024", payload.getString("yea"));
        assertEquals("05", payload.getString("mon"));
        assertEquals("1", payload.getString("bsx"));
        assertEquals("big", payload.getString("bag"));
        assertEquals("3", payload.getString("uct"));

        // Status "1" drops the user tags that went out; a removed key goes out empty.
        reporter.removeKey("bag");
        activity.restart().resume();
        payload = upload();
        assertNull(payload.optJSONObject("ntf"));
        assertEquals("", payload.getString("bag"));
    }

    @Test
    public void safeInfoIsRecordedOncePerRunOnPause() throws Exception {
        // A new run: the flag lives as long as the process.
        Field reported = EventReporter.class.getDeclaredField("safeInfoReported");
        // The flag is private, so reflection resets it to act as if the process had restarted.
        reported.setAccessible(true);
        reported.set(EventReporter.getInstance(), false);
        // Waits until AppInfo.getElapsedTime reaches at least 1100 ms; with 300 ms already elapsed
        // it sleeps 800 ms, and never a negative time.
        Thread.sleep(Math.max(0, 1100 - AppInfo.getElapsedTime()));

        JSONObject first = byId(upload().getJSONArray("data")).get(SAFE_EVENT);
        // The ea1 field of the report holds a non-empty JSON object.
        assertTrue(new JSONObject(first.getString("ea1")).length() > 0);
        activity.restart().resume();
        // The flag is now set, so the next pause does not send the report again.
        assertFalse(byId(upload().getJSONArray("data")).containsKey(SAFE_EVENT));
    }

    /** Sends the activity to the background and returns the payload that the backend decoded. */
    private JSONObject upload() throws Exception {
        // Waits for the first event request, then settles so that a later request from the same
        // pause also arrives, and takes the newest one. It keeps the backend's reply for tests
        // that check it, and clears the backend so the next upload starts empty.
        activity.pause().stop();
        await(() -> !backend.requests("event").isEmpty());
        settle();
        List<AnalyticsBackend.Received> list = backend.requests("event");
        AnalyticsBackend.Received received = list.get(list.size() - 1);
        answer = received.answer;
        backend.clear();
        assertFalse("payload not decoded", received.body.isEmpty());
        return new JSONObject(received.body);
    }

    private static String events() {
        // String.valueOf turns a null list into "null", so callers can search the text either way.
        return String.valueOf(EventLogic.getInstance().getEvents());
    }

    private static Map<String, JSONObject> byId(JSONArray data) throws Exception {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < data.length(); i++) {
            // If an eid repeats, only its last entry is kept.
            map.put(data.getJSONObject(i).getString("eid"), data.getJSONObject(i));
        }
        return map;
    }

    private static boolean isEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }
}
