/*
 * Lombok-accessor holder for one event's eight text fields; the event value and both args are
 * strings, so callers format numbers themselves.
 */
package com.jalnoren.aiolos.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * 事件，写入 event.cache 时对应 eid/eud/etp/eva/eex/ea1/ea2/ave
 */
@Getter
@Setter
public class EventBean {
    private String eventid;
    private String eventSessionid;
    private String eventType;
    private String eventValue;
    private String eventExtra;
    private String eventArg1;
    private String eventArg2;
    private String appversion;
}
