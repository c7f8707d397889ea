package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.lansavex.bramelin.mobile.addsection.repair.MainPg;
import com.lansavex.bramelin.mobile.addsection.repair.WebActy;

/**
 * Service centre (TOOL tab): MainPg shows the service menu page of the assets; its repair link opens WebActy with
 * the repair page of the link, for the signed-in merchant.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCentreTest extends Jobs {

    /** The menu page's link whose href contains the marker, as the WebView hands it on (relative to the page). */
    static String menuLink(MainPg page, String marker) throws Exception {
        InputStream in = page.getAssets().open("myService/html/serviceMenu.html");
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(marker) + "[^\"]*)\"").matcher(html);
        assertTrue("no " + marker + " link", m.find());
        String href = m.group(1);
        return href.startsWith("tel:") ? href : "file:///android_asset/myService/html/" + href.replace("|", "%7C");
    }

    static void follow(MainPg page, String url) {
        WebView web = (WebView) page.findViewById(R.id.id_wbs);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** A screen of the TOOL tab goes back to a new MeUINavi, which opens on the TOOL tab again. */
    @Test
    public void navigationReturnsToTheToolTab() throws Exception {
        MeUINavi navi = MeJobs.signInToNavi();
        click(navi, R.id.tab3_tools);
        MeUINavi back = start(MeUINavi.class);
        assertEquals("TOOL", back.getTabHost().getCurrentTabTag());
    }

    @Test
    public void repairLinkOpensTheRepairPage() throws Exception {
        MeUINavi navi = MeJobs.signInToNavi();
        click(navi, R.id.tab3_tools);
        MainPg page = start(MainPg.class);
        WebView menu = (WebView) page.findViewById(R.id.id_wbs);
        assertEquals("file:///android_asset/myService/html/serviceMenu.html", shadowOf(menu).getLastLoadedUrl());

        follow(page, menuLink(page, "posRepair"));
        WebActy repair = next(WebActy.class);
        String url = repair.getIntent().getStringExtra("ur_l");
        assertTrue(url, url.startsWith("http") && url.endsWith("?customerNo=" + MeJobs.CUSTOMER_NO));
        WebView web = (WebView) repair.findViewById(R.id.id_wbs);
        assertEquals(ServerAddress.url(url), shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://" + server.address().split(":")[0]));
    }

    @Test
    public void phoneLinkDials() throws Exception {
        MeJobs.signInToNavi();
        MainPg page = start(MainPg.class);
        follow(page, menuLink(page, "tel:"));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
    }

    @Test
    public void linkWithAPercentSignOpensAsGiven() throws Exception {
        MeJobs.signInToNavi();
        MainPg page = start(MainPg.class);
        String link = "file:///android_asset/myService/html/serviceSomeQuestion.html?q=100%";
        follow(page, link);
        WebView web = (WebView) page.findViewById(R.id.id_wbs);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }
}
