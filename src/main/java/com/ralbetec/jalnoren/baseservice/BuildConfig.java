package com.ralbetec.jalnoren.baseservice;

public final class BuildConfig {
    // Kept in step with BaseServiceConfig.getVersionName() "4.0.17".
    public static final int sdkVersionCode = 40017;
}
