package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramelin.mobile.AppContext;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Reader setup: from the home page's 其他功能 the merchant binds the TY633 the search finds (the screen tells that it
 * read the SN, which is bound to the merchant on the server, and that the bind succeeded) and initialises it (master
 * key, sign-in keys, batch and trace).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSetupTest extends MeCards {

    @Test
    public void bindsAndInitialisesTheReaderTheSearchFinds() throws Exception {
        bindAndInit(home());
        assertEquals(MeJobs.CUSTOMER_NO, server.store().device("CR202400000001").customerNo);
        assertEquals(MeDevizeType.TY, AppContext.getMeCurrDevizeType());
        assertEquals("CR202400000001", AppContext.getSn());
        assertTrue(ShadowToast.showedToast("已读取刷卡器序列号"));
        assertTrue(ShadowToast.showedToast("刷卡器绑定成功"));
        assertTrue(AppContext.isInitSuccess());
    }
}
