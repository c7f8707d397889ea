/*
 * Holds a card lookup result as three plain strings: the query result, the card number and the
 * bank name. toString shows these three and omits the inherited response status.
 */
package com.bramelin.mobile.client.bean.response;

import com.lansavex.bramelin.mobile.client.frame.ResponseBean;

public class ResponseCardInfoBean extends ResponseBean {

    // 查询结果
    public String result;

    // 银行卡卡号
    public String bankNo;

    // 银行名称
    public String bankName;

    @Override
    public String toString() {
        return "ResponseCardInfoBean [result=" + result + ", bankNo=" + bankNo
                + ", bankName=" + bankName + "]";
    }


}
