package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.ty.TYSign;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Card authentication: 我的T0额度 on the merchant tab; the merchant pays 10.00 with the holder's credit card on
 * the TY633 (PIN, signature), then confirms the holder's phone with the SMS code; the server raises the limit and
 * the app shows the result for the card's kind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardAuthenticationTest extends MeCards {

    private static final String CREDIT_CARD = "6258880000000019";

    /** The screen's request has answered: its progress dialog is closed. */
    private final Callable<Boolean> answered = new Callable<Boolean>() {
        public Boolean call() {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing();
        }
    };

    /** Authenticates the card read as the kind given; returns the result screen. */
    private Activity authenticate(String kind) throws Exception {
        card.setProperty("card.kind", kind);
        card.setProperty("card.pan", CREDIT_CARD);
        UISubMain home = home();
        bindAndInit(home);
        UISubMerchant merchant = Jobs.start(UISubMerchant.class);
        UIRziShuaNoLimit start = (UIRziShuaNoLimit) MeJobs.openMenu(merchant, 113);
        waitFor(answered); // the product's terms
        Jobs.click(start, R.id.btn_start_rz);
        UIRzSwipCardOne swipe = (UIRzSwipCardOne) Jobs.next();
        Jobs.click(swipe, R.id.btn_start_swip);
        RzScreen amount = (RzScreen) Jobs.next();
        keyIn(amount, "10");
        Jobs.click(amount, R.id.ok);
        Jobs.next();
        pin();
        Activity sign = Jobs.next();
        assertEquals(TYSign.class, sign.getClass());
        sign(sign);
        final UIRzInfoActivity info = (UIRzInfoActivity) Jobs.next();
        waitFor(answered); // the card holder's data
        Jobs.type(info, R.id.phone_num, "13800000001");
        waitFor(answered); // the number is checked (no virtual operator) before the code is asked for
        Jobs.click(info, R.id.re_veri_code);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return info.getString(R.string.fu_veri_code_succ_tip).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Jobs.type(info, R.id.yanzheng_num, server.lastSms());
        Jobs.click(info, R.id.rl_rz_next);
        return Jobs.next();
    }

    /** Two quick taps on the big reader's start ask the server once and open its next screen once. */
    @Test
    public void bigReaderStartTappedTwiceOpensOneScreen() throws Exception {
        server.store().merchant(MeJobs.CUSTOMER_NO).creditProcess = "00";
        MeJobs.signInToNavi();
        UIRzSwipCardOne swipe = Jobs.start(UIRzSwipCardOne.class, new Intent(RuntimeEnvironment.getApplication(),
                UIRzSwipCardOne.class).putExtra("posType", "BIG"));
        // the second tap comes before the server answers the first
        swipe.findViewById(R.id.btn_start_swip).performClick();
        Jobs.click(swipe, R.id.btn_start_swip);
        Jobs.next(UIRzBigPosNoLimit.class);
        Jobs.run(1000);
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            assertNotEquals(UIRzBigPosNoLimit.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void magstripe() throws Exception {
        assertEquals(UIRzIShuaResultIsProduct.class, authenticate("MAG").getClass());
        assertEquals("02", server.store().merchant(MeJobs.CUSTOMER_NO).creditProcess);
    }

    /** The chip proves the chip only: the swipe screens hand the card's kind on to the holder's details. */
    @Test
    public void chip() throws Exception {
        assertEquals(UIRzLimitICSuccResult.class, authenticate("IC").getClass());
        assertEquals("05", server.store().merchant(MeJobs.CUSTOMER_NO).creditProcess);
    }
}
