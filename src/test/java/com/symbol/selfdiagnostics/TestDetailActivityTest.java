/*
 * Opens the detail screen from the main screen's first card and checks its title and the
 * placeholder result row. It runs the test from the screen's run button and delivers a scanner
 * result by hand. It then checks the refreshed last-run line, the status icon and the result rows.
 * A second test binds ResultItemAdapter rows directly to check that a recycled row loses the
 * struck-through look of a disabled entry. Shared state is reset through MainScreenSupport before
 * each test.
 */
package com.symbol.selfdiagnostics;

import static com.symbol.selfdiagnostics.MainScreenSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.symbol.selfdiagnostics.activities.MainActivity;
import com.symbol.selfdiagnostics.activities.ScannerTestActivity;
import com.symbol.selfdiagnostics.activities.TestDetailActivity;
import com.symbol.selfdiagnostics.adapters.ResultItemAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class TestDetailActivityTest {

    @Before
    public void setUp() {
        MainScreenSupport.reset();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void cardClickShowsTheTestAndAdminRunShowsTheNewResult() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = main.findViewById(R.id.main_recycler_view);
        // The list is measured and laid out by hand at 480 by 2000 pixels so it has child views to
        // click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Child 0 is the Scanner Test card, as the detail title confirms.
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TestDetailActivity.class.getName(), opened.getComponent().getClassName());

        TestDetailActivity detail = Robolectric.buildActivity(TestDetailActivity.class, opened).setup().get();
        assertEquals("Scanner Test", ((TextView) detail.findViewById(R.id.card_title)).getText().toString());
        ListView results = detail.findViewById(R.id.resultsListView);
        assertEquals(1, results.getAdapter().getCount());
        // Before any run the only row is a placeholder, and the spacing of its text is part of the
        // expected value.
        assertEquals(" Test has not run  ", text(results.getAdapter().getView(0, null, results), R.id.result_data));

        detail.findViewById(R.id.fab_run).performClick();
        IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ScannerTestActivity.class.getName(), started.intent.getComponent().getClassName());
        // No timeout was configured, so the started scanner screen gets 60.
        assertEquals(60, started.intent.getIntExtra("SCANNERTEST_TIMEOUT", 0));
        Intent data = new Intent().putExtra("SCANNERTEST_RESULT", 103)
                .putExtra("SCANNERTEST_RESULT_STRING", "No barcode read").putExtra("LABEL_TYPE_INFO", "EAN13");
        // receiveResult matches the recorded intent to its request code, so the result reaches the
        // detail screen as the answer to that launch.
        shadowOf(detail).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();

        // The request code is the test's sequence, so it finds the test whose last run the card
        // must show.
        DiagnosticTest scanner = DiagnosticTest.findTestBySequence(started.requestCode);
        assertEquals("Last Run: " + scanner.getLastRun(), ((TextView) detail.findViewById(R.id.card_info2)).getText().toString());
        ImageView status = detail.findViewById(R.id.status_icon);
        assertEquals(R.drawable.failed_test, shadowOf(status.getDrawable()).getCreatedFromResId());
        ListAdapter rows = results.getAdapter();
        // There are two rows: the test's own result and a Label Type row built from
        // LABEL_TYPE_INFO.
        assertEquals(2, rows.getCount());
        View result = rows.getView(0, null, results);
        assertEquals("Scanner Test", text(result, R.id.result_title));
        // Rendered data text ends with a space, here and in the extra row.
        assertEquals("No barcode read ", text(result, R.id.result_data));
        assertEquals(R.drawable.failed_test, shadowOf(((ImageView) result.findViewById(R.id.test_status_icon)).getDrawable()).getCreatedFromResId());
        View extra = rows.getView(1, null, results);
        assertEquals("Label Type", text(extra, R.id.result_title));
        assertEquals("EAN13 ", text(extra, R.id.result_data));
    }

    @Test
    public void aReusedResultRowDropsTheDisabledLookOfTheRowBefore() {
        Context context = RuntimeEnvironment.getApplication();
        ResultItemAdapter adapter = new ResultItemAdapter(context, Arrays.asList(
                new ReportEntry("Discoverable", false, "Test not run", 101), new ReportEntry("Functional", true, "Radio on", 102)));
        ListView parent = new ListView(context);
        // A row made fresh for position 1 gives the reference paint flags and text color.
        TextView fresh = adapter.getView(1, null, parent).findViewById(R.id.result_title);
        View disabled = adapter.getView(0, null, parent);
        TextView title = disabled.findViewById(R.id.result_title);
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // Passing the disabled row as convertView must reuse that row rather than inflate a new
        // one.
        assertSame(disabled, adapter.getView(1, disabled, parent));
        assertEquals("Functional", title.getText().toString());
        assertEquals("Radio on ", text(disabled, R.id.result_data));
        // Equal flags and color mean the strike-through and the disabled color were cleared on
        // reuse.
        assertEquals(fresh.getPaintFlags(), title.getPaintFlags());
        assertEquals(fresh.getCurrentTextColor(), title.getCurrentTextColor());
    }
}
