package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.lansavex.bramelin.mobile.ui.ty.LsyBtSearchTy;
import com.lansavex.bramelin.mobile.ui.ty.LsyTYSign;
import com.lansavex.bramelin.mobile.ui.ty.LsyTYTrading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Quota package: 乐收银 on the home page; its page asks to pay 100.00 by card on a TY633, the app places the
 * order and connects the merchant's reader, the card holder types the PIN and signs; the order is paid. After a wrong
 * PIN, 继续刷卡 goes back to the package page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuotaPackageTest extends MeCards {

    /**
     * Opens 乐收银 with the TY633 bound; its page asks to pay 100.00 by card, and the reader found is opened (the card
     * is read, the PIN is asked for).
     */
    private UILeShouYin readerOpened() throws Exception {
        card.setProperty("card.kind", "MAG");
        UISubMain home = home();
        bindAndInit(home);
        item(home, "A12");
        return readerOpened((UILeShouYin) Jobs.next());
    }

    /** The package page asks to pay 100.00 by card on the TY633, and the reader found is opened. */
    private UILeShouYin readerOpened(UILeShouYin page) throws Exception {
        WebView web = (WebView) page.findViewById(R.id.ui_wv_lsy);
        // what the package page's 刷卡购买 alerts: device, amount, fee-free amount, rate
        shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(),
                "paybycard:leshouyin|TY633|100.00|10000.00|0.0038", new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        LsyBtSearchTy search = (LsyBtSearchTy) Jobs.next();
        Jobs.click(search, R.id.choose_blue_start);
        Jobs.run(300);
        tapRow((ListView) search.findViewById(R.id.choose_blue_listview), 0);
        Jobs.next();
        return page;
    }

    @Test
    public void buysAPackageByCard() throws Exception {
        readerOpened();
        pin();
        Activity sign = Jobs.next();
        assertEquals(LsyTYSign.class, sign.getClass());
        sign(sign);
        assertEquals(UILsySuccess.class, Jobs.next().getClass());
        Store.Record order = server.store().recordsOf(MeJobs.CUSTOMER_NO, "LSY").get(0);
        assertEquals(10000, order.amount);
        assertEquals("SUCCESS", order.status);
    }

    @Test
    public void paysOnTheNextTryAfterThePackageServerWasUnreachable() throws Exception {
        readerOpened();
        hostGone();
        enterPin("123456");
        LsyTYTrading unreachable = Jobs.next(LsyTYTrading.class);
        Jobs.until(() -> assertTrue(unreachable.findViewById(R.id.swipe_continue).isShown()));

        System.setProperty(ServerAddress.PROPERTY, server.address());
        Jobs.click(unreachable, R.id.swipe_continue);
        readerOpened(Jobs.next(UILeShouYin.class));
        pin();
        assertEquals(LsyTYSign.class, Jobs.next().getClass());
    }

    @Test
    public void triesAgainAfterAWrongPin() throws Exception {
        String url = shadowOf((WebView) readerOpened().findViewById(R.id.ui_wv_lsy)).getLastLoadedUrl();
        enterPin("654321");
        LsyTYTrading refused = Jobs.next(LsyTYTrading.class);
        Jobs.until(() -> assertTrue(refused.findViewById(R.id.swipe_continue).isShown()));
        Jobs.click(refused, R.id.swipe_continue);
        UILeShouYin again = Jobs.next(UILeShouYin.class);
        assertEquals(url, shadowOf((WebView) again.findViewById(R.id.ui_wv_lsy)).getLastLoadedUrl());
    }
}
