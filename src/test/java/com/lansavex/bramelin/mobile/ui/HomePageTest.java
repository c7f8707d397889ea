package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;

/**
 * Home page (MAIN tab): UISubMain shows the home page of the assets, whose items call the app through an alert that
 * WebJSInterface turns into a local function; the activities item opens UIAdvertisementShow.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest extends Jobs {

    @Test
    public void activitiesItemOpensTheActivitiesPage() throws Exception {
        MeJobs.signInToNavi();
        UISubMain home = start(UISubMain.class);
        WebView web = (WebView) home.findViewById(R.id.sub_main_web);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(AppConfig.INIT_OLD_PAGE_PATH));

        // what the page's call('A07') alerts
        InputStream in = home.getAssets().open("initPages/resource/index.html");
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        String alert = page.substring(page.indexOf("alert('") + 7, page.indexOf("');", page.indexOf("alert('")))
                .replace("' + code + '", "A07");
        shadowOf(web).getWebChromeClient().onJsAlert(web, AppConfig.INIT_OLD_PAGE_PATH, alert,
                new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        next(UIAdvertisementShow.class);
    }
}
