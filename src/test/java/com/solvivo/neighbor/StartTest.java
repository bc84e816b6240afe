/*
 * Robolectric tests of the app's start. A first launch shows the new-user guide, which closes on
 * the fourth tap and leads to the tab host on its nearby tab. A later launch goes straight there.
 * A logged-out launch fills the want-type list.
 */
package com.solvivo.neighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solvivo.neighbor.base.NeighborApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppDriver.prepare();
    }

    @Test
    public void newPhoneShowsTheGuideThenTheTabsAndALaterStartSkipsIt() {
        AppDriver.launch();
        Activity guide = AppDriver.open(NewUserActivity.class);
        // The first three taps keep the guide open; the fourth one closes it.
        for (int tap = 0; tap < 3; tap++) {
            guide.findViewById(R.id.ImageView_Splash).performClick();
            assertFalse(guide.isFinishing());
        }
        guide.findViewById(R.id.ImageView_Splash).performClick();
        assertTrue(guide.isFinishing());
        NeighborTabActivity tabs = AppDriver.open(NeighborTabActivity.class);
        assertEquals(NearbyTabActivity.class, tabs.getCurrentActivity().getClass());

        // A second launch skips the guide because it was already seen, and opens the nearby tab at
        // once.
        AppDriver.launch();
        assertTrue(AppDriver.open(NeighborTabActivity.class).getCurrentActivity() instanceof NearbyTabActivity);
    }

    @Test
    public void loggedOutStartFetchesTheWantTypes() {
        // Cleared first so the size checked comes from this launch: six types are expected.
        NeighborApplication.typeList = null;
        AppDriver.launch();
        assertEquals("6", String.valueOf(NeighborApplication.typeList.size()));
    }
}
