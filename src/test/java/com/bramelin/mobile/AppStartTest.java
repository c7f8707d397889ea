package com.bramelin.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.bramelin.mobile.ui.UIAppStart;
import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.ui.UINavi;
import com.lansavex.bramelin.mobile.ui.MeUINavi;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * UIAppStart picks the next screen from what AppContext keeps (the guide of the first start: FirstStartGuideTest):
 * the home screen of the merchant's edition (by MCC) when signed in, else the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Starts the splash screen, waits out its delay and returns the screen it opened. */
	private String next() {
		UIAppStart start = Robolectric.buildActivity(UIAppStart.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent intent = shadowOf(start).getNextStartedActivity();
		return intent.getComponent().getClassName();
	}

	@Test
	public void signedInMerchantGoesToTheHomeOfItsEdition() {
		AppContext.setFirstStart(app, false);
		AppContext.setLoginStatus(app, true);
		AppContext.setMCC(app, "9995812");
		assertEquals(UINavi.class.getName(), next());
		AppContext.setMCC(app, "");
		assertEquals(UINavi.class.getName(), next());
		AppContext.setMCC(app, "5812");
		assertEquals(MeUINavi.class.getName(), next());
	}

	@Test
	public void signedOutOpensLoginAndLogoutEndsTheSession() {
		AppContext.setFirstStart(app, false);
		assertEquals(UILogin.class.getName(), next());
		AppContext.setLoginStatus(app, true);
		AppContext.setLoginKey(app, "llk");
		AppContext.logout(app);
		assertEquals("", AppContext.getLoginKey());
		assertEquals(UILogin.class.getName(), next());
	}
}
