package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.QuestionVO;

/**
 * Online service FAQ (merchant menu): UIDroider lists the server's questions.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqTest extends Jobs {

    @Test
    public void questionsAreListed() throws Exception {
        UIDroider faq = MeJobs.openMenu(MeJobs.merchantTab(), 4, UIDroider.class);
        ListView list = (ListView) faq.findViewById(R.id.droider_listview);
        until(() -> assertEquals("如何绑定机具？", ((QuestionVO) list.getItemAtPosition(1)).question));
    }
}
