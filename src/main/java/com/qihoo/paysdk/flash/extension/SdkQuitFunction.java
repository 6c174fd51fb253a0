/*
 * Opens ContainerActivity through Matrix with function code 9 and an orientation flag, then
 * reports its result to the AIR caller as a "status_quit" event.
 */
package com.qihoo.paysdk.flash.extension;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.activity.ContainerActivity;
import com.garvotor.insdk.matrix.Matrix;

public class SdkQuitFunction implements FREFunction {

	private static final String TAG = "SdkQuitFunction";
	
	private Activity activity;
	private FREContext mFreContext;
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		mFreContext = context;
		activity = context.getActivity();
		boolean isLandScape = false;
		// Any failure reading args[0] (a null array, no element, or the wrong type) leaves the
		// flag false, and the quit screen still opens.
		try {
			isLandScape = args[0].getAsBool(); // 是否横屏
		} catch (Exception e) {
			e.printStackTrace();
		}
		doSdkQuit(isLandScape);
		return null;
	}
	protected void doSdkQuit(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape); 
		bundle.putInt("function_code", 9);
		Intent intent = new Intent(activity, ContainerActivity.class);
		intent.putExtras(bundle);
		Matrix.invokeActivity(activity,intent,mQuitCallback);
	}
	
	/**
	 * Created with the instance and reused by every call; null data is sent as an empty string.
	 */
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
				
		@Override
		public void onFinished(String data) {
			mFreContext.dispatchStatusEventAsync("status_quit", data == null?"":data);
		}
	};
}
