package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

/**
 * About and version check (merchant menu): UIAboutUs asks the server for a newer version and opens UIAppUpdate with it; with none, it says so.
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
    public void currentVersionSaysNoUpdate() throws Exception {
        UISubMerchant merchant = MeJobs.merchantTab();
        start(UISubMain.class);
        UIAboutUs about = MeJobs.openMenu(merchant, 7, UIAboutUs.class);
        click(about, R.id.safe_about_check);
        until(() -> assertEquals(about.getString(R.string.app_update_no_update), ShadowToast.getTextOfLatestToast()));
    }
}
