package com.bramelin.okhttp.responseBean;

import java.io.Serializable;

/**
 * 提现记录条目
 */
public class CashItemBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 月份 yyyy-MM */
    private String month;
    /** 星期 */
    private String day;
    /** 提现时间 */
    private String trans_time;
    /** 提现金额 */
    private String trans_amount;
    /** 状态 */
    private String status;
    /** 手续费 */
    private String product_fee;
    /** 到账金额 */
    private String settled_amount;
    /** 申请时间 */
    private String create_time;
    /** 到账时间 */
    private String complete_time;
    /** 预计到账时间 */
    private String expect_date;

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public String getTrans_time() {
        return trans_time;
    }

    public String getTrans_amount() {
        return trans_amount;
    }

    public String getStatus() {
        return status;
    }

    public String getProduct_fee() {
        return product_fee;
    }

    public String getSettled_amount() {
        return settled_amount;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getComplete_time() {
        return complete_time;
    }

    public String getExpect_date() {
        return expect_date;
    }
}
