package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UILogin;

import stubs.server.Server;

/**
 * Log out (merchant menu): signs the operator out on the server, clears the session and goes back to the main
 * edition's sign-in screen, closing MeUINavi.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantLogoutTest {

    private Server server;

    @Before
    public void setUp() throws Exception {
        server = Jobs.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        MeUINavi navi = MeJobs.signInToNavi();
        Jobs.click(navi, R.id.tab4_merchant);
        UISubMerchant merchant = Jobs.start(UISubMerchant.class);
        Jobs.click(merchant, R.id.logout_btn_001);
        assertEquals(UILogin.class, Jobs.next(5000).getClass());
        assertTrue(navi.isFinishing());
        assertFalse(AppContext.isLoginStatus());
        assertNull(server.store().operators(MeJobs.PHONE).get(0).llk);
    }
}
