package com.garvotor.insdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvotor.insdk.matrix.Matrix;
import com.garvotor.insdk.matrix.PathConstant;
import com.garvotor.insdk.matrix.UpgradeManager;
import com.garvotor.insdk.state.StateParamHelper;
import com.garvotor.insdk.utils.Config;
import com.garvotor.insdk.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's static state reset as a new process has it, and the stand-in server of stubs/server
 * in its own JVM, whose printed lines are kept.
 */
public final class TestSupport {

    /**
     * Relative, so it resolves against the test JVM's working directory.
     */
    public static final File UPGRADE_FILES = new File("target/upgrade");

    /**
     * The reader thread writes to this list while tests read it, so streaming over it must hold
     * its lock, as lines does.
     */
    public static final List<String> serverLines = Collections.synchronizedList(new ArrayList<String>());

    private static Process server;

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences sdkPrefs() {
        // Mode 0 is Context.MODE_PRIVATE; the tests read and seed the SDK's upgrade keys through
        // this file.
        return app().getSharedPreferences("com.qihoo.sdk_preferences", 0);
    }

    public static void restart() throws Exception {
        // Every static field that is not final is nulled, whatever its name, while constants keep
        // their values.
        for (Field field : PathConstant.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        set(UpgradeManager.class, "mSdkVersionCode", 0);
        set(UpgradeManager.class, "mIsSilenceUpgrade", true);
        set(UpgradeManager.class, "mIsUpgrading", false);
        set(UpgradeManager.class, "mUpgradeDialog", null);
        set(UpgradeManager.class, "mHttpWrapper", null);
        ((Map<?, ?>) get(UpgradeManager.class, "mDownRetry")).clear();
        set(Matrix.class, "sPluginClass", null);
        set(Matrix.class, "sLoadFailed", false);
        set(StateParamHelper.class, "sSelf", null);
        ((Map<?, ?>) get(Utils.class, "sClassLoaders")).clear();
        Config.SCREEN_WIDTH = 0;
        Config.SCREEN_HEIGHT = 0;
    }

    public static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Starts the server offering version 235 of the files in dir with the prompt.
     */
    public static void startServer(File dir, String prompt) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // The property is split on single spaces, so no argument inside it can contain a space.
        command.addAll(Arrays.asList(System.getProperty("stub.server.args").split(" ")));
        // Directory, version code 235, version name, prompt and one feature line, in the order the
        // server expects them.
        command.addAll(Arrays.asList(dir.getPath(), "235", "1.0.3", prompt, "修复支付问题"));
        // Cleared first, so an index into serverLines counts from this server's first line.
        serverLines.clear();
        // Error output is merged in, so its lines are kept too and the child never blocks on an
        // unread pipe.
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Thread thread = new Thread(() -> {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    serverLines.add(line);
                }
            } catch (Exception e) {
                // the server ended
            }
        });
        // A daemon, so it never keeps the JVM alive; readLine returns null when the child exits.
        thread.setDaemon(true);
        thread.start();
        // Fails the test when no ready line arrives within ten seconds.
        assertTrue(waitFor(() -> lines("ready") == 1));
    }

    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /**
     * How many printed lines of the server start with the prefix.
     */
    public static int lines(String prefix) {
        synchronized (serverLines) {
            return (int) serverLines.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked at once and then every 20 milliseconds; if it is still false
        // after 10000 milliseconds, the method returns false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
