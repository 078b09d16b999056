/*
 * Fixed build metadata for the remote config module: a non-debug release build with its package
 * name and version numbers.
 */
package com.jalnoren.plugin.remoteconfig;

public final class ModuleBuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "com.jalnoren.plugin.remoteconfig";
  public static final int VERSION_CODE = 8660000;
  public static final String VERSION_NAME = "8.66.00.00";
}
