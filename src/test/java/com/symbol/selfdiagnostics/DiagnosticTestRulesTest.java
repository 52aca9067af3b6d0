/*
 * Checks the rules DiagnosticTest applies to a result intent, without starting any screen. Each
 * case builds a test's description from its screen class and registers it as active. It then
 * passes hand-made intents to processResults by the test's sequence and reads back the combined
 * status, group and item statuses, the last-run stamp and the selection map. The other cases cover
 * which entries reach the report, formatDate's ordinal suffixes, and a stored float that cannot be
 * parsed.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.symbol.selfdiagnostics.activities.BluetoothTestActivity;
import com.symbol.selfdiagnostics.activities.ScannerTestActivity;
import com.symbol.selfdiagnostics.activities.WifiTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class DiagnosticTestRulesTest {

    @Before
    public void setUp() {
        // The tests, selections and run flag are statics shared by every test method, so each
        // method starts from empty.
        MainScreenSupport.reset();
    }

    /** Processes one result intent for the test from a fresh start, as a run does. */
    private static int process(DiagnosticTest test, Object... extras) {
        test.reset();
        Intent data = new Intent();
        // Extras come as name/value pairs. A Boolean value goes in as a boolean extra and any
        // other value is cast to Integer, so an odd count or a String value throws.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                data.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                data.putExtra((String) extras[i], (Integer) extras[i + 1]);
            }
        }
        return DiagnosticTest.processResults(data, test.getSequence(), true);
    }

    @Test
    public void subTestResultsCombineByPrecedence() {
        DiagnosticTest bt = BluetoothTestActivity.createPluginInfo();
        DiagnosticTest.registerActive(bt);
        // Sub-tests are read in their order: NAME, then RADIO_POWER_CYCLE.
        assertEquals(106, process(bt, "NAME_RESULT", 106, "RADIO_POWER_CYCLE_RESULT", 102));
        // Worked through the pairs: 106 with 102 gives 106, and 103 beats 106 whichever sub-test
        // reports it. Likewise 105 beats 103, and 104 beats 102.
        assertEquals(103, process(bt, "NAME_RESULT", 103, "RADIO_POWER_CYCLE_RESULT", 106));
        assertEquals(103, process(bt, "NAME_RESULT", 106, "RADIO_POWER_CYCLE_RESULT", 103));
        assertEquals(105, process(bt, "NAME_RESULT", 105, "RADIO_POWER_CYCLE_RESULT", 103));
        assertEquals(104, process(bt, "NAME_RESULT", 104, "RADIO_POWER_CYCLE_RESULT", 102));
        // 107 with no second sub-test comes out as 102, and the NAME group itself is stored as
        // 102.
        assertEquals(102, process(bt, "NAME_RESULT", 107));
        assertEquals(102, bt.findGroup("NAME").getResult().status);
        // Booleans map false to 103 and true to 102. A missing RADIO_POWER_CYCLE result does not
        // lower the total.
        assertEquals(103, process(bt, "NAME_RESULT", false, "RADIO_POWER_CYCLE_RESULT", true));
        assertEquals(102, process(bt, "NAME_RESULT", true));
        // A processed result marks the sequence true in the selection map; the null intent below
        // leaves it false.
        assertTrue(DiagnosticTest.getSelectionMap().get(bt.getSequence()));
    }

    @Test
    public void itemResultsDirectResultsAndMissingData() {
        DiagnosticTest scanner = ScannerTestActivity.describePlugin();
        DiagnosticTest.registerActive(scanner);
        // Results under the test's own key follow the same mapping: 106 stays, true gives 102 and
        // false gives 103, and the first item takes that status.
        assertEquals(106, process(scanner, "SCANNERTEST_RESULT", 106));
        assertEquals(102, process(scanner, "SCANNERTEST_RESULT", true));
        assertEquals(103, process(scanner, "SCANNERTEST_RESULT", false));
        assertEquals(103, scanner.getItems().get(0).getResult().status);
        String lastRun = scanner.getLastRun();
        // processResults stamped the last run with today's date in formatDate's form.
        assertEquals(DiagnosticTest.formatDate(new java.util.Date()), lastRun);

        // TEST_RESULT sets the status alone; only 107 stamps the last run.
        App.prefs.edit().putString(scanner.getPrefix() + "lastRun", "earlier").commit();
        // lastRun is read from preferences under the test's prefix, so writing "earlier" there
        // shows whether this call overwrites it.
        assertEquals(105, process(scanner, "TEST_RESULT", 105));
        assertEquals("earlier", scanner.getLastRun());
        // TEST_RESULT reaches only the whole test's status, so the item stays at 101.
        assertEquals(101, scanner.getItems().get(0).getResult().status);
        assertEquals(107, process(scanner, "TEST_RESULT", 107));
        assertEquals(lastRun, scanner.getLastRun());

        // No intent: back to untested, last run blanked, sequence unfinished.
        assertEquals(101, DiagnosticTest.processResults(null, scanner.getSequence(), true));
        assertEquals("", scanner.getLastRun());
        assertFalse(DiagnosticTest.getSelectionMap().get(scanner.getSequence()));
        // A sequence that matches no test gives -100.
        assertEquals(-100, DiagnosticTest.processResults(new Intent(), 9999, true));
    }

    @Test
    public void reportEntriesHoldTestedEnabledSubTestsAndShownExtraData() {
        DiagnosticTest wifi = WifiTestActivity.buildPlugin();
        DiagnosticTest.registerActive(wifi);
        // NETWORK_TEST is disabled, so its 103 stays out of the report even though the intent
        // carries it.
        wifi.findGroup("NETWORK_TEST").persistEnabled(false, true);
        // MAC_ADDRESS_RESULT_STRING becomes the entry's message, and ESSID_INFO becomes the value
        // of an extra-data line labelled essid.
        Intent data = new Intent().putExtra("MAC_ADDRESS_RESULT", 102).putExtra("MAC_ADDRESS_RESULT_STRING", "00:11")
                .putExtra("NETWORK_TEST_RESULT", 103).putExtra("ESSID_INFO", "lab");
        wifi.reset();
        DiagnosticTest.processResults(data, wifi.getSequence(), true);

        // show_extra_data is stored as text, and "false" hides the extra-data line, leaving the
        // MAC address entry alone.
        App.prefs.edit().putString("show_extra_data", "false").commit();
        // getReportEntries reads the preference on each call, so the same processed results give
        // two different reports.
        List<ReportEntry> entries = wifi.getReportEntries();
        assertEquals(1, entries.size());
        assertEquals("00:11", entries.get(0).message);
        assertEquals(102, entries.get(0).status);

        App.prefs.edit().putString("show_extra_data", "true").commit();
        entries = wifi.getReportEntries();
        assertEquals(2, entries.size());
        assertEquals("essid", entries.get(1).label);
        assertEquals("lab", entries.get(1).value);
    }

    @Test
    public void formatDateSuffixes() {
        List<String> days = new ArrayList<>();
        // The days cover each suffix rule. 1, 21 and 31 take st, 2 and 22 take nd, and 3 and 23
        // take rd, while 11, 12 and 13 take th despite their last digit.
        for (int day : new int[]{1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 31}) {
            String text = DiagnosticTest.formatDate(new GregorianCalendar(2026, 0, day).getTime());
            // The day is the second space-separated word, after the weekday and its comma.
            days.add(text.split(" ")[1]);
        }
        assertEquals("[1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st, 22nd, 23rd, 31st]", days.toString());
        assertEquals("Thu, 1st Jan 2026", DiagnosticTest.formatDate(new GregorianCalendar(2026, 0, 1).getTime()));
    }

    @Test
    public void aStoredFloatThatIsNotANumberFallsBackToTheDefault() {
        DiagnosticTest test = new DiagnosticTest("com.symbol.selfdiagnostics", "FloatTest", "FloatTest", "Float Test", "");
        TestItem item = new TestItem("FloatTest", "FloatTest", "parameter", "Threshold");
        item.setValueType("float");
        item.setDefaultValue("1.5");
        item.setUserValue("abc");
        test.addItem(item);
        // The unparsable "abc" falls back to the default 1.5 instead of failing, read back under
        // FLOATTEST_THRESHOLD.
        assertEquals(1.5f, test.createIntent().getFloatExtra("FLOATTEST_THRESHOLD", 0f), 0f);

        DiagnosticTest grouped = new DiagnosticTest("com.symbol.selfdiagnostics", "GroupedFloatTest", "GroupedFloatTest", "Grouped Float Test", "");
        TestGroup group = new TestGroup("Limits", grouped.getKey(), "Limits", "GroupedFloatTest");
        TestItem groupItem = new TestItem("Limits", "GroupedFloatTest", "parameter", "Level");
        groupItem.setValueType("float");
        groupItem.setDefaultValue("2.5");
        groupItem.setUserValue("high");
        group.addItem(groupItem);
        grouped.addGroup(group);
        // Inside a group the same fallback holds, and the extra is keyed by the group's key
        // instead of the test's.
        assertEquals(2.5f, grouped.createIntent().getFloatExtra(group.getKey() + "_LEVEL", 0f), 0f);
    }
}
