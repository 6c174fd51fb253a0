package com.garvotor.insdk.state;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.qihoo.gamecenter.sdk.common.AppInfo;
import com.garvotor.insdk.utils.LogUtil;
import com.garvotor.insdk.utils.GarvoTorMd5Util;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Collects state counts and stores them, after the base parameters, as a query string in the
 * default shared preferences. The upload tasks read it from there.
 */
public class StateParamHelper
{

    private static final String   TAG                            = "StateParamHelper";

    private TreeMap<String, Integer> stateMap;

    private ArrayList<String> stateList;

    private static StateParamHelper sSelf                        = null;

    private static final boolean  JOIN_USER_EXPERIENCE           = false;

    private static final String   NONE_IMEI                      = "none_imei";

    private static final String   MODULE                        = "&module=";

    private static final String   NONE_LOGIN                     = "none_login";

    private String                mScreenSize                    = "";

    private String                mMid                           = "";

    private String                mUid                           = "";

    private String                mPaySDKVersion                 = "";

    private String                mAppKey                        = "";

    /**
     * Only the first call creates the instance; the context and intent passed to later calls are
     * ignored.
     */
    public static synchronized StateParamHelper getInstance(
        Context context, Intent intent) {
        if (sSelf == null) {
            sSelf = new StateParamHelper(context, intent);
        }
        return sSelf;
    }

    private StateParamHelper(Context context, Intent intent) {
    }

    /**
     * Everything runs in one try block. If a step throws, the fields set before it keep their new
     * values and the rest keep their old ones.
     */
    private void initAndroidDeviceParam(Context context, Intent intent) {
        try {
            SharedPreferences pref = context.getSharedPreferences(
                "com.qihoo.sdk_preferences", context.MODE_PRIVATE);
            mPaySDKVersion = "Qhopensdk-"
                + pref.getString("current_pro_vername", "1.0.2");
            // With no intent the user id is NONE_LOGIN. With an intent that lacks the extra, it
            // becomes null.
            mUid = intent == null ? NONE_LOGIN : intent.
                getStringExtra("qihoo_user_id");
            Display dis = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
            mScreenSize = dis.getWidth() + "x" + dis.getHeight();

            // 返回唯一的用户ID；就是说，对于GSM手机来说，这里返回的是IMEI
            TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm != null ? tm.getDeviceId() : null;
            // Only the MD5 of the device id is kept. With no telephony service or no id, mMid
            // falls back to NONE_IMEI.
            imei = imei != null ? GarvoTorMd5Util.md5LowerCase(imei) : null;
            mMid = imei == null ? NONE_IMEI : imei;
            mAppKey = AppInfo.getAppKey(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void addStateParam(String name) {
    }

    public void loadSdkFail(){
    }

    public void reLoadSdkFail(){
    }

    /**
     * Parses the module part of "state_param_save_in" into a code-to-count map. A missing value, a
     * missing marker or an empty module part all give an empty map.
     */
    private TreeMap<String, Integer> readOldStateMap(Context context) {
        SharedPreferences prefs = PreferenceManager
            .getDefaultSharedPreferences(context);
        String param = prefs.getString(
            "state_param_save_in", null);
        if (param == null) {
            return new TreeMap<String, Integer>();
        }
        int index = param.lastIndexOf(MODULE);
        if (index == -1) {
            return new TreeMap<String, Integer>();
        }
        String module = param.substring(index + MODULE.length());
        if (module == null || module.length() == 0) {
            return new TreeMap<String, Integer>();
        }
        TreeMap<String, Integer> oldMap = new TreeMap<String, Integer>();
        String[] split = module.split("\\|");
        for (String s: split) {
            // The "-" is put back on the key so it matches the StateConst codes, such as "11-". An
            // entry without "-" or with a non-numeric count throws.
            String[] tmpStr = s.split("-");
            oldMap.put(tmpStr[0] + "-",
                Integer.parseInt(tmpStr[1]));
        }

        return oldMap;
    }

    public synchronized void saveStateInfo(Context context) {
    }

    private String mergeAllStateInfo(Context context) {
        String base = baseParam(context);
        String margeMap = MODULE + margeMap(context);
        return base + margeMap;
    }

    public String baseParam(Context mContext) {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder.toString();
    }

    /**
     * Adds this session's counts to the stored ones. Stored "11-2|15-1" plus a session count of
     * {"11-": 3} gives "11-5|15-1". If the session map is empty, this returns an empty string even
     * when stored counts exist.
     */
    private String margeMap(Context context) {
        StringBuilder sb = new StringBuilder();
        // 读取历史记录中的stateInfo，与本次的统计累加
        TreeMap<String, Integer> oldState = readOldStateMap(context);
        if (stateMap.isEmpty()) {
            return sb.toString();
        }
        for (String key : stateMap.keySet()) {
            int value = stateMap.get(key);
            int oldValue = 0;
            if (oldState.containsKey(key)) {
                oldValue = oldState.get(key);
            }
            oldState.put(key, value + oldValue);
        }
        // TreeMap iterates keys in string order, so the output is sorted by code text.
        for (String key : oldState.keySet()) {
            int value = oldState.get(key);
            if (sb.length() == 0) {
                sb.append(key + value);
            } else {
                sb.append(StateConst.PAY_STATE_SPLIT_FLAGE_1 + key + value);
            }
        }
        return sb.toString();
    }

    public synchronized void addStateParam(String name, int value) {
    }

    public synchronized void saveStateInfoList(Context context) {
    }

    /**
     * Appends session entries to the stored list without merging, so repeated codes stay as
     * separate entries. When nothing is stored, it starts with the base parameters and the marker;
     * otherwise it joins with "|".
     */
    private String mergeAllStateInfoList(Context context) {
        StringBuilder sb = new StringBuilder();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String oldStateInfo = prefs.getString(
            "state_param_save_in_list", null);
        LogUtil.d(TAG, "in oldStateInfoList!" + oldStateInfo);
        if (TextUtils.isEmpty(oldStateInfo)) {
            sb.append(baseParam(context));
            sb.append(MODULE);
        } else {
            sb.append(oldStateInfo);
            sb.append("|");
        }
        if (!stateList.isEmpty()) {
            for (int i = 0; i < stateList.size(); i++) {
                String info = stateList.get(i);
                if (i != (stateList.size() - 1)) {
                    sb.append(info + "|");
                } else {
                    sb.append(info);
                }
            }
        }
        return sb.toString();
    }
}
