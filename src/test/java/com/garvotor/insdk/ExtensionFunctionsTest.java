/*
 * Checks, through AirRuntime, that each ActionScript function reports a status event with its
 * function code. It also checks that missing login data yields only a toast, and that the first
 * call installs the built-in plug-in package and loads the plug-in from it. Each test first calls
 * TestSupport.restart, then builds a fresh runtime.
 */
package com.garvotor.insdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvotor.insdk.example.AirRuntime;
import com.garvotor.insdk.matrix.PathConstant;
import com.garvotor.insdk.matrix.UpgradeManager;
import com.garvotor.insdk.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The four functions as the AIR runtime calls them, and the plug-in package they run through.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionFunctionsTest {

    /**
     * Arguments for pay, in order: two booleans, then strings. Index 2 is the token and 3 the user
     * id, as the login test replaces them; the result's amount and app_order_id echo indices 4 and
     * 12.
     */
    private static final Object[] ORDER = {false, false, "token-1", "10001", "600", "1", "Gold", "g60",
            "http://notify.example/pay", "Demo", "Ann", "u1", "order-7", "e1", "e2"};

    private AirRuntime runtime;

    @Before
    public void setUp() throws Exception {
        TestSupport.restart();
        runtime = new AirRuntime();
    }

    @Test
    public void payReportsTheOrderUnpaid() throws Exception {
        runtime.call("pay", ORDER);
        // event gives the level of the last status_pay event, which is JSON; if no event came, new
        // JSONObject gets null and the test fails.
        JSONObject result = new JSONObject(runtime.event("status_pay"));
        assertEquals(2, result.getInt("function_code"));
        assertEquals("order-7", result.getString("app_order_id"));
        assertEquals("600", result.getString("amount"));
        // Nothing is paid under the test, so the status reads unpaid.
        assertEquals("unpaid", result.getString("pay_status"));
    }

    @Test
    public void quitReportsItsResult() throws Exception {
        runtime.call("quit", true);
        JSONObject result = new JSONObject(runtime.event("status_quit"));
        assertEquals(9, result.getInt("function_code"));
        // The quit argument true comes back as landscape.
        assertTrue(result.getBoolean("landscape"));
    }

    @Test
    public void realNameRegisterReportsForTheUser() throws Exception {
        runtime.call("realNameRegister", false, true, "10001");
        JSONObject result = new JSONObject(runtime.event("status_realNameRegister"));
        assertEquals(10, result.getInt("function_code"));
        // The third argument comes back as qihoo_user_id.
        assertEquals("10001", result.getString("qihoo_user_id"));
    }

    @Test
    public void settingRunsWithoutTheContainer() throws Exception {
        runtime.call("setting", true, "token-1", "10001");
        assertEquals(20, new JSONObject(runtime.event("status_setting")).getInt("function_code"));
        // Exactly one line, the event, and no activity line, because setting does not go through
        // the container.
        assertEquals(1, runtime.log.size());
    }

    @Test
    public void withoutTokenOrUserIdTheLoginToastShowsAndNothingOpens() {
        // Each call logs its toast and no activity.
        Object[] emptyToken = ORDER.clone();
        // An empty string and a null count alike as missing; each of the five calls below fails
        // the login check.
        emptyToken[2] = "";
        Object[] noUser = ORDER.clone();
        noUser[3] = null;
        runtime.call("pay", emptyToken);
        runtime.call("pay", noUser);
        runtime.call("realNameRegister", false, false, null);
        runtime.call("setting", false, "token-1", "");
        runtime.call("setting", false, null, "10001");
        // Five identical toast lines and nothing else, so no activity was started and no event was
        // logged.
        assertEquals(Collections.nCopies(5, "toast: 请先登录"), runtime.log);
    }

    @Test
    public void theFirstCallInstallsTheBuiltInPackageAndLoadsThePlugInFromIt() throws Exception {
        Context app = TestSupport.app();
        runtime.call("quit", false);
        // getVersion reports the built-in package's version, which this test expects to be 234.
        assertEquals(234, UpgradeManager.getVersion(app));
        String jarPath = UpgradeManager.getJarPath(app);
        assertEquals(PathConstant.getProInternalStorageJarPath(app, 234), jarPath);
        // The installed jar must match the asset byte for byte.
        assertArrayEquals(app.getAssets().open("pro.jar").readAllBytes(), Files.readAllBytes(new File(jarPath).toPath()));
        // Reads Utils' private class-loader cache through TestSupport to show that the plug-in was
        // loaded from that jar path.
        assertTrue(((Map<?, ?>) TestSupport.get(Utils.class, "sClassLoaders")).containsKey(jarPath));
    }

    @Test
    public void aFailedCopyOfTheBuiltInPackageIsNotRecordedAsCurrent() throws Exception {
        Context app = TestSupport.app();
        // A directory at the jar's path makes the copy fail, and the preference must then stay
        // unset.
        new File(PathConstant.getProInternalStorageJarPath(app, 234), "in-the-way").mkdirs();
        runtime.call("quit", false);
        assertFalse(TestSupport.sdkPrefs().contains("current_pro_lastmodify"));
    }
}
