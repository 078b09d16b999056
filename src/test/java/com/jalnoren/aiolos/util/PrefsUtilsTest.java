package com.jalnoren.aiolos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {

    @Test
    public void valuesRoundTripThroughTheStore() {
        Context context = AppInfo.getApplication();
        PrefsUtils.setString("t_name", "名字 1");
        PrefsUtils.setLong("t_long", 42L);
        PrefsUtils.setBoolean("t_flag", true);
        PrefsUtils.setInt(context, "t_int", 7);
        PrefsUtils.setString("t_name2", "");

        assertEquals("名字 1", PrefsUtils.getString("t_name", ""));
        assertEquals(42L, PrefsUtils.getLong("t_long", 0));
        assertTrue(PrefsUtils.getBoolean("t_flag", false));
        assertEquals(7, PrefsUtils.getInt(context, "t_int", 0));
        assertEquals("", PrefsUtils.getString("t_name2", ""));

        PrefsUtils.removeKey("t_name");
        assertEquals("", PrefsUtils.getString("t_name", ""));
    }

    @Test
    public void cacheLinesMustBeJson() {
        LineValidator validator = new LineValidator();
        assertTrue(validator.isValid("{\"eid\":\"a\"}"));
        assertTrue(validator.isValid("[{\"a\":1}]"));
        assertFalse(validator.isValid("{\"eid\":"));
        assertFalse(validator.isValid("plain"));
    }
}
