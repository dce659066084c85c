/*
 * Checks that MainActivity, after a full Robolectric lifecycle, shows exactly two tabs: album at
 * index 0 and optimized at index 1, with their texts taken from string resources.
 */
package org.lorrenor.photoczip;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.activity.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void startShowsAlbumAndOptimizedTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The count and the order both matter: index 0 must be album and index 1 optimized.
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_album), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.tab_optimized), tabs.getTabAt(1).getText().toString());
    }
}
