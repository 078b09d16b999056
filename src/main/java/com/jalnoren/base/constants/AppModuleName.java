/*
 * Holds the module name strings; RemoteConfig is the only one here.
 */
package com.jalnoren.base.constants;

/**
 * Names the app modules register under.
 */
public class AppModuleName {

    public static final String RemoteConfig = "RemoteConfig";
}
