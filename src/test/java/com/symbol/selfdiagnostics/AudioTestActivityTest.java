package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.symbol.selfdiagnostics.activities.AudioTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class AudioTestActivityTest {

    private DiagnosticTest test;

    @Before
    public void register() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        DiagnosticTest.clearTests();
        DiagnosticTest.clearRunningTests();
        test = AudioTestActivity.createDescriptor();
        DiagnosticTest.registerTest(test);
    }

    private AudioTestActivity start() {
        AudioTestActivity activity = DeviceTestSupport.startScreen(AudioTestActivity.class, test);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recordStopPlayThenPassOrFail() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.getExternalDir().getAbsolutePath() + "/Audio/ddt_recording.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (int verdict : new int[]{R.id.pass, R.id.fail}) {
            AudioTestActivity activity = start();
            assertFalse(activity.findViewById(R.id.play).isEnabled());
            activity.findViewById(R.id.record).performClick();
            activity.findViewById(R.id.stop).performClick();
            assertTrue(activity.findViewById(R.id.play).isEnabled());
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(103, DeviceTestSupport.result(activity, test));
        assertEquals(105, DeviceTestSupport.backThenYes(start(), test));
    }

    @Test
    public void mc18ReportsNotSupported() throws Exception {
        ShadowBuild.setModel("MC18");
        AudioTestActivity activity = start();
        assertEquals(107, DeviceTestSupport.result(activity, test));
        File dir = App.getExternalDir();
        new ConfigManager.HistoryLogWriter(dir).run();
        String report = MainScreenSupport.read(new File(dir, App.getPreference("history_file")));
        assertTrue(report, report.contains("\tAudio Test: [PASSED]Audio not Supported\n"));
    }
}
