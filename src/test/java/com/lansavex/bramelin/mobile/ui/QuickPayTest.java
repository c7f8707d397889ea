package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Store;

/**
 * Quick pay: 快捷收款 on the home page; the merchant opens quick pay, collects from a payer's new credit card
 * (card details, SMS code) and the card is charged.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickPayTest extends MeCards {

    @Test
    public void collectsWithANewCard() throws Exception {
        Store.Card payer = creditCard(1000000);

        UIkjakAddBankCard addCard = collect(payer, "200");
        Jobs.type(addCard, R.id.kjsk_sk_name, payer.holder);
        Jobs.type(addCard, R.id.kjsk_addnewcard_uid, payer.idNo);
        Jobs.type(addCard, R.id.kjsk_sk_bank_num, payer.pan);
        // leaving the card number field looks its bank up
        Jobs.type(addCard, R.id.kjsk_sk_card_mounth, "12");
        Jobs.until(() -> assertEquals("招商银行", Jobs.text(addCard, R.id.kjsk_add_card_cardzl)));
        Jobs.type(addCard, R.id.kjsk_sk_card_year, "29");
        Jobs.type(addCard, R.id.kjsk_sk_card_uid_num, "123");
        Jobs.click(addCard, R.id.kjsk_addcard_btn);

        UIKjskAddCardPay pay = Jobs.next(UIKjskAddCardPay.class);
        Jobs.click(pay, R.id.kjsk_sk_third_get_simcode);
        Jobs.until(() -> assertEquals("发送验证码成功", ShadowToast.getTextOfLatestToast()));
        Jobs.type(pay, R.id.kjsk_sk_third_simcode, server.lastSms());
        Jobs.click(pay, R.id.kjsk_sk_third_btn);

        Jobs.next(UIKjskSuccess.class);
        assertEquals(1000000 - 20000, payer.balance);
    }

    @Test
    public void takesAnAmountWithCents() throws Exception {
        Store.Card payer = creditCard(1000000);

        UIkjakAddBankCard addCard = collect(payer, "200.05");
        assertEquals("200.05", addCard.getIntent().getStringExtra("amount"));
    }

    @Test
    public void aFurtherCardOfAKnownPayerGoesToPayWithTheCenturyOfItsYear() throws Exception {
        Store.Card payer = creditCard(1000000);
        MeJobs.signInToNavi();
        // the saved-cards screen's "add a card" opens this with the payer's name and ID
        UIkjakAddBankCard addCard = Jobs.start(UIkjakAddBankCard.class, new Intent().putExtra("flog", "AddNewCard")
                .putExtra("amount", "200").putExtra("payerName", payer.holder).putExtra("cerNo", payer.idNo)
                .putExtra("phoneNum", payer.phone));
        Jobs.type(addCard, R.id.kjsk_sk_bank_num, payer.pan);
        Jobs.type(addCard, R.id.kjsk_sk_card_mounth, "12");
        Jobs.until(() -> assertEquals("招商银行", Jobs.text(addCard, R.id.kjsk_add_card_cardzl)));
        Jobs.type(addCard, R.id.kjsk_sk_card_year, "29");
        Jobs.type(addCard, R.id.kjsk_sk_card_uid_num, "123");
        Jobs.click(addCard, R.id.kjsk_addcard_btn);

        // as a new payer's card goes
        assertEquals("2029", Jobs.next(UIKjskAddCardPay.class).getIntent().getStringExtra("expireYear"));
    }

    @Test
    public void aPullWhileMoreIsLoadingKeepsTheRecordsPagesInStep() throws Exception {
        for (int i = 1; i <= 10; i++) {
            server.store().record(MeJobs.CUSTOMER_NO, "FASTPAY", i * 100, "SUCCESS");
        }
        MeJobs.signInToNavi();
        UIKjskRecorder records = Jobs.start(UIKjskRecorder.class);
        ListView list = (ListView) records.findViewById(R.id.kjsk_sk_recorder_listview);
        Jobs.until(() -> assertEquals(10, Jobs.rows(list)));

        // more is asked for with the network gone, and the list pulled before that fails
        ConnectivityManager cm = (ConnectivityManager) records.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        records.onLoadMore();
        records.onRefresh();
        Jobs.until(() -> assertFalse(ReflectionHelpers.<Boolean>getField(records, "isSending")));
        // back online, the footer's "again"
        shadowOf(cm).setActiveNetworkInfo(up);
        records.onLoadMore();
        Jobs.until(() -> assertFalse(ReflectionHelpers.<Boolean>getField(records, "isSending")));

        // the ten records, none twice
        assertEquals(10, Jobs.rows(list));
    }

    /** Opens quick pay from the home page and collects the amount from the payer: the add-card screen that follows. */
    private UIkjakAddBankCard collect(Store.Card payer, String amount) throws Exception {
        UISubMain home = home();
        item(home, "A08");
        UIKjfkXY agreement = Jobs.next(UIKjfkXY.class);
        Jobs.click(agreement, R.id.kjsk_open_checkbox);
        Jobs.click(agreement, R.id.kjsk_open_ok);

        UIkjfkMain quickPay = Jobs.next(UIkjfkMain.class);
        Jobs.click(quickPay, R.id.kjsk_sk);
        UIkjskSK collect = Jobs.next(UIkjskSK.class);
        Jobs.type(collect, R.id.kjsk_sk_amount, amount);
        Jobs.type(collect, R.id.kjsk_sk_cellphones, payer.phone);
        Jobs.click(collect, R.id.kjsk_sk_ok);

        return Jobs.next(UIkjakAddBankCard.class);
    }
}
