/*
 * Runs the WWAN screen under Robolectric against a shadowed TelephonyManager, and checks both the
 * result codes it returns and the report lines they produce. setUp clears App's shared test
 * collections, switches on extra data and sends AsyncTask work to a paused executor. It also
 * defaults to a GSM phone with a ready SIM. runScreen sets the order: start the screen, push a
 * signal, then run the held tasks and idle the main looper. signalInfo bypasses the screen and
 * drives PhoneStateChecker directly, so each signal conversion can be checked on its own.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.symbol.selfdiagnostics.activities.WWanTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class WWanTestActivityTest {

    /**
     * The application context is shared by the test and the screen, so the telephony service
     * fetched from it below is the one both of them see.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every radio fact in these tests (phone type, SIM, network, signal) is set through this
     * shadow.
     */
    private final ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    /** Holds the screen's wait task back, so the radio can report while the screen listens. */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // App keeps these collections in static fields, so they are emptied to stop one test's
        // entries leaking into the next.
        App.pendingTests.clear();
        App.activeTests.clear();
        App.resultMap.clear();
        // commit writes synchronously, so the value is stored before any test starts the screen.
        App.prefs.edit().putString("show_extra_data", "true").commit();
        // AsyncTasks the screen starts are queued on the paused executor and only run when a test
        // calls background.runAll().
        ShadowPausedAsyncTask.overrideExecutor(background);
        // These are defaults. The no-telephony test switches to PHONE_TYPE_NONE, and the signal
        // test sets the SIM to absent for its last case.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    @After
    public void tearDown() {
        // Shuts down the executor so tasks left over from this test can't run later.
        background.shutdown();
    }

    /**
     * Builds a SignalStrength whose only cell reading is the one given, so "the first cell signal
     * strength" is always that reading.
     */
    private static SignalStrength signal(CellSignalStrength cell) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(cell)).build();
    }

    /**
     * Registers the test before starting the screen. The signal goes in after start, while the
     * wait task is still held. Only then do the background tasks and the main looper run, so
     * results posted back to the screen get delivered.
     */
    private Intent runScreen(DiagnosticTest test, SignalStrength signal) {
        DiagnosticTest.registerTest(test);
        WWanTestActivity screen = DeviceTestSupport.startScreen(WWanTestActivity.class, test);
        // A null signal skips the update, as in the case with no telephony, where nothing listens
        // for one.
        if (signal != null) {
            phone.setSignalStrength(signal);
        }
        background.runAll();
        // Runs what the background tasks posted to the main thread, including the screen finishing
        // with its result.
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void simVoiceAndDataStatesWithWanInfo() {
        // Each value set here shows up in the expected report: LTE as the WAN type, and the line
        // number and device ID as Valid.
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        phone.setLine1Number("5551234");
        phone.setDeviceId("356938035643809");
        ServiceState service = new ServiceState();
        service.setState(ServiceState.STATE_IN_SERVICE);
        phone.setServiceState(service);
        DiagnosticTest test = WWanTestActivity.buildPlugin();

        Intent result = runScreen(test, signal(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()));

        // 102 is the code returned overall and also the code on each of the three state lines
        // below.
        assertEquals(102, DiagnosticTest.processResults(result, test.getSequence(), true));
        assertEquals(Arrays.asList(
                "SIM state: 102 Present",
                "Voice state: 102 In service",
                "Data state: 102 Connected",
                "WAN Type = LTE",
                "Signal Strength = -95dBm",
                "Phone Number = Valid",
                "Device ID = Valid"), DeviceTestSupport.report(test));
    }

    @Test
    public void withoutTelephonyTheTestIsNotSupported() {
        // With no phone type the screen is run with no signal at all, and the whole test is
        // expected to return 107.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        DiagnosticTest test = WWanTestActivity.buildPlugin();

        assertEquals(107, DiagnosticTest.processResults(runScreen(test, null), test.getSequence(), true));
        // The last-run stamp is still set to today's formatted date, even though the run was not
        // supported.
        assertEquals(DiagnosticTest.formatDate(new java.util.Date()), test.getLastRun());
    }

    /**
     * Phone and network type are set before the checker is fetched. startListening comes before
     * setSignalStrength so the update reaches the listener, and evaluateResults must run before
     * the intent is built.
     */
    private String signalInfo(int phoneType, int networkType, SignalStrength signal) {
        phone.setPhoneType(phoneType);
        phone.setNetworkType(networkType);
        PhoneStateChecker checker = PhoneStateChecker.getInstance(context, true, true, true);
        checker.startListening();
        phone.setSignalStrength(signal);
        checker.evaluateResults();
        return checker.buildResultIntent().getStringExtra("SIGNAL_STRENGTH_INFO");
    }

    @Test
    public void signalStrengthConversions() {
        // GSM: ASU to dBm (2 * asu - 113); the unknown ASU 99 gives 85, reported as Unknown
        assertEquals("-73dBm", signalInfo(TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.NETWORK_TYPE_UMTS,
                signal(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())));
        // A GSM builder with no RSSI set leaves the reading unknown, which comes out as "Unknown".
        assertEquals("Unknown", signalInfo(TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.NETWORK_TYPE_UMTS,
                signal(CellSignalStrengthGsmBuilder.newBuilder().build())));
        // LTE: the first cell signal strength's dBm
        assertEquals("-101dBm", signalInfo(TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.NETWORK_TYPE_LTE,
                signal(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-101).build())));
        // CDMA: the dBm reading as it is
        CellSignalStrengthCdma cdma = ReflectionHelpers.callConstructor(CellSignalStrengthCdma.class,
                ClassParameter.from(int.class, -90), ClassParameter.from(int.class, -100),
                ClassParameter.from(int.class, -90), ClassParameter.from(int.class, -100), ClassParameter.from(int.class, 5));
        // The CDMA constructor is not public, so it is called by reflection. The expected -90 is
        // its first argument.
        assertEquals("-90dBm", signalInfo(TelephonyManager.PHONE_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_CDMA, signal(cdma)));
        // no SIM: not applicable
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // With the SIM absent, even a valid GSM reading comes out as "Not Applicable".
        assertEquals("Not Applicable", signalInfo(TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.NETWORK_TYPE_UMTS,
                signal(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())));
    }

    @Test
    public void startedWithoutExtrasEndsWithAResult() {
        // A bare intent carries no test extras, yet the screen must still finish with result code
        // 1.
        WWanTestActivity screen = DeviceTestSupport.startScreen(WWanTestActivity.class, new Intent(context, WWanTestActivity.class));
        background.runAll();
        ShadowLooper.idleMainLooper();

        assertEquals(1, shadowOf(screen).getResultCode());
    }
}
