package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.ty.TYSign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Wallet top-up by card (J6): 卡充 on the home page opens the wallet, 账户充值 takes the amount, the TY633 reads the
 * card, the card holder types the PIN and signs, and the server credits the merchant's wallet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTopUpTest extends MeCards {

    @Test
    public void topsUpTheWalletByCard() throws Exception {
        Store.Merchant merchant = server.store().merchant(MeJobs.CUSTOMER_NO);
        merchant.vasOpen = true;
        UISubMain home = home();
        bindAndInit(home);
        item(home, "A09");
        UIKcMain wallet = (UIKcMain) Jobs.next(3000);
        Jobs.click(wallet, R.id.kc_main_zh_set);
        UIKcAccount topUp = (UIKcAccount) Jobs.next(1000);
        Jobs.type(topUp, R.id.kc_amount, "200");
        Jobs.click(topUp, R.id.kc_acconut_btn);
        Jobs.next(2000);
        pin(); // TYKcTrading
        TYSign pad = (TYSign) Jobs.next(20000);
        sign(pad);
        UIKcSuccessOrFail result = (UIKcSuccessOrFail) Jobs.next(20000);
        assertEquals("succ", result.getIntent().getStringExtra("state"));
        assertEquals(20000, merchant.wallet);
    }
}
