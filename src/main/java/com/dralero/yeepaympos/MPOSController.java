/*
 * Drives a card terminal through a Command object and reports outcomes to an
 * MPOSStateChangedListener. Time, reset, status and TMS parameter calls are thin pass-throughs.
 * Transaction methods build fixed-width fields, start a trade with serviceActive and, when the
 * device accepts it, fetch the resulting 8583 packet. A firmware upgrade runs on a background
 * thread as a three-step state machine (handshake, chunked download, end). Its step, offset,
 * progress bucket and stop flag live in instance fields shared by loadData, downloadData and
 * dealResult.
 */
package com.dralero.yeepaympos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dralero.command.Command;
import com.dralero.command.PosStatus;
import com.dralero.constant.TradeCode;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MPOSController implements MPOSControllerInf {
    private static String TAG = "MPOSController";
    private MPOSStateChangedListener listener;
    private Command command;
    public MPOSController(Context context, MPOSStateChangedListener _listener){
        listener = _listener;
        command = new Command();
    }

    /**
     * Sets the socket and Bluetooth state listener on the BluetoothIO instance from getInstance
     * before the Command is created, so the Command can talk over that socket.
     */
    public MPOSController(Context context, MPOSStateChangedListener _listener, BluetoothSocket _socket, BluetoothController.BluetoothStateListener _bluetoothListener){
        listener = _listener;
        BluetoothIO.getInstance().setSocket(_socket);
        BluetoothIO.getInstance().setListener(_bluetoothListener);
        command = new Command();
    }

    private CMPOSControllerState m_cswiperControllerState;

    @Override
    public byte[] getTime() throws Exception {
        return command.getTime();
    }

    /**
     * 设置时间
     */
    @Override
    public boolean setTime(byte[] dataTime) throws Exception {
        // The device time must be exactly 14 bytes; any other length fails with an MPOSException
        // of code 4 before anything is sent.
        if(dataTime.length != 14){
            throw new MPOSException((byte) 4, "非法数据");
        }
        return command.setTime(dataTime);
    }

    @Override
    public  boolean reset() throws Exception{
        com.dralero.mpos.util.Log.e("进入复位指令");
        return command.reset();
    }

    /**
     * Encodes a TLV block's length as four decimal digits and passes them to HexUtil.toBCD; for
     * example, a 300-byte block becomes "0300".
     */
    private byte[] tlv2ByteLen(byte[] tlvData){
        byte[] tlvDataLenByte;
        String tlvDataLen = String.valueOf(tlvData.length);
        tlvDataLen = addZeroForNum(tlvDataLen, 4);
        tlvDataLenByte = HexUtil.toBCD(tlvDataLen);
        return tlvDataLenByte;
    }

    /**
     * Left-pads with '0' until the string reaches strLength, so "300" with 4 gives "0300"; strings
     * already that long or longer come back unchanged.
     */
    private String addZeroForNum(String str, int strLength) {
        int strLen = str.length();
        if (strLen < strLength) {
            while (strLen < strLength) {
                StringBuffer sb = new StringBuffer();
                sb.append("0").append(str);// 左补0
                str = sb.toString();
                strLen = str.length();
            }
        }
        return str;
    }

    @Override
    public boolean setting_data(byte[] totalLenByte, byte[] data) throws Exception {
        return false;
    }

    @Override
    public byte[] update_app(byte request_state,byte[] params_addr,byte[] request_data) throws Exception{
        return command.update_app(request_state,params_addr, request_data);
    }


    /**
     * Set only inside synchronized(this) and cleared by the worker thread, so a second updateApp
     * call returns at once while an upgrade is running.
     */
    private volatile boolean isDownload = false;
    /**
     * 请求升级APP
     */
    public void updateApp(final File updateFile) throws Exception {
        // A missing file is rejected on the caller's thread; every later failure is reported
        // through onUpdateResult or the printed stack trace instead.
        if(!updateFile.exists()){
            throw new FileNotFoundException();
        }
        synchronized (this) {
            if(isDownload){
                return;
            }
            isDownload=true;
        }
        new Thread(){
            public void run(){
                byte[] dataToUpdate=getUpdateData(updateFile);
                // A file that cannot be fully read is reported as progress 0 and failure, and the
                // busy flag is released so a new attempt can start.
                if(dataToUpdate==null){
                    isDownload=false;
                    listener.onUpdateResult(0, false);
                    return;
                }
                // The shared state is reset before the loop, since a previous run may have left
                // step at 3 or isExist set.
                isExist=false;
                step=0;
                lastPro=0;
                expectedOffset=0;
                try {
                    // Each pass sends one command for the current step; the loop stops after the
                    // end step moves step past 2, or once a failure sets isExist. An exception
                    // ends it without a callback.
                    do {
                            loadData(dataToUpdate);

                    } while (step <= 2&&!isExist);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    isDownload=false;
                }

            }
            ;
        }.start();

    }



    /**
     * Byte offset the device reports it expects next; it drives both the next chunk and the
     * progress percentage.
     */
    private int expectedOffset;
    /**
     * Chunk size in bytes for each download command.
     */
    private int loadLen = 1000;
    private int step;
    /**
     * Stop flag set on any failed or mismatched response.
     */
    private boolean isExist = false;

    /**
     * Step 0 sends a handshake (type 1) and step 2 an end command (type 3), each with four zero
     * bytes; step 1 sends the next data chunk.
     */
    private void loadData(byte[] dataToUpdate) throws Exception{
        byte[] result =null;
        switch (step) {
            case 0:
                // 0.握手
                byte temp_type1 = 1;
                byte[] handShake = new byte[4];
                result = update_app(temp_type1, handShake, null);
                break;
            case 1:
                // 1.下载数据
                result=downloadData(dataToUpdate);
                break;
            case 2:
                // 2.升级结束
                byte temp_type2 = 3;
                byte[] end = new byte[4];
                result = update_app(temp_type2, end, null);
                break;
            default:
                break;
        }

        if (result==null){
            // Progress is the percentage of the file acknowledged so far, e.g. 500 of 2000 is 25.
            int pro = expectedOffset * 100 / dataToUpdate.length;
            listener.onUpdateResult(pro, false);
            isExist=true;
        }else{
            dealResult(dataToUpdate,result);
        }
    }

    /**
     * Copies the chunk starting at expectedOffset. For example, a 2500-byte file at offset 2000
     * yields a final 500-byte chunk instead of 1000. The offset goes to the device as 4 bytes from
     * StringUtil.intToByteArray, with command type 2.
     */
    private  byte[] downloadData(byte[] dataToUpdate) throws Exception{
        // 深复制数据
        byte[] paramUpdate;
        // 判断是否是最后一个命令
        if (expectedOffset + loadLen > dataToUpdate.length) {
            int len = dataToUpdate.length - expectedOffset;
            paramUpdate = new byte[len];
            System.arraycopy(dataToUpdate, expectedOffset,
                    paramUpdate, 0, len);
        } else {
            paramUpdate = new byte[loadLen];
            System.arraycopy(dataToUpdate, expectedOffset,
                    paramUpdate, 0, loadLen);
        }
        byte temp_type = 2;
        byte[] temp_offset = StringUtil.intToByteArray(expectedOffset);

        byte[] result = update_app(temp_type, temp_offset, paramUpdate);

        return result;
    }
    private int lastPro=0;
    /**
     * Reads the response as: byte 0 is the echoed command type, bytes 1 and 2 are an ASCII status
     * where "00" means success, and the last 4 bytes are the device's next expected offset. The
     * response therefore needs at least 4 bytes.
     */
    private void dealResult(byte[] dataToUpdate,byte[] result){
        byte rt_type = result[0];
        byte[] offsetByte = new byte[4];
        // 状态码
        byte[] rt_state = new byte[] { result[1], result[2] };
        String temp_str = new String(rt_state);

        if ("00".equals(temp_str)) {
            // A type mismatch reports failure and sets isExist, which ends the loop.
            if (rt_type != step + 1) {
                // 返回类型与当前步骤不符，上报失败
                int pro = expectedOffset * 100 / dataToUpdate.length;
                listener.onUpdateResult(pro, false);
                isExist = true;
            } else {
                System.arraycopy(result, result.length - 4,
                        offsetByte, 0, 4);
                // The offset comes from the device, not from the chunk just sent, so a chunk the
                // device did not accept is sent again from its reported position.
                expectedOffset = StringUtil.byteArrayToInt(offsetByte);
                if(step==1){
                    Log.d("controller", step + "偏移量"
                            + expectedOffset);
                    // Only an offset equal to the file length ends the download step; any other
                    // value keeps step at 1 for another chunk.
                    if (expectedOffset == dataToUpdate.length) {
                        step++;
                    }else{
                        int progress = expectedOffset * 100
                                / dataToUpdate.length;

                        // Progress is reported in 5% buckets and only when the bucket rises. For
                        // example, offset 1300 of 5000 is 26%, bucket 5, reported as 25 if lastPro
                        // is below 5.
                        int i = progress / 5;
                        Log.d("controller", lastPro + "进度"
                                + i * 5 + "i" + i);
                        if (i > lastPro) {
                            listener.onUpdateResult(i*5, true);
                            lastPro=i;
                        }
                    }
                }else{
                    // Handshake and end responses always advance the step, so a successful end
                    // moves step to 3 and ends the loop.
                    step++;
                }
                // Reached when the last chunk is acknowledged, so 100 is reported before the end
                // command is sent.
                if(step==2){
                    listener.onUpdateResult(100, true);
                }
            }
        } else {
            int pro = expectedOffset * 100 / dataToUpdate.length;
            listener.onUpdateResult(pro, false);
            isExist=true;
        }

    }
    /**
     *获取更新内容
     */
    private byte[] getUpdateData(File updateFile){
        // Reads the whole file into memory in 1024-byte blocks. On an IOException or a short
        // read, null is returned.
        byte[] dataToUpdate = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(updateFile);
            // 获取应用程序的长度
            long len = updateFile.length();
            // The buffer is sized from File.length cast to int, and the copy loop fills it until
            // read returns -1.
            dataToUpdate = new byte[(int) len];
            int readLen = 0;
            int totalRead = 0;
            // 读取应用程序
            while (readLen != -1) {
                byte[] b = new byte[1024];
                readLen = fis.read(b, 0, 1024);
                if (readLen > 0) {
                    System.arraycopy(b, 0, dataToUpdate, totalRead, readLen);
                    totalRead += readLen;
                }
            }
            if (totalRead != len) {
                dataToUpdate = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            dataToUpdate = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return dataToUpdate;
    }
    /**
     * 请求接收8583包   --- 用于获取交易是否完成
     * @return 8583包数据，未获取到时为null
     */
    public byte[] received8583Data() throws Exception {
        byte[] result8583 = null;
        // The device's event code goes to the listener first. Only code 0 leads to a packet fetch,
        // so on any other code this method returns null without calling onGet8583Data.
        int resEvent = command.report8583Result(180);
        listener.onReport8583Result(resEvent);

        // 上报成功后获取8583包
        if (resEvent == 0) {
            Log.i("发送获取8583包指令--");
            result8583 = command.get8583Data();
            Log.i("接收8583包：" + (result8583 == null ? 0 : result8583.length));
            if (result8583 != null) {
                // Responses shorter than 2 bytes are treated as no packet, so onGet8583Data may
                // receive null.
                if (result8583.length < 2) {
                    result8583 = null;
                }
            }
            listener.onGet8583Data(result8583);
        }
        return result8583;
    }

    @Override//消费撤销交易
    public void pruchaseCancel(String referNum, String autoId) throws Exception {
        Log.i("消费撤销指令");
        // serviceActive takes amount (6 bytes), reference number (6), authorisation id (12) and
        // date (4); fields that do not apply to a trade are filled with 0xFF.
        byte[] amountBytes = new byte[6];
        Arrays.fill(amountBytes,(byte)0xFF);
        byte[] dateBytes = new byte[4];
        Arrays.fill(dateBytes,(byte)0xFF);
        // The reference and authorisation ids are converted with StringUtil.strToAscBytes to the 6
        // and 12 byte field widths.
        byte[] referNumBytes = StringUtil.strToAscBytes(referNum, 6);
        byte[] autoIdBytes = StringUtil.strToAscBytes(autoId, 12);
        boolean tt = command.serviceActive(TradeCode.CODE_PURCHASE_CANCELLATION, amountBytes, referNumBytes, autoIdBytes,dateBytes, (byte) 0);
        if(tt){
            received8583Data();
        }
    }

    @Override//结算
    public void settler() throws Exception {
        Log.i("结算指令");
        byte[] amountBytes = new byte[6];
        Arrays.fill(amountBytes,(byte)0xFF);
        byte[] referNumBytes = new byte[6];
        Arrays.fill(referNumBytes,(byte)0xFF);
        byte[] autoIdBytes = new byte[12];
        Arrays.fill(autoIdBytes,(byte)0xFF);
        byte[] dateBytes = new byte[4];
        Arrays.fill(dateBytes,(byte)0xFF);
        // Settlement carries no trade data, so all four fields are 0xFF, and the 8583 result is
        // fetched only when the device accepts the command.
        if(command.serviceActive(TradeCode.CODE_SELLTER, amountBytes, referNumBytes, autoIdBytes,dateBytes, (byte) 0)){
            received8583Data();
        }
    }

    @Override//退货
    public void refund(String date, String referNum, String vourcherNo, byte[] amount) throws Exception {
        Log.i("退货指令");
        byte[] referNumBytes = StringUtil.strToAscBytes(referNum, 6);//参考号
        // The voucher number fills the 12-byte authorisation field, and the date is sent as 4
        // bytes; the amount is passed exactly as the caller gave it.
        byte[] autoIdBytes = StringUtil.strToAscBytes(vourcherNo, 12);//凭证号
        byte[] termInfo = StringUtil.strToAscBytes(vourcherNo, 4);
        byte[] dateBytes = StringUtil.strToAscBytes(date, 4);
        if(command.serviceActive(TradeCode.CODE_REFUND, amount, referNumBytes, autoIdBytes,dateBytes, (byte) 0)){
            received8583Data();
        }

    }

    @Override//冲正
    public void reverse() throws Exception {
        Log.i("冲正指令");
        byte[] amountBytes = new byte[6];
        Arrays.fill(amountBytes,(byte)0xFF);
        byte[] referNumBytes = new byte[6];
        Arrays.fill(referNumBytes,(byte)0xFF);
        byte[] autoIdBytes = new byte[12];
        Arrays.fill(autoIdBytes,(byte)0xFF);
        byte[] dateBytes = new byte[4];
        Arrays.fill(dateBytes,(byte)0xFF);
        if(command.serviceActive(TradeCode.CODE_REVERSE, amountBytes, referNumBytes, autoIdBytes,dateBytes, (byte) 0)){
            received8583Data();
        }
    }

    @Override//签到指令
    public void signIn() throws Exception {
        Log.i("签到指令");
        byte[] amountBytes = new byte[6];
        Arrays.fill(amountBytes,(byte)0xFF);
        byte[] referNumBytes = new byte[6];
        Arrays.fill(referNumBytes,(byte)0xFF);
        byte[] autoIdBytes = new byte[12];
        Arrays.fill(autoIdBytes,(byte)0xFF);
        byte[] dateBytes = new byte[4];
        Arrays.fill(dateBytes,(byte)0xFF);
        boolean result = command.serviceActive(TradeCode.CODE_SIGN_IN, amountBytes, referNumBytes, autoIdBytes,dateBytes, (byte) 0);
        if(result){
            received8583Data();
        }
    }

    @Override//签退指令
    public void singOut() throws Exception {
        Log.i("签退指令");
        byte[] amountBytes = new byte[6];
        Arrays.fill(amountBytes,(byte)0xFF);
        byte[] referNumBytes = new byte[6];
        Arrays.fill(referNumBytes,(byte)0xFF);
        byte[] autoIdBytes = new byte[12];
        Arrays.fill(autoIdBytes,(byte)0xFF);
        byte[] dateBytes = new byte[4];
        Arrays.fill(dateBytes,(byte)0xFF);
        if(command.serviceActive(TradeCode.CODE_SIGN_OUT, amountBytes, referNumBytes, autoIdBytes,dateBytes, (byte) 0)){
            received8583Data();
        }
    }

    @Override//设备状态
    public PosStatus posStatus() throws Exception {
        Log.i("获取设备状态指令");
        return command.getPosStatus();
    }

    @Override//查询余额
    public void banlance() throws Exception {
        Log.e("获取余额指令指令");
        byte[] amountBytes = new byte[6];
        Arrays.fill(amountBytes,(byte)0xFF);
        byte[] referNumBytes = new byte[6];
        Arrays.fill(referNumBytes,(byte)0xFF);
        byte[] autoIdBytes = new byte[12];
        Arrays.fill(autoIdBytes,(byte)0xFF);
        byte[] dateBytes = new byte[4];
        Arrays.fill(dateBytes,(byte)0xFF);
        if(command.serviceActive(TradeCode.CODE_BALANCE, amountBytes, referNumBytes, autoIdBytes,dateBytes, (byte) 0)){
            received8583Data();
        }
    }


    @Override//解析8583包
    public Map<String, String> unPackage8583(byte[] packege8583,int result) throws Exception {
        Log.e("发起解析8583包指令");
        Map<String, String> package8583 = new HashMap<String, String>();
        // The device is always asked to unpack, but its TLV output is turned into a map only when
        // result is 0; otherwise an empty map is returned.
        byte[] tlv8583 = command.unPackage8583(packege8583,result);
        if(result==0){
            package8583 =TlvUtil.tlv8583ToMap(tlv8583);
        }
        return package8583;
    }


    @Override//消费
    public void purchase(byte[] amount) throws Exception {
        Log.e("消费指令");
        byte[] referNumBytes = new byte[6];
        Arrays.fill(referNumBytes,(byte)0xFF);//参考号
        byte[] autoIdBytes = new byte[12];
        Arrays.fill(autoIdBytes,(byte)0xFF);//凭证号
        byte[] termInfo = new byte[4];
        Arrays.fill(termInfo,(byte)0xFF);
        // The 4-byte all-0xFF array goes in the date position of serviceActive.
        if(command.serviceActive(TradeCode.CODE_PURCHASE, amount, referNumBytes, autoIdBytes,termInfo, (byte) 0)){
            received8583Data();
        }
    }

    @Override
    public boolean setting_data(int totalLen,int dataLen,int index,byte[] data) throws Exception{
        com.dralero.mpos.util.Log.i("进入TMS参数设置命令");
        byte[] totalLenByte = new byte[2];
        byte[] dataLenByte = new byte[2];
        byte[] indexByte = new byte[2];
        // Each count is split into two big-endian bytes, keeping only the low 16 bits; for
        // example, 300 becomes 0x01, 0x2C.
        totalLenByte[0]=(byte) ((totalLen>>8)&0xFF);
        totalLenByte[1]=(byte) (totalLen&0xFF);
        dataLenByte[0]=(byte) ((dataLen>>8)&0xFF);
        dataLenByte[1]=(byte) (dataLen&0xFF);
        indexByte[0]=(byte) ((index>>8)&0xFF);
        indexByte[1]=(byte) (index&0xFF);
        // Command.setData takes the fields in the order total, index, data length, which differs
        // from this method's parameter order.
        return command.setData(totalLenByte,indexByte,dataLenByte,data);
    }

}
