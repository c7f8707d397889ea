package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.Store;

/**
 * Card-to-card transfer (81). From the application tab the merchant enters the receiver's card, its bank is
 * looked up, he enters the receiver's name and 100.00, the payer's card is read on the TY633 and its PIN typed, the
 * payer's name and ID are entered and the money moves; the transfer records list it as done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class TransferTest extends CardJobs {

    private static final String RECEIVER = "6212340000000000026";

    @Test
    public void movesMoneyToAnotherCard() throws Exception {
        card.setProperty("card.kind", "MAG");
        login();
        bindReader(0);
        Store.Card payer = server.store().card(card.getProperty("card.pan"));
        Store.Card receiver = server.store().card(RECEIVER);
        long payerBefore = payer.balance, receiverBefore = receiver.balance;

        UIApplication apps = applications();
        click(apps, R.id.iv_card_trans);
        UIImportCodeActivity enter = start(UIImportCodeActivity.class, nextActivity(apps));
        type(enter, R.id.et_code_num, RECEIVER);
        // the number's own lookup of past receivers answers (none) before the merchant taps on
        View history = enter.findViewById(R.id.fl_listview);
        waitFor(() -> history.getVisibility() == View.GONE);
        click(enter, R.id.impart_next);
        Intent next = nextActivity(enter);
        assertEquals("测试银行", next.getStringExtra("receiverBankName"));
        UIMoneyActivity money = start(UIMoneyActivity.class, next);
        type(money, R.id.et_impart_name, receiver.holder);
        type(money, R.id.et_turn_money, "100.00");
        click(money, R.id.impart_next);

        next = nextActivity(money);
        assertEquals(TYSwipAndPIN.class.getName(), next.getComponent().getClassName());
        Activity reader = start(TYSwipAndPIN.class, next);
        enterPin(card.getProperty("card.pin"));
        UIPayerActivity payerScreen = start(UIPayerActivity.class, nextActivity(reader));
        type(payerScreen, R.id.et_impoart_name, payer.holder);
        type(payerScreen, R.id.papers_code, payer.idNo);
        click(payerScreen, R.id.ly_impart_next);

        assertEquals(UIKKsuccess.class.getName(), nextActivity(payerScreen).getComponent().getClassName());
        assertEquals(receiverBefore + 10000, receiver.balance);
        assertEquals(payerBefore - 10000 - server.store().recordsOf("8880000001", "TRANSFER").get(0).fee,
                payer.balance);

        // the transfer records (转账记录) list it as done
        click(apps, R.id.iv_card_trans);
        UIImportCodeActivity again = start(UIImportCodeActivity.class, nextActivity(apps));
        click(again, R.id.main_head_right_text);
        UIHistoryActivity records = start(UIHistoryActivity.class, nextActivity(again));
        waitFor(() -> {
            layout(records);
            TextView result = (TextView) records.findViewById(R.id.suc_ok);
            return result != null && "成功".contentEquals(result.getText());
        });
    }
}
