package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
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

    @Test
    public void showsANewerPagePackage() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("app.cfg"));
        out.write("[{\"packageType\":\"main\",\"url\":\"resource/\",\"pageVer\":\"1.1\"}]".getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("resource/index.html"));
        out.write("<html><body>1.1</body></html>".getBytes("UTF-8"));
        out.close();
        byte[] page = zip.toByteArray();
        server.store().app.put("page", ISO8583Utile.bytesToHexString(page));
        server.store().app.put("pageMd5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(page))));
        server.store().app.put("pageVer", "1.1");
        server.store().app.put("pageUrl", ServerAddress.url("http://v.payapp.example/mes/res/page"));

        MeJobs.signInToNavi();
        UISubMain home = start(UISubMain.class);
        WebView web = (WebView) home.findViewById(R.id.sub_main_web);
        until(() -> assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file://" + home.getFilesDir()
                + "/zip/resource/index.html")));
    }
}
