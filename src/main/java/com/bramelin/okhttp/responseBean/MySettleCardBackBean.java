/*
 * Wraps a list of MySettleCardBean under BaseResponseBean, reachable both as a public field and
 * through a getter and setter.
 */
package com.bramelin.okhttp.responseBean;

import java.util.ArrayList;

public class MySettleCardBackBean extends BaseResponseBean {


    public ArrayList<MySettleCardBean> getCardList() {
        return cardList;
    }

    public void setCardList(ArrayList<MySettleCardBean> cardList) {
        this.cardList = cardList;
    }

    public ArrayList<MySettleCardBean> cardList;

    /**
     * Each card is printed through its own toString; a null list prints as cardList=null.
     */
    @Override
    public String toString() {
        return "MySettleCardBackBean{" +
                "cardList=" + cardList +
                '}';
    }
}
