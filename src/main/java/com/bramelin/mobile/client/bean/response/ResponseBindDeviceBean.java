/*
 * Device-binding response that adds no fields of its own; toString reports only the inherited
 * response code and error message.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseBindDeviceBean extends ResponseBean {

    @Override
    public String toString() {
        return "ResponseBindDeviceBean [responseCode=" + responseCode + ", errorMsg=" + errorMsg + "]";
    }


}
