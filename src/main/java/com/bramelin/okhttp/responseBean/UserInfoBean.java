package com.bramelin.okhttp.responseBean;

/**
 * 注册用户信息
 */
public class UserInfoBean {

    /** 开户名 */
    private String accountName;
    /** 身份证号 */
    private String idNo;

    public String getAccountName() {
        return accountName;
    }

    public String getIdNo() {
        return idNo;
    }
}
