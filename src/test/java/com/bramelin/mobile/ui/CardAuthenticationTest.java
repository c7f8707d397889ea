package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.ty.TYSign;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.ui.ty.TYTrading;
import com.bramelin.mobile.ui.setting.UIMyRights;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;

/**
 * Raise the T+0 limit by card authentication (92). From his rights page the merchant starts the
 * authentication, swipes his own credit card on the TY633 for a small amount, signs, confirms the holder's data with
 * the SMS code sent to the card's phone, and reaches the result screen with the raised limit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardAuthenticationTest extends CardJobs {

    @Test
    public void swipesTheCreditCardUpToTheResult() throws Exception {
        Store.Card credit = null;
        for (Store.Card c : server.store().cards) {
            if ("CREDIT".equals(c.kind)) {
                credit = c;
            }
        }
        card.setProperty("card.kind", "MAG");
        card.setProperty("card.pan", credit.pan);
        // the credit line the swipe draws on
        credit.balance = 100000;
        Store.Merchant merchant = server.store().merchant("8880000001");
        long limit = merchant.singleLimit;
        login();
        bindReader(0);

        UIMyRights rights = start(UIMyRights.class, new Intent());
        waitFor(() -> rights.findViewById(R.id.tv_credit_auth).hasOnClickListeners());
        click(rights, R.id.tv_credit_auth);
        UIRziShuaNoLimit intro = start(UIRziShuaNoLimit.class, nextActivity(rights));
        waitFor(() -> intro.findViewById(R.id.btn_start_rz).hasOnClickListeners());
        click(intro, R.id.btn_start_rz);
        UIRzSwipCardOne swipeFirst = start(UIRzSwipCardOne.class, nextActivity(intro));
        click(swipeFirst, R.id.btn_start_swip);
        Intent next = nextActivity(swipeFirst);
        assertEquals(ConsumeScreen.class.getName(), next.getComponent().getClassName());
        ConsumeScreen amount = start(ConsumeScreen.class, next);
        // the amount screen first loads the merchant's fee
        dialogClosed();
        type(amount, R.id.et_input_swip_acc, "1.00");
        click(amount, R.id.bt_go_swip);
        next = nextActivity(amount);
        assertEquals(TYSwipAndPIN.class.getName(), next.getComponent().getClassName());
        Activity reader = start(TYSwipAndPIN.class, next);
        enterPin(card.getProperty("card.pin"));
        next = nextActivity(reader);
        assertEquals(TYTrading.class.getName(), next.getComponent().getClassName());
        next = nextActivity(start(TYTrading.class, next));
        assertEquals(TYSign.class.getName(), next.getComponent().getClassName());
        Activity pad = start(TYSign.class, next);
        sign(pad);

        UIRzInfoActivity info = start(UIRzInfoActivity.class, nextActivity(pad));
        type(info, R.id.phone_num, credit.phone);
        // the number is checked (no virtual operator) before the code is asked for
        dialogClosed();
        click(info, R.id.re_veri_code);
        waitFor(() -> info.getString(R.string.fu_veri_code_succ_tip).equals(ShadowToast.getTextOfLatestToast()));
        type(info, R.id.yanzheng_num, server.lastSms());
        click(info, R.id.rl_rz_next);

        assertEquals(UIRzIShuaResultIsProduct.class.getName(), nextActivity(info).getComponent().getClassName());
        assertEquals("02", merchant.creditProcess);
        assertEquals(limit * 4, merchant.singleLimit);
        // the merchant's rights now open on the senior tier
        UIMyRights senior = start(UIMyRights.class, new Intent());
        waitFor(() -> ((ViewPager) senior.findViewById(R.id.vp_type_page)).getCurrentItem() == 1);
    }
}
