/*
 * Builds the field-4 payload for an update-parameter request by joining sn and updateFlag with a
 * pipe and encoding the text as bytes. setData must run first, because both fields start out null.
 */
package com.bramelin.mobile.client.bean.request;

import com.bramelin.mobile.client.frame.RequestBean;

public class RequestUpdateParamBean extends RequestBean {

    private String sn;
    private String updateFlag;

    @Override
    public byte[] generateField4Data() {

        // With sn "A1" and updateFlag "1" the payload is "A1|1". An unset field appends the text
        // "null" instead of failing, and getBytes uses the platform default charset.
        StringBuffer sb = new StringBuffer();
        sb.append(this.sn);
        sb.append("|");
        sb.append(this.updateFlag);

        return sb.toString().getBytes();
    }

    public void setData(String sn, String updateFlag) {
        this.sn = sn;
        this.updateFlag = updateFlag;
    }

    @Override
    public String toString() {
        return "RequestUpdateParamBean [sn=" + sn + ", updateFlag="
                + updateFlag + ", field5=" + field5 + ", operatorCode="
                + operatorCode + ", loginKey=" + loginKey + ", macKey="
                + macKey + "]";
    }


}
