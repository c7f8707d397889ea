/*
 * Plain record for one bound bank card, filled from the card-list response and read field by field
 * by the activities in this package; toString lists every field with its value.
 */
package com.lansavex.bramelin.mobile.addsection.DebitChange;

class DebCars {
    /**
     * Screens compare this field to "OPEN" to choose the corporate label; any other value is shown
     * as personal.
     */
    public String accountType;
    public String bankName;
    public String bankNo;
    /**
     * Masked displays take the last four characters of this field, so a value shorter than four
     * characters throws.
     */
    public String cardNo;
    public String cardType;
    public String cardholder;
    public String clearingBankCode;
    public String id;
    public String idCardNo;
    public String phone;
    public String province;
    public String city;
    public String subbranch;
    public String subbranchCode;
    public String group;

    @Override
    public String toString() {
        return "DebCars{" +
                "accountType='" + accountType + '\'' +
                ", bankName='" + bankName + '\'' +
                ", bankNo='" + bankNo + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", cardType='" + cardType + '\'' +
                ", cardholder='" + cardholder + '\'' +
                ", clearingBankCode='" + clearingBankCode + '\'' +
                ", id='" + id + '\'' +
                ", idCardNo='" + idCardNo + '\'' +
                ", phone='" + phone + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", subbranch='" + subbranch + '\'' +
                ", subbranchCode='" + subbranchCode + '\'' +
                ", group='" + group + '\'' +
                '}';
    }
}
