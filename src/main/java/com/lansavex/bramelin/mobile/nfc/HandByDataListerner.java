package com.lansavex.bramelin.mobile.nfc;

public interface HandByDataListerner {
    /**
     * 请求发送信息结束
     *
     * @param id 设备号
     */
    void onReciveDataOffline(byte[] id);

    /**
     * 请求发送信息错误信息
     *
     * @param id 提示错误信息
     */
    void onError(String id);

    /**
     * @param str ,传递过来的CMD ,需要组装
     */
    void responseFromCMD(String str);

    void onReciveBankDataOffline(BankCard.BankCardInfo bankCard);

}
