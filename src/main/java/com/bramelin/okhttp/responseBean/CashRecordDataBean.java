package com.bramelin.okhttp.responseBean;

import java.util.List;
import com.lansavex.bramelin.okhttp.responseBean.CashRecordItemBean;

/**
 * Holds the same items as CashRecordBean, but under a data key. Its toString still labels itself
 * CashRecordBean.
 */
public class CashRecordDataBean extends BaseResponseBean{
    public List<CashRecordItemBean> data;

    @Override
    public String toString() {
        return "CashRecordBean [data=" + data + "]";
    }

}
