/*
 * Holds only the promote address, with a Lombok-generated getter and setter.
 */
package com.jalnoren.aiolos.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * 设备初始化结束后通知外部的数据
 */
@Getter
@Setter
public class DeviceInitData {
    private String promoteUrl;
}
