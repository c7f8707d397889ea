/*
 * Abstract base for Bluetooth device tools: subclasses implement search start and stop, init,
 * open, connect and release, and all of these except connect are marked to run on the main thread.
 * It also shares keyProcess, which widens a hex key string and converts it to bytes.
 */
package com.bramelin.mobile.base.machine;

import android.support.annotation.MainThread;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeInfo;

public abstract class BaseBlueTools {

    // 连接设备
    public abstract void connect(boolean isAutoReadCard, int readTimeOut);

    // 结束蓝牙搜索
    @MainThread
    public abstract void stopSearchBlueTooth(String type);

    // 开始蓝牙搜索
    @MainThread
    public abstract void startSearchBlueTooth(String type);

    // 释放设备资源
    @MainThread
    public abstract void closeDev();

    // 启动初始化
    @MainThread
    public abstract void startInit();

    // 打开设备
    @MainThread
    public abstract void startOpenDev(DevizeInfo device);

    // 在十六进制密钥的前16个字符后插入16个"0"，再转换为字节数组
    protected final byte[] keyProcess(String rawKey) {
        // Only the lengths are logged, not the key content.
        LefuLogger.info("rawKey before is: length " + rawKey.length());
        // Example: a 32-character hex string becomes 48 characters (first 16, then 16 zeros, then
        // the last 16), which is 24 bytes after conversion; input shorter than 16 characters makes
        // substring throw StringIndexOutOfBoundsException.
        rawKey = rawKey.substring(0, 16) + "0000000000000000" +
                rawKey.substring(16, rawKey.length());
        LefuLogger.info("rawKey after is : length " + rawKey.length());

        return Tools.hexString2ByteArray(rawKey);
    }

}
