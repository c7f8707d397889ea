package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.lansavex.bramelin.mobile.bbpos.BBPOSTrading_bt;
import com.lansavex.bramelin.mobile.bbpos.BTBBPOSSign;
import com.lansavex.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.lansavex.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.lansavex.bramelin.mobile.qpos.QPBtSearchQpos;
import com.lansavex.bramelin.mobile.qpos.QPSign;
import com.lansavex.bramelin.mobile.qpos.QPSwipAndPIN;
import com.lansavex.bramelin.mobile.qpos.QPTrading;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.ui.dl.BtSearchDL;
import com.lansavex.bramelin.mobile.ui.dl.DLSign;
import com.lansavex.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dl.DLTrading;
import com.lansavex.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.lansavex.bramelin.mobile.ui.dralero.STSign;
import com.lansavex.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dralero.STTrading;
import com.lansavex.bramelin.mobile.ui.ic.BtSearchIC;
import com.lansavex.bramelin.mobile.ui.ic.ICSign;
import com.lansavex.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ic.ICTrading;
import com.lansavex.bramelin.mobile.ui.landi.BtSearchLandi;
import com.lansavex.bramelin.mobile.ui.landi.LDSign;
import com.lansavex.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.landi.LDTrading;
import com.lansavex.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.lansavex.bramelin.mobile.ui.newland.NLSign;
import com.lansavex.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.newland.NLTrading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * Card payment on each reader family the merchant binds (BindDevice's models; TY633 in CardPaymentTest): every
 * family has its own search, swipe, trading and signing screens: bind, initialise, pay, sign, the order list; the host
 * records the order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeReaderFamiliesPaymentTest extends MeCards {

    @Test
    public void magstripeOnTheM35() throws Exception {
        card.setProperty("card.kind", "MAG");
        pay(1, BtSearchLandi.class, "11.00", LDSwipAndPIN.class, false, LDTrading.class, LDSign.class);
    }

    @Test
    public void magstripeOnTheC821() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("reader.sn", "C821202400001");
        pay(2, BtSearchDralero.class, "12.00", STSwipAndPIN.class, false, STTrading.class, STSign.class);
    }

    @Test
    public void chipOnTheC821() throws Exception {
        card.setProperty("reader.sn", "C821202400001");
        pay(2, BtSearchDralero.class, "12.50", STSwipAndPIN.class, false, STTrading.class, STSign.class);
        assertEquals("IC_CARD", AppContext.cardType);
    }

    @Test
    public void chipOnTheMe30() throws Exception {
        pay(3, BtSearchNewLand.class, "13.00", NLSwipAndPIN.class, false, NLTrading.class, NLSign.class);
        assertEquals("IC_CARD", AppContext.cardType);
    }

    @Test
    public void magstripeOnTheM188() throws Exception {
        card.setProperty("card.kind", "MAG");
        // a stripe-only card: the M188 sends a chip card's stripe back to the chip
        card.setProperty("card.serviceCode", "101");
        bluetoothReader("M188-CR202400000001");
        pay(4, BtSearchBTbbpos.class, "14.00", BTbbposSwipAndPIN.class, true, BBPOSTrading_bt.class, BTBBPOSSign.class);
    }

    @Test
    public void chipOnTheM188() throws Exception {
        bluetoothReader("M188-CR202400000001");
        pay(4, BtSearchBTbbpos.class, "14.50", BTbbposSwipAndPIN.class, true, BBPOSTrading_bt.class, BTBBPOSSign.class);
    }

    @Test
    public void aMistypedFourDigitPinOnTheM188IsDeclined() throws Exception {
        server.store().card(card.getProperty("card.pan")).pin = "1234";
        bluetoothReader("M188-CR202400000001");
        UISubMain home = home();
        bindAndInit(home, 4, BtSearchBTbbpos.class);
        item(home, "A01");
        ConsumeScreen consume = Jobs.next(ConsumeScreen.class);
        keyIn(consume, "14.80");
        Jobs.click(consume, R.id.ok);
        Jobs.next(BTbbposSwipAndPIN.class);
        enterPin("1235");
        BBPOSTrading_bt trading = Jobs.next(BBPOSTrading_bt.class);
        Jobs.until(() -> assertEquals(View.VISIBLE, trading.findViewById(R.id.swipe_continue).getVisibility()));
        assertTrue(server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").isEmpty());
    }

    @Test
    public void magstripeOnTheA19() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("reader.sn", "QP20240000000001");
        bluetoothReader("MPOS-QP20240000000001");
        pay(6, QPBtSearchQpos.class, "15.00", QPSwipAndPIN.class, true, QPTrading.class, QPSign.class);
    }

    @Test
    public void chipOnTheLd18() throws Exception {
        card.setProperty("reader.name", "LD18-CR202400000001");
        pay(7, BtSearchLandi.class, "16.00", LDSwipAndPIN.class, true, LDTrading.class, LDSign.class);
    }

    @Test
    public void chipOnTheI21b() throws Exception {
        card.setProperty("reader.sn", "2024000100");
        pay(8, BtSearchIC.class, "17.00", ICSwipAndPIN.class, true, ICTrading.class, ICSign.class);
    }

    @Test
    public void magstripeOnTheP27() throws Exception {
        card.setProperty("card.kind", "MAG");
        // the P27's signing screen opens the main edition's trade list (the merchant DL screens are that edition's)
        pay(9, BtSearchDL.class, "18.00", DLSwipAndPIN.class, true, DLTrading.class, DLSign.class,
                UITradeManageActivity.class);
    }

    @Test
    public void aVipMerchantsAmountOpensTheP27SwipeScreen() throws Exception {
        server.store().merchant("8880000002").vip = "Y";
        nfcOn(); // and the phone's location, which the VIP amount screen asks for
        UISubMain home = home();
        bindAndInit(home, 9, BtSearchDL.class);
        item(home, "A01");
        ConsumeScreenVip consume = Jobs.next(ConsumeScreenVip.class);
        Jobs.type(consume, R.id.consume_input_edit, "18.50");
        Jobs.click(consume, R.id.ok);
        Jobs.next(DLSwipAndPIN.class);
    }

    private void pay(int row, Class<? extends Activity> search, String amount, Class<? extends Activity> swipe,
            boolean pinInApp, Class<? extends Activity> trading, Class<? extends Activity> signing) throws Exception {
        pay(row, search, amount, swipe, pinInApp, trading, signing, MeOrderScreen.class);
    }

    private void pay(int row, Class<? extends Activity> search, String amount, Class<? extends Activity> swipe,
            boolean pinInApp, Class<? extends Activity> trading, Class<? extends Activity> signing,
            Class<? extends Activity> orders) throws Exception {
        UISubMain home = home();
        bindAndInit(home, row, search);
        payByCard(home, amount, swipe, pinInApp, trading, signing);
        Jobs.next(orders);
        paid(Math.round(Double.parseDouble(amount) * 100));
    }
}
