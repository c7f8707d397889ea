/*
 * Serializable data for one message group row: a business type, title, time, icon id and drawables
 * for the normal and read states.
 */
package com.lansavex.bramelin.mobile.client.bean.ishua;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class MsgGroupData implements Serializable {
	private static final long serialVersionUID = 1L;
	public int busType;
	public String title;
	public String time;
	public int iconId;
	public Drawable iconDrawable;
	public Drawable iconReadDrawable;
}
