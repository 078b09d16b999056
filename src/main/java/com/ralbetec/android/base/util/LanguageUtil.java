/*
 * Chooses the Accept-Language value: a stored default if one is set, else the device locale's
 * language code.
 */
package com.ralbetec.android.base.util;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The app language: the default set by BaseServiceConfig.setDefaultLanguage, else the device's.
 */
public class LanguageUtil {

    private static String defaultLanguage;

    public static void setDefaultLanguage(String language) {
        defaultLanguage = language;
    }

    /**
     * The language sent as Accept-Language.
     */
    public static String getAcceptAppLanguage() {
        // Null and empty both count as unset, so setDefaultLanguage(null) goes back to the locale.
        if (!TextUtils.isEmpty(defaultLanguage)) {
            return defaultLanguage;
        }
        return Locale.getDefault().getLanguage();
    }
}
