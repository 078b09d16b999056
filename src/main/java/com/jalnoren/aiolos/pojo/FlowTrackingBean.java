/*
 * Lombok-accessor holder for one flow step; every field, the tracked time included, is kept as a
 * String.
 */
package com.jalnoren.aiolos.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户流程追踪的一条记录
 */
@Getter
@Setter
public class FlowTrackingBean {
    private String sourceTrackArg1;
    private String sourceTrackArg2;
    private String sourceTrackedTime;
    private String aims;
    private String aimsActiveType;
    private String aimsTrackCsValue;
    private String appVersion;
}
