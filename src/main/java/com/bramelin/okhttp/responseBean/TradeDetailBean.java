/*
 * Holds one trade's details as private strings behind getters and setters, plus a progress list of
 * probean steps with three string parts each. Amounts and fees are strings, so any arithmetic
 * needs parsing by the caller.
 */
package com.bramelin.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class TradeDetailBean implements Serializable {

    /**
     * 交易日期
     */
    private String tradeDate;

    /**
     * 交易总额
     */
    private String totalAmount;
    /**
     * 刷卡手续费
     */
    private String cardFee;
    /**
     * 结算手续费
     */
    private String settledFee;
    /**
     * 结算金额
     */
    private String settledAmount;

    /**
     * Null until setProgress runs; the getter returns this same list, so changes made through it
     * show in the bean.
     */
    private ArrayList<probean> progress;
    /**
     * status and orderType are stored as text; nothing here limits their values.
     */
    private String status;
    private String orderType;

    /**
     * Fields appear in a different order from their declarations, with totalAmount first and
     * tradeDate later; each progress entry prints in Object's class@hash form because probean has
     * no toString.
     */
    @Override
    public String toString() {
        return "TradeDetailBean{" +
                "totalAmount='" + totalAmount + '\'' +
                ", cardFee='" + cardFee + '\'' +
                ", settledFee='" + settledFee + '\'' +
                ", settledAmount='" + settledAmount + '\'' +
                ", status='" + status + '\'' +
                ", tradeDate='" + tradeDate + '\'' +
                ", orderType='" + orderType + '\'' +
                ", progress=" + progress +
                '}';
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCardFee() {
        return cardFee;
    }

    public void setCardFee(String cardFee) {
        this.cardFee = cardFee;
    }

    public String getSettledFee() {
        return settledFee;
    }

    public void setSettledFee(String settledFee) {
        this.settledFee = settledFee;
    }

    public String getSettledAmount() {
        return settledAmount;
    }

    public void setSettledAmount(String settledAmount) {
        this.settledAmount = settledAmount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public ArrayList<probean> getProgress() {
        return progress;
    }

    public void setProgress(ArrayList<probean> progress) {
        this.progress = progress;
    }




    /**
     * Non-static inner class, so each step keeps a reference to its enclosing TradeDetailBean and
     * is created as outer.new probean().
     */
    public class probean {
        public String first;
        public String second;
        public String third;
    }
}
