package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramelin.mobile.AppContext;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reader setup (J14): from the home page's 其他功能 the merchant binds the TY633 the search finds (its SN is bound to
 * the merchant on the server) and initialises it (master key, sign-in keys, batch and trace).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSetupTest extends MeCards {

    @Test
    public void bindsAndInitialisesTheReaderTheSearchFinds() throws Exception {
        bindAndInit(home());
        assertEquals(MeJobs.CUSTOMER_NO, server.store().device("CR202400000001").customerNo);
        assertEquals(MeDevizeType.TY, AppContext.getMeCurrDevizeType());
        assertEquals("CR202400000001", AppContext.getSn());
        assertTrue(AppContext.isInitSuccess());
    }
}
