package com.bramelin.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.activity.machines.UIDeviceList;
import com.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.bramelin.mobile.bbpos.InitializationBBPOS_BT;
import com.bramelin.mobile.ui.landi.InitializationLandi;
import com.bramelin.mobile.utils.vo.DevizeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 刷卡前的检查（Tools.IsInitialize、IsCheck）：没有绑定机具进机具列表，已绑定未初始化进该类型的初始化页面，
 * 已初始化未连接进蓝牙搜索页面，都就绪时不跳转
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderGateTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).create().get();
		AppContext.btBbposConnectState = false;
	}

	@After
	public void tearDown() {
		AppContext.btBbposConnectState = false;
	}

	private void reader(boolean bound, DevizeType type, boolean initialised) {
		AppContext.setDeviceIsBind(activity, bound);
		AppContext.setCurrDevizeType(activity, type);
		AppContext.setInitSuccess(activity, initialised);
	}

	private String next() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void notBoundOpensTheDeviceList() {
		reader(false, DevizeType.NULL, false);
		assertFalse(Tools.IsInitialize(activity, null));
		assertEquals(UIDeviceList.class.getName(), next());
	}

	@Test
	public void boundButNotInitialisedOpensTheTypesInitialisation() {
		reader(true, DevizeType.M188, false);
		assertFalse(Tools.IsInitialize(activity, null));
		assertEquals(InitializationBBPOS_BT.class.getName(), next());

		reader(true, DevizeType.LD18, false);
		assertFalse(Tools.IsInitialize(activity, null));
		assertEquals(InitializationLandi.class.getName(), next());
	}

	@Test
	public void initialisedButNotConnectedOpensTheSearch() {
		reader(true, DevizeType.M188, true);
		assertTrue(Tools.IsInitialize(activity, null));
		assertFalse(Tools.IsCheck(activity, null));
		assertEquals(BtSearchBTbbpos.class.getName(), next());
	}

	@Test
	public void readyReaderGoesOn() {
		reader(true, DevizeType.M188, true);
		AppContext.btBbposConnectState = true;
		assertTrue(Tools.IsInitialize(activity, null));
		assertTrue(Tools.IsCheck(activity, null));
		assertNull(next());
	}

}
