package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.uimine.UIMineActivity;
import com.bramelin.mobile.ui.uimine.UISettleCard;
import com.bramelin.mobile.ui.uimine.UIUserInfoActivity;

import stubs.server.Server;

/**
 * Profile and settlement card (job 10): "mine" shows the merchant's name and number, the profile screen its
 * legal person and phone, and the settlement-card screen the card the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Server server;

    @Before
    public void setUp() throws Exception {
        server = Jobs.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void profileAndSettlementCard() throws Exception {
        UIMineActivity mine = Jobs.tab(Jobs.signInToNavi(), R.id.mine_ll, UIMineActivity.class);
        assertEquals("张三", Jobs.text(mine, R.id.tv_nick_name));
        assertEquals("商户编号：8880000001", Jobs.text(mine, R.id.tv_user_number));

        Jobs.click(mine, R.id.rl_user_info);
        UIUserInfoActivity info = (UIUserInfoActivity) Jobs.next(500);
        assertEquals("张三", Jobs.text(info, R.id.tv_user_name));

        Jobs.click(info, R.id.rl_user_card);
        UISettleCard card = (UISettleCard) Jobs.next(2000);
        Jobs.run(1500);
        assertEquals("张三", Jobs.text(card, R.id.tv_cardholder_name));
        assertEquals("测试银行北京分行", Jobs.text(card, R.id.tv_bank_info));
    }
}
