/*
 * Collects statistics for the process and stores them as query strings in the default
 * SharedPreferences, where the upload tasks read them. One lazily built instance reads its device
 * and app fields once. It then keeps two kinds of pending data: per-code counts, which
 * saveStateInfo merges into the stored counts, and code-plus-value entries, which
 * saveStateInfoList appends to the stored list. Both stored strings have the form base +
 * "&module=" + entries joined by "|". Adding and saving synchronize on the instance, so data added
 * during a save waits until the save finishes.
 */
package com.garvotor.insdk.state;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.garvotor.insdk.matrix.Matrix;
import com.garvotor.insdk.matrix.SDKVersion;
import com.garvotor.insdk.utils.LogUtil;
import com.garvotor.insdk.utils.PreferenceKeys;
import com.garvotor.insdk.utils.GarvoTorMd5Util;
import com.garvotor.insdk.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeMap;

public class StateParamHelper
{

    private static final String   TAG                            = "StateParamHelper";

    /**
     * Per-code counts since the last saveStateInfo, keyed by the code string.
     */
    private TreeMap<String, Integer> stateMap;

    /**
     * Code-plus-value entries since the last saveStateInfoList, in the order added; repeated
     * entries stay separate.
     */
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
     * Only the first call's context and intent are used. Later calls get the same instance even
     * with another intent, so the uid read on the first call stays.
     */
    public static synchronized StateParamHelper getInstance(
        Context context, Intent intent) {
        if (sSelf == null) {
            sSelf = new StateParamHelper(context, intent);
        }
        return sSelf;
    }

    private StateParamHelper(Context context, Intent intent) {
        stateMap = new TreeMap<String, Integer>();
        stateList = new ArrayList<String>();
        initAndroidDeviceParam(context, intent);
    }

    private void initAndroidDeviceParam(Context context, Intent intent) {
        // One try covers every step, so a failure partway leaves the later fields at their ""
        // defaults. For example, a failure reading the display leaves mMid and mAppKey empty.
        try {
            SharedPreferences pref = context.getSharedPreferences(
                PreferenceKeys.SDK_PREF_FILE, Context.MODE_PRIVATE);
            mPaySDKVersion = "Qhopensdk-"
                + pref.getString(PreferenceKeys.CURRENT_SDK_VERSION_NAME, SDKVersion.PLUGIN_PRO_VERSION_NAME);
            // A null intent gives NONE_LOGIN. An intent without the extra gives null, which
            // appendParam sends as an empty uid.
            mUid = intent == null ? NONE_LOGIN : intent.
                getStringExtra("qihoo_user_id");
            Display dis = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
            mScreenSize = dis.getWidth() + "x" + dis.getHeight();

            // 返回唯一的用户ID；就是说，对于GSM手机来说，这里返回的是IMEI
            TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = null;
            try {
                imei = tm != null ? tm.getDeviceId() : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the MD5 of the device id is kept. With no telephony service, no id or no
            // permission to read it, mMid falls back to NONE_IMEI.
            imei = imei != null ? GarvoTorMd5Util.md5LowerCase(imei) : null;
            mMid = imei == null ? NONE_IMEI : imei;
            mAppKey = Matrix.getAppKey(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts one more of the code for this session.
     */
    public synchronized void addStateParam(String name) {
        // Names must end in "-" and contain no other "-" or "|", or the stored counts will not
        // parse in readOldStateMap. Example: two calls with "54-" leave a count of 2.
        Integer count = stateMap.get(name);
        stateMap.put(name, count == null ? 1 : count + 1);
    }

    public void loadSdkFail(){
        addStateParam(StateConst.LOAD_SDK_FAIL_FLAG);
    }

    public void reLoadSdkFail(){
        addStateParam(StateConst.RELOAD_SDK_FAIL_FLAG);
    }

    /**
     * Parses the stored counts back into a map. Nothing stored, no "&module=", or an empty entries
     * part each give an empty map. The stored text must be in the form mergeMap writes: an entry
     * without "-" or with a non-numeric count throws, and nothing here catches it, so it reaches
     * the caller of saveStateInfo.
     */
    private TreeMap<String, Integer> readOldStateMap(Context context) {
        SharedPreferences prefs = PreferenceManager
            .getDefaultSharedPreferences(context);
        String param = prefs.getString(
            PreferenceKeys.PAY_STATE_PARAM_SAVE_IN, null);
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
        // Escaped because String.split takes a regular expression, and a bare "|" would match the
        // empty string between characters.
        String[] split = module.split("\\|");
        for (String s: split) {
            String[] tmpStr = s.split(StateConst.PAY_STATE_SPLIT_FLAGE_0);
            // Splitting drops the "-", so it is added back to match the keys that addStateParam
            // counts; "09-2" becomes key "09-" with count 2.
            oldMap.put(tmpStr[0] + StateConst.PAY_STATE_SPLIT_FLAGE_0,
                Integer.parseInt(tmpStr[1]));
        }

        return oldMap;
    }

    /**
     * Stores this session's counts merged with the stored ones and starts a new session count. A
     * session that counted nothing leaves the stored value as it is.
     */
    public synchronized void saveStateInfo(Context context) {
        if (stateMap.isEmpty()) {
            return;
        }
        // The base part is rebuilt from the current fields and replaces the stored one; only the
        // counts carry over.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(PreferenceKeys.PAY_STATE_PARAM_SAVE_IN, mergeAllStateInfo(context)).commit();
        // Cleared only after the commit, because the stored value now holds these counts and
        // keeping them would add them a second time.
        stateMap.clear();
    }

    private String mergeAllStateInfo(Context context) {
        String base = baseParam(context);
        String mergeMap = MODULE + mergeMap(context);
        return base + mergeMap;
    }

    /**
     * The base part, "name=value" joined with "&" in the order of StateConst's base names. Each
     * value is URL-encoded, since this part is sent as stored.
     */
    public String baseParam(Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        appendParam(stringBuilder, StateConst.APP_KEY, mAppKey);
        appendParam(stringBuilder, StateConst.MID, mMid);
        appendParam(stringBuilder, StateConst.UID, mUid);
        appendParam(stringBuilder, StateConst.SDK_VERSION_NAME, mPaySDKVersion);
        appendParam(stringBuilder, StateConst.DCHANNEL, Matrix.getChannel(context));
        appendParam(stringBuilder, StateConst.ANDROID_MODEL, Build.MODEL);
        appendParam(stringBuilder, StateConst.ANDROID_VERSION, Build.VERSION.RELEASE);
        appendParam(stringBuilder, StateConst.ANDROID_ID, Settings.Secure.getString(
            context.getContentResolver(), Settings.Secure.ANDROID_ID));
        appendParam(stringBuilder, StateConst.SCREEN_SIZE, mScreenSize);
        appendParam(stringBuilder, StateConst.NET_TYPE, String.valueOf(Utils.getNetType(context)));
        return stringBuilder.toString();
    }

    /**
     * A null value is sent empty.
     */
    private void appendParam(StringBuilder sb, String name, String value) {
        // Example: appkey "a b" is added as "appkey=a+b", preceded by "&" unless it is the first
        // pair.
        if (sb.length() > 0) {
            sb.append("&");
        }
        try {
            sb.append(name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds this session's counts to the stored ones code by code, then writes every code in
     * oldState, so stored codes with no new count keep their value. Example: stored "09-2|96-1"
     * plus {"09-":1, "54-":1} gives "09-3|54-1|96-1".
     */
    private String mergeMap(Context context) {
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
        // oldState is a TreeMap, so entries come out in string order of the codes, not in the
        // order they were counted.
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

    /**
     * Adds the entry name + value, such as "96-" with 5 giving "96-5", to this session's list.
     */
    public synchronized void addStateParam(String name, int value) {
        stateList.add(name + value);
    }

    /**
     * Stores this session's entries after the stored ones and starts a new list.
     */
    public synchronized void saveStateInfoList(Context context) {
        // Unlike saveStateInfo, this writes even when the list is empty. With nothing stored, that
        // writes the base part and "&module=" with no entries, which GameStateUpdateAsyncTask does
        // not send.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(PreferenceKeys.PAY_STATE_PARAM_SAVE_IN_LIST, mergeAllStateInfoList(context)).commit();
        stateList.clear();
    }

    /**
     * The base part is built only when nothing is stored, so a stored list keeps the base fields
     * it was first written with. Example: stored "B&module=96-5" with the list ["96-7"] gives
     * "B&module=96-5|96-7".
     */
    private String mergeAllStateInfoList(Context context) {
        StringBuilder sb = new StringBuilder();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String oldStateInfo = prefs.getString(
            PreferenceKeys.PAY_STATE_PARAM_SAVE_IN_LIST, null);
        LogUtil.d(TAG, "in oldStateInfoList!" + oldStateInfo);
        if (TextUtils.isEmpty(oldStateInfo)) {
            sb.append(baseParam(context));
            sb.append(MODULE);
        } else {
            sb.append(oldStateInfo);
            sb.append(StateConst.PAY_STATE_SPLIT_FLAGE_1);
        }
        if (!stateList.isEmpty()) {
            for (int i = 0; i < stateList.size(); i++) {
                String info = stateList.get(i);
                if (i != (stateList.size() - 1)) {
                    sb.append(info + StateConst.PAY_STATE_SPLIT_FLAGE_1);
                } else {
                    sb.append(info);
                }
            }
        }
        return sb.toString();
    }
}
