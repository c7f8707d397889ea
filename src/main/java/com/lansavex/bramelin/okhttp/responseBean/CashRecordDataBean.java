/*
 * Holds the same record list as CashRecordBean, but in a field named data; toString still labels
 * it CashRecordBean.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.util.List;

public class CashRecordDataBean extends BaseResponseBean{

	/** 提现信息集合 */
	public List<CashRecordItemBean> data;
	@Override
	public String toString() {
		return "CashRecordBean [data=" + data + "]";
	}

}
