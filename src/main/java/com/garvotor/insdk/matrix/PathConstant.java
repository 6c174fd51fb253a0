/*
 * Builds the storage paths for downloaded files and for a versioned pro package kept under
 * internal, external and cache storage. Each base path is computed once on first use and cached in
 * a static field. The pro paths are built by appending to those bases, so all of them share one
 * prefix per storage area. Later calls reuse the cached string and ignore any Context they are
 * passed.
 */
package com.garvotor.insdk.matrix;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathConstant {

    /**
     * SDK名称
     */
    public static final String SDKNAME_EN = "qhopensdk";

    /**
     * 网络下载文件存储的基路径：sdcard存储路径
     */
    private static String EXTERNAL_STORAGE_DOWNLOAD_BASE = null;

    /**
     * Yields <external storage>/qhopensdk/download/ with a trailing separator, computed on the
     * first call only.
     */
    public static String getExternalStorageBase() {
        if (EXTERNAL_STORAGE_DOWNLOAD_BASE == null) {
            EXTERNAL_STORAGE_DOWNLOAD_BASE = Environment.getExternalStorageDirectory().toString() + File.separator + SDKNAME_EN + File.separator + "download" + File.separator;
        }
        return EXTERNAL_STORAGE_DOWNLOAD_BASE;
    }

    /**
     * 网络下载文件存储的基路径：手机内部存储空间
     */
    private static String INTERNAL_STORAGE_DOWNLOAD_BASE = null;

    /**
     * Uses the Context only on the first call; for example, a files dir of /data/x/files gives
     * /data/x/files/qhopensdk/.
     */
    public static String getInternalStorageBase(Context context) {
        if (INTERNAL_STORAGE_DOWNLOAD_BASE == null) {
            INTERNAL_STORAGE_DOWNLOAD_BASE = context.getFilesDir().getAbsolutePath() + File.separator + SDKNAME_EN + File.separator;
        }
        return INTERNAL_STORAGE_DOWNLOAD_BASE;
    }

    /**
     * 网络下载文件存储的基路径：手机内部存储空间的Cache路径
     */
    private static String CACHE_BASE = null;

    /**
     * Ends with a separator, so getProCacheBase can append a directory name directly.
     */
    public static String getCacheBase(Context context) {
        if (CACHE_BASE == null) {
            CACHE_BASE = context.getCacheDir().getAbsolutePath() + File.separator;
        }
        return CACHE_BASE;
    }

    /**
     * pro安装包相关
     */
    public static final String PRO_PACKAGE_DIR = "pro";
    public static final String PRO_PACKAGE_FILENAME = "pro.jar";
    public static final String PRO_PACKAGE_RES_FILENAME = "res.zip";
    public static final String PRO_PACKAGE_RES_UNZIP_DIR = "res";

    public static final String PRO_CACHE_DIR = "qihoo_sdk_pro";

    /**
     * pro包存放到手机内部存储目录的基路径
     */
    private static String PRO_INTERNAL_STORAGE_BASE = null;

    public static String getProInternalStorageBase(Context context) {
        if (PRO_INTERNAL_STORAGE_BASE == null) {
            PRO_INTERNAL_STORAGE_BASE = getInternalStorageBase(context) + PRO_PACKAGE_DIR + File.separator;
        }
        return PRO_INTERNAL_STORAGE_BASE;
    }

    private static String PRO_EXTERNAL_STORAGE_BASE = null;

    public static String getProExternalStorageBase() {
        if (PRO_EXTERNAL_STORAGE_BASE == null) {
            PRO_EXTERNAL_STORAGE_BASE = getExternalStorageBase() + PRO_PACKAGE_DIR + File.separator;
        }
        return PRO_EXTERNAL_STORAGE_BASE;
    }

    private static String PRO_CACHE_BASE = null;

    /**
     * No separator is added after the directory name, unlike the other pro bases, so callers must
     * add one before a file name.
     */
    public static String getProCacheBase(Context context) {
        if (PRO_CACHE_BASE == null) {
            PRO_CACHE_BASE = getCacheBase(context) + PRO_CACHE_DIR;
        }
        return PRO_CACHE_BASE;
    }

    /**
     * Example: with the internal base above and versionCode 234 this gives
     * /data/x/files/qhopensdk/pro/234/pro.jar.
     */
    public static String getProInternalStorageJarPath(Context context, int versionCode) {
        return getProInternalStorageBase(context) + versionCode + File.separator + PRO_PACKAGE_FILENAME;
    }

    /**
     * Ends with a separator, unlike the jar and zip paths, because it names the res/ directory
     * beside pro.jar and res.zip in the same version folder.
     */
    public static String getProInternalStorageResDirPath(Context context, int versionCode) {
        return getProInternalStorageBase(context) + versionCode + File.separator + PRO_PACKAGE_RES_UNZIP_DIR + File.separator;
    }

    public static String getProInternalStorageResPath(Context context, int versionCode) {
        return getProInternalStorageBase(context) + versionCode + File.separator + PRO_PACKAGE_RES_FILENAME;
    }

    public static String getProExternalStorageJarPath(int versionCode) {
        return getProExternalStorageBase() + versionCode + File.separator + PRO_PACKAGE_FILENAME;
    }

    public static String getProExternalStorageResPath(int versionCode) {
        return getProExternalStorageBase() + versionCode + File.separator + PRO_PACKAGE_RES_FILENAME;
    }

    /**
     * Version folder without a trailing separator, for example
     * <external>/qhopensdk/download/pro/234.
     */
    public static String getProExternalStorageVerBase(int versionCode) {
        return getProExternalStorageBase() + versionCode;
    }

    public static String getProInternalStorageVerBase(Context context, int versionCode) {
        return getProInternalStorageBase(context) + versionCode;
    }
}
