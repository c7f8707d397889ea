package com.bramelin.mobile.activity.machines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.dralero.KeyTestDralero;
import com.bramelin.mobile.ui.landi.InitializationLandi;
import com.bramelin.mobile.ui.mf.KeyTestLandi;
import com.bramelin.mobile.ui.newland.KeyTestNewLand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Store;

/**
 * Initialise a reader. A bound M35 that was never initialised sends the merchant who wants to take a payment
 * to its initialisation screen: parameters and master key, sign-in with the PIN and MAC keys, batch and trace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class InitReaderTest extends CardJobs {

    @Test
    public void initialisesTheM35BeforeAPayment() throws Exception {
        login();
        bind(2);
        assertFalse(AppContext.isInitSuccess());
        ConsumeScreen consume = consumeScreen();
        type(consume, R.id.et_input_swip_acc, "1.00");
        click(consume, R.id.bt_go_swip);
        Intent next = nextActivity(consume);
        assertEquals(InitializationLandi.class.getName(), next.getComponent().getClassName());
        InitializationLandi init = start(InitializationLandi.class, next);
        waitFor(() -> init.findViewById(R.id.initialing_failed_link) != null);
        assertEquals(init.getString(R.string.init_success),
                ((TextView) init.findViewById(R.id.initialing_label)).getText().toString());
        assertTrue(AppContext.isInitSuccess());
        Store.Device reader = server.store().device("CR202400000001");
        assertNotNull(reader.pik);
        assertEquals(reader.terminalCode, AppContext.getTerminalCode());
    }

    @Test
    public void loadsEveryIcKeyTheServerHoldsIntoTheMe30() throws Exception {
        // the server holds fewer keys than the screen has room for
        login();
        bindReader(6);
        KeyTestNewLand keys = start(KeyTestNewLand.class, new Intent());
        click(keys, R.id.add_pk_btn);
        waitFor(() -> "IC_PK_FINISH_SUCCESS".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loadsTheOneIcKeyTheServerHoldsThroughTheTyKeyTest() throws Exception {
        login();
        bindReader(2);
        loadsEveryIcKey(start(com.bramelin.mobile.ui.ty.KeyTestLandi.class, new Intent()));
    }

    @Test
    public void loadsFourIcKeysIntoTheC821() throws Exception {
        serverHoldsFourIcKeys();
        card.setProperty("reader.sn", "C821202400001");
        login();
        bindReader(3);
        loadsEveryIcKey(start(KeyTestDralero.class, new Intent()));
    }

    @Test
    public void loadsFourIcKeysIntoTheM35() throws Exception {
        serverHoldsFourIcKeys();
        login();
        bindReader(2);
        loadsEveryIcKey(start(KeyTestLandi.class, new Intent()));
    }

    @Test
    public void loadsFourIcKeysIntoTheLd18() throws Exception {
        serverHoldsFourIcKeys();
        card.setProperty("reader.name", "LD18");
        login();
        bindReader(7);
        loadsEveryIcKey(start(com.bramelin.mobile.ui.landi.KeyTestLandi.class, new Intent()));
    }

    @Test
    public void loadsFourIcKeysIntoTheMe30() throws Exception {
        serverHoldsFourIcKeys();
        login();
        bindReader(6);
        loadsEveryIcKey(start(KeyTestNewLand.class, new Intent()));
    }

    @Test
    public void loadsTheOneIcKeyTheServerHoldsIntoTheLd18() throws Exception {
        card.setProperty("reader.name", "LD18");
        login();
        bindReader(7);
        loadsEveryIcKey(start(com.bramelin.mobile.ui.landi.KeyTestLandi.class, new Intent()));
    }

    @Test
    public void loadsTheOneIcKeyTheServerHoldsThroughTheQposKeyTest() throws Exception {
        card.setProperty("reader.name", "LD18");
        login();
        bindReader(7);
        loadsEveryIcKey(start(com.bramelin.mobile.qpos.QPKeyTestQpos.class, new Intent()));
    }

    @Test
    public void loadsFourIcKeysThroughTheQposKeyTestOfBothEditions() throws Exception {
        serverHoldsFourIcKeys();
        card.setProperty("reader.name", "LD18");
        login();
        bindReader(7);
        loadsEveryIcKey(start(com.bramelin.mobile.qpos.QPKeyTestQpos.class, new Intent()));
        ShadowToast.reset();
        loadsEveryIcKey(start(com.lansavex.bramelin.mobile.qpos.QPKeyTestQpos.class, new Intent()));
    }

    private void serverHoldsFourIcKeys() {
        String key = server.store().icKeys.get(0);
        for (String index : new String[] {"03", "04", "08"}) {
            server.store().icKeys.add(key.replace("9F220102", "9F2201" + index));
        }
    }

    private void loadsEveryIcKey(Activity keys) throws Exception {
        click(keys, R.id.add_pk_btn);
        waitFor(() -> "IC_PK_FINISH_SUCCESS".equals(ShadowToast.getTextOfLatestToast()));
    }
}
