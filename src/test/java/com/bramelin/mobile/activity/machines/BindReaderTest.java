package com.bramelin.mobile.activity.machines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.ui.UINavi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Bind a reader. From the reader models list the merchant picks the MF60, the search finds the stand-in, a tap
 * opens it, reads its SN and binds it on the server, the reader is initialised and the bound list opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BindReaderTest extends CardJobs {

    @Test
    public void bindsTheMf60TheSearchFinds() throws Exception {
        assertEquals(UINavi.class.getName(), login().getComponent().getClassName());
        assertEquals(UIBindList.class.getName(), bindReader(10).getComponent().getClassName());
        assertEquals("MF60", AppContext.choseDevice);
        assertEquals(AppContext.getCustomerNo(), server.store().device("CR202400000001").customerNo);
        assertEquals(server.store().device("CR202400000001").terminalCode, AppContext.getTerminalCode());
        assertTrue(AppContext.isInitSuccess());
    }
}
