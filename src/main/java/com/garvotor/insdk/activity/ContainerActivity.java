/*
 * Runs one SDK function inside its own activity. onCreate copies the callback that
 * Matrix.invokeActivity stored statically, then waits for the upgrade check. After that it runs
 * the intent through Matrix.execute; on the result it calls the callback and finishes.
 */
package com.garvotor.insdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.garvotor.insdk.matrix.Matrix;
import com.garvotor.insdk.matrix.UpgradeManager;

/**
 * Hosts one SDK function. It first checks for a plug-in upgrade, then runs the function code of
 * its intent through the plug-in, hands the result to the callback from Matrix.invokeActivity and
 * finishes.
 */
public class ContainerActivity extends Activity {

    /**
     * Holds one pending callback only: a second setCallback before this activity's onCreate
     * replaces the first.
     */
    private static IDispatcherCallback sCallback = null;

    private IDispatcherCallback mCallback;

    /**
     * Called by Matrix.invokeActivity before it starts this activity.
     */
    public static void setCallback(IDispatcherCallback callback) {
        sCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copied at creation, so a later setCallback does not redirect this activity's result.
        mCallback = sCallback;
        // Read from the intent extra; false when the extra is absent.
        boolean isLandScape = getIntent().getBooleanExtra("screen_orientation", false);
        UpgradeManager.checkUpgrade(this, isLandScape, new IDispatcherCallback() {

            @Override
            public void onFinished(String data) {
                // The function runs only after the check calls back, whatever data the check
                // passes.
                Matrix.execute(ContainerActivity.this, getIntent(), mResultCallback);
            }
        });
    }

    private IDispatcherCallback mResultCallback = new IDispatcherCallback() {

        @Override
        public void onFinished(String data) {
            // With no callback the activity still finishes, and the result is dropped.
            if (mCallback != null) {
                mCallback.onFinished(data);
            }
            finish();
        }
    };
}
