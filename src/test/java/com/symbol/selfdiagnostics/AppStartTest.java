/*
 * Launches MainActivity under Robolectric without the security-library shadow that the other tests
 * install. It checks that the start is refused: the activity is finishing and some log line
 * carries the refusal message.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertTrue;

import com.symbol.selfdiagnostics.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android launches it (App, then the launcher MainActivity), with no shadow of
 * the device check, and prints what happened. This machine is not a secured device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRefusesOnAnUnsecuredDevice() {
        // Logs are copied to standard output only so they show in the test output. The check reads
        // ShadowLog's own store and does not need this.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity finishing: " + activity.isFinishing());
        assertTrue(activity.isFinishing());
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // OR-ing over every entry means the check passes if any single log line holds the
            // message, wherever it falls.
            refused |= item.msg.contains("Device is not symbol secured!");
        }
        assertTrue(refused);
    }
}
