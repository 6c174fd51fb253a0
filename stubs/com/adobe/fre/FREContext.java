/*
 * Stand-in for the AIR runtime's native-extension API (com.adobe.fre), which no registry serves:
 * only the members that this project calls or implements.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * An extension context: maps function names to functions and sends status events back to
 * ActionScript.
 */
public abstract class FREContext {

    /**
     * Whatever plays the runtime hears the status events through this.
     */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;

    private StatusEventListener statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    /**
     * Called by the runtime when the app ends.
     */
    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    /**
     * What the runtime does to hand the app's activity to the context.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setStatusEventListener(StatusEventListener listener) {
        this.statusEventListener = listener;
    }

    /**
     * Calls the listener at once on this thread and drops the event when no listener is set,
     * whereas AIR queues it for ActionScript.
     */
    public void dispatchStatusEventAsync(String code, String level) {
        if (statusEventListener != null) {
            statusEventListener.onStatusEvent(code, level);
        }
    }
}
