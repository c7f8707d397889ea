package com.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cloud bill. The merchant opens the cloud-bill page from its banner on the home page, the page asks for a
 * scan, the camera sees an invoice's QR code, and the decoded text is handed back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBillTest extends CardJobs {

    private static final String CODE = "https://fp.example/inv?no=0123456789";

    @Test
    public void scannedCodeReachesTheBillPage() throws Exception {
        login();
        UISubMain home = homePage();
        tapBanner(home, "native|A18");
        UIYunPiao bill = start(UIYunPiao.class, nextActivity(home));
        WebView web = (WebView) bill.findViewById(R.id.ui_wv_yunpiao);
        assertEquals("http://127.0.0.1:" + server.httpPort() + "/customerapp//cloudBill/scanningQR?loginKey="
                + AppContext.getLoginKey() + "&customer=8880000001", shadowOf(web).getLastLoadedUrl());

        // the page's scan button
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", "java:open:scanning", new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        }));
        ShadowLooper.idleMainLooper();
        Intent scan = shadowOf(bill).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = start(CaptureActivity.class, scan);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        shadowOf(bill).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("javascript:getDataQR('00','" + CODE + "')", shadowOf(web).getLastLoadedUrl());
    }

    /** Swipes the home page's banners to the one the server links to cm, and taps it. */
    private void tapBanner(UISubMain home, String cm) throws Exception {
        int at = 0;
        while (!cm.equals(server.store().banners.get(at).get("cm"))) {
            at++;
        }
        ViewPager pager = (ViewPager) ((ViewGroup) home.findViewById(R.id.sub_main_lb)).getChildAt(0);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == server.store().banners.size());
        pager.setCurrentItem(at, false);
        layout(home);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).performClick();
            }
        }
    }

    /** A camera preview frame (NV21) showing the QR code of CODE on white. */
    private static byte[] frame(int width, int height) throws Exception {
        int side = Math.min(width, height) - 40;
        BitMatrix qr = new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean black = x >= left && x < left + side && y >= top && y < top + side && qr.get(x - left, y - top);
                nv21[y * width + x] = (byte) (black ? 16 : 235);
            }
        }
        return nv21;
    }
}
