/*
 * Response to the send-reserval-data call that adds no fields; toString shows only the inherited
 * response code and error message.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseSendReservalDataBean extends ResponseBean {

    @Override
    public String toString() {
        return "ResponseSendReservalDataBean [responseCode=" + responseCode +
                ", errorMsg=" + errorMsg + "]";
    }


}
