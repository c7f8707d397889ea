/*
 * Login password check response with no fields beyond ResponseBean; toString prints the inherited
 * response code and error message.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseCheckLoginPwdBean extends ResponseBean {

    @Override
    public String toString() {
        return "ResponseBindDeviceBean [responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
    }

}
