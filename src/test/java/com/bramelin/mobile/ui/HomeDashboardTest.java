package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.sun.net.httpserver.HttpServer;

/**
 * Home dashboard: the collection tab shows today's card total and settled amount as the server counts
 * them, and offers the newer version the server names (UIAppUpdate), whose download passes the MD5 check.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest extends Jobs {

    @Test
    public void todaysTotals() throws Exception {
        paidOrder(server, 10000, "000000000101");
        paidOrder(server, 2550, "000000000102").settled = true;
        UISubMain home = tab(signInToNavi(), R.id.pay_card_ll, UISubMain.class);

        until(() -> assertEquals("125.50", text(home, R.id.today_credit_card_tv)));
        assertEquals("25.50", text(home, R.id.settlement_today_tv));
    }

    @Test
    public void offeredUpdatePassesTheMd5Check() throws Exception {
        downloadAndInstall(true);
    }

    @Test
    public void anUpdateSentWithoutItsLengthPassesTheMd5Check() throws Exception {
        downloadAndInstall(false);
    }

    /**
     * The offered update is downloaded (its length announced or, chunked, not), its progress shown from 0 to 100 %,
     * and installed.
     */
    private void downloadAndInstall(boolean announced) throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_")); // a package of this app
        HttpServer files = offerUpdate(apk, announced);
        try {
            server.store().app.put("appMd5", String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(apk))));
            tab(signInToNavi(), R.id.pay_card_ll, UISubMain.class);
            UIAppUpdate update = next(UIAppUpdate.class);
            // every percentage the download shows
            List<String> shown = shown(update, R.id.percentage);
            click(update, R.id.update_btn);
            until(() -> assertTrue(update.findViewById(R.id.install_btn_75).isEnabled()));
            assertFalse(shown.toString().contains("-"));
            shadowOf(update.getApplication()).clearNextStartedActivities();
            click(update, R.id.install_btn_75);
            Intent install = shadowOf(update.getApplication()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            files.stop(0);
        }
    }
}
