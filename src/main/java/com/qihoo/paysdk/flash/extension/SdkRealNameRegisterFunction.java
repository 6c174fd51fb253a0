/*
 * Opens ContainerActivity through Matrix with function code 10, passing the orientation flag, the
 * background-transparency flag and the user id in one bundle, and reports the result as a
 * "status_realNameRegister" event. It shows a long toast instead when the user id is absent or
 * empty.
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

public class SdkRealNameRegisterFunction implements FREFunction {

	private static final String TAG = "SdkRealNameRegisterFunction";
	
	private FREContext mFreContext;
	private Activity activity;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		mFreContext = context;
		activity = context.getActivity();
		
		// Errors such as a null or too-short args array are printed and end the call with null.
		try {
			if (args[2] == null) {
				Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
			} else {
				boolean isLandScape = false;
				boolean isBgTransparent = false;
				String  qihoo_userId = null;
				// Reads stop at the first failure, and the user id is read last, so a bad args[0]
				// or args[1] leaves it null and the toast is shown even when args[2] holds a
				// value.
				try {
					isLandScape = args[0].getAsBool();
					isBgTransparent = args[1].getAsBool();
					qihoo_userId = args[2].getAsString();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (TextUtils.isEmpty(qihoo_userId))  {
					Toast.makeText(activity, "请先登录", Toast.LENGTH_LONG).show();
				} else {
					doSdkRealNameRegister(isLandScape,isBgTransparent,qihoo_userId);
				}
			}
		} 
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	
	protected void doSdkRealNameRegister(boolean isLandScape,boolean isBgTransparent,String qihoo_userId) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putBoolean("login_bg_transparent", isBgTransparent);
		bundle.putString("qihoo_user_id" ,qihoo_userId);
		bundle.putInt("function_code", 10);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.invokeActivity(activity, intent,mRealNameRegisterCallback);
	}
	
	/**
	 * Null data becomes an empty string; the context used is whatever mFreContext holds when the
	 * result arrives.
	 */
	private IDispatcherCallback mRealNameRegisterCallback  = new IDispatcherCallback() {
		
		@Override
		public void onFinished(String data) {
			mFreContext.dispatchStatusEventAsync("status_realNameRegister", data == null?"":data);
		}
	};
}
