/*
 * SQLite store for user_active time rows of session id, creation date, seconds, total seconds and
 * update flag. The singleton opens the database on the shared executor, and callers check
 * isNotReady or register a ReadyListener. Reads and writes are synchronized on the instance, while
 * the listener list has its own lock. queryAll notes the highest _id it returned, so removeExpired
 * deletes exactly the rows read for upload.
 */
package com.jalnoren.aiolos.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnoren.aiolos.interfaces.BatchInsertCallback;
import com.jalnoren.aiolos.interfaces.DeleteCallback;
import com.jalnoren.aiolos.interfaces.InsertCallback;
import com.jalnoren.aiolos.interfaces.ReadyListener;
import com.jalnoren.aiolos.pojo.UserActiveBean;
import com.jalnoren.aiolos.util.AppInfo;
import com.jalnoren.aiolos.util.ExecutorHelper;
import com.jalnoren.aiolos.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户活跃时长数据库（SQLite）。首次 getInstance() 时在后台线程打开，打开完成前 isNotReady() 为 true。
 */
public class Database extends SQLiteOpenHelper {

    private static final String TABLE = "user_active";
    private static Database instance;

    /**
     * volatile, so isNotReady on any thread sees the executor's write without taking the lock.
     */
    private volatile boolean ready;
    private final List<ReadyListener> listeners = new ArrayList<>();
    /** 最近一次 queryAll 读到的最大行号，removeExpired 删除到此为止（已上传的行） */
    private long queriedUpTo;

    private Database(Context context) {
        // With version 1 and an empty onUpgrade, raising the version leaves the existing table as
        // it is.
        super(context, "aiolos_active.db", null, 1);
        ExecutorHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                open();
            }
        });
    }

    public static synchronized Database getInstance() {
        if (instance == null) {
            instance = new Database(AppInfo.getApplication());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order fixes the indexes 0 to 5 that queryAll reads, since it queries all columns
        // in table order.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT,"
                + " create_date INTEGER, seconds INTEGER, total_seconds INTEGER, is_update INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void open() {
        try {
            getWritableDatabase();
        } catch (Exception e) {
            Logger.log("【数据库】:", "打开失败 " + e.getMessage());
            // On failure ready stays false and queued listeners are never called.
            return;
        }
        List<ReadyListener> pending;
        // ready is set and the list copied under the same lock that addReadyListener uses. A
        // listener added meanwhile is either copied here or sees ready and runs itself, so it is
        // never lost or run twice.
        synchronized (listeners) {
            ready = true;
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (ReadyListener listener : pending) {
            listener.onReady();
        }
    }

    public boolean isNotReady() {
        return !ready;
    }

    /**
     * 数据库打开后回调；已打开时立即回调
     */
    public void addReadyListener(ReadyListener listener) {
        synchronized (listeners) {
            if (!ready) {
                listeners.add(listener);
                return;
            }
        }
        listener.onReady();
    }

    private static ContentValues values(UserActiveBean bean) {
        ContentValues values = new ContentValues();
        values.put("session_id", bean.getSessionID());
        values.put("create_date", bean.getCreateDate());
        values.put("seconds", bean.getSeconds());
        values.put("total_seconds", bean.getTotalSeconds());
        values.put("is_update", bean.getIsUpdate());
        return values;
    }

    public synchronized void insert(UserActiveBean bean, InsertCallback callback) {
        long row = -1;
        try {
            // insert returns -1 on failure, and an exception leaves row at -1 too, so both reach
            // onFailure.
            row = getWritableDatabase().insert(TABLE, null, values(bean));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (callback != null) {
            if (row == -1) {
                callback.onFailure();
            } else {
                callback.onSuccess();
            }
        }
    }

    public synchronized void batchInsert(List<UserActiveBean> beans, BatchInsertCallback callback) {
        long start = System.currentTimeMillis();
        // Opened outside the try, so an open failure propagates to the caller and no callback
        // runs.
        SQLiteDatabase db = getWritableDatabase();
        boolean ok = true;
        db.beginTransaction();
        try {
            for (UserActiveBean bean : beans) {
                // Keeps inserting after a failed row, but any -1 leaves the transaction unmarked,
                // so endTransaction rolls all rows back: 3 beans with the second failing keep
                // none.
                ok &= db.insert(TABLE, null, values(bean)) != -1;
            }
            if (ok) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        } finally {
            db.endTransaction();
        }
        if (callback != null) {
            if (ok) {
                callback.onSuccess(beans.size(), System.currentTimeMillis() - start);
            } else {
                callback.onFailure();
            }
        }
    }

    /**
     * 更新该 session 的行的时长与状态
     */
    public synchronized void update(UserActiveBean bean) {
        // Every row matching both session id and creation date is rewritten; if nothing matches,
        // nothing changes.
        getWritableDatabase().update(TABLE, values(bean), "session_id = ? AND create_date = ?",
                new String[]{bean.getSessionID(), String.valueOf(bean.getCreateDate())});
    }

    public synchronized List<UserActiveBean> queryAll() {
        List<UserActiveBean> list = new ArrayList<>();
        // Ordered by _id, which is insertion order; UserActiveMerger relies on this to keep each
        // session's latest row.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                UserActiveBean bean = new UserActiveBean();
                bean.setSessionID(cursor.getString(1));
                bean.setCreateDate(cursor.getLong(2));
                bean.setSeconds(cursor.getLong(3));
                bean.setTotalSeconds(cursor.getLong(4));
                bean.setIsUpdate(cursor.getInt(5));
                list.add(bean);
                queriedUpTo = Math.max(queriedUpTo, cursor.getLong(0));
            }
        }
        return list;
    }

    /**
     * 删除与这些行 session 和创建日期相同的行
     */
    public synchronized void delete(List<UserActiveBean> beans) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (UserActiveBean bean : beans) {
                db.delete(TABLE, "session_id = ? AND create_date = ?",
                        new String[]{bean.getSessionID(), String.valueOf(bean.getCreateDate())});
            }
            // All deletes commit together; an exception in any of them rolls back the rest and
            // propagates.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 删除已上传的行：最近一次 queryAll 读到的行；之后插入的行保留
     */
    public synchronized void removeExpired(DeleteCallback callback) {
        // If the last query returned ids 1 to 5 and row 6 came after, this deletes _id <= 5 and
        // keeps 6. Before any query the bound is 0 and AUTOINCREMENT ids start at 1, so nothing is
        // deleted.
        getWritableDatabase().delete(TABLE, "_id <= ?", new String[]{String.valueOf(queriedUpTo)});
        if (callback != null) {
            callback.onDeleted(System.currentTimeMillis());
        }
    }
}
