/*
 * Writes a configuration XML before MainActivity starts and checks that start-up applies it.
 * Settings land in preferences under the app's own keys, and the admin menu items are hidden when
 * ADMIN_MODE is false. Test switches and parameters reach the intents that start each test. The
 * run is moved forward by answering each started test with a passing result until the Wi-Fi screen
 * starts.
 */
package com.symbol.selfdiagnostics;

import static com.symbol.selfdiagnostics.MainScreenSupport.CONFIG;
import static com.symbol.selfdiagnostics.MainScreenSupport.idle;
import static com.symbol.selfdiagnostics.MainScreenSupport.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.symbol.selfdiagnostics.activities.MainActivity;
import com.symbol.selfdiagnostics.activities.WifiTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class ConfigImportTest {

    @Before
    public void setUp() {
        // Shared app state and files are reset so each case starts from the same point.
        MainScreenSupport.reset();
    }

    @After
    public void tearDown() {
        // The config file is deleted so later tests start without it.
        CONFIG.delete();
    }

    @Test
    public void configurationAtStartSetsSettingsSwitchesAndParametersAndReloadsTheList() throws Exception {
        // The XML disables the audio test and sets a 15-second scanner timeout. It also turns the
        // Wi-Fi power cycle off and the network test on, with a ping address.
        writeConfig("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<configuration>\n<settings>\n"
                + "<continue_testing_on_failure>true</continue_testing_on_failure>\n"
                + "<history_log_name>run_history.log</history_log_name>\n"
                + "<log_file_max_size_mb>5</log_file_max_size_mb>\n</settings>\n<tests>\n"
                + "<test name=\"AudioTest\" enabled=\"false\"/>\n"
                + "<test name=\"ScannerTest\" enabled=\"true\"><parameter name=\"timeout\" value=\"15\"/></test>\n"
                + "<test name=\"WifiTest\" enabled=\"true\">\n"
                + "<sub_test name=\"RADIO_POWER_CYCLE\" enabled=\"false\"/>\n"
                + "<sub_test name=\"NETWORK_TEST\" enabled=\"true\"><parameter name=\"ping_address\" value=\"127.0.0.1\"/></sub_test>\n"
                + "</test>\n</tests>\n</configuration>\n");
        // ADMIN_MODE "false" in the launch intent hides the configure and settings menu items.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("ADMIN_MODE", "false");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();

        // Preference keys differ from the XML tags: history_log_name becomes history_file, and
        // log_file_max_size_mb becomes history_file_size.
        assertEquals("true", App.getPreference("continue_testing_on_failure"));
        assertEquals("run_history.log", App.getPreference("history_file"));
        assertEquals("5", App.getPreference("history_file_size"));
        RecyclerView list = activity.findViewById(R.id.main_recycler_view);
        // The list is counted after the configuration has been applied at start.
        assertEquals(7, list.getAdapter().getItemCount());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.nav_configure).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.nav_settings).isVisible());

        activity.findViewById(R.id.run_button).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The first started intent must carry the scanner timeout of 15 under SCANNERTEST_TIMEOUT.
        assertEquals(15, started.intent.getIntExtra("SCANNERTEST_TIMEOUT", 0));
        while (!started.intent.getComponent().getClassName().equals(WifiTestActivity.class.getName())) {
            // Each earlier test gets RESULT_OK with TEST_RESULT 102 so the run goes on; idling
            // lets the main screen start the next test before it is read.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("TEST_RESULT", 102));
            idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        // Sub-test switches arrive as NAME_ENABLED extras and sub-test parameters as
        // NAME_PARAMETER extras, in upper case.
        assertFalse(started.intent.getBooleanExtra("RADIO_POWER_CYCLE_ENABLED", true));
        assertTrue(started.intent.getBooleanExtra("NETWORK_TEST_ENABLED", false));
        assertEquals("127.0.0.1", started.intent.getStringExtra("NETWORK_TEST_PING_ADDRESS"));
    }
}
