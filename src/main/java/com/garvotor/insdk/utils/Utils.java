/*
 * Stateless Android helpers, except for one shared cache (sClassLoaders) that keeps one
 * DexClassLoader per jar path so that repeated loadClass calls reuse it. getNetType sorts the
 * active connection into StateConst network types, and sendState and sendGameOnlineState use that
 * result to decide whether to start their async tasks. The file helpers build on each other: unzip
 * and copyFile write through copyInputStreamToFile, stream cleanup goes through closeQuietly, and
 * cleanDir delegates to the recursive deleteDir. The remaining helpers read device identifiers,
 * convert dip to pixels, check external free space and format byte counts and durations.
 */
package com.garvotor.insdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.garvotor.insdk.state.GameStateUpdateAsyncTask;
import com.garvotor.insdk.state.StateConst;
import com.garvotor.insdk.state.StateUpdateAsyncTask;

import dalvik.system.DexClassLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
    //流量单位
    public static final long ONE_KB = 1024;
    /**
     * Binary multiples used as thresholds by parseReadableSize: ONE_MB is 1,048,576 and ONE_GB is
     * 1,073,741,824, computed in long.
     */
    public static final long ONE_MB = ONE_KB * ONE_KB;
    public static final long ONE_GB = ONE_KB * ONE_MB;

    /**
     * Creates dexOutputDir if it is missing, then loads classname through the cached or new loader
     * for jarPath. Returns null when loading throws, because the exception is only printed. The
     * loader's parent is the context's class loader, so by standard parent delegation, classes the
     * app already has resolve there first.
     */
    public static Class<?> loadClass(Context context, String jarPath, String classname, String dexOutputDir) {
        LogUtil.i("+++++加载jar+++++", jarPath);
        Class<?> result = null;
        File cacheDir = new File(dexOutputDir);
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        DexClassLoader dexClassLoader;
        // The cache key is jarPath alone, so a later call with the same jar but a different
        // dexOutputDir reuses the loader built with the first directory.
        if (sClassLoaders.containsKey(jarPath) && sClassLoaders.get(jarPath) != null) {
            dexClassLoader = sClassLoaders.get(jarPath);
        } else {
            dexClassLoader = new DexClassLoader(jarPath, dexOutputDir, null, context.getClassLoader());
            synchronized (sClassLoaders) {
                sClassLoaders.put(jarPath, dexClassLoader);
            }
        }
        try {
            result = dexClassLoader.loadClass(classname);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取手机IMEI码
     */
    public static String getIMEI(Context context) {
        // The permission check runs against the host package; without READ_PHONE_STATE the method
        // returns null and never queries the device id.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return tm.getDeviceId();
        } else {
            return null;
        }
    }

    /**
     * 获取手机wifi MAC地址
     */
    public static String getWifiMac(Context context) {
        // Null is returned both when there is no connection info and when any exception occurs
        // while querying, because the catch block is empty.
        String strMacAddress = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo) {
                strMacAddress = wifiInfo.getMacAddress();
            }
        } catch (Exception e) {
        }
        return strMacAddress;
    }

    public static int dip2px(Context context, float dip) {
        // applyDimension multiplies by the display density and the cast truncates: at density 1.5,
        // 10 dip gives 15 and 1.3 dip gives 1.95, which becomes 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources()
                .getDisplayMetrics());
    }

    // 发送状态，仅在wifi(1)或3G(3)网络下发送
    public static void sendState(Context context) {
        if (null != context) {
            int networkType = Utils.getNetType(context);
            // Only NET_TYPE_WIFI and NET_TYPE_3GNET pass. 2G, WAP and -1 results send nothing, so
            // a proxied 3G connection on CHINA_UNICOM_46001 (3GWAP) is skipped.
            if (networkType == StateConst.NET_TYPE_WIFI || networkType == StateConst.NET_TYPE_3GNET) {
                new StateUpdateAsyncTask(context).execute();
            }
        }
    }

    // 游戏在线状态发送，仅在wifi(1)或3G(3)网络下发送
    public static void sendGameOnlineState(Context context) {
        if (null != context) {
            int networkType = Utils.getNetType(context);
            // Uses the same network gate as sendState, but starts GameStateUpdateAsyncTask
            // instead.
            if (networkType == StateConst.NET_TYPE_WIFI || networkType == StateConst.NET_TYPE_3GNET) {
                new GameStateUpdateAsyncTask(context).execute();
            }
        }
    }

    /**
     * Returns -1 when there is no active network, when it is unavailable, when its type is neither
     * wifi nor mobile, or when a mobile subtype is not listed below.
     */
    public static int getNetType(Context context) {
        int netType = -1;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable()) {
        } else {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = StateConst.NET_TYPE_WIFI;
            }
            // 网络类型如果不是wifi，则判断是2g/3g
            else if (nType == ConnectivityManager.TYPE_MOBILE) {
                int subType = networkInfo.getSubtype();
                // The proxy host and port are read once and handed to both helpers, which use them
                // to choose between the NET and WAP variants.
                String proxyHost = android.net.Proxy.getDefaultHost();
                int proxyPort = android.net.Proxy.getDefaultPort();
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS: // 联通2g
                    case TelephonyManager.NETWORK_TYPE_EDGE: // 移动2g
                    case TelephonyManager.NETWORK_TYPE_CDMA: // 电信2g
                    case TelephonyManager.NETWORK_TYPE_1xRTT: {
                        netType = get2GApnConfig(proxyHost, proxyPort, context);
                        break;
                    }

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    // These four cases compare against this class's own int constants rather than
                    // TelephonyManager fields.
                    case NETWORK_TYPE_EVDO_B:
                    case NETWORK_TYPE_EHRPD:
                    case NETWORK_TYPE_HSPAP:
                    case NETWORK_TYPE_LTE: {
                        netType = get3GApnConfig(proxyHost, proxyPort, context);
                        break;
                    }
                    // Unlisted subtypes leave netType at -1, so no state is sent for them.
                    default: {
                    }
                    break;
                }
            }
        }
        return netType;
    }

    private static final String CHINA_MOBILE_46000 = "46000";
    private static final String CHINA_MOBILE_46002 = "46002";
    private static final String CHINA_MOBILE_46007 = "46007";

    private static final String CHINA_TELECOM_46003 = "46003";

    private static final String CHINA_UNICOM_46001 = "46001";

    private static final int NETWORK_TYPE_EVDO_B = 12;
    private static final int NETWORK_TYPE_LTE = 13;
    private static final int NETWORK_TYPE_EHRPD = 14;
    private static final int NETWORK_TYPE_HSPAP = 15;

    /**
     * The result is 2GWAP only when a proxy host is non-empty, the port is not -1 and the SIM
     * operator equals CHINA_UNICOM_46001. Every other path, including the other operator branches,
     * yields 2GNET.
     */
    private static int get2GApnConfig(String proxyHost, int proxyPort, Context context) {
        int netType = StateConst.NET_TYPE_2GNET;
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 是代理方式
        if (null != proxyHost && !proxyHost.equals("") && proxyPort != -1) {
            String operator = mTelephonyManager.getSimOperator();
            // 移动
            if (null != operator && !operator.equals("")
                    && (operator.equals(CHINA_MOBILE_46000) || operator.equals(CHINA_MOBILE_46002) || operator.equals(CHINA_MOBILE_46007))) {
                netType = StateConst.NET_TYPE_2GNET;
            }
            // 联通
            else if (null != operator && operator.equals(CHINA_UNICOM_46001)) {
                netType = StateConst.NET_TYPE_2GWAP;
            }
            // 电信
            else if (null != operator && operator.equals(CHINA_TELECOM_46003)) {
                netType = StateConst.NET_TYPE_2GNET;
            } else {
                netType = StateConst.NET_TYPE_2GNET;
            }
        }
        // 非代理方式
        else {
            netType = StateConst.NET_TYPE_2GNET;
        }
        return netType;
    }

    /**
     * Mirrors get2GApnConfig: only a proxied connection on CHINA_UNICOM_46001 gives 3GWAP, and
     * every other path gives 3GNET.
     */
    private static int get3GApnConfig(String proxyHost, int proxyPort, Context context) {
        int netType = StateConst.NET_TYPE_3GNET;
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 是代理方式
        if (null != proxyHost && !proxyHost.equals("") && proxyPort != -1) {
            String operator = mTelephonyManager.getSimOperator();
            // 移动
            if (null != operator && !operator.equals("")
                    && (operator.equals(CHINA_MOBILE_46000) || operator.equals(CHINA_MOBILE_46002) || operator.equals(CHINA_MOBILE_46007))) {
                netType = StateConst.NET_TYPE_3GNET;

            }
            // 联通
            else if (null != operator && operator.equals(CHINA_UNICOM_46001)) {
                netType = StateConst.NET_TYPE_3GWAP;
            }
            // 电信
            else if (null != operator && operator.equals(CHINA_TELECOM_46003)) {
                netType = StateConst.NET_TYPE_3GNET;
            } else {
                netType = StateConst.NET_TYPE_3GNET;
            }
        }
        // 非代理方式
        else {
            netType = StateConst.NET_TYPE_3GNET;
        }

        return netType;
    }

    //解压Zip
    public static boolean unzip(String zipFile, String targetDir) {
        boolean result = true;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(zipFile));
            // The trailing separator makes the prefix test strict: with target "/data/out", an
            // entry resolving to "/data/out2/a" does not match "/data/out/". Entries such as
            // "../x" that resolve outside the target are skipped silently, and result stays true.
            String targetPath = new File(targetDir).getCanonicalPath() + File.separator;
            ZipEntry ze;
            // getNextEntry positions zis at that entry's data, and reads then end at the entry
            // boundary, so each copy writes exactly one entry.
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                File unzipFile = new File(targetDir, entryName);
                // 跳过会解压到目标目录之外的条目
                if (!unzipFile.getCanonicalPath().startsWith(targetPath)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    unzipFile.mkdirs();
                } else {
                    if (!unzipFile.getParentFile().exists())
                        unzipFile.getParentFile().mkdirs();
                    // The boolean from copyInputStreamToFile is not checked, so result turns false
                    // only on an IOException from the archive or from path resolution. That copy
                    // closes only its output stream, which leaves zis open for the next entry.
                    copyInputStreamToFile(zis, unzipFile);
                }
            }
        } catch (IOException e) {
            result = false;
        } finally {
            // closeQuietly accepts null, which covers a FileInputStream constructor that threw
            // before zis was assigned.
            closeQuietly(zis);
        }
        return result;
    }

    /**
     * A missing or unreadable source yields false; once opened, the stream is closed by the
     * InputStream overload.
     */
    public static boolean copyFile(File sourceFile, File targetFile) {
        boolean result;
        try {
            final InputStream istream = new FileInputStream(sourceFile);
            result = copyFile(istream, targetFile);
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Closes sourceStream whatever the copy result, unlike copyInputStreamToFile, so callers must
     * not reuse the stream afterwards.
     */
    public static boolean copyFile(InputStream sourceStream, File targetFile) {
        boolean result = copyInputStreamToFile(sourceStream, targetFile);
        Utils.closeQuietly(sourceStream);
        return result;
    }

    /**
     * Writes in 4096-byte chunks, and FileOutputStream truncates an existing target. Any
     * exception, including one during reading, returns false and may leave a partly written file.
     * The source stream is left open.
     */
    public static boolean copyInputStreamToFile(InputStream sourceStream, File targetFile) {
        OutputStream ostream = null;
        boolean result = true;
        try {
            ostream = new FileOutputStream(targetFile);
            final byte[] buffer = new byte[4096];
            int length;
            while ((length = sourceStream.read(buffer)) != -1) {
                ostream.write(buffer, 0, length);
            }
            ostream.flush();
        } catch (Exception e) {
            result = false;
        } finally {
            Utils.closeQuietly(ostream);
        }
        return result;
    }

    /**
     * Only IOException from close is swallowed; a null argument is a no-op.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * Shared by every loadClass call; the methods shown only add entries to it and never remove
     * them.
     */
    private static HashMap<String, DexClassLoader> sClassLoaders = new HashMap<String, DexClassLoader>();

    /**
     * Children are deleted depth-first so that each directory is empty when its own delete runs.
     * Child failures are only logged, but a remaining child makes the final dir.delete() return
     * false.
     */
    public static boolean deleteDir(File dir) {

        if (dir.isDirectory()) {
            String[] children = dir.list();
            final int length = children.length;
            for (int i = 0; i < length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                LogUtil.d("Utils", "file delete success?" + success);
            }
        }
        return dir.delete();
    }

    public static void cleanDir(File dir) {
        cleanDir(dir, null);
    }

    /**
     * Deletes each child of dir but keeps dir itself. Children accepted by excludeFilter are kept,
     * but the filter is not passed to deleteDir, so it applies only at the top level.
     */
    public static void cleanDir(File dir, FileFilter excludeFilter) {
        if (null != dir && dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File child : files) {
                if (null != excludeFilter && excludeFilter.accept(child)) continue;
                Utils.deleteDir(child);
            }
        }
    }

    /**
     * 判断外存卡空间是否充足
     *
     * @param needSpace 需要的空间(字节)
     * @return 可用空间大于需要的空间时返回true
     */
    public static boolean externalStoragehaveSpace(long needSpace) {
        // Returns false when external storage is not mounted. Free space must strictly exceed
        // needSpace, so an exact fit also returns false.
        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            long availableSpace = availCount * blockSize;
            result = availableSpace > needSpace;
        }
        return result;
    }

    private static final DecimalFormat NUMBER_FORMATER = new DecimalFormat("#0.#");

    /**
     * The thresholds are strict: 1024 prints "1024B" and 1536 prints "1.5K". The pattern "#0.#"
     * keeps at most one decimal, so 1,572,864 gives "1.5M".
     */
    public static String parseReadableSize(long originSize) {
        if (originSize > ONE_GB) {
            return NUMBER_FORMATER.format((float) originSize / (float) ONE_GB) + "G";
        } else if (originSize > ONE_MB) {
            return NUMBER_FORMATER.format((float) originSize / (float) ONE_MB) + "M";
        } else if (originSize > ONE_KB) {
            return NUMBER_FORMATER.format((float) originSize / (float) ONE_KB) + "K";
        } else {
            return originSize + "B";
        }
    }

    /**
     * Integer division truncates partial minutes: 119,999 ms gives 1.
     */
    public static int Millis2Minute(long millis) {
        return (int) (millis / (60 * 1000));
    }
}
