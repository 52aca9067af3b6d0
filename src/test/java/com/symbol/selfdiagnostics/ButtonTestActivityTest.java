/*
 * Tests the button test screen, which lists buttons to press and passes once every listed one has
 * been pressed. AsyncTask work runs inline so the list loads during start, and each key event is
 * sent with both a key code and a scan code. Results go through processResults and the history log
 * writer so the per-button PASS/FAIL lines and the overall line can be checked.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.symbol.selfdiagnostics.activities.ButtonTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class ButtonTestActivityTest {

    private DiagnosticTest test;

    @Before
    public void register() {
        // Tasks run on the calling thread, so the button list loads as part of start.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        DiagnosticTest.clearTests();
        DiagnosticTest.clearRunningTests();
        test = ButtonTestActivity.createPluginInfo();
        DiagnosticTest.registerTest(test);
    }

    private ButtonTestActivity start() {
        ButtonTestActivity activity = DeviceTestSupport.startScreen(ButtonTestActivity.class, test);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void press(ButtonTestActivity activity, int keyCode, int scanCode) {
        // The scan code is the last KeyEvent argument. Here 115 is paired with volume up and 114
        // with volume down.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, scanCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String historyReport(Intent result) throws Exception {
        // Results are processed first so the writer logs this run's statuses.
        DiagnosticTest.processResults(result, test.getSequence(), true);
        File dir = App.getExternalDir();
        new ConfigManager.HistoryLogWriter(dir).run();
        return MainScreenSupport.read(new File(dir, App.getPreference("history_file")));
    }

    @Test
    public void pressingEveryListedButtonPasses() throws Exception {
        ButtonTestActivity activity = start();
        ListView list = activity.findViewById(R.id.buttonsListView);
        // Two buttons are listed, volume up and volume down.
        assertEquals(2, list.getAdapter().getCount());

        press(activity, KeyEvent.KEYCODE_VOLUME_UP, 115);
        // One of the two presses leaves the screen running; the second completes it with 102.
        assertFalse(activity.isFinishing());
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN, 114);

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(102, result.getIntExtra("BUTTONTEST_RESULT", -1));
        String report = historyReport(result);
        assertTrue(report, report.contains("\tVOLUP: [PASS]\n"));
        assertTrue(report, report.contains("\tVOLDWN: [PASS]\n"));
        assertTrue(report, report.contains("\tBUTTONTEST: [PASSED]Test successful\n"));
    }

    @Test
    public void timeoutFailsWithTheUnpressedButtonReported() throws Exception {
        ButtonTestActivity activity = start();
        press(activity, KeyEvent.KEYCODE_VOLUME_UP, 115);
        // 301 seconds passes the timeout without volume down ever pressed, so that button logs
        // FAIL and the test ends with 103.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));

        assertTrue(activity.isFinishing());
        String report = historyReport(shadowOf(activity).getResultIntent());
        assertEquals(103, test.getStatus());
        assertTrue(report, report.contains("\tVOLUP: [PASS]\n"));
        assertTrue(report, report.contains("\tVOLDWN: [FAIL]\n"));
        assertTrue(report, report.contains("\tBUTTONTEST: [FAILED]Test timed out\n"));
    }

    @Test
    public void backThenYesCancels() {
        ButtonTestActivity activity = start();
        // Back followed by yes cancels with 105.
        assertEquals(105, DeviceTestSupport.backThenYes(activity, test));
    }

    @Test
    public void aKeyBeforeTheButtonsAreLoadedPassesNothing() {
        List<Runnable> loading = new ArrayList<>();
        // Load tasks are held in a list instead of run, so the key press arrives before any button
        // is listed.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ButtonTestActivity activity = DeviceTestSupport.startScreen(ButtonTestActivity.class, test);
        press(activity, KeyEvent.KEYCODE_VOLUME_UP, 115);
        // With nothing loaded, the press matches no button and the screen keeps running.
        assertFalse(activity.isFinishing());

        // Running the held tasks then loads both buttons as usual.
        loading.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ListView) activity.findViewById(R.id.buttonsListView)).getAdapter().getCount());
    }
}
