/*
 * Runs the Wi-Fi screen against a local HTTP server that serves as its ping target, with shadowed
 * Wi-Fi and connectivity services. setUp clears App's shared state, then builds and registers the
 * plugin. It also points the Network_Test group's ping_address item at the server. Each test sets
 * the radio state, starts the screen and lets DeviceTestSupport.runUntil drive it until it
 * finishes. The tests then check the report lines, App.wifiRadioPreTestState and whether the radio
 * was put back as it was. The last test takes AsyncTask execution into its own hands to check
 * pressing No while the radio is being restored.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;
import com.symbol.selfdiagnostics.activities.WifiTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class WifiTestActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private HttpServer server;
    private DiagnosticTest test;

    @Before
    public void setUp() throws Exception {
        App.pendingTests.clear();
        App.activeTests.clear();
        App.resultMap.clear();
        App.prefs.edit().putString("show_extra_data", "true").commit();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default. The
        // port actually bound is read back in the ping address below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        test = WifiTestActivity.buildPlugin();
        DiagnosticTest.registerTest(test);
        test.findGroup("Network_Test").findItem("ping_address").setUserValue("127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void connectedRadioIsPingedCycledAndReported() throws Exception {
        wifi.setWifiEnabled(true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is stored with quotes, as the platform reports it, and the expected essid line
        // shows it without them.
        shadowOf(info).setSSID("\"Office\"");
        // Only whether the BSSID is valid is reported, not its value.
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-60);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DeviceTestSupport radios = new DeviceTestSupport();

        WifiTestActivity screen = DeviceTestSupport.startScreen(WifiTestActivity.class, test);
        // Keeps running tasks and loopers until the screen calls finish.
        radios.runUntil(screen::isFinishing);

        assertEquals(1, shadowOf(screen).getResultCode());
        DiagnosticTest.processResults(shadowOf(screen).getResultIntent(), test.getSequence(), true);
        // The MAC line depends on the machine running the test: it expects Valid only when a wlan0
        // interface with a readable hardware address exists there.
        NetworkInterface wlan = NetworkInterface.getByName("wlan0");
        boolean macReadable = wlan != null && wlan.getHardwareAddress() != null;
        assertEquals(Arrays.asList(
                macReadable ? "MAC address: 102 Valid" : "MAC address: 103 InValid",
                "Network test: 102 Network reachable",
                "Wi-Fi radio power cycle: 102 Test successful",
                "strength = -60 dBm",
                "essid = Office",
                "ip = 192.168.0.1",
                "bssid = Valid",
                "speed = 72 Mbps"), DeviceTestSupport.report(test));
        // The radio was on before the test, so it is recorded as on and left on.
        assertTrue(App.wifiRadioPreTestState);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void radioThatWasOffIsSwitchedOnToPingAnAbsentServerAndPutBackOff() {
        // Stopping the server first makes the ping fail, yet the power cycle is still expected to
        // succeed.
        server.stop(0);
        // Starting with the radio off checks that it is switched on for the test and turned off
        // again at the end.
        wifi.setWifiEnabled(false);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DeviceTestSupport radios = new DeviceTestSupport();

        WifiTestActivity screen = DeviceTestSupport.startScreen(WifiTestActivity.class, test);
        radios.runUntil(screen::isFinishing);

        DiagnosticTest.processResults(shadowOf(screen).getResultIntent(), test.getSequence(), true);
        // Index 0 is the host-dependent MAC line, so only the network and power-cycle lines are
        // checked.
        assertEquals("Network test: 103 Network not reachable", DeviceTestSupport.report(test).get(1));
        assertEquals("Wi-Fi radio power cycle: 102 Test successful", DeviceTestSupport.report(test).get(2));
        assertFalse(App.wifiRadioPreTestState);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void noWhileTheRadioIsPutBackLetsTheRestoreEndFirst() {
        // The screen's tasks are held back and run by hand.
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected in the list instead of running, so the test decides when each one
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        wifi.setWifiEnabled(true);
        DeviceTestSupport radios = new DeviceTestSupport();
        WifiTestActivity screen = DeviceTestSupport.startScreen(WifiTestActivity.class, test);
        // The test ends with the radio on where it was off before, so the screen starts putting it back.
        App.wifiRadioPreTestState = false;
        // Calls the private toggleTask's onToggleDone with null through reflection, which sends
        // the screen into its restore step.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(screen, "toggleTask"), "onToggleDone",
                ReflectionHelpers.ClassParameter.from(Boolean.class, null));
        screen.onBackPressed();
        // Answering No while the restore is pending must not close the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertFalse(screen.isFinishing());

        // Runs the second queued task on its own thread while runUntil drives the screen to
        // finish. The radio then ends up off, matching the pre-test state set above.
        new Thread(tasks.get(1)).start();
        radios.runUntil(screen::isFinishing);
        assertFalse(wifi.isWifiEnabled());
    }
}
