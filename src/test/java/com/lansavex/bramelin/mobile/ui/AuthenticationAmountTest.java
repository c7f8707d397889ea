package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The amount keypad of the card authentication (RzScreen): an amount typed with its decimal point, then left, does not
 * carry the point into the next amount typed there (12.34 stays 12.34, not 0.34); delete takes back the last key
 * typed; OK without an amount leaves the keypad open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AuthenticationAmountTest extends MeCards {

    @Test
    public void secondAmountKeepsItsWholePart() throws Exception {
        // the card authentication is offered to a merchant with a reader bound
        server.store().device("CR202400000001").customerNo = MeJobs.CUSTOMER_NO;
        home();
        UISubMerchant merchant = Jobs.start(UISubMerchant.class);
        UIRziShuaNoLimit start = (UIRziShuaNoLimit) MeJobs.openMenu(merchant, 113);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d == null || !d.isShowing();
            }
        }); // the product's terms
        Jobs.click(start, R.id.btn_start_rz);
        UIRzSwipCardOne swipe = (UIRzSwipCardOne) Jobs.next();
        Jobs.click(swipe, R.id.btn_start_swip);
        RzScreen first = (RzScreen) Jobs.next();
        keyIn(first, "1.5");
        Jobs.click(first, R.id.main_head_back);
        Jobs.click(swipe, R.id.btn_start_swip);
        RzScreen second = (RzScreen) Jobs.next();
        keyIn(second, "12.34");
        assertEquals("12.34", Jobs.text(second, R.id.result));
    }

    @Test
    public void deleteRemovesTheTypedDecimalZero() throws Exception {
        RzScreen amount = Jobs.start(RzScreen.class);
        keyIn(amount, "12.0");
        Jobs.click(amount, R.id.btDelete);
        assertEquals("12.00", Jobs.text(amount, R.id.result));
        keyIn(amount, "3");
        assertEquals("123.00", Jobs.text(amount, R.id.result));
    }

    @Test
    public void okWithoutAnAmountKeepsTheKeypadOpen() throws Exception {
        RzScreen amount = Jobs.start(RzScreen.class);
        Jobs.click(amount, R.id.ok);
        assertFalse(amount.isFinishing());
        assertEquals(amount.getString(R.string.consume_amount_hint), ShadowToast.getTextOfLatestToast());
    }
}
