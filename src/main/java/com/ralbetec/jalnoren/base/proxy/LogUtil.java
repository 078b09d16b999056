/*
 * printBorder() sets a static flag and returns the shared instance for chaining; the next e() uses
 * the flag and clears it, so one frame covers one call.
 */
package com.ralbetec.jalnoren.base.proxy;

import android.util.Log;

/**
 * Error log; printBorder() frames the next message in border lines.
 */
public class LogUtil {

    private static final String BORDER = "════════════════════════════════════════";

    private static final LogUtil instance = new LogUtil();

    private static boolean border;

    public static LogUtil printBorder() {
        border = true;
        return instance;
    }

    /**
     * Logs the messages, one a line, under the tag.
     */
    public static void e(String tag, String... msgs) {
        StringBuilder text = new StringBuilder(border ? BORDER + "\n" : "");
        for (String msg : msgs) {
            text.append(msg).append('\n');
        }
        // trim() drops the final newline when there is no frame, so e(t, "a", "b") logs "a\nb".
        Log.e(tag, text.append(border ? BORDER : "").toString().trim());
        border = false;
    }
}
