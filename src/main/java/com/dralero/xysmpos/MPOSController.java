/*
 * Bridges app code to a card terminal: each public operation checks its arguments, hands the
 * blocking device exchange to the shared Command object, and reports back through
 * MPOSControllerCallback. Most operations run on a new worker thread, and getPsam, getMchntCD,
 * getTermID and the Bluetooth delegates run on the caller's thread. Worker threads never call the
 * callback directly; they pack results into a Bundle and post a Message whose what selects the
 * callback method and whose obj carries the callback, and the static mHandler dispatches it on its
 * own thread. Failures of any kind go through sendError, which turns the exception into an error
 * code and message. Firmware updates keep a small state machine in instance fields that updateApp,
 * loadData, downloadData and dealResult advance together, one terminal reply at a time.
 */
package com.dralero.xysmpos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dralero.command.Command;
import com.dralero.command.CorresponseUtil;
import com.dralero.command.MPOSVersion;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MPOSController implements MPOSControllerInf {

    /**
     * The single shared instance, built when the class loads; its constructor creates the shared
     * Command the first time, so every later operation talks to the terminal through that one
     * object.
     */
    private static MPOSController mposController = new MPOSController();//单例模式
    /**
     * Overwritten on every getInstance call, so the context of the latest caller is the one
     * discovery passes to the Bluetooth layer; it is read nowhere else.
     */
    private static Context mContext;
    /**
     * The constructor is private, so callers can only reach an instance through getInstance, which
     * sets this field before returning; the Bluetooth delegate methods at the end therefore always
     * find it set.
     */
    private static BluetoothController bController;
    /**
     * One Command is shared by every worker thread, so two operations started at once issue their
     * exchanges through the same object with no locking in this class.
     */
    private static Command command;

    // 定义消息类型
    private static final int MSG_ERROR = 0;// 错误
    /**
     * Each of these codes travels as Message.what from sendResult or sendError to mHandler, whose
     * switch picks the callback method; they must stay distinct, and a new code needs both a
     * sender and a case in the switch.
     */
    private static final int MSG_SWIP_EDETECTED = 1;// 检查到刷卡事件
    private static final int MSG_SWIPE_COMPLETED = 2;// 刷卡事件结束
    private static final int MSG_UPDATERESULT = 3;//更新返回
    private static final int MSG_PIN_EDETECTED = 4;// 检查到PIN事件
    private static final int MSG_PIN_COMPLETED = 5;// PIN事件结束
    private static final int MSG_PBOC_RESULT = 6;// PBOC指令执行成功
    private static final int MSG_SECOND_PBOC_RESULT = 7;// 第二次PBOC指令执行成功
    private static final int MSG_GET_MPOSVERSIONSUC = 8;// 读取版本号成功
    private static final int MSG_DISPERSETMKSUC = 9;//下载主密钥成功
    private static final int MSG_DISPERSEWKSUC = 10;//下载工作密钥成功
    private static final int MSG_CALMACSUC = 11;//计算MAC成功
    private static final int MSG_GETTIMESUC = 12;//获取时间成功
    private static final int MSG_SETTIMESUC = 13;//设置时间成功
    private static final int MSG_RESETSUC = 14;//复位成功
    private static final int MSG_UPCASUC = 15;//更新CA成功
    private static final int MSG_UPAIDSUC = 16;//更新AID成功
    private static final int MSG_ENDPBOCSUC = 17;//结束PBOC成功
    private static final int MSG_SETDATAONESUC = 18;//设置用户自定义数据1成功
    private static final int MSG_GETDATAONESUC = 19;//获取用户自定义数据1成功
    private static final int MSG_SETDATATWOSUC = 20;//设置用户自定义数据2成功
    private static final int MSG_GETDATATWOSUC = 21;//获取用户自定义数据2成功
    private static final int MSG_CHECKKEYSUC = 22;//检查密钥成功
    private static final int MSG_TERMINALSHOWSUC = 23;//终端显示成功
    private static final int MSG_SWIPE_COMPLETED_TEST = 24;//读磁道测试
    private static final int MSG_PBOC_RESULT_EXECUTE = 25;// PBOC指令执行结果
    private static final int MSG_DISPERSETMK_DETECTED = 26;//检查到下TMK事件

    private MPOSControllerInf.CMPOSControllerState mCMPOSControllerState;

    // 固件更新状态
    private int expectedOffset;
    /**
     * Firmware update phase: 0 sends request 0x01, 1 sends data chunks, 2 sends request 0x03, and
     * 3 ends the loop in updateApp; dealResult is the only place it is advanced.
     */
    private int step;
    /**
     * Largest chunk downloadData sends in one request; the last chunk is shorter when the image
     * length is not a multiple of it.
     */
    private int loadLen = 1000;
    /**
     * Last progress percentage reported while chunks are sent, so dealResult only posts a progress
     * message when the percentage rises.
     */
    private int lastPro = 0;
    /**
     * Set on any failed update reply so the loop in updateApp stops after the failure has been
     * reported with suc false.
     */
    private boolean isExist = false;
    /**
     * Guards against overlapping firmware updates; volatile because the worker thread clears it
     * while a later updateApp call reads it inside its synchronized block.
     */
    private volatile boolean isDownload = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, so every
     * callback below runs on that thread, not on the worker that produced the result. Each case
     * must read the same Bundle keys its sender wrote.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // sendResult and sendError always store the callback in obj, so this cast holds for
            // every message the class posts.
            MPOSControllerCallback callback = (MPOSControllerCallback) msg.obj;
            // Senders that pass a null Bundle still get a usable one here, because Message.getData
            // creates an empty Bundle when none was set; cases for those messages read nothing
            // from it.
            Bundle bundle = msg.getData();

            switch (msg.what) {

                case MSG_ERROR:
                    // Missing keys read as 0 and null: sendError puts neither key for an
                    // MPOSException whose message is null, so the callback then sees code 0 and a
                    // null message.
                    int errCode = bundle.getInt("errCode");
                    String errMsg = bundle.getString("errMsg");
                    callback.onError(errCode, errMsg);
                    break;

                case MSG_SWIP_EDETECTED://检查到刷卡事件
                    // Values come from the event mapping in startSwipe and startSwipeTest: 0
                    // success, 1 switch to chip card, 2 timeout, 3 cancelled.
                    int resEvent = bundle.getInt("resEvent");
                    callback.onCardSwipeDetected(resEvent);
                    break;

                case MSG_SWIPE_COMPLETED:
                    // All five strings are built in startSwipe: the PAN with its F padding
                    // removed, the expiry as hex, tracks 1 and 3 as hex, and track 2 as hex with D
                    // turned into '='.
                    String pan = bundle.getString("pan");
                    String expire = bundle.getString("expire");
                    String one = bundle.getString("one");
                    String two = bundle.getString("two");
                    String three = bundle.getString("three");
                    callback.onCardSwipeSuc(pan, expire, one, two, three);
                    break;

                case MSG_UPDATERESULT:
                    // pro is an integer percentage of the image already accepted by the terminal,
                    // and suc is false on the report that ends a failed update.
                    int pro = bundle.getInt("pro");
                    boolean suc = bundle.getBoolean("suc");
                    callback.onUpdateResult(pro, suc);
                    break;

                case MSG_PIN_EDETECTED:// 检查到PIN事件
                    // Codes set by startInputPIN: 0 success, 2 timeout, 3 cancelled; a PIN-less
                    // confirmation skips this message and goes straight to MSG_PIN_COMPLETED.
                    int eventCode = bundle.getInt("resEvent");
                    callback.onPinEnterDetected(eventCode);
                    break;

                case MSG_PIN_COMPLETED:// PIN输入成功
                    int pinLen = bundle.getInt("pinLen");
                    // Always 8 bytes: copied from the terminal reply, or eight 0xFF bytes with
                    // pinLen 0 when the cardholder confirmed without entering a PIN.
                    byte[] pinBlock = bundle.getByteArray("pinBlock");
                    callback.onPinInputSuc(pinLen, pinBlock);
                    break;
                case MSG_PBOC_RESULT:// 初始化PBOC指令执行成功
                    byte[] result = bundle.getByteArray("result");
                    String pan1 = bundle.getString("pan");
                    String two1 = bundle.getString("two");
                    String expire1 = bundle.getString("expire");
                    // startPBOC, the only sender of this code, always writes false here.
                    boolean isFallBack = bundle.getBoolean("isFallback");

                    callback.onStartPbocSuc(result, pan1, two1, expire1, isFallBack);
                    break;

                case MSG_SECOND_PBOC_RESULT:// 第二次执行PBOC指令执行成功
                    // TLV built by secondPBOC from the terminal reply, with the value of tag 9F06
                    // moved under tag 4F.
                    byte[] finalResult = bundle.getByteArray("result");
                    callback.onSecondPbocSuc(finalResult);
                    break;

                case MSG_GET_MPOSVERSIONSUC://读取版本号
                    // Travels through the Bundle by Java serialization, so MPOSVersion must stay
                    // Serializable for this to work.
                    MPOSVersion mposVersion = (MPOSVersion) bundle.getSerializable("version");
                    callback.onGetMPOSVersionSuc(mposVersion);
                    break;

                case MSG_DISPERSETMKSUC://下载主密钥成功
                    callback.onDisperseTMKSuc();
                    break;

                case MSG_DISPERSEWKSUC://下载工作密钥成功
                    callback.onDisperseWKSuc();
                    break;

                case MSG_CALMACSUC://计算mac成功
                    byte[] mac = bundle.getByteArray("result");
                    callback.onCalMACSuc(mac);
                    break;

                case MSG_GETTIMESUC://获取时间成功
                    String time = bundle.getString("time");
                    callback.onGetTimeSuc(time);
                    break;

                case MSG_SETTIMESUC://设置时间成功
                    callback.onSetTimeSuc();
                    break;

                case MSG_RESETSUC://复位成功
                    callback.onResetSuc();
                    break;


                case MSG_UPCASUC://更新CA成功
                    callback.onUpCASuc();
                    break;

                case MSG_UPAIDSUC://更新AID成功
                    callback.onUpAIDSuc();
                    break;

                case MSG_ENDPBOCSUC://结束PBOC成功
                    callback.onEndPBOCSuc();
                    break;

                case MSG_SETDATAONESUC://设置用户自定义数据1成功
                    callback.onSetDataOneSuc();
                    break;

                case MSG_GETDATAONESUC://读取用户自定义数据1成功
                    String data = bundle.getString("data");
                    callback.onGetDataOneSuc(data);
                    break;

                case MSG_SETDATATWOSUC://设置用户自定义数据2成功
                    callback.onSetDataTwoSuc();
                    break;

                case MSG_GETDATATWOSUC://读取用户自定义数据2成功
                    String data1 = bundle.getString("data");
                    callback.onGetDataTwoSuc(data1);
                    break;

                case MSG_CHECKKEYSUC://检查密钥成功
                    // Rebuilt here on the handler thread from checkKey's Bundle: exist is a
                    // Boolean, and cv holds the 4 bytes that follow the presence flag in the
                    // terminal reply.
                    Map<String, Object> map = new HashMap<>();
                    map.put("exist", bundle.getBoolean("exist"));
                    map.put("cv", bundle.getByteArray("cv"));
                    callback.onCheckKeySuc(map);
                    break;

                case MSG_TERMINALSHOWSUC://终端显示成功
                    callback.onTerminalShowSuc();
                    break;

                case MSG_SWIPE_COMPLETED_TEST://读磁道测试
                    // Hex string of every reply byte after the first 12, produced by
                    // startSwipeTest with no track parsing.
                    String pan1_4 = bundle.getString("result");
                    callback.onCardSwipeTestSuc(pan1_4);
                    break;
                case MSG_PBOC_RESULT_EXECUTE:// 初始化PBOC指令执行结果
                    byte[] result1 = bundle.getByteArray("result");
                    String pan2 = bundle.getString("pan");
                    String two2 = bundle.getString("two");
                    String expire2 = bundle.getString("expire");
                    String flag = bundle.getString("execute");

                    // Same onStartPbocSuc name as MSG_PBOC_RESULT but the overload taking the
                    // execution result string; startPBOC posts both messages back to back, and
                    // since the handler queue keeps posting order, this one always arrives second.
                    callback.onStartPbocSuc(result1, pan2, two2, expire2, flag);
                    break;
                case MSG_DISPERSETMK_DETECTED:
                    int resEvent1 = bundle.getInt("event");
                    // resEvent1 is whatever command.reportDisperseTMKResult returned, passed
                    // through unchanged.
                    callback.onDisperseTMKDetected(resEvent1);
                default:
                    break;
            }

        }
    };

    /**
     * Reuses an existing Command rather than replacing it, so an object created later would share
     * the terminal session of the first.
     */
    private MPOSController() {
        if (command == null) {
            command = new Command();
        }
    }

    /**
     * Every call replaces mContext, while the BluetoothController is fetched only on the first
     * call and kept for the process.
     */
    public static MPOSController getInstance(Context context) {
        mContext = context;
        if (mposController == null) {
            mposController = new MPOSController();
        }
        if (bController == null) {
            bController = BluetoothController.getInstance();
        }
        return mposController;
    }

    @Override
    public MPOSControllerInf.CMPOSControllerState getCMPOSState() {
        return mCMPOSControllerState;
    }

    @Override
    public void getMPOSVerion(final MPOSControllerCallback callback) {
        // The callback check throws on the caller's thread, before any worker starts, so a null
        // callback never reaches the handler cast; most operations below repeat this guard.
        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this worker thread until the terminal answers; any exception,
                    // including one thrown inside Command, is routed to sendError.
                    MPOSVersion mposVersion = command.getMPOSVerion();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("version", mposVersion);

                    sendResult(MSG_GET_MPOSVERSIONSUC, bundle, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();

    }


    /*
        下载主密钥，并等待终端上的用户事件
     */
    @Override
    public void disperseTMK(final byte[] mkey, final int tmo, final MPOSControllerCallback callback) {
        // Accepts 8 or 16 key bytes, or the same with a 4-byte check value appended, so 12 or 20
        // bytes; every other length, zero included, fails with code 4, the code every argument
        // check in this class uses.
        if (callback == null)
            throw new RuntimeException("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 参数: 存储主密钥(一个或2个或2个加校验位)
                    if (mkey == null) {
                        throw new MPOSException((byte) 4, "参数主密钥为空");
                    }
                    byte mKeyType = 0x07;

                    byte[] mkey_8_16 = null;
                    byte[] mkeyCHECKVALE = null;

                    // Splits off the trailing check value: 20 bytes give a 16-byte key from bytes
                    // 0 to 15 and a check value from bytes 16 to 19, and 12 bytes give 8 and 4.
                    if (mkey.length == 12 || mkey.length == 20) {
                        mkey_8_16 = new byte[mkey.length - 4];
                        mkeyCHECKVALE = new byte[4];

                        System.arraycopy(mkey, 0, mkey_8_16, 0, mkey.length - 4);
                        System.arraycopy(mkey, mkey.length - 4, mkeyCHECKVALE, 0, 4);
                    }

                    // Bare keys go through unchanged, and their check value stays null.
                    if (mkey.length == 8 || mkey.length == 16) {
                        mkey_8_16 = mkey;
                    }

                    // Still null only when neither length branch matched, so this catches every
                    // unsupported length.
                    if (mkey_8_16 == null) {
                        throw new MPOSException((byte) 4, "参数主密钥长度错误");
                    }

                    int mkeyIdx = 0x00;
                    int mKeyUse = 0x01;


                    // Index 0 and use 1 are fixed here; the original tmo, zero included, goes to
                    // the terminal, while only the local wait below swaps zero for a long bound.
                    command.startDisperseTMK(
                            (byte) mKeyType,
                            mkeyIdx,
                            mKeyUse,
                            tmo,
                            mkey_8_16,
                            mkeyCHECKVALE);

                    int timeout = tmo;
                    // A tmo of 0 becomes 9999999 for the wait, so the worker keeps blocking until
                    // the terminal reports; startSwipe, startSwipeTest and startInputPIN use the
                    // same substitution.
                    if (tmo == 0) {
                        timeout = 9999999;
                    }

                    // 等待用户事件
                    int resEvent = command.reportDisperseTMKResult(timeout);

                    Bundle mBundle = new Bundle();
                    mBundle.putInt("event", resEvent);
                    sendResult(MSG_DISPERSETMK_DETECTED, mBundle, callback);

                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * Normalises key input to a 16-byte key and a 4-byte check value: 8 bytes fill both halves of
     * the key, 16 bytes are copied as is, and 12 or 20 bytes also take their last 4 bytes as the
     * check value.
     */
    private KeyParams calKey(byte[] data) throws Exception {
        KeyParams kp = new KeyParams();
        kp.key = new byte[16];
        kp.cv = new byte[4];
        // A null array counts as length 0 and matches the first case, returning both freshly
        // allocated arrays untouched instead of failing.
        int length = data == null ? 0 : data.length;

        switch (length) {
            case 0:
                break;
            case 8:
                System.arraycopy(data, 0, kp.key, 0, 8);
                System.arraycopy(data, 0, kp.key, 8, 8);
                break;
            case 12:
                // With 12 input bytes the same first 8 bytes are written to key positions 0 to 7
                // and again to 8 to 15, and input bytes 8 to 11 become the check value.
                System.arraycopy(data, 0, kp.key, 0, 8);
                System.arraycopy(data, 0, kp.key, 8, 8);
                System.arraycopy(data, 8, kp.cv, 0, 4);
                break;
            case 16:
                System.arraycopy(data, 0, kp.key, 0, 16);
                break;
            case 20:
                System.arraycopy(data, 0, kp.key, 0, 16);
                System.arraycopy(data, 16, kp.cv, 0, 4);
                break;
            default:
                // Any length other than 0, 8, 12, 16 or 20 fails with code 4.
                throw new MPOSException((byte) 4, "参数错误");
        }

        return kp;
    }


    /**
     * Holder for calKey's output, a 16-byte key plus a 4-byte check value, both package-private
     * fields filled in place.
     */
    class KeyParams {
        byte[] key;
        byte[] cv;
    }

    /**
     * Loads a key with index 1 and reports MSG_DISPERSETMKSUC as soon as the command returns,
     * without waiting for a terminal event as the overload with tmo does.
     */
    public void disperseTMK(final byte[] mkey, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 参数: 存储主密钥(一个或2个或2个加校验位)
                    if (mkey == null) {
                        throw new MPOSException((byte) 4, "参数主密钥为空");
                    }
                    byte mKeyType = 0x07;

                    byte[] mkey_8_16 = null;
                    byte[] mkeyCHECKVALE = null;

                    // The length checks here and below only decide whether the call goes ahead.
                    if (mkey.length == 12 || mkey.length == 20) {
                        mkey_8_16 = new byte[mkey.length - 4];
                        mkeyCHECKVALE = new byte[4];

                        System.arraycopy(mkey, 0, mkey_8_16, 0, mkey.length - 4);
                        System.arraycopy(mkey, mkey.length - 4, mkeyCHECKVALE, 0, 4);
                    }

                    if (mkey.length == 8 || mkey.length == 16) {
                        mkey_8_16 = mkey;
                    }

                    if (mkey_8_16 == null) {
                        throw new MPOSException((byte) 4, "参数主密钥长度错误");
                    }

                    int mkeyIdx = 0x01;

                    // 下载主密钥
                    command.disperseTMK(
                            (byte) mKeyType,
                            mkeyIdx,
                            mkey);

                    Bundle mBundle = new Bundle();
                    sendResult(MSG_DISPERSETMKSUC, mBundle, callback);


                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }


    /**
     * Starts a card read, waits for the terminal event, posts the mapped event, and on success
     * parses the swipe reply into PAN, expiry and up to three tracks.
     */
    @Override
    public void startSwipe(final int rmode, final int hinflag, final int tmo, final int promflag, final String tradeType,
                           final String amt, final MPOSControllerCallback listener) {
        if (listener == null)
            throw new RuntimeException("无效回调对象");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Bundle mBundle = new Bundle();

                    // 检查交易数据
                    byte[] fcode = new byte[8];
                    // Eight zero bytes are passed as the fcode field of the swipe command.
                    Arrays.fill(fcode, (byte) 0x00);

                    byte[] trade = null;
                    if (tradeType != null) {

                        // The limit counts characters, not the GBK bytes the string turns into, so
                        // up to 10 characters are accepted whatever their encoded size.
                        if (tradeType.length() > 10)
                            throw new MPOSException((byte) 4, "非法参数：交易类型");
                        try {
                            trade = tradeType.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                            throw new MPOSException((byte) 4, "非法参数：交易类型");
                        }
                    }

                    // amt is required and handed to StringUtil.hexStringToByte exactly as given;
                    // nothing here converts units.
                    if (amt == null)
                        throw new MPOSException((byte) 4, "非法参数：金额");
                    //sdk中对金额进行转换

                    byte[] amount = StringUtil.hexStringToByte(amt);
                    // 开始刷卡
                    if (command.startSwipe((byte) rmode, // 控制模式
                            fcode,
                            hinflag, // 提示语言
                            tmo, // 超时时间
                            trade, // 交易类型
                            amount, // 金额
                            0, // 当前批次
                            null, // 存储序列号
                            (byte) promflag, // 显示文本内容
                            -1, // 主密钥编号
                            99 // 工作密钥编号
                    )) {
                        // 等待用户事件
                        int timeout = tmo;
                        if (tmo == 0) {
                            timeout = 9999999;
                        }
                        int resEvent = command.reportSwipeResult(timeout);
                        // Terminal events are remapped to callback codes: 4 to 2, 3 to 3, 5 to 1;
                        // event 51 posts nothing, and any other event posts a detected message and
                        // then reads the track data.
                        if (resEvent == 4) {
                            mBundle.putInt("resEvent", 2);//超时
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
                        } else if (resEvent == 3) {

                            mBundle.putInt("resEvent", 3);// 取消
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
                        } else if (resEvent == 5) {
                            mBundle.putInt("resEvent", 1);// 转IC卡
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
                        } else if (resEvent == 51) {
                            //命令被取消，不需返回
                        } else {
                            // Events 6 and 0 store 0; any other event stores no value, and the
                            // handler's getInt then reads 0 as well.
                            if (resEvent == 6 || resEvent == 0)
                                mBundle.putInt("resEvent", 0);// 成功
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);

                            // 取刷卡应答的磁道信息数据
                            byte[] resData = command.getSwipeData();
                            int pos = 0;
                            byte[] pan = new byte[10];
                            System.arraycopy(resData, 0, pan, 0, 10);

                            pos += 10;

                            // 取有效期
                            byte[] expire = new byte[2];
                            System.arraycopy(resData, pos, expire, 0, 2);
                            pos += 2;

                            // 读取磁道1信息的长度
                            int oneLen = resData[pos++];
                            // 读磁道1信息
                            byte[] oneTD = null;
                            if (oneLen != -1) {
                                oneTD = new byte[oneLen];
                                System.arraycopy(resData, pos, oneTD, 0, oneLen);

                                pos += oneLen;
                            }

                            // 读取磁道2信息的长度
                            int twoLen = resData[pos++];
                            // 读磁道2信息
                            byte[] twoTD = null;
                            if (twoLen != -1) {
                                twoTD = new byte[twoLen];
                                System.arraycopy(resData, pos, twoTD, 0, twoLen);

                                pos += twoLen;
                            }

                            // 读取磁道3信息的长度
                            int threeLen = resData[pos++];
                            // 读磁道3信息
                            byte[] threeTD = null;
                            // pos is not advanced after track 3, since nothing after it is read.
                            if (threeLen != -1) {
                                threeTD = new byte[threeLen];
                                System.arraycopy(resData, pos, threeTD, 0, threeLen);
                            }


                            String twoTdata = null;
                            if (twoTD != null) {
                                twoTdata = HexUtil.toString(twoTD);
                                if (twoTdata != null) {
                                    // Every hex digit D in the track becomes '=', so 1234D5678
                                    // becomes 1234=5678.
                                    twoTdata = twoTdata.replace("D", "=");
                                }
                            }


                            // Checked only after the detected message has gone out, so the
                            // listener can receive a success event followed by onError.
                            if (oneLen == -1 && twoLen == -1 && threeLen == -1) {
                                throw new MPOSException((byte) 13, "读取磁道数据错误");
                            }
                            Bundle mBundle2 = new Bundle();

                            // Every F is removed from the hex PAN, so 1234567890123456FFFF becomes
                            // 1234567890123456.
                            mBundle2.putString("pan", HexUtil.toString(pan).replace("F", ""));
                            mBundle2.putString("expire", HexUtil.toString(expire));
                            mBundle2.putString("one", HexUtil.toString(oneTD));
                            mBundle2.putString("two", twoTdata);
                            mBundle2.putString("three", HexUtil.toString(threeTD));

                            sendResult(MSG_SWIPE_COMPLETED, mBundle2, listener);
                        }
                    }
                } catch (Exception e) {
                    sendError(e, listener);
                }
            }
        }).start();
    }

    /*
        只读取磁道数据，原样以十六进制字符串返回
     */
    public void startSwipeTest(final int rmode, final int hinflag, final int tmo, final int promflag,
                               final String tradeType, final String amt, final MPOSControllerCallback listener) throws MPOSException {
        // This variant signals a null listener with a checked MPOSException, not the
        // RuntimeException used by startSwipe.
        if (listener == null)
            throw new MPOSException((byte) 4, "无效的回调对象");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Bundle mBundle = new Bundle();

                    // 检查交易数据
                    byte[] fcode = new byte[8];
                    Arrays.fill(fcode, (byte) 0x00);

                    byte[] trade = null;
                    if (tradeType != null) {

                        if (tradeType.length() > 10)
                            throw new MPOSException((byte) 4, "非法参数：交易类型");
                        try {
                            trade = tradeType.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                            throw new MPOSException((byte) 4, "非法参数：交易类型");
                        }
                    }

                    if (amt == null)
                        throw new MPOSException((byte) 4, "非法参数：金额");
                    //sdk中对金额进行转换

                    byte[] amount = StringUtil.hexStringToByte(amt);
                    // 开始刷卡
                    if (command.startSwipe((byte) rmode, // 控制模式
                            fcode,
                            hinflag, // 提示语言
                            tmo, // 超时时间
                            trade, // 交易类型
                            amount, // 金额
                            0, // 当前批次
                            null, // 存储序列号
                            (byte) promflag, // 显示文本内容
                            -1, // 主密钥编号
                            99 // 工作密钥编号
                    )) {
                        // 等待用户事件
                        int timeout = tmo;
                        if (tmo == 0) {
                            timeout = 9999999;
                        }
                        int resEvent = command.reportSwipeResult(timeout);
                        if (resEvent == 4) {
                            mBundle.putInt("resEvent", 2);//超时
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
                        } else if (resEvent == 3) {

                            mBundle.putInt("resEvent", 3);// 取消
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
                        } else if (resEvent == 5) {
                            mBundle.putInt("resEvent", 1);// 转IC卡
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
                        } else if (resEvent == 51) {
                            //命令被取消，不需返回
                        } else {
                            if (resEvent == 6 || resEvent == 0)
                                mBundle.putInt("resEvent", 0);// 成功
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);

                            // 取刷卡应答的磁道信息数据
                            byte[] resData = command.getSwipeData();
                            // Drops the 12 bytes of PAN and expiry and keeps the rest: a 40-byte
                            // reply gives 28 bytes, and a reply shorter than 12 bytes fails here
                            // and reaches sendError.
                            byte[] tdData = new byte[resData.length - 12];

                            System.arraycopy(resData, 12, tdData, 0, tdData.length);

                            Bundle mBundle2 = new Bundle();
                            mBundle2.putString("result", StringUtil.byte2HexStr(tdData));
                            sendResult(MSG_SWIPE_COMPLETED_TEST, mBundle2, listener);
                        }
                    }
                } catch (Exception e) {
                    sendError(e, listener);
                }
            }
        }).start();
    }

    /**
     * Collects a PIN on the terminal, encrypted under the working key 99 - tmkId, and reports the
     * PIN length and 8-byte block.
     */
    @Override
    public void startInputPIN(final int maxLen, final int minLen, final int tmkId, final int tmo, final String fmtPan,
                              final String transTp, final String amt, final String showPan, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    byte[] fcode = new byte[8];
                    Arrays.fill(fcode, (byte) 0x00);

                    byte[] mtransTp = new byte[10];
                    byte[] ttransTp = null;
                    // A null type becomes 10 zero bytes; otherwise the GBK bytes, at most 10, are
                    // copied into the front of a zero-filled 10-byte field.
                    ttransTp = transTp == null ? new byte[10] : transTp.getBytes("GBK");
                    int ttransTpLen = ttransTp.length;
                    if (ttransTpLen > 10)
                        throw new MPOSException((byte) 4, "非法数据：交易类型");
                    System.arraycopy(ttransTp, 0, mtransTp, 0, ttransTpLen);

                    // 检查交易数据
                    if (fmtPan == null)
                        throw new MPOSException((byte) 4, "非法数据：计算Pan");
                    int len = fmtPan.length();
                    // Only PANs of 16 to 19 characters are accepted, since the substring below
                    // needs at least 13 characters.
                    if (len < 16 || len > 19)
                        throw new MPOSException((byte) 4, "非法数据：计算Pan");

                    // Takes the 12 digits before the last one and prefixes four zeros:
                    // 1234567890123456 gives 456789012345 and then 0000456789012345.
                    String calPan = "0000" + fmtPan.substring(len - 13, len - 1);
                    Bundle mBundle = new Bundle();
                    // Same derivation as calMac and disperseWKey, so tmkId 1 selects working key
                    // 98, the slot disperseWKey loads for that master key.
                    int wkId = 99 - tmkId;

                    byte[] fmtPans = StringUtil.hexStr2Bytes(calPan);
                    byte[] amts = StringUtil.hexStr2Bytes(amt);
                    if (showPan == null)
                        throw new MPOSException((byte) 4, "非法参数：显示卡号");
                    byte[] showPans = showPan.getBytes("GBK");

                    // 输入PIN
                    if (command.startInputPIN(
                            fcode,
                            maxLen,    // 最大长度
                            minLen,    // 最小长度
                            tmo,    // 超时时间
                            wkId,    // 密钥编号
                            fmtPans,    // 格式化Pan
                            mtransTp,    // 交易类型
                            amts,    // 金额
                            (byte) 0x01,    // 是否加密
                            showPans  //显示卡号
                    )) {
                        // 等待用户事件
                        int timeout = tmo;
                        if (tmo == 0) {
                            timeout = 9999999;
                        }
                        int resEvent = command.reportInputPinResult(timeout);
                        // Event 2 is a timeout and 3 a cancel; both post MSG_PIN_EDETECTED only,
                        // while 51 posts nothing.
                        if (resEvent == 2) {
                            mBundle.putInt("resEvent", 2);// 超时
                            sendResult(MSG_PIN_EDETECTED, mBundle, callback);
                        } else if (resEvent == 3) {
                            mBundle.putInt("resEvent", 3);// 取消
                            sendResult(MSG_PIN_EDETECTED, mBundle, callback);
                        } else if (resEvent == 51) {
                            //命令被取消，不需返回

                        } else {
                            // Event 1 means the cardholder confirmed with no PIN; a PIN length of
                            // 0 and an all-0xFF block are reported without reading the terminal.
                            if (resEvent == 1) {
                                // 未输入PIN，返回全FF的PIN块
                                Bundle resultBundle = new Bundle();
                                resultBundle.putInt("pinLen", 0);
                                resultBundle.putByteArray("pinBlock", new byte[]{-1, -1, -1, -1, -1, -1, -1, -1});
                                sendResult(MSG_PIN_COMPLETED, resultBundle, callback);
                            } else {
                                if (resEvent == 0)
                                    mBundle.putInt("resEvent", 0);// 成功
                                // Any other event posts MSG_PIN_EDETECTED first; when the event is
                                // not 0 no resEvent is stored and the handler reads 0.
                                sendResult(MSG_PIN_EDETECTED, mBundle, callback);

                                byte[] resData = command.getPinData();

                                // The reply's first byte is the PIN length and bytes 1 to 8 the
                                // PIN block, so the reply needs at least 9 bytes.
                                int pinLen = resData[0];
                                byte[] pinBlock = new byte[8];
                                System.arraycopy(resData, 1, pinBlock, 0, 8);

                                Bundle resultBundle = new Bundle();
                                resultBundle.putInt("pinLen", pinLen);
                                resultBundle.putByteArray("pinBlock", pinBlock);
                                sendResult(MSG_PIN_COMPLETED, resultBundle, callback);
                            }
                        }
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * Turns an exception into an error code and message for onError. Classes are compared exactly,
     * so a subclass of any listed type falls to the last branch: an IllegalStateException gives 36
     * with its class name appended to the message.
     */
    private void sendError(Exception e, MPOSControllerCallback callback) {
        Message msg = Message.obtain();
        msg.what = MSG_ERROR;
        msg.obj = callback;
        Bundle bundle = new Bundle();
        if (e.getClass().equals(NullPointerException.class)) {
            bundle.putInt("errCode", 33);
            bundle.putString("errMsg", "空指针异常");
        } else if (e.getClass().equals(ArrayIndexOutOfBoundsException.class)) {
            bundle.putInt("errCode", 33);
            bundle.putString("errMsg", "数组越界异常");
        } else if (e.getClass().equals(UnsupportedEncodingException.class)) {
            bundle.putInt("errCode", 35);
            bundle.putString("errMsg", "不支持编码格式异常");
        } else if (e.getClass().equals(MPOSException.class)) {
            MPOSException mposException = ((MPOSException) e);

            if (mposException != null && mposException.getMessage() != null) {
                bundle.putInt("errCode", ((MPOSException) e).getErrCode());
                bundle.putString("errMsg", mposException.getMessage());
            }
        } else {
            bundle.putInt("errCode", 36);
            bundle.putString("errMsg", "其他执行异常：" + e.getClass());
        }

        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    @Override
    public void getTime(final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The terminal's time bytes are decoded as GBK text and delivered without
                    // further parsing.
                    String time = StringUtil.byteTostrGBK(command.getTime());
                    Bundle bundle = new Bundle();
                    bundle.putString("time", time);
                    sendResult(MSG_GETTIMESUC, bundle, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }


    @Override
    public void setTime(final byte[] time, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The time bytes go to the terminal unchanged; only null is rejected here.
                    if (time == null) {
                        throw new MPOSException((byte) 4, "非法参数：时间");
                    }
                    command.setTime(time);
                    // Sent with a null Bundle, as are the other messages that carry no data; the
                    // handler still receives an empty one.
                    sendResult(MSG_SETTIMESUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public void reset(final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    command.reset();
                    sendResult(MSG_RESETSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public void updateCA(final int flag, final byte[] ca, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] _ca = ca;
                    // Flag 1 sends no payload whatever the caller passed; every other flag sends
                    // ca as given, which may itself be null.
                    if (flag == 1)
                        _ca = null;
                    command.updateCA(flag, _ca);
                    sendResult(MSG_UPCASUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }


    @Override
    public void updateAID(final int flag, final byte[] aid, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] _aid = aid;
                    // Same rule as updateCA: flag 1 drops the payload, and other flags pass aid
                    // through.
                    if (flag == 1)
                        _aid = null;
                    command.updateAID(flag, _aid);
                    sendResult(MSG_UPAIDSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public void startPBOC(final byte[] tlvData, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (tlvData == null)
                        throw new MPOSException((byte) 4, "非法参数：tlv数据");
                    // A false return from either the start or the result wait ends the thread with
                    // no callback.
                    boolean b = command.startPBOC(tlvData);
                    if (b) {
                        b = command.reportPBOCResult(60);
                        if (b) {
                            byte[] result = command.getPBOCData();

                            // Byte 0 of the reply is the execution result, turned into hex so 0x03
                            // becomes 03.
                            byte[] DF75 = ByteUtil.cut(result, 0, 1);

                            String executeResult = StringUtil.byte2HexStr(DF75);

                            String cardNo = null;
                            byte[] data = null;
                            String two = null;
                            String expire = null;
                            // The TLV data starts at byte 9; bytes 1 to 8 are not read.
                            byte[] byte57Map = ByteUtil.cut(result, 9, result.length - 9);
                            // Only result 03 is parsed: the PAN comes from tag 5F34, track 2 from
                            // tag 57, and a fixed list of tags is copied into a new TLV; any other
                            // result passes the raw TLV through.
                            if (executeResult.equalsIgnoreCase("03")) {
                                Map<String, String> map = TlvUtil.tlvToMap(byte57Map);
                                cardNo = map.get("5F34");
                                two = map.get("57");
                                // 取出需要返回的IC卡数据
                                Map<String, String> nMap = new HashMap<>();
                                // Tags missing from the card reply are still put into nMap, with
                                // null values, and mapToTlv receives them as such.
                                nMap.put("9F26", map.get("9F26"));
                                nMap.put("9F27", map.get("9F27"));
                                nMap.put("9F10", map.get("9F10"));
                                nMap.put("9F37", map.get("9F37"));
                                nMap.put("9F36", map.get("9F36"));
                                nMap.put("95", map.get("95"));
                                nMap.put("9A", map.get("9A"));
                                nMap.put("9C", map.get("9C"));
                                nMap.put("9F02", map.get("9F02"));
                                nMap.put("5F2A", map.get("5F2A"));
                                nMap.put("82", map.get("82"));
                                nMap.put("9F1A", map.get("9F1A"));
                                nMap.put("9F03", map.get("9F03"));
                                nMap.put("9F33", map.get("9F33"));
                                nMap.put("9F34", map.get("9F34"));
                                nMap.put("9F35", map.get("9F35"));
                                nMap.put("9F1E", map.get("9F1E"));
                                nMap.put("84", map.get("84"));
                                nMap.put("9F09", map.get("9F09"));
                                nMap.put("9F41", map.get("9F41"));
                                if (two != null) {
                                    two = two.replace("D", "=");
                                    int index = two.indexOf("=");
                                    if (index != -1) {
                                        // Takes the 4 characters after '=', so 1234=2512101 gives
                                        // 2512; a track with fewer than 4 characters after '='
                                        // fails here and reaches sendError.
                                        expire = two.substring(index + 1, index + 5);
                                    }
                                    // The filtered TLV is built only when track 2 exists, so with
                                    // result 03 and no tag 57 the result posted is null.
                                    data = TlvUtil.mapToTlv(nMap);
                                }
                            } else {
                                data = byte57Map;
                            }

                            Bundle bundle = new Bundle();
                            bundle.putByteArray("result", data);
                            bundle.putString("pan", cardNo);
                            bundle.putString("two", two);
                            bundle.putString("expire", expire);
                            bundle.putBoolean("isFallback", false);
                            sendResult(MSG_PBOC_RESULT, bundle, callback);


                            Bundle bundle6 = new Bundle();
                            bundle6.putByteArray("result", data);
                            bundle6.putString("pan", cardNo);
                            bundle6.putString("two", two);
                            bundle6.putString("expire", expire);
                            bundle6.putString("execute", executeResult);
                            sendResult(MSG_PBOC_RESULT_EXECUTE, bundle6, callback);
                        }
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }


    /**
     * 将结果消息发送到主线程，由回调对象处理
     */
    private void sendResult(int state, Bundle b, MPOSControllerCallback l) {
        // Message.obtain reuses pooled messages; mHandler is static, so messages from every
        // instance and worker share one queue and arrive in posting order.
        Message msg = Message.obtain();
        msg.what = state;
        msg.obj = l;
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    /**
     * Runs the second card stage: it sends the caller's TLV with tag 9F36 removed and tag 8A set
     * to the hex of authRespond, waits up to 60, and posts the reply TLV.
     */
    @Override
    public void secondPBOC(final byte[] authRespond, final byte[] tlvData, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (authRespond == null) {
                        throw new MPOSException((byte) 4, "非法参数：39域");
                    }
                    Map<String, String> icMap;
                    if (tlvData != null) {
                        icMap = TlvUtil.tlvToMap(tlvData);
                        icMap.remove("9F36");
                        // authRespond is hex-encoded byte by byte, so the two bytes 0x30 0x30
                        // become 3030 under tag 8A.
                        icMap.put("8A", StringUtil.byte2HexStr(authRespond));
                    } else {
                        icMap = new HashMap<String, String>();
                        icMap.put("8A", StringUtil.byte2HexStr(authRespond));
                    }
                    byte[] result = TlvUtil.mapToTlv(icMap);

                    boolean b = command.secondPBOC(result);
                    if (b) {
                        b = command.reportSecondPBOCResult(60);
                        if (b) {
                            byte[] result2 = command.getSecondPBOCData();
                            Map<String, String> map = TlvUtil.tlvToMap(result2);


                            // If the reply has no tag 9F06, tag 4F is still added, with a null
                            // value.
                            String AID = map.get("9F06");
                            map.remove("9F06");
                            map.put("4F", AID);

                            byte[] data = TlvUtil.mapToTlv(map);

                            Bundle bundle = new Bundle();
                            bundle.putByteArray("result", data);
                            sendResult(MSG_SECOND_PBOC_RESULT, bundle, callback);
                        }
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public void endPBOC(final int flag, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    command.endPBOC(flag);
                    sendResult(MSG_ENDPBOCSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public byte[] query_e_cash(byte timeout) {
        return null;
    }

    @Override
    public String getPsam() throws Exception, MPOSException {
        // This and the next two getters run on the caller's thread and throw instead of using the
        // callback; they differ only in the first getData argument, 0x0000, 0x0011 and 0x0022.
        byte[] result = command.getData(new byte[]{0x00, 0x00}, new byte[]{0x00, 0x11});
        Log.d("CMPOSController", "读取PSAM成功");
        Log.d(getClass(), StringUtil.byte2HexStr(result));
        return StringUtil.byteTostrGBK(result);
    }

    @Override
    public String getMchntCD() throws Exception {
        byte[] result = command.getData(new byte[]{0x00, 0x11}, new byte[]{0x00, 0x11});
        return StringUtil.byteTostrGBK(result);
    }

    @Override
    public String getTermID() throws Exception {
        byte[] result = command.getData(new byte[]{0x00, 0x22}, new byte[]{0x00, 0x11});
        return StringUtil.byteTostrGBK(result);
    }

    @Override
    public void setUserDefinedDataOne(final String data, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data == null)
                        throw new MPOSException((byte) 4, "非法参数：数据一");
                    byte[] data1 = null;
                    try {
                        data1 = data.getBytes("GBK");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // Stores a length byte followed by the GBK text, so AB becomes 2, 'A', 'B' and
                    // the size argument is 0x00 0x03.
                    byte[] ndata = new byte[data1.length + 1];
                    ndata[0] = (byte) data1.length;
                    System.arraycopy(data1, 0, ndata, 1, data1.length);

                    // Slot 0x0033 is the one getUserDefinedDataOne reads back.
                    command.setData(new byte[]{0x00, 0x33}, new byte[]{0x00, (byte) (data1.length + 1)}, ndata);
                    sendResult(MSG_SETDATAONESUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);

                }
            }
        }).start();

    }

    @Override
    public void getUserDefinedDataOne(final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for 0x21 bytes from slot 0x0033; the length byte is read at index 2 and
                    // must be 1 to 32, so a negative or zero byte also fails with code 4.
                    byte[] resData = command.getData(new byte[]{0x00, 0x33}, new byte[]{0x00, 0x21});
                    int length = resData[2];

                    if (length > 32 || length <= 0) {
                        throw new MPOSException((byte) 4, "未设置数据");
                    }

                    // The text is cut from CorresponseUtil.cBuffer, not from resData, starting at
                    // index 3 for the checked length.
                    byte[] data = ByteUtil.cut(CorresponseUtil.cBuffer, 3, length);
                    String dataOne = StringUtil.byteTostrGBK(data);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", dataOne);

                    sendResult(MSG_GETDATAONESUC, bundle, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }


    @Override
    public void setUserDefinedDataTwo(final String data, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data == null)
                        throw new MPOSException((byte) 4, "非法参数：数据二");
                    byte[] data1;
                    try {
                        // Unlike setUserDefinedDataOne, an encoding failure here becomes an
                        // MPOSException with code 4.
                        data1 = data.getBytes("GBK");
                    } catch (UnsupportedEncodingException e) {
                        throw new MPOSException((byte) 4, "数据格式转换出错");
                    }
                    byte[] ndata = new byte[data1.length + 1];
                    ndata[0] = (byte) data1.length;
                    System.arraycopy(data1, 0, ndata, 1, data1.length);

                    // Same length-prefixed layout as data one, stored in slot 0x0054.
                    command.setData(new byte[]{0x00, 0x54}, new byte[]{0x00, (byte) (data1.length + 1)}, ndata);
                    sendResult(MSG_SETDATATWOSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public void getUserDefinedDataTwo(final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same read and length rule as getUserDefinedDataOne, against slot 0x0054.
                    byte[] resData = command.getData(new byte[]{0x00, 0x54}, new byte[]{0x00, 0x21});
                    int length = resData[2];
                    if (length > 32 || length <= 0) {
                        throw new MPOSException((byte) 4, "未设置数据");
                    }

                    byte[] data = ByteUtil.cut(CorresponseUtil.cBuffer, 3, length);
                    String dataTwo = StringUtil.byteTostrGBK(data);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", dataTwo);

                    sendResult(MSG_GETDATATWOSUC, bundle, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }


    @Override
    public void disperseWKey(final int tmkId, final byte[] tdk, final byte[] mak, final byte[] pik, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // At least one key must be given. Each key may be absent, or 12, 16 or 20
                    // bytes long, where 12 and 20 carry a 4-byte check value at the end; any other
                    // length fails with code 4.
                    if (tdk == null && mak == null && pik == null) {
                        throw new MPOSException((byte) 4, "参数错误");
                    }

                    int tdkLength = 0;
                    byte[] tdk_CHECKVALUE = new byte[4];
                    byte[] mtdk = null;
                    int makLength = 0;
                    byte[] makCHECKVALUE;
                    byte[] mmak = null;
                    int pikLength = 0;
                    byte[] pikCHECKVALUE;
                    byte[] mpik = null;

                    tdkLength = tdk == null ? 0 : tdk.length;
                    makLength = mak == null ? 0 : mak.length;
                    pikLength = pik == null ? 0 : pik.length;

                    mtdk = tdk;
                    mmak = mak;
                    mpik = pik;
                    final int pikId, makId, tdkId;
                    // All three working keys use the slot 99 - tmkId, so tmkId 1 loads slot 98,
                    // the same slot startInputPIN and calMac use.
                    pikId = 99 - tmkId;
                    makId = 99 - tmkId;
                    tdkId = 99 - tmkId;


                    // Only the 12 and 20 byte forms set a check value; a 16-byte or absent key
                    // keeps the 4 zero bytes allocated above.
                    if (tdkLength == 20) {
                        tdkLength = tdkLength - 4;
                        tdk_CHECKVALUE = ByteUtil.cut(tdk, 16, 4);
                        mtdk = ByteUtil.cut(tdk, 0, 16);
                    } else if (tdkLength == 12) {
                        // An 8-byte key is sent twice to make 16 bytes, so the length sent is (12
                        // - 4) * 2 = 16, the same as for a 20-byte key.
                        tdkLength = (tdkLength - 4) * 2;
                        tdk_CHECKVALUE = ByteUtil.cut(tdk, 8, 4);
                        byte[] oneTdk = ByteUtil.cut(tdk, 0, 8);
                        mtdk = ByteUtil.append(oneTdk, oneTdk);
                    } else if (tdkLength == 16 || tdkLength == 0) {
                    } else {
                        throw new MPOSException((byte) 4, "非法参数");
                    }

                    makCHECKVALUE = new byte[4];
                    if (makLength == 20) {
                        makLength = makLength - 4;

                        makCHECKVALUE = ByteUtil.cut(mak, 16, 4);
                        mmak = ByteUtil.cut(mak, 0, 16);
                    } else if (makLength == 12) {
                        makLength = (makLength - 4) * 2;

                        makCHECKVALUE = ByteUtil.cut(mak, 8, 4);
                        byte[] oneMak = ByteUtil.cut(mak, 0, 8);
                        mmak = ByteUtil.append(oneMak, oneMak);
                    } else if (makLength == 16 || makLength == 0) {

                    } else {
                        throw new MPOSException((byte) 4, "非法参数");
                    }


                    pikCHECKVALUE = new byte[4];
                    if (pikLength == 20) {
                        pikLength = pikLength - 4;
                        pikCHECKVALUE = ByteUtil.cut(pik, 16, 4);
                        mpik = ByteUtil.cut(pik, 0, 16);
                    } else if (pikLength == 12) {
                        pikLength = (pikLength - 4) * 2;
                        pikCHECKVALUE = ByteUtil.cut(pik, 8, 4);
                        byte[] onePik = ByteUtil.cut(pik, 0, 8);
                        mpik = ByteUtil.append(onePik, onePik);
                    } else if (pikLength == 16 || pikLength == 0) {
                    } else {
                        throw new MPOSException((byte) 4, "非法参数");
                    }


                    // All three keys go in one command, under the fixed first argument 0x80 and
                    // master key tmkId.
                    command.disperseTDKey((byte) 0x80, tmkId, tdkId, tdkLength,
                            mtdk, tdk_CHECKVALUE, makId, makLength, mmak, makCHECKVALUE,
                            pikId, pikLength, mpik, pikCHECKVALUE);

                    sendResult(MSG_DISPERSEWKSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();

    }

    @Override
    public void calMac(final int tmkId, final byte[] data, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        // Computed on the caller's thread: tmkId 1 gives working key 98.
        final int wkId = 99 - tmkId;
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    if (data == null) {
                        throw new MPOSException((byte) 4, "非法参数：计算数据");
                    }
                    // The MAC is computed on the terminal with mode 3 over data as passed.
                    byte[] result = command.calMac(3, wkId, data);
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("result", result);
                    sendResult(MSG_CALMACSUC, bundle, callback);
                } catch (NullPointerException e) {
                    final MPOSException mposException = new MPOSException((byte) 13, "SDK执行异常:空指针");
                    sendError(mposException, callback);
                } catch (ArrayIndexOutOfBoundsException e) {
                    final MPOSException mposException = new MPOSException((byte) 13, "SDK执行异常:数组越界");
                    sendError(mposException, callback);
                } catch (Exception e) {
                    // Logged with an empty tag before being reported.
                    android.util.Log.d("", e + "");
                    if (e.getClass().equals(MPOSException.class)) {
                        sendError((MPOSException) e, callback);
                    } else {
                        final MPOSException mposException = new MPOSException((byte) 13, "SDK执行异常");
                        sendError(mposException, callback);
                    }
                }
            }
        };
        new Thread(r).start();

    }

    @Override
    public void terminalShow(final int secondOffset, final String secondData,
                             final int thirdOffset, final String thirdData,
                             final int fourOffset, final String fourData,
                             final int tmo, final MPOSControllerCallback callback) {


        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // All three lines are required; each is sent as GBK bytes with its own offset,
                    // and tmo goes to the terminal unchanged.
                    if (secondData == null)
                        throw new MPOSException((byte) 4, "非法参数：二");
                    if (thirdData == null)
                        throw new MPOSException((byte) 4, "非法参数：三");
                    if (fourData == null)
                        throw new MPOSException((byte) 4, "非法参数：四");

                    command.displayOnTerminal(secondOffset, secondData.getBytes("GBK"), thirdOffset, thirdData.getBytes("GBK"), fourOffset, fourData.getBytes("GBK"), tmo);

                    sendResult(MSG_TERMINALSHOWSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();

    }

    @Override
    public void updateApp(final InputStream in, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");

        // A second call while an update runs returns at once with no callback; the flag is checked
        // and set under the lock so two callers cannot both start.
        synchronized (this) {
            if (isDownload) {
                return;
            }
            isDownload = true;
        }
        new Thread() {
            public void run() {
                try {
                    if (in == null) {
                        throw new MPOSException((byte) 4, "非法参数");
                    }
                    // The whole image is read into memory before the first request, and the state
                    // fields are reset so a new update starts from step 0 and offset 0.
                    byte[] dataToUpdate = getUpdateData(in);
                    isExist = false;
                    step = 0;
                    lastPro = 0;
                    expectedOffset = 0;
                    // Each pass sends one request for the current step. Success walks step from 0
                    // through 1, repeated once per chunk, to 2 and then 3; any failure sets
                    // isExist and ends the loop.
                    do {
                        loadData(dataToUpdate, callback);
                    } while (step <= 2 && !isExist);

                    // Cleared on both the normal and the exception path, so a later updateApp call
                    // can start again.
                    isDownload = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    isDownload = false;
                    sendError(e, callback);
                }
            }
        }.start();
    }

    private void loadData(byte[] dataToUpdate, MPOSControllerCallback callback) throws Exception {
        byte[] result = null;
        // Step 0 sends request 0x01 and step 2 request 0x03, each with a zero offset and no data;
        // step 1 sends the chunk at expectedOffset.
        switch (step) {
            case 0:
                result = update_app((byte) 0x01, new byte[4], null);

                break;
            case 1:
                result = downloadData(dataToUpdate, callback);
                break;
            case 2:
                result = update_app((byte) 0x03, new byte[4], null);

                break;
            default:
                break;
        }

        if (result == null) {
            // Integer percentage of accepted bytes: offset 1500 of a 3000-byte image reports 50.
            int pro = expectedOffset * 100 / dataToUpdate.length;
            Bundle bundle = new Bundle();
            bundle.putBoolean("suc", false);
            bundle.putInt("pro", pro);
            sendResult(MSG_UPDATERESULT, bundle, callback);
            isExist = true;
        } else {
            dealResult(dataToUpdate, result, callback);
        }
    }

    /**
     * This sends one chunk of at most loadLen bytes starting at expectedOffset, with the offset as
     * 4 bytes. For a 2500-byte image the chunks start at 0, 1000 and 2000, and the last one is
     * 2500 - 2000 = 500 bytes.
     */
    private byte[] downloadData(byte[] dataToUpdate, MPOSControllerCallback callback) throws Exception {
        byte[] paramUpdate;
        if (expectedOffset + loadLen > dataToUpdate.length) {
            int len = dataToUpdate.length - expectedOffset;
            paramUpdate = new byte[len];
            System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, len);
        } else {
            paramUpdate = new byte[loadLen];
            System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, loadLen);
        }
        // Only the offset in the terminal's reply moves expectedOffset, in dealResult; a reply
        // that repeats the offset makes the next pass send the same chunk again.
        byte[] offset = StringUtil.intToByteArray(expectedOffset);
        byte[] result = update_app((byte) 0x02, offset, paramUpdate);
        return result;
    }

    private void dealResult(byte[] dataToUpdate, byte[] result, MPOSControllerCallback callback) {

        // Reply layout: byte 0 echoes the request type, bytes 1 and 2 hold the status as two
        // characters, and the last 4 bytes hold the offset the terminal expects next.
        byte type = result[0];
        byte[] status = new byte[2];
        status[0] = result[1];
        status[1] = result[2];
        String statusStr = new String(status);
        if ("00".equals(statusStr)) {
            // A type mismatch reports suc false and sets isExist, which ends the loop in updateApp.
            if (type != (step + 1)) {
                //返回第1位和上传的不一样
                int pro = expectedOffset * 100 / dataToUpdate.length;
                Bundle bundle = new Bundle();
                bundle.putBoolean("suc", false);
                bundle.putInt("pro", pro);
                sendResult(MSG_UPDATERESULT, bundle, callback);
                isExist = true;
            } else {
                byte[] offset = new byte[4];
                // The terminal's offset replaces the local one on every matching success, not just
                // during step 1.
                System.arraycopy(result, result.length - 4, offset, 0, 4);
                expectedOffset = StringUtil.byteArrayToInt(offset);
                if (step == 1) {
                    // Only an exact match with the image length completes the data phase; for a
                    // 2500-byte image the replies 1000 and 2000 report progress 40 and 80, and
                    // 2500 moves to step 2.
                    if (expectedOffset == dataToUpdate.length) { //如果返回偏移一样 进入下一步
                        step++;
                    } else {//下载数据中
                        int progress = expectedOffset * 100 / dataToUpdate.length;
                        if (progress > lastPro) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("suc", true);
                            bundle.putInt("pro", progress);
                            sendResult(MSG_UPDATERESULT, bundle, callback);
                            lastPro = progress;
                        }
                    }
                } else {
                    // Steps 0 and 2 need only one successful matching reply each to advance.
                    step++;
                }
                // Reached once, right after the last chunk is accepted and before the step-2
                // request is sent, so the caller sees 100 before the update has finished.
                if (step == 2) { //结束接口
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("suc", true);
                    bundle.putInt("pro", 100);
                    sendResult(MSG_UPDATERESULT, bundle, callback);
                }
            }
        } else {
            // Any status other than 00 ends the update with suc false and the progress reached so
            // far.
            int pro = expectedOffset * 100 / dataToUpdate.length;
            Bundle bundle = new Bundle();
            bundle.putBoolean("suc", false);
            bundle.putInt("pro", pro);
            sendResult(MSG_UPDATERESULT, bundle, callback);
            isExist = true;
        }
    }

    /**
     * Starts the buffer at available(), grows it as needed and closes the stream when done. An
     * IOException returns whatever was read.
     */
    private byte[] getUpdateData(InputStream in) {
        byte[] dataToUpdate = null;
        try {
            // available() only sizes the first buffer; the loop below reads until end of stream
            // whatever that estimate was.
            int len = in.available();
            dataToUpdate = new byte[len];
            int readLen = 0;
            int totalRead = 0;
            while (readLen != -1) {
                byte[] readBytes = new byte[1024];
                readLen = in.read(readBytes, 0, 1024);
                if (readLen > 0) {
                    if (totalRead + readLen > dataToUpdate.length) {
                        // Grows to at least double the size: with an estimate of 0, the first
                        // 1024-byte read gives a 1024-byte buffer and the next one 2048.
                        dataToUpdate = Arrays.copyOf(dataToUpdate, Math.max(dataToUpdate.length * 2, totalRead + readLen));
                    }
                    System.arraycopy(readBytes, 0, dataToUpdate, totalRead, readLen);
                    totalRead += readLen;
                }
            }
            // Trims the spare capacity left by doubling, so the returned length is exactly the
            // bytes read, which the progress maths relies on.
            if (totalRead < dataToUpdate.length) {
                dataToUpdate = Arrays.copyOf(dataToUpdate, totalRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return dataToUpdate;
    }

    public byte[] update_app(byte request_state, byte[] offset, byte[] data) throws Exception {
        // loadData calls this with request 0x01 at step 0, 0x02 for each chunk and 0x03 at step 2.
        return command.update_app(request_state, offset, data);
    }

    @Override
    public void checkKey(final int index, final MPOSControllerCallback callback) {

        if (callback == null)
            throw new RuntimeException("无效回调对象");
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // 获取密钥校验值
                    byte[] result = command.getCheckVal(index, 0x82);

                    boolean exist = result[0] == 0x01 ? true : false;

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("exist", exist);
                    bundle.putByteArray("cv", ByteUtil.cut(result, 1, 4));
                    sendResult(MSG_CHECKKEYSUC, bundle, callback);

                } catch (Exception e) {

                    sendError(e, callback);
                }

            }
        }).start();
    }

    @Override
    public void discovery(int tmo, BluetoothController.BluetoothSearchListener listener) {
        // This and the methods below delegate to the shared BluetoothController on the caller's
        // thread; discovery passes the context from the latest getInstance call.
        bController.discovery(mContext, tmo, listener);
    }

    @Override
    public void connect(String address, BluetoothController.BluetoothStateListener listener) {
        bController.connect(address, listener);
    }

    @Override
    public void stop() {
        bController.stop();
    }

    @Override
    public int getState() {
        return bController.getState();
    }

    @Override
    public void stopDiscovery() {
        bController.stopDiscovery();
    }

    @Override
    public void closeBluetooth() {
        bController.closeBluetooth();
    }

}
