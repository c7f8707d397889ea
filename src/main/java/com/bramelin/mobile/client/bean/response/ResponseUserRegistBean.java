/*
 * Registration response with no fields of its own; toString prints only the inherited response
 * code and error message.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseUserRegistBean extends ResponseBean {
    @Override
    public String toString() {
        return "ResponseUserRegistBean [responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
    }
}
