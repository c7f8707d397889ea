/*
 * ResponseBean subtype that adds no fields or methods of its own.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseDevMerchantBean extends ResponseBean {
}
