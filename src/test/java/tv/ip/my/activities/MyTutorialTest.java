/*
 * Checks that a first start of the main screen launches the tutorial. Paging through its four
 * pages moves the enabled indicator dot along, one page at a time. On the last page, back returns
 * to the previous page instead of leaving. The close button finishes the tutorial and stores a
 * preference flag, after which a second main screen starts no activity.
 */
package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.ip.my.AppTestSupport;
import tv.ip.my.R;
import tv.ip.my.controller.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MyTutorialTest {

    @Test
    public void firstStartShowsTheTutorialOnce() throws Exception {
        AppTestSupport.signIn("iniciante", "pw");
        Activity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        // The tutorial is built from the intent the main screen actually started, not a fresh one.
        Activity tutorial = Robolectric.buildActivity(MyTutorial.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        ViewGroup dots = tutorial.findViewById(R.id.page_indicator_container);
        assertEquals(4, dots.getChildCount());
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            // Idling runs the work the page change posted, so the dots are read after they are
            // updated.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dots.getChildAt(page).isEnabled());
            assertFalse(dots.getChildAt(page - 1).isEnabled());
        }
        assertEquals("Começar", MyProfileActivityTest.text(tutorial, R.id.btn_close));
        // Back on the last page, index 3, steps to the previous page, so the pager reads 2.
        tutorial.onBackPressed();
        assertEquals(2, pager.getCurrentItem());

        tutorial.findViewById(R.id.btn_close).performClick();
        assertTrue(tutorial.isFinishing());
        // This flag being true goes with the second main screen below starting nothing, which
        // getNextStartedActivity shows by returning null.
        assertTrue(tutorial.getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("tutorial_viewed", false));
        Activity again = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
