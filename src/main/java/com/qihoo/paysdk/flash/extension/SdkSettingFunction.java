/*
 * Once a token and a user id are present, opens ContainerActivity through Matrix.execute with
 * function code 20 and the orientation flag, and reports the result as a "status_setting" event.
 * If either is missing, it shows a long toast instead.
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

public class SdkSettingFunction implements FREFunction {

	private static final String TAG = "SdkSettingFunction";
	
	private Activity activity;
	private FREContext mFreContext;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		mFreContext = context;
		activity = context.getActivity();
		boolean isLandScape = false;
		String access_token = null;
		String qihoo_userId = null;
		// No try surrounds this check, so a null or too-short args array throws out of call.
		if (args[1] == null || args[2] == null) {
			Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
		} else {
			// Reads stop at the first failure, so a bad args[0] or args[1] leaves the token or
			// user id null and leads to the toast below.
			try {
				isLandScape = args[0].getAsBool();
				access_token = args[1].getAsString();
				qihoo_userId = args[2].getAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(access_token) || TextUtils.isEmpty(qihoo_userId)) {
				Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
			} else {
				// The token and user id only gate the call; only the orientation flag is passed
				// on.
				doSdkSettings(isLandScape);
			}
		}
		return null;
	}
	

	protected void doSdkSettings(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putInt("function_code", 20);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.execute(activity, intent, new IDispatcherCallback() {
			
			@Override
			public void onFinished(String data) {
				mFreContext.dispatchStatusEventAsync("status_setting", data == null ? "" : data);
			}
		});
		
	}
}
