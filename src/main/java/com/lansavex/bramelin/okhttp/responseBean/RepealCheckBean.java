/*
 * Holds a response that adds a single nowStr string to the base fields.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import android.text.TextUtils;

public class RepealCheckBean extends BaseResponseBean {

    private static final long serialVersionUID = 1L;

    public String nowStr;

    @Override
    public String toString() {
        // Success is always printed, even when null; reason and nowStr appear only when non-empty,
        // joined without separators.
        StringBuffer sb = new StringBuffer();
        sb.append("success : " + success);
        if(!TextUtils.isEmpty(reason)){
            sb.append("reason : " + reason);
        }
        if(!TextUtils.isEmpty(nowStr)){
            sb.append("nowStr : " + nowStr);
        }
        return sb.toString();
    }

}
