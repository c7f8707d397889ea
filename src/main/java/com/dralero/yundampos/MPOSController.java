/*
 * Runs card-reader operations (version query, key loading, magnetic swipe, PIN entry, chip-card
 * PBOC flows, MAC, clock, user data, firmware update) through one shared Command object and hands
 * every result to the caller's MPOSControllerCallback. Most public methods start a worker thread.
 * That thread validates the arguments, calls command, packs the reply into a Bundle and posts it
 * with sendResult or sendError. mHandler then picks the callback method from the message code.
 * getPsam, getMchntCD and getTermID are the exception: they run on the calling thread and return
 * directly. getInstance must run before the Bluetooth pass-through methods, since it sets the
 * static bController and mContext they use. The firmware update keeps its progress in instance
 * fields, driven by updateApp, loadData, downloadData and dealResult in turn.
 */
package com.dralero.yundampos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dralero.command.Command;
import com.dralero.command.CorresponseUtil;
import com.dralero.command.MPOSNoConcatVersion;
import com.dralero.command.MPOSVersion;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MPOSController implements MPOSControllerInf {
    private MPOSControllerInf.CMPOSControllerState mCMPOSControllerState;
    /**
     * Replaced on every getInstance call; only discovery reads it, so discovery uses the context
     * from the most recent getInstance call.
     */
    private static Context mContext;
    /**
     * Filled once by getInstance and then used by every Bluetooth method below; until getInstance
     * has run it is null, and those methods would throw NullPointerException.
     */
    private static BluetoothController bController;
    /**
     * Created during class initialisation, so every getInstance call returns this same object.
     */
    private static MPOSController mposController = new MPOSController();//初始化时获取对象
    /**
     * Created once by the first constructor call; every worker thread started in this class sends
     * its device commands through this single object.
     */
    private static Command command;
    /**
     * Each MSG_ constant is a Message.what value; mHandler.handleMessage maps each one to exactly
     * one callback method, e.g. MSG_ERROR to onError with the errCode and errMsg placed by
     * sendError.
     */
    private final static int MSG_ERROR = 0x00;
    private final static int MSG_SWIP_EDETECTED = 0x01;
    private final static int MSG_SWIPE_COMPLETED = 0x02;
    private final static int MSG_UPDATERESULT = 0x03;
    private final static int MSG_PIN_EDETECTED = 0x04;
    private final static int MSG_PIN_COMPLETED = 0x05;

    /**
     * Posted only by secondPBOC, carrying the device reply under "result" for onSecondPbocSuc.
     */
    private final static int MSG_SECOND_PBOC_RESULT = 0x07;
    //获取MPOS版本号
    private final static int MSG_GET_MPOSVERSIONSUC = 0x08;
    //分散TMK
    private final static int MSG_DISPERSETMKSUC = 0x09;
    //分散其他密钥
    private final static int MSG_DISPERSEWKSUC = 0x0A;
    //计算MAC
    private final static int MSG_CALMACSUC = 0x0B;
    //获取设备时间
    private final static int MSG_GETTIMESUC = 0x0C;
    //设置设备时间
    private final static int MSG_SETTIMESUC = 0x0D;
    //复位设备
    private final static int MSG_RESETSUC = 0x0E;
    //升级CA
    private final static int MSG_UPCASUC = 0x0F;
    //升级AID
    private final static int MSG_UPAIDSUC = 0x10;
    //结束二次PBOC
    private final static int MSG_ENDPBOCSUC = 0x11;
    //设置用户数据1
    private final static int MSG_SETDATAONESUC = 0x12;
    //获取用户数据1
    private final static int MSG_GETDATAONESUC = 0x13;
    //设置用户数据2
    private final static int MSG_SETDATATWOSUC = 0x14;
    //获取用户数据2
    private final static int MSG_GETDATATWOSUC = 0x15;
    //检测密钥
    private final static int MSG_CHECKKEYSUC = 0x16;
    //终端展示
    private final static int MSG_TERMINALSHOWSUC = 0x17;
    //启动PBOC成功结果
    private final static int MSG_PBOC_RESULT_EXECUTE = 0x19;
    /*最上层APP进行升级操作时需要考虑的变量*/
    private int loadLen = 1000;
    /*最后更新进度*/
    private int lastPro = 0;
    /**
     * Byte offset into the update image that the device last reported in a successful reply; it
     * sets where the next chunk starts and is the numerator of every progress percentage.
     */
    private int expectedOffset = 0;
    /**
     * Update phase: 0 sends the start request 0x01, 1 transfers chunks with request 0x02, 2 sends
     * the finish request 0x03; dealResult advances it and the loop in updateApp stops once it
     * exceeds 2.
     */
    private int step = 0;
    /**
     * Set true by loadData or dealResult when a reply is missing, has the wrong type or a non-"00"
     * status; it ends the update loop after a failed progress result has been posted.
     */
    private boolean isExist = false;
    /**
     * Raised on the caller's thread before the update thread starts and cleared when that thread
     * ends, normally or by exception, so only one update runs at a time.
     */
    private boolean isDownload = false;

    /**
     * MPOS版本
     */
    private final static int MSG_GET_MPOSNOCONCATVERSIONSUC = 0x1A;
    /**
     * Posted only by startNoConcatPBOC; its bundle carries result, index, pdwCount and pinBlock
     * for onnNoConcatStartPbocSuc.
     */
    private final static int MSG_NOCONCAT_PBOC_RESULT_EXECUTE = 0x1B;


    /**
     * Because command is static, only the first construction creates a Command; any later instance
     * would share the same one.
     */
    private MPOSController() {
        if (command == null) {
            command = new Command();
        }
    }

    /**
     * Each call stores the given context for discovery and obtains the BluetoothController only on
     * the first call; the returned controller is the one created during class initialisation.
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
    public CMPOSControllerState getCMPOSState() {
        return mCMPOSControllerState;
    }

    /**
     * The device version is stored as a Serializable under "version", and mHandler casts it back
     * to MPOSVersion for onGetMPOSVersionSuc.
     */
    @Override
    public void getMPOSVerion(final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MPOSVersion version = command.getMPOSVerion();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("version", version);
                    sendResult(MSG_GET_MPOSVERSIONSUC, bundle, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();

    }

    /**
     * Every validation failure becomes MPOSException code 4, which sendError forwards as
     * onError(4, message). Only indexes 0 to 2 and keys of 8 or 16 bytes pass.
     */
    @Override
    public void disperseTMK(final int tmkIdx, final byte[] mkey, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mkey == null) {
                        throw new MPOSException((byte) 4, "参数主密钥为空");
                    }
                    if (mkey.length != 8 && mkey.length != 16) {
                        throw new MPOSException((byte) 4, "主密钥长度错误");
                    }
                    if (tmkIdx <0 || tmkIdx > 2){
                        throw new MPOSException((byte) 4, "主密钥索引超出范围");
                    }
                    // The device always gets a 16-byte key. An 8-byte key fills bytes 0 to 7 and
                    // leaves bytes 8 to 15 zero. This differs from calKey, which repeats an 8-byte
                    // key into both halves.
                    byte[] key = new byte[16];
                    System.arraycopy(mkey, 0, key, 0, mkey.length);
                    byte mKeyType = 0x07;
                    command.disperseTMK(mKeyType, tmkIdx, key);
                    sendResult(MSG_DISPERSETMKSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * Two callbacks come in order: first onCardSwipeDetected with the event code, then, for
     * track-data events, onCardSwipeSuc with the decoded tracks. Both the start and the wait for
     * the event block this worker thread only.
     */
    @Override
    public void startSwipe(final int rmode, final int hinflag, final int tmo,
                           final int promflag, final String tradeType, final String amt,
                           final int tmkIdx, final MPOSControllerCallback listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Bundle mBundle = new Bundle();
                    byte[] fcode = new byte[8];
                    Arrays.fill(fcode, (byte) 0x00);
                    byte[] mtradeType = null;
                    //判断tradeType是否小于10，交易类型
                    if (tradeType != null) {
                        if (tradeType.length() > 10) {
                            throw new MPOSException((byte) 4, "非法参数：交易类型");
                        }
                        mtradeType = tradeType.getBytes("GBK");
                    }
                    if (amt == null) {
                        throw new MPOSException((byte) 4, "非法参数：金额");
                    }
                    /*主密钥索引*/
                    if (tmkIdx < 0 || tmkIdx > 2) {
                        throw new MPOSException((byte) 4, "主密钥索引超出范围");
                    }
                    // The amount text is turned into bytes by StringUtil.hexStringToByte and sent
                    // unchanged; only null is rejected, not the format.
                    byte[] amounts = StringUtil.hexStringToByte(amt);
                    /*启动刷卡与返回数据*/
                    boolean isOK = command.startSwipe((byte) rmode, fcode, hinflag, tmo, mtradeType, amounts, 0, null, (byte) promflag, -1, tmkIdx);
                    if (isOK) {
                        // A timeout of 0 is replaced by 9999999 before the wait, so with tmo 0 the
                        // call waits for an event with that very large limit instead of passing 0
                        // to the device.
                        int timeout = tmo;
                        if (tmo == 0) {
                            timeout = 9999999;
                        }
                        int resEvent = command.reportSwipeResult(timeout);
                        // Device events 0x04, 0x03 and 0x05 are reported as resEvent 2, 3 and 1
                        // and end the call with no track data read. Event 0x33 posts nothing at
                        // all.
                        if (resEvent == 0x04) {
                            //键盘事件
                            mBundle.putInt("resEvent", 2);
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
                        } else if (resEvent == 0x03) {
                            //插卡事件
                            mBundle.putInt("resEvent", 3);
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
                        } else if (resEvent == 0x05) {
                            //刷卡事件
                            mBundle.putInt("resEvent", 1);
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
                        } else if (resEvent == 0x33) {
                            //终端忙
                        } else {
                            // For 0x06 and 0x00 resEvent is set to 0. For any other code the key
                            // is absent, and Bundle.getInt returns 0 in the handler. So every
                            // remaining event reports 0 and then goes on to read track data.
                            if (resEvent == 0x06 || resEvent == 0x00) {
                                mBundle.putInt("resEvent", 0);
                            }
                            sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
                            /*接受刷卡数据*/
                            byte[] data = command.getSwipeData();
                            // Swipe data layout: 10 PAN bytes, 2 expiry bytes, then three tracks,
                            // each a length byte followed by that many bytes; a length byte of
                            // 0xFF reads as -1 and means the track is absent. Example: -1 at index
                            // 12, 19 at index 13 and -1 at index 33 give only track 2, bytes 14 to
                            // 32.
                            int offest = 0;
                            byte[] pan = new byte[10];
                            System.arraycopy(data, 0, pan, 0, 10);
                            offest += 10;
                            byte[] Expire = new byte[2];
                            System.arraycopy(data, 10, Expire, 0, 2);
                            offest += 2;
                            // The length byte is signed, so any value from 0x80 to 0xFE gives a
                            // negative length. new byte[] then throws NegativeArraySizeException,
                            // which sendError reports as code 36.
                            int oneLen = data[offest];
                            offest++;
                            byte[] oneTD = null;
                            if (oneLen != -1) {
                                oneTD = new byte[oneLen];
                                System.arraycopy(data, offest, oneTD, 0, oneLen);
                                offest += oneLen;
                            }
                            int twoLen = data[offest];
                            offest++;
                            byte[] twoTD = null;
                            if (twoLen != -1) {
                                twoTD = new byte[twoLen];
                                System.arraycopy(data, offest, twoTD, 0, twoLen);
                                offest += twoLen;
                            }

                            int threeLen = data[offest];
                            offest++;
                            byte[] threeTD = null;
                            if (threeLen != -1) {
                                threeTD = new byte[threeLen];
                                System.arraycopy(data, offest, threeTD, 0, threeLen);
                            }
                            // This check runs after onCardSwipeDetected has already been posted,
                            // so a swipe with no track at all produces that callback followed by
                            // onError(13, ...).
                            if (oneLen == -1 && twoLen == -1 && threeLen == -1) {
                                //判断刷卡是否正确
                                throw new MPOSException((byte) 13, "读取磁道数据错误");
                            } else {
                                Bundle mBundle2 = new Bundle();
                                // Any uppercase F characters in the PAN hex text are removed
                                // before the PAN is delivered; the expiry and track texts are
                                // passed through HexUtil.toString unchanged.
                                mBundle2.putString("pan", (HexUtil.toString(pan)).replace("F", ""));
                                mBundle2.putString("expire", HexUtil.toString(Expire));
                                mBundle2.putString("one", HexUtil.toString(oneTD));
                                mBundle2.putString("two", HexUtil.toString(twoTD));
                                mBundle2.putString("three", HexUtil.toString(threeTD));

                                sendResult(MSG_SWIPE_COMPLETED, mBundle2, listener);
                            }
                        }
                    }
                } catch (Exception e) {
                    sendError(e, listener);
                }
            }
        }).start();
    }

    /**
     * The callback order is the same as in startSwipe. First comes onPinEnterDetected, or directly
     * onPinInputSuc for the no-PIN event. Then the PIN block is read and delivered through
     * onPinInputSuc.
     */
    @Override
    public void startInputPIN(final int maxLen, final int minLen, final int tmkIdx,
                              final int tmo, final String fmtPan, final String transTp, final String amt, final String showPan, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    byte[] fcode = new byte[8];
                    Arrays.fill(fcode, (byte) 0x00);
                    // The transaction type always goes to the device as exactly 10 bytes. Shorter
                    // GBK text is copied to the front and the rest stays zero. Example: two
                    // Chinese characters encode to 4 GBK bytes, leaving 6 zero bytes. A null
                    // transTp sends 10 zeros.
                    byte[] mtransTp = new byte[10];
                    byte[] mtransTps;
                    if (transTp == null) {
                        mtransTps = new byte[10];
                    } else {
                        mtransTps = transTp.getBytes("GBK");
                    }
                    if (tmkIdx < 0 || tmkIdx > 2) {
                        throw new MPOSException((byte) 4, "主密钥索引超出范围");
                    }
                    // The limit is checked on the encoded GBK bytes, so 10 bytes is the most that
                    // fits the fixed buffer; 11 or more are rejected with code 4.
                    int len = mtransTps.length;
                    if (len > 10) {
                        throw new MPOSException((byte) 4, "非法数据：交易类型");
                    }
                    System.arraycopy(mtransTps, 0, mtransTp, 0, len);
                    if (fmtPan == null) {
                        throw new MPOSException((byte) 4, "参数错误");
                    }
                    // fmtPan is expected as hex text and is converted to bytes for the device;
                    // startInputPINByUP builds it as 16 hex digits.
                    byte[] fmtPan1 = StringUtil.hexStr2Bytes(fmtPan);
                    Bundle mBundle = new Bundle();
                    byte[] amounts = StringUtil.hexStr2Bytes(amt);
                    if (showPan == null) {
                        throw new MPOSException((byte) 4, "非法参数：显示卡号");
                    }
                    // The card number to display is sent as GBK bytes; only null is rejected.
                    byte[] showPan1 = showPan.getBytes("GBK");
                    boolean isOK = command.startInputPIN(fcode, maxLen, minLen, tmo, tmkIdx, fmtPan1, mtransTp, amounts, (byte) 1, showPan1);

                    if (isOK) {
                        // As in startSwipe, a timeout of 0 is replaced by 9999999 before waiting
                        // for the PIN event.
                        int timeout = tmo;
                        if (tmo == 0) {
                            timeout = 9999999;
                        }
                        int resEvent = command.reportInputPinResult(timeout);
                        // Events 0x02 and 0x03 are reported as resEvent 2 and 3 and end the call.
                        // 0x33 posts nothing. 0x01 means no PIN was entered and goes straight to
                        // onPinInputSuc.
                        if (resEvent == 0x02) {
                            mBundle.putInt("resEvent", 2);
                            sendResult(MSG_PIN_EDETECTED, mBundle, callback);
                        } else if (resEvent == 0x03) {
                            mBundle.putInt("resEvent", 3);
                            sendResult(MSG_PIN_EDETECTED, mBundle, callback);
                        } else if (resEvent == 0x33) {
                            //终端忙
                        } else if (resEvent == 0x01) {
                            /*无密码*/
                            Bundle data = new Bundle();
                            // The no-PIN result has a length of 0 and a block of eight 0xFF bytes,
                            // so callers receive the same shape of result as for an entered PIN.
                            data.putInt("pinLen", 0);
                            data.putByteArray("pinBlock", new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
                            sendResult(MSG_PIN_COMPLETED, data, callback);
                        } else {
                            // Only 0x00 sets resEvent; every other remaining code also reports 0
                            // through the Bundle default before the PIN block is read.
                            if (resEvent == 0x00) {
                                mBundle.putInt("resEvent", 0);
                            }
                            sendResult(MSG_PIN_EDETECTED, mBundle, callback);
                            /*等待用户按下确认命令*/
                            byte[] pinBlockData = command.getPinData();
                            /*读取PIN的结果*/
                            int pinLen = pinBlockData[0];
                            // The PIN reply holds one length byte followed by the 8-byte block. A
                            // reply shorter than 9 bytes makes arraycopy throw
                            // ArrayIndexOutOfBoundsException, reported as code 33.
                            byte[] pinBlock = new byte[8];
                            System.arraycopy(pinBlockData, 1, pinBlock, 0, 8);
                            Bundle data = new Bundle();
                            data.putInt("pinLen", pinLen);
                            data.putByteArray("pinBlock", pinBlock);
                            sendResult(MSG_PIN_COMPLETED, data, callback);
                        }
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * Runs its checks on the calling thread and then hands off to startInputPIN. A failing check
     * still reaches the callback through sendError and mHandler.
     */
    public void startInputPINByUP(final int maxLen, final int minLen, final int tmkIdx,
                                  final int tmo, final String pan, final String transTp, final String amt, final String showPan, final MPOSControllerCallback callback) {
        try {
            /*判断输入密码时的卡号*/
            if (pan == null) {
                throw new MPOSException((byte) 4, "参数错误");
            }
            // Only PANs of 13 to 19 characters are accepted, because the substring below needs at
            // least 13 characters.
            int panLen = pan.length();
            if (panLen < 13 || panLen > 19) {
                throw new MPOSException((byte) 4, "参数错误");
            }
            // The formatted PAN is "0000" plus the 12 characters before the last one. Example:
            // "1234567890123456789" (19 characters) gives substring(6, 18) = "789012345678", so
            // calPan = "0000789012345678", 16 hex digits.
            String calPan = "0000" + pan.substring(panLen - 13, panLen - 1);
            startInputPIN(maxLen, minLen, tmkIdx, tmo, calPan, transTp, amt, showPan, callback);
        } catch (Exception e) {
            sendError(e, callback);
        }
    }

    /**
     * Matches the exception's exact class, so subclasses of the three named types fall to code 36.
     * NullPointerException and ArrayIndexOutOfBoundsException give 33. An MPOSException with a
     * null message leaves the bundle empty, and onError then receives 0 and null.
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
        } else if (e.getClass().equals(MPOSException.class)) {
            MPOSException mposException = (MPOSException) e;
            if (mposException != null && mposException.getMessage() != null) {
                bundle.putInt("errCode", mposException.getErrCode());
                bundle.putString("errMsg", mposException.getMessage());
            }
        } else {
            bundle.putInt("errCode", 36);
            bundle.putString("errMsg", "其他执行异常");
        }
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
     * first initialises this class, and every callback runs there. The callback travels in
     * msg.obj, so each posted message calls back the listener given to the call that produced it.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message.getData creates an empty Bundle when none was set, so messages sent with a
            // null bundle read 0, false or null here. A null callback makes the method call below
            // throw on the handler's thread.
            MPOSControllerCallback mInterface = (MPOSControllerCallback) msg.obj;
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case MSG_ERROR:
                    int errCode = bundle.getInt("errCode");
                    String errMsg = bundle.getString("errMsg");
                    mInterface.onError(errCode, errMsg);
                    break;

                case MSG_SWIP_EDETECTED:
                    int resEvent = bundle.getInt("resEvent");
                    mInterface.onCardSwipeDetected(resEvent);
                    break;

                case MSG_PIN_EDETECTED:
                    int resultEvent = bundle.getInt("resEvent");
                    mInterface.onPinEnterDetected(resultEvent);
                    break;

                case MSG_UPDATERESULT:
                    int pro = bundle.getInt("pro");
                    boolean suc = bundle.getBoolean("suc");
                    mInterface.onUpdateResult(pro, suc);
                    break;

                case MSG_SWIPE_COMPLETED:
                    String pan = bundle.getString("pan");
                    String expire = bundle.getString("expire");
                    String one = bundle.getString("one");
                    String two = bundle.getString("two");
                    String three = bundle.getString("three");
                    mInterface.onCardSwipeSuc(pan, expire, one, two, three);
                    break;

                case MSG_PIN_COMPLETED:
                    int pinLen = bundle.getInt("pinLen");
                    byte[] pinblock = bundle.getByteArray("pinBlock");
                    mInterface.onPinInputSuc(pinLen, pinblock);
                    break;

                case MSG_SECOND_PBOC_RESULT:
                    byte[] result = bundle.getByteArray("result");
                    mInterface.onSecondPbocSuc(result);
                    break;

                case MSG_GET_MPOSVERSIONSUC:
                    MPOSVersion version = (MPOSVersion) bundle.getSerializable("version");
                    mInterface.onGetMPOSVersionSuc(version);
                    break;

                case MSG_DISPERSETMKSUC:
                    mInterface.onDisperseTMKSuc();
                    break;

                case MSG_GET_MPOSNOCONCATVERSIONSUC:
                    MPOSNoConcatVersion noConcatVersion = (MPOSNoConcatVersion) bundle.getSerializable("version");
                    mInterface.onGetMPOSNoConcatVersionSuc(noConcatVersion);
                    break;

                case MSG_DISPERSEWKSUC:
                    mInterface.onDisperseWKSuc();
                    break;

                case MSG_CALMACSUC:
                    byte[] mac = bundle.getByteArray("result");
                    mInterface.onCalMACSuc(mac);
                    break;

                case MSG_GETTIMESUC:
                    String time = bundle.getString("time");
                    mInterface.onGetTimeSuc(time);
                    break;

                case MSG_SETTIMESUC:
                    mInterface.onSetTimeSuc();
                    break;

                case MSG_RESETSUC:
                    mInterface.onResetSuc();
                    break;

                case MSG_UPCASUC:
                    mInterface.onUpCASuc();
                    break;

                case MSG_UPAIDSUC:
                    mInterface.onUpAIDSuc();
                    break;

                case MSG_ENDPBOCSUC:
                    mInterface.onEndPBOCSuc();
                    break;

                case MSG_SETDATAONESUC:
                    mInterface.onSetDataOneSuc();
                    break;
                case MSG_GETDATAONESUC:
                    String dataOne = bundle.getString("data");
                    mInterface.onGetDataOneSuc(dataOne);
                    break;
                case MSG_SETDATATWOSUC:
                    mInterface.onSetDataTwoSuc();
                    break;
                case MSG_GETDATATWOSUC:
                    String dataTwo = bundle.getString("data");
                    mInterface.onGetDataTwoSuc(dataTwo);
                    break;
                case MSG_CHECKKEYSUC:
                    // The key check result is repacked as a map with "exist" (Boolean) and "cv"
                    // (check-value bytes) for onCheckKeySuc.
                    Map<String, Object> map = new HashMap<String, Object>();
                    boolean exist = bundle.getBoolean("exist");
                    byte[] keyCV = bundle.getByteArray("cv");
                    map.put("exist", exist);
                    map.put("cv", keyCV);
                    mInterface.onCheckKeySuc(map);
                    break;
                case MSG_TERMINALSHOWSUC:
                    mInterface.onTerminalShowSuc();
                    break;
                // All five values come from startPBOC. result, pan, two and expire may be null
                // depending on the execute code and on which tags the card returned.
                case MSG_PBOC_RESULT_EXECUTE:
                    byte[] pbocRes = bundle.getByteArray("result");
                    String pbocCardNo = bundle.getString("pan");
                    String pbocTwo = bundle.getString("two");
                    String pbocExpire = bundle.getString("expire");
                    String pbocExecute = bundle.getString("execute");
                    mInterface.onStartPbocSuc(pbocRes, pbocCardNo, pbocTwo, pbocExpire, pbocExecute);
                    break;
                case MSG_NOCONCAT_PBOC_RESULT_EXECUTE:
                    byte[] noconcatPbocRes = bundle.getByteArray("result");
                    String index = bundle.getString("index");
                    int pdwCount = bundle.getInt("pdwCount");
                    String pinBlock = bundle.getString("pinBlock");
                    mInterface.onnNoConcatStartPbocSuc(noconcatPbocRes, index, pdwCount, pinBlock);
                    break;
            }
        }
    };
    /*获取当前设备时间*/

    @Override
    public void getTime(final MPOSControllerCallback callback) {
        // The device time bytes are decoded as GBK text and delivered as a string under "time".
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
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
        // The time bytes are passed to the device as given; only a null array is rejected, not its
        // length or format.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (time == null) {
                        throw new MPOSException((byte) 4, "非法参数：时间");
                    }
                    command.setTime(time);
                    sendResult(MSG_SETTIMESUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public void reset(final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // onResetSuc is posted once command.reset() returns without throwing.
                    command.reset();
                    sendResult(MSG_RESETSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * With flag 1 any supplied CA data is dropped and null is sent. Any other flag forwards the
     * array as given, including null.
     */
    @Override
    public void updateCA(final int flag, final byte[] ca, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] ca1 = ca;
                    if (flag == 1) {
                        ca1 = null;
                    }
                    command.updateCA(flag, ca1);
                    sendResult(MSG_UPCASUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * Same rule as updateCA: flag 1 forces null AID data, other flags forward the caller's array.
     */
    @Override
    public void updateAID(final int flag, final byte[] aid, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] aid1 = aid;
                    if (flag == 1) {
                        aid1 = null;
                    }
                    command.updateAID(flag, aid1);
                    sendResult(MSG_UPAIDSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * The flow is start, wait, read. The device gets the TLV and a wait value of 60, and the
     * result is read only when both steps report success. Either step returning false ends the
     * thread without a callback.
     */
    @Override
    public void startPBOC(final byte[] tlvData, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tlvData == null) {
                        throw new MPOSException((byte) 4, "非法参数：tlv数据");
                    }
                    boolean isOK = command.startPBOC(tlvData);
                    if (isOK) {
                        isOK = command.reportPBOCResult(60);
                    }
                    if (isOK) {
                        byte[] result = command.getPBOCData();
                        // Byte 0 of the reply is the execute code, turned into hex text such as
                        // "03"; it decides below whether the TLV is filtered or forwarded as-is.
                        byte[] DF75 = ByteUtil.cut(result, 0, 1);
                        String execute = StringUtil.byte2HexStr(DF75);
                        String cardNo = null;
                        String two = null;
                        String expire = null;
                        byte[] bytes = null;
                        // The TLV section starts at index 9; bytes 1 to 8 of the reply are not
                        // forwarded. A reply shorter than 9 bytes gives a negative length to cut.
                        byte[] tlvData = ByteUtil.cut(result, 9, result.length - 9);
                        // For execute code "03" the reply TLV is parsed. Tag 5F34 becomes the
                        // "pan" value and tag 57 the "two" value.
                        if (execute.equalsIgnoreCase("03")) {
                            Map<String, String> tlvMap = TlvUtil.tlvToMap(tlvData);
                            cardNo = tlvMap.get("5F34");
                            two = tlvMap.get("57");
                            // Only the twenty tags listed below are copied into a new map, so only
                            // they are re-encoded into the result array; tags absent from the
                            // card's reply are put with a null value.
                            Map<String, String> nMap = new HashMap<String, String>();
                            nMap.put("9F26", tlvMap.get("9F26"));
                            nMap.put("9F27", tlvMap.get("9F27"));
                            nMap.put("9F10", tlvMap.get("9F10"));
                            nMap.put("9F37", tlvMap.get("9F37"));
                            nMap.put("9F36", tlvMap.get("9F36"));
                            nMap.put("95", tlvMap.get("95"));
                            nMap.put("9A", tlvMap.get("9A"));
                            nMap.put("9C", tlvMap.get("9C"));
                            nMap.put("9F02", tlvMap.get("9F02"));
                            nMap.put("5F2A", tlvMap.get("5F2A"));
                            nMap.put("82", tlvMap.get("82"));
                            nMap.put("9F1A", tlvMap.get("9F1A"));
                            nMap.put("9F03", tlvMap.get("9F03"));
                            nMap.put("9F33", tlvMap.get("9F33"));
                            nMap.put("9F34", tlvMap.get("9F34"));
                            nMap.put("9F35", tlvMap.get("9F35"));
                            nMap.put("9F1E", tlvMap.get("9F1E"));
                            nMap.put("84", tlvMap.get("84"));
                            nMap.put("9F09", tlvMap.get("9F09"));
                            nMap.put("9F41", tlvMap.get("9F41"));
                            // When tag 57 is missing, bytes stays null. The "03" path then
                            // delivers a null result and null expiry, while still sending the
                            // execute code.
                            if (two != null) {
                                // The expiry is the four characters after the first 'D' in the tag
                                // 57 text. Example: "1234567890123456D2512101" has 'D' at 16, so
                                // expire = substring(17, 21) = "2512". A 'D' fewer than four
                                // characters from the end throws StringIndexOutOfBoundsException,
                                // code 36.
                                int index = two.indexOf("D");
                                if (index != -1) {
                                    expire = two.substring(index + 1, (index + 5));
                                }
                                bytes = TlvUtil.mapToTlv(nMap);
                            }
                        } else {
                            // For any execute code other than "03", the whole TLV section from
                            // index 9 is passed through unparsed, and pan, two and expire stay
                            // null.
                            bytes = tlvData;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putByteArray("result", bytes);
                        bundle.putString("pan", cardNo);
                        bundle.putString("two", two);
                        bundle.putString("expire", expire);
                        bundle.putString("execute", execute);
                        sendResult(MSG_PBOC_RESULT_EXECUTE, bundle, callback);
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * The bundle may be null; handleMessage then reads from the empty Bundle that Message.getData
     * creates.
     */
    private void sendResult(int what, Bundle bundle,
                            final MPOSControllerCallback callback) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = callback;
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * 启动二次PBOC处理，处理PBOC结果
     *
     * @param authRespond 39域数据
     * @param tlvData     tlv数据
     * @param callback    回调结果
     */
    @Override
    public void secondPBOC(final byte[] authRespond, final byte[] tlvData, final MPOSControllerCallback callback) {
        // The device receives one TLV block. With tlvData, it is that TLV without tag 9F36 and
        // with tag 8A added. Without it, only tag 8A is sent. In both cases 8A holds authRespond
        // converted by StringUtil.byte2HexStr.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (authRespond == null) {
                        throw new MPOSException((byte) 4, "非法参数：39域");
                    }
                    Map<String, String> map;
                    if (tlvData != null) {
                        /*获取第二次pboc的map*/
                        map = TlvUtil.tlvToMap(tlvData);
                        map.remove("9F36");
                        map.put("8A", StringUtil.byte2HexStr(authRespond));
                    } else {
                        map = new HashMap<String, String>();
                        map.put("8A", StringUtil.byte2HexStr(authRespond));
                    }
                    final byte[] result = TlvUtil.mapToTlv(map);
                    // As in startPBOC, a false result from the start or the wait ends the thread
                    // with no callback; the reply is read only after both succeed.
                    boolean isOK = command.secondPBOC(result);
                    if (isOK) {
                        isOK = command.reportSecondPBOCResult(60);
                    }
                    if (isOK) {
                        Bundle bundle = new Bundle();
                        byte[] res = command.getSecondPBOCData();
                        bundle.putByteArray("result", res);
                        sendResult(MSG_SECOND_PBOC_RESULT, bundle, callback);
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * 结束联机PBOC，处理已经上送的数据结果
     *
     * @param flag     结束标志
     * @param callback 回调结果
     */
    @Override
    public void endPBOC(final int flag, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is forwarded unchanged; onEndPBOCSuc follows once the command
                    // returns without throwing.
                    command.endPBOC(flag);
                    sendResult(MSG_ENDPBOCSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    @Override
    public byte[] query_e_cash(byte resTime) throws Exception {
        return null;
    }

    /**
     * Runs on the calling thread and blocks it until command.getData returns. The reply is logged
     * as hex and returned as GBK text. T1 is two zero bytes and T2 is {0x00, 0x11}.
     */
    @Override
    public String getPsam() throws Exception, MPOSException {
        byte[] T1 = new byte[2];
        byte[] T2 = new byte[2];
        T2[1] = 0x11;
        byte[] buffer = command.getData(T1, T2);
        Log.d("CMPOSController", "读取PSAM成功");
        Log.d(getClass(), StringUtil.byte2HexStr(buffer));
        return StringUtil.byteTostrGBK(buffer);
    }

    /**
     * Synchronous like getPsam; only T1 differs, {0x00, 0x11}, with the same T2, and the reply is
     * returned as GBK text.
     */
    @Override
    public String getMchntCD() throws Exception {
        byte[] T1 = new byte[2];
        T1[1] = 0x11;
        byte[] T2 = new byte[2];
        T2[1] = 0x11;
        byte[] buffer = command.getData(T1, T2);
        return StringUtil.byteTostrGBK(buffer);
    }

    /**
     * Synchronous like getPsam, with T1 {0x00, 0x22} and T2 {0x00, 0x11}.
     */
    @Override
    public String getTermID() throws Exception {
        byte[] T1 = new byte[2];
        T1[1] = 0x22;
        byte[] T2 = new byte[2];
        T2[1] = 0x11;
        byte[] buffer = command.getData(T1, T2);
        return StringUtil.byteTostrGBK(buffer);
    }

    /**
     * 设置第三方数据一
     *
     * @param Data
     * @param callback
     */
    @Override
    public void setUserDefinedDataOne(final String Data, final MPOSControllerCallback callback) {
        // The value is stored under T1 {0x00, 0x33} as a length byte followed by the GBK bytes.
        // T2's low byte is that total length. Example: "ab" gives buffer {2, 'a', 'b'} and T2
        // {0x00, 3}. The (byte) casts keep only 8 bits, so 255 data bytes give T2 low byte 0x00.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Data == null) {
                        throw new MPOSException((byte) 4, "非法参数：数据一");
                    }
                    byte[] data = null;
                    // If GBK were unsupported, data would stay null and the next line would throw
                    // NullPointerException, reported as code 33.
                    try {
                        data = Data.getBytes("GBK");
                    } catch (UnsupportedEncodingException e) {
                    }
                    byte[] buffer = new byte[data.length + 1];
                    buffer[0] = (byte) data.length;
                    System.arraycopy(data, 0, buffer, 1, data.length);//T = 0x0033
                    byte[] T1 = new byte[2];
                    T1[1] = 0x33;
                    byte[] T2 = new byte[2];
                    T2[1] = (byte) (data.length + 1);
                    command.setData(T1, T2, buffer);
                    sendResult(MSG_SETDATAONESUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /*获取第三方数据一*/
    @Override
    public void getUserDefinedDataOne(final MPOSControllerCallback callback) {
        // Reads the record written by setUserDefinedDataOne. Byte 2 of the returned T+L+V buffer
        // is taken as the signed length. A length outside 0 to 32 is not an error: onGetDataOneSuc
        // receives the fixed text "000001000001".
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] T1 = new byte[2];
                    T1[1] = 0x33;
                    byte[] T2 = new byte[2];
                    T2[1] = 0x21;
                    byte[] buffer = command.getData(T1, T2);//返回的数据T+L+V
                    int len = buffer[2];//第三方数据的长度
                    if (len > 32 || len < 0) {
                        Bundle bundle = new Bundle();
                        bundle.putString("data", "000001000001");
                        sendResult(MSG_GETDATAONESUC, bundle, callback);
                    } else {
                        // The value bytes are cut from CorresponseUtil.cBuffer starting at index
                        // 3, not from the local buffer; the length check above uses the local
                        // buffer.
                        byte[] dataByte = ByteUtil.cut(CorresponseUtil.cBuffer, 3, len);
                        String dataOne = StringUtil.byteTostrGBK(dataByte);
                        Bundle bundle = new Bundle();
                        bundle.putString("data", dataOne);
                        sendResult(MSG_GETDATAONESUC, bundle, callback);
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * Same encoding as setUserDefinedDataOne but under T1 {0x00, 0x54}. An encoding failure here
     * becomes MPOSException code 4 instead of a later NullPointerException.
     */
    @Override
    public void setUserDefinedDataTwo(final String Data, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Data == null) {
                        throw new MPOSException((byte) 4, "非法参数：数据二");
                    }
                    byte[] data = null;
                    try {
                        data = Data.getBytes("GBK");
                    } catch (UnsupportedEncodingException e) {
                        throw new MPOSException((byte) 4, "数据格式转换出错");
                    }
                    byte[] buffer = new byte[data.length + 1];
                    buffer[0] = (byte) data.length;
                    System.arraycopy(data, 0, buffer, 1, data.length);
                    byte[] T1 = new byte[2];
                    T1[1] = 0x54;
                    byte[] T2 = new byte[2];
                    T2[1] = (byte) (data.length + 1);
                    command.setData(T1, T2, buffer);
                    sendResult(MSG_SETDATATWOSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * Reads the record written by setUserDefinedDataTwo. Unlike data one, a length outside 0 to 32
     * is reported as onError(4, "未设置数据") rather than replaced with a default value.
     */
    @Override
    public void getUserDefinedDataTwo(final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] T1 = new byte[2];
                    T1[1] = 0x54;
                    byte[] T2 = new byte[2];
                    T2[1] = 0x21;
                    byte[] buffer = command.getData(T1, T2);
                    int len = buffer[2];
                    if (len > 32 || len < 0) {
                        throw new MPOSException((byte) 4, "未设置数据");
                    }
                    // As with data one, the value bytes are taken from CorresponseUtil.cBuffer
                    // from index 3 with the checked length.
                    byte[] dataByte = ByteUtil.cut(CorresponseUtil.cBuffer, 3, len);
                    String dataTwo = StringUtil.byteTostrGBK(dataByte);
                    Bundle bundle = new Bundle();
                    bundle.putString("data", dataTwo);
                    sendResult(MSG_GETDATATWOSUC, bundle, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * Holds one working key normalised by calKey: always a 16-byte key and a 4-byte check value,
     * zero-filled where the input supplied nothing.
     */
    class KeyParams {
        byte[] key;
        byte[] cv;
    }

    /**
     * 密钥分散
     *
     * @param tmkId
     * @param tdk
     * @param mak
     * @param pik
     * @param callback
     */
    @Override
    public void disperseWKey(final int tmkId, final byte[] tdk, final byte[] mak, final byte[] pik, final MPOSControllerCallback callback) {
        // At least one of the three keys must be given. Each missing key reaches the device as 16
        // zero bytes with a zero check value, because calKey treats null as length 0.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (tdk == null && mak == null && pik == null) {
                        throw new MPOSException((byte) 4, "参数错误");
                    }
                    KeyParams tdkParam = calKey(tdk);
                    byte[] tdk_cv = tdkParam.cv;
                    byte[] mTdk = tdkParam.key;


                    KeyParams makParam = calKey(mak);
                    byte[] mak_cv = makParam.cv;
                    byte[] mMak = makParam.key;

                    KeyParams pikParam = calKey(pik);
                    byte[] mPik = pikParam.key;
                    byte[] pik_cv = pikParam.cv;

                    // Evaluates to 0x80 | 0x04 | 0x02 | 0x01 = 0x87 and is sent as the command
                    // type unchanged.
                    byte type = (byte) (0x80 | 0x01 << 2 | 0x01 << 1 | 0x01 << 0);
                    // tmkId is passed for the command and for each of the three keys. Each key's
                    // length is given as 0x10, which equals the 16-byte key that calKey always
                    // returns.
                    command.disperseTDKey(type, tmkId, tmkId, 0x10, mTdk, tdk_cv, tmkId, 0x10, mMak, mak_cv, tmkId, 0x10, mPik, pik_cv);
                    sendResult(MSG_DISPERSEWKSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * 解析密钥和校验值
     *
     * @param data
     * @return
     * @throws Exception
     */
    private KeyParams calKey(byte[] data) throws Exception {
        KeyParams keyParams = new KeyParams();
        keyParams.key = new byte[16];
        keyParams.cv = new byte[4];
        int length;
        if (data == null) {
            length = 0;
        } else {
            length = data.length;
        }
        switch (length) {
            case 0:
                break;
            case 8:
                System.arraycopy(data, 0, keyParams.key, 0, 8);
                System.arraycopy(data, 0, keyParams.key, 8, 8);
                break;
            case 12:
                System.arraycopy(data, 0, keyParams.key, 0, 8);
                System.arraycopy(data, 0, keyParams.key, 8, 8);
                System.arraycopy(data, 8, keyParams.cv, 0, 4);
                break;
            case 16:
                System.arraycopy(data, 0, keyParams.key, 0, 16);
                break;
            case 20:
                System.arraycopy(data, 0, keyParams.key, 0, 16);
                System.arraycopy(data, 16, keyParams.cv, 0, 4);
                break;
            default:
                throw new MPOSException((byte) 4, "参数错误");
        }
        return keyParams;
    }

    @Override
    public void calMac(final int tmkIdx, final byte[] data, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tmkIdx < 0 || tmkIdx > 2) {
                        throw new MPOSException((byte) 4, "主密钥索引超出范围");
                    }
                    if (data == null) {
                        throw new MPOSException((byte) 4, "非法参数：计算数据");
                    }
                    // The mode value 0x03 is fixed; the device's MAC bytes go to onCalMACSuc under
                    // "result".
                    byte[] result = command.calMac(0x03, tmkIdx, data);
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("result", result);
                    sendResult(MSG_CALMACSUC, bundle, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * Three text lines, each with its own offset, are GBK-encoded and sent with tmo in one
     * command. A null in any of them is rejected with code 4 before anything is sent.
     */
    @Override
    public void terminalShow(final int secondOffset, final String secondData, final int thirdOffset, final String thirdData, final int fourOffset, final String fourthData, final int tmo, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (secondData == null) {
                        throw new MPOSException((byte) 4, "非法参数：二");
                    }
                    if (thirdData == null) {
                        throw new MPOSException((byte) 4, "非法参数：三");
                    }
                    if (fourthData == null) {
                        throw new MPOSException((byte) 4, "非法参数：四");
                    }
                    command.displayOnTerminal(secondOffset, secondData.getBytes("GBK"), thirdOffset, thirdData.getBytes("GBK"), fourOffset, fourthData.getBytes("GBK"), tmo);
                    sendResult(MSG_TERMINALSHOWSUC, null, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * 进行POS的升级
     *
     * @param in
     * @param callback
     */
    @Override
    public void updateApp(final InputStream in, final MPOSControllerCallback callback) {
        // A call made while another update is running returns at once on the caller's thread, and
        // its callback receives nothing.
        if (isDownload) {
            return;
        }
        isDownload = true;

        // The whole image is read into memory first. loadData then runs once per device exchange
        // until step passes 2 (success) or isExist is set (failure); each exchange blocks this
        // thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (in == null) {
                        throw new MPOSException((byte) 4, "非法参数");
                    }
                    /*升级操作，最上层APP需要了解的变量*/
                    final byte[] dataToUpdate = getUpdateData(in);
                    // The update state lives in instance fields, so it is reset here before each
                    // run. isDownload is raised before this thread starts, so a second call is
                    // refused while the stream is still being read.
                    isExist = false;
                    step = 0;
                    lastPro = 0;
                    expectedOffset = 0;
                    /*执行升级操作*/
                    do {
                        loadData(dataToUpdate, callback);
                    } while (step <= 2 && !isExist);

                    // Clearing the flag on normal completion and in the catch block lets a later
                    // updateApp call start a new update.
                    isDownload = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    isDownload = false;
                    sendError(e, callback);
                }
            }
        }.start();
    }

    /**
     * Each call performs one device exchange for the current step. Step 0 sends request 0x01 and
     * step 2 sends 0x03, both with a zero 4-byte offset and no data. Step 1 sends the next chunk.
     * A null reply posts failure with the current progress; for example, offset 1500 of 3000 gives
     * 50.
     */
    private void loadData(final byte[] dataToUpdate, MPOSControllerCallback callback) throws Exception {
        byte[] result = null;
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
        }
        if (result == null) {
            // The length-zero guard keeps an empty image from dividing by zero; progress is then
            // 0.
            int pro = dataToUpdate.length == 0 ? 0 : (expectedOffset * 100) / dataToUpdate.length;
            Bundle bundle = new Bundle();
            bundle.putBoolean("suc", false);
            bundle.putInt("pro", pro);
            sendResult(MSG_UPDATERESULT, bundle, callback);
            isExist = true;
        } else {
            dealResult(dataToUpdate, result, callback);
        }
    }

    private byte[] downloadData(final byte[] dataToUpdate, MPOSControllerCallback callback) throws Exception {
        byte[] paramUpdate;
        // The last chunk is the bytes left after expectedOffset. With a
        // 2500-byte image and loadLen 1000, chunks of 1000 bytes go out at offsets 0 and 1000,
        // then 2500 - 2000 = 500 bytes go out at offset 2000. When the length is an exact multiple
        // of loadLen, every chunk takes the else branch.
        if ((expectedOffset + loadLen) > dataToUpdate.length) {
            int remainder = dataToUpdate.length - expectedOffset;
            paramUpdate = new byte[remainder];
            System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, remainder);
        } else {
            paramUpdate = new byte[loadLen];
            System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, loadLen);
        }
        // The current offset is converted to 4 bytes by StringUtil.intToByteArray and sent with
        // request code 0x02 and the chunk; the reply's offset, not this value, decides the next
        // chunk.
        byte[] offset = StringUtil.intToByteArray(expectedOffset);
        byte[] result = update_app((byte) 0x02, offset, paramUpdate);
        return result;
    }

    /*处理一次数据请求*/
    private void dealResult(final byte[] dataToUpdate, byte[] result, MPOSControllerCallback callback) {
        // Reply layout: byte 0 is the reply type, bytes 1 and 2 are a status decoded as text, and
        // the last 4 bytes are the device's next expected offset. Only the bytes '0','0' (0x30
        // 0x30) count as success.
        byte rType = result[0];//	返回类型
        byte[] States = new byte[2];
        States[0] = result[1];
        States[1] = result[2];
        String State = new String(States);
        if ("00".equals(State)) {
            // The reply type must equal the request code this step sent: 0x01 for step 0, 0x02 for
            // step 1 and 0x03 for step 2. On a mismatch a failed progress result is posted and
            // isExist ends the loop in updateApp.
            if (rType != (step + 1)) {
                // Progress at failure is integer percent of expectedOffset over the image length,
                // e.g. 999 of 2000 gives 49.
                int pro = expectedOffset * 100 / dataToUpdate.length;
                Bundle bundle = new Bundle();
                bundle.putBoolean("suc", false);
                bundle.putInt("pro", pro);
                sendResult(MSG_UPDATERESULT, bundle, callback);
                isExist = true;
            } else {
                byte[] offset = new byte[4];
                System.arraycopy(result, result.length - 4, offset, 0, 4);
                // The device, not this class, decides the next offset. Repeating the same offset
                // makes downloadData resend that chunk, and the update continues until the offset
                // equals the image length.
                expectedOffset = StringUtil.byteArrayToInt(offset);
                // Step 1 ends only when the reported offset equals the image length. Before that,
                // progress is posted only when the integer percent rises. Example with 3000 bytes:
                // offset 1000 posts 33, a repeated 1000 posts nothing, and 2000 posts 66.
                if (step == 1) {
                    if (expectedOffset == dataToUpdate.length) {
                        step = step + 1;
                    } else {
                        int cuPro = (expectedOffset * 100) / dataToUpdate.length;
                        if (cuPro > lastPro) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("suc", true);
                            bundle.putInt("pro", cuPro);
                            sendResult(MSG_UPDATERESULT, bundle, callback);
                            lastPro = cuPro;
                        }
                    }
                } else {
                    // Steps 0 and 2 move on after any single successful reply; from step 2 this
                    // reaches 3, which ends the loop in updateApp.
                    step = step + 1;
                }
                // Reached only when step 1 has just completed, so 100% success is posted once,
                // before the finish request is sent; the successful finish reply makes step 3 and
                // posts nothing further.
                if (step == 2) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("suc", true);
                    bundle.putInt("pro", 100);
                    sendResult(MSG_UPDATERESULT, bundle, callback);
                }
            }
        } else {
            // Any status other than "00" posts failure with progress as of the last good reply and
            // ends the loop.
            int pro = expectedOffset * 100 / dataToUpdate.length;
            Bundle bundle = new Bundle();
            bundle.putBoolean("suc", false);
            bundle.putInt("pro", pro);
            sendResult(MSG_UPDATERESULT, bundle, callback);
            isExist = true;
        }
    }

    /*获取升级数据*/
    private byte[] getUpdateData(InputStream in) {
        byte[] dataToUpdate = null;
        try {
            // The stream is read in 1024-byte pieces until end of stream and is closed here.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            /**
             * 读取输入流的字节数组
             */
            int readLen = 0;
            while (readLen != -1) {
                byte[] buffer = new byte[1024];
                readLen = in.read(buffer, 0, 1024);
                if (readLen > 0) {
                    bos.write(buffer, 0, readLen);
                }
            }
            dataToUpdate = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrowing unchecked lets updateApp's catch report the read failure through
            // sendError, where a RuntimeException becomes code 36.
            throw new RuntimeException(e);
        } finally {
            try {
                // The caller's stream is closed here whether the read succeeded or failed, so
                // callers must not reuse it after updateApp.
                in.close();
            } catch (IOException ignored) {
            }
        }
        return dataToUpdate;
    }

    /**
     * Thin pass-through to the device for one update request; loadData treats a null return as a
     * failed exchange.
     */
    public byte[] update_app(byte request_state, byte[] offset, byte[] data) throws Exception {
        return command.update_app(request_state, offset, data);
    }

    /**
     * 校验密钥
     *
     * @param index
     * @param callback
     */
    @Override
    public void checkKey(final int index, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The type value 0x82 is fixed. Byte 0 of the reply equal to 0x01 sets exist
                    // true, any other value false. Bytes 1 to 4 are delivered as the check value.
                    int type = 0x82;
                    byte[] result = command.getCheckVal(index, type);
                    //返回指示,00：失败 01：成功
                    boolean exist = false;
                    if (result[0] == 0x01) {
                        exist = true;
                    } else {
                        exist = false;
                    }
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
        // Uses the context stored by the most recent getInstance call.
        bController.discovery(mContext, tmo, listener);
    }

    @Override
    public void connect(String address, BluetoothController.BluetoothStateListener bluetoothStateListener) {
        bController.connect(address, bluetoothStateListener);
    }

    @Override
    public void stop() {
        bController.stop();
    }

    @Override
    public int getState() {
        // Returns whatever state code the BluetoothController reports, with no mapping in this
        // class.
        return bController.getState();
    }

    /**
     * 停止搜索蓝牙设备
     */
    @Override
    public void stopDiscovery() {
        bController.stopDiscovery();
    }

    /**
     * 关闭蓝牙
     */
    @Override
    public void closeBluetooth() {
        bController.closeBluetooth();
    }

    /**
     * 无线蓝牙刷卡器获取版本信息
     */
    @Override
    public void getNoConcatMPOSVerion(final MPOSControllerCallback callback) {
        // Logs before starting the thread; the result travels under "version" as in getMPOSVerion
        // and is cast to MPOSNoConcatVersion by mHandler.
        Log.i("获取设备版本指令");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MPOSNoConcatVersion version = command.getMPOSNoConcatVerion();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("version", version);
                    sendResult(MSG_GET_MPOSNOCONCATVERSIONSUC, bundle, callback);
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }

    /**
     * 无线蓝牙刷卡器刷卡
     *
     * @param rmode        刷卡模式
     * @param tmo          超时时间
     * @param tradeType    交易类型
     * @param amt          金额
     * @param callback     回调方法
     */
    @Override
    public void startNoConcatSwipe(final int rmode, final int tmo,
                                   final String tradeType, final String amt, final MPOSControllerCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The transaction type is always 10 bytes. Null sends 10 zero bytes; otherwise
                    // StringUtil.strToAscBytes builds the 10-byte field from text of at most 10
                    // characters.
                    byte[] mtradeType = new byte[10];
                    if (tradeType != null) {
                        if (tradeType.length() > 10) {
                            throw new MPOSException((byte) 4, "非法参数：交易类型");
                        }
                        mtradeType = StringUtil.strToAscBytes(tradeType, 10);
                    }
                    if (amt == null) {
                        throw new MPOSException((byte) 4, "非法参数：金额");
                    }
                    byte[] amounts = StringUtil.hexStringToByte(amt);
                    /*启动刷卡与返回数据*/
                    boolean isOK = command.startNoConcatSwipe((byte) rmode, tmo, mtradeType, amounts, 0x01, 0x01, 0x01, 0x01, 0x01);
                    if (isOK) {
                        int timeout = tmo;
                        // Unlike startSwipe, negative timeouts are also replaced by 9999999, not
                        // only 0.
                        if (tmo <= 0) {
                            timeout = 9999999;
                        }
                        int resEvent = command.reportNoconcatSwipeResult(timeout);//阻塞获取返回值

                        // Here keyboard (0x04) and card-insert (0x03) events end the call as
                        // MPOSException errors delivered through onError, not as
                        // onCardSwipeDetected.
                        if (resEvent == 0x04) {
                            //键盘事件
                            throw new MPOSException(4, (byte) 0x34);
                        } else if (resEvent == 0x03) {
                            //用磁条卡
                            throw new MPOSException(4, (byte) 0x33);
                        } else if (resEvent == 0x05) {
                            // Sent with no bundle, so handleMessage reads an empty Bundle and
                            // calls onError(0, null). Event 0x33 below posts nothing.
                            sendResult(MSG_ERROR, null, callback);
                        } else if (resEvent == 0x33) {
                            //终端忙
                        } else {
                            /*接受刷卡数据*/
                            byte[] data = command.getSwipeData();
                            // Same track layout and signed-length rule as in startSwipe; all
                            // remaining event codes go straight to reading track data with no
                            // detection callback first.
                            int offest = 0;
                            byte[] pan = new byte[10];
                            System.arraycopy(data, 0, pan, 0, 10);
                            offest += 10;
                            byte[] Expire = new byte[2];
                            System.arraycopy(data, 10, Expire, 0, 2);
                            offest += 2;
                            int oneLen = data[offest];
                            offest++;
                            byte[] oneTD = null;
                            if (oneLen != -1) {
                                oneTD = new byte[oneLen];
                                System.arraycopy(data, offest, oneTD, 0, oneLen);
                                offest += oneLen;
                            }
                            int twoLen = data[offest];
                            offest++;
                            byte[] twoTD = null;
                            if (twoLen != -1) {
                                twoTD = new byte[twoLen];
                                System.arraycopy(data, offest, twoTD, 0, twoLen);
                                offest += twoLen;
                            }
                            int threeLen = data[offest];
                            offest++;
                            byte[] threeTD = null;
                            if (threeLen != -1) {
                                threeTD = new byte[threeLen];
                                System.arraycopy(data, offest, threeTD, 0, threeLen);
                            }

                            // Track 2 is delivered as hex text with every uppercase 'D' replaced
                            // by '='; for example "...D2512..." becomes "...=2512...". Tracks 1
                            // and 3 are not changed.
                            String twoDate = null;
                            if (twoTD != null) {
                                twoDate = HexUtil.toString(twoTD);
                                if (twoDate != null) {
                                    twoDate = twoDate.replace("D", "=");
                                }
                            }
                            if (oneLen == -1 && twoLen == -1 && threeLen == -1) {//判断刷卡是否正确
                                throw new MPOSException((byte) 13, "读取磁道数据错误");
                            } else {
                                Bundle mBundle2 = new Bundle();
                                mBundle2.putString("pan", (HexUtil.toString(pan)).replace("F", ""));
                                mBundle2.putString("expire", HexUtil.toString(Expire));
                                mBundle2.putString("one", HexUtil.toString(oneTD));
                                mBundle2.putString("two", twoDate);
                                mBundle2.putString("three", HexUtil.toString(threeTD));

                                sendResult(MSG_SWIPE_COMPLETED, mBundle2, callback);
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
     * 启动PBOC处理
     *
     * @param tlvData  tlv数据
     * @param callback 回调结果
     */
    @Override
    public void startNoConcatPBOC(final byte[] tlvData, final MPOSControllerCallback callback) {
        // Event codes 0x02 and 0x07 become error 66, 0x03 becomes 65 and 0x08 becomes 67. 0x00
        // reads and delivers the result. Any other code, or a failed start, ends the thread
        // without a callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tlvData == null) {
                        throw new MPOSException((byte) 4, "非法参数：tlv数据");
                    }
                    boolean isOK = command.startNoConcatPBOC(tlvData);
                    if (isOK) {
                        int resEvent = command.reportNoConcatPBOCResult(60);
                        if (resEvent == 0x02) {
                            throw new MPOSException((byte) 66, "取消输密");
                        } else if (resEvent == 0x03) {
                            throw new MPOSException((byte) 65, "取消超时");
                        } else if (resEvent == 0x07) {
                            throw new MPOSException((byte) 66, "执行失败");
                        } else if (resEvent == 0x08) {
                            throw new MPOSException((byte) 67, "脱机交易满");
                        } else if (resEvent == 0x00) {
                            // Reply layout: byte 0 execute code, bytes 1 to 4 index, byte 6 count,
                            // bytes 7 to 14 PIN block, data from byte 16 on. Bytes 5 and 15 are
                            // not read. The copy from index 65 needs at least 67 bytes; a shorter
                            // reply throws ArrayIndexOutOfBoundsException, code 33.
                            byte[] result = command.getNoConcatPBOCPBOCData();
                            byte[] pboc_execute = new byte[]{result[0]};
                            String stPbocExecute = StringUtil.byte2HexStr(pboc_execute);
                            byte[] indexByte = new byte[4];
                            System.arraycopy(result, 1, indexByte, 0, 4);
                            String stIndex = StringUtil.byte2HexStr(indexByte);
                            // The count byte is signed, so values from 0x80 upward arrive as
                            // negative ints.
                            int intCount = result[6];
                            byte[] pinPlockBytes = new byte[8];
                            System.arraycopy(result, 7, pinPlockBytes, 0, 8);
                            String stPinBlock = StringUtil.byte2HexStr(pinPlockBytes);
                            byte[] resultLenBytes = new byte[2];
                            System.arraycopy(result, 65, resultLenBytes, 0, 2);
                            // Combines the two bytes big-endian with sign bits masked off: {0x01,
                            // 0x2C} gives 0x012C = 300.
                            int intResultLen = ((resultLenBytes[0] << 8) & 0xff00) | (resultLenBytes[1] & 0xff);
                            // Everything from index 16 to the end is forwarded as "result"; a
                            // 100-byte reply gives 84 bytes.
                            byte[] resultByte = new byte[result.length - 16];
                            System.arraycopy(result, 16, resultByte, 0, result.length - 16);

                            Bundle bundle = new Bundle();
                            bundle.putByteArray("result", resultByte);
                            bundle.putString("index", stIndex);
                            bundle.putInt("pdwCount", intCount);
                            bundle.putString("pinBlock", stPinBlock);
                            // The execute code is stored under "execute", though the
                            // MSG_NOCONCAT_PBOC_RESULT_EXECUTE case in handleMessage reads only
                            // result, index, pdwCount and pinBlock.
                            bundle.putString("execute", stPbocExecute);
                            sendResult(MSG_NOCONCAT_PBOC_RESULT_EXECUTE, bundle, callback);
                        }
                    }
                } catch (Exception e) {
                    sendError(e, callback);
                }
            }
        }).start();
    }
}
