package com.bramelin.okhttp.responseBean;

import java.io.Serializable;

/**
 * 结算卡信息
 */
public class MySettleCardBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 开户名 */
    private String accountName;
    /** 开户地区 */
    private String area;
    /** 开户支行 */
    private String branchBank;

    public String getAccountName() {
        return accountName;
    }

    public String getArea() {
        return area;
    }

    public String getBranchBank() {
        return branchBank;
    }
}
