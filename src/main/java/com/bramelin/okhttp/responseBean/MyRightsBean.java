/*
 * Carries a user's rights record as private string fields behind getter and setter pairs, and
 * declares MyRights, a label and content pair. Nothing in the class checks or converts values:
 * setters store whatever they receive, null included, and getters hand it back unchanged.
 */
package com.bramelin.okhttp.responseBean;

import java.io.Serializable;

public class MyRightsBean implements Serializable {

    private String userName;
    private String edition;
    private String checkStatus;
    private String saleMobile;
    private String saleName;
    /**
     * The three amounts are kept as strings, so any sum or comparison needs the caller to parse
     * them first.
     */
    private String baseAmount;
    private String seniorAmount;
    private String extraAmount;
    /**
     * noticeMsg and refuseMsg are independent fields; setting one leaves the other as it was.
     */
    private String noticeMsg;
    private String refuseMsg;
    private String authenticStatus;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getSaleMobile() {
        return saleMobile;
    }

    public void setSaleMobile(String saleMobile) {
        this.saleMobile = saleMobile;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getBaseAmount() {
        return baseAmount;
    }

    public void setBaseAmount(String baseAmount) {
        this.baseAmount = baseAmount;
    }

    public String getSeniorAmount() {
        return seniorAmount;
    }

    public void setSeniorAmount(String seniorAmount) {
        this.seniorAmount = seniorAmount;
    }

    public String getExtraAmount() {
        return extraAmount;
    }

    public void setExtraAmount(String extraAmount) {
        this.extraAmount = extraAmount;
    }

    public String getNoticeMsg() {
        return noticeMsg;
    }

    public void setNoticeMsg(String noticeMsg) {
        this.noticeMsg = noticeMsg;
    }

    public String getRefuseMsg() {
        return refuseMsg;
    }

    public void setRefuseMsg(String refuseMsg) {
        this.refuseMsg = refuseMsg;
    }

    public String getAuthenticStatus() {
        return authenticStatus;
    }

    public void setAuthenticStatus(String authenticStatus) {
        this.authenticStatus = authenticStatus;
    }

    /**
     * A non-static inner class, so each instance holds a reference to an enclosing MyRightsBean
     * and must be created as outer.new MyRights(...); serializing a MyRights also serializes that
     * enclosing bean.
     */
    public class MyRights implements Serializable {
        public MyRights() {
        }

        /**
         * Stores label and content as given, with no null or empty check.
         */
        public MyRights(String label, String content) {
            this.label = label;
            this.content = content;
        }

        private String label;
        private String content;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
