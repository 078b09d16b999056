/*
 * Aggregates count events in memory. Each call builds a type "20" bean stamped with the current
 * session, time and app version, and addCount merges beans with matching MD5 keys into one running
 * total. init must run first, because until eventMap exists every count is dropped. EventLogic
 * reads the live map through getEventMap and then empties it with clear.
 */
package com.jalnoren.aiolos.collect;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.crypto.Md5Util;
import com.jalnoren.aiolos.pojo.EventCalculateBean;
import com.jalnoren.aiolos.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 类介绍：会话事件计算缓存
 */

public class EventCalculateCache {
    private static final EventCalculateCache instance = new EventCalculateCache();
    private Map<String, EventCalculateBean> eventMap;

    private EventCalculateCache() {
    }

    /**
     * 获取单例对象 {@link EventCalculateCache}
     */
    public static synchronized EventCalculateCache getInstance() {
        return instance;
    }

    /**
     * 计算指定事件次数
     */
    public void countEvent(String eventId, int count) {
        EventCalculateBean bean = new EventCalculateBean();
        bean.setEventid(eventId);
        bean.setEventSessionid(SessionManager.getInstance().getSessionId());
        bean.setEventType("20");
        // The time of the first occurrence is set here. Later merges overwrite it with the current
        // time.
        bean.setEventValue("" + TimeUtil.getCurrentTime());
        bean.setAppversion(AiolosConfig.appVersion);

        addCount(bean, count);
    }

    public void init() {
        eventMap = new HashMap<>();
    }

    /**
     * 获取计算次数表
     */
    public Map<String, EventCalculateBean> getEventMap() {
        return eventMap;
    }

    /**
     * 计算指定事件次数
     * {"eid":"事件id","eud":sessionid,"etp":"20","eva":"时间戳","eex":"次数","ea1":"","ea2":"","ave":"app版本号"}
     */
    public void countEventWithArgs(String eventId, String arg1, String arg2, int count) {
        EventCalculateBean bean = new EventCalculateBean();
        bean.setEventid(eventId);
        bean.setEventSessionid(SessionManager.getInstance().getSessionId());
        bean.setEventType("20");
        bean.setEventValue("" + TimeUtil.getCurrentTime());
        bean.setEventArg1(arg1);
        bean.setEventArg2(arg2);
        bean.setAppversion(AiolosConfig.appVersion);

        addCount(bean, count);
    }

    /**
     * 按照同样的规则,计数
     * 唯一判断的标记,是 md5Arg 的 md5 值
     */
    private void addCount(EventCalculateBean bean, int count) {
        if (eventMap == null) {
            return;
        }
        // Zero or negative counts are counted as one.
        if (count <= 0) {
            count = 1;
        }

        String md5Arg = bean.getMd5Arg();
        // The key is Md5Util.encode of bean.getMd5Arg with argument 16, so beans that give the
        // same md5Arg share one entry.
        md5Arg = Md5Util.encode(md5Arg, 16);

        if (!eventMap.containsKey(md5Arg)) {
            bean.setEventExtra(String.valueOf(count));
            bean.setCount(count);
            eventMap.put(md5Arg, bean);
        } else {
            // Merging keeps the first bean and raises its total. For example, counts 3 then 2 give
            // count 5 and eventExtra "5". The newer bean is discarded, and the stored time is set
            // to now.
            EventCalculateBean eventBean = eventMap.get(md5Arg);
            if (eventBean != null) {
                int total = eventBean.getCount() + count;
                eventBean.setEventExtra(String.valueOf(total));
                eventBean.setCount(total);
                eventBean.setEventValue("" + TimeUtil.getCurrentTime());
            }
        }
    }

    /**
     * 清空映射表
     */
    public void clear() {
        if (eventMap != null) {
            eventMap.clear();
        }
    }
}
