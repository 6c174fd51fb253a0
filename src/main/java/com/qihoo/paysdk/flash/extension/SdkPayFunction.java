/*
 * Implements an AIR native-extension function that reads fifteen positional arguments, checks that
 * a token and a user id are present, and opens ContainerActivity through Matrix with function code
 * 2 and the payment fields in its extras. The result string from the dispatcher callback goes back
 * to the AIR side as a "status_pay" status event. The activity and context fields are overwritten
 * on every call and are read later by doSdkPay and by the callback.
 */
package com.qihoo.paysdk.flash.extension;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;

public class SdkPayFunction implements FREFunction {

	private static final String TAG = "SdkPayFunction";
	private Activity activity;
	private FREContext mFreContext;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		mFreContext = context;
		activity = context.getActivity();
		
		try {
			// Indexes 2 and 3 are checked first; an array shorter than four throws, is caught
			// below, and shows no toast.
			if(args != null && args[2] !=null && args[3] != null) {
				String access_token = args[2].getAsString();
				String qihoo_userId =args[3].getAsString();
				if (TextUtils.isEmpty(access_token) || TextUtils.isEmpty(qihoo_userId)) {
					Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
				} else {
					// Arguments 0 to 14 are all required here; a missing index or a value of the
					// wrong type throws, and the pay screen is not opened.
					boolean isLandScape = args[0].getAsBool();
					boolean isBgTransparent = args[1].getAsBool();
					
					String money_amount = args[4].getAsString();
					String exchange_rate = args[5].getAsString();
					String product_name = args[6].getAsString();
					String product_id = args[7].getAsString();
					String notify_uri = args[8].getAsString();
					String app_name = args[9].getAsString();
					String app_user_name = args[10].getAsString();
					String app_user_id = args[11].getAsString();
					String app_order_id = args[12].getAsString();
					String app_ext1 = args[13].getAsString();
					String app_ext2 = args[14].getAsString();
					
					doSdkPay(isLandScape, isBgTransparent, access_token, qihoo_userId, money_amount, exchange_rate, product_name,
							product_id, notify_uri, app_name, app_user_name, app_user_id, app_order_id, app_ext1, app_ext2);
				}
			} else {
				Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	protected void doSdkPay(boolean isLandScape,boolean isBgTransparent, String access_token, String qihoo_userId,
			String money_amount, String exchange_rate, String product_name,
			String product_id, String notify_uri, String app_name,
			String app_user_name, String app_user_id, String app_order_id,
			String app_ext1, String app_ext2) {
		Intent intent = new Intent(activity, ContainerActivity.class);
		// These two values go straight onto the intent; the rest travel in the bundle that
		// putExtras merges in.
		intent.putExtra("function_code", 2);
		intent.putExtra("login_bg_transparent", isBgTransparent);
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		
		bundle.putString("access_token", access_token);
		bundle.putString("qihoo_user_id", qihoo_userId);
		bundle.putString("amount", money_amount);
		bundle.putString("rate", exchange_rate);
		bundle.putString("product_name", product_name);
		bundle.putString("product_id", product_id);
		bundle.putString("notify_uri", notify_uri);
		bundle.putString("app_name", app_name);
		bundle.putString("app_user_name", app_user_name);
		bundle.putString("app_user_id", app_user_id);
		bundle.putString("app_order_id", app_order_id);
		bundle.putString("app_ext_1", app_ext1);
		bundle.putString("app_ext_2", app_ext2);
		intent.putExtras(bundle);
		
		Matrix.invokeActivity(activity, intent, new IDispatcherCallback() {
			
			@Override
			public void onFinished(String data) {
				// A null result is sent as an empty string; the callback reads mFreContext when it
				// fires, so it targets the context from the latest call.
				mFreContext.dispatchStatusEventAsync("status_pay", data == null ? "" : data);
			}
		});
	}
}
