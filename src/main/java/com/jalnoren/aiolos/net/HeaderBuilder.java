/*
 * Builds the client header as a string map. Header objects fill themselves through their process
 * methods and are turned into a map by a Gson JSON round trip. That map is then merged with the
 * JSON cached in LocalStore and with AiolosConfig.extraHeaders. buildHeaderString serializes the
 * merged map and encrypts it when request encryption is on; AiolosHttpClient's interceptor sends
 * the result as ClientHeaderInfo.
 */
package com.jalnoren.aiolos.net;

import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.crypto.Cipher;
import com.jalnoren.aiolos.data.LocalStore;
import com.jalnoren.aiolos.pojo.AiolosBaseHeader;
import com.jalnoren.aiolos.pojo.AiolosHeader;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.CipherKeyProvider;
import com.jalnoren.aiolos.util.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * 构造基础请求头
 */
public class HeaderBuilder {

    /**
     * Fills only the base fields; createHeader adds the fields that need the app context.
     */
    public static AiolosBaseHeader createBaseHeader() {
        AiolosBaseHeader header = new AiolosBaseHeader();
        header.processBaseHeader();
        return header;
    }

    private static AiolosHeader createHeader() {
        AiolosHeader header = new AiolosHeader();
        header.processBaseHeader();
        header.processCompleteHeader(AppInfo.getContext());
        return header;
    }

    /**
     * 生成header的Map
     */
    public static Map<String, String> getHeaderMap() {
        // The round trip works only when every field maps to a JSON value Gson can read as a
        // string. Unlike getHeaders, it merges neither cached data nor extra headers.
        AiolosBaseHeader header = createBaseHeader();
        Gson gson = new Gson();
        String baseHeader = gson.toJson(header);
        return gson.fromJson(baseHeader, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public static String buildHeaderString() {
        AiolosHeader header = createHeader();
        String headerJson = buildHeaderJson(header);
        Logger.log("【请求】:header insert after= " + headerJson);
        if (AiolosConfig.getInstance().isEnCodeRequestData()) {
            return Cipher.encrypt(headerJson, CipherKeyProvider.getKey());
        }
        return headerJson;
    }

    /**
     * 构造请求头信息
     */
    public static Map<String, String> getHeaders() {
        // Null without an app context, since the complete header is filled from it.
        if (AppInfo.getContext() == null) {
            return null;
        }
        AiolosHeader header = createHeader();
        return buildHeaderMap(header);
    }

    /**
     * Later sources win on duplicate keys. With "a":"1" in the header, {"a":"2"} cached and
     * "a":"3" in extraHeaders, the result holds "3". Any failure, such as cached data that is not
     * a flat JSON object of strings, yields null.
     */
    private static Map<String, String> buildHeaderMap(AiolosHeader header) {
        if (header == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            //构造基础Header信息
            String json = gson.toJson(header);
            Map<String, String> headers = gson.fromJson(json, new TypeToken<Map<String, String>>() {
            }.getType());
            //合并本地缓存的数据
            String cachedData = LocalStore.getInstance().getCacheData();
            if (!TextUtils.isEmpty(cachedData)) {
                Map<String, String> cachedDataMap = gson.fromJson(cachedData, new TypeToken<Map<String, String>>() {
                }.getType());
                if (cachedDataMap != null && !cachedDataMap.isEmpty()) {
                    headers.putAll(cachedDataMap);
                    // Clears only the freshly parsed copy; the data held by LocalStore is
                    // untouched.
                    cachedDataMap.clear();
                }
            }
            if (AiolosConfig.extraHeaders != null && !AiolosConfig.extraHeaders.isEmpty()) {
                headers.putAll(AiolosConfig.extraHeaders);
            }
            return headers;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String buildHeaderJson(AiolosHeader header) {
        Gson gson = new Gson();
        //构造基础Header信息
        String json = gson.toJson(header);
        try {
            Map<String, String> headers = buildHeaderMap(header);
            // Replaces the plain header JSON with the merged map, which includes cached entries;
            // a map that could not be built leaves the plain JSON.
            if (headers != null) {
                json = gson.toJson(headers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }


}
