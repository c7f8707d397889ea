/*
 * Response payload with a server time string and two fields of the same OrderTodayInfo type, each
 * carrying credit left, today's count and sum, and a list of OrderList records. Every value is
 * kept as a String. The nested classes are inner, non-static classes, so serializing one also
 * serializes its enclosing response, which is why the outer class is Serializable too.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import java.io.Serializable;
import java.util.ArrayList;

public class queryOrdersDealerBan extends BaseResponseBean implements Serializable{
    private static final long serialVersionUID = 1L;

    public  String nowStr; //当前系统时间

    public OrderTodayInfo orderTodayInfo;//交易列表

    /**
     * Same type as orderTodayInfo, so one piece of code can read either; each stays null unless it
     * is assigned.
     */
    public OrderTodayInfo orderTodayMoreInfo;

    public class OrderTodayInfo  implements Serializable{
        private static final long serialVersionUID = 1L;

        public String creditDayLeft; //当天剩余信用额度

        public String creditMonthLeft; //当月剩余信用额度

        public String todayCount; //当天交易笔数

        public String todaySum; //当天交易总额

        /**
         * Starts empty, so looping over it needs no null check unless the field is later set to
         * null.
         */
        public ArrayList<OrderList> orderList = new ArrayList<>(); //交易列表
    }

    public class OrderList  implements Serializable{
        private static final long serialVersionUID = 1L;

            public String amount;//金额

            public String businessType;//业务类型

            public String cardNo;//卡号

            public String icData;

             public String isIC;//是否IC卡交易标志

            public String orderId;//订单id

           public String orderNo; //订单编号

             public String orderStatus; //订单状态

             public String orderTime;//订单时间

             public String realCardNo; //真实卡号

            public String signStatus;//是否签名

             public String traceNo;//流水号

             public String batchNo;
    }
}
