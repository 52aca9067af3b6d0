/*
 * Opens the settings screen the way a user does, from the admin-mode main screen's menu. It checks
 * that the log-file fields land in preferences and that export writes configuration.xml to the
 * external files dir. The round-trip test snapshots every setting, switch and parameter through
 * configuration(), exports, and copies the file to the CONFIG path that import reads. It then
 * changes every kind of value, imports, and compares the snapshots. AsyncTask work runs inline,
 * and the CONFIG file is deleted after each test, so no test sees another test's file.
 */
package com.symbol.selfdiagnostics;

import static com.symbol.selfdiagnostics.MainScreenSupport.CONFIG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.symbol.selfdiagnostics.activities.MainActivity;
import com.symbol.selfdiagnostics.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Admin menu -> Settings: log fields, export to the external files dir, import from the configuration path. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class SettingsActivityTest {

    private SettingsActivity settings;

    @Before
    public void openSettingsInAdminMode() {
        // Runs AsyncTask work on the calling thread, so an export or import has finished by the
        // time the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DiagnosticTest.clearTests();
        DiagnosticTest.clearRunningTests();
        DiagnosticTest.clearSelections();
        // The flag is static, so it is reset here rather than carried over from an earlier test.
        App.sequenceRunning = false;
        // Room for the export (it needs 3 MB free).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 2000, 2000);
        // Granted up front so that starting the main screen does not hinge on a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // The extra is the string "true", not a boolean, and it puts the main screen in admin
        // mode, where the Settings item is reachable.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ADMIN_MODE", "true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        // Robolectric records the started activity instead of launching it, so the intent and
        // request code are read back and the screen is built from that same intent.
        shadowOf(main).clickMenuItem(R.id.nav_settings);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(StatusCodes.SETTINGS_REQUEST, started.requestCode);
        settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void removeConfigFile() {
        // Import reads this shared path, so a file left by one test would feed another test's
        // import.
        CONFIG.delete();
    }

    private void enter(int id, String text) {
        EditText field = settings.findViewById(id);
        field.setText(text);
        // The DONE action is what stores the field; the test reads the preference right after,
        // with no other event.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String snackbarText() {
        // The snackbar appears through posted work, so the looper is idled before its text view is
        // looked up.
        ShadowLooper.idleMainLooper();
        return ((TextView) settings.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void logFieldsAreStoredAndExportSaysWhereItWrote() throws Exception {
        enter(R.id.status_file_entry, "run_status.log");
        enter(R.id.history_file_entry, "run_history.log");
        enter(R.id.log_file_size_entry, "7");
        assertEquals("run_status.log", App.getPreference("status_file"));
        assertEquals("run_history.log", App.getPreference("history_file"));
        assertEquals("7", App.getPreference("history_file_size"));

        settings.findViewById(R.id.settings_export_button).performClick();
        // Export writes into the app's external files dir, and the snackbar names the full
        // absolute path.
        File exported = new File(settings.getExternalFilesDir(null), "configuration.xml");
        assertEquals("Configuration Saved: " + exported.getAbsolutePath(), snackbarText());
        String xml = MainScreenSupport.read(exported);
        assertTrue(xml, xml.contains("<status_log_name>run_status.log</status_log_name>"));
        assertTrue(xml, xml.contains("<log_file_max_size_mb>7</log_file_max_size_mb>"));
        assertTrue(xml, xml.contains("<test name=\"WIFITEST\" enabled=\"true\">"));
        assertTrue(xml, xml.contains("<sub_test name=\"NETWORK_TEST\" enabled=\"true\">"));
        // No parameter was changed in this test, so PING_ADDRESS still carries its default value
        // in the export.
        assertTrue(xml, xml.contains("<parameter name=\"PING_ADDRESS\" value=\"www.google.com\""));

        // The snackbar's action dismisses it. Two seconds of idle time let the dismissal finish,
        // after which its view is no longer in the activity.
        settings.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(settings.findViewById(R.id.snackbar_text));
    }

    /** The values an export writes: the settings, each test and sub-test switch, each parameter. */
    private Map<String, Object> configuration() {
        // Keys are slash-joined paths such as WIFITEST, WIFITEST/NETWORK_TEST and
        // WIFITEST/NETWORK_TEST/PING_ADDRESS, so each level gets its own key. Switches go in as
        // Booleans, and everything else as the stored strings.
        Map<String, Object> values = new HashMap<>();
        for (String key : new String[]{"admin_mode", "continue_testing_on_failure", "show_extra_data", "debug",
                "close_on_result_acknowledge", "status_file", "history_file", "history_file_size"}) {
            values.put(key, App.getPreference(key));
        }
        for (DiagnosticTest test : DiagnosticTest.getTests()) {
            values.put(test.getKey(), test.isEnabled());
            for (TestItem item : test.getItems()) {
                values.put(test.getKey() + "/" + item.getKey(), item.getValue());
            }
            for (TestGroup group : test.getGroups()) {
                values.put(test.getKey() + "/" + group.getKey(), group.isEnabled());
                for (TestItem item : group.getItems()) {
                    values.put(test.getKey() + "/" + group.getKey() + "/" + item.getKey(), item.getValue());
                }
            }
        }
        return values;
    }

    @Test
    public void exportThenImportGivesBackTheSameValues() throws Exception {
        DiagnosticTest wifi = DiagnosticTest.findTestByKey("WIFITEST");
        // Non-default values are set before the snapshot, so the round trip shows changed values
        // coming back, not just defaults surviving.
        DiagnosticTest.findTestByKey("TOUCHTEST").persistEnabled(false, true);
        wifi.findGroup("MAC_ADDRESS").persistEnabled(false, true);
        wifi.findGroup("NETWORK_TEST").findItem("PING_ADDRESS").setUserValue("127.0.0.1:8080");
        DiagnosticTest.findTestByKey("SCANNERTEST").findItem("TIMEOUT").setUserValue("15");
        App.prefs.edit().putString("continue_testing_on_failure", "true").putString("debug", "true")
                .putString("show_extra_data", "true").putString("close_on_result_acknowledge", "false")
                .putString("status_file", "s.log").putString("history_file", "h.log").putString("history_file_size", "9").commit();
        // Taken before export; the final comparison needs the import to restore exactly this.
        Map<String, Object> exported = configuration();

        settings.findViewById(R.id.settings_export_button).performClick();
        ShadowLooper.idleMainLooper();
        // Files.copy fails when the target's parent directory does not exist, so the directory is
        // created first.
        CONFIG.getParentFile().mkdirs();
        Files.copy(new File(settings.getExternalFilesDir(null), "configuration.xml").toPath(), CONFIG.toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // Change every kind of exported value, then import.
        DiagnosticTest.findTestByKey("TOUCHTEST").persistEnabled(true, true);
        // Entries untouched before export are changed too, such as BLUETOOTHTEST,
        // RADIO_POWER_CYCLE and the audio timeout. The import therefore has to restore every
        // entry, not only the ones set above.
        DiagnosticTest.findTestByKey("BLUETOOTHTEST").persistEnabled(false, true);
        wifi.findGroup("MAC_ADDRESS").persistEnabled(true, true);
        wifi.findGroup("RADIO_POWER_CYCLE").persistEnabled(false, true);
        wifi.findGroup("NETWORK_TEST").findItem("PING_ADDRESS").setUserValue("10.0.0.1");
        DiagnosticTest.findTestByKey("SCANNERTEST").findItem("TIMEOUT").setUserValue("99");
        DiagnosticTest.findTestByKey("AUDIOTEST").findItem("TIMEOUT").setUserValue("5");
        // admin_mode is exported as well, so switching it off here checks that the import brings
        // it back.
        App.prefs.edit().putString("admin_mode", "false").putString("continue_testing_on_failure", "false")
                .putString("debug", "false").putString("show_extra_data", "false").putString("close_on_result_acknowledge", "true")
                .putString("status_file", "x.log").putString("history_file", "y.log").putString("history_file_size", "1").commit();

        settings.findViewById(R.id.settings_import_button).performClick();
        assertTrue(snackbarText().startsWith("Configuration import complete"));
        // Equal maps mean that every preference, switch and parameter came back as exported.
        assertEquals(exported, configuration());
    }
}
