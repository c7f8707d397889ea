/*
 * Holds a response with only the inherited success, reason and error fields.
 */
package com.lansavex.bramelin.okhttp.responseBean;

public class ResponseMerchantBean extends BaseResponseBean {

}
