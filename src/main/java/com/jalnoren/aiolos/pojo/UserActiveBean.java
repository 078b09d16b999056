/*
 * Lombok-accessor holder; isUpdate is an int flag and the times are longs.
 */
package com.jalnoren.aiolos.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * 一个会话的使用时长（秒）
 */
@Getter
@Setter
public class UserActiveBean {
    private String sessionID;
    private long createDate;
    private int isUpdate;
    private long seconds;
    private long totalSeconds;
}
