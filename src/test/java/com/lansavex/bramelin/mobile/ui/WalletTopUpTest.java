package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.dl.BtSearchDL;
import com.lansavex.bramelin.mobile.ui.dl.DLSign;
import com.lansavex.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.lansavex.bramelin.mobile.ui.dralero.STSign;
import com.lansavex.bramelin.mobile.ui.ic.BtSearchIC;
import com.lansavex.bramelin.mobile.ui.ic.ICSign;
import com.lansavex.bramelin.mobile.ui.ic.ICKcTrading;
import com.lansavex.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.landi.BtSearchLandi;
import com.lansavex.bramelin.mobile.ui.landi.LDSign;
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
import com.lansavex.bramelin.mobile.ui.ty.TYSign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Wallet top-up by card: 钱包 on the home page, 账户充值 of 100.00, the TY633 reads the card, the card holder
 * types the PIN and signs; the card pays and the wallet holds the amount less the fee. A signature the host misses
 * ends on the failure page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTopUpTest extends MeCards {

    @Test
    public void topsUpTheWalletByCard() throws Exception {
        card.setProperty("card.kind", "MAG");
        Store.Merchant merchant = server.store().merchant(MeJobs.CUSTOMER_NO);
        UISubMain home = home();
        bindAndInit(home);
        item(home, "A09");
        UIKcMain wallet = (UIKcMain) Jobs.next();
        Jobs.click(wallet, R.id.kc_main_zh_set);
        UIKcAccount topUp = (UIKcAccount) Jobs.next();
        Jobs.type(topUp, R.id.kc_amount, "100.00");
        // the amount credited (less the fee of 0.5 %), as the screen shows it
        assertEquals("99.50 ", Jobs.text(topUp, R.id.kc_dzje));
        Jobs.click(topUp, R.id.kc_acconut_btn);
        Jobs.next();
        pin();
        Activity sign = Jobs.next();
        assertEquals(TYSign.class, sign.getClass());
        sign(sign);
        Activity result = Jobs.next();
        assertEquals(UIKcSuccessOrFail.class, result.getClass());
        assertEquals("succ", result.getIntent().getStringExtra("state"));
        Store.Order paid = server.store().ordersOf(MeJobs.CUSTOMER_NO, "KC").get(0);
        assertEquals(10000, paid.amount);
        assertEquals(50, paid.fee);
        assertEquals("SUCCESS", paid.status);
        assertEquals(9950, merchant.wallet);
    }

    @Test
    public void aMistypedPinOnTheI21bShowsOneFailurePage() throws Exception {
        card.setProperty("reader.sn", "2024000100");
        UISubMain home = home();
        bindAndInit(home, 8, BtSearchIC.class);
        item(home, "A09");
        UIKcMain wallet = (UIKcMain) Jobs.next();
        Jobs.click(wallet, R.id.kc_main_zh_set);
        UIKcAccount topUp = (UIKcAccount) Jobs.next();
        Jobs.type(topUp, R.id.kc_amount, "100.00");
        Jobs.click(topUp, R.id.kc_acconut_btn);
        Jobs.next(ICSwipAndPIN.class);
        enterPin("654321");
        Jobs.next(ICKcTrading.class);
        Activity result = Jobs.next(UIKcSuccessOrFail.class);
        assertEquals("fail", result.getIntent().getStringExtra("state"));
        Jobs.run(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, server.store().merchant(MeJobs.CUSTOMER_NO).wallet);
    }

    @Test
    public void aSignatureTheHostMissesOnTheTy633ShowsTheFailurePage() throws Exception {
        card.setProperty("card.kind", "MAG");
        assertEquals("fail", missedSignature(5, BtSearchTy.class, true, TYSign.class));
    }

    @Test
    public void aSignatureTheHostMissesOnTheI21bShowsTheFailurePage() throws Exception {
        card.setProperty("reader.sn", "2024000100");
        assertEquals("fail", missedSignature(8, BtSearchIC.class, true, ICSign.class));
    }

    @Test
    public void aSignatureTheHostMissesOnTheC821ShowsTheFailurePage() throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("reader.sn", "C821202400001");
        assertEquals("fail", missedSignature(2, BtSearchDralero.class, false, STSign.class));
    }

    @Test
    public void aSignatureTheHostMissesOnTheM35ShowsTheFailurePage() throws Exception {
        card.setProperty("card.kind", "MAG");
        assertEquals("fail", missedSignature(1, BtSearchLandi.class, false, LDSign.class));
    }

    @Test
    public void aSignatureTheHostMissesOnTheP27ShowsTheFailurePage() throws Exception {
        card.setProperty("card.kind", "MAG");
        // the P27's signing screen opens the main edition's result page (the merchant DL screens are that edition's)
        assertEquals("fail", missedSignature(9, BtSearchDL.class, true, DLSign.class,
                com.bramelin.mobile.ui.UIKcSuccessOrFail.class));
    }

    /**
     * A top-up of 100.00 by the reader of the row (the PIN typed in the app or on the reader) until its signature,
     * which the host then misses: the state the result screen is opened with.
     */
    private String missedSignature(int row, Class<? extends Activity> search, boolean pinInApp,
            Class<? extends Activity> signing) throws Exception {
        return missedSignature(row, search, pinInApp, signing, UIKcSuccessOrFail.class);
    }

    /** As above, the result screen being of the class. */
    private String missedSignature(int row, Class<? extends Activity> search, boolean pinInApp,
            Class<? extends Activity> signing, Class<? extends Activity> result) throws Exception {
        UISubMain home = home();
        bindAndInit(home, row, search);
        item(home, "A09");
        Jobs.click(Jobs.next(UIKcMain.class), R.id.kc_main_zh_set);
        UIKcAccount topUp = Jobs.next(UIKcAccount.class);
        Jobs.type(topUp, R.id.kc_amount, "100.00");
        Jobs.click(topUp, R.id.kc_acconut_btn);
        Jobs.next();
        if (pinInApp) {
            enterPin("123456");
        }
        Jobs.next();
        Activity sign = Jobs.next(signing);
        hostGone();
        sign(sign);
        return Jobs.next(result).getIntent().getStringExtra("state");
    }
}
