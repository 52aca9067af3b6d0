package com.symbol.selfdiagnostics;

import static com.symbol.selfdiagnostics.MainScreenSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.symbol.selfdiagnostics.activities.MainActivity;
import com.symbol.selfdiagnostics.activities.ScannerTestActivity;
import com.symbol.selfdiagnostics.activities.TestDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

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
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TestDetailActivity.class.getName(), opened.getComponent().getClassName());

        TestDetailActivity detail = Robolectric.buildActivity(TestDetailActivity.class, opened).setup().get();
        assertEquals("Scanner Test", ((TextView) detail.findViewById(R.id.card_title)).getText().toString());
        ListView results = detail.findViewById(R.id.resultsListView);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals(" Test has not run  ", text(results.getAdapter().getView(0, null, results), R.id.result_data));

        detail.findViewById(R.id.fab_run).performClick();
        IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ScannerTestActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(60, started.intent.getIntExtra("SCANNERTEST_TIMEOUT", 0));
        Intent data = new Intent().putExtra("SCANNERTEST_RESULT", 103)
                .putExtra("SCANNERTEST_RESULT_STRING", "No barcode read").putExtra("LABEL_TYPE_INFO", "EAN13");
        shadowOf(detail).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();

        DiagnosticTest scanner = DiagnosticTest.findTestBySequence(started.requestCode);
        assertEquals("Last Run: " + scanner.getLastRun(), ((TextView) detail.findViewById(R.id.card_info2)).getText().toString());
        ImageView status = detail.findViewById(R.id.status_icon);
        assertEquals(R.drawable.failed_test, shadowOf(status.getDrawable()).getCreatedFromResId());
        ListAdapter rows = results.getAdapter();
        assertEquals(2, rows.getCount());
        View result = rows.getView(0, null, results);
        assertEquals("Scanner Test", text(result, R.id.result_title));
        assertEquals("No barcode read ", text(result, R.id.result_data));
        assertEquals(R.drawable.failed_test, shadowOf(((ImageView) result.findViewById(R.id.test_status_icon)).getDrawable()).getCreatedFromResId());
        View extra = rows.getView(1, null, results);
        assertEquals("Label Type", text(extra, R.id.result_title));
        assertEquals("EAN13 ", text(extra, R.id.result_data));
    }
}
