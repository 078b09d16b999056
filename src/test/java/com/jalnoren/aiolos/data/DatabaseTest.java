/*
 * Drives the Database singleton through one ordered sequence: wait until it is ready, empty it,
 * insert rows in a batch and singly, update one, delete one, then call removeExpired.
 * removeExpired deletes the rows the last queryAll returned and keeps rows written after it. Each
 * step relies on the rows left by the step before, so the order of calls matters.
 */
package com.jalnoren.aiolos.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnoren.aiolos.interfaces.BatchInsertCallback;
import com.jalnoren.aiolos.pojo.UserActiveBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Builds a row whose seconds and total seconds are equal and whose update flag is 0; session
     * and create date are what the test uses to pick rows out.
     */
    private static UserActiveBean bean(String session, long created, long seconds) {
        UserActiveBean bean = new UserActiveBean();
        bean.setSessionID(session);
        bean.setCreateDate(created);
        bean.setSeconds(seconds);
        bean.setTotalSeconds(seconds);
        bean.setIsUpdate(0);
        return bean;
    }

    @Test
    public void rowsAreStoredQueriedAndDeleted() throws Exception {
        Database db = Database.getInstance();
        CountDownLatch ready = new CountDownLatch(1);
        db.addReadyListener(ready::countDown);
        // Waits up to five seconds for the ready callback before any query; the assert fails if it
        // never comes.
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        // This queryAll followed by removeExpired clears rows left by earlier runs, so the counts
        // below start from zero; removeExpired accepts a null listener.
        db.queryAll();
        db.removeExpired(null);

        AtomicInteger inserted = new AtomicInteger();
        db.batchInsert(Arrays.asList(bean("s1", 1000L, 5), bean("s1", 1000L, 9)), new BatchInsertCallback() {
            @Override
            public void onSuccess(int count, long time) {
                inserted.set(count);
            }

            @Override
            public void onFailure() {
            }
        });
        db.insert(bean("old", 500L, 3), null);
        // The count is read straight after batchInsert with no wait, so the success callback has
        // already run by the time batchInsert returns.
        assertEquals(2, inserted.get());
        UserActiveBean update = bean("s1", 1000L, 12);
        update.setIsUpdate(1);
        db.update(update);

        List<UserActiveBean> rows = db.queryAll();
        // The count is 3: the two s1 batch rows and the old row. The row at index 1 must be an s1
        // row that carries the update's total of 12 and flag 1.
        assertEquals(3, rows.size());
        assertEquals("s1", rows.get(1).getSessionID());
        assertEquals(12L, rows.get(1).getTotalSeconds());
        assertEquals(1, rows.get(1).getIsUpdate());

        // The delete removes the old row even though its seconds differ (0 here, 3 stored), which
        // leaves the two s1 rows.
        db.delete(Arrays.asList(bean("old", 500L, 0)));
        assertEquals(2, db.queryAll().size());

        // Rows written after the last query were not uploaded and stay.
        db.insert(bean("s2", 2000L, 1), null);
        AtomicLong deletedAt = new AtomicLong();
        db.removeExpired(deletedAt::set);
        // The listener receives a value above zero, and afterwards only s2 is left, so both s1
        // rows were removed.
        assertTrue(deletedAt.get() > 0);
        rows = db.queryAll();
        assertEquals(1, rows.size());
        assertEquals("s2", rows.get(0).getSessionID());
    }
}
