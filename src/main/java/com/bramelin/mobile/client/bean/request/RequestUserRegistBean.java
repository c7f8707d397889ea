/*
 * Supplies the registration request's field-4 payload as the JSON text that JsonPackager builds
 * from the RegistData given to setData. It logs that text before returning its bytes.
 */
package com.bramelin.mobile.client.bean.request;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.client.bean.ishua.RegistData;
import com.bramelin.mobile.client.frame.RequestBean;
import com.bramelin.mobile.client.message.JsonPackager;

public class RequestUserRegistBean extends RequestBean {


    public RegistData registData;

    @Override
    public byte[] generateField4Data() {
        // The JSON is generated once for this log line and again for the return value. Encoding
        // uses the platform default charset.
        LefuLogger.info("regist data:" + JsonPackager.generateRegistData(this.registData).toString());
        return JsonPackager.generateRegistData(this.registData).toString().getBytes();
    }

    public void setData(RegistData registData) {
        this.registData = registData;
    }

    @Override
    public String toString() {
        return "RequestUserRegistBean [registData=" + registData + ", field5="
                + field5 + ", operatorCode=" + operatorCode + ", loginKey="
                + loginKey + ", macKey=" + macKey + "]";
    }


}
