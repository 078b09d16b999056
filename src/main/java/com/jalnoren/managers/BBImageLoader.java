/*
 * Decodes the full file on the calling thread with no scaling or caching, then sets the result
 * directly.
 */
package com.jalnoren.managers;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads images into views.
 */
public class BBImageLoader {

    /**
     * Shows the image file at the path; a file that cannot be decoded leaves the view empty.
     */
    public static void loadImage(ImageView view, String path) {
        view.setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
