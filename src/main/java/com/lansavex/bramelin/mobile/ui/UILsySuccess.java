package com.lansavex.bramelin.mobile.ui;

/**
 * 乐收银额度包购买成功页（商户版）：同主版本，回到商户版的乐收银页面。
 */
public class UILsySuccess extends com.bramelin.mobile.ui.UILsySuccess {

	public UILsySuccess() {
		super(UILeShouYin.class);
	}
}
