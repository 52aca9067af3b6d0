/*
 * Runs the Bluetooth test screen against Robolectric's Bluetooth adapter shadow, using
 * DeviceTestSupport to drive the screen until it finishes. The cases check the four report lines
 * for an enabled, discoverable adapter, a failed power cycle when Bluetooth is unsupported, and a
 * result from a start without test extras.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.symbol.selfdiagnostics.activities.BluetoothTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class BluetoothTestActivityTest {

    @Before
    public void clearRunState() {
        // App's static run state outlives a test, so it is emptied before each case.
        App.pendingTests.clear();
        App.activeTests.clear();
        App.resultMap.clear();
    }

    @Test
    public void powerCycleOfAnEnabledRadioReportsEveryCheckAndLeavesItOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // The name set here is the value shown on the first report line.
        adapter.setName("Device BT");
        DiagnosticTest test = BluetoothTestActivity.createPluginInfo();
        DiagnosticTest.registerTest(test);
        DeviceTestSupport radios = new DeviceTestSupport();

        BluetoothTestActivity screen = DeviceTestSupport.startScreen(BluetoothTestActivity.class, test);
        // runUntil steps the DeviceTestSupport instance until the screen finishes, since the
        // checks do not complete during start.
        radios.runUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
        assertEquals(102, DiagnosticTest.processResults(shadowOf(screen).getResultIntent(), test.getSequence(), true));
        assertEquals(Arrays.asList(
                "Bluetooth name: 102 Device BT",
                "Bluetooth radio power cycle: 102 Test successful",
                "Bluetooth functional test: 102 Functional",
                "Bluetooth Discoverable test: 102 Discoverable"), DeviceTestSupport.report(test));
        // The power cycle leaves the radio on, as it was before the test.
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void withoutBluetoothThePowerCycleFailsInsteadOfCrashing() {
        DiagnosticTest test = BluetoothTestActivity.createPluginInfo();
        DiagnosticTest.registerTest(test);
        DeviceTestSupport radios = new DeviceTestSupport();
        // With Bluetooth marked unsupported, the power cycle item fails with 103 and the screen
        // still finishes instead of throwing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        BluetoothTestActivity screen = DeviceTestSupport.startScreen(BluetoothTestActivity.class, test);
        radios.runUntil(screen::isFinishing);

        assertEquals(103, DeviceTestSupport.result(screen, test));
        // Index 1 is the power cycle line; the name line comes first.
        assertEquals("Bluetooth radio power cycle: 103 Test failed", DeviceTestSupport.report(test).get(1));
    }

    @Test
    public void startedWithoutExtrasEndsWithAResult() {
        DeviceTestSupport radios = new DeviceTestSupport();
        BluetoothTestActivity screen = DeviceTestSupport.startScreen(BluetoothTestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BluetoothTestActivity.class));
        radios.runUntil(screen::isFinishing);

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
    }
}
