/*
 * Adds a DataBean of daily amount strings to NewBaseResponseBean, whose inherited toString prints
 * only code and message.
 */
package com.bramelin.okhttp.responseBean;

public class TodayOrderTotalBean extends NewBaseResponseBean {
    public DataBean object;

    public class DataBean{
        public String amount;
        public String settledAmount;
        public String unSettledAmount;
        public String today;

        /**
         * Labels unSettledAmount as unsettledAmount, so log searches must use that spelling.
         */
        @Override
        public String toString() {
            return "DataBean{" +
                    "amount='" + amount + '\'' +
                    ", settledAmount='" + settledAmount + '\'' +
                    ", unsettledAmount='" + unSettledAmount + '\'' +
                    ", today='" + today + '\'' +
                    '}';
        }
    }
}
