package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

/**
 * Quick pay (J7): 快捷收款 on the home page; the merchant opens quick pay, collects from a payer's new credit card
 * (card details, SMS code) and the card is charged.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickPayTest extends MeCards {

    /** A credit card the payer holds (16 digits, as the app's credit-card check asks, of a bank the app knows). */
    private static final String CARD = "6225880000000019";

    @Test
    public void collectsWithANewCard() throws Exception {
        Map<String, String> bank = new HashMap<String, String>();
        bank.put("bankName", "招商银行");
        bank.put("bankCode", "CMB");
        bank.put("bin", "622588");
        server.store().banks.add(bank);
        Store.Card payer = new Store.Card();
        payer.pan = CARD;
        payer.kind = "CREDIT";
        payer.holder = "王五";
        payer.idNo = "110101199003031234";
        payer.phone = "13900000009";
        payer.balance = 1000000;
        server.store().cards.add(payer);

        UISubMain home = home();
        item(home, "A08");
        UIKjfkXY agreement = (UIKjfkXY) Jobs.next(2000);
        Jobs.click(agreement, R.id.kjsk_open_checkbox);
        Jobs.click(agreement, R.id.kjsk_open_ok);

        UIkjfkMain quickPay = (UIkjfkMain) Jobs.next(2000);
        Jobs.click(quickPay, R.id.kjsk_sk);
        UIkjskSK collect = (UIkjskSK) Jobs.next(1000);
        Jobs.type(collect, R.id.kjsk_sk_amount, "200");
        Jobs.type(collect, R.id.kjsk_sk_cellphones, payer.phone);
        Jobs.click(collect, R.id.kjsk_sk_ok);

        UIkjakAddBankCard addCard = (UIkjakAddBankCard) Jobs.next(2000);
        Jobs.type(addCard, R.id.kjsk_sk_name, payer.holder);
        Jobs.type(addCard, R.id.kjsk_addnewcard_uid, payer.idNo);
        Jobs.type(addCard, R.id.kjsk_sk_bank_num, CARD);
        Jobs.type(addCard, R.id.kjsk_sk_card_mounth, "12");
        Jobs.run(1000);
        Jobs.type(addCard, R.id.kjsk_sk_card_year, "29");
        Jobs.type(addCard, R.id.kjsk_sk_card_uid_num, "123");
        Jobs.click(addCard, R.id.kjsk_addcard_btn);

        UIKjskAddCardPay pay = (UIKjskAddCardPay) Jobs.next(1000);
        Jobs.click(pay, R.id.kjsk_sk_third_get_simcode);
        Jobs.run(1000);
        Jobs.type(pay, R.id.kjsk_sk_third_simcode, server.lastSms());
        Jobs.click(pay, R.id.kjsk_sk_third_btn);

        assertEquals(UIKjskSuccess.class, Jobs.next(2000).getClass());
        assertEquals(1000000 - 20000, payer.balance);
    }
}
