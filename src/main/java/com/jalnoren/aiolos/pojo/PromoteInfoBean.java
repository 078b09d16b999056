/*
 * Lombok-accessor holder whose two times are kept as strings, not numbers.
 */
package com.jalnoren.aiolos.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * 分包推广信息
 */
@Getter
@Setter
public class PromoteInfoBean {
    private String virtualChannel;
    private String clickTime;
    private String installCompleteTime;
}
