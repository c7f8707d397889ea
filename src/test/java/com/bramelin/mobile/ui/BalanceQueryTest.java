package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.ic.ICBalanceQuery;
import com.bramelin.mobile.ui.dl.DLBalanceQuery;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Card balance query. From the applications tab the merchant asks for a balance, the P27 reads the card, the
 * card holder types the PIN and the balance the host answers is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BalanceQueryTest extends CardJobs {

    @Test
    public void showsTheBalanceOnTheP27() throws Exception {
        login();
        bindReader(8);
        UIApplication apps = applications();
        click(apps, R.id.iv_balance);
        Intent next = nextActivity(apps);
        assertEquals(DLSwipAndPIN.class.getName(), next.getComponent().getClassName());
        assertEquals(41, next.getIntExtra("businessType", 0));
        DLSwipAndPIN reader = start(DLSwipAndPIN.class, next);
        enterPin("123456");
        next = nextActivity(reader);
        assertEquals(DLBalanceQuery.class.getName(), next.getComponent().getClassName());
        DLBalanceQuery query = start(DLBalanceQuery.class, next);
        waitFor(() -> query.findViewById(R.id.balance) != null);
        assertEquals("￥5000.00", ((TextView) query.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void aQueryWithTheI21bNotLinkedCanBeLeft() throws Exception {
        com.dornenex.pos.AcDeviceControl linked = AppContext.AcApi;
        AppContext.AcApi = null; // no I21B linked
        try {
            ICBalanceQuery query = start(ICBalanceQuery.class, new Intent());
            assertEquals(View.VISIBLE, query.findViewById(R.id.balance_result_layout).getVisibility());
            query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(UINavi.class.getName(), nextActivity(query).getComponent().getClassName());
        } finally {
            AppContext.AcApi = linked;
        }
    }
}
