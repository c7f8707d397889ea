/*
 * Reply type that adds nothing to ResponseBean and only calls its constructor.
 */
package com.lansavex.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseNfcSignBean extends ResponseBean {

	public ResponseNfcSignBean() {
		super();
	}

}
