package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

/**
 * Phone top-up paid from the wallet: from the wallet's home the merchant tops up a phone with 50 yuan of
 * credit; the server takes its price (49.75) from the wallet.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletPhoneTopUpTest extends CardJobs {

    @Test
    public void topsUpAPhoneFromTheWallet() throws Exception {
        Store.Merchant merchant = server.store().merchant("8880000001");
        merchant.vasOpen = true;
        merchant.wallet = 10000;
        login();
        UISubMain home = homePage();
        home.execLocalMethod("A09", null);
        UIKcMain wallet = start(UIKcMain.class, nextActivity(home));
        waitFor(() -> "100.00".equals(text(wallet, R.id.kc_main_money)));

        click(wallet, R.id.kc_main_sjcz);
        UIKcRechargePhone phone = start(UIKcRechargePhone.class, nextActivity(wallet));
        type(phone, R.id.kc_cz_phonenum, "13900000009");
        waitFor(() -> "49.75".equals(text(phone, R.id.kc_recharge_phone_truemoney)));
        click(phone, R.id.kc_recharge_phone_btn);

        Intent result = nextActivity(phone);
        assertEquals(UIKcSuccessOrFail.class.getName(), result.getComponent().getClassName());
        assertEquals("succ", result.getStringExtra("state"));
        assertEquals(5025, merchant.wallet);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
