package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Server;
import stubs.server.Store;

/**
 * Job 33: quick pay with no reader. The merchant opens quick pay, collects 200 yuan from a payer whose phone has no
 * saved card: he enters the payer's credit card, the payer reads him the SMS code, and the card is charged.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickPayTest {

    /** A credit card the payer holds (16 digits, as the app's credit-card check asks, of a bank the app knows). */
    private static final String CARD = "6225880000000019";

    private Server server;
    private Store.Card card;

    @Before
    public void setUp() throws Exception {
        server = Jobs.startServer();
        Map<String, String> bank = new HashMap<String, String>();
        bank.put("bankName", "招商银行");
        bank.put("bankCode", "CMB");
        bank.put("bin", "622588");
        server.store().banks.add(bank);
        card = new Store.Card();
        card.pan = CARD;
        card.kind = "CREDIT";
        card.holder = "王五";
        card.idNo = "110101199003031234";
        card.phone = "13900000009";
        card.balance = 1000000;
        server.store().cards.add(card);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void collectsWithANewCard() throws Exception {
        UISubMain home = Jobs.tab(Jobs.signInToNavi(), R.id.pay_card_ll, UISubMain.class);
        home.execLocalMethod("A08", null);
        UIKjfkXY agreement = (UIKjfkXY) Jobs.next(2000);
        Jobs.click(agreement, R.id.kjsk_open_checkbox);
        Jobs.click(agreement, R.id.kjsk_open_ok);

        UIkjfkMain quickPay = (UIkjfkMain) Jobs.next(2000);
        Jobs.click(quickPay, R.id.kjsk_sk);
        UIkjskSK collect = (UIkjskSK) Jobs.next(1000);
        Jobs.type(collect, R.id.kjsk_sk_amount, "200");
        Jobs.type(collect, R.id.kjsk_sk_cellphones, card.phone);
        Jobs.click(collect, R.id.kjsk_sk_ok);

        UIkjakAddBankCard addCard = (UIkjakAddBankCard) Jobs.next(2000);
        Jobs.type(addCard, R.id.kjsk_sk_name, card.holder);
        Jobs.type(addCard, R.id.kjsk_addnewcard_uid, card.idNo);
        Jobs.type(addCard, R.id.kjsk_sk_bank_num, CARD);
        Jobs.type(addCard, R.id.kjsk_sk_card_mounth, "12");
        Jobs.run(1000);
        assertEquals("招商银行", Jobs.text(addCard, R.id.kjsk_add_card_cardzl));
        Jobs.type(addCard, R.id.kjsk_sk_card_year, "29");
        Jobs.type(addCard, R.id.kjsk_sk_card_uid_num, "123");
        Jobs.click(addCard, R.id.kjsk_addcard_btn);

        UIKjskAddCardPay pay = (UIKjskAddCardPay) Jobs.next(1000);
        Jobs.click(pay, R.id.kjsk_sk_third_get_simcode);
        Jobs.run(1000);
        Jobs.type(pay, R.id.kjsk_sk_third_simcode, server.lastSms());
        Jobs.click(pay, R.id.kjsk_sk_third_btn);

        assertEquals(UIKjskSuccess.class, Jobs.next(2000).getClass());
        assertEquals(1000000 - 20000, card.balance);
    }
}
