package com.lansavex.bramelin.mobile.ui.listener;

/**
 * 防重复点击，同主版本的 NoDoubleClickListener
 */
public abstract class NoDoubleClickListener extends com.bramelin.mobile.ui.listener.NoDoubleClickListener {
}
