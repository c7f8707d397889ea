package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.ui.common.RepealCheck;
import com.lansavex.bramelin.mobile.ui.ty.TYSign;
import com.lansavex.bramelin.mobile.widget.PullToRefreshView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Orders: the order list a card payment ends on shows a payment whose signature the server lacks; the card holder signs it
 * again (重新签名) and the server keeps the signature, then the merchant voids it (撤销: the operator's password, the card read again, the PIN)
 * and the server marks it voided.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersTest extends MeCards {

    private static View button(MeOrderScreen orders, int id) {
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        layout(orders);
        return list.getChildAt(0).findViewById(id);
    }

    /** The 重新签名 button of the one order on the list whose signature the server lacks. */
    private static View signAgain(MeOrderScreen orders) {
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        layout(orders);
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.signAgain);
            if (button.isShown()) {
                return button;
            }
        }
        throw new AssertionError("no order to sign again");
    }

    @Test
    public void refreshesOnceAReaderIsBoundAfterOpeningWithoutOne() throws Exception {
        UISubMain home = home();
        MeOrderScreen orders = Jobs.start(MeOrderScreen.class); // no reader bound yet: it asks for one
        bindAndInit(home);
        MeJobs.paidOrder(server, 1234, "000000001234").terminalCode = AppContext.getTerminalCode();
        orders.onHeaderRefresh((PullToRefreshView) orders.findViewById(R.id.main_pull_refresh_view));
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        Jobs.until(() -> assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount()));
    }

    @Test
    public void signsAgainAndVoids() throws Exception {
        UISubMain home = home();
        bindAndInit(home);
        payByCard(home, "12.34");
        Store.Order paid = server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").get(0);
        paid.signPic = null; // its signature never reached the server
        MeOrderScreen orders = Jobs.next(MeOrderScreen.class);
        Jobs.until(() -> assertTrue(button(orders, R.id.signAgain).isShown()));
        button(orders, R.id.signAgain).performClick();
        TYSign pad = Jobs.next(TYSign.class);
        sign(pad);
        answer(R.string.refresh_order_list);
        assertTrue(paid.signPic.length() > 0);

        MeOrderScreen again = Jobs.next(MeOrderScreen.class);
        Jobs.until(() -> assertTrue(button(again, R.id.delete).isShown()));
        button(again, R.id.delete).performClick();
        RepealCheck check = Jobs.next(RepealCheck.class);
        Jobs.type(check, R.id.repeal_check_password, MeJobs.PASSWORD);
        Jobs.click(check, R.id.check_sure);
        Jobs.next();
        pin(); // TYUndoTrading
        Jobs.until(() -> assertEquals("REPEAL", paid.status));
    }

    @Test
    public void signingAnEarlierOrderAgainShowsItsAmount() throws Exception {
        UISubMain home = home();
        bindAndInit(home);
        payByCard(home, "12.34");
        Store.Order earlier = server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").get(0);
        payByCard(home, "5.00");
        earlier.signPic = null; // its signature never reached the server
        MeOrderScreen orders = Jobs.next(MeOrderScreen.class);
        Jobs.until(() -> signAgain(orders));
        signAgain(orders).performClick();
        TYSign pad = Jobs.next(TYSign.class);
        assertEquals("12.34", Jobs.text(pad, R.id.amount));
    }
}
