package com.ralbetec.jalnoren.raceing;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralbetec.jalnoren.raceing";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "8.66.00.00";
    public static final int VERSION_CODE = 8660000;
}
