/*
 * Login request bean whose field-4 payload is the user name and password joined by a pipe. The
 * customer number is kept beside them with its own getter and setter and never enters the payload.
 */
package com.bramelin.mobile.client.bean.request;

import com.bramelin.mobile.LefuLogger;

public class RequestLefuTongLoginBean extends com.bramelin.mobile.client.frame.RequestBean  {

    private String userName;
    private String password;
    private String customer_num;

    @Override
    public byte[] generateField4Data() {
        StringBuffer sb = new StringBuffer();
        sb.append(userName);
        sb.append("|");
        // The password goes into the payload as plain text after the pipe, e.g. "u1|p1".
        sb.append(password);
        // log only the user name, never the password
        LefuLogger.info("SBBBBBBBB--" + userName);
        return sb.toString().getBytes();
    }

    public void setData(String userName, String password, String customer_num) {
        this.userName = userName;
        this.password = password;
        this.customer_num = customer_num;
    }

    @Override
    public String toString() {
        // The password appears only as ***, while user name, customer number and inherited fields
        // are printed as stored.
        return "RequestLefuTongLoginBean [userName=" + userName + ", password=***, customer_num=" + customer_num + " field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
    }

    public String getCustomer_num() {
        return customer_num;
    }

    public void setCustomer_num(String customer_num) {
        this.customer_num = customer_num;
    }


}
