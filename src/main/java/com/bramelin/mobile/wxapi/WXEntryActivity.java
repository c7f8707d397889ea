package com.bramelin.mobile.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

/**
 * 微信界面回调
 */
public class WXEntryActivity extends WXCallbackActivity {

}
