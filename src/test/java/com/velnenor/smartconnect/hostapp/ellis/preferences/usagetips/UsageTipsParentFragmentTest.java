/*
 * Opens the usage-tips screen from the main preferences and pages through its ViewPager. It checks
 * that the filled bullet moves from the first indicator to the fifth, and that the last page's
 * fragment is the one shown.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.usagetips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.Screens;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UsageTipsParentFragmentTest {

    /**
     * Returns the drawable resource the indicator image was created from, which tells a filled
     * bullet from an outlined one.
     */
    private static int bullet(MainPreferences screen, int indicatorId) {
        return shadowOf(((ImageView) screen.findViewById(indicatorId)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void pagesThroughTheTipsWithTheIndicatorFollowing() {
        MainPreferences screen = Screens.openHeader(Screens.start(),
                R.id.header_usage_tips_settings);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.usage_tips_pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(R.drawable.bullet_filled, bullet(screen, R.id.usage_tips_page_indicator_one));

        // Each step moves without animation and idles the main looper, so the page change and the
        // fragment transactions it starts run before the next step.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(R.drawable.bullet_outline, bullet(screen, R.id.usage_tips_page_indicator_one));
        assertEquals(R.drawable.bullet_filled, bullet(screen, R.id.usage_tips_page_indicator_five));
        Fragment shown = null;
        // The pager adapter sets the user-visible hint only on its primary page, so the fragment
        // found with the hint set is the page on screen.
        for (Fragment page : Screens.fragment(screen).getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                shown = page;
            }
        }
        assertTrue(shown instanceof UsageTipsControlMediaFragment);
        assertTrue(shown.getView().isShown());
    }
}
