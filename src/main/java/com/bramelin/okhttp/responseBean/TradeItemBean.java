package com.bramelin.okhttp.responseBean;

import java.io.Serializable;

/**
 * 交易记录条目
 */
public class TradeItemBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 订单号 */
    private String orderNo;
    /** 订单Id */
    private String orderId;
    /** 产品类型 */
    private String orderType;
    /** 月份 yyyy-MM */
    private String month;
    /** 分组Id */
    private String tag;
    /** 星期 */
    private String day;
    /** 交易日期 */
    private String tradeDate;
    /** 交易时间 */
    private String createTime;
    /** 交易金额 */
    private String amount;
    /** 卡号后四位 */
    private String cardNo;
    /** 卡号 */
    private String realCardNo;
    /** 卡类型 CREDIT信用卡 */
    private String cardType;
    /** 发卡行名称 */
    private String agencyName;
    /** 发卡行编码 */
    private String issuer;
    /** 参考号 */
    private String externalId;
    /** 批次号 */
    private String batchNo;
    /** 凭证号 */
    private String traceNo;
    /** 是否NFC交易 Y是 */
    private String HKF;

    /**
     * 订单列表（queryOrdersDealerBan）里的订单：订单号即参考号，下单时间的日期部分即交易日期
     */
    public TradeItemBean(queryOrdersDealerBan.OrderList order) {
        orderNo = order.orderNo;
        orderId = order.orderId;
        tradeDate = order.orderTime.substring(0, 10);
        createTime = order.orderTime;
        amount = order.amount;
        cardNo = order.cardNo;
        realCardNo = order.realCardNo;
        externalId = order.orderNo;
        batchNo = order.batchNo;
        traceNo = order.traceNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getMonth() {
        return month;
    }

    public String getTag() {
        return tag;
    }

    public String getDay() {
        return day;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getAmount() {
        return amount;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getRealCardNo() {
        return realCardNo;
    }

    public String getCardType() {
        return cardType;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public String getHKF() {
        return HKF;
    }
}
