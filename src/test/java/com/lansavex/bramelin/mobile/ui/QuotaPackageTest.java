package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.ty.LsyBtSearchTy;
import com.lansavex.bramelin.mobile.ui.ty.LsyTYSign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

/**
 * Quota package (J10): 乐收银 on the home page; its page asks to pay a package by card (paybycard:leshouyin), the
 * server opens the order, the merchant's TY633 is found again and signs in, reads the card, the card holder types the PIN and signs,
 * the server pays the order and UILsySuccess shows the package bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuotaPackageTest extends MeCards {

    @Test
    public void buysAPackageByCard() throws Exception {
        UISubMain home = home();
        bindAndInit(home);
        item(home, "A12");
        UILeShouYin page = (UILeShouYin) Jobs.next(3000);
        WebView web = (WebView) page.findViewById(R.id.ui_wv_lsy);
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", "paybycard:leshouyin|TY633|300.00|0.00|0.38",
                new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        LsyBtSearchTy search = (LsyBtSearchTy) Jobs.next(3000);
        Jobs.click(search, R.id.choose_blue_start);
        Jobs.run(300);
        tapRow((ListView) search.findViewById(R.id.choose_blue_listview), 0);
        Jobs.next(20000);
        pin(); // LsyTYTrading
        LsyTYSign pad = (LsyTYSign) Jobs.next(20000);
        sign(pad);
        assertEquals(UILsySuccess.class, Jobs.next(20000).getClass());
        Store.Record bought = server.store().recordsOf(MeJobs.CUSTOMER_NO, "LSY").get(0);
        assertEquals("SUCCESS", bought.status);
        assertEquals(30000, bought.amount);
    }
}
