package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.lefu.mobile.flowrecharge.RechargeFailorSuccess;
import com.lansavex.lefu.mobile.flowrecharge.RechargeFlowActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

/**
 * Phone and data top-ups paid from the wallet: 钱包 on the home page shows the balance (100.00); the merchant
 * tops up a phone with 50 yuan of credit, or with a 100M data plan; the server takes the price from the wallet.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletRechargeTest extends MeCards {

    private Store.Merchant merchant;
    private UIKcMain wallet;

    @Before
    public void openWallet() throws Exception {
        merchant = server.store().merchant(MeJobs.CUSTOMER_NO);
        merchant.wallet = 10000;
        item(home(), "A09");
        wallet = (UIKcMain) Jobs.next();
        shows(wallet, R.id.kc_main_money, "100.00");
    }

    /** Waits until the screen's text view shows the text. */
    private static void shows(final Activity a, final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(Jobs.text(a, id));
            }
        });
    }

    @Test
    public void phoneCredit() throws Exception {
        Jobs.click(wallet, R.id.kc_main_sjcz);
        UIKcRechargePhone phone = (UIKcRechargePhone) Jobs.next();
        Jobs.type(phone, R.id.kc_cz_phonenum, "13900000009");
        shows(phone, R.id.kc_recharge_phone_truemoney, "49.75"); // the price of 50 yuan of credit
        Jobs.click(phone, R.id.kc_recharge_phone_btn);
        UIKcSuccessOrFail result = (UIKcSuccessOrFail) Jobs.next();
        assertEquals("succ", result.getIntent().getStringExtra("state"));
        assertEquals(10000 - 4975, merchant.wallet);
    }

    @Test
    public void dataPlan() throws Exception {
        Jobs.click(wallet, R.id.kc_main_qbcz);
        RechargeFlowActivity data = (RechargeFlowActivity) Jobs.next();
        Jobs.type(data, R.id.id_ed_phonenm, "13900000009");
        // the plans of the phone's carrier (the first one picked) and the button to buy it
        final View buy = data.findViewById(R.id.bt_llcz);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return buy.isShown();
            }
        });
        Jobs.click(data, R.id.bt_llcz);
        RechargeFailorSuccess result = (RechargeFailorSuccess) Jobs.next();
        assertEquals("1", result.getIntent().getStringExtra("rec"));
        assertEquals(10000 - 199, merchant.wallet);
    }

    @Test
    public void dataPlansOfACarrierWithMoreThanEightPlans() throws Exception {
        for (int i = 1; i <= 7; i++) { // the seed's 3 plans of 移动 and 7 more: 10 discounted plans
            Map<String, String> plan = new HashMap<String, String>();
            plan.put("supplier", "移动");
            plan.put("type", i + "G");
            plan.put("parValue", (30 * i) + ".00");
            server.store().dataPlans.add(plan);
        }
        Jobs.click(wallet, R.id.kc_main_qbcz);
        RechargeFlowActivity data = (RechargeFlowActivity) Jobs.next();
        Jobs.type(data, R.id.id_ed_phonenm, "13900000009");
        final ViewGroup grid = (ViewGroup) data.findViewById(R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 10;
            }
        });
    }

    @Test
    public void placeholderTilesAllShownAfterAOneRowPlanList() throws Exception {
        Jobs.click(wallet, R.id.kc_main_qbcz);
        RechargeFlowActivity data = (RechargeFlowActivity) Jobs.next();
        Jobs.type(data, R.id.id_ed_phonenm, "13900000009"); // 移动: 3 plans, one row of tiles
        final View buy = data.findViewById(R.id.bt_llcz);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return buy.isShown();
            }
        });
        Jobs.type(data, R.id.id_ed_phonenm, "1390000000"); // the number edited: 6 placeholder tiles, two rows
        Jobs.run(20);
        ViewGroup grid = (ViewGroup) data.findViewById(R.id.list);
        assertEquals(6, grid.getChildCount());
        assertTrue(grid.getChildAt(5).getBottom() <= grid.getHeight());
    }
}
