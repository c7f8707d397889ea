package com.bramelin.okhttp.responseBean;

/**
 * 我的页面账户信息
 */
public class MinePageDataBean extends BaseResponseBean {

    /** 姓名 */
    private String name;
    /** 手机号 */
    private String phone;
    /** 身份证号 */
    private String certNo;
    /** 结算卡银行 */
    private String bankName;
    /** 结算卡号 */
    private String cardNo;
    /** 结算卡发卡行编码 */
    private String issuer;
    /** 是否正式商户 */
    private String isFormal;
    /** 权限等级 BASE/REGISTER/SENIOR */
    private String power;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getCertNo() {
        return certNo;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getIsFormal() {
        return isFormal;
    }

    public String getPower() {
        return power;
    }
}
