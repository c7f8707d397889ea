package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.lansavex.bramelin.mobile.ui.common.BindDevice;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Reader setup: from the home page's 其他功能 the merchant binds the TY633 the search finds (the screen tells that it
 * read the SN, which is bound to the merchant on the server, and that the bind succeeded) and initialises it (master
 * key, sign-in keys, batch and trace). Binding an N38, the screen takes the serial from the app's own check broadcast
 * only, not from another app's.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSetupTest extends MeCards {

    @Test
    public void bindsAndInitialisesTheReaderTheSearchFinds() throws Exception {
        bindAndInit(home());
        assertEquals(MeJobs.CUSTOMER_NO, server.store().device("CR202400000001").customerNo);
        assertEquals(MeDevizeType.TY, AppContext.getMeCurrDevizeType());
        assertEquals("CR202400000001", AppContext.getSn());
        assertTrue(ShadowToast.showedToast("已读取刷卡器序列号"));
        assertTrue(ShadowToast.showedToast("刷卡器绑定成功"));
        assertTrue(AppContext.isInitSuccess());
    }

    @Test
    public void n38BindTakesTheSerialOnlyFromTheAppsOwnCheck() throws Exception {
        BindDevice bind = chooseReader(home(), 0); // N38
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        String sn = AppContext.getSn();
        // another app broadcasts the check's action with its own serial: the bind screen keeps the serial it had
        RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent("check_ok_action").putExtra("g-s", "OTHER0000000001"));
        Jobs.run(300);
        assertEquals(sn, AppContext.getSn());
        // the app's own check (MeCheckDialog, through the bind screen) still hands its serial over
        bind.sendBroadcast(new Intent("check_ok_action").putExtra("g-s", "CR202400000001"));
        Jobs.run(300);
        assertEquals("CR202400000001", AppContext.getSn());
    }
}
