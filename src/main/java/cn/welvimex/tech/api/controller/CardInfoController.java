/*
 * Parses response frames decoded from the audio channel, checks their CRC, packet sequence and
 * expected instruction, and routes each one to a handler that reports results through static
 * listener fields of DeviceImpl. handleMsg is the entry point: it splits the header and then calls
 * dealWithBusiness, which switches on the instruction byte. The same class drives a firmware
 * upload. readFileData loads the image into the static packetContent. respUpgradeKernel queues the
 * first block, and each acknowledgement handled by respUpgradeDataRange queues the next block
 * through sendDataRange. Shared progress and session state live in GlobalConstant and
 * OrderConstant statics, which both the response path and the upload path read and update.
 */
package cn.welvimex.tech.api.controller;

import android.os.Handler;
import android.util.Log;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;
import cn.welvimex.tech.api.pcm.AudioDataDecode;
import cn.welvimex.tech.api.pcm.AudioDataSend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Results leave only through static listener fields of DeviceImpl. Each handler calls the listener
 * for its instruction directly, so that listener must be set before the response arrives.
 * Otherwise the call throws NullPointerException, and the catch in handleMsg swallows it.
 */
public class CardInfoController {
    private static final String TAG = "CardInfoController";
    /**
     * packet content
     */
    public static List<Short> packetContent;
    /**
     * 数据块大小
     * CPU最大频率大于等于1000时，数据块设置为256，否则为128
     */
    public static int DATA_RANGE_SIZE;
    /**
     * log switch
     */
    private boolean loggerOn = false;
    /**
     * Upload progress in whole percent. sendDataRange sets it to 100 once the last block has been
     * reached, and updateProgress recomputes it after each acknowledged block.
     */
    int percent;
    /**
     * Outcome of the latest dataSigned call. It is reset to false at the start of that call, so a
     * failed check never leaves an earlier true in place.
     */
    private boolean isSigned;
    /**
     * Whole stream text gathered by dataSigned. readVersion() takes its last 33 characters, so the
     * version always comes from the stream checked most recently.
     */
    private String mResult = "";
    /**
     * 加密数据前缀
     */
    private final String signal = "SIG_FMT_VER:N38";
    /**
     * Sender used by sendInstruction. Both constructors create it, so sending works on any
     * instance.
     */
    private AudioDataSend audioDataSend;
    /**
     * Static, so all instances share one decoder. Only the Handler constructor assigns it, and the
     * recording methods below dereference it. A Handler-built instance must therefore exist before
     * startRecording, getRecordState or stopRecording is called on any instance.
     */
    private static AudioDataDecode audioDataDecode;

    /**
     * 随机字符串元素
     */
    public final static String allChar = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    static {
        // Runs once when the class loads. The block size chosen here sets the slice offsets in
        // sendDataRange and the step in updateProgress, so it decides how many blocks an image
        // needs. For example, a 1000-entry image takes 4 blocks at 256 but 8 blocks at 128.
        if (ToolsUtil.getMaxCpuFreq() >= 1000) {
            DATA_RANGE_SIZE = 256;
        } else {
            DATA_RANGE_SIZE = 128;
        }
    }

    /**
     * Leaves the shared decoder as it is, so an instance built this way suits sending and the
     * upgrade and file helpers. Recording still depends on an earlier Handler-built instance.
     */
    public CardInfoController() {
        audioDataSend = new AudioDataSend();
    }

    /**
     * Replaces the shared decoder with the one AudioDataDecode.getAudioDataDecode returns for this
     * handler. This also changes what instances built earlier use.
     */
    public CardInfoController(Handler handler) {
        audioDataSend = new AudioDataSend();
        audioDataDecode = AudioDataDecode.getAudioDataDecode(handler);
    }


    /**
     * 发送指令
     * @param data data
     */
    public void sendInstruction(short[] data) {
        // This method adds no framing of its own; the array goes to AudioDataSend.sendPacketData
        // unchanged.
        audioDataSend.sendPacketData(data);
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        audioDataDecode.startDecode();
    }

    /**
     * 录音状态
     *
     * @return true or false
     */
    public boolean getRecordState() {
        return audioDataDecode.getRecordState();
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        audioDataDecode.stopDecode();
    }

    /**
     * 响应数据
     *
     * @param responseData data
     */
    public void handleMsg(short[] responseData) {
        // Frame layout as read here: index 1 holds the sequence in its low nibble and bits 8 to 11
        // of the data length in its high nibble. Index 2 holds the instruction and index 3 the low
        // length byte. The data area starts at index 6, and the last two entries are the CRC. Any
        // exception, such as an index past a short frame or a failure inside a handler, is caught
        // below; the frame is then dropped and responseSuccess is not set.
        try {
            int headSeq = responseData[1];
            //包序号
            headSeq = headSeq & 0x0F;
            short currentInstruction = responseData[3];
            //数据区长度
            int size = ((int) responseData[1] & 0x00F0) << 4;
            size += responseData[3];
            // A frame that reports no data area skips the CRC check entirely and goes straight to
            // the sequence test.
            if (size >= 1) {
                // Copies everything between the six header entries and the two CRC entries,
                // whatever size says. A 20-entry frame yields 12 entries to check.
                short[] datas = new short[responseData.length - 8];
                for (int i = 6; i < responseData.length - 2; i++) {
                    datas[i - 6] = responseData[i];
                }

                short dataCrc0 = responseData[responseData.length - 2];
                short dataCrc1 = responseData[responseData.length - 1];
                // CRCUtil.getCRC16 returns two entries, which must match the trailing pair in the
                // same order. A mismatch logs the error and returns without calling any listener.
                short[] dataCRC = CRCUtil.getCRC16(datas);
                //校验数据区
                if (dataCrc0 != dataCRC[0] || dataCrc1 != dataCRC[1]) {
                    Log.e(TAG, "Data CRC check error");
                    return;
                }
            }
            if (loggerOn) {
                Log.i(TAG, "RX： currentPacketSeq---->" + (int) GlobalConstant.currentPacketSeq +
                        "  RX： sequence---->" + headSeq);
            }
            short orderId = responseData[2];
            //包序号一致，期望的指令与接收到的指令一致
            if (headSeq == GlobalConstant.currentPacketSeq && orderId == GlobalConstant.exceptedInstruction) {
                // Frames with a stale sequence or an unexpected instruction fall through without
                // any callback. The handler runs before the two flags are set, so if it throws,
                // neither flag changes.
                dealWithBusiness(responseData, size);
                GlobalConstant.responseSuccess = true;
                AudioDataDecode.startFlag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理返回的业务数据
     *
     * @param responseData data
     * @param size         数据区长度
     */
    private void dealWithBusiness(short[] responseData, int size) {
        //指令
        short orderId = responseData[2];
        //状态码
        short status = -1;
        // The status is the first data-area entry. Frames of six or fewer entries keep -1, which
        // lands in a handler's default branch or in no branch at all. The exception is
        // respUpgradeDataRange, where -1 means the upgrade finished.
        if (responseData.length > 6) {
            status = responseData[6];
        }
        // Instruction codes are compared as plain ints. Codes 142 and 146 share respKeyDown. Any
        // unlisted code hands its raw data area to the generic instruction listener.
        switch (orderId) {
            case 129:
                //连接通知
                respConnect(responseData, status, size);
                break;

            case 130:
                //获取Library版本
                getLibversion(status, responseData, size);
                break;

            case 150:
                //获取订单号
                fetchOrderId(responseData, status, size);
                break;

            case 149:
                //交易金额请求
                fetchOrderAmount(responseData, status, size);
                break;

            case 153:
                //刷卡指令
                respSwipeCard(responseData);
                break;

            case 134:
                //获取N38 卡号
                respCardNo(responseData, status, size);
                break;

            case 138:
                //查询N38状态
                queryCurrentStatus(responseData, status);
                break;

            case 255:
                //终端申请升级
                respUpgradeKernel(status);
                break;

            case 254:
                //升级数据块
                respUpgradeDataRange(status);
                break;

            case 139:
                //交易结果
                respTransactionData(responseData, status, size);
                break;

            case 136:
                //查询N38序列号
                respDeviceSerial(responseData, status, size);
                break;
            case 143:
                //查询密钥是否存在
                respQueryKeyIsExist(responseData);
                break;
            case 157:
                //获取密文pin
                respPinBlock(responseData, status, size);
                break;

            case 160:
                //返回MAC计算结果
                respGetMac(responseData, status, size);
                break;

            case 162:
                //写内存通知
                respWriteData(responseData, status);
                break;

            case 163:
                //读内存通知
                respReadData(responseData, status, size);
                break;

            case 159:
                //清除二磁道数组
                respClearTrack2(status);
                break;

            case 148:
                //获取N38版本号
                fetchVersion(responseData, status, size);
                break;

            case 165:
                respWriteConfigs(responseData, status, size);
                break;

            case 166:
                respReadConfigs(responseData, status, size);
                break;
            case 158:
                //返回二磁道数据
                respGetTrack2(responseData, status, size);
                break;
            case 154:
                resetMagcardReader(status);
                break;
            case 151:
                respSetTimeout(status);
                break;
            case 251:
                respQueryDeviceActivite(responseData, status);
                break;
            case 140:
                respResetDevice(status);
                break;
            case 144:
                /**
                 * 返回KVC值
                 */
                respKVC(responseData, status, size);
                break;
            case 142:
                /**
                 * 灌下载密钥的RSA密钥响应
                 */
                respKeyDown(status);
                break;
            case 135:
                /**
                 * 灌注SN
                 */
                respInjectSn(status);
                break;
            case 248:
                /**
                 * 设置PIN最小長度
                 */
                respSetPinLen(status);
                break;
            case 249:
                /**
                 * 获取PIN最小長度
                 */
                respGetPinLen(responseData, status, size);
                break;
            case 164:
                /**
                 * 灌注FK
                 */
                respInjectEncMasterKey(status);
                break;
            case 145:
                /**
                 * 通知UI层清除密钥成功
                 */
                respReqInjectFK(status);
                break;
            case 146:
                /**
                 *灌注密钥
                 */
                respKeyDown(status);
                break;
            case 174:
                /**
                 *MAC_MODE1 计算
                 */
                respCalcMacWithMode1(responseData, status, size);
                break;
            case 173:
                /**
                 *重置MAC_MODE1
                 */
                respResetMacMode1(responseData, status, size);
                break;
            default:
                // Copies size entries starting at index 6, so the status entry is included. A
                // length larger than the frame throws here, and handleMsg drops the frame.
                short[] data = new short[size];
                for (int i = 6; i < size + 6; i++) {
                    data[i - 6] = responseData[i];
                }
                DeviceImpl.instructionListener.receivePacket(data);
                DeviceImpl.instructionListener.isTimeout(false);
                break;
        }
    }

    private void respCalcMacWithMode1(final short[] responseData, short status, final int size) {
        // Locks the listener so that notify() can wake a thread waiting on the same object. notify
        // is called before the result is delivered, but the woken thread can only go on once this
        // block releases the lock. By then the callback has already run.
        synchronized (DeviceImpl.calcMode1CalcListener) {
            DeviceImpl.calcMode1CalcListener.notify();
            DeviceImpl.calcMode1CalcListener.isTimeout(false);
            switch (status) {
                case 0:
                    // Each payload entry from index 7 up to size+6 becomes two lowercase hex
                    // digits, so 0x0A gives "0a" and 0xB3 gives "b3". The string is uppercased
                    // afterwards. With size 9, that is 8 entries and 16 characters.
                    StringBuffer mac = new StringBuffer();
                    for (int i = 7; i < size + 6; i++) {
                        short data = responseData[i];
                        String value = Integer.toHexString(responseData[i]);
                        if (data <= 0x0f) {
                            value = "0" + value;
                        }
                        mac.append(value);
                    }
                    if (loggerOn) {
                        System.out.println("Calculate witn MAC_MODE1 result:" + mac.toString().toUpperCase());
                    }
                    // A successful MAC is delivered only while GlobalConstant.calcMaCompeleteed is
                    // true. Otherwise the waiting thread is woken without any result callback.
                    if (GlobalConstant.calcMaCompeleteed) {
                        DeviceImpl.calcMode1CalcListener.calcMacMode1Result(mac.toString().toUpperCase());
                    }
                    break;
                case 1:
                    if (loggerOn) {
                        System.out.println("Calculate witn MAC_MODE1 result failed");
                    }
                    DeviceImpl.calcMode1CalcListener.calcMacMode1Result(null);
                    break;
                case 14:
                    if (loggerOn) {
                        System.out.println("Calculate witn MAC_MODE1 result error");
                    }
                    DeviceImpl.calcMode1CalcListener.calcMacMode1Result(null);
                    break;
                // Every non-zero status, including 1 and 14, reports null; they differ only in the
                // logged text.
                default:
                    if (loggerOn) {
                        System.out.println("Calculate witn MAC_MODE1 result failed");
                    }
                    DeviceImpl.calcMode1CalcListener.calcMacMode1Result(null);
                    break;
            }
        }
    }

    private void respResetMacMode1(final short[] responseData, short status, final int size) {
        // Status maps to a result code: 0 gives 1, 14 gives -2, and 1 or any other value gives -1.
        // The timeout flag is cleared first in all cases.
        DeviceImpl.resetMacMode1Listener.isTimeout(false);
        switch (status) {
            case 0:
                DeviceImpl.resetMacMode1Listener.resetMacMode1Status(1);
                break;
            case 1:
                DeviceImpl.resetMacMode1Listener.resetMacMode1Status(-1);
                break;
            case 14:
                DeviceImpl.resetMacMode1Listener.resetMacMode1Status(-2);
                break;
            default:
                DeviceImpl.resetMacMode1Listener.resetMacMode1Status(-1);
                break;
        }
    }

    /**
     * 返回读内存结果
     *
     * @param responseData data
     * @param status       状态
     * @param size         数据大小
     */
    private void respReadData(short[] responseData, short status, int size) {
        switch (status) {
            case 0:
                int aboveBit;
                int belowBit;
                int data_length = 0;
                // Indices 7 and 8 form a big-endian count; for example, 0x01 and 0x20 give 256 +
                // 32 = 288. The count stays 0 when the frame is shorter.
                if (responseData.length >= 8) {
                    aboveBit = responseData[7];
                    belowBit = responseData[8];
                    data_length = ((aboveBit & 0xFF) << 8) + belowBit;
                }
                StringBuffer data = new StringBuffer();
                // The payload after the count runs from index 9 to size+6, which is size-3
                // entries, each written as two hex digits.
                for (int i = 9; i < size + 6; i++) {
                    short d = responseData[i];
                    String value = Integer.toHexString(d);
                    if (d <= 0x0f) {
                        value = "0" + value;
                    }
                    data.append(value);
                }
                // result is that entry count. When it is odd, the last hex character is removed,
                // so 3 entries (6 characters) are reported as 5 characters.
                int result = size + 6 - 9;
                if (result % 2 != 0) {
                    data.deleteCharAt(data.length() - 1);
                }
                DeviceImpl.readDataListener.readData(data_length, data.toString());
                break;
            default:
                // Any non-zero status reports length -1 and null data.
                DeviceImpl.readDataListener.readData(-1, null);
                break;
        }
    }

    /**
     * 返回写内存结果
     *
     * @param responseData data
     * @param status       状态
     */
    private void respWriteData(short[] responseData, short status) {
        switch (status) {
            case 0:
                int aboveBit;
                int belowBit;
                // Builds the same big-endian count as respReadData and reports it as the number of
                // bytes written. A short frame or a non-zero status reports -1. The println runs
                // whether or not loggerOn is set.
                if (responseData.length >= 8) {
                    aboveBit = responseData[7];
                    belowBit = responseData[8];
                    int write_length = ((aboveBit & 0xFF) << 8) + belowBit;
                    System.out.println("aboveBit:" + aboveBit + ",belowBit:" + belowBit + " write bytes:" + write_length);
                    DeviceImpl.writeDataListener.writeBytes(write_length);
                } else {
                    DeviceImpl.writeDataListener.writeBytes(-1);
                }
                break;
            default:
                DeviceImpl.writeDataListener.writeBytes(-1);
                break;
        }
    }

    /**
     * 返回读配置项数据
     *
     * @param responseData data
     */
    private void respReadConfigs(short[] responseData, short status, int size) {
        try {
            switch (status) {
                case 0:
                    // 数据长度
                    int data_length = 0;
                    // The count at indices 7 and 8 is built the same way as in respReadData and
                    // stays 0 for short frames.
                    if (responseData.length >= 8) {
                        int aboveBit = responseData[7];
                        int belowBit = responseData[8];
                        data_length = ((aboveBit & 0xFF) << 8) + belowBit;
                    }
                    // 返回值
                    short[] data = new short[size + 6 - 9];
                    for (int i = 9; i < size + 6; i++) {
                        data[i - 9] = responseData[i];
                    }
                    DeviceImpl.posReadConfigs.readConfigs(data_length, data);
                    break;
                default:
                    DeviceImpl.posReadConfigs.readConfigs(-1, null);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回写配置项
     *
     * @param responseData data
     */
    private void respWriteConfigs(short[] responseData, short status, int datasize) {
        switch (status) {
            case 0:
                // 数据长度
                int data_length = 0;
                if (responseData.length >= 8) {
                    int aboveBit = responseData[7];
                    // The width of the reported count follows the data-area length. Size 3 means
                    // the status plus a two-byte count, and size 2 means a one-byte count. Any
                    // other size reports 0.
                    if (datasize == 3) {
                        int belowBit = responseData[8];
                        data_length = ((aboveBit & 0xFF) << 8) + belowBit;
                    } else if (datasize == 2) {
                        data_length = aboveBit;
                    }
                    DeviceImpl.posWriteConfigs.writeConfigs(data_length);
                } else {
                    DeviceImpl.posWriteConfigs.writeConfigs(-1);
                }
                break;
            default:
                DeviceImpl.posWriteConfigs.writeConfigs(-1);
                break;
        }
    }

    /**
     * 返回MAC值
     *
     * @param responseData data
     * @param status       状态
     * @param size         size
     */

    private void respGetMac(short[] responseData, short status, int size) {
        switch (status) {
            case 0:
                StringBuffer macValue = new StringBuffer();
                // Payload entries are taken directly as characters, so the MAC arrives already as
                // text rather than being hex-encoded here.
                for (int i = 7; i < size + 6; i++) {
                    macValue.append((char) responseData[i]);
                }
                DeviceImpl.macListener.getMacValue(macValue.toString());
                break;
            default:
                // A non-zero status gives no value callback; only the timeout flag is cleared.
                DeviceImpl.macListener.isTimeout(false);
                break;
        }

    }

    /**
     * 返回清除二磁道数据
     *
     * @param status 状态
     */
    private void respClearTrack2(short status) {
        switch (status) {
            case 0:
                DeviceImpl.clearTrack2Listener.isCleared(true);
                break;
            default:
                // Failure reports false and also clears the timeout flag, while success only
                // reports true.
                DeviceImpl.clearTrack2Listener.isCleared(false);
                DeviceImpl.clearTrack2Listener.isTimeout(false);
                break;
        }
    }

    /**
     * 返回二磁道数据
     *
     * @param responseData data
     * @param status       状态
     * @param size         size
     */
    private void respGetTrack2(short[] responseData, short status, int size) {
        switch (status) {
            case 0:
                StringBuffer track2 = new StringBuffer();
                // Reads characters from index 7 to size+6, which is size-1 entries; with size 1
                // the track string is empty.
                for (int i = 7; i < size + 6; i++) {
                    track2.append((char) responseData[i]);
                }
                DeviceImpl.track2Listener.getTrack2(track2.toString());
                break;
            default:
                // As with the MAC, a non-zero status only clears the timeout flag and gives no
                // data callback.
                DeviceImpl.track2Listener.isTimeout(false);
                break;
        }

    }

    /**
     * 返回密文pin
     *
     * @param responseData data
     * @param status       状态
     * @param size         size
     */

    private void respPinBlock(short[] responseData, short status, int size) {
        switch (status) {
            case 0:
                StringBuffer pin = new StringBuffer();
                // Uses the same hex conversion as the MAC result, uppercased at the end, so
                // entries 0x3F and 0x07 yield "3F07".
                for (int i = 7; i < size + 6; i++) {
                    short data = responseData[i];
                    String value = Integer.toHexString(responseData[i]);
                    if (data <= 0x0f) {
                        value = "0" + value;
                    }
                    pin.append(value);
                }
                DeviceImpl.pListener.getPin(pin.toString().toUpperCase());
                break;
            default:
                DeviceImpl.pListener.isTimeout(false);
                break;
        }
    }

    /**
     * 返回N38是否激活
     *
     * @param responseData data
     * @param status       状态
     */
    private void respQueryDeviceActivite(short[] responseData, int status) {
        switch (status) {
            case 0:
                short commondStatus = -1;
                // Index 7 holds the activation flag, and only the value 1 counts as active. A
                // missing flag or a non-zero status reports false.
                if (responseData.length > 7) {
                    commondStatus = responseData[7];
                }
                if (commondStatus == 0x1) {
                    //已激活
                    DeviceImpl.activeStateListener.queryResult(true);
                } else {//未激活
                    DeviceImpl.activeStateListener.queryResult(false);
                }
                break;
            default:
                DeviceImpl.activeStateListener.queryResult(false);
                break;
        }
    }

    /**
     * 灌注SN
     */
    private void respInjectSn(short status) {
        // Only status 0 reports success; 1 and every other status report false.
        switch (status) {
            case 0:
                DeviceImpl.injectSNListener.injectResult(true);
                break;
            case 1:
                DeviceImpl.injectSNListener.injectResult(false);
                break;
            default:
                DeviceImpl.injectSNListener.injectResult(false);
                break;
        }
    }

    /**
     * 通知清除密钥
     */
    private void respReqInjectFK(short status) {
        // Only status 0 reports the keys as cleared; all other statuses report false.
        switch (status) {
            case 0:
                DeviceImpl.clearAllKeysListener.isCleared(true);
                break;
            default:
                DeviceImpl.clearAllKeysListener.isCleared(false);
                break;
        }
    }

    /**
     * 灌注FK
     */
    private void respInjectEncMasterKey(short status) {
        // Status maps to a code and a flag: 0 gives (1, true), 1 gives (-1, false), 14 gives (-2,
        // false) and 13 gives (-3, false). Other statuses make no callback at all.
        switch (status) {
            case 0:
                Log.i(TAG, " inject fk success");
                DeviceImpl.masterKeyListener.injectMkResult(1, true);
                break;
            case 1:
                Log.i(TAG, " inject fk fail");
                DeviceImpl.masterKeyListener.injectMkResult(-1, false);
                break;
            case 14:
                Log.i(TAG, " key error");
                DeviceImpl.masterKeyListener.injectMkResult(-2, false);
                break;
            case 13:
                DeviceImpl.masterKeyListener.injectMkResult(-3, false);
                break;
            default:
                break;
        }
    }

    /**
     * 获取PIN最小長度
     *
     * @param responseData data
     */
    private void respGetPinLen(short[] responseData, short status, int size) {
        switch (status) {
            case 0:
                // The length arrives as character text; for example, entries 0x30 and 0x36 give
                // "06". The listener receives a string, not a number, and null on failure.
                StringBuffer pinLen = new StringBuffer();
                for (int i = 7; i < size + 6; i++) {
                    pinLen.append((char) responseData[i]);
                }
                DeviceImpl.getPinLenListener.getPinLen(pinLen.toString());
                break;
            default:
                DeviceImpl.getPinLenListener.getPinLen(null);
                break;
        }
    }

    /**
     * 设置PIN最小長度
     */
    private void respSetPinLen(short status) {
        switch (status) {
            case 0:
                DeviceImpl.setPinLenListener.setPinLenResult(true);
                break;
            default:
                DeviceImpl.setPinLenListener.setPinLenResult(false);
                break;
        }
    }

    /**
     * 获取Library版本号
     */
    private void getLibversion(short status, short[] responseData, int size) {
        switch (status) {
            case 0:
                // Version text is read like the other string replies. Both branches clear the
                // timeout flag, and failure passes null.
                StringBuffer libVersion = new StringBuffer();
                for (int i = 7; i < size + 6; i++) {
                    libVersion.append((char) responseData[i]);
                }
                DeviceImpl.libVersionListener.getLibVersion(libVersion.toString());
                DeviceImpl.libVersionListener.isTimeout(false);
                break;

            default:
                DeviceImpl.libVersionListener.getLibVersion(null);
                DeviceImpl.libVersionListener.isTimeout(false);
                break;
        }
    }

    /**
     * 灌注下载密钥的RSA密钥响应结果
     *
     * @param status 状态
     */
    private void respKeyDown(short status) {
        // Shared by instructions 142 and 146. Status maps 0 to 0, 17 to -2, 5 to -4 and everything
        // else to -1. The timeout flag is cleared in every branch.
        switch (status) {
            case 0:
                DeviceImpl.keyDownListener.injectKeyResult(0);
                DeviceImpl.keyDownListener.isTimeout(false);
                break;
            case 17:
                DeviceImpl.keyDownListener.injectKeyResult(-2);
                DeviceImpl.keyDownListener.isTimeout(false);
                break;
            case 5:
                DeviceImpl.keyDownListener.injectKeyResult(-4);
                DeviceImpl.keyDownListener.isTimeout(false);
                break;
            default:
                DeviceImpl.keyDownListener.injectKeyResult(-1);
                DeviceImpl.keyDownListener.isTimeout(false);
                break;
        }
    }


    /**
     * 响应数据区升级数据块的返回结果
     *
     * @param result 返回结果
     */
    private void respUpgradeDataRange(short result) {
        // Drives the block loop: each acknowledgement sends the next block, so the upload advances
        // only as responses arrive.
        switch (result) {
            // Status -1 is also what dealWithBusiness assigns when a frame has no data area, so
            // such a reply is reported as 100 percent.
            case -1:
                //升级完成
                DeviceImpl.upgradeListener.upgradePercent(100);
                DeviceImpl.upgradeListener.isTimeout(false);
                break;
            case 0:
                //数据块升级成功，发送下一个数据块
                if (loggerOn) {
                    Log.i(TAG, "upgrade  data range success");
                }
                // PACKET_INDEX must advance before sendDataRange, which computes the slice from
                // it. updateProgress then reads the same index, so these three calls depend on
                // this order.
                OrderConstant.PACKET_INDEX++;
                sendDataRange(OrderConstant.PACKET_INDEX);
                updateProgress();
                break;
            case 1:
                //数据块升级失败
                if (loggerOn) {
                    Log.i(TAG, "upgrade  data range fail");
                }
                DeviceImpl.upgradeListener.upgradeException(-1);
                DeviceImpl.upgradeListener.isTimeout(false);
                break;
            // Status 3 reports exception -2, matching respUpgradeKernel. Unlisted statuses are
            // ignored and queue no further block from here.
            case 3:
                DeviceImpl.upgradeListener.upgradeException(-2);
                DeviceImpl.upgradeListener.isTimeout(false);
                break;

        }
    }

    /**
     * 响应数据区终端请求升级结果
     */
    private void respUpgradeKernel(short response) {
        switch (response) {
            case 0:
                //终端请求升级请求成功
                if (loggerOn) {
                    Log.i(TAG, "request upgrade kernel success");
                }
                // The upgrade flags and OrderConstant.PACKET_SEQUENCE are set before the first
                // block is queued, so that block goes out in upgrade mode.
                GlobalConstant.loadUpgrade = true;
                DeviceImpl.upgradeListener.upgradeResult(true);
                DeviceImpl.upgradeListener.isTimeout(false);
                OrderConstant.PACKET_SEQUENCE = 1;
                GlobalConstant.isUpgrading = true;
                // sendDataRange treats index 1 as offset 0, so PACKET_INDEX has to be 0 before
                // this reply for the image to be sent from its start.
                OrderConstant.PACKET_INDEX++;
                sendDataRange(OrderConstant.PACKET_INDEX);
                break;
            case 1:
                //终端请求升级失败
                if (loggerOn) {
                    Log.i(TAG, "request upgrade kernel fail");
                }
                DeviceImpl.upgradeListener.upgradeResult(false);
                DeviceImpl.upgradeListener.isTimeout(false);
                break;
            case 3:
                DeviceImpl.upgradeListener.upgradeException(-2);
                DeviceImpl.upgradeListener.isTimeout(false);
                break;
            default:
                //终端请求升级出错
                if (loggerOn) {
                    Log.i(TAG, "request upgrade kernel error");
                }
                DeviceImpl.upgradeListener.upgradeResult(false);
                DeviceImpl.upgradeListener.isTimeout(false);
                break;
        }
    }

    /**
     * N38 返回刷卡结果
     *
     * @param responseData data
     */
    private void respSwipeCard(short[] responseData) {
        short status = -1;
        short isActive = -1;
        short isShowAmount = -1;
        short reqSwipeStatus = -1;
        short pinKeyStatus = -1;
        short packageKeyStatus = -1;
        short infoOutofBounds = -1;
        // All seven flags come from indices 6 to 12 and are read only when the frame has at least
        // 13 entries. Otherwise status stays -1 and the default branch reports -5.
        if (responseData.length > 12) {
            status = responseData[6];
            isActive = responseData[7];
            isShowAmount = responseData[8];
            reqSwipeStatus = responseData[9];
            pinKeyStatus = responseData[10];
            packageKeyStatus = responseData[11];
            infoOutofBounds = responseData[12];
        }

        switch (status) {
            // The checks run in a fixed order, and the first match returns: inactive device (-2),
            // key error (-4), order info out of range (-3), then the amount and swipe flags.
            case 0:
                //请求刷卡成功，设备未激活(必须激活后才能使用)
                if (isActive == 0xf) {
                    DeviceImpl.swiperCardListener.swipeCard(-2);
                    DeviceImpl.swiperCardListener.isTimeout(false);
                    if (loggerOn) {
                        Log.i(TAG, "device not active");
                    }
                    return;
                }
                if (pinKeyStatus == 0xe || packageKeyStatus == 0xe) {
                    //pin密钥或者包密钥不正确
                    if (loggerOn) {
                        Log.i(TAG, "pin key or package key error");
                    }
                    // This key-error return leaves the timeout flag untouched, unlike the other
                    // early returns.
                    DeviceImpl.swiperCardListener.swipeCard(-4);
                    return;
                }
                if (infoOutofBounds == 0x3) {
                    //订单信息异常
                    DeviceImpl.swiperCardListener.swipeCard(-3);
                    DeviceImpl.swiperCardListener.isTimeout(false);
                    if (loggerOn) {
                        Log.i(TAG, "order info over range");
                    }
                    return;
                }
                if (isShowAmount == 0x0) {
                    //交易金额告知成功
                    if (loggerOn) {
                        Log.i(TAG, "send orderinfo success");
                    }
                    //刷卡请求成功
                    if (reqSwipeStatus == 0x0) {
                        //刷卡成功
                        DeviceImpl.swiperCardListener.swipeCard(0);
                        DeviceImpl.swiperCardListener.isTimeout(false);
                        if (loggerOn) {
                            Log.i(TAG, "resp card success");
                        }
                    } else if (reqSwipeStatus == 0x1) {
                        //刷卡失败
                        if (loggerOn) {
                            Log.i(TAG, "Initialize magnetic read  fail");
                        }
                        // Swipe statuses 1 and 0xe both report -4 without clearing the timeout
                        // flag. Any other swipe status makes no callback.
                        DeviceImpl.swiperCardListener.swipeCard(-4);
                    } else if (reqSwipeStatus == 0xe) {
                        //key错误
                        if (loggerOn) {
                            Log.i(TAG, "key error");
                        }
                        DeviceImpl.swiperCardListener.swipeCard(-4);
                    }
                } else if (isShowAmount == 0x3) {
                    if (loggerOn) {
                        Log.i(TAG, "send orderinfo fail");
                    }
                    DeviceImpl.swiperCardListener.swipeCard(-3);
                    DeviceImpl.swiperCardListener.isTimeout(false);
                } else {
                    if (loggerOn) {
                        Log.i(TAG, "order amount error");
                    }
                    // Any amount flag other than 0 or 3 reports -4 and clears the timeout flag.
                    DeviceImpl.swiperCardListener.swipeCard(-4);
                    DeviceImpl.swiperCardListener.isTimeout(false);
                }
                break;
            default:
                //未知错误
                if (loggerOn) {
                    Log.i(TAG, "request card fail");
                }
                DeviceImpl.swiperCardListener.swipeCard(-5);
                DeviceImpl.swiperCardListener.isTimeout(false);
                break;
        }
    }

    /**
     * 重置磁头
     *
     * @param status 状态
     */

    private void resetMagcardReader(short status) {
        // Only statuses 0 and 1 produce a callback; any other status makes no call.
        switch (status) {
            case 0:
                DeviceImpl.magHeadListener.resetMagHeadResult(true);
                DeviceImpl.magHeadListener.isTimeout(false);
                break;
            case 1:
                DeviceImpl.magHeadListener.resetMagHeadResult(false);
                DeviceImpl.magHeadListener.isTimeout(false);
                break;
        }
    }

    private void fetchOrderId(short[] responseData, short status, int size) {
        // Status 0 returns the order number as text read from index 7. Status 1 reports null.
        // Other statuses make no callback.
        switch (status) {
            case 0:
                StringBuffer orderId = new StringBuffer();
                for (int i = 7; i < size + 6; i++) {
                    orderId.append((char) responseData[i]);
                }
                DeviceImpl.orderIdListener.getOrderId(orderId.toString());
                DeviceImpl.orderIdListener.isTimeout(false);
                break;
            case 1:
                //无原始定单号
                DeviceImpl.orderIdListener.getOrderId(null);
                DeviceImpl.orderIdListener.isTimeout(false);
                if (loggerOn) {
                    Log.i(TAG, "orderid not exist");
                }
                break;
        }
    }


    /**
     * 获取订单金额
     *
     * @param responseData 返回数据
     * @param status       状态码
     * @param size         数据区长度
     */
    private void fetchOrderAmount(short[] responseData, short status, int size) {
        switch (status) {
            case 0:
                StringBuffer dealData = new StringBuffer();
                for (int i = 7; i < size + 6; i++) {
                    dealData.append((char) responseData[i]);
                }
                // The amount text is parsed as a decimal, so "12.50" gives 12.5. Text that is not
                // a number throws NumberFormatException, which handleMsg catches. In that case no
                // amount is reported and responseSuccess stays unset.
                double consume = Double.valueOf(dealData.toString());
                DeviceImpl.orderAmountListener.getOrderAmount(consume);
                DeviceImpl.orderAmountListener.isTimeout(false);
                break;
            case 1:
                // -1.0 tells the listener that no amount exists. Statuses other than 0 and 1 make
                // no callback.
                DeviceImpl.orderAmountListener.getOrderAmount(-1.0);
                DeviceImpl.orderAmountListener.isTimeout(false);
                if (loggerOn) {
                    Log.i(TAG, "custom amount not exist");
                }
                break;
        }
    }

    /**
     * 获取N38的版本号
     *
     * @param responseData 返回数据
     * @param status       状态码
     * @param size         数据区长度
     */
    private void fetchVersion(short[] responseData, short status, int size) {
        // This listener's timeout flag is cleared through getVersionTimeout, not isTimeout.
        // Statuses other than 0 and 1 make no callback.
        switch (status) {
            case 0:
                StringBuffer version = new StringBuffer();
                for (int i = 7; i < size + 6; i++) {
                    version.append((char) responseData[i]);
                }
                DeviceImpl.versionListener.getVersion(version.toString());
                DeviceImpl.versionListener.getVersionTimeout(false);
                break;
            case 1:
                DeviceImpl.versionListener.getVersion(null);
                DeviceImpl.versionListener.getVersionTimeout(false);
                if (loggerOn) {
                    Log.i(TAG, "can not fetch N38 version");
                }
                break;
        }
    }

    /**
     * 设置超时时间
     */
    private void respSetTimeout(short status) {
        // The timeout flag is cleared on both outcomes; only the boolean passed to
        // setOperationTimeout differs.
        switch (status) {
            case 0:
                DeviceImpl.operationTimeOutListener.setOperationTimeout(true);
                DeviceImpl.operationTimeOutListener.isTimeout(false);
                break;
            default:
                DeviceImpl.operationTimeOutListener.setOperationTimeout(false);
                DeviceImpl.operationTimeOutListener.isTimeout(false);
                break;
        }
    }

    /**
     * 响应终端状态请求结果
     *
     * @param responseData data
     * @param size         datasize
     */
    private void respConnect(short[] responseData, short status, int size) {
        // Both accepted statuses mark the device as connected. They differ only in
        // GlobalConstant.isInkernel, which records whether the reply reported bootloader (0) or
        // kernel (1). Other statuses leave the connection state unchanged.
        switch (status) {
            case 0:
                //申请成功，已进入bootloader
                GlobalConstant.isInkernel = false;
                connectDevices();
                break;
            case 1:
                //申请成功，已进入内核
                GlobalConstant.isInkernel = true;
                connectDevices();
                break;
            default:
                //没有这个状态码
                break;
        }
    }

    /**
     * 获取卡号指令
     *
     * @param responseData data
     * @param status       状态
     * @param size         大小
     */
    private void respCardNo(short[] responseData, short status, int size) {
        // Status 14 is only logged and makes no callback, as do unlisted statuses.
        switch (status) {
            case 0:
                fetchCardNo(responseData, size);
                break;
            case 1:
                DeviceImpl.cardNOListener.getCardNO(null);
                DeviceImpl.cardNOListener.isTimeout(false);
                break;
            case 14:
                if (loggerOn) {
                    Log.i(TAG, "response request card error");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 序列号指令
     *
     * @param responseData data
     * @param status       状态
     * @param size         大小
     */
    private void respDeviceSerial(short[] responseData, short status, int size) {
        // Only status 0 reports anything; a failed serial query makes no callback.
        switch (status) {
            case 0:
                fetchDevicesSerial(responseData, size);
                break;
            case 1:
                if (loggerOn) {
                    Log.i(TAG, "query serial error");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 返回交易情况
     *
     * @param responseData data
     * @param status       状态
     * @param size         大小
     */
    private void respTransactionData(short[] responseData, short status, int size) {
        // Statuses 1 and 3 both report null data. Unlisted statuses are only logged.
        switch (status) {
            case 0:
                if (loggerOn) {
                    Log.i(TAG, "query deal data succcess");
                }
                fetchDealResult(responseData, size);
                break;
            case 1:
                if (loggerOn) {
                    Log.i(TAG, "query deal data error");
                }
                DeviceImpl.trackDataListener.getTrackData(null);
                DeviceImpl.trackDataListener.isTimeout(false);
                break;
            case 3:
                if (loggerOn) {
                    Log.i(TAG, "deal data over range");
                }
                DeviceImpl.trackDataListener.getTrackData(null);
                DeviceImpl.trackDataListener.isTimeout(false);
                break;
            default:
                //未知错误
                if (loggerOn) {
                    Log.i(TAG, "deal status=" + (int) status);
                }
                break;
        }
    }

    /**
     * 重置N38指令
     */
    private void respResetDevice(short status) {
        // Statuses other than 0 and 1 make no callback.
        switch (status) {
            case 0:
                //清除成功
                if (loggerOn) {
                    Log.i(TAG, "clean N38 data success");
                }
                DeviceImpl.resetDeviceListener.resetDevice(true);
                DeviceImpl.resetDeviceListener.isTimeout(false);
                break;
            case 1:
                //清除失败
                if (loggerOn) {
                    Log.i(TAG, "clear N38 data fail");
                }
                DeviceImpl.resetDeviceListener.resetDevice(false);
                DeviceImpl.resetDeviceListener.isTimeout(false);
                break;
            default:
                break;
        }
    }

    /**
     * 查询密钥是否存在
     *
     * @param responseData data
     */
    private void respQueryKeyIsExist(short[] responseData) {
        try {
            int resultStatus = -1;
            int keyType = -1;
            int keyId = -1;
            // Key type and id are read only when the frame has at least 10 entries, because
            // queryKeyIsExist also reads index 9. With a shorter frame, status stays -1 and
            // nothing is reported.
            if (responseData.length > 9) {
                resultStatus = responseData[6];
                keyType = responseData[7];
                keyId = responseData[8];
            }
            switch (resultStatus) {
                case 0:
                    // Status 0 means the query itself ran; the following entry decides whether the
                    // key exists.
                    queryKeyIsExist(responseData);
                    break;
                case 1:
                    //查询密钥失败
                    DeviceImpl.keyStateListener.isKeyExist(keyType, keyId, false);
                    DeviceImpl.keyStateListener.isTimeout(false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 返回KVC
     */

    private void respKVC(short[] responseData, short status, int size) {
        switch (status) {
            case 0:
                StringBuffer kvcData = new StringBuffer();
                if (loggerOn) {
                    Log.i(TAG, "KVC obtain success");
                }
                // Starts at index 9, skipping indices 7 and 8, so only the value bytes are
                // converted. Entries 0xA1, 0x05 and 0x3C give "a1053c", left in lowercase.
                for (int i = 9; i < size + 6; i++) {
                    short data = responseData[i];
                    String value = Integer.toHexString(responseData[i]);
                    if (data <= 0x0f) {
                        value = "0" + value;
                    }
                    kvcData.append(value);
                }
                DeviceImpl.kvcListener.getKVC(kvcData.toString());
                DeviceImpl.kvcListener.isTimeout(false);
                break;
            case 1:
                if (loggerOn) {
                    Log.i(TAG, "KVC obtain fail");
                }
                DeviceImpl.kvcListener.getKVC(null);
                DeviceImpl.kvcListener.isTimeout(false);
                break;
            case 14:
                if (loggerOn) {
                    Log.i(TAG, "KVC obtain error");
                }
                DeviceImpl.kvcListener.getKVC(null);
                DeviceImpl.kvcListener.isTimeout(false);
                break;
            default:
                break;
        }
    }


    /**
     * 密钥是否存在
     *
     * @param responseData 返回数据
     */
    private void queryKeyIsExist(short[] responseData) {
        short status = -1;
        // These indices are read without a length check. The only caller reaches here from a frame
        // longer than 9, so they exist.
        int keyType = responseData[7];
        int keyId = responseData[8];
        if (responseData.length > 9) {
            status = responseData[9];
        }
        // Index 9 decides the result: 0 means absent and 1 means present. Other values make no
        // callback.
        switch (status) {
            case 0:
                //密钥不存在
                DeviceImpl.keyStateListener.isKeyExist(keyType, keyId, false);
                DeviceImpl.keyStateListener.isTimeout(false);
                if (loggerOn) {
                    Log.i(TAG, "key not exist");
                }
                break;
            case 1:
                //密钥存在
                DeviceImpl.keyStateListener.isKeyExist(keyType, keyId, true);
                DeviceImpl.keyStateListener.isTimeout(false);
                if (loggerOn) {
                    Log.i(TAG, "key exist");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 返回交易结果
     *
     * @param responseData data
     * @param size         大小
     */
    private void fetchDealResult(short[] responseData, int size) {
        StringBuffer sb = new StringBuffer();
        StringBuffer sbvalue = new StringBuffer();
        // Builds the track data as two hex digits per entry from index 7; for example, 0x0B then
        // 0x42 give "0b42". The string is passed on in lowercase.
        for (int i = 7; i < size + 6; i++) {
            short data = responseData[i];
            String value = Integer.toHexString(responseData[i]);
            sbvalue.append(Integer.toHexString(data));
            if (data <= 0x0f) {
                value = "0" + value;
            }
            sb.append(value);
        }
        DeviceImpl.trackDataListener.getTrackData(sb.toString());
        DeviceImpl.trackDataListener.isTimeout(false);
    }

    /**
     * 查看N38当前状态
     *
     * @param responseData data
     * @param status       状态
     */
    private void queryCurrentStatus(short[] responseData, short status) {
        short currentStatus = -1;
        short localStatus = -1;
        short chargeStatus = -1;
        short promptFailstatus = -1;
        // The four flags at indices 7 to 10 are read only from frames of at least 11 entries;
        // shorter frames leave all of them at -1.
        if (responseData.length > 10) {
            currentStatus = responseData[7];
            localStatus = responseData[8];
            chargeStatus = responseData[9];
            promptFailstatus = responseData[10];
        }

        // The low-battery check runs before and apart from the status switch, so one reply can
        // report state 5 followed by another state.
        if (chargeStatus == 0x1) {
            //电量过低
            DeviceImpl.deviceStateListener.getDeviceState(5);
            DeviceImpl.deviceStateListener.isTimeout(false);
            if (loggerOn) {
                Log.i(TAG, "low power");
            }

        }
        // 有效状态
        switch (status) {
            case 0:
                // States reported to the listener: 1 ready to swipe, 2 PIN entered, 3 swipe
                // failed, 4 cancelled, 6 idle, 7 transaction done, and 8 or 9 for the amount shown
                // or not. Status 1 reports state 0. Several combinations are only logged.
                switch (currentStatus) {
                    case 4:
                        //刷卡
                        if (promptFailstatus == 0x1) {
                            //刷卡失败，继续刷卡
                            if (loggerOn) {
                                Log.i(TAG, "swipe fail,resent request swipe card");
                            }
                            DeviceImpl.deviceStateListener.getDeviceState(3);
                            DeviceImpl.deviceStateListener.isTimeout(false);
                        }
                        // State 3 is reported before this switch, so a single reply can be
                        // followed by state 1 or 4.
                        switch (localStatus) {
                            case 0:
                                //请求成功
                                if (loggerOn) {
                                    Log.i(TAG, "wait swipe response success,plz swipe");
                                }
                                DeviceImpl.deviceStateListener.getDeviceState(1);
                                DeviceImpl.deviceStateListener.isTimeout(false);
                                break;
                            case 1:
                                //请求失败
                                if (loggerOn) {
                                    Log.i(TAG, "wait swipe response fail");
                                }
                                break;
                            case 6:
                                //响应取消
                                if (loggerOn) {
                                    Log.i(TAG, "wait swipe response cancel");
                                }
                                DeviceImpl.deviceStateListener.getDeviceState(4);
                                DeviceImpl.deviceStateListener.isTimeout(false);
                                break;
                            case 2:
                                //响应超时
                                if (loggerOn) {
                                    Log.i(TAG, "wait swipe response timeout");
                                }
                                // A timeout is signalled only through isTimeout(true), with no
                                // state code.
                                DeviceImpl.deviceStateListener.isTimeout(true);
                                break;
                            default:
                                //未知错误
                                if (loggerOn) {
                                    Log.i(TAG, "wait swipe operate error");
                                }
                                break;
                        }
                        break;
                    case 6:
                        // PIN-completion replies (current state 6) are logged only; no listener
                        // call is made.
                        switch (localStatus) {
                            case 0:
                                //请求成功
                                if (loggerOn) {
                                    Log.i(TAG, " enter pwd complete response success");
                                }
                                break;
                            case 1:
                                //请求失败
                                if (loggerOn) {
                                    Log.i(TAG, " enter pwd complete response fail");
                                }
                                break;
                            case 6:
                                if (loggerOn) {
                                    Log.i(TAG, " enter pwd complete response cancel");
                                }
                                break;
                            default:
                                if (loggerOn) {
                                    Log.i(TAG, " enter pwd complete response timeout");
                                }
                                break;
                        }
                        break;
                    case 5:
                        switch (localStatus) {
                            case 6:
                                //响应取消
                                if (loggerOn) {
                                    Log.i(TAG, " enter pwd response cancel");
                                }
                                DeviceImpl.deviceStateListener.getDeviceState(4);
                                DeviceImpl.deviceStateListener.isTimeout(false);
                                break;
                            case 2:
                                //响应超时
                                if (loggerOn) {
                                    Log.i(TAG, "wait enter pwd time out");
                                }
                                break;
                            case 0:
                                //响应完成,输入密码成功
                                DeviceImpl.deviceStateListener.getDeviceState(2);
                                DeviceImpl.deviceStateListener.isTimeout(false);
                                break;
                            default:
                                if (loggerOn) {
                                    Log.i(TAG, " wait enter pwd response timeout");
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch (localStatus) {
                            case 0:
                                //请求成功
                                if (loggerOn) {
                                    Log.i(TAG, "show order amount success");
                                }
                                DeviceImpl.deviceStateListener.getDeviceState(8);
                                DeviceImpl.deviceStateListener.isTimeout(false);
                                break;
                            case 1:
                                //请求失败
                                if (loggerOn) {
                                    Log.i(TAG, "show order amount fail");
                                }
                                DeviceImpl.deviceStateListener.getDeviceState(9);
                                DeviceImpl.deviceStateListener.isTimeout(false);
                                break;
                            case 6:
                                //响应取消
                                if (loggerOn) {
                                    Log.i(TAG, "show order amount,custom cancel");
                                }
                                DeviceImpl.deviceStateListener.getDeviceState(4);
                                DeviceImpl.deviceStateListener.isTimeout(false);
                                break;
                        }
                        break;
                    case 2:
                        switch (localStatus) {
                            case 0:
                                if (loggerOn) {
                                    Log.i(TAG, "operate Idle");
                                }
                                //空闲状态
                                DeviceImpl.deviceStateListener.getDeviceState(6);
                                DeviceImpl.deviceStateListener.isTimeout(false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        //交易完成
                        DeviceImpl.deviceStateListener.getDeviceState(7);
                        DeviceImpl.deviceStateListener.isTimeout(false);
                        break;
                    default:
                        break;
                }
                break;
            // Status 1 reports state 0 regardless of the flag entries.
            case 1:
                if (loggerOn) {
                    Log.i(TAG, "the final  deal succes");
                }
                DeviceImpl.deviceStateListener.getDeviceState(0);
                DeviceImpl.deviceStateListener.isTimeout(false);
                break;
            default:
                if (loggerOn) {
                    Log.i(TAG, " DATA ERROR");
                }
                break;

        }
    }

    /**
     * 获取卡号
     *
     * @param responseData data
     * @param size         大小
     */
    private void fetchCardNo(short[] responseData, int size) {
        StringBuffer cardNo = new StringBuffer();
        // The card number arrives as character text from index 7 to size+6, which is size-1
        // entries.
        for (int i = 7; i < size + 6; i++) {
            cardNo.append((char) responseData[i]);
        }
        DeviceImpl.cardNOListener.getCardNO(cardNo.toString());
        DeviceImpl.cardNOListener.isTimeout(false);
    }

    /**
     * 获取序列号
     *
     * @param responseData data
     * @param size         size
     */
    private void fetchDevicesSerial(short[] responseData, int size) {
        StringBuffer serail = new StringBuffer();
        // The serial text is read the same way, and this listener's timeout flag is cleared
        // through getSnTimeout.
        for (int i = 7; i < size + 6; i++) {
            serail.append((char) responseData[i]);
        }
        DeviceImpl.snListener.getSN(serail.toString());
        if (loggerOn) {
            Log.i(TAG, "SN:" + serail.toString());
        }
        DeviceImpl.snListener.getSnTimeout(false);
    }

    /**
     * 将设备状态修改为已连接
     */
    private void connectDevices() {
        if (loggerOn) {
            Log.i(TAG, "connect device success......");
        }
        // Sets the global connected flag before reporting state 2 to the headset listener.
        GlobalConstant.isConnected = true;
        DeviceImpl.headSetStateListener.getHeadSetState(2);
    }

    /**
     * 发送数据区给N38
     *
     * @param dataRangeSeq data
     */
    public void sendDataRange(int dataRangeSeq) {
        // packetContent must already have been loaded by readFileData. size() is called outside
        // the try, so a null list throws to the caller, while an empty list reports exception -3.
        int fileSize = packetContent.size();
        if (fileSize > 0) {
            try {
                // Blocks are numbered from 1. With 256 entries per block, block 1 covers entries 0
                // to 255 and block 3 covers 512 to 767.
                int startIndex = (dataRangeSeq - 1) * DATA_RANGE_SIZE;
                int endIndex = startIndex + DATA_RANGE_SIZE;
                //未到达文件尾部
                if (endIndex < fileSize) {
                    // The strict less-than sends an exact-fit last block through the padding
                    // branch as well; for example, with 1024 entries, block 4 covers 768 to 1024.
                    setDataRange(packetContent.subList(startIndex, endIndex));
                } else {
                    if (startIndex < fileSize) {
                        // Copied into a new list because adding to a subList view would insert
                        // into packetContent itself.
                        List<Short> list = new ArrayList<Short>(packetContent.subList(startIndex, fileSize));
                        int total = fileSize - startIndex;
                        // Pads the tail with 4 minus (tail length mod 4) zeros. A 230-entry tail
                        // gets 2 zeros and becomes 232. A 232-entry tail, already a multiple of 4,
                        // still gets 4 zeros and becomes 236.
                        int remainder = total % 4;
                        int num = 4 - remainder;
                        for (int i = 0; i < num; i++) {
                            list.add((short) 0);
                        }
                        setDataRange(list);
                    }
                    // Reaching or passing the end marks the upload finished even when no block is
                    // sent, that is, when startIndex is already beyond the data.
                    percent = 100;
                    GlobalConstant.isUpgrading = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DeviceImpl.upgradeListener.upgradeException(-3);
        }
    }

    /**
     * 设置数据区
     */
    private static void setDataRange(List<Short> list) {
        // A null or empty slice queues nothing.
        if (list == null || list.isEmpty()) {
            return;
        }
        // Unboxes the slice into the array form that OrderConstant.reqUpgradeN38 takes, and the
        // resulting frame is queued on SendMsgQueue.
        short[] dataRange = new short[list.size()];
        for (int i = 0; i < list.size(); i++) {
            dataRange[i] = list.get(i);
        }
        SendMsgQueue.insert(OrderConstant.reqUpgradeN38(dataRange));
    }

    /**
     * 文件发送进度
     */
    private void updateProgress() {
        try {
            // Counts the blocks before the current index as done. After block 2 is acknowledged
            // the index is 3, so with 256 entries per block and 1024 entries the fraction is 512 /
            // 1024 = 0.5, giving 50 percent.
            double s = ((double) (OrderConstant.PACKET_INDEX - 1) * DATA_RANGE_SIZE) / packetContent.size();
            BigDecimal b = new BigDecimal(s);
            // The fraction is rounded half-up to two decimals before being scaled to a whole
            // percent. A fraction above 1 appears when the final, partial block is counted as a
            // full one, so the result is capped at 100.
            double fs = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            percent = (int) (fs * 100);
            if (percent >= 100) {
                percent = 100;
            }
            DeviceImpl.upgradeListener.upgradePercent(percent);
            DeviceImpl.upgradeListener.isTimeout(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取文件的大小
     *
     * @return 文件大小的字节数组
     */
    public short[] getFileBytesLen() {
        short[] filelen = null;
        // Returns null when nothing has been loaded.
        if (packetContent == null || packetContent.size() <= 0) {
            return filelen;
        }
        try {
            // Encodes the size of packetContent as big-endian bytes, using as few as needed. For
            // example, 1000 becomes "3e8", is padded to "03e8", and yields {0x03, 0xE8}. The size
            // includes the 8 random entries that readFileData appends.
            String str = Integer.toHexString(packetContent.size());
            int length = str.length();
            if (length % 2 != 0) {
                str = "0" + str;
            }
            filelen = new short[str.length() / 2];
            for (int i = 0; i < str.length(); i = i + 2) {
                filelen[i / 2] = Short.valueOf(str.substring(i, i + 2).toString(), 16);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return filelen;
    }

    /**
     * 以字节为单位读取.bin文件，字节数组packetContent
     *
     * @param fileName 文件路径
     * @return 执行是否成功
     */
    public boolean readFileData(String fileName) {
        boolean isRead = false;
        FileInputStream fin = null;
        short tempbyte;
        try {
            fin = new FileInputStream(fileName);
            // A new list replaces packetContent before reading starts. A failed read therefore
            // leaves a partial or empty list in the shared field rather than the previous image.
            packetContent = new ArrayList<Short>();
            // read() returns -1 only at end of stream, and the value stays -1 after the cast to
            // short. Data bytes arrive as 0 to 255 and are masked to that range.
            while (true) {
                tempbyte = (short) fin.read();
                if (tempbyte == -1) {
                    break;
                }
                packetContent.add((short) (tempbyte & 0xff));

            }
            // Appends 8 random characters from allChar after the image, each stored as its
            // character code through a hex round trip: 'a' becomes "61" and then 0x61 (97). The
            // list is 8 entries longer than the file, and these entries are sent at the end of the
            // data.
            String randomStr = generateRandom(8);
            for (char ch : randomStr.toCharArray()) {
                packetContent.add(Short.valueOf(Integer.toHexString(ch), 16));
            }

            // The stream is closed here and again in finally; closing an already closed
            // FileInputStream has no further effect.
            fin.close();
            isRead = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e1) {
                }
            }
        }
        return isRead;

    }

    /**
     * 以字节为单位读取.bin文件，字节数组packetContent
     *
     * @param is 数据流
     * @return 是否执行成功
     */
    public boolean readFileData(InputStream is) {
        boolean isRead = false;
        short tempbyte;
        try {
            // Loads the data the same way as the file version, but the caller's stream is closed
            // only when reading succeeds. After an exception, it is left open.
            packetContent = new ArrayList<Short>();
            while (true) {
                tempbyte = (short) is.read();
                if (tempbyte == -1) {
                    break;
                }
                packetContent.add((short) (tempbyte & 0xff));
            }
            String randomStr = generateRandom(8);
            for (char ch : randomStr.toCharArray()) {
                packetContent.add(Short.valueOf(Integer.toHexString(ch), 16));
            }
            is.close();
            isRead = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isRead;
    }

    /**
     * 被加密文件的签名
     */
    public boolean dataSigned(InputStream is) {
        isSigned = false;
        mResult = "";
        try {
            if (is != null) {
                // available() sizes the buffer, and the loop reads until read returns 0 or -1,
                // decoding each chunk as UTF-8 into mResult. If available() is 0, the buffer is
                // empty, read returns 0 at once, and mResult stays empty.
                int size = is.available();
                byte[] data = new byte[size];
                int len;
                while ((len = is.read(data)) > 0) {
                    mResult += new String(data, 0, len, "utf-8");
                }
                if (mResult != null) {
                    // When the marker occurs anywhere in the text, the substring at its first
                    // index equals the marker and isSigned becomes true. When it does not occur,
                    // indexOf gives -1, substring throws, and the catch reports exception -3.
                    if (signal.equals(mResult.substring(mResult.indexOf(signal),
                            mResult.indexOf(signal) + signal.length()))) {
                        isSigned = true;
                    } else {
                        DeviceImpl.upgradeListener.upgradeException(-3);
                        isSigned = false;
                    }
                }
            } else {
                // A null stream reports exception -4 and returns false.
                DeviceImpl.upgradeListener.upgradeException(-4);
            }

        } catch (Exception e) {
            DeviceImpl.upgradeListener.upgradeException(-3);
            e.printStackTrace();
        }
        return isSigned;
    }

    /**
     * 读取版本号
     *
     * @return String
     */
    public String readVersion() {
        String version = null;
        if (mResult != null) {
            // Takes the last 33 characters of the text read by dataSigned. Text shorter than 33
            // characters makes substring throw, so dataSigned must have read a long enough stream
            // first.
            version = mResult.substring(mResult.length() - 33, mResult.length());
        }
        return version;
    }


    /**
     * 读取未加密文件的版本号
     * 从倒数第33字节开始读取到文件末尾
     */
    public String readVersion(String fileName) {
        RandomAccessFile randomFile = null;
        StringBuffer result = new StringBuffer();
        try {
            randomFile = new RandomAccessFile(fileName, "r");
            // Starts 33 bytes before the end and reads in 11-byte chunks, so three full reads
            // cover the tail. For a 100-byte file, these are bytes 67-77, 78-88 and 89-99. Each
            // byte is appended as a char.
            int start = (int) (randomFile.length() - 33L);

            // A file shorter than 33 bytes gives a negative offset. seek then throws IOException,
            // which is caught, and an empty string is returned.
            randomFile.seek(start);
            byte[] charbyte = new byte[11];
            while (randomFile.read(charbyte) != -1) {
                for (byte data : charbyte) {
                    result.append((char) data);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e1) {
                }
            }
        }
        return result.toString();
    }

    /**
     * 生成指定长度的随机字符串
     */
    public static String generateRandom(int length) {
        StringBuffer sb = new StringBuffer();
        // Each character is drawn from the 62 in allChar using a new Random on every call; a
        // length of 0 returns an empty string.
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            sb.append(allChar.charAt(random.nextInt(allChar.length())));
        }
        return sb.toString();
    }

}
