package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.dornenex.mobile.flowrecharge.RechargeFlowActivity;
import com.dornenex.mobile.flowrecharge.RechargeHistoryList;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.Store;

/**
 * Phone top-up paid from the wallet: from the wallet's home the merchant tops up a phone with 50 yuan of
 * credit; the server takes its price (49.75) from the wallet. The data top-up screen lists the data plans bought.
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

    @Test
    public void priceFollowsTheFaceValuePickedWhileAPriceIsAsked() throws Exception {
        server.store().merchant("8880000001").vasOpen = true;
        login();
        UIKcRechargePhone phone = start(UIKcRechargePhone.class, new Intent().putExtra("balance", 100.0));
        type(phone, R.id.kc_cz_phonenum, "13900000009");
        // 100 yuan is picked before the price of the preset 50 has come back
        phone.findViewById(R.id.kc_recharge_100).performClick();
        waitFor(() -> "99.50".equals(text(phone, R.id.kc_recharge_phone_truemoney)));
    }

    @Test
    public void listsTheDataPlansBought() throws Exception {
        server.store().merchant("8880000001").vasOpen = true;
        Store.Record bought = server.store().record("8880000001", "VAS_DATA", 199, "SUCCESS");
        bought.data.put("phone", "13900000009");
        bought.data.put("parValue", "100M");
        login();
        UISubMain home = homePage();
        home.execLocalMethod("A09", null);
        UIKcMain wallet = start(UIKcMain.class, nextActivity(home));
        click(wallet, R.id.kc_main_qbcz);
        RechargeFlowActivity data = start(RechargeFlowActivity.class, nextActivity(wallet));
        click(data, R.id.main_head_right_text);
        RechargeHistoryList records = start(RechargeHistoryList.class, nextActivity(data));
        ListView list = (ListView) records.findViewById(R.id.rechargelist);
        waitFor(() -> {
            layout(records);
            return list.getChildCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
        });
        assertEquals("13900000009", text(records, R.id.tv_histphone));
    }

    @Test
    public void listsEveryDataPlanOfACarrierWithMoreThanEightPlans() throws Exception {
        server.store().merchant("8880000001").vasOpen = true;
        for (int i = 1; i <= 7; i++) { // the seed's 3 plans of 移动 and 7 more: 10 discounted plans
            Map<String, String> plan = new HashMap<String, String>();
            plan.put("supplier", "移动");
            plan.put("type", i + "G");
            plan.put("parValue", (30 * i) + ".00");
            server.store().dataPlans.add(plan);
        }
        login();
        UISubMain home = homePage();
        home.execLocalMethod("A09", null);
        UIKcMain wallet = start(UIKcMain.class, nextActivity(home));
        click(wallet, R.id.kc_main_qbcz);
        RechargeFlowActivity data = start(RechargeFlowActivity.class, nextActivity(wallet));
        type(data, R.id.id_ed_phonenm, "13900000009");
        ViewGroup grid = (ViewGroup) data.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() == 10);
    }

    @Test
    public void placeholderTilesAllShownAfterAOneRowPlanList() throws Exception {
        server.store().merchant("8880000001").vasOpen = true;
        login();
        RechargeFlowActivity data = start(RechargeFlowActivity.class, new Intent());
        type(data, R.id.id_ed_phonenm, "13900000009"); // 移动: 3 plans, one row of tiles
        waitFor(() -> data.findViewById(R.id.bt_llcz).isShown());
        type(data, R.id.id_ed_phonenm, "1390000000"); // the number edited: 6 placeholder tiles, two rows
        layout(data);
        ViewGroup grid = (ViewGroup) data.findViewById(R.id.list);
        assertEquals(6, grid.getChildCount());
        assertTrue(grid.getChildAt(5).getBottom() <= grid.getHeight());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
