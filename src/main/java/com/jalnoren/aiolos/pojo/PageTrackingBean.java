/*
 * Lombok-accessor holder for one page path row; a new row starts with empty viewName, viewPrevious
 * and screenPrevious and both end flags at "0", so only sessionId and screenName start null.
 */
package com.jalnoren.aiolos.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * 页面路径的一条记录：场景（viewName 为 ""）或场景中的视图
 */
@Getter
@Setter
public class PageTrackingBean {
    private String sessionId;
    private String viewName = "";
    private int viewClickCount;
    private long viewFirstActiveTime;
    private int viewIndexInSession;
    private int viewIndexInScreen;
    private String viewPrevious = "";
    private String viewIsEnd = "0";
    private String screenName;
    private int screenIndexInSession;
    private long screenEnterTime;
    private long screenStayDuration;
    private String screenPrevious = "";
    private String screenIsEnd = "0";
}
