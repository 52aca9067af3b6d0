/*
 * Runs whole test sequences from the main screen without starting any real test screen.
 * Robolectric records each startActivityForResult, and answer() plays the screen's part. It finds
 * the test by its request code and hands back one status for the test, its groups and the touch
 * test. MainActivity then starts the next enabled test or ends the run with a snackbar. enableOnly
 * picks which of the eight screens take part through their enable preferences.
 */
package com.symbol.selfdiagnostics;

import static com.symbol.selfdiagnostics.MainScreenSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symbol.selfdiagnostics.activities.AudioTestActivity;
import com.symbol.selfdiagnostics.activities.BatteryTestActivity;
import com.symbol.selfdiagnostics.activities.BluetoothTestActivity;
import com.symbol.selfdiagnostics.activities.ButtonTestActivity;
import com.symbol.selfdiagnostics.activities.MainActivity;
import com.symbol.selfdiagnostics.activities.ScannerTestActivity;
import com.symbol.selfdiagnostics.activities.TouchTestActivity;
import com.symbol.selfdiagnostics.activities.WWanTestActivity;
import com.symbol.selfdiagnostics.activities.WifiTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class MainScreenRunTest {

    /**
     * The order in which a full run is expected to start the screens; the first test asserts
     * exactly this order.
     */
    private static final List<Class<?>> SCREENS = Arrays.<Class<?>>asList(ScannerTestActivity.class,
            ButtonTestActivity.class, TouchTestActivity.class, BluetoothTestActivity.class,
            WifiTestActivity.class, BatteryTestActivity.class, WWanTestActivity.class, AudioTestActivity.class);

    @Before
    public void setUp() {
        MainScreenSupport.reset();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void enableOnly(Class<?>... screens) {
        for (Class<?> screen : SCREENS) {
            // Every screen gets an explicit value, true only if listed, so a call with no
            // arguments disables all eight.
            App.prefs.edit().putBoolean(screen.getName() + ".enable", Arrays.asList(screens).contains(screen)).commit();
        }
    }

    /** Answers a started test screen the way the screens do: one status for its items and each sub-test. */
    private static void answer(MainActivity activity, IntentForResult started, int status) {
        // The main screen uses the test's sequence as the request code, so this finds the test the
        // started screen stands for.
        DiagnosticTest test = DiagnosticTest.findTestBySequence(started.requestCode);
        Intent data = new Intent();
        data.putExtra(test.getKey() + "_RESULT", status);
        // TOUCH_TEST_RESULT goes into every answer alongside the key-based extra, covering the
        // touch screen whatever its test key is.
        data.putExtra("TOUCH_TEST_RESULT", status);
        for (TestGroup group : test.getGroups()) {
            // Each group's extra is its name plus _RESULT, the same form as NAME_RESULT in the
            // rules test.
            data.putExtra(group.getName() + "_RESULT", status);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        // Idling runs what onActivityResult posted, including the start of the next test.
        idle();
    }

    private static String startedScreen(MainActivity activity) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Returns null when no started screen is waiting; each call also removes the one it
        // returns from that queue.
        return started == null ? null : started.intent.getComponent().getClassName();
    }

    private static String snackbarText(MainActivity activity) {
        ViewGroup content = activity.findViewById(R.id.main_content);
        // The snackbar is added as the last child of main_content, so the newest message is read
        // from there.
        View latest = content.getChildAt(content.getChildCount() - 1);
        return ((TextView) latest.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void runStartsEachEnabledTestInSequenceAndAppendsTheHistoryReport() throws Exception {
        MainActivity activity = start();
        File history = new File(App.getExternalDir(), App.getPreference("history_file"));
        // Deleted first so the log checked below holds only this run.
        history.delete();

        activity.findViewById(R.id.run_button).performClick();
        List<String> order = new ArrayList<>();
        IntentForResult started;
        // The cap of 20 stops a run that keeps starting screens. Each answer of 102 lets the next
        // enabled test start.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null && order.size() < 20) {
            if (order.isEmpty()) {
                // The scanner's start intent carries its timeout parameter, 60 in this set-up.
                assertEquals(60, started.intent.getIntExtra("SCANNERTEST_TIMEOUT", 0));
            }
            order.add(started.intent.getComponent().getClassName());
            answer(activity, started, 102);
        }

        List<String> expected = new ArrayList<>();
        for (Class<?> screen : SCREENS) {
            expected.add(screen.getName());
        }
        assertEquals(expected, order);
        assertEquals("All tests passed", snackbarText(activity));

        // The history is written off the main thread, so the file is polled until the audio test,
        // the last one, has its line.
        String log = MainScreenSupport.readWhenContains(history, "Audio Test - Last Run");
        // The header gives serial, model and build, one per line.
        assertTrue(log, log.contains("Device Serial#: " + Build.SERIAL + "\nDevice Model#: " + Build.MODEL
                + "\nDevice Build#: " + Build.ID + "\n"));
        for (DiagnosticTest test : DiagnosticTest.getTests()) {
            // Each test adds a summary and last-run line, followed by tab-indented result lines
            // such as the scanner's.
            assertTrue(log, log.contains(test.getSummary() + " - Last Run: " + test.getLastRun() + "\n"));
        }
        assertTrue(log, log.contains("\tSCANNERTEST: [PASSED]"));
        assertTrue(log, log.contains("\tFunctional/Non-Functional: [PASSED]"));
    }

    @Test
    public void aFailureStopsTheRunUnlessContinueIsSetAndCancelEndsIt() {
        enableOnly(ScannerTestActivity.class, ButtonTestActivity.class);
        MainActivity activity = start();
        View run = activity.findViewById(R.id.run_button);

        run.performClick();
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), 103);
        // Without continue_testing_on_failure, a 103 ends the run and no second screen is started.
        assertNull(startedScreen(activity));
        assertEquals("One or more tests failed", snackbarText(activity));

        App.prefs.edit().putString("continue_testing_on_failure", "true").commit();
        run.performClick();
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), 103);
        IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ButtonTestActivity.class.getName(), second.intent.getComponent().getClassName());
        // The screens' cancel dialog answers 105 under TEST_RESULT.
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, new Intent().putExtra("TEST_RESULT", 105));
        idle();
        // A cancel ends the run even with continue-on-failure set, and the Run button is visible
        // again.
        assertNull(startedScreen(activity));
        assertEquals(View.VISIBLE, run.getVisibility());

        // The run is over: a new one starts from the first test.
        run.performClick();
        // The next run does not resume at the button test; it starts again from the scanner.
        assertEquals(ScannerTestActivity.class.getName(), startedScreen(activity));
    }

    @Test
    public void warningAndNoTestMessages() {
        enableOnly(ScannerTestActivity.class, ButtonTestActivity.class);
        MainActivity activity = start();
        View run = activity.findViewById(R.id.run_button);

        run.performClick();
        // 106 then 102: one warning among passes gives the warnings message.
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), 106);
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), 102);
        assertEquals("Tests passed with warnings", snackbarText(activity));

        enableOnly();
        // config_complete makes the main screen reload its tests, so the all-disabled preferences
        // apply before Run is clicked.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("config_complete"));
        idle();
        run.performClick();
        idle();
        // With nothing enabled, no screen starts and the snackbar says so.
        assertNull(startedScreen(activity));
        assertEquals("No tests are enabled", snackbarText(activity));
    }
}
