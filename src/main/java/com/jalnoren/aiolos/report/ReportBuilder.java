/*
 * Builds the encrypted report payload and keeps the preference-backed values that go into it.
 * encode calls buildPayload, which gathers device and app fields from the DataBean, the event
 * strings, cached data from other collectors, tag and push-token arrays, user tags and the stored
 * base values into one JSONObject, then encrypts its text with Cipher. addTag and addPushToken
 * each store a value under its own preference key and record that key in a JSON array held under
 * tagKey or tokenKey. buildTagArray and buildTokenArray later walk those arrays to read the values
 * back. restoreValue and clearValue write or remove the base values by a short type code.
 */
package com.jalnoren.aiolos.report;

import android.content.Context;
import android.text.TextUtils;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.collect.AccountCache;
import com.jalnoren.aiolos.collect.InstalledAppCollector;
import com.jalnoren.aiolos.collect.ModuleTracker;
import com.jalnoren.aiolos.collect.PageTracker;
import com.jalnoren.aiolos.collect.SwitchManager;
import com.jalnoren.aiolos.collect.TrackLogic;
import com.jalnoren.aiolos.collect.UserTagTracker;
import com.jalnoren.aiolos.crypto.Cipher;
import com.jalnoren.aiolos.pojo.AppBean;
import com.jalnoren.aiolos.pojo.DataBean;
import com.jalnoren.aiolos.pojo.DevBean;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.CipherKeyProvider;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.PrefsUtils;
import com.jalnoren.aiolos.util.TimeUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：组装并加密上报数据
 */
public class ReportBuilder {

    /**
     * Saves the token under push_token_<from>, then adds that key name to the array under tokenKey
     * if absent; calling twice with from "a" leaves one "push_token_a" entry, while the token
     * value is overwritten each time.
     */
    public static void addPushToken(Context context, String from, String token) {
        try {
            String tokenName = "push_token_" + from;
            PrefsUtils.setStringIn(context, tokenName, token);
            String tokenJsonString = PrefsUtils.getStringIn(context, tokenKey, "");
            JSONArray tokenArray = null;
            if (TextUtils.isEmpty(tokenJsonString)) {
                tokenArray = new JSONArray();
            } else {
                tokenArray = new JSONArray(tokenJsonString);
            }
            boolean isExist = false;
            // An empty array skips the duplicate scan; in both branches the array is written back
            // only when a name was added.
            if (tokenArray.length() == 0) {
                tokenArray.put(tokenName);
                PrefsUtils.setStringIn(context, tokenKey, tokenArray.toString());
            } else {
                for (int i = 0; i < tokenArray.length(); i++) {
                    if (TextUtils.equals(tokenName, tokenArray.getString(i))) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    tokenArray.put(tokenName);
                    PrefsUtils.setStringIn(context, tokenKey, tokenArray.toString());
                }
            }
        } catch (JSONException e) {
            // A JSONException from the stored array is printed and swallowed, and the token value
            // written first stays stored.
            e.printStackTrace();
        }
    }

    /**
     * restoreValue and clearValue map type codes to these keys, and buildPayload reads them into
     * the uct, yea, bsx, mon and bag fields.
     */
    private static String uctKey = "base_u_c";
    private static String yearKey = "base_u_y";
    private static String statKey = "base_u_s";
    private static String monthKey = "base_u_m";
    private static String bagKey = "base_u_g";
    /**
     * This key and tokenKey each hold a JSON array of preference key names, not the values
     * themselves.
     */
    private static String tagKey = "base_u_t";
    private static String tokenKey = "base_u_token";

    /**
     * The payload is encrypted with the provider key into the text Cipher returns.
     * JSON errors from buildPayload leave here unchecked.
     */
    public static String encode(Context context, DataBean dataBean) {
        JSONObject object = buildPayload(context, dataBean);
        Logger.log("【事件】:handleData:" + object.toString());
        //加密数据
        String enData = Cipher.encrypt(object.toString(), CipherKeyProvider.getKey());
        Logger.log("【事件】:enData:" + enData);
        return enData;
    }

    /**
     * Optional sections are added only when their source yields data; the base values, ntp and sve
     * are always present, with empty strings standing in for unset base values.
     */
    private static JSONObject buildPayload(Context context, DataBean dataBean) {
        try {
            AppBean appBean = dataBean.getApp();
            DevBean devBean = dataBean.getDev();
            List<String> events = dataBean.getEvents();
            JSONObject object = new JSONObject();

            // Special channels send gid in place of the four device identifiers; the remaining
            // device and app fields follow in both cases.
            if (AppInfo.isSpecialChannel()) {
                object.put("gid", AiolosConfig.gid);
            } else {
                object.put("mac", devBean.getMac());
                object.put("aid", devBean.getAndroidid());
                object.put("bti", devBean.getBitmapid());
                object.put("oaid", devBean.getOaid());
            }

            object.put("aky", appBean.getAppkey());
            object.put("did", devBean.getDevid());
            object.put("bid", devBean.getBid());
            object.put("dtp", devBean.getDevType());
            object.put("dbr", devBean.getBrand());
            object.put("dla", devBean.getLanguage());
            object.put("dre", devBean.getResolution());
            object.put("dve", devBean.getSystemVersion());
            object.put("dvt", devBean.getSystemType());
            object.put("apk", appBean.getPackagename());
            object.put("ave", appBean.getVersion());
            object.put("ach", appBean.getChannel());

            // sty is sent only once operation_days_time has been stored, meaning it differs from
            // the -1 default.
            if (PrefsUtils.getLongIn(context, "operation_days_time", -1L) != -1L) {
                object.put("sty", AppInfo.getOperationDays(context));
            }

            JSONArray jsonArray = new JSONArray();
            // Each event string must parse as a JSON object; a single malformed string throws and
            // aborts the whole payload through the catch below.
            if (events != null && events.size() > 0) {
                for (String event : events) {
                    JSONObject eventObj = new JSONObject(event);
                    logEvent(event);
                    jsonArray.put(eventObj);
                }
            }
            object.put("data", jsonArray);

            // Accounts and module data are wrapped as {"data": [...]} under account and parent,
            // while flow below is added as a bare array; each is skipped when its reader returns
            // null.
            JSONArray accounts = AccountCache.getInstance().readCachedAccounts();
            if (accounts != null) {
                JSONObject accountParam = new JSONObject();
                accountParam.put("data", accounts);
                object.put("account", accountParam);
            }

            JSONArray parents = ModuleTracker.getInstance().readCache();
            if (parents != null) {
                JSONObject parentParam = new JSONObject();
                parentParam.put("data", parents);
                object.put("parent", parentParam);
            }

            //用户流程
            JSONArray flow = TrackLogic.getInstance().readTracksFromFile();
            if (null != flow) {
                object.put("flow", flow);
            }

            // Pages and installed-app info depend on their switches in SwitchManager's bean, and
            // page is also left out when its array is empty.
            if (SwitchManager.getInstance().getSwitchBean().pageTrackingSwitch) {
                JSONArray page = PageTracker.getInstance().readCache();
                Logger.log("【页面路径】:page =" + page.toString());
                if (page.length() > 0) {
                    object.put("page", page);
                }
            }


            if (SwitchManager.getInstance().getSwitchBean().appInfoCollect) {
                JSONObject collect = InstalledAppCollector.getInstance().readCachedInfo();
                if (null != collect) {
                    object.put("collect", collect);
                }
            }

            // taf and tof are left out both when nothing is stored (null) and when no listed key
            // has a non-empty value (empty array).
            JSONArray tags = buildTagArray(context);
            if (tags != null && tags.length() != 0) {
                object.put("taf", tags);
            }

            //新版外部标签  push_token的版本
            JSONArray tokens = buildTokenArray(context);
            if (tokens != null && tokens.length() != 0) {
                object.put("tof", tokens);
            }

            //新版用户标签
            JSONObject userTags = UserTagTracker.getInstance().buildTagData();
            if (null != userTags) {
                object.put("ntf", userTags);
            }

            object.put("yea", PrefsUtils.getStringIn(context, yearKey, ""));
            object.put("mon", PrefsUtils.getStringIn(context, monthKey, ""));
            object.put("bsx", PrefsUtils.getStringIn(context, statKey, ""));
            object.put("bag", PrefsUtils.getStringIn(context, bagKey, ""));
            object.put("ten", PrefsUtils.getStringIn(context, "base_u_n", ""));
            object.put("uct", PrefsUtils.getStringIn(context, uctKey, ""));
            object.put("ntp", TimeUtil.getTimestamp());
            object.put("sve", "110330");
            return object;
        } catch (JSONException e) {
            // 原样抛出，不包装
            throw ReportBuilder.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Logs an event only in debug mode and only when its text contains the given marker string.
     */
    private static void logEvent(String eventString) {
        if (!AiolosConfig.debug) {
            return;
        }
        if (eventString.contains("app-YOUR_APP_KEY")) {
            Logger.log("【事件】:" + eventString);
        }
    }

    /**
     * Builds one {top, tok, eud} object per listed name whose stored token is non-empty; top is
     * the name without the push_token_ prefix, so push_token_a gives "a". Returns null when
     * nothing is stored or the array is empty.
     */
    private static JSONArray buildTokenArray(Context context) {
        String data = PrefsUtils.getStringIn(context, tokenKey, "");
        JSONArray processArray = null;
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONArray tokenNames = new JSONArray(data);
            if (tokenNames.length() == 0) {
                return null;
            }
            processArray = new JSONArray();
            for (int i = 0; i < tokenNames.length(); i++) {
                JSONObject tokenObj = new JSONObject();
                String token = PrefsUtils.getStringIn(context, tokenNames.getString(i), "");
                if (!TextUtils.isEmpty(token)) {
                    tokenObj.put("top", tokenNames.getString(i).replace("push_token_", ""));
                    tokenObj.put("tok", token);
                    // eud is the session ID at build time, not at the time the token was saved.
                    tokenObj.put("eud", SessionManager.getInstance().getSessionId());
                    processArray.put(tokenObj);
                }
            }
        } catch (JSONException e) {
            // If parsing fails before the result array exists, null is returned; a later failure
            // returns the entries gathered so far.
            e.printStackTrace();
        }
        return processArray;
    }

    /**
     * Same bookkeeping as addPushToken, except the value goes under the caller's key directly, the
     * name list lives under tagKey, and any Exception, not just JSONException, is printed and
     * swallowed.
     */
    public static void addTag(Context context, String key, String value) {
        try {
            PrefsUtils.setStringIn(context, key, value);
            String tagJsonString = PrefsUtils.getStringIn(context, tagKey, "");
            JSONArray tagArray;
            if (TextUtils.isEmpty(tagJsonString)) {
                tagArray = new JSONArray();
            } else {
                tagArray = new JSONArray(tagJsonString);
            }

            boolean isExist = false;
            if (tagArray.length() == 0) {
                tagArray.put(key);
                PrefsUtils.setStringIn(context, tagKey, tagArray.toString());
            } else {
                for (int i = 0; i < tagArray.length(); ++i) {
                    if (TextUtils.equals(key, tagArray.getString(i))) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    tagArray.put(key);
                    PrefsUtils.setStringIn(context, tagKey, tagArray.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns each listed key with a non-empty value into {tag: "<key>-<value>", eud: session ID},
     * so key k with value v gives "k-v"; returns null when nothing is listed.
     */
    private static JSONArray buildTagArray(Context context) {
        String data = PrefsUtils.getStringIn(context, tagKey, "");
        JSONArray resultArray = null;
        if (TextUtils.isEmpty(data)) {
            return null;
        } else {
            try {
                JSONArray tagKeys = new JSONArray(data);
                if (tagKeys.length() == 0) {
                    return null;
                } else {
                    resultArray = new JSONArray();

                    for (int i = 0; i < tagKeys.length(); ++i) {
                        JSONObject tagObj = new JSONObject();
                        String tagValue = PrefsUtils.getStringIn(context, tagKeys.getString(i), "");
                        if (!TextUtils.isEmpty(tagValue)) {
                            tagObj.put("tag", tagKeys.getString(i) + "-" + tagValue);
                            tagObj.put("eud", SessionManager.getInstance().getSessionId());
                            resultArray.put(tagObj);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resultArray;
        }
    }

    /**
     * Null or empty values are ignored and the rest are trimmed. For bym, "x-y" stores x as the
     * year and y as the month; a value without a hyphen stores neither, and any parts after the
     * second are dropped. Unknown types change nothing.
     */
    public static void restoreValue(Context context, String type, String value) {
        if (value != null && !"".equals(value)) {
            value = value.trim();
            switch (type) {
                case "bym":
                    String[] parts = value.split("-");
                    if (parts.length > 1) {
                        String year = parts[0];
                        String month = parts[1];
                        PrefsUtils.setStringIn(context, yearKey, year);
                        PrefsUtils.setStringIn(context, monthKey, month);
                    }
                    break;
                case "bsx":
                    PrefsUtils.setStringIn(context, statKey, value);
                    break;
                case "bag":
                    PrefsUtils.setStringIn(context, bagKey, value);
                    break;
                case "uct":
                    PrefsUtils.setStringIn(context, uctKey, value);
            }

        }
    }

    /**
     * tag removes only the name list, so individual tag values stay in preferences but
     * buildTagArray no longer finds them; unknown codes do nothing.
     */
    public static void clearValue(Context context, String type) {
        switch (type) {
            case "bym":
                PrefsUtils.removeKey(yearKey);
                PrefsUtils.removeKey(monthKey);
                break;
            case "bsx":
                PrefsUtils.removeKey(statKey);
                break;
            case "bag":
                PrefsUtils.removeKey(bagKey);
                break;
            case "tag":
                PrefsUtils.removeKey(tagKey);
                break;
            case "uct":
                PrefsUtils.removeKey(uctKey);
        }

    }

    /**
     * Casting to the type parameter lets a checked exception be thrown without being declared; the
     * cast is unchecked, so the original exception object propagates unchanged at runtime.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
