/*
 * Holds a response that wraps a list of withdrawal records in the recordlist field.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.util.List;

public class CashRecordBean extends BaseResponseBean{

	/** 提现信息集合 */
	public List<CashRecordItemBean> recordlist;
	@Override
	public String toString() {
		return "CashRecordBean [recordlist=" + recordlist + "]";
	}

}
