/*
 * Signs outgoing OkHttp requests and builds the endpoint URLs. signRequest gathers the request's
 * query parameters into a map sorted case-insensitively and adds the common parameters, including
 * MD5 hashes of the header text and of the decompressed body. It then hashes the lowercased query
 * string plus the sign key and writes every parameter back into the URL. Base URLs depend on the
 * test-environment flag and on whether the default locale language is Chinese. When
 * AiolosConfig.serverUrl is set, it replaces their scheme, host and port.
 */
package com.jalnoren.aiolos.util;

import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.crypto.Md5Util;

import java.io.EOFException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

/**
 * 请求签名工具类，提供各接口 URL 构建和 MD5 签名功能。
 */
public class RequestSigner {

    /**
     * 拼接参数进行 md5 加密.
     *
     * @param map       请求的 url 参数
     * @param secretKey 签名密钥
     * @return md5 加密签名
     */
    private static String computeSignature(TreeMap<String, String> map, String secretKey) {
        // The string is built without URL encoding and lowercased as a whole, keys and values
        // alike, before the key is appended. Example: {b=2, A=X} sorts to "A=X&b=2" and becomes
        // "a=x&b=2". The sign key is appended to that, and the MD5 of the result is the signature.
        return Md5Util.encode(buildQueryString(map, false).toLowerCase(Locale.ENGLISH) + secretKey, 32);
    }

    /**
     * 对 Request 进行签名，将签名参数附加到 URL 中。
     *
     * @param headerString 用于计算 HeaderMD5 的内容
     * @param request   原始 Request
     * @return 签名后的完整 URL 字符串
     */
    public static String signRequest(String headerString, Request request) {
        String key = AiolosConfig.appKey;
        String signature;
        String contentMd5 = "";
        String productId;
        String timestamp;
        TreeMap<String, String> params = sortedQueryParams(request);
        String headerMd5 = Md5Util.encode(headerString, 32);
        // getBodyMd5 returns "" when there is no body, so ContentMD5 is then left out below;
        // buildQueryString would also skip an empty value.
        contentMd5 = getBodyMd5(request);
        productId = String.valueOf(AiolosConfig.productId);
        timestamp = String.valueOf(TimeUtil.getTimestamp());
        // 公共参数
        params.put("AppKey", key);
        if (!TextUtils.isEmpty(contentMd5)) {
            params.put("ContentMD5", contentMd5);
        }
        params.put("HeaderMD5", headerMd5);
        params.put("ProductID", productId);
        params.put("EncryptType", AiolosConfig.getInstance().getEncryptType());
        params.put("SignatureStamp", timestamp);
        // SignatureMD5 is added only after hashing, so it is not part of the signed string.
        signature = computeSignature(params, CipherKeyProvider.getSignKey());
        params.put("SignatureMD5", signature);
        Set<String> keys = params.keySet();
        HttpUrl.Builder urlBuilder = request.url().newBuilder();
        for (String k : keys) {
            // Removing before adding replaces any value the URL already had for a name instead of
            // adding a second one.
            urlBuilder.removeAllQueryParameters(k);
            urlBuilder.addQueryParameter(k, params.get(k));
        }
        HttpUrl httpUrl = urlBuilder.build();
        return httpUrl.toString();
    }

    /**
     * 获取 RequestBody 的 MD5（支持 Gzip 解压）。
     *
     * @param request OkHttp Request
     * @return 请求体的 MD5 字符串
     */
    public static String getBodyMd5(Request request) {
        if (request == null) {
            return "";
        }
        String bodyString = "";
        try {
            RequestBody body = request.body();
            // contentLength is -1 when the length is unknown, which does not return here, so such
            // bodies are still hashed.
            if (body == null || body.contentLength() == 0) {
                return "";
            }
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            // Multipart bodies are hashed from their raw bytes without any gzip check.
            if (body instanceof MultipartBody) {
                // 包含文件，不解压
                bodyString = new String(buffer.readByteArray());
            } else {
                byte[] bytes;
                // A body that does not look like text is taken as gzip and decompressed first, so
                // the hash covers the uncompressed text.
                if (isPlainText(buffer)) {
                    // 未 gzip 未压缩
                    bytes = buffer.readByteArray();
                } else {
                    // gzip 压缩
                    BufferedSource source = Okio.buffer(new GzipSource(buffer));
                    bytes = source.readByteArray();
                    source.close();
                }
                bodyString = new String(bytes);
            }
            return Md5Util.encode(bodyString, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bodyString;
    }

    private static boolean isPlainText(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long size = buffer.size();
            long byteCount = 64; // 最多复制前 64 字节用于判断
            // At most the first 64 bytes are copied, leaving the body buffer itself unread for the
            // hash.
            buffer.copyTo(prefix, 0, size < byteCount ? size : byteCount);

            // 前 16 个码点中存在非空白的控制字符则不是明文
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }

                int codePoint = prefix.readUtf8CodePoint();
                // Tabs, newlines and other whitespace controls are allowed. Any other control
                // character among the first 16 code points marks the data as binary.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            // An EOFException while decoding the prefix counts as not plain text.
            return false;
        }
    }

    /**
     * 构建参数字符串，如：
     * name1=value1&name2=value2&name3=value3
     *
     * @param map       数据
     * @param urlEncode 是否进行url编码
     * @return 字符串
     */
    public static String buildQueryString(Map<String, String> map, boolean urlEncode) {
        if (map == null || map.size() == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (String key : map.keySet()) {
            String value = map.get(key);
            // An empty value drops its key entirely, so "k=" never appears.
            if (TextUtils.isEmpty(value)) { // Skip empty value.
                continue;
            }
            builder.append(key)
                    .append("=");
            if (urlEncode) {
                value = URLEncoder.encode(value);
            }
            builder.append(value)
                    .append("&");
        }
        // Removes the trailing "&".
        return builder.deleteCharAt(builder.length() - 1).toString();
    }


    /**
     * 根据 Request 构造参数排序后的 TreeMap。
     *
     * @param request OkHttp Request
     * @return 按参数名排序的 TreeMap
     */
    private static TreeMap<String, String> sortedQueryParams(Request request) {
        HttpUrl httpUrl = request.url();
        Set<String> queryParameterNames = httpUrl.queryParameterNames();
        TreeMap<String, String> params = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // Keys that differ only in case compare as equal, so they share one map entry.
                return o1.toLowerCase(Locale.ENGLISH)
                        .compareTo(o2.toLowerCase(Locale.ENGLISH));
            }
        });
        for (String name : queryParameterNames) {
            // queryParameter gives the first value when a name repeats, so only that value is
            // signed and written back.
            params.put(name, httpUrl.queryParameter(name));
        }
        return params;
    }

    public static String getTagUpdateUrl() {
        // Each endpoint path is appended to a base that ends with "/".
        return getApiBaseUrl() + "ActionData/UpdateTag";
    }

    public static String getLoginActionUrl() {
        return getApiBaseUrl() + "ActionData/LoginAction";
    }

    public static String getDeviceInitUrl() {
        return getApiBaseUrl() + "ActionData/DeviceInit";
    }

    public static String getTokenUrl() {
        return getApiBaseUrl() + "ActionData/Token";
    }

    public static String getRegisterUrl() {
        return getRegisterBaseUrl() + "ActionData/Register";
    }

    public static String getApiBaseUrl() {
        String apiBaseUrl;
        // The test environment overrides the language check. Otherwise, a default locale language
        // other than "zh" selects the global host.
        if (AiolosConfig.isTestEnvironment) {
            apiBaseUrl = "https://api-staging.example/";
        } else {
            // 国区、海外地址
            if (AppInfo.isNonChineseLanguage()) {
                // 海外
                apiBaseUrl = "https://api-global.example/";
            } else {
                // 国区
                apiBaseUrl = "https://api.example/";
            }
        }
        return withServerUrl(apiBaseUrl);
    }

    public static String getRegisterBaseUrl() {
        String apiBaseUrl;
        if (AiolosConfig.isTestEnvironment) {
            apiBaseUrl = "https://register-staging.example/";
        } else {
            // 国区、海外地址
            if (AppInfo.isNonChineseLanguage()) {
                // 海外
                apiBaseUrl = "https://register-global.example/";
            } else {
                // 国区
                apiBaseUrl = "https://register.example/";
            }
        }
        return withServerUrl(apiBaseUrl);
    }

    /**
     * With AiolosConfig.serverUrl set, the scheme, host and port of the URL are replaced by it and
     * the path is kept.
     */
    public static String withServerUrl(String url) {
        if (TextUtils.isEmpty(AiolosConfig.serverUrl)) {
            return url;
        }
        // Trailing slashes are stripped from serverUrl and the base URL's encoded path is
        // appended. For a base with path "/", the result is serverUrl with exactly one trailing
        // "/", to which the endpoint name is then added.
        return AiolosConfig.serverUrl.replaceAll("/+$", "") + HttpUrl.get(url).encodedPath();
    }
}
