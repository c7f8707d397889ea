package com.bramelin.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.qpos.QPSwipAndPIN;
import com.bramelin.mobile.ui.ic.ICSign;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.ic.ICTrading;
import com.bramelin.mobile.ui.UICheckSmallTicket;
import com.bramelin.mobile.ui.dl.DLSign;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.dl.DLTrading;
import com.bramelin.mobile.ui.dralero.STUndoTrading;
import com.bramelin.mobile.ui.newland.NLSign;
import com.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.bramelin.mobile.ui.newland.NLTrading;
import com.bramelin.mobile.ui.newland.NLUndoTrading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Void a payment. The order list shows today's payment, the merchant taps void, confirms with the login
 * password, the card is read again (PIN on the ME30's keypad) and the host voids the order. The list also shows the
 * day's and month's limits left, and offers one operator the payment's receipt (查看小票), which the server draws.
 * A payment whose signature the server lacks is signed again from the order list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoidTest extends CardJobs {

    @Test
    public void voidsAPaymentOnTheMe30() throws Exception {
        card.setProperty("card.kind", "MAG");
        login();
        bindReader(6);
        pay("20.00", NLSwipAndPIN.class, false, NLTrading.class, NLSign.class);

        Intent next = voidTheFirstOrder();
        assertEquals(NLSwipAndPIN.class.getName(), next.getComponent().getClassName());
        assertEquals(31, next.getIntExtra("businessType", 0));
        next = nextActivity(start(NLSwipAndPIN.class, next));
        assertEquals(NLUndoTrading.class.getName(), next.getComponent().getClassName());
        NLUndoTrading undo = start(NLUndoTrading.class, next);
        waitFor(() -> undo.findViewById(R.id.transaction_result).getVisibility() == View.VISIBLE);
        assertEquals(undo.getString(R.string.repeal_succecss), ((TextView) undo.findViewById(R.id.title)).getText());
        Store.Order voided = server.store().ordersOf(com.bramelin.mobile.AppContext.getCustomerNo(), "CONSUME").get(0);
        assertEquals("REPEAL", voided.status);
    }

    @Test
    public void aVoidOnTheA19StopsWhenAnotherCardIsSwiped() throws Exception {
        payByMagstripeOnTheA19("16.00");

        Intent next = voidTheFirstOrder();
        card.setProperty("card.pan", "6212340000000000026");
        QPSwipAndPIN reader = start(QPSwipAndPIN.class, next);
        assertEquals(OrderScreen.class.getName(), nextActivity(reader).getComponent().getClassName());
        dialogClosed(); // no PIN is asked for the other card
    }

    @Test
    public void aVoidOnTheP27StopsWhenAnotherCardIsSwiped() throws Exception {
        card.setProperty("card.kind", "MAG");
        login();
        bindReader(8);
        pay("13.00", DLSwipAndPIN.class, true, DLTrading.class, DLSign.class);

        Intent next = voidTheFirstOrder();
        assertEquals(DLSwipAndPIN.class.getName(), next.getComponent().getClassName());
        card.setProperty("card.pan", "6212340000000000026");
        DLSwipAndPIN reader = start(DLSwipAndPIN.class, next);
        assertEquals(OrderScreen.class.getName(), nextActivity(reader).getComponent().getClassName());
    }

    @Test
    public void aVoidOnTheI21bStopsWhenAnotherCardIsInserted() throws Exception {
        card.setProperty("reader.sn", "2024000100");
        login();
        bindReader(5);
        pay("18.00", ICSwipAndPIN.class, true, ICTrading.class, ICSign.class);

        Intent next = voidTheFirstOrder();
        assertEquals(ICSwipAndPIN.class.getName(), next.getComponent().getClassName());
        card.setProperty("card.pan", "6212340000000000026");
        ICSwipAndPIN reader = start(ICSwipAndPIN.class, next);
        assertEquals(OrderScreen.class.getName(), nextActivity(reader).getComponent().getClassName());
    }

    @Test
    public void aVoidWithTheC821SwitchedOffCanBeLeftWithBack() throws Exception {
        card.setProperty("reader.sn", "C821202400001");
        login();
        bindReader(3);
        AppContext.controller.stop(); // the reader is switched off
        STUndoTrading undo = start(STUndoTrading.class, new Intent());
        assertEquals(undo.getString(R.string.device_out), Jobs.text(undo, R.id.fail_reason));
        undo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(undo.isFinishing());
    }

    @Test
    public void showsTheDaysLimitLeftAndTheReceipt() throws Exception {
        Store.Operator cashier = new Store.Operator(); // the operator whose order rows offer the receipt
        cashier.username = "13500000000";
        cashier.password = PASSWORD;
        cashier.customerNo = "8880000001";
        cashier.operatorCode = "0003";
        server.store().operators.add(cashier);
        card.setProperty("card.kind", "MAG");
        login(cashier.username);
        bindReader(6);
        pay("20.00", NLSwipAndPIN.class, false, NLTrading.class, NLSign.class);

        OrderScreen orders = orderList();
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        assertEquals("今日剩余额度 99980.00 元，本月剩余额度 2999980.00 元", Jobs.text(orders, R.id.left));
        list.getChildAt(0).findViewById(R.id.check_small_ticket).performClick();
        Intent next = nextActivity(orders);
        assertEquals(UICheckSmallTicket.class.getName(), next.getComponent().getClassName());
        ImageView receipt = (ImageView) start(UICheckSmallTicket.class, next).findViewById(R.id.shar_layout_qr_ima);
        assertNotNull(((BitmapDrawable) receipt.getDrawable()).getBitmap());
    }

    @Test
    public void showsTodaysTotalsWithNoPaymentsYet() throws Exception {
        login();
        bindReader(6);
        OrderScreen orders = start(OrderScreen.class, new Intent());
        waitFor(() -> "今日交易 0 笔，共 0.00 元".equals(Jobs.text(orders, R.id.today_deal_text01)));
        assertEquals("今日剩余额度 100000.00 元，本月剩余额度 3000000.00 元", Jobs.text(orders, R.id.left));
    }

    @Test
    public void signsAPaymentAgain() throws Exception {
        login();
        bindReader(6);
        Store.Order paid = Jobs.paidOrder(server, 888, "000000888888");
        paid.terminalCode = server.store().devicesOf(AppContext.getCustomerNo()).get(0).terminalCode; // on the ME30
        OrderScreen orders = orderList();
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        list.getChildAt(0).findViewById(R.id.signAgain).performClick();
        Intent next = nextActivity(orders);
        assertEquals(NLSign.class.getName(), next.getComponent().getClassName());
        sign(start(NLSign.class, next));
        answer(R.string.refresh_order_list);
        assertTrue(paid.signPic.length() > 0);
    }

    @Test
    public void aReversedPaymentShowsNoStatusOfAnotherRow() throws Exception {
        login();
        bindReader(6);
        String terminal = server.store().devicesOf(AppContext.getCustomerNo()).get(0).terminalCode;
        Store.Order voided = Jobs.paidOrder(server, 1000, "000000000101");
        voided.status = "REPEAL";
        voided.terminalCode = terminal;
        Store.Order reversed = Jobs.paidOrder(server, 2000, "000000000102");
        reversed.status = "REVERSALED";
        reversed.terminalCode = terminal;
        OrderScreen orders = orderList();
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        // the reversed payment (newest, first row) drawn in the view the voided payment's row used before
        View row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals("", ((TextView) row.findViewById(R.id.order_status)).getText().toString());
    }

    /** The list's first order voided with the operator's password: the intent that reads the card again. */
    private Intent voidTheFirstOrder() throws Exception {
        OrderScreen orders = orderList();
        ((ListView) orders.findViewById(R.id.order_list)).getChildAt(0).findViewById(R.id.delete).performClick();
        Intent next = nextActivity(orders);
        assertEquals(RepealCheck.class.getName(), next.getComponent().getClassName());
        RepealCheck check = start(RepealCheck.class, next);
        type(check, R.id.repeal_check_password, PASSWORD);
        click(check, R.id.check_sure);
        return nextActivity(check);
    }

    /** Opens the order list and waits until it shows its rows. */
    private OrderScreen orderList() throws Exception {
        OrderScreen orders = start(OrderScreen.class, new Intent());
        ListView list = (ListView) orders.findViewById(R.id.order_list);
        waitFor(() -> {
            layout(orders);
            return list.getChildCount() > 0;
        });
        return orders;
    }
}
