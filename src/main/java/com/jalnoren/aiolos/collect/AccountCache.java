/*
 * Keeps each account seen in a private file, one JSON object per line holding uid, the session id
 * as eud and a timestamp as ntp. addAccount appends only uids not already present,
 * readCachedAccounts turns every line into one JSONArray, and clearCache empties the file. Only
 * addAccount is synchronized.
 */
package com.jalnoren.aiolos.collect;

import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.FileUtils;
import com.jalnoren.aiolos.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：登录过的账号，每个账号一行JSON，上报成功后清空
 */
public class AccountCache {

    private static final AccountCache instance = new AccountCache();
    private String cacheFileName = "account.cache";

    private AccountCache() {
    }

    public static synchronized AccountCache getInstance() {
        return instance;
    }

    private File cacheFile() {
        return FileUtils.getFile(AppInfo.getContext(), cacheFileName);
    }

    /**
     * Writes one line per account; an account already in the file is not written again.
     */
    public synchronized void addAccount(long accountId) {
        try {
            File file = cacheFile();
            ArrayList<String> lines = FileUtils.readLines(file);
            if (lines != null) {
                for (String line : lines) {
                    // optLong returns 0 for a line without uid, so such a line matches account 0.
                    if (new JSONObject(line).optLong("uid") == accountId) {
                        return;
                    }
                }
            }
            JSONObject account = new JSONObject();
            account.put("uid", accountId);
            account.put("eud", SessionManager.getInstance().getSessionId());
            account.put("ntp", TimeUtil.getTimestamp());
            FileUtils.appendLine(file, account.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取缓存的账号，没有数据时返回 null
     */
    public JSONArray readCachedAccounts() {
        try {
            ArrayList<String> lines = FileUtils.readLines(cacheFile());
            // readLines returning null and an empty file both give null, and so does any bad line
            // below.
            if (lines == null || lines.isEmpty()) {
                return null;
            }
            JSONArray accounts = new JSONArray();
            for (String line : lines) {
                accounts.put(new JSONObject(line));
            }
            return accounts;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearCache() {
        FileUtils.clearFile(cacheFile());
    }
}
