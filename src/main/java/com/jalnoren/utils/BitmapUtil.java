/*
 * Decodes an image from the app's assets into a Bitmap.
 */
package com.jalnoren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalnoren.app.App;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /**
     * The bitmap of an image in the app's assets, or null when it cannot be read.
     */
    public static Bitmap getBitmapFromAssets(String path) {
        // try-with-resources closes the stream whether decoding returns or fails; only an
        // IOException is caught and turned into null.
        try (InputStream in = App.get().getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
