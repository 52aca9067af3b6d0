/*
 * Reaches the configure screen from the admin-mode main screen's menu and walks its nested lists.
 * It checks that test switches, sub-test switches and parameter fields change the registered
 * tests. It also checks that the main screen reloads its enabled tests on return and that the next
 * run's intent carries the edited values. Helpers go from card to sub-test row to parameter row
 * and look each card up again after every change. The class's 4000dp-tall qualifier keeps every
 * card laid out so its view holder exists. The last test binds one ParameterAdapter row to several
 * items in turn.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.symbol.selfdiagnostics.activities.MainActivity;
import com.symbol.selfdiagnostics.activities.ScannerTestActivity;
import com.symbol.selfdiagnostics.activities.TestConfigActivity;
import com.symbol.selfdiagnostics.adapters.ParameterAdapter;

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

import java.util.ArrayList;

/** Admin menu -> Configure: switches and parameters are stored and shape the next run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class, qualifiers = "w480dp-h4000dp")
public class TestConfigActivityTest {

    private MainActivity main;

    @Before
    public void startMainInAdminMode() {
        // AsyncTask work runs inline, so any work a click starts is done when the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DiagnosticTest.clearTests();
        DiagnosticTest.clearRunningTests();
        DiagnosticTest.clearSelections();
        App.sequenceRunning = false;
        // The static registry, selections and flags, including this one, are reset so state from
        // earlier tests does not carry over.
        App.wifiRadioPreTestReset = -1;
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ADMIN_MODE", "true");
        main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private TestConfigActivity openConfigure() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The Configure item must be visible in admin mode before it is clicked.
        assertTrue(toolbar.getMenu().findItem(R.id.nav_configure).isVisible());
        shadowOf(main).clickMenuItem(R.id.nav_configure);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TestConfigActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(StatusCodes.CONFIGURE_REQUEST, started.requestCode);
        // Robolectric only records the launch, so the screen is built from the recorded intent.
        TestConfigActivity config = Robolectric.buildActivity(TestConfigActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return config;
    }

    /** The card of the test with this key, looked up afresh since a change rebuilds the cards. */
    private View card(TestConfigActivity config, String key) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = config.findViewById(R.id.config_recycler_view);
        // The card's adapter position comes from the registry's list order, so the adapter is
        // relied on to list tests in that same order.
        int position = DiagnosticTest.getTests().indexOf(DiagnosticTest.findTestByKey(key));
        // findViewHolderForAdapterPosition gives null for a position with no laid-out holder; the
        // tall screen qualifier keeps all cards laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private View row(View card, int index) {
        // A card's sub-test list holds sub-test rows, or parameter rows for a test without
        // sub-tests, as SCANNERTEST shows.
        return ((RecyclerView) card.findViewById(R.id.subtest_container)).getChildAt(index);
    }

    private View parameter(View subtestRow) {
        // Only a sub-test's first parameter is reached, which is enough for the Network Test
        // address.
        return ((RecyclerView) subtestRow.findViewById(R.id.parameter_container)).getChildAt(0);
    }

    private SwitchCompat testSwitch(TestConfigActivity config, String key) {
        return card(config, key).findViewById(R.id.test_name);
    }

    private SwitchCompat groupSwitch(TestConfigActivity config, String key, int index) {
        return row(card(config, key), index).findViewById(R.id.subtest_name);
    }

    @Test
    public void configureStoresSwitchesAndParametersForTheNextRun() {
        Application app = RuntimeEnvironment.getApplication();
        // Only this test goes on to run the sequence, so only it grants the permissions, including
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        TestConfigActivity config = openConfigure();
        RecyclerView list = config.findViewById(R.id.config_recycler_view);
        // All eight registered tests get a card, whatever their switch.
        assertEquals(8, list.getAdapter().getItemCount());

        // Scanner has no sub-tests: its timeout is a number right under the card.
        ((EditText) row(card(config, "SCANNERTEST"), 0).findViewById(R.id.parameter_number)).setText("15");
        // Wi-Fi: the Network Test sub-test's address is text; the Mac Address sub-test goes off.
        ((EditText) parameter(row(card(config, "WIFITEST"), 1)).findViewById(R.id.parameter_string)).setText("127.0.0.1:8080");
        // Index 0 of Wi-Fi's sub-tests is Mac Address, as the MAC_ADDRESS_ENABLED extra confirms
        // below. With Network Test still on, Wi-Fi stays on.
        groupSwitch(config, "WIFITEST", 0).performClick();
        testSwitch(config, "TOUCHTEST").performClick();
        assertTrue(testSwitch(config, "WIFITEST").isChecked());
        assertFalse(testSwitch(config, "TOUCHTEST").isChecked());

        // Back to the main screen, which reloads its list of enabled tests.
        config.onBackPressed();
        assertTrue(config.isFinishing());
        // The return to the main screen is delivered by hand, and a cancel result is enough to
        // make it reload.
        shadowOf(main).receiveResult(new Intent(main, TestConfigActivity.class), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        RecyclerView cards = main.findViewById(R.id.main_recycler_view);
        // Eight tests minus Touch, which is now off, leave 7 cards.
        assertEquals(7, cards.getAdapter().getItemCount());
        assertFalse(App.activeTests.contains(DiagnosticTest.findTestByKey("TOUCHTEST")));

        // The run intent names each parameter GROUP_ITEM and each sub-test switch GROUP_ENABLED.
        Bundle wifi = DiagnosticTest.findTestByKey("WIFITEST").createIntent().getExtras();
        assertEquals("127.0.0.1:8080", wifi.getString("NETWORK_TEST_PING_ADDRESS"));
        assertFalse(wifi.getBoolean("MAC_ADDRESS_ENABLED"));
        assertTrue(wifi.getBoolean("NETWORK_TEST_ENABLED"));

        // The next run starts the scanner screen with the new timeout.
        main.findViewById(R.id.run_button).performClick();
        // Scanner is the first test started, so its timeout, typed as text, arrives parsed as the
        // int 15.
        Intent first = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScannerTestActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(15, first.getIntExtra("SCANNERTEST_TIMEOUT", -1));
    }

    @Test
    public void subTestSwitchesDecideTheTestSwitch() {
        TestConfigActivity config = openConfigure();
        // Each sub-test is clicked off in turn, and the test switch stays on until the last one
        // goes off.
        int groups = DiagnosticTest.findTestByKey("BLUETOOTHTEST").getGroups().size();
        for (int i = 0; i < groups; i++) {
            assertTrue(testSwitch(config, "BLUETOOTHTEST").isChecked());
            groupSwitch(config, "BLUETOOTHTEST", i).performClick();
        }
        // All sub-tests off: the test is off, on screen and in the stored settings.
        assertFalse(testSwitch(config, "BLUETOOTHTEST").isChecked());
        assertFalse(DiagnosticTest.findTestByKey("BLUETOOTHTEST").isEnabled());

        // One sub-test back on turns the test on again.
        groupSwitch(config, "BLUETOOTHTEST", 2).performClick();
        // Turning sub-test 2 back on is enough to turn the test on again.
        assertTrue(testSwitch(config, "BLUETOOTHTEST").isChecked());
        assertTrue(DiagnosticTest.findTestByKey("BLUETOOTHTEST").isEnabled());

        // The test switch sets every sub-test.
        testSwitch(config, "BLUETOOTHTEST").performClick();
        // The test is on here with one sub-test on. The first click turns it off, and this second
        // click turns it on with every sub-test on.
        testSwitch(config, "BLUETOOTHTEST").performClick();
        for (int i = 0; i < groups; i++) {
            assertTrue(groupSwitch(config, "BLUETOOTHTEST", i).isChecked());
        }
        // A third click turns the test and every sub-test off.
        testSwitch(config, "BLUETOOTHTEST").performClick();
        for (int i = 0; i < groups; i++) {
            assertFalse(groupSwitch(config, "BLUETOOTHTEST", i).isChecked());
        }
        config.finish();
        // On return the main screen reloads, and a test that is off is no longer found by its
        // sequence.
        shadowOf(main).receiveResult(new Intent(main, TestConfigActivity.class), Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertNull(DiagnosticTest.findTestBySequence(DiagnosticTest.findTestByKey("BLUETOOTHTEST").getSequence()));
    }

    @Test
    public void aRecycledParameterRowShowsAndEditsOnlyItsNewParameter() {
        // Four items of types bool, bool, string and int, keyed p0 to p3 by the list size at the
        // time each is created.
        ArrayList<TestItem> items = new ArrayList<>();
        String[][] parameters = {{"bool", "true"}, {"bool", "false"}, {"string", "alpha"}, {"int", "5"}};
        for (String[] p : parameters) {
            TestItem item = new TestItem("Recycled", "TEST", "Parameter " + items.size(), "p" + items.size());
            item.setValueType(p[0]);
            item.setDefaultValue(p[1]);
            items.add(item);
        }
        // One row bound to each parameter in turn, as a scrolling list reuses it.
        ParameterAdapter adapter = new ParameterAdapter(items);
        // One holder serves all four positions, the way a RecyclerView reuses a row while
        // scrolling.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        EditText text = holder.itemView.findViewById(R.id.parameter_string);
        EditText number = holder.itemView.findViewById(R.id.parameter_number);
        adapter.onBindViewHolder(holder, 0);
        // Rebinding from item 0 (true) to item 1 (false) changes the control. Item 0 must keep
        // true, so that change may reach only the new item.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("true", items.get(0).getValue());
        adapter.onBindViewHolder(holder, 2);
        // A string item shows the text field holding its value.
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("alpha", text.getText().toString());
        adapter.onBindViewHolder(holder, 3);
        assertEquals(View.VISIBLE, number.getVisibility());
        // Item 2 still reads alpha after the row is rebound to the int item.
        assertEquals("alpha", items.get(2).getValue());
        // Typing 7 updates item 3 only; items 1 and 2 keep their values.
        number.setText("7");
        assertEquals("7", items.get(3).getValue());
        assertEquals("alpha", items.get(2).getValue());
        assertEquals("false", items.get(1).getValue());
    }
}
