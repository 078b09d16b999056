/*
 * Adds a count and a merge key to an event.
 */
package com.jalnoren.aiolos.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * 计数事件：同一 md5Arg 的计数合并为一条
 */
@Getter
@Setter
public class EventCalculateBean extends EventBean {
    private int count;

    /**
     * 合并计数的依据：事件id、会话id和两个参数
     */
    public String getMd5Arg() {
        // Null parts join as "null": id e1, session s1 and no args give e1_s1_null_null.
        return getEventid() + "_" + getEventSessionid() + "_" + getEventArg1() + "_" + getEventArg2();
    }
}
