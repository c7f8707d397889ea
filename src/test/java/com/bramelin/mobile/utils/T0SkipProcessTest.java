package com.bramelin.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bramelin.mobile.ui.UIRzBigPosNoLimit;
import com.bramelin.mobile.ui.UIRzBigPosResultIsProduct;
import com.bramelin.mobile.ui.UIRzBigPosTimeOutQueryFail;
import com.bramelin.mobile.ui.UIRzCreditFail;
import com.bramelin.mobile.ui.UIRzIShuaResultIsProduct;
import com.bramelin.mobile.ui.UIRzLimitICSuccResult;
import com.bramelin.mobile.ui.UIRzSwipCardOne;
import com.bramelin.mobile.ui.UIRziShuaNoLimit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 信用卡认证提额：按服务器返回的认证进度（posType、resultCode）进入的页面和带的参数
 */
@RunWith(RobolectricTestRunner.class)
public class T0SkipProcessTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	private Intent skip(String posType, String resultCode) {
		Tools.T0SkipProcess(activity, posType, resultCode);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertScreen(Class<?> screen, String posType, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(posType, intent.getStringExtra("posType"));
	}

	@Test
	public void notStartedOpensTheIntroduction() {
		assertScreen(UIRziShuaNoLimit.class, "SMALL", skip("SMALL", "00"));
		assertScreen(UIRzBigPosNoLimit.class, "BIG", skip("BIG", "00"));
	}

	@Test
	public void infoConfirmedOpensTheSwipeStep() {
		assertScreen(UIRzSwipCardOne.class, "SMALL", skip("SMALL", "01"));
		assertScreen(UIRzSwipCardOne.class, "BIG", skip("BIG", "01"));
	}

	@Test
	public void successOpensTheResultWithItsSuccessType() {
		Intent intent = skip("SMALL", "02");
		assertScreen(UIRzIShuaResultIsProduct.class, "SMALL", intent);
		assertEquals("0", intent.getStringExtra("successType"));
		assertScreen(UIRzLimitICSuccResult.class, "SMALL", skip("SMALL", "05"));
		intent = skip("BIG", "05");
		assertScreen(UIRzBigPosResultIsProduct.class, "BIG", intent);
		assertEquals("1", intent.getStringExtra("successType"));
	}

	@Test
	public void bigPosTimeoutAndQueryFailureOpenTheQueryPage() {
		Intent intent = skip("BIG", "03");
		assertScreen(UIRzBigPosTimeOutQueryFail.class, "BIG", intent);
		assertEquals("03", intent.getStringExtra("code"));
		assertEquals("04", skip("BIG", "04").getStringExtra("code"));
	}

	@Test
	public void failuresOpenTheFailPage() {
		Intent intent = skip("SMALL", "03");
		assertScreen(UIRzCreditFail.class, "SMALL", intent);
		assertEquals("timeout", intent.getStringExtra("tip"));
		intent = skip("BIG", "07");
		assertScreen(UIRzCreditFail.class, "BIG", intent);
		assertEquals("-1", intent.getStringExtra("successType"));
		assertNull(skip("SMALL", "99"));
	}

}
