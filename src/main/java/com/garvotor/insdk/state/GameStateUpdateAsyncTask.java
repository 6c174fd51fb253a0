/*
 * Uploads the stored list of statistics entries under a class-wide lock, and removes it once the
 * server answers "ok". It reads the value that StateParamHelper.saveStateInfoList writes under
 * PAY_STATE_PARAM_SAVE_IN_LIST. It URL-encodes only the part after the last "&module=" and sends
 * the whole value as the query of one HTTP GET. Any other answer, or no answer, leaves the value
 * stored, so a later run sends it again with any entries appended since.
 */
package com.garvotor.insdk.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvotor.insdk.matrix.HttpWrapper;
import com.garvotor.insdk.utils.LogUtil;
import com.garvotor.insdk.utils.PreferenceKeys;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GameStateUpdateAsyncTask
    extends AsyncTask<String, Void, Boolean>
{
    private static String TAG = "GameStateUpdateAsyncTask";

    private static final String MODULE = "&module=";

    /**
     * Static, so uploads by instances of this task run one at a time. StateUpdateAsyncTask has its
     * own lock, so the two tasks do not wait for each other.
     */
    private static Lock        LOCK   = new ReentrantLock();

    private HttpWrapper        httpWrapper;

    private Context            mContext;

    public GameStateUpdateAsyncTask(Context context) {
        mContext = context;
        httpWrapper = new HttpWrapper(context);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        LOCK.lock();
        SharedPreferences prefs = PreferenceManager
            .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editPrefs = null;
        try {
            // An unset opt-in flag counts as true, so uploads run until the user opts out.
            if (!prefs
                .getBoolean(PreferenceKeys.PARTICIPATE_IN_USER_EXPERIENCE_KEY, true)) {
                return false;
            }
            String pIn = prefs.getString(
                PreferenceKeys.PAY_STATE_PARAM_SAVE_IN_LIST, null);
            LogUtil.d(TAG, "game stateinfo in = " + pIn);
            if (TextUtils.isEmpty(pIn)) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            String module = null;
            // StateParamHelper URL-encodes the base values, so in a value it stored, the literal
            // "&module=" only marks the start of the entries; the last occurrence splits the base
            // from the entries.
            int index = pIn.lastIndexOf(MODULE);
            if (index != -1) {
                // 获得模块信息
                module = pIn.substring(index + MODULE.length());

                sb.append(pIn.substring(0, index + MODULE.length()));

                // A value ending in "&module=" with no entries is not sent. Example: the entries
                // "96-5|96-7" are sent as "96-5%7C96-7".
                if (!TextUtils.isEmpty(module)) {
                    sb.append(URLEncoder
                        .encode(module, "UTF-8"));

                    // 上传数据
                    LogUtil.d(TAG,
                        "game stateinfo final param = "
                            + sb.toString());
                    String content = httpWrapper.get("http://stats.example/sdk/sdk.html?"
                        + sb.toString());
                    LogUtil.d(TAG, "content = " + content);
                    if (content != null
                        && content.trim().equalsIgnoreCase(
                            "ok")) {
                        // Only the list key is cleared; the counts under PAY_STATE_PARAM_SAVE_IN
                        // are left for StateUpdateAsyncTask.
                        editPrefs = prefs.edit();
                        editPrefs.putString(
                            PreferenceKeys.PAY_STATE_PARAM_SAVE_IN_LIST,
                            null);
                        editPrefs.commit();
                    }
                }
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } finally {
            LOCK.unlock();
        }
        return false;
    }
}
