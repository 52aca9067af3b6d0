/*
 * Helpers shared by the test-screen tests. The static methods start a screen from an intent with
 * MainActivity set as its caller. result() then feeds the screen's result intent through
 * DiagnosticTest.processResults, as a run would, and backThenYes and report build on that. An
 * instance remembers the Bluetooth and Wi-Fi states it last announced, and runUntil compares them
 * with the live states on each pass. Build the instance before the code under test toggles a
 * radio, or the first change counts as already announced.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.symbol.selfdiagnostics.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the test screens' tests share: starting a screen as the main screen does, and the radios' broadcasts. */
final class DeviceTestSupport {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    /**
     * These hold the last states announced. The constructor sets them and runUntil flips one each
     * time it broadcasts a change.
     */
    private boolean btOn;
    private boolean wifiOn;

    /** Takes the radios' present states as the last ones announced. */
    DeviceTestSupport() {
        btOn = adapter.isEnabled();
        wifiOn = wifi.isWifiEnabled();
    }

    /** Starts a test's screen for result with its config extras, as MainActivity.runNextTest does. */
    static <T extends Activity> T startScreen(Class<T> screen, DiagnosticTest test) {
        DiagnosticTest.registerActive(test);
        return startScreen(screen, test.createIntent());
    }

    /** Starts a screen for result from the main screen with the given intent. */
    static <T extends Activity> T startScreen(Class<T> screen, Intent intent) {
        return screen(screen, intent).setup().get();
    }

    /** A screen built for result from the main screen with the given intent, not yet started. */
    static <T extends Activity> ActivityController<T> screen(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // The screen's getCallingActivity() now names MainActivity, as when the main screen starts
        // it for result.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        return controller;
    }

    /** The status of a finished screen's result, processed as the main screen processes it. */
    static int result(Activity screen, DiagnosticTest test) {
        // A screen that has not finished has handed nothing back, so this fails the test instead
        // of processing a partial result.
        assertTrue(screen.isFinishing());
        return DiagnosticTest.processResults(shadowOf(screen).getResultIntent(), test.getSequence(), true);
    }

    /** Back, then Yes in the screen's cancel dialog: the status of the result it hands back. */
    static int backThenYes(Activity screen, DiagnosticTest test) {
        screen.onBackPressed();
        // The dialog opened by Back must be the latest one shown. Its Yes button is expected to
        // finish the screen, which result() then asserts.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        return result(screen, test);
    }

    /** The report lines of a test, as "name: status message" and "label = value". */
    static List<String> report(DiagnosticTest test) {
        List<String> lines = new ArrayList<>();
        for (ReportEntry r : test.getReportEntries()) {
            // Entries of kind 2 are label/value lines, and every other kind is a status line. For
            // example, name "Wi-Fi", status 102 and message "ok" give "Wi-Fi: 102 ok"; an empty
            // message still leaves the trailing space.
            lines.add(r.kind == 2 ? r.label + " = " + r.value : r.name + ": " + r.status + " " + r.message);
        }
        return lines;
    }

    /**
     * Plays the platform's part: Robolectric's Bluetooth adapter and Wi-Fi manager change state
     * without telling anyone, so each change is sent as the system broadcast a device sends (a
     * Wi-Fi network coming up with the radio), and the main looper runs until {@code done} holds.
     */
    void runUntil(BooleanSupplier done) {
        // The sixty-second budget is checked before each pass, so a pass that has already begun
        // still completes.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Each state is compared with the last one announced, so each change sends one
            // broadcast. A radio switched off and on again between two passes sends none.
            if (adapter.isEnabled() != btOn) {
                btOn = !btOn;
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, btOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
            }
            if (wifi.isWifiEnabled() != wifiOn) {
                wifiOn = !wifiOn;
                context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_WIFI_STATE, wifiOn ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
                // Only switching Wi-Fi on also sends a connectivity change for the Wi-Fi network
                // type.
                if (wifiOn) {
                    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                            .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
                }
            }
            // Idling runs what the broadcasts queued on the main looper. The 20 ms sleep gives
            // other threads time to move the radios or satisfy done.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
