/*
 * Accepts a line only if it parses as a JSON object or array; empty, scalar or malformed text
 * returns false.
 */
package com.jalnoren.aiolos.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 校验缓存文件的一行：一个 JSON 对象或数组
 */
public class LineValidator {

    public boolean isValid(String line) {
        try {
            // Only the first value is read, so text after a complete one is not examined.
            Object value = new JSONTokener(line).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (Exception e) {
            return false;
        }
    }
}
