package com.garvotor.insdk;

import static com.garvotor.insdk.TestSupport.app;
import static com.garvotor.insdk.TestSupport.lines;
import static com.garvotor.insdk.TestSupport.sdkPrefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvotor.insdk.example.AirRuntime;
import com.garvotor.insdk.matrix.HttpWrapper;
import com.garvotor.insdk.matrix.PathConstant;
import com.garvotor.insdk.matrix.UpgradeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The upgrade check against the stand-in server, the download and install of version 235, and the
 * switch to it on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Gives each test fresh folders, which are deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AirRuntime runtime;

    @Before
    public void setUp() throws Exception {
        // Statics are reset before the runtime is made, so it never sees an earlier test's state.
        TestSupport.restart();
        runtime = new AirRuntime();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    /**
     * Turns the checked reflection exception into an unchecked one, so the call can sit inside a
     * BooleanSupplier.
     */
    private static boolean isUpgrading() {
        try {
            return (Boolean) TestSupport.get(UpgradeManager.class, "mIsUpgrading");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static File versionDir(int versionCode) {
        return new File(PathConstant.getProInternalStorageVerBase(app(), versionCode));
    }

    /**
     * Answers one request on a loopback port of stats.example with the reply. A cut reply is
     * followed by a pause and a reset connection, as when the network breaks mid-body.
     */
    private static String answerOnce(final String reply, final boolean cut) throws Exception {
        // Port 0 takes any free port, bound on loopback only with a backlog of one. The returned
        // address names stats.example, so it reaches this socket only where that host resolves to
        // loopback.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Closing both sockets here means exactly one connection is served.
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                // Header lines are read up to the blank line before replying. A client that closes
                // sooner makes readLine return null, and the thread ends through the catch.
                while (!reader.readLine().isEmpty()) {
                    // the request's head; a GET has no body
                }
                socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
                // In the cut reply the header promises 100 bytes but only "ok", 2 of them, is
                // sent. After the pause, SO_LINGER 0 makes the close reset the connection instead
                // of ending it cleanly.
                if (cut) {
                    Thread.sleep(500);
                    socket.setSoLinger(true, 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://stats.example:" + server.getLocalPort() + "/qomsdk/download/pro.jar";
    }

    @Test
    public void anErrorStatusOrACutBodyIsAFailureAndNoData() throws Exception {
        File dir = folder.newFolder();
        HttpWrapper http = new HttpWrapper(app());
        String notFound = answerOnce("HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nnot found", false);
        assertFalse(http.download(notFound, dir.getPath(), "pro.jar"));
        assertFalse(new File(dir, "pro.jar").exists());
        assertNull(http.get(answerOnce("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nok", true)));
    }

    @Test
    public void aTipShowsTheDialogNextWhoseButtonsUpgradeOrIgnoreTheVersion() throws Exception {
        TestSupport.startServer(TestSupport.UPGRADE_FILES, "showtip");
        runtime.call("quit", false);
        assertTrue(runtime.run(() -> sdkPrefs().contains("upgrade_tip_data"), AirRuntime.WAIT_MILLIS));
        // Index 0 is the server's ready line, so index 1 is the first thing the SDK sent, which
        // should report the installed version 234.
        assertTrue(TestSupport.serverLines.get(1).contains("\"version_code\":\"234\""));

        runtime.call("quit", false);
        // The second quit shows the dialog built from the stored tip: title, package size, the
        // feature line from startServer and three button labels.
        String dialog = runtime.log.get(runtime.log.size() - 1);
        assertTrue(dialog, dialog.startsWith("dialog: 《InSDK Demo》升级提示 | 升级包大小("));
        assertTrue(dialog, dialog.endsWith("| 修复支付问题 | 不再提示本次升级 | 下次再说 | 后台升级"));
        // After the background-upgrade button is pressed, the quit still goes on and the download
        // installs version 235 with the served bytes.
        runtime.press("后台升级");
        assertNotNull(runtime.event("status_quit"));
        assertTrue(runtime.run(() -> sdkPrefs().getInt("upgrade_sdk_version_code", 0) == 235, AirRuntime.WAIT_MILLIS));
        assertArrayEquals(Files.readAllBytes(new File(TestSupport.UPGRADE_FILES, "pro.jar").toPath()),
                Files.readAllBytes(new File(versionDir(235), "pro.jar").toPath()));
        assertTrue(new File(versionDir(235), "res/version.txt").exists());

        // Until the next start the SDK still reports an older version, so the server offers 235
        // again and a tip is stored once more.
        runtime.call("quit", false);
        assertTrue(runtime.run(() -> sdkPrefs().contains("upgrade_tip_data"), AirRuntime.WAIT_MILLIS));
        runtime.call("quit", false);
        runtime.press("不再提示本次升级", "下次再说");
        assertEquals(235, sdkPrefs().getInt("ignore_pro_vercodea", 0));
        runtime.call("quit", false);
        // Waits for the third update request in all and for the upgrade flag to clear. With 235
        // ignored, no tip is kept.
        assertTrue(runtime.run(() -> lines("update request") == 3 && !isUpgrading(), AirRuntime.WAIT_MILLIS));
        assertFalse(sdkPrefs().contains("upgrade_tip_data"));
    }

    @Test
    public void aSilentUpgradeInstallsAndTheNextStartSwitchesToIt() throws Exception {
        TestSupport.startServer(TestSupport.UPGRADE_FILES, "silent");
        runtime.call("quit", false);
        assertTrue(runtime.run(() -> sdkPrefs().getInt("upgrade_sdk_version_code", 0) == 235, AirRuntime.WAIT_MILLIS));
        assertTrue(new File(PathConstant.getProInternalStorageResDirPath(app(), 235), "version.txt").exists());

        // A restart plus a new runtime stands for a new process. Preferences and files stay, so
        // this start finds 235 installed.
        TestSupport.restart();
        runtime = new AirRuntime();
        runtime.call("quit", false);
        assertNotNull(runtime.event("status_quit"));
        assertEquals(235, UpgradeManager.getVersion(app()));
        assertEquals(new File(versionDir(235), "pro.jar").getPath(), UpgradeManager.getJarPath(app()));
        // The old version's directory is removed after the switch, so the test waits for it to
        // vanish.
        assertTrue(runtime.run(() -> !versionDir(234).exists(), AirRuntime.WAIT_MILLIS));
        assertTrue(TestSupport.serverLines.get(TestSupport.serverLines.size() - 1).contains("\"version_code\":\"235\""));
    }

    @Test
    public void aServedFileWhoseMd5DiffersFromTheAnswerInstallsNothing() throws Exception {
        File served = folder.newFolder();
        for (String name : new String[] {"pro.jar", "res.zip"}) {
            Files.copy(new File(TestSupport.UPGRADE_FILES, name).toPath(), new File(served, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        TestSupport.startServer(served, "silent");
        // The file is rewritten after startServer, whose offer has already fixed the md5 values.
        // The server reads each download afresh, so res.zip no longer matches its md5.
        Files.write(new File(served, "res.zip").toPath(), "changed after the answer".getBytes());
        runtime.call("quit", false);
        assertTrue(runtime.run(() -> lines("download: res.zip") == 1 && !versionDir(235).exists(), AirRuntime.WAIT_MILLIS));
        assertFalse(sdkPrefs().contains("upgrade_sdk_version_code"));
    }

    @Test
    public void anUpgradeWhosePackageChangedSinceItsInstallIsDropped() throws Exception {
        runtime.call("quit", false);
        // Claims 235 is installed with both stored last-modify values at 1, while the disk holds
        // only an empty pro.jar made now. commit writes at once, so the values are in place before
        // the restart.
        sdkPrefs().edit().putInt("upgrade_sdk_version_code", 235).putString("upgrade_sdk_version_name", "1.0.3")
                .putLong("upgrade_pro_lastmodify", 1).putLong("upgrade_res_lastmodify", 1).commit();
        versionDir(235).mkdirs();
        new File(versionDir(235), "pro.jar").createNewFile();
        // Restart sets the cached version code to 0, so the load below works from the seeded
        // preferences.
        TestSupport.restart();
        assertFalse(UpgradeManager.loadUpgradePackage(app()));
        assertEquals(234, UpgradeManager.getVersion(app()));
        assertFalse(sdkPrefs().contains("upgrade_sdk_version_code"));
    }
}
