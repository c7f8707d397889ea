package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;

/**
 * The checks the value-added jobs rest on: what the screens refuse before they ask the server, and how a refusal of
 * the server ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ValueAddedRulesTest extends CardJobs {

    @Test
    public void walletDoesNotPayAPriceAboveItsBalance() throws Exception {
        Store.Merchant merchant = server.store().merchant("8880000001");
        merchant.vasOpen = true;
        merchant.wallet = 1000;
        login();
        UIKcRechargePhone phone = start(UIKcRechargePhone.class, new Intent().putExtra("balance", 10.00));
        type(phone, R.id.kc_cz_phonenum, "13900000009");
        waitFor(() -> "49.75".equals(((TextView) phone.findViewById(R.id.kc_recharge_phone_truemoney)).getText() .toString()));
        click(phone, R.id.kc_recharge_phone_btn);
        assertEquals(phone.getString(R.string.kjsk_check_money_err), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(phone).getNextStartedActivity());
        assertEquals(1000, merchant.wallet);
    }

    @Test
    public void transferAmountLiesAbove2AndUpTo20000() throws Exception {
        UIMoneyActivity money = start(UIMoneyActivity.class, new Intent().putExtra("code_num", "6212340000000000026")
                .putExtra("receiverBankName", "测试银行"));
        type(money, R.id.et_impart_name, "李四");
        type(money, R.id.et_turn_money, "2");
        click(money, R.id.impart_next);
        assertEquals("转账金额必须大于2元", ShadowToast.getTextOfLatestToast());
        type(money, R.id.et_turn_money, "20000.01");
        click(money, R.id.impart_next);
        assertEquals("单笔转账金额不能超过20000元", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(money).getNextStartedActivity());
    }

    @Test
    public void savingsRollInIsBoundByTheAvailableCash() throws Exception {
        UIHqbRollIn rollIn = start(UIHqbRollIn.class, new Intent().putExtra("totalAmount", "50.00")
                .putExtra("earningsTime", "2026-12-17"));
        type(rollIn, R.id.hqb_rollin_amount, "60");
        click(rollIn, R.id.hqb_rollin_btn);
        assertEquals(rollIn.getString(R.string.hqb_money_text2), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(rollIn).getNextStartedActivity());
    }

    @Test
    public void quickPayWithAWrongCodeEndsOnTheFailure() throws Exception {
        login();
        Store.Card payer = server.store().card("6212340000000000018");
        UIKjskAddCardPay pay = start(UIKjskAddCardPay.class, new Intent().putExtra("phoneNum", payer.phone)
                .putExtra("cerNo", payer.idNo).putExtra("amount", "10").putExtra("payerName", payer.holder)
                .putExtra("bankCardNo", payer.pan).putExtra("bankTpe", "ICBC").putExtra("CVN2", "123")
                .putExtra("expireYear", "2029").putExtra("expireMonth", "12"));
        click(pay, R.id.kjsk_sk_third_get_simcode);
        waitFor(() -> "发送验证码成功".equals(ShadowToast.getTextOfLatestToast()));
        type(pay, R.id.kjsk_sk_third_simcode, "000000".equals(server.lastSms()) ? "111111" : "000000");
        click(pay, R.id.kjsk_sk_third_btn);
        Intent failed = nextActivity(pay);
        assertEquals(UIKjskFail.class.getName(), failed.getComponent().getClassName());
        assertEquals("验证码错误", failed.getStringExtra("errmsg"));
        assertEquals(500000, payer.balance);
    }
}
