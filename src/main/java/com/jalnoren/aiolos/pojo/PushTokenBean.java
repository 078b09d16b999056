/*
 * Holds a push token with an int type code.
 */
package com.jalnoren.aiolos.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * 推送令牌上报数据
 */
@Getter
@Setter
public class PushTokenBean {
    private String token;
    private int tokenType;
}
