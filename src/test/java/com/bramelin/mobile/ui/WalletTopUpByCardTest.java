package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.ty.TYKcTrading;
import com.bramelin.mobile.ui.ty.TYSign;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * The wallet topped up by card (71): from the wallet's home the merchant tops up 100.00, the TY633 reads the
 * card, the holder types the PIN and signs; the card pays and the wallet holds the amount less the fee.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTopUpByCardTest extends CardJobs {

    @Test
    public void topsUpTheWalletByCard() throws Exception {
        card.setProperty("card.kind", "MAG");
        Store.Merchant merchant = server.store().merchant("8880000001");
        merchant.vasOpen = true;
        login();
        bindReader(0);

        UIKcMain wallet = start(UIKcMain.class, new Intent());
        click(wallet, R.id.kc_main_zh_set);
        UIKcAccount topUp = start(UIKcAccount.class, nextActivity(wallet));
        type(topUp, R.id.kc_amount, "100.00");
        // the amount credited (less the fee of 0.5 %), as the screen shows it
        assertEquals("99.50 ", ((TextView) topUp.findViewById(R.id.kc_dzje)).getText().toString());
        click(topUp, R.id.kc_acconut_btn);
        Intent next = nextActivity(topUp);
        assertEquals(TYSwipAndPIN.class.getName(), next.getComponent().getClassName());
        Activity reader = start(TYSwipAndPIN.class, next);
        enterPin(card.getProperty("card.pin"));
        next = nextActivity(reader);
        assertEquals(TYKcTrading.class.getName(), next.getComponent().getClassName());
        next = nextActivity(start(TYKcTrading.class, next));
        assertEquals(TYSign.class.getName(), next.getComponent().getClassName());
        Activity pad = start(TYSign.class, next);
        sign(pad);
        next = nextActivity(pad);
        assertEquals(UIKcSuccessOrFail.class.getName(), next.getComponent().getClassName());
        assertEquals("succ", next.getStringExtra("state"));

        Store.Order paid = server.store().ordersOf("8880000001", "KC").get(0);
        assertEquals(10000, paid.amount);
        assertEquals(50, paid.fee);
        assertEquals("SUCCESS", paid.status);
        assertEquals(9950, merchant.wallet);
    }
}
