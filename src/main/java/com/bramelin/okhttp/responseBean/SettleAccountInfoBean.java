/*
 * Nests one DataBean of string settlement values under BaseResponseBean; the outer class adds no
 * toString, so only DataBean prints its own fields.
 */
package com.bramelin.okhttp.responseBean;

/**
 * 结算信息
 */

public class SettleAccountInfoBean extends BaseResponseBean {
    /**
     * Null until assigned, so reading its fields needs a null check first.
     */
    public DataBean object;

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing
     * SettleAccountInfoBean.
     */
    public class DataBean {
        /**
         * 结算时间
         */
        public String settleTime;
        /**
         * 单笔限额
         */
        public String singleLimit;
        /**
         * 结算手续费
         */
        public String fee;
        /**
         * 	除销售家族外，忽略其他账户结算时间为，结算T+？
         */
        public String productSettleTime;
        /**
         * 上升限额
         */
        public String upperAmount;
        /**
         * 下降限额
         */
        public String lowerLimit;

        /**
         * Quotes each value, so a null field shows as 'null' and an empty one as ''.
         */
        @Override
        public String toString() {
            return "DataBean{" +
                    "settleTime='" + settleTime + '\'' +
                    ", singleLimit='" + singleLimit + '\'' +
                    ", fee='" + fee + '\'' +
                    ", productSettleTime='" + productSettleTime + '\'' +
                    ", upperAmount='" + upperAmount + '\'' +
                    ", lowerLimit='" + lowerLimit + '\'' +
                    '}';
        }
    }
}
