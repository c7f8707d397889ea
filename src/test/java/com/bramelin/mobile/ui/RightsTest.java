package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.login.UIModifyInformation;
import com.bramelin.mobile.ui.setting.UIMyRights;
import com.bramelin.mobile.ui.uimine.UISettlementInfo;

/**
 * Rights: "mine" opens the merchant's rights: its name and the basic and senior tiers the server
 * grants, on the basic page; and its settlement info: the settlement times and lowest amount the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class RightsTest extends Jobs {

    @Test
    public void showsTheTiers() throws Exception {
        click(mine(signInToNavi()), R.id.rl_promote_limit);
        UIMyRights rights = next(UIMyRights.class);
        until(() -> assertEquals("额外额度0.00元", text(rights, R.id.tv_grow_strategy)));
        assertEquals("张三", text(rights, R.id.tv_custom_name));
        ViewPager pages = (ViewPager) rights.findViewById(R.id.vp_type_page);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());
        // the senior page: the range of limits a card authentication offers
        TextView senior = (TextView) rights.getSupportFragmentManager().findFragmentByTag("android:switcher:"
                + R.id.vp_type_page + ":1").getView().findViewById(R.id.tv_type_content);
        assertEquals("额度100000.00元至200000.00元", senior.getText().toString());
    }

    @Test
    public void sendsARefusedMerchantToHandItInAgain() throws Exception {
        refusedMerchantsForm();
    }

    @Test
    public void handsTheIdPhotosInOnceTheIdNumberIsTypedAgain() throws Exception {
        UIModifyInformation form = refusedMerchantsForm();
        answered();
        // the merchant clears the ID number, takes the photos, then types the number in again
        type(form, R.id.et_prefect_information_idcard, "");
        click(form, R.id.tv_prefect_information_choose_photo);
        idPhotosTaken(form);
        type(form, R.id.et_prefect_information_idcard, "110101199003071233");

        // a finger taps the finish button
        View finish = form.findViewById(R.id.bt_prefect_information_finish);
        long t = SystemClock.uptimeMillis();
        finish.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        finish.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        run(200);
        answered();
        assertTrue(form.isFinishing());
        assertEquals("PASS", server.store().merchant("8880000001").status);
    }

    @Test
    public void showsTheSettlementInfo() throws Exception {
        UINavi navi = signInToNavi();
        tab(navi, R.id.pay_card_ll, UISubMain.class); // the home tab, which learns the merchant's product
        until(() -> assertEquals("ZZTX", AppContext.getProductType()));
        click(mine(navi), R.id.rl_settle_info);
        UISettlementInfo info = next(UISettlementInfo.class);
        until(() -> assertEquals("最低金额：100.00", text(info, R.id.settlement_amount_one_tv)));
        assertEquals("结算时间：T+1", text(info, R.id.settlement_time_one_tv));
        assertEquals("结算时间：T+0", text(info, R.id.settlement_time_two_tv));
    }

    /** The server has refused the merchant's data: its rights say so and send it to the form to hand them in again. */
    private UIModifyInformation refusedMerchantsForm() throws Exception {
        server.store().merchant("8880000001").status = "NO_PASS";
        click(mine(signInToNavi()), R.id.rl_promote_limit);
        UIMyRights rights = next(UIMyRights.class);
        until(() -> assertEquals("资料未通过审核", text(rights, R.id.tv_type_desc)));
        click(rights, R.id.tv_credit_auth);
        return next(UIModifyInformation.class);
    }
}
