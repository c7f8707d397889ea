package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UILogin;
import com.lansavex.bramelin.mobile.ui.common.ChoseDevice;
import com.lansavex.bramelin.mobile.ui.common.IshuaFunc;

/**
 * Sign-in of the merchant edition: an operator whose merchant's MCC does not start with "999" signs in on the main
 * edition's UILogin and lands on MeUINavi with the session stored.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantSignInTest extends Jobs {

    @Test
    public void merchantOperatorLandsOnMeUINavi() throws Exception {
        UILogin login = signIn(MeJobs.PHONE, MeJobs.PASSWORD);
        next(MeUINavi.class);
        assertTrue(login.isFinishing());
        assertTrue(AppContext.isLoginStatus());
        assertEquals("8880000002", AppContext.getCustomerNo());
        assertEquals("5812", AppContext.getMCC());
    }

    @Test
    public void offersEachBoundReaderToSwitchTo() throws Exception {
        server.store().device("CR202400000001").customerNo = MeJobs.CUSTOMER_NO;
        server.store().device("C821202400001").customerNo = MeJobs.CUSTOMER_NO;
        signIn(MeJobs.PHONE, MeJobs.PASSWORD);
        next(MeUINavi.class);
        IshuaFunc func = start(IshuaFunc.class);
        ListView list = (ListView) func.findViewById(R.id.list1);
        int last = list.getCount() - 1; // 切换POS
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        ChoseDevice chose = next(ChoseDevice.class);
        assertArrayEquals(new CharSequence[] { "M35", "C821" }, chose.getIntent().getCharSequenceArrayExtra(
                "deviceTypes"));
    }
}
