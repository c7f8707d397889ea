/*
 * Adds a single content string to MsgCenterBaseResponseBean.
 */
package com.bramelin.okhttp.responseBean;

import android.text.TextUtils;

import java.io.Serializable;

public class MsgCenterUnReadNumBean extends MsgCenterBaseResponseBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public String content;

    /**
     * Returns content, or an empty string when content is null or empty, so the result is never
     * null.
     */
    @Override
    public String toString() {
    	return !TextUtils.isEmpty(content)?content:"";
    }
}
