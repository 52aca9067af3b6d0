/*
 * Runs the touch screen with touches dispatched straight to its paint view. Tapping the centre of
 * every cell of a 4 by 5 grid passes with 102. One tap followed by 31 idle seconds times out with
 * 103, and back then yes gives 105. The start and each tap are followed by idling the main looper
 * so that posted work settles.
 */
package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.symbol.selfdiagnostics.activities.TouchTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class TouchTestActivityTest {

    private DiagnosticTest test;

    @Before
    public void register() {
        // The registry is static, so it is cleared before the fresh plugin is registered, leaving
        // only that plugin registered.
        DiagnosticTest.clearTests();
        DiagnosticTest.clearRunningTests();
        test = TouchTestActivity.buildPlugin();
        DiagnosticTest.registerTest(test);
    }

    private TouchTestActivity start() {
        TouchTestActivity activity = DeviceTestSupport.startScreen(TouchTestActivity.class, test);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tap(PaintView view, float x, float y) {
        // Down and up share a down time, with the up 10 ms later, at the same point and with no
        // meta state.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchingAllTwentyCellsThenClickingPasses() {
        TouchTestActivity activity = start();
        PaintView view = activity.findViewById(R.id.paintView);
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Robolectric lays views out but draws no frames: draw the grid as the screen would.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 5; row++) {
                // The screen must not finish before the last of the 20 cells is touched.
                assertFalse(activity.isFinishing());
                // Cell centres come from display metrics: x = w/4 times col plus w/8, and y = h/5
                // times row plus h/10. For col 1, row 2 that gives 3w/8 and h/2.
                tap(view, w / 4f * col + w / 8f, h / 5f * row + h / 10f);
            }
        }
        assertEquals(102, DeviceTestSupport.result(activity, test));
        assertEquals("Test successful", test.getItems().get(0).getResult().message);
    }

    @Test
    public void timeoutAfterTheFirstTouchFails() {
        TouchTestActivity activity = start();
        // The first touch at (10, 10) lands in the top-left cell and starts the countdown, and the
        // 31 idle seconds that follow let it run out.
        tap(activity.findViewById(R.id.paintView), 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(103, DeviceTestSupport.result(activity, test));
        assertEquals("Test timed out", test.getItems().get(0).getResult().message);
    }

    @Test
    public void backThenYesCancels() {
        TouchTestActivity activity = start();
        assertEquals(105, DeviceTestSupport.backThenYes(activity, test));
    }
}
