/*
 * Drives the audio test screen under Robolectric with the security library shadowed. Each case
 * registers a fresh descriptor, starts the screen for that test through DeviceTestSupport, and
 * reads the result code and the first item's message. Time only moves when the main looper is
 * idled for a set duration, which is how the countdown is tested. The cases cover record, stop and
 * play before a verdict; timeout; cancel on back; a model without audio; countdown pausing; a
 * start without extras; and release of the player and recorder.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;

import com.symbol.selfdiagnostics.activities.AudioTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class AudioTestActivityTest {

    private DiagnosticTest test;

    @Before
    public void register() {
        // The data directory is given 100000 free blocks so the app's free-space check, which
        // skips logging on low storage, finds room. Both registries are cleared so descriptors
        // from earlier tests do not leak in.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        DiagnosticTest.clearTests();
        DiagnosticTest.clearRunningTests();
        test = AudioTestActivity.createDescriptor();
        DiagnosticTest.registerTest(test);
    }

    private AudioTestActivity start() {
        AudioTestActivity activity = DeviceTestSupport.startScreen(AudioTestActivity.class, test);
        // Idling runs the posted start-up work, so the buttons are in their first state before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recordStopPlayThenPassOrFail() {
        // The shadow player only knows sources registered here. The recording's path gets 1000 ms
        // of media so play can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getExternalDir().getAbsolutePath() + "/Audio/ddt_recording.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each pass starts a new screen. Pass is expected to give 102 and "Test successful"; fail
        // is expected to give 103 and "Audio test failed".
        for (int verdict : new int[]{R.id.pass, R.id.fail}) {
            AudioTestActivity activity = start();
            assertFalse(activity.findViewById(R.id.play).isEnabled());
            activity.findViewById(R.id.record).performClick();
            activity.findViewById(R.id.stop).performClick();
            assertTrue(activity.findViewById(R.id.play).isEnabled());
            // The verdict buttons stay disabled until play is pressed, so the recording must be
            // played before a verdict.
            assertFalse(activity.findViewById(verdict).isEnabled());
            activity.findViewById(R.id.play).performClick();
            assertTrue(activity.findViewById(verdict).isEnabled());
            activity.findViewById(verdict).performClick();
            assertEquals(verdict == R.id.pass ? 102 : 103, DeviceTestSupport.result(activity, test));
            assertEquals(verdict == R.id.pass ? "Test successful" : "Audio test failed", test.getItems().get(0).getResult().message);
        }
    }

    @Test
    public void timeoutFailsAndBackThenYesCancels() {
        AudioTestActivity activity = start();
        // 121 seconds of running time lets the countdown expire, so the screen fails the test with
        // 103.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(103, DeviceTestSupport.result(activity, test));
        // A second, fresh start checks that back followed by yes cancels with 105.
        assertEquals(105, DeviceTestSupport.backThenYes(start(), test));
    }

    @Test
    public void mc18ReportsNotSupported() throws Exception {
        // With this model set, the screen ends at once with 107. The history log then records the
        // item as PASSED with the not-supported message.
        ShadowBuild.setModel("MC18");
        AudioTestActivity activity = start();
        assertEquals(107, DeviceTestSupport.result(activity, test));
        File dir = App.getExternalDir();
        // Running the writer directly produces the history file, whose name is stored under the
        // history_file preference.
        new ConfigManager.HistoryLogWriter(dir).run();
        String report = MainScreenSupport.read(new File(dir, App.getPreference("history_file")));
        assertTrue(report, report.contains("\tAudio Test: [PASSED]Audio not Supported\n"));
    }

    /** A screen built for result from the main screen, not yet started. */
    private ActivityController<AudioTestActivity> build(Intent intent) {
        // The test is registered as active before the screen is built, as it is when the main
        // screen starts it.
        DiagnosticTest.registerActive(test);
        return DeviceTestSupport.screen(AudioTestActivity.class, intent);
    }

    @Test
    public void oneCountdownThatPausesAndNoneWithoutATimeout() {
        ActivityController<AudioTestActivity> controller = build(test.createIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.pause();
        // Worked case: 10 seconds run, then 200 seconds pass while paused without finishing the
        // screen. After resume, 111 more seconds make 121 running seconds and the test fails. A
        // countdown restarted from zero on resume would not have expired after 111 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertFalse(controller.get().isFinishing());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(111));
        assertEquals(103, DeviceTestSupport.result(controller.get(), test));

        // Started for result with no extras at all: no countdown, the test waits for the user.
        AudioTestActivity waiting = build(new Intent(RuntimeEnvironment.getApplication(), AudioTestActivity.class)).setup().get();
        // 600 seconds, far past any countdown, still leaves the screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertFalse(waiting.isFinishing());
    }

    @Test
    public void timeoutWhileTheCancelDialogIsOpenFailsOnNo() {
        AudioTestActivity activity = start();
        // Back opens the cancel dialog. The countdown expiring behind it must not finish the
        // screen; answering no then applies the timeout as a failure.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertEquals(103, DeviceTestSupport.result(activity, test));
        assertEquals("Test timed out", test.getItems().get(0).getResult().message);
    }

    @Test
    public void passAfterPlaybackEndedReleasesThePlayerAndTheRecorder() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every player the screen creates is captured so the first one can be checked after
        // destroy.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getExternalDir().getAbsolutePath() + "/Audio/ddt_recording.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<AudioTestActivity> controller = build(test.createIntent()).setup();
        AudioTestActivity activity = controller.get();
        activity.findViewById(R.id.record).performClick();
        activity.findViewById(R.id.stop).performClick();
        activity.findViewById(R.id.play).performClick();
        // Two seconds covers the 1000 ms recording, so playback runs to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Played to the end; a new recording runs when pass is pressed.
        activity.findViewById(R.id.record).performClick();
        // The recorder is read by reflection from the private mediaRecorder field; renaming that
        // field breaks this test.
        Field field = AudioTestActivity.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(activity);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        activity.findViewById(R.id.pass).performClick();
        assertEquals(102, DeviceTestSupport.result(activity, test));

        // Taking the screen through pause, stop and destroy must end the player and release the
        // recorder left running by the last record click.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }
}
