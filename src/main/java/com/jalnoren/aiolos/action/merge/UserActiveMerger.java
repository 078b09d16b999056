/*
 * Collapses time rows to one per session id.
 */
package com.jalnoren.aiolos.action.merge;

import com.jalnoren.aiolos.pojo.UserActiveBean;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：合并时长数据，每个session只保留一条
 */
public class UserActiveMerger {

    /**
     * Rows come in insertion order, so a later row of a session replaces the earlier one: the
     * latest row carries the session's running total.
     */
    public static Map<String, UserActiveBean> merge(List<UserActiveBean> beanList) {
        Map<String, UserActiveBean> map = new LinkedHashMap<>();
        for (UserActiveBean bean : beanList) {
            // Replacing a value keeps the key's first position, so sessions come out in order of
            // first appearance; rows with a null session id also collapse into one entry.
            map.put(bean.getSessionID(), bean);
        }
        return map;
    }
}
