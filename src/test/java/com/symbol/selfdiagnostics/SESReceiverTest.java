/*
 * Sends SESReceiver two broadcasts and checks that each appends a full passing report for the
 * battery, Bluetooth, Wi-Fi and SIM checks to the history log. The set-up makes every check pass:
 * a present battery with its data, Bluetooth on and discoverable, and Wi-Fi on and connected,
 * pinging a local HTTP server. The SIM is ready, in service and connected for data.
 * DeviceTestSupport turns the radio changes into broadcasts while the main looper runs, until both
 * reports are written and readyToRun is true again.
 */
package com.symbol.selfdiagnostics;

import static com.symbol.selfdiagnostics.MainScreenSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.symbol.selfdiagnostics.activities.WifiTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class SESReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // These App collections are statics shared with other test classes.
        App.pendingTests.clear();
        App.activeTests.clear();
        App.resultMap.clear();
        App.readyToRun = true;
        // Main screens started by earlier test classes stay resumed in this JVM; as in a fresh
        // process, no screen is there to hear config_complete and reload the tests mid-run.
        ReflectionHelpers.setStaticField(ConfigManager.class, "readActivity", null);
        ReflectionHelpers.setStaticField(ConfigManager.class, "currentActivity", null);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // Port 0 asks for any free loopback port, and the Wi-Fi network test is pointed at it
        // below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port before the next test.
        server.stop(0);
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty parts, so the part count minus one is the number of
        // occurrences. For example, "a,b," split on "," gives three parts, so two occurrences.
        // Pattern.quote makes the part match literally.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void broadcastsRunTheRadioTestsOneAfterAnotherAndAppendTheHistory() throws Exception {
        // Sent as sticky, so a receiver registered later for ACTION_BATTERY_CHANGED still gets
        // this battery state.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra("partnumber", "82-171249-01").putExtra("serialnumber", "T1234567")
                .putExtra("mfd", "20190514").putExtra("battery_decommission", 0));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The ping address becomes the local server's loopback address and port.
        WifiTestActivity.buildPlugin().findGroup("Network_Test").findItem("ping_address")
                .setUserValue("127.0.0.1:" + server.getAddress().getPort());
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
        ServiceState service = new ServiceState();
        service.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(service);
        File history = new File(context.getExternalFilesDir(null), "history.log");
        history.delete();
        // Built here, it takes Bluetooth on and Wi-Fi on as already announced.
        DeviceTestSupport radios = new DeviceTestSupport();

        context.sendBroadcast(new Intent(context, SESReceiver.class));
        context.sendBroadcast(new Intent(context, SESReceiver.class));
        // Two Device Serial# headers mean both runs reached the log.
        radios.runUntil(() -> App.readyToRun && history.exists() && count(read(history), "Device Serial#") == 2);

        String log = read(history);
        // first holds everything before the last separator, the first run's report, while log
        // holds both.
        String first = log.substring(0, log.lastIndexOf("-------------------------------------------"));
        for (String line : new String[]{
                "\tPart number: [PASSED]82-171249-01",
                "\tManufacture date: [PASSED]20190514",
                "\tBluetooth radio power cycle: [PASSED]Test successful",
                "\tFunctional/Non-Functional: [PASSED]Functional",
                "\tDiscoverable/Connectable: [PASSED]Discoverable",
                "\tNetwork test: [PASSED]Network reachable",
                "\tWi-Fi radio power cycle: [PASSED]Test successful",
                "\tSIM state: [PASSED]Present",
                "\tVoice state: [PASSED]In service",
                "\tData state: [PASSED]Connected"}) {
            // Each pass line appears once in the first report and twice overall, so both runs
            // passed every check.
            assertEquals(line, 1, count(first, line + "\n"));
            assertEquals(line, 2, count(log, line + "\n"));
        }
        // After both power cycles the Bluetooth radio is on again, as it started.
        assertTrue(adapter.isEnabled());
    }
}
