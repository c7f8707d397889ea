/*
 * Wraps a list of Order records inside OrderTodayMoreInfo under BaseResponseBean.
 */
package com.bramelin.okhttp.responseBean;

import com.lansavex.bramelin.mobile.client.bean.ishua.Order;

import java.util.ArrayList;
import java.util.List;

public class ResponseOrderMoreListBean extends BaseResponseBean {

    private static final long serialVersionUID = 1L;
    public OrderTodayMoreInfo orderTodayMoreInfo;

    public class OrderTodayMoreInfo{
        /**
         * Starts as an empty list, but orderTodayMoreInfo itself stays null until assigned.
         */
        public List<Order> orderList = new ArrayList<>();
    }

}
