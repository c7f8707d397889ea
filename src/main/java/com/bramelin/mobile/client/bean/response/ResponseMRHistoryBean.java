/*
 * Wraps a list of MRHistoryBean history records. toString prints only that list, without the
 * inherited response code or error message.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.bean.ishua.MRHistoryBean;
import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

import java.util.List;

public class ResponseMRHistoryBean extends ResponseBean {

    /**
     * 历史记录列表
     */
    public List<MRHistoryBean> mrHistoryList;

    @Override
    public String toString() {
        return "ResponseRpHistoryBean [repayHistoryBeanList="
                + mrHistoryList + "]";
    }



}
