package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.landi.LsyBtSearchLandi;
import com.bramelin.mobile.ui.landi.LsyLDSign;
import com.bramelin.mobile.ui.landi.LsyLDTrading;
import com.bramelin.mobile.ui.ty.LsyBtSearchTy;
import com.bramelin.mobile.ui.ty.LsyTYSign;
import com.bramelin.mobile.ui.ty.LsyTYTrading;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Buy a fee-free quota package, paid by card (91). On the quota-package page the merchant picks a 300.00
 * package for his TY633; the order is placed, the reader is found and opened, the card is read and its PIN typed,
 * the package is paid over the quota-package socket, the holder signs and the purchase is confirmed. After a wrong
 * PIN the merchant swipes again (继续刷卡) from the quota-package page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuotaPackageTest extends CardJobs {

    /**
     * Signs in with the TY633 bound and opens the quota-package page; its buy button (a 300.00 package for the TY633)
     * finds and opens the reader, which waits for the card and the PIN.
     */
    private Activity readerOpened() throws Exception {
        card.setProperty("card.kind", "MAG");
        login();
        bindReader(0);

        UISubMain home = homePage();
        home.execLocalMethod("A12", null);
        return readerOpened(start(UILeShouYin.class, nextActivity(home)));
    }

    /** The quota-package page's buy button finds and opens the reader, as above. */
    private Activity readerOpened(UILeShouYin page) throws Exception {
        // the page's buy button: device, amount, free quota, rate
        WebView web = (WebView) page.findViewById(R.id.ui_wv_lsy);
        assertEquals(ServerAddress.url(AppContext.lsy_url), shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", "paybycard:leshouyin|TY633|300.00|30000.00|0.38",
                new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        Intent next = nextActivity(page);
        assertEquals(LsyBtSearchTy.class.getName(), next.getComponent().getClassName());

        LsyBtSearchTy search = start(LsyBtSearchTy.class, next);
        click(search, R.id.choose_blue_start);
        ListView found = (ListView) search.findViewById(R.id.choose_blue_listview);
        waitFor(() -> found.getAdapter().getCount() > 0);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        next = nextActivity(search);
        assertEquals(TYSwipAndPIN.class.getName(), next.getComponent().getClassName());
        return start(TYSwipAndPIN.class, next);
    }

    @Test
    public void buysAPackageByCard() throws Exception {
        Activity reader = readerOpened();
        enterPin(card.getProperty("card.pin"));
        Intent next = nextActivity(reader);
        assertEquals(LsyTYTrading.class.getName(), next.getComponent().getClassName());
        next = nextActivity(start(LsyTYTrading.class, next));
        assertEquals(LsyTYSign.class.getName(), next.getComponent().getClassName());
        Activity pad = start(LsyTYSign.class, next);
        sign(pad);
        assertEquals(UILsySuccess.class.getName(), nextActivity(pad).getComponent().getClassName());

        Store.Order paid = server.store().ordersOf("8880000001", "LSY").get(0);
        assertEquals(30000, paid.amount);
        assertEquals("SUCCESS", paid.status);
    }

    @Test
    public void aChipPackageOnTheM35IsSignedWithTheCardsReplyAndItsReference() throws Exception {
        // a chip card whose data holds no TSI (9B)
        card.setProperty("card.field55", card.getProperty("card.field55").replace("9B02E800", ""));
        login();
        bindReader(2);
        UISubMain home = homePage();
        home.execLocalMethod("A12", null);
        UILeShouYin page = start(UILeShouYin.class, nextActivity(home));
        WebView web = (WebView) page.findViewById(R.id.ui_wv_lsy);
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", "paybycard:leshouyin|M35|300.00|30000.00|0.38",
                new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        Intent next = nextActivity(page);
        assertEquals(LsyBtSearchLandi.class.getName(), next.getComponent().getClassName());
        LsyBtSearchLandi search = start(LsyBtSearchLandi.class, next);
        click(search, R.id.choose_blue_start);
        ListView found = (ListView) search.findViewById(R.id.choose_blue_listview);
        // the reader reports its find a second after the search thread asked
        waitFor(() -> {
            advance(100);
            return found.getAdapter().getCount() > 0;
        });
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        next = nextActivity(search);
        assertEquals(LDSwipAndPIN.class.getName(), next.getComponent().getClassName());
        next = nextActivity(start(LDSwipAndPIN.class, next));
        assertEquals(LsyLDTrading.class.getName(), next.getComponent().getClassName());
        next = nextActivity(start(LsyLDTrading.class, next));
        assertEquals(LsyLDSign.class.getName(), next.getComponent().getClassName());
        // the chip data the card gave back, with the missing TSI written with length 00
        String field55 = next.getStringExtra("field55ForSign");
        assertTrue(field55, field55.contains("9B00"));
        String reference = server.store().ordersOf("8880000001", "LSY").get(0).rrn;
        assertEquals(reference, next.getStringExtra("retrievalReferenceNumber"));
    }

    @Test
    public void paysOnTheNextTryAfterTheQuotaServerWasUnreachable() throws Exception {
        Activity reader = readerOpened();
        hostGone();
        enterPin(card.getProperty("card.pin"));
        LsyTYTrading unreachable = start(LsyTYTrading.class, nextActivity(reader));
        waitFor(() -> unreachable.findViewById(R.id.swipe_continue).isShown());

        System.setProperty(ServerAddress.PROPERTY, server.address());
        click(unreachable, R.id.swipe_continue);
        reader = readerOpened(start(UILeShouYin.class, nextActivity(unreachable)));
        enterPin(card.getProperty("card.pin"));
        Intent next = nextActivity(start(LsyTYTrading.class, nextActivity(reader)));
        assertEquals(LsyTYSign.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void triesAgainAfterAWrongPin() throws Exception {
        Activity reader = readerOpened();
        enterPin("654321");
        Intent next = nextActivity(reader);
        assertEquals(LsyTYTrading.class.getName(), next.getComponent().getClassName());
        LsyTYTrading refused = start(LsyTYTrading.class, next);
        waitFor(() -> refused.findViewById(R.id.swipe_continue).isShown());
        click(refused, R.id.swipe_continue);
        UILeShouYin page = start(UILeShouYin.class, nextActivity(refused));
        WebView web = (WebView) page.findViewById(R.id.ui_wv_lsy);
        assertEquals(ServerAddress.url(AppContext.lsy_url), shadowOf(web).getLastLoadedUrl());
    }
}
