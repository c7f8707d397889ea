package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.uimine.UIMineActivity;
import com.bramelin.mobile.ui.uimine.UISettleCard;
import com.bramelin.mobile.ui.uimine.UIUserInfoActivity;

/**
 * Profile and settlement card: "mine" shows the merchant's name and number, the profile screen its
 * legal person and phone, and the settlement-card screen the card the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends Jobs {

    @Test
    public void profileAndSettlementCard() throws Exception {
        UIMineActivity mine = mine(signInToNavi());
        assertEquals("张三", text(mine, R.id.tv_nick_name));
        assertEquals("商户编号：8880000001", text(mine, R.id.tv_user_number));

        click(mine, R.id.rl_user_info);
        UIUserInfoActivity info = next(UIUserInfoActivity.class);
        until(() -> assertEquals("张三", text(info, R.id.tv_user_name)));

        click(info, R.id.rl_user_card);
        UISettleCard card = next(UISettleCard.class);
        until(() -> assertEquals("张三", text(card, R.id.tv_cardholder_name)));
        assertEquals("测试银行北京分行", text(card, R.id.tv_bank_info));
    }
}
