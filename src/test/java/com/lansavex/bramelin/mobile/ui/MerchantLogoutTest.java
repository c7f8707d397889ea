package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UILogin;

/**
 * Log out (merchant menu): signs the operator out on the server, clears the session and goes back to the main
 * edition's sign-in screen, closing MeUINavi.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantLogoutTest extends Jobs {

    @Test
    public void logoutEndsTheSession() throws Exception {
        MeUINavi navi = MeJobs.signInToNavi();
        click(navi, R.id.tab4_merchant);
        UISubMerchant merchant = start(UISubMerchant.class);
        click(merchant, R.id.logout_btn_001);
        next(UILogin.class);
        assertTrue(navi.isFinishing());
        assertFalse(AppContext.isLoginStatus());
        assertNull(server.store().operators(MeJobs.PHONE).get(0).llk);
    }
}
