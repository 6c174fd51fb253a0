/*
 * Drives the SDK's AIR extension inside Robolectric. The constructor creates the extension and its
 * one context on a freshly set-up activity, and turns each status event into a log line. call and
 * press hand work to the SDK, then runUntilLogged keeps pumping the main looper through run. Each
 * round of run also starts any activities the SDK asked for and logs new toasts and dialogs. The
 * log is shared state that callers read and clear. toastCount and dialog remember what was already
 * logged, so each toast or dialog appears once.
 */
package com.garvotor.insdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.qihoo.paysdk.flash.extension.SdkExtension;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the AIR runtime's part under Robolectric, for the example and the tests: it creates the
 * extension and its context on an activity, calls functions by name, lets Android start the
 * activities that were asked for, and logs the toasts, dialogs and status events that follow.
 */
public class AirRuntime {

    /**
     * Upper bound, in milliseconds, for each of runUntilLogged's first two waits. When it passes,
     * run returns false instead of failing, so a call that never answers just takes that long.
     */
    public static final long WAIT_MILLIS = 10000;

    /**
     * "activity: CLASS", "toast: TEXT", "dialog: TEXT | TEXT ..." and "event: CODE LEVEL", in the
     * order they came.
     */
    public final List<String> log = new ArrayList<String>();

    /**
     * Built and brought through its lifecycle during field initialisation, before the constructor
     * body runs, so the context can be given it at once.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private final FREExtension extension = new SdkExtension();

    private final FREContext context;

    /**
     * Starts at the toast count already shown when this runtime is made, so earlier toasts are not
     * logged again; logToastsAndDialogs moves it forward.
     */
    private int toastCount = ShadowToast.shownToastCount();

    /**
     * The dialog logged last, and the one press searches; press needs a dialog to have been logged
     * first.
     */
    private Dialog dialog = null;

    public AirRuntime() {
        // The extension is initialised before its context is created, and the activity and
        // listener are set before any function can run.
        extension.initialize();
        context = extension.createContext("");
        context.setActivity(activity);
        context.setStatusEventListener(new FREContext.StatusEventListener() {
            @Override
            public void onStatusEvent(String code, String level) {
                // Each event becomes one log line, which call and press watch to know that an
                // answer arrived, and which event() parses back.
                log.add("event: " + code + " " + level);
            }
        });
    }

    /**
     * Makes the device's active network one of the given type and subtype.
     */
    public static void setNetwork(int type, int subType) {
        // Static because it acts on the shared application, so it can be set before any AirRuntime
        // exists, as Example and the tests do.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected and available; TYPE_WIFI with subtype 0 is what StatisticsTest reads back as
        // net type 1.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subType, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Calls the function with the arguments (Boolean, String, or null for a missing one), then
     * runs Android until an event or a dialog comes, then until the threads that the call started
     * end (each for at most the wait), and a moment more for their answers.
     */
    public void call(String name, Object... args) {
        // Elements stay null for null arguments, so the function sees a missing argument at that
        // index while the array keeps the full argument count.
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Boolean) {
                objects[i] = FREObject.newObject((Boolean) args[i]);
            } else if (args[i] != null) {
                // Anything that is neither Boolean nor null must be a String, or this cast throws
                // ClassCastException.
                objects[i] = FREObject.newObject((String) args[i]);
            }
        }
        // Log size before the call; runUntilLogged waits for the log to grow past it.
        int logged = log.size();
        // getFunctions builds a new map on each lookup, and an unknown name gives null here, so
        // the call throws NullPointerException.
        context.getFunctions().get(name).call(context, objects);
        runUntilLogged(logged);
    }

    /**
     * Clicks, in order, the views of the showing dialog whose text is given, then runs Android as
     * call does.
     */
    public void press(String... texts) {
        int logged = log.size();
        for (String text : texts) {
            // Searches the dialog logged last, not necessarily the newest. find matches the whole
            // untrimmed text, unlike the trimmed texts in the log.
            View view = find(dialog.getWindow().getDecorView(), text);
            if (view == null) {
                throw new IllegalArgumentException("no \"" + text + "\" in the dialog");
            }
            view.performClick();
            // Idling after each click lets the work that the click posted run before the next text
            // is searched.
            shadowOf(Looper.getMainLooper()).idle();
        }
        runUntilLogged(logged);
    }

    /**
     * Disposes the context as the runtime does when the app ends. The uploads that it starts run
     * before this returns.
     */
    public void dispose() {
        // Every AsyncTask runs inline on the calling thread while the context is disposed. reset
        // in finally restores the default executor even if dispose throws.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            context.dispose();
            extension.dispose();
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    /**
     * The level of the last event with the code, or null.
     */
    public String event(String code) {
        String level = null;
        for (String line : log) {
            // The trailing space in the prefix keeps a code from matching a longer code that
            // starts with it. The loop never stops early, so a later event overrides an earlier
            // one.
            if (line.startsWith("event: " + code + " ")) {
                level = line.substring(("event: " + code + " ").length());
            }
        }
        return level;
    }

    /**
     * Starts the activities that were asked for and runs the main looper until the condition
     * holds or millis pass. Returns whether it holds.
     */
    public boolean run(BooleanSupplier condition, long millis) {
        // Wall-clock deadline. The condition is still checked once before the deadline test, so
        // millis 0 gives exactly one round.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Intent intent;
            // Drains every pending start before idling; starts queued while an earlier activity
            // was set up are picked up by the same loop.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                startActivity(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so toasts and dialogs shown by the looper's work are caught in
            // the same round.
            logToastsAndDialogs();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short sleep lets background threads make progress between looper rounds
                // without a busy spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if the condition never held.
                return false;
            }
        }
    }

    private void runUntilLogged(final int logged) {
        // Snapshot of the live threads before waiting, so the second wait can tell which threads
        // appeared after the call.
        final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // First wait lasts until at least one line is logged after the call; a call that logs
        // nothing spends the whole WAIT_MILLIS here.
        run(() -> log.size() > logged, WAIT_MILLIS);
        // The answers in flight: the threads that the call started, such as the upgrade check. A
        // HandlerThread, such as the one WifiManager starts, serves its looper for good.
        run(() -> Thread.getAllStackTraces().keySet().stream()
                .allMatch(t -> t.isDaemon() || t instanceof HandlerThread || before.contains(t)), WAIT_MILLIS);
        // Always runs the full 500 ms, since the condition never holds, so results posted by
        // finishing threads can reach the looper and the log.
        run(() -> false, 500);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        try {
            // The component class must be loadable on the test class path. ClassNotFoundException
            // becomes IllegalStateException, which fails the caller.
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            log.add("activity: " + activityClass.getSimpleName());
            // setup drives create, start and resume, so the activity's onCreate runs here, on this
            // thread, with the intent as its getIntent().
            Robolectric.buildActivity(activityClass, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void logToastsAndDialogs() {
        // Only the newest toast is logged even if several were shown since the last check: a count
        // going from 3 to 5 logs one line, with the last text.
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            log.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // The identity check against the remembered dialog logs each dialog once across rounds,
        // and a dialog that is no longer showing is not logged.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            List<String> texts = new ArrayList<String>();
            collectTexts(latest.getWindow().getDecorView(), texts);
            log.add("dialog: " + String.join(" | ", texts));
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Empty TextViews are skipped. Texts are trimmed and gathered depth-first in child order,
        // which sets their order in the dialog log line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static View find(View view, String text) {
        // Exact, untrimmed match; when two views share a text, the first depth-first hit wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
