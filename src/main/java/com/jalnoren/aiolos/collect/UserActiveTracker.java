/*
 * Tracks foreground time per session. createSession starts a fresh UserActiveBean whenever
 * SessionManager reports a session ID that differs from the current bean's. recordDuration adds
 * each reported span to that bean and persists it. While Database says it is not ready, the bean
 * is queued in memory; once it is ready, the next write on the ExecutorHelper pool batch-inserts
 * the queue plus the bean, and later writes insert the bean alone. Each successful write triggers
 * the device reporter, and onDuration forwards the timer's end to the registered SessionListener.
 */
package com.jalnoren.aiolos.collect;

import android.text.TextUtils;

import com.jalnoren.aiolos.SessionManager;
import com.jalnoren.aiolos.data.Database;
import com.jalnoren.aiolos.interfaces.BatchInsertCallback;
import com.jalnoren.aiolos.interfaces.DurationListener;
import com.jalnoren.aiolos.interfaces.InsertCallback;
import com.jalnoren.aiolos.interfaces.SessionListener;
import com.jalnoren.aiolos.pojo.UserActiveBean;
import com.jalnoren.aiolos.util.ExecutorHelper;
import com.jalnoren.aiolos.util.Logger;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 描述：用户时长统计
 */
public class UserActiveTracker implements DurationListener {
    /**
     * Replaced only by createSession when the session ID changes; the background Runnables read
     * this field when they run rather than capturing it, so they see whichever bean is current at
     * that moment.
     */
    private UserActiveBean currentBean;
    /**
     * Receives onComplete when the duration timer fires; while it is null, onDuration does
     * nothing.
     */
    private SessionListener listener;
    // 数据库未准备好前缓存的数据
    private List<UserActiveBean> pendingList = new CopyOnWriteArrayList<>();

    /**
     * 获取当前的用户时长统计对象
     */
    public UserActiveBean getActiveBean() {
        // With no session ID, the session is refreshed and createSession runs so the returned bean
        // matches the new ID; if the refresh still yields no ID, createSession leaves currentBean
        // unchanged, possibly null.
        if (TextUtils.isEmpty(SessionManager.getInstance().getSessionId())) {
            SessionManager.getInstance().refreshSession();
            createSession();
        }
        return currentBean;
    }

    public SessionListener getListener() {
        return listener;
    }

    /**
     * 创建新的session
     */
    public synchronized void createSession() {
        String sessionId = SessionManager.getInstance().getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            // 获取不到sessionId，不做处理
            Logger.log("【用户使用时长逻辑】:sessionId为空，不做处理");
            return;
        } else {
            // The same ID as the current bean keeps that bean, so repeated calls within one
            // session do not reset its accumulated totals.
            if (currentBean != null) {
                if (TextUtils.equals(sessionId, currentBean.getSessionID())) {
                    // 已经存在的了
                    Logger.log("【用户使用时长逻辑】:已经存在了就不做插入操作");
                    return;
                }
            }
        }
        // The fresh bean gets a non-zero createDate, which recordDuration requires before it
        // records anything.
        currentBean = new UserActiveBean();
        currentBean.setSessionID(sessionId);
        currentBean.setCreateDate(System.currentTimeMillis());
        currentBean.setIsUpdate(0);
        currentBean.setSeconds(0L);
        currentBean.setTotalSeconds(0L);
        Logger.log("【用户使用时长逻辑】:创建新的数据：" + new Gson().toJson(currentBean));
    }

    /**
     * seconds holds the latest span and totalSeconds the running sum; for example, spans of 30 and
     * then 45 leave seconds at 45 and totalSeconds at 75.
     */
    public void recordDuration(long time) {
        if (null == currentBean) {
            return;
        }
        if (currentBean.getCreateDate() == 0) {
            return;
        }
        Logger.log("【TJINIT】:【统计时长】:在前台时长" + time);
        // isUpdate becomes 1 once a span was already recorded for this bean, except while the init
        // report is in flight.
        if (currentBean.getSeconds() != 0 && !PromoteReporter.getInstance().getDeviceInitReporter().isReporting()) {
            currentBean.setIsUpdate(1);
        }
        currentBean.setSeconds(time);
        long totalTime = currentBean.getTotalSeconds() + time;
        currentBean.setTotalSeconds(totalTime);
        Logger.log("【用户使用时长逻辑】:插入数据curUserActiveBean = " + currentBean);
        // Totals are already updated before this check; the queued entry is written by the first
        // recordDuration that runs after the database becomes ready.
        if (Database.getInstance().isNotReady()) {
            pendingList.add(currentBean);
            Logger.log("【数据库】:", "数据库未准备好,先缓存在内存中");
            return;
        }
        ExecutorHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 缓存列表里有数据时，连同当前对象一起批量插入到数据库
                if (pendingList != null && pendingList.size() > 0) {
                    // The current bean is appended so the batch carries the latest totals, and the
                    // return skips the single insert below; the queue can hold the same bean
                    // object more than once because each call re-adds currentBean.
                    pendingList.add(currentBean);
                    Database.getInstance().batchInsert(pendingList, new BatchInsertCallback() {
                        @Override
                        public void onSuccess(int count, long time) {
                            // After a successful batch the queue is emptied and the field set to
                            // null, so later runs fail the non-null check above and take the
                            // single-insert path.
                            if (pendingList != null) {
                                pendingList.clear();
                                pendingList = null;
                            }
                            Logger.log("【数据库】:", "批量插入数据");
                            PromoteReporter.getInstance().getDeviceReporter().report();
                        }

                        @Override
                        public void onFailure() {
                            Logger.log("【数据库】:", "批量插入单条数据失败");
                        }
                    });
                    return;
                }
                Database.getInstance().insert(currentBean, new InsertCallback() {
                    @Override
                    public void onFailure() {
                        Logger.log("【数据库】:", "插入单条数据失败");
                    }

                    @Override
                    public void onSuccess() {
                        PromoteReporter.getInstance().getDeviceReporter().report();
                    }
                });
            }
        });
    }

    /**
     * 计时时长到了
     */
    @Override
    public void onDuration() {
        // Goes through getListener, so only the listener set by setListener at that moment is
        // notified.
        if (getListener() != null) {
            getListener().onComplete();
        }
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * 更新状态
     */
    public void updateStatus(int status) {
        // The flag is set on the in-memory bean at once, while the database write happens later on
        // the pool and stores whatever currentBean is when it runs.
        if (currentBean != null) {
            currentBean.setIsUpdate(status);
            ExecutorHelper.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Database.getInstance().update(currentBean);
                }
            });
        }
    }
}
