package com.bramelin.okhttp.responseBean;

import java.util.List;
import com.lansavex.bramelin.okhttp.responseBean.CashRecordItemBean;

/**
 * Reply holding a recordlist of CashRecordItemBean entries; toString shows only that list.
 */
public class CashRecordBean extends BaseResponseBean {
    public List<CashRecordItemBean> recordlist;

    @Override
    public String toString() {
        return "CashRecordBean [recordlist=" + recordlist + "]";
    }

}
