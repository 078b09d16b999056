/*
 * Lombok-accessor holder for the device fields of an upload, every one a String, including the
 * resolution and the several device identifiers.
 */
package com.jalnoren.aiolos.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * 上报数据中的设备信息
 */
@Getter
@Setter
public class DevBean {
    private String devid;
    private String bid;
    private String brand;
    private String devType;
    private String systemType;
    private String systemVersion;
    private String resolution;
    private String language;
    private String bitmapid;
    private String mac;
    private String androidid;
    private String oaid;
}
