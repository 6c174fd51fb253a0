/*
 * Stand-in for the SDK's pro plug-in, the class that Matrix loads from pro.jar. Its pay, quit,
 * real-name and settings screens are billing and sign-in services, so it shows nothing and answers
 * each function code at once with a small JSON computed from the intent's extras. Pay is always
 * unpaid.
 */
package com.garvotor.insdk.pro;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ProPlugin {

    public void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
        int functionCode = intent.getIntExtra("function_code", 0);
        JSONObject result = new JSONObject();
        try {
            result.put("function_code", functionCode);
            result.put("landscape", intent.getBooleanExtra("screen_orientation", false));
            switch (functionCode) {
                case 2:
                    result.put("error_code", 1);
                    result.put("pay_status", "unpaid");
                    result.put("app_order_id", intent.getStringExtra("app_order_id"));
                    result.put("amount", intent.getStringExtra("amount"));
                    result.put("product_id", intent.getStringExtra("product_id"));
                    break;
                case 9:
                    result.put("error_code", 0);
                    result.put("which", "continue");
                    break;
                case 10:
                    result.put("error_code", 1);
                    result.put("qihoo_user_id", intent.getStringExtra("qihoo_user_id"));
                    result.put("registered", false);
                    break;
                case 20:
                    result.put("error_code", 0);
                    break;
                default:
                    result.put("error_code", -1);
                    result.put("error_msg", "unknown function code");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onFinished(result.toString());
    }
}
