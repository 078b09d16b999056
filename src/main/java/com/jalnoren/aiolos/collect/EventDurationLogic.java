/*
 * Measures how long events last. startTimer or startTimerWithArgs stores an EventTimer under a
 * string key, and one of the three end methods finds it, computes its duration and hands a type
 * "10" EventBean to EventLogic. accumulateTime adds a span to every non-persistent timer, and that
 * span is subtracted from the wall time when the timer ends. Timers live in one HashMap shared by
 * all methods; reset replaces it, and getTimers creates it on first use.
 */
package com.jalnoren.aiolos.collect;

import android.text.TextUtils;

import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.pojo.EventBean;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 介绍: 事件的耗时相关
 */
public class EventDurationLogic {

    private static final EventDurationLogic instance = new EventDurationLogic();

    /**
     * The key is the event id alone, or eventId + arg1 + arg2 joined with no separator.
     */
    private Map<String, EventTimer> timers;

    private EventDurationLogic() {
    }

    /**
     * 获取单例对象 {@link EventDurationLogic}
     */
    public static synchronized EventDurationLogic getInstance() {
        return instance;
    }

    /**
     * 获取 事件定时器列表
     */
    public Map<String, EventTimer> getTimers() {
        if (timers == null) {
            timers = new HashMap<>();
        }
        return timers;
    }

    /**
     * 重置 定时器列表
     */
    public void reset() {
        timers = new HashMap<>();
    }

    /**
     * 累计所有 定时器的耗时
     *
     * @param ms 累积增量, 单位毫秒数
     */
    public void accumulateTime(long ms) {
        // Nothing happens before any timer exists. Persistent timers are skipped, so their
        // duration stays the full wall time.
        if (timers == null || timers.size() <= 0) {
            return;
        }

        for (Map.Entry<String, EventTimer> entry : timers.entrySet()) {
            EventTimer timer = entry.getValue();
            if (timer.isPersistent()) continue;
            timer.setAccumulatedTime(timer.getAccumulatedTime() + ms);
        }
    }

    /**
     * 启动定时器, 建立一条新记录
     *
     * @param persistent 是否不参与累积计时
     */
    public void startTimer(String eventId, boolean persistent) {
        long startTime = TimeUtil.getCurrentTime();
        EventTimer timer = new EventTimer();
        timer.setEventId(eventId);
        timer.setStartTime(startTime);
        timer.setPersistent(persistent);
        // Starting a timer whose key already exists replaces the running one, which is then lost
        // without an event.
        getTimers().put(eventId, timer);
    }

    /**
     * 启动定时器, 建立一条新记录
     *
     * @param persistent 是否不参与累积计时
     */
    public void startTimerWithArgs(String eventId, String arg1, String arg2, boolean persistent) {
        long startTime = TimeUtil.getCurrentTime();
        EventTimer timer = new EventTimer();
        timer.setEventId(eventId);
        timer.setStartTime(startTime);
        timer.setArg1(arg1);
        timer.setArg2(arg2);
        timer.setPersistent(persistent);
        // Plain concatenation means ("ab","c") and ("a","bc") give the same key, eventId + "abc",
        // and a null argument adds the text "null".
        getTimers().put(eventId + arg1 + arg2, timer);
    }

    /**
     * 结束计时器,判断是否命中记录
     */
    public void endTimer(String eventId) {
        if (timers == null || timers.size() <= 0) {
            return;
        }
        EventTimer eventTimer = timers.get(eventId);
        String endId = eventId;

        // A timer started with eventId alone ends first. Otherwise the first key starting with
        // eventId ends, and HashMap order decides which one when several match, including timers
        // started with args.
        for (String key : timers.keySet()) {
            if (eventTimer == null && !TextUtils.isEmpty(key) && key.startsWith(eventId)) {
                endId = key;
                eventTimer = timers.get(key);
                // The loop breaks before finishTimer removes the key, so the key set is not
                // changed while it is being iterated.
                break;
            }
        }

        if (eventTimer != null) {
            finishTimer(endId, eventTimer);
        }
    }

    /**
     * 通过 eventId + arg1 的前缀进行查找
     */
    public void endTimerByPrefix(String eventId, String arg1) {
        if (timers == null || timers.size() <= 0) {
            return;
        }
        String endId = "";
        EventTimer eventTimer = null;

        for (String key : timers.keySet()) {
            // The prefix is eventId + arg1, so it also matches any key that merely begins with
            // that text, such as a longer event id. HashMap order picks among several matches.
            if (!TextUtils.isEmpty(key) && key.startsWith(eventId + arg1)) {
                endId = key;
                eventTimer = timers.get(key);
                break;
            }
        }

        if (eventTimer != null) {
            finishTimer(endId, eventTimer);
        }
    }

    /**
     * 结束计时器,判断是否命中记录
     *
     * @param arg1    跟 startTimer 的 arg1, arg2 保持一致
     */
    public void endTimerWithArgs(String eventId, String arg1, String arg2) {
        if (timers == null || timers.size() <= 0) {
            return;
        }

        // The key is rebuilt exactly as startTimerWithArgs built it, so only the same three values
        // find the timer.
        String endId = eventId + arg1 + arg2;
        EventTimer eventTimer = timers.get(endId);
        if (eventTimer != null) {
            finishTimer(endId, eventTimer);
        }
    }

    /**
     * @param endId :timer 对应的 key
     * @param timer :timer 对象
     */
    private void finishTimer(String endId, EventTimer timer) {
        // Duration is the elapsed wall time minus the accumulated span. For example, a start at
        // 1000, 300 accumulated and an end at 2000 give 700.
        long duration = TimeUtil.getCurrentTime() - timer.getStartTime() - timer.getAccumulatedTime();
        timer.setDuration(duration);

        // {"eid":"","eud":sessionid,"etp":"10","eva":1440447703252,"eex":1000,"ea1":"key","ea2":"id","ave":"1.0.0"}
        EventBean bean = new EventBean();
        bean.setEventid(timer.getEventId());
        bean.setEventSessionid(SessionManager.getInstance().getSessionId());
        bean.setEventType("10");
        // eventValue holds the start time, and eventExtra holds the duration in the unit
        // TimeUtil.getCurrentTime uses.
        bean.setEventValue("" + timer.getStartTime());
        bean.setEventExtra("" + timer.getDuration());
        bean.setEventArg1(timer.getArg1());
        bean.setEventArg2(timer.getArg2());
        bean.setAppversion(AiolosConfig.appVersion);

        // The bean only joins EventLogic's in-memory list; EventLogic's end methods flush it to
        // file afterwards. Removing the timer stops it from ending twice.
        EventLogic.getInstance().addEvent(bean);
        getTimers().remove(endId);

        Logger.log("endEvent:[eventid:" + timer.getEventId() + "],[arg1:" + timer.getArg1() + "],[arg2:" + timer.getArg2() + "],[duration: + " + timer.getDuration() + " +]");
    }

    /**
     * 事件时间统计实体
     */
    class EventTimer {
        private String eventId;
        private String arg1;
        private String arg2;
        private long startTime;
        private long duration;

        // 是否不参与累积计时
        private boolean persistent;
        // 累积的毫秒数
        private long accumulatedTime;

        public boolean isPersistent() {
            return persistent;
        }

        public void setPersistent(boolean persistent) {
            this.persistent = persistent;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }

        public String getEventId() {
            return eventId;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setAccumulatedTime(long accumulatedTime) {
            this.accumulatedTime = accumulatedTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public String getArg2() {
            return arg2;
        }

        public String getArg1() {
            return arg1;
        }

        public long getAccumulatedTime() {
            return accumulatedTime;
        }

        public void setArg2(String arg2) {
            this.arg2 = arg2;
        }

        public void setArg1(String arg1) {
            this.arg1 = arg1;
        }
    }
}
