/*
 * Holds compile-time version names and integer codes for the built-in SDK and its pro plugin.
 */
package com.garvotor.insdk.matrix;

public class SDKVersion {

    /**
     * 内置版本号
     */
    public static final String BUILDIN_VERSION_NAME = "0.7.8";
    public static final int BUILDIN_VERSION_CODE = 180;
    /**
     * pro插件的版本号
     */
    public static final String PLUGIN_PRO_VERSION_NAME = "1.0.2";
    public static final int PLUGIN_PRO_VERSION_CODE = 234;
}
