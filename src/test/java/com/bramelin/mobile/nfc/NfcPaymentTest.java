package com.bramelin.mobile.nfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UINfcPay;
import com.bramelin.mobile.ui.common.NfcConsumeScreen;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.Store;

/**
 * Job 20: tap-card payment through the phone's NFC. The merchant types the amount, the card holder holds the card to
 * the phone, types the PIN and signs; the host approves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = ContactlessCard.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NfcPaymentTest extends CardJobs {

    @Test
    public void paysWithACardHeldToThePhone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        login();

        NfcConsumeScreen amount = start(NfcConsumeScreen.class, new Intent());
        type(amount, R.id.consume_input_edit, "8.88");
        click(amount, R.id.ok);
        Intent next = nextActivity(amount);
        assertEquals(UINfcPay.class.getName(), next.getComponent().getClassName());
        ActivityController<UINfcPay> pay = open(UINfcPay.class, next);
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] { 1, 2, 3, 4 }),
                ClassParameter.from(int[].class, new int[] { 3 }),
                ClassParameter.from(Bundle[].class, new Bundle[] { new Bundle() }), ClassParameter.from(long.class, 0L));
        pay.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        enterPin("123456");
        next = nextActivity(pay.get());
        assertEquals(NfcTrading.class.getName(), next.getComponent().getClassName());
        next = nextActivity(start(NfcTrading.class, next));
        assertEquals(NFCSign.class.getName(), next.getComponent().getClassName());
        NFCSign pad = start(NFCSign.class, next);
        sign(pad);
        answer(R.string.refresh_order_list);
        assertEquals(UITradeManageActivity.class.getName(), nextActivity(pad).getComponent().getClassName());

        Store.Order paid = server.store().ordersOf(AppContext.getCustomerNo(), "NFC").get(0);
        assertEquals(888, paid.amount);
        assertEquals("6212340000000000018", paid.pan);
    }
}
