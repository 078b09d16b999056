/*
 * Buffers analytics events in memory, appends them as JSON lines to an event.cache file, and
 * fronts the count and duration helpers. init must run first: it creates the list and file handle,
 * initialises EventCalculateCache and resets the timers, and addEvent silently drops beans while
 * the list is null. Recorded events and ended timers are flushed to the file at once. Counted
 * events reach the list only through flushCalculatedEvents and are written by a later flushEvents.
 * loadCachedEvents reads the file back, clearing it or returning null when a size or memory limit
 * is hit.
 */
package com.jalnoren.aiolos.collect;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.pojo.EventBean;
import com.jalnoren.aiolos.pojo.EventCalculateBean;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.DeviceInfo;
import com.jalnoren.aiolos.util.FileUtils;
import com.jalnoren.aiolos.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 类介绍：事件逻辑处理
 */
public class EventLogic {

    private static final EventLogic instance = new EventLogic();
    private File eventFile;
    private String eventFileName = "event.cache";
    /**
     * A CopyOnWriteArrayList, so addEvent can append while flushEvents copies and later removes
     * its snapshot.
     */
    private CopyOnWriteArrayList<EventBean> eventList;

    private EventLogic() {
    }

    /**
     * 获取事件单例
     */
    public static synchronized EventLogic getInstance() {
        return instance;
    }

    /**
     * 初始化事件存储文件
     */
    private void initStorage() {
        if (eventList == null) {
            eventList = new CopyOnWriteArrayList<>();
        }
        // The file handle is replaced on every init call, while an existing list and its unsaved
        // beans are kept.
        eventFile = FileUtils.getFile(AppInfo.getContext(), eventFileName);
    }

    /**
     * 将缓存中的事件数据落地存储
     */
    public synchronized void flushEvents() {
        try {
            // Each bean becomes one JSON line. The written beans are removed only after every line
            // is appended, and a failure leaves the list as it is. Beans added meanwhile stay.
            if (eventList != null && eventList.size() > 0) {
                List<EventBean> written = new ArrayList<>(eventList);
                for (EventBean bean : written) {
                    JSONObject json = new JSONObject();
                    json.put("eid", bean.getEventid());
                    json.put("eud", bean.getEventSessionid());
                    json.put("etp", bean.getEventType());
                    json.put("eva", bean.getEventValue());
                    json.put("eex", bean.getEventExtra());
                    json.put("ea1", bean.getEventArg1());
                    json.put("ea2", bean.getEventArg2());
                    json.put("ave", bean.getAppversion());
                    String content = json.toString();
                    FileUtils.appendLine(eventFile, content, true);
                }
                eventList.removeAll(written);
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException pass on unwrapped. The callers in this file
            // catch them as Exception and print them.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * 计算指定事件次数
     */
    public void countEvent(String eventId, int count) {
        EventCalculateCache.getInstance().countEvent(eventId, count);
    }

    /**
     * 重置缓存
     */
    public void resetCache() {
        deleteCacheFile();
    }

    /**
     * 记录事件，立即落地
     * {"eid":"","eud":sessionid,"etp":"0","eva":1440447703252,"eex":"0","ea1":"key","ea2":"id","ave":"1.0.0"}
     */
    public void recordEvent(String eventId) {
        EventBean bean = new EventBean();
        bean.setEventid(eventId);
        bean.setEventSessionid(SessionManager.getInstance().getSessionId());
        // Type "0" and extra "0" are fixed for recorded events. The event is written to file at
        // once rather than at the next flush.
        bean.setEventType("0");
        bean.setEventValue("" + TimeUtil.getCurrentTime());
        bean.setEventExtra("0");
        bean.setAppversion(AiolosConfig.appVersion);

        addEvent(bean);

        try {
            flushEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据内存情况读取事件
     */
    public List<String> getEvents() {
        return loadCachedEvents();
    }

    /**
     * 读取文件中的事件数据
     */
    public List<String> loadCachedEvents() {
        // logFileSize is whole megabytes by integer division, so a 2.5 MB file counts as 2.
        if (eventFile != null) {
            // 事件日志文件: 单位MB
            long logFileSize = eventFile.length() / 1024 / 1024;
            // 可用内存空间: 单位MB
            float availableMem = DeviceInfo.getAvailableMemory() / 1048576.0f;

            // 超过单文件最大值时, 会清空所有缓存
            int logFileCacheSize = AiolosConfig.getInstance().getClearEventDataSize();
            // The limit is multiplied as a long, so large values cannot overflow int. With a limit
            // of 5, a file of 5,242,880 bytes or more is emptied and nothing is returned.
            if (eventFile.length() >= logFileCacheSize * 1048576L) {
                deleteCacheFile();
                return null;
            }

            // 当 (内存空间 - 缓存日志大小) <  1.00 MB 时候, 就不读取事件
            float availableSize = availableMem - logFileSize;
            // For example, 1.5 MB of free memory with a 1 MB file leaves 0.5, so nothing is read,
            // but the file is kept.
            if (availableSize < 1.0f) {
                return null;
            }
        }
        // When eventFile is null, the size checks are skipped and FileUtils.readLines receives
        // null.
        return FileUtils.readLines(eventFile);
    }

    /**
     * 初始化底层依赖
     */
    public void init() {
        initStorage();
        // Calling init again replaces the count map and drops all running timers along with their
        // data.
        EventCalculateCache.getInstance().init();
        EventDurationLogic.getInstance().reset();
    }

    /**
     * 计算指定事件次数
     */
    public void countEventWithArgs(String eventId, String arg1, String arg2, int count) {
        EventCalculateCache.getInstance().countEventWithArgs(eventId, arg1, arg2, count);
    }

    /**
     * 启动定时器, 建立一条新记录
     *
     * @param persistent 是否不参与累积计时
     */
    public void startTimer(String eventId, boolean persistent) {
        EventDurationLogic.getInstance().startTimer(eventId, persistent);
    }

    /**
     * 启动定时器, 建立一条新记录
     *
     * @param persistent 是否不参与累积计时
     */
    public void startTimerWithArgs(String eventId, String arg1, String arg2, boolean persistent) {
        EventDurationLogic.getInstance().startTimerWithArgs(eventId, arg1, arg2, persistent);
    }

    /**
     * 结束计时器,判断是否命中记录
     */
    public void endTimer(String eventId) {
        EventDurationLogic.getInstance().endTimer(eventId);
        try {
            flushEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过 eventId + arg1 的前缀进行查找
     */
    public void endTimerByPrefix(String eventId, String arg1) {
        EventDurationLogic.getInstance().endTimerByPrefix(eventId, arg1);
        try {
            flushEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录事件，立即落地
     */
    public void recordEventWithArgs(String eventId, String arg1, String arg2) {
        EventBean bean = new EventBean();
        bean.setEventid(eventId);
        bean.setEventSessionid(SessionManager.getInstance().getSessionId());
        bean.setEventType("0");
        bean.setEventValue("" + TimeUtil.getCurrentTime());
        bean.setEventExtra("0");
        bean.setEventArg1(arg1);
        bean.setEventArg2(arg2);
        bean.setAppversion(AiolosConfig.appVersion);

        addEvent(bean);

        try {
            flushEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 结束计时器,判断是否命中记录
     *
     * @param arg1    跟 startTimer 的 arg1, arg2 保持一致
     */
    public void endTimerWithArgs(String eventId, String arg1, String arg2) {
        EventDurationLogic.getInstance().endTimerWithArgs(eventId, arg1, arg2);
        try {
            flushEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 辅助生成事件列表
     */
    public void addEvent(EventBean bean) {
        if (bean != null && eventList != null) {
            eventList.add(bean);
        }
    }

    /**
     * 将本次计算结果加入事件缓存列表
     */
    public void flushCalculatedEvents() {
        Map<String, EventCalculateBean> calculateMap = EventCalculateCache.getInstance().getEventMap();
        if (calculateMap != null && calculateMap.size() > 0) {
            for (Map.Entry<String, EventCalculateBean> entry : calculateMap.entrySet()) {
                // EventCalculateBean is assigned to EventBean, so counted entries are written with
                // the same fields as other events. They are only queued here and are written at
                // the next flushEvents. The map is then emptied, so totals restart at zero.
                EventBean bean = entry.getValue();
                eventList.add(bean);
            }
            EventCalculateCache.getInstance().clear();
        }
    }

    /**
     * 删除本地存储的文本内容
     */
    public void deleteCacheFile() {
        // Empties the file but leaves the in-memory list untouched, so unflushed beans are still
        // written later.
        FileUtils.clearFile(eventFile);
    }

    /**
     * 累积计数
     *
     * @param ms 累积增量, 单位毫秒数
     */
    public void accumulateTimers(long ms) {
        EventDurationLogic.getInstance().accumulateTime(ms);
    }

    /**
     * 不声明地抛出受检异常
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable escape without a throws clause. The
        // declared return type lets callers write throw sneakyThrow(...), although the method
        // never returns.
        throw (T) thrown;
    }
}
