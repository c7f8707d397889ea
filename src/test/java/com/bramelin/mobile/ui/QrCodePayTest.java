package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * QR-code collection. The home screen's 扫码收款 opens UIQrCodePay, which loads the server's collection page
 * with the operator's login key.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodePayTest extends CardJobs {

    @Test
    public void homeScreenOpensTheCollectionPage() throws Exception {
        login();
        UISubMain home = homePage();
        click(home, R.id.scan_code_payment_ll);

        UIQrCodePay page = start(UIQrCodePay.class, nextActivity(home));
        WebView web = (WebView) page.findViewById(R.id.ui_wv_yunpiao);
        assertEquals("http://127.0.0.1:" + server.httpPort() + "/customerapp//qrcode/qrcodeReceiveQR",
                shadowOf(web).getLastLoadedUrl());
        assertEquals(AppContext.getLtLoginKey(), shadowOf(web).getLastAdditionalHttpHeaders().get("LOGINKEY"));
    }
}
