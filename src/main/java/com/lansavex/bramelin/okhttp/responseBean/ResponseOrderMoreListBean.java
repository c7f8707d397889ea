/*
 * Response payload holding one nested holder whose order list starts as an empty ArrayList, so a
 * holder made by its constructor never yields a null list.
 */
package com.lansavex.bramelin.okhttp.responseBean;

import com.lansavex.bramelin.mobile.client.bean.ishua.Order;

import java.util.ArrayList;
import java.util.List;

public class ResponseOrderMoreListBean extends BaseResponseBean {
    private static final long serialVersionUID = 1L;

    public ResponseOrderMoreListBean.OrderTodayMoreInfo orderTodayMoreInfo;//交易列表

    public class OrderTodayMoreInfo{
        public List<Order> orderList = new ArrayList<>();
    }
}
