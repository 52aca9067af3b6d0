/*
 * Returns the app's shared state to a known start before each main screen test, and adds small
 * file helpers. reset() empties DiagnosticTest's statics, makes AsyncTasks run in place, gives the
 * data partition free space and grants the permissions the screens ask for. idle() then runs
 * whatever they posted.
 */
package com.symbol.selfdiagnostics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Shared set-up for the main screen tests: the app's statics, its AsyncTasks, storage and permissions. */
final class MainScreenSupport {

    /** The app's fixed configuration file, read at start and by the import. */
    static final File CONFIG = new File("/enterprise/usr/deviceselftest/configuration.xml");

    private MainScreenSupport() {}

    static void reset() {
        DiagnosticTest.clearTests();
        DiagnosticTest.clearRunningTests();
        DiagnosticTest.clearSelections();
        DiagnosticTest.setRunInProgress(false);
        App.wifiRadioPreTestReset = -1;
        // AsyncTasks run their background part at once; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Room on the data partition, so the status and history logs are written.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void writeConfig(String xml) throws IOException {
        // Files.write needs the parent directory to exist, so it is created first.
        CONFIG.getParentFile().mkdirs();
        Files.write(CONFIG.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The history writer is a thread of its own: waits until the log holds the given text. */
    static String readWhenContains(File file, String text) throws Exception {
        String content = "";
        // Polls at most 100 times, 50 ms apart, about five seconds. If the text never appears, it
        // returns the last content read, or an empty string when the file never existed, and the
        // caller's assertion fails.
        for (int i = 0; i < 100 && !content.contains(text); i++) {
            if (file.exists()) {
                content = read(file);
            }
            if (!content.contains(text)) {
                Thread.sleep(50);
            }
        }
        return content;
    }
}
