/*
 * Request holder built in one constructor call, with the arguments in the order accountId,
 * loginSignature, tagMap.
 */
package com.jalnoren.aiolos.pojo;

import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * 用户标签同步的请求数据
 */
@AllArgsConstructor
public class UserTagEntry {
    private long accountId;
    private String loginSignature;
    private Map<String, String> tagMap;
}
