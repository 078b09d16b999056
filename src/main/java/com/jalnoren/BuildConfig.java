package com.jalnoren;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.jalnoren";
  public static final int VERSION_CODE = 8660000;
  public static final String VERSION_NAME = "8.66.00.00";
}
