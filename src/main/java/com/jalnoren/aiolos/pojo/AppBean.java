/*
 * Plain Lombok-accessor holder for the app key, package name, version and channel of an event
 * upload.
 */
package com.jalnoren.aiolos.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * 上报数据中的应用信息
 */
@Getter
@Setter
public class AppBean {
    private String appkey;
    private String packagename;
    private String version;
    private String channel;
}
