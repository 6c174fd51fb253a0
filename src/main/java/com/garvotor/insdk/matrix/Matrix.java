/*
 * Loads the plug-in class once per process and runs SDK functions through it by reflection.
 * invokeActivity records the callback and starts the intent; ContainerActivity later calls
 * execute, which instantiates the plug-in and calls its execute method. Both paths first record
 * the screen size in Config and make sure the class is loaded, which also picks the package
 * version. A failed load is retried on each later call and reported to the statistics.
 */
package com.garvotor.insdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.state.StateParamHelper;
import com.garvotor.insdk.utils.Config;
import com.garvotor.insdk.utils.LogUtil;
import com.garvotor.insdk.utils.Utils;

/**
 * Entry point of the SDK. Functions run through the pro plug-in, whose class is loaded from the
 * installed plug-in package the first time one is needed.
 */
public class Matrix {

    private static final String TAG = "Matrix";

    /**
     * The plug-in's entry class inside pro.jar. It has a public no-argument constructor and
     * execute(Activity, Intent, IDispatcherCallback), which runs the intent's function code.
     */
    private static final String PLUGIN_CLASS = "com.garvotor.insdk.pro.ProPlugin";

    /**
     * Names of the app's manifest meta-data.
     */
    private static final String META_APP_KEY = "QHOPENSDK_APPKEY";
    private static final String META_CHANNEL = "QHOPENSDK_CHANNEL";

    /**
     * Cached for the process once loaded; null means not loaded yet or the last attempt failed, so
     * the next call tries again.
     */
    private static Class<?> sPluginClass = null;

    /**
     * Set after the first failure and never cleared, so loadPlugin reports every later failure as
     * a reload.
     */
    private static boolean sLoadFailed = false;

    public static String getAppKey(Context context) {
        return getMetaData(context, META_APP_KEY);
    }

    public static String getChannel(Context context) {
        return getMetaData(context, META_CHANNEL);
    }

    /**
     * Opens ContainerActivity with the intent. It runs the function and hands the result to
     * callback. The plug-in package is chosen first, so that the container's upgrade check reports
     * the version in use.
     */
    public static void invokeActivity(Activity activity, Intent intent, IDispatcherCallback callback) {
        initScreenSize(activity);
        loadPlugin(activity);
        ContainerActivity.setCallback(callback);
        // The callback is stored before the start because the container reads it in onCreate.
        activity.startActivity(intent);
    }

    /**
     * Runs the function code in the intent's extras through the plug-in at once. If the plug-in
     * cannot be loaded or run, callback receives null.
     */
    public static void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
        initScreenSize(activity);
        Class<?> pluginClass = loadPlugin(activity);
        // The callback gets exactly one onFinished from this method when it fails: null here, or
        // null on any error below.
        if (pluginClass == null) {
            callback.onFinished(null);
            return;
        }
        try {
            // A new plug-in instance per call; newInstance needs the public no-argument
            // constructor.
            Object plugin = pluginClass.newInstance();
            pluginClass.getMethod("execute", Activity.class, Intent.class, IDispatcherCallback.class)
                    .invoke(plugin, activity, intent, callback);
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            callback.onFinished(null);
        }
    }

    /**
     * Switches to a downloaded upgrade or else installs the built-in package, then loads the
     * plug-in class from the current package. The first failed load counts as a load failure,
     * every later one as a reload failure.
     */
    private static synchronized Class<?> loadPlugin(Context context) {
        // synchronized keeps two threads from loading and reporting at once; once a class is
        // cached, all of this is skipped.
        if (sPluginClass == null) {
            // Prefers a downloaded upgrade, and makes the built-in package current only when there
            // is none.
            if (!UpgradeManager.loadUpgradePackage(context)) {
                UpgradeManager.loadCurrentPackage(context);
            }
            sPluginClass = Utils.loadClass(context, UpgradeManager.getJarPath(context), PLUGIN_CLASS,
                    PathConstant.getProCacheBase(context));
            if (sPluginClass == null) {
                StateParamHelper helper = StateParamHelper.getInstance(context, null);
                if (sLoadFailed) {
                    helper.reLoadSdkFail();
                } else {
                    helper.loadSdkFail();
                }
                sLoadFailed = true;
            }
        }
        return sPluginClass;
    }

    private static void initScreenSize(Activity activity) {
        // Measured once, from the first activity; a width of 0 means not yet set, and later
        // rotations do not update it.
        if (Config.SCREEN_WIDTH == 0) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            Config.SCREEN_WIDTH = dm.widthPixels;
            Config.SCREEN_HEIGHT = dm.heightPixels;
        }
    }

    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or a missing key both give null. Non-string values are
            // turned into text with toString.
            Object value = ai.metaData == null ? null : ai.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            // Any lookup failure, including an unknown package name, also gives null.
            return null;
        }
    }
}
