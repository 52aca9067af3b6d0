/*
 * Drives MainActivity through Robolectric: first start, the list's cards, the Back dialog, a card
 * reused for another test, and an unexpected launch extra. afterAFailedScannerRun clicks Run,
 * answers the first started screen with a failing scanner result, and idles the looper. That gives
 * the card tests one test with a last run and a status next to one without. Each case starts from
 * MainScreenSupport.reset(), so the app's statics hold nothing left from another test class.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symbol.selfdiagnostics.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        MainScreenSupport.reset();
    }

    @Test
    public void startListsTheEnabledTestCards() {
        // setup() takes the screen to resumed, and idling the main looper then runs the work
        // posted during start-up before the list is counted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        RecyclerView list = activity.findViewById(R.id.main_recycler_view);
        // Eight cards, one for each of the eight screens MainScreenRunTest enables by default.
        assertEquals(8, list.getAdapter().getItemCount());
    }

    /** The main screen after a run whose first test, the scanner, failed, which ends the run. */
    private static MainActivity afterAFailedScannerRun() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.run_button).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 103 under SCANNERTEST_RESULT fails the scanner, and with continue_testing_on_failure
        // unset the run stops there.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCANNERTEST_RESULT", 103));
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void cardsShowIconNameLastRunAndStatusAndAdminSeesItsMenu() {
        MainActivity activity = afterAFailedScannerRun();

        RecyclerView list = activity.findViewById(R.id.main_recycler_view);
        // A RecyclerView has no child views until it is measured and laid out; 2000 pixels of
        // height leaves room for at least the first two cards.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        DiagnosticTest scanner = App.activeTests.get(0);
        View card = list.getChildAt(0);
        assertEquals("Scanner Test", ((TextView) card.findViewById(R.id.card_title)).getText().toString());
        // assertSame: the card shows the very Drawable the test holds.
        assertSame(scanner.getIcon(), ((ImageView) card.findViewById(R.id.test_icon)).getDrawable());
        assertFalse(scanner.getLastRun().isEmpty());
        assertEquals("Last Run: " + scanner.getLastRun(), ((TextView) card.findViewById(R.id.card_info2)).getText().toString());
        ImageView status = card.findViewById(R.id.status_icon);
        // A failed status is identified by the resource id its drawable was created from,
        // R.drawable.failed_test.
        assertEquals(R.drawable.failed_test, shadowOf(status.getDrawable()).getCreatedFromResId());
        View untested = list.getChildAt(1);
        assertEquals("Button Test", ((TextView) untested.findViewById(R.id.card_title)).getText().toString());
        // An untested test's card shows no status image at all.
        assertNull(((ImageView) untested.findViewById(R.id.status_icon)).getDrawable());

        // Without a configuration file the app is in admin mode.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.nav_configure).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.nav_settings).isVisible());
    }

    @Test
    public void backOpensTheExitDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back alone does not finish the screen; it only opens this dialog.
        assertEquals("Exit the app?", ((TextView) dialog.findViewById(R.id.txt_dia2)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aReusedCardShowsNoLastRunOfTheTestItShowedBefore() {
        MainActivity activity = afterAFailedScannerRun();

        // The scanner's card, rebound to the button test that has not run, as a scrolling list reuses it.
        RecyclerView list = activity.findViewById(R.id.main_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A holder made and bound by hand stands in for a recycled one: first bound to the scanner
        // at position 0, then to the button test at position 1.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        TextView lastRun = holder.itemView.findViewById(R.id.card_info2);
        assertEquals("Last Run: " + App.activeTests.get(0).getLastRun(), lastRun.getText().toString());
        adapter.onBindViewHolder(holder, 1);
        assertEquals("Button Test", ((TextView) holder.itemView.findViewById(R.id.card_title)).getText().toString());
        // Binding a test with no last run has to clear card_info2, or the scanner's text would
        // stay in the reused view.
        assertEquals("", lastRun.getText().toString());
    }

    @Test
    public void anAdminModeExtraThatIsNotTextIsIgnored() {
        // ADMIN_MODE arrives as a boolean, and reading it as text must neither crash nor close the
        // screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("ADMIN_MODE", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
    }
}
