/*
 * Checks how the statistics are counted, saved, merged and sent, using a test server from
 * TestSupport that records each request as a line. Counts are stored in state_param_save_in
 * through StateParamHelper, and online-time entries in state_param_save_in_list. Disposing an
 * AirRuntime saves both and sends them when the network allows, and a record that was sent is
 * removed from the preferences.
 */
package com.garvotor.insdk;

import static com.garvotor.insdk.TestSupport.app;
import static com.garvotor.insdk.TestSupport.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.garvotor.insdk.example.AirRuntime;
import com.garvotor.insdk.state.StateParamHelper;
import com.garvotor.insdk.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Usage counts and online time, saved and sent when the extension context is disposed.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Fixed prefix of every statistics line. Tests check it with startsWith and the variable tail,
     * NetType and module, with endsWith, leaving everything between Screensize= and NetType
     * unchecked.
     */
    private static final String BASE = "stats: appkey=a1f21ceeaab95adb242958711c60b9f0&mid=none_imei&uid=none_login"
            + "&SdkVersion=Qhopensdk-1.0.2&DChannel=default&AndroidModel=robolectric&SysVersion=15&AndroidID=&Screensize=";

    @Before
    public void setUp() throws Exception {
        TestSupport.restart();
        // Every test starts on wifi.
        AirRuntime.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
        // Clears the proxy properties that the net type test sets, so later tests see no proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static StateParamHelper helper() {
        return StateParamHelper.getInstance(app(), null);
    }

    private static String lastLine() {
        // Last recorded request line; needs at least one.
        return TestSupport.serverLines.get(TestSupport.serverLines.size() - 1);
    }

    @Test
    public void countsAreSentWithTheBaseParametersAndClearedOnOk() throws Exception {
        TestSupport.startServer(TestSupport.UPGRADE_FILES, "silent");
        AirRuntime runtime = new AirRuntime();
        // Codes are added with a trailing dash; two 204s and one 203 come out as 203-1|204-2
        // below, counted per code.
        helper().addStateParam("204-");
        helper().addStateParam("203-");
        helper().addStateParam("204-");
        runtime.dispose();
        assertTrue(TestSupport.waitFor(() -> lines("stats: ") == 2));
        // The second recorded statistics line holds the counts, with NetType=1 for wifi.
        String stats = TestSupport.serverLines.get(1);
        assertTrue(stats, stats.startsWith(BASE) && stats.endsWith("&NetType=1&module=203-1|204-2"));
        // A successful send removes the stored counts.
        assertNull(prefs().getString("state_param_save_in", null));
    }

    @Test
    public void onlineTimeEntriesAreAppendedUntilSent() throws Exception {
        // With no server started the entries stay stored, so two disposes leave two 96-0 entries.
        new AirRuntime().dispose();
        new AirRuntime().dispose();
        assertTrue(prefs().getString("state_param_save_in_list", "").endsWith("&NetType=1&module=96-0|96-0"));
        TestSupport.startServer(TestSupport.UPGRADE_FILES, "silent");
        // The third dispose adds its entry, sends all three in one line, then clears the list.
        new AirRuntime().dispose();
        assertTrue(TestSupport.waitFor(() -> lines("stats: ") == 1));
        assertTrue(lastLine(), lastLine().startsWith(BASE) && lastLine().endsWith("&module=96-0|96-0|96-0"));
        assertNull(prefs().getString("state_param_save_in_list", null));
    }

    @Test
    public void countsStayStoredAndAddUpUntilSentOnWifi() throws Exception {
        // Added before the runtime exists, and still saved by its dispose.
        helper().addStateParam("203-");
        new AirRuntime().dispose();
        // With no server the counts stay stored.
        assertTrue(prefs().getString("state_param_save_in", "").endsWith("&module=203-1"));

        TestSupport.startServer(TestSupport.UPGRADE_FILES, "silent");
        // On a mobile EDGE network nothing is sent even with the server up, and the new counts
        // merge with the stored ones: 203 goes from 1 to 2 and 205 is added.
        AirRuntime.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        helper().addStateParam("205-");
        helper().addStateParam("203-");
        new AirRuntime().dispose();
        assertTrue(prefs().getString("state_param_save_in", "").endsWith("&NetType=5&module=203-2|205-1"));

        AirRuntime.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // Back on wifi, a dispose with no new counts sends the stored record unchanged, still
        // carrying NetType=5 from when it was saved.
        new AirRuntime().dispose();
        assertTrue(TestSupport.waitFor(() -> lines("stats: ") == 2));
        assertTrue(TestSupport.serverLines.get(1), TestSupport.serverLines.get(1).endsWith("&NetType=5&module=203-2|205-1"));
        assertNull(prefs().getString("state_param_save_in", null));
    }

    @Test
    public void sessionCountsMergeWithTheStoredOnesByCode() {
        StateParamHelper helper = helper();
        // With nothing counted and nothing stored, saving writes nothing.
        helper.saveStateInfo(app());
        assertNull(prefs().getString("state_param_save_in", null));

        // Only the module part of a stored record is merged: the old=1 field is dropped and the
        // base parameters rebuilt, so the result starts with appkey=.
        prefs().edit().putString("state_param_save_in", "old=1&module=15-1|11-2").commit();
        helper.addStateParam("11-");
        helper.addStateParam("11-");
        helper.addStateParam("11-");
        helper.addStateParam("203-");
        // Stored 11-2 plus three new 11s gives 11-5; 15-1 is kept and 203-1 added.
        helper.saveStateInfo(app());
        String saved = prefs().getString("state_param_save_in", null);
        assertTrue(saved, saved.startsWith("appkey=") && saved.endsWith("&NetType=1&module=11-5|15-1|203-1"));
        // Saving again with no new counts leaves the record unchanged, so the session counts are
        // not added twice.
        helper.saveStateInfo(app());
        assertEquals(saved, prefs().getString("state_param_save_in", null));

        // A stored record with no module part still merges.
        prefs().edit().putString("state_param_save_in", "old=1").commit();
        // The two load-failure reports each add one count, giving 54-1 and 55-1.
        helper.loadSdkFail();
        helper.reLoadSdkFail();
        helper.saveStateInfo(app());
        assertTrue(prefs().getString("state_param_save_in", null).endsWith("&module=54-1|55-1"));
    }

    @Test
    public void netTypeFollowsTheNetworkSubtypeAndTheUnicomProxy() {
        Context app = app();
        // Wifi gives 1.
        assertEquals(1, Utils.getNetType(app));
        AirRuntime.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
        // Mobile subtypes map by generation here: GPRS gives 5, LTE 3, and NR, which the mapping
        // does not know, -1.
        assertEquals(5, Utils.getNetType(app));
        AirRuntime.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(3, Utils.getNetType(app));
        AirRuntime.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR);
        assertEquals(-1, Utils.getNetType(app));

        // With an HTTP proxy set and SIM operator 46001, CDMA gives 4 and UMTS 2; switching the
        // operator to 46000 changes UMTS to 3.
        System.setProperty("http.proxyHost", "proxy.example");
        System.setProperty("http.proxyPort", "80");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        AirRuntime.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_CDMA);
        assertEquals(4, Utils.getNetType(app));
        AirRuntime.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(2, Utils.getNetType(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        assertEquals(3, Utils.getNetType(app));

        // No active network gives -1.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(-1, Utils.getNetType(app));
    }
}
