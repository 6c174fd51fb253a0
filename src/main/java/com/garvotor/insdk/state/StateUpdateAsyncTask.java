/*
 * Uploads the stored count statistics under a class-wide lock, and removes them once the server
 * answers "ok". It reads the value StateParamHelper.saveStateInfo writes under
 * PAY_STATE_PARAM_SAVE_IN and URL-encodes its module part. If a value is stored under
 * PAY_STATE_PARAM_SAVE_OUT, it appends that too, then sends the result as the query of one HTTP
 * GET. On success it records the send time and removes both stored values; on any other answer
 * they stay for a later run.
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

public class StateUpdateAsyncTask
    extends AsyncTask<String, Void, Boolean>
{
    private static String TAG = "StateUpdateAsyncTask";

    private static final String MODULE = "&module=";

    /**
     * Static, so uploads by instances of this task run one at a time. This lock is separate from
     * the one in GameStateUpdateAsyncTask.
     */
    private static Lock LOCK   = new ReentrantLock();

    private HttpWrapper httpWrapper;

    private Context mContext;

    public StateUpdateAsyncTask(Context context) {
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
            if (!prefs
                .getBoolean(PreferenceKeys.PARTICIPATE_IN_USER_EXPERIENCE_KEY, true)) {
                return false;
            }
            String pIn = prefs.getString(
                PreferenceKeys.PAY_STATE_PARAM_SAVE_IN, null);
            // With nothing stored under PAY_STATE_PARAM_SAVE_IN, nothing is sent, even if an
            // out-value is stored.
            if (pIn != null) {
                LogUtil.d(TAG, "pIn = " + pIn);
                String pOut = prefs.getString(
                    PreferenceKeys.PAY_STATE_PARAM_SAVE_OUT, null);
                // The in-value's module part is URL-encoded, since HttpGet rejects a raw "|"; the
                // base part before "&module=" is sent as stored.
                int inIndex = pIn.lastIndexOf(MODULE);
                StringBuilder param = new StringBuilder(inIndex == -1 ? pIn
                    : pIn.substring(0, inIndex + MODULE.length())
                        + URLEncoder.encode(pIn.substring(inIndex + MODULE.length()), "UTF-8"));
                LogUtil.d(TAG, "pOut = " + pOut);
                if (pOut != null) {
                    pOut = URLEncoder.encode(pOut, "UTF-8");
                    // The module part is already encoded here, so any "&" or "=" in it has become
                    // "%26" or "%3D", and the last "&module=" is still the original one.
                    int index = param.lastIndexOf(MODULE);
                    if (index != -1) {
                        String module = param.substring(index
                            + MODULE.length());
                        // The out-value is encoded whole and joined with an encoded "|" only when
                        // entries come before it. Example: "B&module=09-2%7C96-1" with out-value
                        // "54-1" gives "B&module=09-2%7C96-1%7C54-1", while "B&module=" gives
                        // "B&module=54-1".
                        param
                            .append((TextUtils.isEmpty(module) ? ""
                                : URLEncoder.encode(StateConst.PAY_STATE_SPLIT_FLAGE_1,
                                "UTF-8"))
                                + pOut);
                    } else {
                        // Example: the in-value "B", which has no module part, with out-value
                        // "54-1" gives "B&module=54-1".
                        param.append(MODULE + pOut);
                    }
                }
                String p = param.toString();
                LogUtil.d(TAG, "param = " + p);
                if (TextUtils.isEmpty(p)) {
                    return false;
                }
                String content = httpWrapper.get("http://stats.example/sdk/sdk.html?"
                    + p);
                LogUtil.d(TAG, "url+param = " + "http://stats.example/sdk/sdk.html?"
                    + p);
                LogUtil.d(TAG, "content = " + content);
                if (content != null
                    && content.trim().equalsIgnoreCase(
                    "ok")) {
                    // Both values are removed in one commit, so counts that were sent are not sent
                    // again.
                    editPrefs = PreferenceManager
                        .getDefaultSharedPreferences(mContext).edit();
                    editPrefs.putLong(
                        PreferenceKeys.PAY_STATE_PARAM_SEND_TIME,
                        System.currentTimeMillis());
                    editPrefs.putString(
                        PreferenceKeys.PAY_STATE_PARAM_SAVE_OUT, null);
                    editPrefs.putString(
                        PreferenceKeys.PAY_STATE_PARAM_SAVE_IN, null);
                    editPrefs.commit();
                }
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } finally {
            LOCK.unlock();
        }
        // The result is false on every path; a successful upload shows only in the removed values
        // and the new send time.
        return false;
    }
}
