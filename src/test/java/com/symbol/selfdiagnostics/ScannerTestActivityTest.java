/*
 * Drives the scanner screen through broadcasts alone under Robolectric. The test first answers the
 * screen's DataWedge profile query, then sends a decode on the screen's own action. It then checks
 * the result intent the screen returns and the report that processResults builds from that intent.
 * Other cases cover the default countdown running out, back then yes, and a start without extras.
 * Each test registers a fresh plugin because the test registry is static and shared.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.symbol.selfdiagnostics.activities.ScannerTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class ScannerTestActivityTest {

    private DiagnosticTest test;

    @Before
    public void register() {
        // The registry and the running list are static, so clearing them keeps tests registered by
        // an earlier test class out of this one.
        DiagnosticTest.clearTests();
        DiagnosticTest.clearRunningTests();
        test = ScannerTestActivity.describePlugin();
        // Registered so that lookups by this test's sequence, as processResults makes below, find
        // this instance.
        DiagnosticTest.registerTest(test);
    }

    private ScannerTestActivity start() {
        return DeviceTestSupport.startScreen(ScannerTestActivity.class, test);
    }

    @Test
    public void decodeBroadcastReturnsTheDataAndLabelType() {
        ScannerTestActivity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        // Answers the screen's profile query with a list that already holds SelfTest_ScannerTest,
        // then idles so the receiver runs.
        app.sendBroadcast(new Intent("com.symbol.datawedge.api.RESULT_ACTION")
                .putExtra("com.symbol.datawedge.api.RESULT_GET_PROFILES_LIST", new String[]{"Profile0", "SelfTest_ScannerTest"}));
        ShadowLooper.idleMainLooper();
        String sent = "";
        // Each sent broadcast's extra keys go in as a sorted set, so the collected text is stable
        // and the assertion message lists every key if one is missing.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent += new java.util.TreeSet<>(i.getExtras().keySet()) + " ";
        }
        assertTrue(sent, sent.contains("SET_CONFIG") && sent.contains("GET_PROFILES_LIST") && sent.contains("SWITCH_TO_PROFILE"));

        // A decode is delivered on the screen's own action, with data, label type and source
        // extras.
        app.sendBroadcast(new Intent("com.symbol.selfdiagnostics.ScannerTest")
                .putExtra("com.symbol.datawedge.data_string", "012345")
                .putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-EAN13")
                .putExtra("com.symbol.datawedge.source", "scanner"));
        ShadowLooper.idleMainLooper();

        // One decode is enough for the screen to finish itself and return 102 in
        // SCANNERTEST_RESULT.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(102, result.getIntExtra("SCANNERTEST_RESULT", -1));
        // show_extra_data is set before processResults so the label type is reported. The expected
        // text shows the data as the first entry's message and the label as a kind-2 label=value
        // entry.
        App.prefs.edit().putString("show_extra_data", "true").commit();
        assertEquals(102, DiagnosticTest.processResults(result, test.getSequence(), true));
        String report = "";
        for (ReportEntry r : test.getReportEntries()) report += r.kind == 2 ? r.label + "=" + r.value : r.message;
        assertEquals("012345Label Type=LABEL-TYPE-EAN13", report);
    }

    @Test
    public void countdownRunningOutTimesOut() {
        ScannerTestActivity activity = start();
        // 61 seconds is one second past the 60-second default timeout, so the countdown has run
        // out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(103, DeviceTestSupport.result(activity, test));
        assertEquals("Test timed out", test.getItems().get(0).getResult().message);
    }

    @Test
    public void backThenYesCancels() {
        ScannerTestActivity activity = start();
        assertEquals(105, DeviceTestSupport.backThenYes(activity, test));
    }

    @Test
    public void startedWithoutExtrasWaitsAndPausesWithoutACrash() {
        // A bare intent carries no test extras. The lifecycle runs through destroy, and the screen
        // must neither throw nor finish itself.
        ActivityController<ScannerTestActivity> controller = DeviceTestSupport.screen(ScannerTestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScannerTestActivity.class));
        controller.setup().pause().stop().destroy();
        assertFalse(controller.get().isFinishing());
    }
}
