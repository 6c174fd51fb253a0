/*
 * Runs the SDK from the command line by storing the arguments in a system property and running
 * this class's own test method under JUnit, which gives Robolectric its test runner. The test
 * splits the words into calls at each "--", converts each argument and hands the call to an
 * AirRuntime. It prints and clears the runtime's log after every call, and once more after
 * dispose.
 */
package com.garvotor.insdk.example;

import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the AIR runtime's part on a device on wifi, under Robolectric. Each call on the command
 * line is a function name and its arguments (true and false become booleans, null a missing
 * argument, anything else a string); calls are separated by "--". A call named "press" clicks the
 * texts that follow in the dialog that shows. It prints each toast, dialog and status event, then
 * disposes the context, which sends the statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        // Joined with newlines so that the test can split them back even when an argument contains
        // spaces.
        System.setProperty("example.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed and 1 otherwise, so a script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        AirRuntime.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        AirRuntime runtime = new AirRuntime();
        // Limit -1 keeps trailing empty strings, so an empty last argument is not dropped; with no
        // arguments the split gives one empty word, which the check below skips.
        List<String> words = new ArrayList<String>(Arrays.asList(System.getProperty("example.args").split("\n", -1)));
        // A trailing separator flushes the last call through the same path as the others.
        words.add("--");
        List<String> call = new ArrayList<String>();
        for (String word : words) {
            if (!word.equals("--")) {
                call.add(word);
                continue;
            }
            // Skips empty calls, such as those from "-- --" or an empty first word, so they reach
            // neither the runtime nor print.
            if (call.isEmpty() || call.get(0).isEmpty()) {
                continue;
            }
            System.out.println("call: " + String.join(" ", call));
            if (call.get(0).equals("press")) {
                runtime.press(call.subList(1, call.size()).toArray(new String[0]));
            } else {
                Object[] args = new Object[call.size() - 1];
                for (int i = 1; i < call.size(); i++) {
                    String arg = call.get(i);
                    // For example, the words pay true abc null become the arguments Boolean.TRUE,
                    // "abc" and null for the function pay.
                    args[i - 1] = arg.equals("null") ? null
                            : arg.equals("true") || arg.equals("false") ? (Object) Boolean.valueOf(arg) : arg;
                }
                runtime.call(call.get(0), args);
            }
            print(runtime);
            call.clear();
        }
        // Disposing after all calls sends the statistics, and its log is printed separately.
        runtime.dispose();
        print(runtime);
    }

    private static void print(AirRuntime runtime) {
        for (String line : runtime.log) {
            System.out.println(line);
        }
        runtime.log.clear();
    }
}
