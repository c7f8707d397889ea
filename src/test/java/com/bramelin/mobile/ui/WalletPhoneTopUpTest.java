package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;
import stubs.server.Store;

/**
 * Job 32, phone top-up paid from the wallet: from the wallet's home the merchant tops up a phone with 50 yuan of
 * credit; the server takes its price (49.75) from the wallet.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletPhoneTopUpTest {

    private Server server;
    private Store.Merchant merchant;

    @Before
    public void setUp() throws Exception {
        server = Jobs.startServer();
        merchant = server.store().merchant("8880000001");
        merchant.vasOpen = true;
        merchant.wallet = 10000;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void topsUpAPhoneFromTheWallet() throws Exception {
        UISubMain home = Jobs.tab(Jobs.signInToNavi(), R.id.pay_card_ll, UISubMain.class);
        home.execLocalMethod("A09", null);
        UIKcMain wallet = (UIKcMain) Jobs.next(2000);
        Jobs.run(1000);
        assertEquals("100.00", Jobs.text(wallet, R.id.kc_main_money));

        Jobs.click(wallet, R.id.kc_main_sjcz);
        UIKcRechargePhone phone = (UIKcRechargePhone) Jobs.next(1000);
        Jobs.type(phone, R.id.kc_cz_phonenum, "13900000009");
        Jobs.run(1000);
        assertEquals("49.75", Jobs.text(phone, R.id.kc_recharge_phone_truemoney));
        Jobs.click(phone, R.id.kc_recharge_phone_btn);

        UIKcSuccessOrFail result = (UIKcSuccessOrFail) Jobs.next(2000);
        assertEquals("succ", result.getIntent().getStringExtra("state"));
        assertEquals(5025, merchant.wallet);
    }
}
