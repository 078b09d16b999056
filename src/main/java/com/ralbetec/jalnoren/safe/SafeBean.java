/*
 * Fourteen string fields describing the app and device; Lombok's @AllArgsConstructor generates the
 * only constructor, which takes them in declaration order.
 */
package com.ralbetec.jalnoren.safe;

import lombok.AllArgsConstructor;

/**
 * 运行环境的安全信息，以 JSON 作为事件值上报一次
 */
@AllArgsConstructor
public class SafeBean {
    private String packageName;
    private String installer;
    private String appVersion;
    private String debuggable;
    private String debuggerConnected;
    private String adbEnabled;
    private String rooted;
    private String testKeys;
    private String emulator;
    private String brand;
    private String model;
    private String sdkInt;
    private String fingerprint;
    private String abi;
}
