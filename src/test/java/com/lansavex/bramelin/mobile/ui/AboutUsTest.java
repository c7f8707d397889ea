package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.sun.net.httpserver.HttpServer;

/**
 * About and version check (merchant menu): UIAboutUs asks the server for a newer version and opens UIAppUpdate with it, which
 * downloads it; with none, it says so.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutUsTest extends Jobs {

    @Test
    public void newerVersionOpensTheUpdate() throws Exception {
        server.store().app.put("appVer", "9.0");
        server.store().app.put("appUrl", "http://v.payapp.example/app.apk");
        UISubMerchant merchant = MeJobs.merchantTab();
        start(UISubMain.class);
        UIAboutUs about = MeJobs.openMenu(merchant, 7, UIAboutUs.class);
        click(about, R.id.safe_about_check);
        UIAppUpdate update = next(UIAppUpdate.class);
        assertEquals("http://v.payapp.example/app.apk", update.getIntent().getStringExtra("URL"));
    }

    @Test
    public void anUpdateSentWithoutItsLengthIsDownloaded() throws Exception {
        byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_")); // a package of this app
        HttpServer files = offerUpdate(apk, false); // chunked: no content length
        try {
            UISubMerchant merchant = MeJobs.merchantTab();
            start(UISubMain.class);
            UIAboutUs about = MeJobs.openMenu(merchant, 7, UIAboutUs.class);
            click(about, R.id.safe_about_check);
            UIAppUpdate update = next(UIAppUpdate.class);
            // every percentage the download shows
            List<String> shown = shown(update, R.id.percentage);
            click(update, R.id.update_btn);
            until(() -> assertTrue(update.findViewById(R.id.install_btn_75).isEnabled()));
            assertFalse(shown.toString().contains("-"));
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void currentVersionSaysNoUpdate() throws Exception {
        UISubMerchant merchant = MeJobs.merchantTab();
        start(UISubMain.class);
        UIAboutUs about = MeJobs.openMenu(merchant, 7, UIAboutUs.class);
        click(about, R.id.safe_about_check);
        until(() -> assertEquals(about.getString(R.string.app_update_no_update), ShadowToast.getTextOfLatestToast()));
    }
}
