package com.bramelin.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.bluetooth.BluetoothAdapter;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.bbpos.BBPOSTrading_bt;
import com.bramelin.mobile.bbpos.BTBBPOSSign;
import com.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.bramelin.mobile.qpos.QPBtSearchQpos;
import com.bramelin.mobile.ui.dl.DLSign;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.dl.DLTrading;
import com.bramelin.mobile.ui.dralero.STSign;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.bramelin.mobile.ui.dralero.STTrading;
import com.bramelin.mobile.ui.landi.LDSign;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.landi.LDTrading;
import com.bramelin.mobile.ui.mf.BtSearchMF;
import com.bramelin.mobile.ui.mf.MFSign;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFTrading;
import com.bramelin.mobile.ui.newland.NLSign;
import com.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.bramelin.mobile.ui.newland.NLTrading;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.zaldalia.p27.lib.lefu.CDCSwiperControolerForLeFu;
import com.zaldalia.p27.lib.lefu.CardType;
import com.zaldalia.p27.lib.lefu.DeviceInfo;
import com.zaldalia.p27.lib.lefu.GetPANListener;
import com.zaldalia.p27.lib.lefu.GetTrackDataPlainListener;
import com.zaldalia.p27.lib.lefu.OpenDeviceListener;
import com.zaldalia.p27.lib.lefu.WaitCardType;
import com.zaldalia.p27.lib.lefu.WaitingCardListener;

import stubs.reader.CardReader;
import stubs.server.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;


/**
 * Card payment on each reader family: every family has its own swipe, trading and signing screens, so a card payment runs
 * through each of them (TY633 and I21B in CardPaymentTest): bind, initialise, pay, sign, the trade list; the host
 * records the order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderFamiliesPaymentTest extends CardJobs {

    @Test
    public void magstripeOnTheM35() throws Exception {
        card.setProperty("card.kind", "MAG");
        login();
        bindReader(2);
        pay("11.00", LDSwipAndPIN.class, false, LDTrading.class, LDSign.class);
        paid(1100);
    }

    @Test
    public void magstripeOnTheC821() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("reader.sn", "C821202400001");
        login();
        bindReader(3);
        pay("12.00", STSwipAndPIN.class, false, STTrading.class, STSign.class);
        paid(1200);
    }

    @Test
    public void chipOnTheC821() throws Exception {
        card.setProperty("reader.sn", "C821202400001");
        login();
        bindReader(3);
        pay("12.50", STSwipAndPIN.class, false, STTrading.class, STSign.class);
        paid(1250);
        assertEquals("IC_CARD", AppContext.cardType);
    }

    @Test
    public void magstripeOnTheP27() throws Exception {
        card.setProperty("card.kind", "MAG");
        login();
        bindReader(8);
        pay("13.00", DLSwipAndPIN.class, true, DLTrading.class, DLSign.class);
        paid(1300);
    }

    @Test
    public void paymentsWithoutPinOnTheP27TakeTheirOwnTraceNumbers() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("card.pin", "");
        login();
        bindReader(8);
        pay("13.00", DLSwipAndPIN.class, true, DLTrading.class, DLSign.class);
        pay("14.00", DLSwipAndPIN.class, true, DLTrading.class, DLSign.class);
        List<Store.Order> orders = server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME");
        assertEquals(2, orders.size());
        assertNotEquals(orders.get(0).traceNo, orders.get(1).traceNo);
    }

    @Test
    public void aP27CardWaitReadsTheNewCardNotThePreviousOne() throws Exception {
        card.setProperty("card.kind", "MAG");
        P27Answers p27 = new P27Answers();
        CDCSwiperControolerForLeFu reader = openP27(p27);
        reader.waitingCard(WaitCardType.MAGNETIC_IC_CARD, "000000000100", null, 30, p27);
        waitFor(() -> p27.answers.size() == 2);
        reader.getPANPlain(p27);
        waitFor(() -> p27.answers.size() == 3);
        // the next card
        card.setProperty("card.pan", "6212340000000000026");
        reader.waitingCard(WaitCardType.MAGNETIC_IC_CARD, "000000000100", null, 30, p27);
        waitFor(() -> p27.answers.size() == 4);
        reader.getTrackDataPlain(p27);
        waitFor(() -> p27.answers.size() == 5);
        assertTrue(p27.answers.get(4), p27.answers.get(4).startsWith("6212340000000000026="));
    }

    @Test
    public void aP27CardWaitThatEndsAfterTheReaderIsClosedAnswersNoOne() throws Exception {
        P27Answers p27 = new P27Answers();
        CDCSwiperControolerForLeFu reader = openP27(p27);
        // the reader is still waiting for the card (it holds the card settings) when it is closed
        synchronized (CardReader.class) {
            reader.waitingCard(WaitCardType.MAGNETIC_IC_CARD, "000000000100", null, 30, p27);
            reader.closeDevice(() -> p27.answers.add("closed"));
            ShadowLooper.idleMainLooper();
        }
        Jobs.run(500);
        assertEquals(Arrays.asList("open", "closed"), p27.answers);
    }

    @Test
    public void chipOnTheMf60() throws Exception {
        login();
        bindReader(10);
        pay("14.00", MFSwipAndPIN.class, true, MFTrading.class, MFSign.class);
        paid(1400);
        assertEquals("IC_CARD", AppContext.cardType);
    }

    @Test
    public void chipWithoutPinOnTheMf60() throws Exception {
        card.setProperty("card.pin", "");
        login();
        bindReader(10);
        pay("14.00", MFSwipAndPIN.class, true, MFTrading.class, MFSign.class);
        paid(1400);
    }

    @Test
    public void mf60SignsWithTheChipsApplicationIdAsRead() throws Exception {
        login();
        bindReader(10);
        Intent signing = nextActivity(toTrading("14.50", MFSwipAndPIN.class, card.getProperty("card.pin"), MFTrading.class));
        assertEquals(MFSign.class.getName(), signing.getComponent().getClassName());
        String field55 = signing.getStringExtra("field55ForSign");
        // the AID as the card holds it, its length in bytes
        assertTrue(field55, field55.contains("4F08A000000333010101"));
    }

    @Test
    public void chipOnTheMe30() throws Exception {
        login();
        bindReader(6);
        pay("15.00", NLSwipAndPIN.class, false, NLTrading.class, NLSign.class);
        paid(1500);
        assertEquals("IC_CARD", AppContext.cardType);
    }

    @Test
    public void me30SignsWithTheChipDataOfTheSecondIssuance() throws Exception {
        // a chip card whose data holds no TSI (9B)
        card.setProperty("card.field55", card.getProperty("card.field55").replace("9B02E800", ""));
        login();
        bindReader(6);
        Intent signing = nextActivity(toTrading("15.50", NLSwipAndPIN.class, null, NLTrading.class));
        assertEquals(NLSign.class.getName(), signing.getComponent().getClassName());
        String field55 = signing.getStringExtra("field55ForSign");
        // the AID as the card holds it, its length in bytes; the missing TSI with length 00
        assertTrue(field55, field55.contains("4F08A000000333010101"));
        assertTrue(field55, field55.contains("9B00"));
    }

    @Test
    public void magstripeOnTheA19() throws Exception {
        payByMagstripeOnTheA19("16.00");
        paid(1600);
    }

    @Test
    public void anA19SearchThatEndsOffersToSearchAgain() throws Exception {
        bluetoothReader("MPOS-QP20240000000001");
        AppContext.initDevice(RuntimeEnvironment.getApplication(), DevizeType.Qpos);
        QPBtSearchQpos search = start(QPBtSearchQpos.class, new Intent());
        click(search, R.id.choose_blue_start);
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Button button = (Button) search.findViewById(R.id.choose_blue_start);
        waitFor(() -> search.getString(R.string.search_bt_again).contentEquals(button.getText()));
    }

    @Test
    public void anM188SearchThatEndsOffersToSearchAgain() throws Exception {
        bluetoothReader("M188-CR202400000001");
        AppContext.initDevice(RuntimeEnvironment.getApplication(), DevizeType.M188);
        Activity search = start(BtSearchBTbbpos.class, new Intent());
        click(search, R.id.choose_blue_start);
        waitFor(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Button button = (Button) search.findViewById(R.id.choose_blue_start);
        waitFor(() -> search.getString(R.string.search_bt_again).contentEquals(button.getText()));
    }

    @Test
    public void anMf60SearchStoppedAtOnceOffersToSearchAgain() throws Exception {
        AppContext.initDevice(RuntimeEnvironment.getApplication(), DevizeType.MF);
        // a phone that has only used the MF60: no TY633 reader object was ever made
        AppContext.lfMposApi = null;
        BtSearchMF search = start(BtSearchMF.class, new Intent());
        Button button = (Button) search.findViewById(R.id.choose_blue_start);
        button.performClick();
        button.performClick(); // stop, before the search has answered
        Jobs.run(500);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(search.getString(R.string.search_bt_again), button.getText().toString());
    }

    @Test
    public void magstripeOnTheM188() throws Exception {
        card.setProperty("card.kind", "MAG");
        // a stripe-only card: the M188 sends a chip card's stripe back to the chip
        card.setProperty("card.serviceCode", "101");
        bluetoothReader("M188-CR202400000001");
        login();
        bindReader(1);
        pay("17.00", BTbbposSwipAndPIN.class, true, BBPOSTrading_bt.class, BTBBPOSSign.class);
        paid(1700);
    }

    @Test
    public void chipOnTheM188() throws Exception {
        bluetoothReader("M188-CR202400000001");
        login();
        bindReader(1);
        pay("17.50", BTbbposSwipAndPIN.class, true, BBPOSTrading_bt.class, BTBBPOSSign.class);
        paid(1750);
    }

    @Test
    public void m188TradeShowsTheNetworkErrorWhenTheHostCannotBeReached() throws Exception {
        bluetoothReader("M188-CR202400000001");
        login();
        bindReader(1);
        Intent trade = cardRead("18.00", BTbbposSwipAndPIN.class, card.getProperty("card.pin"), BBPOSTrading_bt.class);
        // the host goes away before the trade is sent
        hostGone();
        Activity trading = start(BBPOSTrading_bt.class, trade);
        TextView reason = (TextView) trading.findViewById(R.id.fail_reason);
        waitFor(() -> reason.getVisibility() == View.VISIBLE);
        assertEquals(trading.getString(R.string.error_net), reason.getText().toString());
    }

    @Test
    public void m188DeclinesAMistypedFourDigitPin() throws Exception {
        server.store().card(card.getProperty("card.pan")).pin = "1234";
        bluetoothReader("M188-CR202400000001");
        login();
        bindReader(1);
        BBPOSTrading_bt trading = toTrading("18.50", BTbbposSwipAndPIN.class, "1235", BBPOSTrading_bt.class);
        waitFor(() -> trading.findViewById(R.id.swipe_continue).getVisibility() == View.VISIBLE);
        assertTrue(server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").isEmpty());
    }

    @Test
    public void initialisedM188ReconnectsWithoutInitialisingAgain() throws Exception {
        bluetoothReader("M188-CR202400000001");
        login();
        bindReader(1);
        Activity search = start(BtSearchBTbbpos.class, new Intent());
        waitFor(() -> search.isFinishing());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /** What the P27 reader answers, in order: "open", the card type waited for, a PAN, a track 2, "error CODE". */
    private static class P27Answers implements OpenDeviceListener, WaitingCardListener, GetPANListener,
            GetTrackDataPlainListener {
        final List<String> answers = new ArrayList<String>();

        public void openSucc() {
            answers.add("open");
        }

        public void onWaitingCardSucc(CardType cardType) {
            answers.add(cardType.name());
        }

        public void onGetPANSucc(String pan) {
            answers.add(pan);
        }

        public void onGetTrackDataPlainListener(String track1, String track2, String track3) {
            answers.add(track2);
        }

        public void onError(int errorCode, String errorMsg) {
            answers.add("error " + errorCode);
        }
    }

    /** A P27 reader (the stand-in's), opened. */
    private static CDCSwiperControolerForLeFu openP27(P27Answers p27) throws Exception {
        CDCSwiperControolerForLeFu reader = new CDCSwiperControolerForLeFu(RuntimeEnvironment.getApplication());
        reader.openDevice(new DeviceInfo(), p27);
        waitFor(() -> p27.answers.size() == 1);
        return reader;
    }
}
