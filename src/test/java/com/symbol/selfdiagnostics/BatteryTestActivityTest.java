/*
 * Checks the battery test screen and BatteryInspector against a sticky ACTION_BATTERY_CHANGED
 * broadcast that carries the extra fields the inspector reads. Screen cases register the test, run
 * it until it finishes, feed the result intent to DiagnosticTest.processResults and compare the
 * report lines. Inspector cases build the result intent directly to check part-number patterns,
 * decommission codes and date formats. Static run state in App is cleared before each case, and
 * show_extra_data is set to true, which is the setting under which the first case expects voltage,
 * current and temperature lines.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.symbol.selfdiagnostics.activities.BatteryTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class BatteryTestActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearRunState() {
        // App keeps pending, active and result state in static collections that outlive a single
        // test, so they are emptied first.
        App.pendingTests.clear();
        App.activeTests.clear();
        App.resultMap.clear();
        // commit writes the value synchronously, so it is stored before any screen reads it.
        App.prefs.edit().putString("show_extra_data", "true").commit();
    }

    /** The battery's sticky ACTION_BATTERY_CHANGED, with the extras a Zebra battery adds. */
    private void batteryChanged(boolean present, String partNo, String serialNo, String mfd, int decommission) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, present)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 251)
                .putExtra("partnumber", partNo)
                .putExtra("serialnumber", serialNo)
                .putExtra("mfd", mfd)
                .putExtra("battery_decommission", decommission));
        // Idling delivers the broadcast to receivers already registered. Because it is sticky,
        // later registrations also get it.
        ShadowLooper.idleMainLooper();
    }

    private static Intent runScreen(DiagnosticTest test) {
        DiagnosticTest.registerTest(test);
        BatteryTestActivity screen = DeviceTestSupport.startScreen(BatteryTestActivity.class, test);
        // runUntil drives the screen's work until it finishes. The screen must then answer
        // RESULT_FIRST_USER with its result intent.
        new DeviceTestSupport().runUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void batteryExtrasGiveEveryResultWithVoltageCurrentAndTemperature() {
        batteryChanged(true, "82-171249-01", "T1234567", "2019-05-14", 0);
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Worked values: the current of -350000 µA appears unchanged, 4123 mV of voltage becomes
        // 4.123 V, and a temperature of 251 in tenths becomes 25.1° C.
        shadowOf(manager).setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350000);
        DiagnosticTest test = BatteryTestActivity.createPluginInfo();

        // 102 from processResults is the whole test's status once every item has passed.
        assertEquals(102, DiagnosticTest.processResults(runScreen(test), test.getSequence(), true));
        assertEquals(Arrays.asList(
                "Part number: 102 82-171249-01",
                "Serial number: 102 T1234567",
                "Manufacture date: 102 2019-05-14",
                "Decommission status: 102 Battery good",
                "Voltage = 4.123 V",
                "Current = -350000 \u00b5A",
                "Temperature = 25.1\u00b0 C"), DeviceTestSupport.report(test));
    }

    @Test
    public void withoutABatteryTheTestIsNotSupported() {
        batteryChanged(false, null, null, null, 0);
        // checkBatteryPresent is called after the absent-battery broadcast so the app sees no
        // battery. The test is then reported as not supported, still with 102.
        App.checkBatteryPresent();
        DiagnosticTest test = BatteryTestActivity.createPluginInfo();

        assertEquals(102, DiagnosticTest.processResults(runScreen(test), test.getSequence(), true));
        assertEquals(Arrays.asList("Battery test: 102 Test not supported"), DeviceTestSupport.report(test));
    }

    private Intent inspect(String partNo, int decommission) {
        batteryChanged(true, partNo, "", "", decommission);
        // The inspector is a shared instance, so refresh is needed to pick up the broadcast just
        // sent.
        BatteryInspector inspector = BatteryInspector.getInstance(context, true, true, true, true);
        inspector.refresh();
        return inspector.buildResultIntent();
    }

    @Test
    public void partNumberPatternsAndDecommissionCodes() {
        // part-number-number, optionally followed by a word.word revision, or a name and a word.word revision
        for (String valid : new String[]{"82-171249-01", "BT-000314-01 rev.a", "BTRY mc3x.a"}) {
            Intent result = inspect(valid, 0);
            assertEquals(valid, 102, result.getIntExtra("PART_NO_RESULT", 0));
            assertEquals(valid, result.getStringExtra("PART_NO_RESULT_STRING"));
        }
        // An empty string, digits without dashes, a one-digit first group and a bare name all fail
        // with 103 and the generic invalid-data message.
        for (String invalid : new String[]{"", "82171249", "8-171249-01", "BTRY"}) {
            Intent result = inspect(invalid, 0);
            assertEquals(invalid, 103, result.getIntExtra("PART_NO_RESULT", 0));
            assertEquals("Battery data not valid", result.getStringExtra("PART_NO_RESULT_STRING"));
        }
        // Decommission code 0 is good, 1 asks for decommissioning, and 2 is unknown. 3 lies
        // outside the known codes, so it fails as invalid data.
        assertEquals("Battery should be decommissioned", inspect("82-171249-01", 1).getStringExtra("BATTERY_DECOMMISSION_NO_RESULT_STRING"));
        assertEquals("Status unknown", inspect("82-171249-01", 2).getStringExtra("BATTERY_DECOMMISSION_NO_RESULT_STRING"));
        Intent outOfRange = inspect("82-171249-01", 3);
        assertEquals(103, outOfRange.getIntExtra("BATTERY_DECOMMISSION_NO_RESULT", 0));
        assertEquals("Battery data not valid", outOfRange.getStringExtra("BATTERY_DECOMMISSION_NO_RESULT_STRING"));
    }

    @Test
    public void manufactureDateFormats() {
        // Accepted forms are year-month-day or day-month-year, separated by dashes, slashes or
        // nothing, with surrounding spaces ignored.
        for (String date : new String[]{"20190514", "2019-05-14", "14-05-2019", "14052019", "14/05/2019", "2019/05/14", " 2019-05-14 "}) {
            assertTrue(date, BatteryInspector.isValidDate(date));
        }
        // Rejected: empty, 30 February, month 13, dots and month names. So the date must be a real
        // calendar date, not just a fitting shape.
        for (String date : new String[]{"", "2019-02-30", "14.05.2019", "May 2019", "2019-13-01"}) {
            assertFalse(date, BatteryInspector.isValidDate(date));
        }
    }

    @Test
    public void whileBusyBackThenYesCancels() {
        batteryChanged(true, "82-171249-01", "T1234567", "2019-05-14", 0);
        // the battery task is held back, so the screen stays busy
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        DiagnosticTest test = BatteryTestActivity.createPluginInfo();
        DiagnosticTest.registerTest(test);
        BatteryTestActivity screen = DeviceTestSupport.startScreen(BatteryTestActivity.class, test);
        assertFalse(screen.isFinishing());

        // Cancelling while busy gives 105.
        assertEquals(105, DeviceTestSupport.backThenYes(screen, test));
    }

    @Test
    public void withoutADecommissionExtraTheStatusIsNotReportedGood() {
        // The inspector is a static singleton. Clearing it forces a new instance to read a
        // broadcast that has no battery_decommission extra at all.
        ReflectionHelpers.setStaticField(BatteryInspector.class, "instance", null);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra("partnumber", "82-171249-01")
                .putExtra("serialnumber", "T1234567")
                .putExtra("mfd", "2019-05-14"));
        ShadowLooper.idleMainLooper();
        BatteryInspector inspector = BatteryInspector.getInstance(context, true, true, true, true);
        inspector.refresh();
        Intent result = inspector.buildResultIntent();

        // A missing extra is not taken as code 0 (good); it is reported as 103 with the
        // invalid-data message.
        assertEquals(103, result.getIntExtra("BATTERY_DECOMMISSION_NO_RESULT", 0));
        assertEquals("Battery data not valid", result.getStringExtra("BATTERY_DECOMMISSION_NO_RESULT_STRING"));
    }

    @Test
    public void startedWithoutExtrasEndsWithAResult() {
        batteryChanged(true, "82-171249-01", "T1234567", "2019-05-14", 0);
        BatteryTestActivity screen = DeviceTestSupport.startScreen(BatteryTestActivity.class, new Intent(context, BatteryTestActivity.class));
        new DeviceTestSupport().runUntil(screen::isFinishing);

        // Started with a bare intent and no test extras, the screen still finishes, with result
        // code 1, which is RESULT_FIRST_USER.
        assertEquals(1, shadowOf(screen).getResultCode());
    }
}
