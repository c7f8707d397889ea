package com.bramelin.okhttp.responseBean;

/**
 * Reply holding the available balance and the merchant, provider and card settlement limits, all
 * as strings.
 */
public class CashBalanceBean extends BaseResponseBean {
    public String accountAvailableBalance;
    public String merchantProductLimits;
    public String serviceProviderProductLimits;
    public String merchantCardSettlementLimit;
}
