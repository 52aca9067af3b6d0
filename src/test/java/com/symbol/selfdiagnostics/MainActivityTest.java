package com.symbol.selfdiagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;

import com.symbol.selfdiagnostics.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class MainActivityTest {

    @Test
    public void startListsTheEnabledTestCards() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        RecyclerView list = activity.findViewById(R.id.main_recycler_view);
        assertEquals(8, list.getAdapter().getItemCount());
    }
}
