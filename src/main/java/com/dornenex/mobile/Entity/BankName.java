package com.dornenex.mobile.Entity;

import com.lansavex.bramelin.mobile.client.bean.extra.DialogListViewEntity;

/**
 * 银行 / 支行选择项. bankCode is the id and bankName the text that DialogListViewEntity asks
 * for. A branch search that finds one recommended branch fills recBankName and recCnapsNo.
 */
public class BankName extends DialogListViewEntity {
    private static final long serialVersionUID = 1L;
    /** 银行编码 */
    private String bankCode;
    /** 银行 / 支行名称 */
    private String bankName;
    /** 支行联行号 */
    private String cnapsNo;
    /** 推荐支行名称 */
    private String recBankName;
    /** 推荐支行联行号 */
    private String recCnapsNo;

    @Override
    public String getId() {
        return bankCode;
    }

    @Override
    public void setId(String id) {
        this.bankCode = id;
    }

    @Override
    public String getText() {
        return bankName;
    }

    @Override
    public void setText(String text) {
        this.bankName = text;
    }

    public String getBankName() {
        return bankName;
    }

    public String getCnapsNo() {
        return cnapsNo;
    }

    public String getRecBankName() {
        return recBankName;
    }

    public String getRecCnapsNo() {
        return recCnapsNo;
    }
}
