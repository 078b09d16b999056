/*
 * Records a navigation path as one ordered list of PageTrackingBean, mixing screen records and
 * view records. onViewActivating routes each event. An event without a sprite name starts a screen
 * record and closes the previous screen's stay time, minus the time spent in the background. An
 * event with a sprite name either adds a view record or, when the same screen and sprite repeat,
 * raises that view's click count. The lifecycle listener marks the last screen and view as ended,
 * then calls flush, which appends the whole list as one JSON array line and clears it, and then
 * resets the counters. readCache flattens those lines back into one array. init must run before
 * any of this.
 */
package com.jalnoren.aiolos.collect;

import android.text.TextUtils;

import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.interfaces.LifecycleListener;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.FileUtils;
import com.jalnoren.aiolos.util.Logger;
import com.jalnoren.aiolos.util.TimeUtil;
import com.jalnoren.aiolos.pojo.PageTrackingBean;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageTracker {

    private static final PageTracker instance = new PageTracker();
    /**
     * Kept in event order. A record counts as a screen record when its view name equals "" and as
     * a view record otherwise, including when the view name is null.
     */
    private ArrayList<PageTrackingBean> pageTrackingBeans;
    private File cacheFile;
    private String cacheFileName = "page_tracking.cache";
    /**
     * Background time summed since the last screen change. It is subtracted from the next stay
     * duration computed, then zeroed by addScreenBean or resetState.
     */
    private long backgroundStayDuration;
    /**
     * The screen and view counters are pre-incremented, so the first screen or view after a reset
     * gets index 1.
     */
    private int screenIndexInSession;
    private int viewIndexInScreen;
    private int viewIndexInSession;
    /**
     * Holds screenName + spriteName of the last view. handleView rejects an empty screen name, so
     * a real key is never empty and the first view after a reset always adds a record.
     */
    private String lastViewKey = "";

    private PageTracker() {
    }

    private void initCacheFile() {
        cacheFile = FileUtils.getFile(AppInfo.getContext(), cacheFileName);
    }

    /**
     * Bumps the newest view record in the whole list, which may belong to an earlier screen.
     */
    private void increaseViewClickCount() {
        if (pageTrackingBeans.size() > 0) {
            PageTrackingBean viewBean = getLastViewBean();
            if (viewBean != null) {
                viewBean.setViewClickCount(viewBean.getViewClickCount() + 1);
            }
        }
    }

    private void resetBackgroundStayDuration() {
        backgroundStayDuration = 0;
    }

    private void resetLastViewKey() {
        lastViewKey = "";
    }

    /**
     * Click count starts at 1. viewPrevious is the name of the newest view record already in the
     * list, which may belong to a previous screen.
     */
    private void addViewBean(String screenName, String spriteName) {
        long viewFirstActiveTime = TimeUtil.getCurrentTime();
        PageTrackingBean viewBean = new PageTrackingBean();
        String sessionId = SessionManager.getInstance().getSessionId();
        viewBean.setSessionId(sessionId);
        viewBean.setViewName(spriteName);
        viewBean.setScreenName(screenName);
        viewBean.setViewFirstActiveTime(viewFirstActiveTime);
        viewBean.setViewClickCount(1);
        viewBean.setViewIndexInSession(++viewIndexInSession);
        viewBean.setViewIndexInScreen(++viewIndexInScreen);
        if (pageTrackingBeans.size() > 0) {
            PageTrackingBean lastViewBean = getLastViewBean();
            if (lastViewBean != null) {
                viewBean.setViewPrevious(lastViewBean.getViewName());
            }
        }
        pageTrackingBeans.add(viewBean);
    }

    private void resetScreenIndexInSession() {
        screenIndexInSession = 0;
    }

    /**
     * 角色切换
     * 处理逻辑:
     * 1.判断最后的操作是否是点击
     * 2.不是:记录为视图首显,并记录点击次数为1
     * 是:点击次数+1
     */
    private void onViewChanged(String screenName, String spriteName) {
        // The key is plain concatenation, so screen "ab" with sprite "c" and screen "a" with
        // sprite "bc" both give "abc" and count as the same view. addScreenBean does not clear
        // lastViewKey, so the same screen and sprite after re-entering the screen raise the click
        // count instead of adding a record.
        String viewKey = screenName + spriteName;
        if (lastViewKey.equals(viewKey)) {
            increaseViewClickCount();
        } else {
            addViewBean(screenName, spriteName);
        }
        lastViewKey = viewKey;
    }

    private void resetViewIndexInScreen() {
        viewIndexInScreen = 0;
    }

    private void resetViewIndexInSession() {
        viewIndexInSession = 0;
    }

    public synchronized static PageTracker getInstance() {
        return instance;
    }

    public void init() {
        // Replaces the list, so any unflushed records are discarded.
        pageTrackingBeans = new ArrayList<>();
        initCacheFile();
    }

    /**
     * Returns early before init, when cacheFile is null. Otherwise it serializes each record with
     * short keys into one JSON array on one line. JSON errors are rethrown unchecked.
     */
    @SneakyThrows
    public void flush() {
        if (cacheFile == null) {
            return;
        }
        synchronized (pageTrackingBeans) {
            JSONArray jsonArray = new JSONArray();
            for (PageTrackingBean bean : pageTrackingBeans) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("vna", bean.getViewName());
                jsonObject.put("vcc", bean.getViewClickCount());
                jsonObject.put("vct", bean.getViewFirstActiveTime());
                jsonObject.put("vin", bean.getViewIndexInSession());
                jsonObject.put("vis", bean.getViewIndexInScreen());

                jsonObject.put("sid", bean.getSessionId());

                jsonObject.put("vlv", bean.getViewPrevious());
                jsonObject.put("ved", bean.getViewIsEnd());

                jsonObject.put("sna", bean.getScreenName());
                jsonObject.put("sin", bean.getScreenIndexInSession());
                jsonObject.put("set", bean.getScreenEnterTime());
                jsonObject.put("ssd", bean.getScreenStayDuration());
                jsonObject.put("sls", bean.getScreenPrevious());
                jsonObject.put("sed", bean.getScreenIsEnd());

                jsonArray.put(jsonObject);
            }
            if (jsonArray.length() > 0) {
                String log = jsonArray.toString();
                Logger.log("【页面路径】:写入数据:" + log);
                // The file is written only while page tracking is enabled, but the list is cleared
                // in either case, so with the switch off the records are discarded.
                if (SwitchManager.getInstance().isPageTrackingEnabled()) {
                    FileUtils.appendLine(cacheFile, log, true);
                }

            }
            Logger.log("【页面路径】:clear pageTrackingBeanList111");
            pageTrackingBeans.clear();
            Logger.log("【页面路径】:clear pageTrackingBeanList222");
        }
    }

    /**
     * 获取生命周期监听器
     */
    public LifecycleListener getLifecycleListener() {
        // Each call builds a new listener, but all of them read and change this tracker's shared
        // list and counters.
        return new LifecycleListener() {
            @Override
            public void onPreFromGround(boolean isFront, long awayDuration) {
                // Away time is added even when isFront is false; only a true isFront closes out
                // the path.
                backgroundStayDuration += awayDuration;
                Logger.log("【页面路径】:onPreFromGround:backgroundStayDuration = " + backgroundStayDuration);
                if (!isFront) return;
                try {
                    long thisGroundTime = TimeUtil.getCurrentTime();
                    if (pageTrackingBeans != null && pageTrackingBeans.size() > 0) {
                        PageTrackingBean screenBean = getLastScreenBean();
                        if (screenBean != null) {
                            screenBean.setScreenIsEnd("1");
                            // For example, screen entered at 10000, now 70000 and 20000 spent
                            // away: the stay is 40000.
                            screenBean.setScreenStayDuration(thisGroundTime - screenBean.getScreenEnterTime() - backgroundStayDuration);
                        }
                        PageTrackingBean viewBean = getLastViewBean();
                        if (viewBean != null) {
                            viewBean.setViewIsEnd("1");
                        }
                        // The stay duration and end flags must be set before flush serializes and
                        // clears the list. resetState then zeroes the background sum and indexes.
                        // When the list is empty, none of this runs and the background sum keeps
                        // growing.
                        PageTracker.getInstance().flush();
                        PageTracker.this.resetState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onExit(long backgroundDuration) {
                try {
                    long exitTime = TimeUtil.getCurrentTime();
                    if (pageTrackingBeans != null && pageTrackingBeans.size() > 0) {
                        PageTrackingBean screenBean = getLastScreenBean();
                        if (screenBean != null) {
                            screenBean.setScreenIsEnd("1");
                            Logger.log("【页面路径】:退出:enterTime = " + exitTime);
                            Logger.log("【页面路径】:退出:lastScreenBean.getScreenEnterTime() = " + screenBean.getScreenEnterTime());
                            Logger.log("【页面路径】:退出:backgroundStayDuration = " + backgroundStayDuration);
                            // Same formula as on return. A negative result is only logged and is
                            // still stored.
                            long lastBeanStayDuration = exitTime - screenBean.getScreenEnterTime() - backgroundStayDuration;
                            Logger.log("【页面路径】:退出:lastBeanStayDuration = " + lastBeanStayDuration);
                            if (lastBeanStayDuration < 0) {
                                Logger.log("【页面路径】:退出:lastBeanStayDuration < 0");
                            }
                            screenBean.setScreenStayDuration(lastBeanStayDuration);
                        }
                        PageTrackingBean viewBean = getLastViewBean();
                        if (viewBean != null) {
                            viewBean.setViewIsEnd("1");
                        }
                        PageTracker.getInstance().flush();
                        PageTracker.this.resetState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
    }

    @SneakyThrows
    public JSONArray readCache() {
        // Each line is a JSON array as flush writes it; the arrays are merged into one. No lines
        // gives an empty array, not null. A bad line is rethrown unchecked.
        JSONArray cacheArray = new JSONArray();

        ArrayList<String> lines = FileUtils.readLines(cacheFile);
        if (lines != null && lines.size() > 0) {
            for (int i = 0; i < lines.size(); i++) {

                JSONArray jsonArray = new JSONArray(lines.get(i));

                for (int j = 0; j < jsonArray.length(); j++) {
                    cacheArray.put(jsonArray.getJSONObject(j));
                }
            }
        }
        return cacheArray;
    }

    private void handleView(String screenName, String spriteName) {
        // Events before init, or with an empty screen name, are ignored.
        if (pageTrackingBeans == null || TextUtils.isEmpty(screenName)) {
            return;
        }

        if (!TextUtils.isEmpty(spriteName)) {
            onViewChanged(screenName, spriteName);
        } else {
            addScreenBean(screenName);
        }
    }

    /**
     * Public entry point for screen and view events. An empty or null screen name is only logged.
     */
    public void onViewActivating(final String screenName, String spriteName) {
        if (TextUtils.isEmpty(screenName)) {
            Logger.log("【页面路径】:viewActivating:[screenName为空]");
        } else {
            Logger.log("【页面路径】:viewActivating:[screenName:" + screenName + ",spriteName:" + spriteName + "]");
            handleView(screenName, spriteName);
        }
    }

    private void addScreenBean(final String screenName) {
        // Zeroed so the first view in the new screen gets index 1.
        viewIndexInScreen = 0;
        long activateTime = TimeUtil.getCurrentTime();
        PageTrackingBean screenBean = new PageTrackingBean();
        String sessionId = SessionManager.getInstance().getSessionId();
        screenBean.setSessionId(sessionId);
        screenBean.setScreenEnterTime(activateTime);
        screenBean.setScreenName(screenName);
        resetViewIndexInScreen();
        screenBean.setScreenIndexInSession(++screenIndexInSession);
        if (pageTrackingBeans.size() > 0) {
            PageTrackingBean preBean = getLastScreenBean();
            Logger.log("【页面路径】:处理场景: preBean=" + new Gson().toJson(preBean));
            if (preBean != null) {
                Logger.log("【页面路径】:处理场景:activeTime =" + activateTime);
                Logger.log("【页面路径】:处理场景:preBean.getScreenEnterTime() =" + preBean.getScreenEnterTime());
                Logger.log("【页面路径】:处理场景:backgroundStayDuration =" + backgroundStayDuration);
                // For example, previous screen entered at 5000, now 12000 and 3000 away: the stay
                // is 4000. The background sum is zeroed only when a previous screen exists, so
                // time away before the first screen carries over.
                long duration = activateTime - preBean.getScreenEnterTime() - backgroundStayDuration;
                Logger.log("【页面路径】:设置上一个场景的停留时长:duration = " + duration);
                if (duration < 0) {
                    Logger.log("【页面路径】:processScreen:duration < 0");
                }
                preBean.setScreenStayDuration(duration);
                screenBean.setScreenPrevious(preBean.getScreenName());
                resetBackgroundStayDuration();
            }
        }
        pageTrackingBeans.add(screenBean);
    }

    /**
     * Clears the file and the counters but leaves records still in memory, so they can be written
     * by a later flush.
     */
    public void deleteCache() {
        if (cacheFile != null) {
            FileUtils.clearFile(cacheFile);
            resetState();
        }
    }


    /**
     * Scans from the newest record backward. It returns null when there is no view record and
     * prints any exception instead of throwing.
     */
    public PageTrackingBean getLastViewBean() {
        try {
            if (pageTrackingBeans != null && pageTrackingBeans.size() > 0) {
                for (int i = pageTrackingBeans.size() - 1; i >= 0; i--) {
                    PageTrackingBean bean = pageTrackingBeans.get(i);
                    if (!"".equals(bean.getViewName())) {
                        return bean;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same backward scan as getLastViewBean, but it matches screen records.
     */
    public PageTrackingBean getLastScreenBean() {
        try {
            if (pageTrackingBeans != null && pageTrackingBeans.size() > 0) {
                for (int i = pageTrackingBeans.size() - 1; i >= 0; i--) {
                    PageTrackingBean bean = pageTrackingBeans.get(i);
                    if ("".equals(bean.getViewName())) {
                        return bean;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resets only the counters and lastViewKey; the list and the cache file are left as they are.
     */
    public void resetState() {
        resetBackgroundStayDuration();
        resetLastViewKey();
        resetScreenIndexInSession();
        resetViewIndexInScreen();
        resetViewIndexInSession();
    }


}
