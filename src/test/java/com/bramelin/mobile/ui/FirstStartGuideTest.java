package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

/**
 * First start: the splash leads to the guide; its start button shows only on the last page and opens the
 * sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartGuideTest {

    @Test
    public void splashLeadsThroughTheGuideToSignIn() throws Exception {
        UIAppStart splash = Jobs.start(UIAppStart.class);
        Jobs.run(1600);
        assertTrue(splash.isFinishing());
        UIIntroduction guide = Jobs.next(UIIntroduction.class);

        View start = guide.findViewById(R.id.tv_guide_start);
        assertEquals(View.GONE, start.getVisibility());
        ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Jobs.run(100);
        assertEquals(View.VISIBLE, start.getVisibility());

        Jobs.click(guide, R.id.tv_guide_start);
        assertTrue(guide.isFinishing());
        Jobs.next(UILogin.class);
    }
}
