/*
 * Checks that PrefsUtils stores and reads strings, longs, booleans and ints, including an empty
 * string and a removed key. It also checks FileUtils.readLines on a cache file that holds one JSON
 * value per line.
 */
package com.jalnoren.aiolos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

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
        // The int setter and getter take a Context, unlike the others used here.
        PrefsUtils.setInt(context, "t_int", 7);
        PrefsUtils.setString("t_name2", "");

        assertEquals("名字 1", PrefsUtils.getString("t_name", ""));
        assertEquals(42L, PrefsUtils.getLong("t_long", 0));
        assertTrue(PrefsUtils.getBoolean("t_flag", false));
        assertEquals(7, PrefsUtils.getInt(context, "t_int", 0));
        assertEquals("", PrefsUtils.getString("t_name2", ""));

        PrefsUtils.removeKey("t_name");
        // A removed key falls back to the default passed in.
        assertEquals("", PrefsUtils.getString("t_name", ""));
    }

    @Test
    public void cacheLinesAreReadWhileJsonAndABrokenLineEmptiesTheCache() throws Exception {
        File cache = File.createTempFile("event", ".cache");
        Files.writeString(cache.toPath(), "{\"eid\":\"a\"}\n[{\"a\":1}]\n");
        assertEquals(List.of("{\"eid\":\"a\"}", "[{\"a\":1}]"), FileUtils.readLines(cache));

        // When one line is not complete JSON, readLines returns null for the whole file instead of
        // the good lines before it, and it truncates the file to zero length.
        Files.writeString(cache.toPath(), "{\"eid\":\"a\"}\n{\"eid\":\n");
        assertNull(FileUtils.readLines(cache));
        assertEquals(0, cache.length());
    }
}
