package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Store;

/**
 * Quick pay with no reader. The merchant opens quick pay, collects 200 yuan from a payer whose phone has no
 * saved card: he enters the payer's credit card, the payer reads him the SMS code, and the card is charged.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickPayTest extends CardJobs {

    @Test
    public void collectsWithANewCard() throws Exception {
        Store.Card payer = creditCard(1000000);
        UIkjakAddBankCard addCard = cardLookedUp(payer);
        type(addCard, R.id.kjsk_sk_card_year, "29");
        type(addCard, R.id.kjsk_sk_card_uid_num, "123");
        click(addCard, R.id.kjsk_addcard_btn);

        UIKjskAddCardPay pay = start(UIKjskAddCardPay.class, nextActivity(addCard));
        click(pay, R.id.kjsk_sk_third_get_simcode);
        // the order is placed and the payer gets the code
        waitFor(() -> "发送验证码成功".equals(ShadowToast.getTextOfLatestToast()));
        type(pay, R.id.kjsk_sk_third_simcode, server.lastSms());
        click(pay, R.id.kjsk_sk_third_btn);

        assertEquals(UIKjskSuccess.class.getName(), nextActivity(pay).getComponent().getClassName());
        assertEquals(1000000 - 20000, payer.balance);
    }

    @Test
    public void aSecondTapOnPayMakesNoSecondPayment() throws Exception {
        Store.Card payer = creditCard(1000000);
        login();
        UIKjskAddCardPay pay = start(UIKjskAddCardPay.class, new Intent().putExtra("amount", "200")
                .putExtra("payerName", payer.holder).putExtra("cerNo", payer.idNo).putExtra("phoneNum", payer.phone)
                .putExtra("bankCardNo", payer.pan).putExtra("bankTpe", "CMB").putExtra("expireYear", "29")
                .putExtra("expireMonth", "12").putExtra("CVN2", "123"));
        click(pay, R.id.kjsk_sk_third_get_simcode);
        waitFor(() -> "发送验证码成功".equals(ShadowToast.getTextOfLatestToast()));
        type(pay, R.id.kjsk_sk_third_simcode, server.lastSms());
        // the second tap comes before the first payment has answered
        pay.findViewById(R.id.kjsk_sk_third_btn).performClick();
        pay.findViewById(R.id.kjsk_sk_third_btn).performClick();

        assertEquals(UIKjskSuccess.class.getName(), nextActivity(pay).getComponent().getClassName());
        Thread.sleep(1000);
        advance(10);
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertEquals(1000000 - 20000, payer.balance);
    }

    @Test
    public void aCardNumberRetypedWrongIsNotTakenWithTheEarlierBank() throws Exception {
        Store.Card payer = creditCard(1000000);
        UIkjakAddBankCard addCard = cardLookedUp(payer);
        // the last digit mistyped: the number fails its check digit
        type(addCard, R.id.kjsk_sk_bank_num, payer.pan.substring(0, 15) + "8");
        type(addCard, R.id.kjsk_sk_card_year, "29");
        type(addCard, R.id.kjsk_sk_card_uid_num, "123");
        click(addCard, R.id.kjsk_addcard_btn);

        assertNull(shadowOf(addCard).getNextStartedActivity());
        assertEquals("银行卡卡号有误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFurtherCardOfAKnownPayerGoesToPayWithTheCenturyOfItsYear() throws Exception {
        Store.Card payer = creditCard(1000000);
        login();
        // the saved-cards screen's "add a card" opens this with the payer's name and ID
        UIkjakAddBankCard addCard = start(UIkjakAddBankCard.class, new Intent().putExtra("flog", "AddNewCard")
                .putExtra("amount", "200").putExtra("payerName", payer.holder).putExtra("cerNo", payer.idNo)
                .putExtra("phoneNum", payer.phone));
        type(addCard, R.id.kjsk_sk_bank_num, payer.pan);
        type(addCard, R.id.kjsk_sk_card_mounth, "12");
        waitFor(() -> "招商银行".equals(((TextView) addCard.findViewById(R.id.kjsk_add_card_cardzl)).getText().toString()));
        type(addCard, R.id.kjsk_sk_card_year, "29");
        type(addCard, R.id.kjsk_sk_card_uid_num, "123");
        click(addCard, R.id.kjsk_addcard_btn);

        // as a new payer's card goes
        assertEquals("2029", nextActivity(addCard).getStringExtra("expireYear"));
    }

    @Test
    public void aPullWhileMoreIsLoadingKeepsTheRecordsPagesInStep() throws Exception {
        for (int i = 1; i <= 10; i++) {
            server.store().record("8880000001", "FASTPAY", i * 100, "SUCCESS");
        }
        login();
        UIKjskRecorder records = start(UIKjskRecorder.class, new Intent());
        ListView list = (ListView) records.findViewById(R.id.kjsk_sk_recorder_listview);
        waitFor(() -> Jobs.rows(list) == 10);

        // more is asked for with the network gone, and the list pulled before that fails
        ConnectivityManager cm = (ConnectivityManager) records.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        records.onLoadMore();
        records.onRefresh();
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(records, "isSending"));
        // back online, the footer's "again"
        shadowOf(cm).setActiveNetworkInfo(up);
        records.onLoadMore();
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(records, "isSending"));

        // the ten records, none twice
        assertEquals(10, Jobs.rows(list));
    }

    /**
     * Signs in, opens quick pay from the home page, collects 200 yuan from the payer's phone and enters his name, ID,
     * card number and expiry month on the new-card screen, whose bank the card number's lookup has filled in.
     */
    private UIkjakAddBankCard cardLookedUp(Store.Card payer) throws Exception {
        login();
        UISubMain home = homePage();
        home.execLocalMethod("A08", null);
        UIKjfkXY agreement = start(UIKjfkXY.class, nextActivity(home));
        click(agreement, R.id.kjsk_open_checkbox);
        click(agreement, R.id.kjsk_open_ok);

        UIkjfkMain quickPay = start(UIkjfkMain.class, nextActivity(agreement));
        click(quickPay, R.id.kjsk_sk);
        UIkjskSK collect = start(UIkjskSK.class, nextActivity(quickPay));
        type(collect, R.id.kjsk_sk_amount, "200");
        type(collect, R.id.kjsk_sk_cellphones, payer.phone);
        click(collect, R.id.kjsk_sk_ok);

        UIkjakAddBankCard addCard = start(UIkjakAddBankCard.class, nextActivity(collect));
        type(addCard, R.id.kjsk_sk_name, payer.holder);
        type(addCard, R.id.kjsk_addnewcard_uid, payer.idNo);
        type(addCard, R.id.kjsk_sk_bank_num, payer.pan);
        // leaving the card number field looks its bank up
        type(addCard, R.id.kjsk_sk_card_mounth, "12");
        waitFor(() -> "招商银行".equals(((TextView) addCard.findViewById(R.id.kjsk_add_card_cardzl)).getText().toString()));
        return addCard;
    }
}
