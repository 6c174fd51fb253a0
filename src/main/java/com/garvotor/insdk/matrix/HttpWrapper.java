/*
 * Wraps HttpUtils calls for three uses: an asynchronous POST whose JSON result comes back through
 * an HttpCallback, a blocking GET that returns the body as text, and a blocking download that
 * streams a body into a file. GET and POST hand the response to handleResponse, which yields the
 * body text only for status 200; download reads the entity itself and also treats any other status
 * as failure. The POST path runs the request on a new thread and posts the outcome to a Handler
 * bound to the caller's thread. onDestroy clears the shared callback, so results still in flight
 * are dropped.
 */
package com.garvotor.insdk.matrix;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garvotor.insdk.interfaces.HttpCallback;
import com.garvotor.insdk.utils.HttpUtils;
import com.garvotor.insdk.utils.LogUtil;
import com.garvotor.insdk.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class HttpWrapper {

    private static final String TAG = "qhopensdk.Http";

    private Context mContext;
    private final int MSG_FAIL = 0;
    private final int MSG_SUCCESS = 1;

    public HttpWrapper(Context context) {
        this.mContext = context;
    }

    /**
     * Shared by every post call: a later post replaces the callback that earlier in-flight
     * requests will report to.
     */
    private HttpCallback mHttpCallback;

    public void post(final String url, final ArrayList<NameValuePair> params, HttpCallback callback) {
        mHttpCallback = callback;
        // A no-argument Handler binds to the Looper of the thread calling post, so post must run
        // on a thread that has one, and both callbacks run on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FAIL: {
                        if (mHttpCallback != null) {
                            // The error text is only logged; onError always receives null.
                            mHttpCallback.onError(null);
                        }
                        LogUtil.e(TAG, msg != null && msg.obj != null ? msg.obj.toString() : "null");
                    }
                        break;
                    case MSG_SUCCESS: {

                        if (mHttpCallback != null) {
                            mHttpCallback.onLoad((JSONObject) msg.obj);
                        }
                    }
                        break;
                    default:
                        break;
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    LogUtil.d(TAG, "request : " + url + "\n" + "params:" + (params != null ? params.toString() : "null"));
                    // A null response throws inside handleResponse, and a non-200 status gives a
                    // null body that makes the JSONObject constructor throw, so both take the fail
                    // path like a network or parse error.
                    String resultStr = handleResponse(HttpUtils.post(mContext, url, params));
                    msg.what = MSG_SUCCESS;
                    msg.obj = new JSONObject(resultStr);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    msg.what = MSG_FAIL;
                    msg.obj = e.toString();
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Returns true only after the whole body of a 200 response is copied. A null response or
     * another status returns false and saves nothing; an I/O error returns false and may leave a
     * partial file.
     */
    public boolean download(String requestUrl, String outPutPath, String outPutFile) {
        boolean result = false;
        FileOutputStream fos = null;
        InputStream is = null;
        try {

            HttpResponse httpResponse = HttpUtils.get(mContext, requestUrl);
            if (httpResponse == null || httpResponse.getStatusLine().getStatusCode() != 200) {
                return result;
            }
            is = httpResponse.getEntity().getContent();
            File dir = new File(outPutPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(outPutPath + File.separator + outPutFile);
            // An existing file is not deleted, but FileOutputStream truncates it, so its old
            // content is replaced rather than appended to.
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop; each write copies at most
            // 1024 bytes.
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            result = true;

        } catch (SSLHandshakeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            Utils.closeQuietly(fos);
            Utils.closeQuietly(is);
        }
        return result;
    }

    /**
     * Blocking call that returns null for a null response, a non-200 status or any exception, so
     * callers must null-check the result.
     */
    public String get(String requestUrl) {
        String result = null;
        try {
            result = handleResponse(HttpUtils.get(mContext, requestUrl));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void onDestroy() {
        this.mHttpCallback = null;
    }

    /**
     * Expects a non-null response; a null one throws, which both callers catch. A failure reading
     * the body is printed and also gives null.
     */
    private String handleResponse(HttpResponse res) {
        int httpCode = res.getStatusLine().getStatusCode();
        LogUtil.d(TAG, "http status:" + httpCode);
        if (httpCode == 200) {
            try {
                InputStream is = res.getEntity().getContent();
                String resultStr = convertStreamToString(is);
                LogUtil.d(TAG, "response : " + resultStr);
                return resultStr;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Line breaks are dropped when lines are joined: "a\nb" becomes "ab". The default charset is
     * used, and the stream is closed here. A read error is thrown, not returned as a shorter body.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
