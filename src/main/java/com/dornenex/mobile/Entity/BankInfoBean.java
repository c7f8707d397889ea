package com.dornenex.mobile.Entity;

import java.io.Serializable;

/**
 * 银行卡所属银行信息, the busData of BankInfoEntity.
 */
public class BankInfoBean implements Serializable {
    /** 发卡行名称 */
    private String agencyName;
    /** 发卡行编码 */
    private String providerCode;

    public String getAgencyName() {
        return agencyName;
    }

    public String getProviderCode() {
        return providerCode;
    }
}
