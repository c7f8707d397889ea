package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.dl.DLKcTrading;
import com.bramelin.mobile.ui.dl.DLSign;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.dralero.STKcTrading;
import com.bramelin.mobile.ui.dralero.STSign;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.bramelin.mobile.ui.ic.ICKcTrading;
import com.bramelin.mobile.ui.ic.ICSign;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.landi.LDKcTrading;
import com.bramelin.mobile.ui.landi.LDSign;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFKcTrading;
import com.bramelin.mobile.ui.mf.MFSign;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.ty.TYKcTrading;
import com.bramelin.mobile.ui.ty.TYSign;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * The wallet topped up by card (71): from the wallet's home the merchant tops up 100.00, the TY633 reads the
 * card, the holder types the PIN and signs; the card pays and the wallet holds the amount less the fee. A signature
 * the host misses ends on the failure page, on each reader family.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTopUpByCardTest extends CardJobs {

    @Test
    public void topsUpTheWalletByCard() throws Exception {
        card.setProperty("card.kind", "MAG");
        Store.Merchant merchant = server.store().merchant("8880000001");
        merchant.vasOpen = true;
        login();
        bindReader(0);

        UIKcMain wallet = start(UIKcMain.class, new Intent());
        click(wallet, R.id.kc_main_zh_set);
        UIKcAccount topUp = start(UIKcAccount.class, nextActivity(wallet));
        type(topUp, R.id.kc_amount, "100.00");
        // the amount credited (less the fee of 0.5 %), as the screen shows it
        assertEquals("99.50 ", ((TextView) topUp.findViewById(R.id.kc_dzje)).getText().toString());
        click(topUp, R.id.kc_acconut_btn);
        Intent next = nextActivity(topUp);
        assertEquals(TYSwipAndPIN.class.getName(), next.getComponent().getClassName());
        Activity reader = start(TYSwipAndPIN.class, next);
        enterPin(card.getProperty("card.pin"));
        next = nextActivity(reader);
        assertEquals(TYKcTrading.class.getName(), next.getComponent().getClassName());
        next = nextActivity(start(TYKcTrading.class, next));
        assertEquals(TYSign.class.getName(), next.getComponent().getClassName());
        Activity pad = start(TYSign.class, next);
        sign(pad);
        next = nextActivity(pad);
        assertEquals(UIKcSuccessOrFail.class.getName(), next.getComponent().getClassName());
        assertEquals("succ", next.getStringExtra("state"));

        Store.Order paid = server.store().ordersOf("8880000001", "KC").get(0);
        assertEquals(10000, paid.amount);
        assertEquals(50, paid.fee);
        assertEquals("SUCCESS", paid.status);
        assertEquals(9950, merchant.wallet);
    }

    @Test
    public void aSignatureTheHostMissesOnTheTy633ShowsTheFailurePage() throws Exception {
        card.setProperty("card.kind", "MAG");
        signedIn(0);
        assertEquals("fail", missedSignature(TYSwipAndPIN.class, card.getProperty("card.pin"), TYKcTrading.class,
                TYSign.class));
    }

    @Test
    public void aSignatureTheHostMissesOnTheI21bShowsTheFailurePage() throws Exception {
        card.setProperty("reader.sn", "2024000100");
        signedIn(5);
        assertEquals("fail", missedSignature(ICSwipAndPIN.class, card.getProperty("card.pin"), ICKcTrading.class,
                ICSign.class));
    }

    @Test
    public void aSignatureTheHostMissesOnTheP27ShowsTheFailurePage() throws Exception {
        card.setProperty("card.kind", "MAG");
        signedIn(8);
        assertEquals("fail", missedSignature(DLSwipAndPIN.class, card.getProperty("card.pin"), DLKcTrading.class,
                DLSign.class));
    }

    @Test
    public void aSignatureTheHostMissesOnTheC821ShowsTheFailurePage() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("reader.sn", "C821202400001");
        signedIn(3);
        assertEquals("fail", missedSignature(STSwipAndPIN.class, null, STKcTrading.class, STSign.class));
    }

    @Test
    public void aSignatureTheHostMissesOnTheM35ShowsTheFailurePage() throws Exception {
        card.setProperty("card.kind", "MAG");
        signedIn(2);
        assertEquals("fail", missedSignature(LDSwipAndPIN.class, null, LDKcTrading.class, LDSign.class));
    }

    @Test
    public void aSignatureTheHostMissesOnTheMf60ShowsTheFailurePage() throws Exception {
        signedIn(10);
        assertEquals("fail", missedSignature(MFSwipAndPIN.class, card.getProperty("card.pin"), MFKcTrading.class,
                MFSign.class));
    }

    /** The merchant, its value-added services open, signs in and binds the reader of the row. */
    private void signedIn(int row) throws Exception {
        server.store().merchant("8880000001").vasOpen = true;
        login();
        bindReader(row);
    }

    /**
     * A top-up of 100.00 by the bound reader (the PIN typed in the app unless it is null) until its signature, which
     * the host then misses: the state the result screen is opened with.
     */
    private String missedSignature(Class<? extends Activity> swipe, String pin, Class<? extends Activity> trading,
            Class<? extends Activity> signing) throws Exception {
        UIKcMain wallet = start(UIKcMain.class, new Intent());
        click(wallet, R.id.kc_main_zh_set);
        UIKcAccount topUp = start(UIKcAccount.class, nextActivity(wallet));
        type(topUp, R.id.kc_amount, "100.00");
        click(topUp, R.id.kc_acconut_btn);
        Intent next = nextActivity(topUp);
        assertEquals(swipe.getName(), next.getComponent().getClassName());
        Activity reader = start(swipe, next);
        if (pin != null) {
            enterPin(pin);
        }
        next = nextActivity(reader);
        assertEquals(trading.getName(), next.getComponent().getClassName());
        next = nextActivity(start(trading, next));
        assertEquals(signing.getName(), next.getComponent().getClassName());
        hostGone();
        Activity pad = start(signing, next);
        sign(pad);
        next = nextActivity(pad);
        assertEquals(UIKcSuccessOrFail.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("state");
    }
}
