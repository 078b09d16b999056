/*
 * One-method hook that gets the clicking Context, the clicked item and its position.
 */
package com.jalnoren.plugin.ninelogo.handler;

import android.content.Context;

import com.jalnoren.bean.ADMediaBean;

/**
 * Handles a click on a logo wall item; the wall hands it in.
 */
public interface AdWallItemActionHandler {
    void onItemClick(Context context, ADMediaBean adMediaBean, int position);
}
