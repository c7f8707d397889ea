/*
 * Drives a Bluetooth card reader through BlueManager and reports every result to listeners
 * supplied by the caller. Scan and connection events from blueListener are posted as numbered
 * messages to mHandler, and so are the replies of device calls run on short-lived worker threads.
 * The Handler cases clear the isTransfering busy flag, parse the shared resMap through the deal
 * and TLV helpers, and call the matching listener. Battery, device info and user data calls
 * instead block the calling thread. A session runs startSearchDev, openDevice and waitingCard,
 * then getPANPlain or getTrackDataPlain, or startPBOC followed by onlineDataProcess; a disconnect
 * clears every listener and all cached card data.
 */
package com.zaldalia.p27.lib.lefu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.BlueStateListener;
import com.zaldalia.p27.lib.model.BlueManager;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DCPackageOrder;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class CDCSwiperControolerForLeFu {

    private static String TAG = "CDCSwiperControolerForLeFu";

    /**
     * These listener fields are static, so every instance of this class shares one set: a call on
     * any controller replaces the listener stored by another, and mClearMemory on any controller
     * nulls them all. Each public method stores its listener before starting device work, because
     * the Handler case that later reports the result looks the listener up here rather than
     * receiving it.
     */
    private static DeviceSearchListener mDeviceSearchListener = null;
    /**
     * Set by openDevice and rebuilt by Handler case 1063 for each device found, so during a scan
     * it holds the most recently discovered device rather than the one being opened.
     */
    private static DeviceInfo mDeviceInfo = null;
    private static OpenDeviceListener mOpenDeviceListener = null;
    private static CloseDeviceListener mCloseDeviceListener = null;
    private static GetDeviceElectricityListener mGetDeviceElectricityListener = null;
    private static GetDeviceInfoListener mGetDeviceInfoListener = null;
    private static GetUserDataListener mGetUserDataListener = null;
    private static SetUserDataListener mSetUserDataListener = null;
    private static WaitingCardListener mWaitingCardListener = null;
    private static GetPANListener mGetPANListener = null;
    private static GetEncPinblockListener mGetEncPinblockListener = null;
    private static GetTrackDataPlainListener mGetTrackDataPlainListener = null;
    private static EMVProcessListener mEMVProcessListener = null;
    private static PBOCStartListener mPBOCStartListener = null;
    private static PBOCOnlineDataProcessListener mPBOCOnlineDataProcessListener = null;
    private static CalcMacListener mCalcMacListener = null;
    private static LoadMasterKeyListener mLoadMasterKeyListener = null;
    private static LoadPinKeyListener mLoadPinKeyListener = null;
    private static LoadMacKeyListener mLoadMacKeyListener = null;

    /**
     * Holds only the thread most recently started by Handler case 1024 to send a cancel; nothing
     * waits on it, and mClearMemory drops the reference.
     */
    private Thread mThread = null;
    /**
     * Created in the constructor from a non-null Context and used directly by every public method,
     * so a controller must be built with a Context before any of them is called.
     */
    private BlueManager mBlueManager = null;
    /**
     * Written by blueListener when a scan reports a device, just before message 1063 is posted;
     * case 1063 reads its address and name. If two devices are reported before the Handler runs,
     * both messages read the second device.
     */
    private DcBleDevice mDcDevice = null;

    /**
     * Single result slot shared by the worker threads: each worker stores the BlueManager reply
     * here and then posts its message, and the Handler case passes it to a parser. Key "0000"
     * carries the status, where "0001" and "0002" become errors 1006 and 1007 throughout; the
     * other keys are reply tags such as "01" or "0A". Because isTransfering turns away new calls
     * while a worker runs, normally only one worker writes it at a time.
     */
    private Map<String, String> resMap = null; // 接收刷卡器返回的数据
    /**
     * This holds card data from the last card read. getPANPlain and getTrackDataPlain answer from
     * it without touching the device. The entries each one hands out are set to null afterwards,
     * so they are returned only once, and waitingCard drops it, so a new card is never answered
     * with the previous card's data.
     */
    private Map<String, String> cardInfos = null;
    /**
     * Timeout given to waitingCard, passed unchanged to startCSwiper on the worker thread.
     */
    private int mSwiperTimeOut = 0;
    /**
     * Busy flag for the single device link: each operation sets it before talking to the device
     * and reports error 1005 if it is already set. Worker-based operations rely on their Handler
     * case to clear it, blocking ones clear it right after the call, and cancleTrade and the
     * connection messages clear it unconditionally.
     */
    private boolean isTransfering = false;
    /**
     * Reader mode code: waitingCard sets 0x01, 0x02 or 0x03 from WaitCardType, startPBOC forces
     * 0x02, and Handler cases 1022, 1026 and 1072 and dealOpenDevice overwrite it after a read.
     * getEncPinblock maps 0x01 to typeOfInput 0x01 and 0x02 to 0x00, and refuses any other value
     * with error 2001.
     */
    private char mCardType = 0x03; // 监听的刷卡方式
    /**
     * Byte value of the validated transaction type, 0x02 or 0x04, copied by startPBOC so its
     * worker can pass it to dealPBOCStandTrans.
     */
    private int mTransType = 0;
    /**
     * Amount set by waitingCard; startPBOC rejects a request whose authorizedAmount differs from
     * it. Example: waitingCard with a null or empty amount stores "000000000000", so startPBOC
     * must then pass exactly "000000000000".
     */
    private String mAmount = null;
    /**
     * Last card number parsed, with every 'F' removed, written by the three card-data parsers.
     */
    private String mCardNumber = null;
    /**
     * This and pbocData are copies of the authorization response code and online data taken by
     * onlineDataProcess, read by the worker that calls dealPBOCStandTrans_Two.
     */
    private String pbocResult = null;
    private String pbocData = null;

    /**
     * Private copy of the MAC input made in calculateMac, so the worker reads the bytes as they
     * were at call time even if the caller changes its array afterwards.
     */
    private byte[] mMacSourceData = null; // 计算mac原始数据
    // 设置密钥相关的参数
    private byte[] mKeyData = null;

    /**
     * PIN entry mode chosen from mCardType by getEncPinblock and read by its worker when calling
     * getPinBlock.
     */
    private int typeOfInput = 0;

    /**
     * Turns BlueManager callbacks into Handler messages, so scan and connection results reach the
     * caller's listeners on the Handler's thread whichever thread BlueManager calls back on. It is
     * handed to BlueManager in the constructor, which works because field initializers run before
     * the constructor body.
     */
    @SuppressWarnings("unused")
    private BlueStateListener blueListener = new BlueStateListener() {

        @Override
        public void scanDeviceState(int state, DcBleDevice devices) {
            DCCharUtils.showLogD(TAG, "state::" + state);
            // Scan state 1 means a device was found and is reported as message 1063; state 0 ends
            // the scan as 1064; any other state is ignored.
            if (state == 1) {
                if (mHandler != null) {
                    mDcDevice = devices;
                    mHandler.sendEmptyMessage(1063);
                }
            } else {
                if (state == 0) {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(1064);
                    }
                }
            }
        }

        @Override
        public void conDeviceState(int state, DcBleDevice device) {
            DCCharUtils.showLogD(TAG, "state::" + state);
            // State 0 posts 1002, reported to the open listener as error 1003; state 1 posts 1001,
            // reported as openSucc; every other state is treated as a disconnect, 1004, which also
            // wipes all listeners and cached data.
            if (state == 0) {
                // 连接失败
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1002);
                }
            } else {
                if (state == 1) {
                    // 连接成功
                    if (mHandler != null) {
                        mHandler
                                .sendEmptyMessage(1001);
                    }
                } else { // 断开连接
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(1004);
                    }
                }
            }
        }

        @Override
        public void deviceNoConnect() {
            // Reported to the open listener as error 1002 through message 1003.
            if (mHandler != null) {
                mHandler.sendEmptyMessage(1003);
            }
        }
    };

    /**
     * BlueManager is given the application-wide Context rather than the caller's. A null Context
     * is only logged, which leaves mBlueManager null.
     */
    public CDCSwiperControolerForLeFu(Context ctx) {
        if (ctx == null) {
            DCCharUtils.showLogE(TAG, "ctx is null");
        } else {
            mBlueManager = BlueManager.creatBlueManager(
                    ctx.getApplicationContext(), blueListener);
        }
    }

    /***********************************************************************************
     * 功能：搜索设备 参数：dsl - 搜索设备结果回调对象 detectAudioDevice - 是否搜索音频设备
     * detectBluetoothDevice - 是否搜索蓝牙设备 timeout - 搜索超时时长（毫秒）
     ***********************************************************************************/

    public void startSearchDev(DeviceSearchListener dsl,
                               boolean detectAudioDevice, boolean detectBluetoothDevice,
                               long timeout) {
        DCCharUtils.showLogD(TAG, "startSearchDev");
        // Results come back through blueListener: each device found is posted as 1063 and handed
        // to dsl.discoverOneDevice, and the end of the scan as 1064 to dsl.discoverComplete. The
        // listener is static, so a later search replaces it, and a disconnect clears it.
        mDeviceSearchListener = dsl;
        mBlueManager.startDiscovery();
    }

    /***********************************************************************************
     * 函数：stopSearchDev 功能：停止搜索设备 参数：无
     ***********************************************************************************/
    public void stopSearchDev() {
        DCCharUtils.showLogD(TAG, "stopSearchDev");
        mBlueManager.stopDiscovery();
    }

    public void getDateTime(GetDateTimeListener listener) {
    }

    /***********************************************************************************
     * 函数：openDevice 功能：根据DeviceInfo打开设备 参数：devInfo - 设备信息， listener - 打开设备的监听类
     ***********************************************************************************/
    public void openDevice(DeviceInfo devInfo, OpenDeviceListener listener) {
        DCCharUtils.showLogD(TAG, "openDevice");
        // A null device or listener is only logged and no callback fires. Otherwise the connect
        // attempt is given 20 * 1000L = 20000 ms, and the outcome arrives through conDeviceState
        // as message 1001 (openSucc) or 1002 (error 1003). The identifier is the Bluetooth address
        // that case 1063 stored.
        if (devInfo == null || listener == null) {
            DCCharUtils.showLogE(TAG, "param is null");
        } else {
            mOpenDeviceListener = listener;
            mDeviceInfo = devInfo;
            mBlueManager.startConnect(mDeviceInfo.getIdentifier(), 20 * 1000L);
        }
    }

    /***********************************************************************************
     * 函数：closeDevice 功能：关闭设备 参数：listener - 关闭设备的监听类
     ***********************************************************************************/
    public void closeDevice(CloseDeviceListener listener) {
        DCCharUtils.showLogD(TAG, "closeDevice");
        // The cancel message 1024 is posted before disconnecting, but it is handled only when the
        // Handler's thread is next free, so if closeDevice runs on that thread the cancel thread
        // starts after disconnectDevice has been called. closeSucc is delivered later by case
        // 1004, when the disconnect callback arrives, and that case then clears this listener.
        mCloseDeviceListener = listener;
        cancleSwipe();
        mBlueManager.disconnectDevice();
    }

    /***********************************************************************************
     * 函数：isConnected 功能：返回设备是否连接 参数： 返回值：ture：已连接，false：未连接
     ***********************************************************************************/
    public boolean isConnected() {
        DCCharUtils.showLogD(TAG, "isConnected");
        return mBlueManager.isConnected();
    }

    /***********************************************************************************
     * 函数：getDeviceElectricity 功能：获取设备电量 参数：listener - 获取设备电量的监听类
     ***********************************************************************************/
    public void getDeviceElectricity(GetDeviceElectricityListener listener) {
        // Runs synchronously on the caller's thread. Not connected, busy, a null reply and status
        // "0001" or "0002" are only logged, so the listener hears nothing in those cases; only a
        // battery reading is reported.
        DCCharUtils.showLogD(TAG, "getDeviceElectricity");
        mGetDeviceElectricityListener = listener;
        if (!mBlueManager.isConnected()) {
            DCCharUtils.showLogE(TAG, "!mBlueManager.isConnected()");
        } else {
            if (isTransfering) {
                DCCharUtils.showLogE(TAG, "isTransfering is true");
            } else {
                // The flag is set only for the length of the blocking call, so a call from another
                // thread in that window is refused.
                isTransfering = true;
                Map<String, String> devinfos = mBlueManager.getElectricity();
                isTransfering = false;
                if (devinfos == null) {
                    DCCharUtils
                            .showLogE(TAG, "dealOpenDevice...resMap is null");
                } else {
                    // 解析数据
                    String state = devinfos.get("0000");
                    if ("0001".equals(state)) {
                        DCCharUtils.showLogE(TAG, "TRADE_VALUE_EXCEPTION_ERROR");
                    } else if ("0002".equals(state)) {
                        DCCharUtils.showLogE(TAG,
                                "TRADE_VALUE_EXCEPTION_OUTTIME");
                    } else {
                        // Maps the level in tag "01": "0000" to "0002" need charge, "0003" to
                        // "0005" normal, "0006" and "0007" high, "0008" full, and any other value,
                        // for example "0009", keeps BAD_BATTERY. Example: "0004" gives
                        // NORMAL_BATTERY.
                        String str = devinfos.get("01");
                        DeviceElectricity electricity = DeviceElectricity.BAD_BATTERY;
                        if (str.equals("0000") || str.equals("0001")
                                || str.equals("0002")) {
                            electricity = DeviceElectricity.NEED_CHARGE;
                        } else if (str.equals("0003") || str.equals("0004")
                                || str.equals("0005")) {
                            electricity = DeviceElectricity.NORMAL_BATTERY;
                        } else if (str.equals("0006") || str.equals("0007")) {
                            electricity = DeviceElectricity.HIGH_BATTERY;
                        }
                        if (str.equals("0008")) {
                            electricity = DeviceElectricity.FULL_BATTERY;
                        }
                        mGetDeviceElectricityListener
                                .onGetDeviceElectricitySucc(electricity);
                    }
                }
            }
        }
    }

    public void loadQrcodePubKey(byte[] publicKey,
                                 LoadQrCodePublicKeyListener listener) {

    }

    /***********************************************************************************
     * 函数：getDeviceInfo 功能：获取终端信息 参数：listener - 获取终端信息的监听类
     ***********************************************************************************/
    public void getDeviceInfo(GetDeviceInfoListener listener) {
        // Blocks the caller's thread like getDeviceElectricity but reports each outcome: 1002 not
        // connected, 1005 busy, 1001 null reply, 1006 for status "0001", 1007 for status "0002".
        // On success only tag "06" is copied, into clientSN.
        DCCharUtils.showLogD(TAG, "getDeviceInfo");
        mGetDeviceInfoListener = listener;
        if (!mBlueManager.isConnected()) {
            if (mGetDeviceInfoListener != null) {
                mGetDeviceInfoListener.onError(
                        1002, "设备没有连接");
            }
        } else {
            if (isTransfering) {
                mGetDeviceInfoListener.onError(
                        1005, "设备正在通信中");
            } else {
                isTransfering = true;
                Map<String, String> devinfos = mBlueManager.getDeviceInfo();
                isTransfering = false;
                if (devinfos == null) {
                    DCCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
                    mGetDeviceInfoListener.onError(
                            1001, "参数错误");
                } else {
                    String state = devinfos.get("0000");
                    if ("0001".equals(state)) {
                        mGetDeviceInfoListener.onError(
                                1006,
                                "返回数据为空");
                    } else if ("0002"
                            .equals(state)) {
                        mGetDeviceInfoListener.onError(
                                1007, "通讯超时");
                    } else {
                        MPosDeviceInfo deviceInfo = new MPosDeviceInfo();
                        deviceInfo.clientSN = devinfos.get("06");
                        mGetDeviceInfoListener
                                .onGetDeviceInfoSucc(deviceInfo);
                    }
                }

            }
        }
    }

    /***********************************************************************************
     * 函数：getUserData 功能：获取用户数据 参数：type - 类型：0:PUBLIC， 1:PRIVATE
     * listener - 获取用户数据的回调函数 timeout - 读取超时时间(毫秒)
     ***********************************************************************************/
    public void getUserData(int type, GetUserDataListener listener, int timeout) {
        // Type 0 reads user data with readUserInfo(0) and returns its tag "01"; type 1 reuses
        // getDeviceInfo and returns tag "06", the same value getDeviceInfo reports as clientSN.
        // Any other type is refused with 1001. The read blocks the caller's thread.
        DCCharUtils.showLogD(TAG, "getDeviceInfo");
        mGetUserDataListener = listener;
        if (!mBlueManager.isConnected()) {
            mGetUserDataListener.onError(
                    1002, "设备没有连接");
        } else {
            if (isTransfering) {
                mGetUserDataListener.onError(
                        1005, "设备正在通信中");
            } else {
                if (type == 0
                        || type == 1) {
                    Map<String, String> infos = null;
                    isTransfering = true;
                    if (type == 0) {
                        infos = mBlueManager.readUserInfo(type);
                    } else if (type == 1) {
                        infos = mBlueManager.getDeviceInfo();
                    }
                    isTransfering = false;

                    if (infos == null) {
                        DCCharUtils.showLogD(TAG,
                                "getUserData...resMap is null");
                        mGetUserDataListener.onError(
                                1001,
                                "参数错误");
                    } else {
                        String state = infos.get("0000");
                        if ("0001"
                                .equals(state)) {
                            mGetUserDataListener.onError(
                                    1006,
                                    "返回数据为空");
                        } else if ("0002"
                                .equals(state)) {
                            mGetUserDataListener.onError(
                                    1007,
                                    "通讯超时");
                        } else {
                            if (type == 0) {
                                String v1 = infos.get("01");
                                mGetUserDataListener.onGetUserDataSucc(v1);
                            } else if (type == 1) {
                                String v1 = infos.get("06");
                                mGetUserDataListener.onGetUserDataSucc(v1);
                            }
                        }
                    }
                } else {
                    DCCharUtils.showLogD(TAG, "getUserData...resMap is null");
                    mGetUserDataListener.onError(
                            1001, "参数错误");
                }
            }
        }
    }

    /***********************************************************************************
     * 函数：setUserData 功能：写用户数据 参数：type - 类型：0：PUBLIC， 1：PRIVATE
     * 返回值：error = 1004 写用户数据失败
     ***********************************************************************************/
    public void setUserData(int type, String userData,
                            SetUserDataListener listener, int timeout) {
        // Blocks the caller's thread. The device type number is one higher than the type given
        // here: type 0 is written as 1 and type 1 as 2. A false return from writeUserInfo becomes
        // error 1004.
        DCCharUtils.showLogD(TAG, "getDeviceInfo");
        mSetUserDataListener = listener;
        if (!mBlueManager.isConnected()) {
            mSetUserDataListener.onError(
                    1002, "设备没有连接");
        } else {
            if (isTransfering) {
                mSetUserDataListener.onError(
                        1005, "设备正在通信中");
            } else {
                isTransfering = true;
                boolean bRet = mBlueManager
                        .writeUserInfo(type + 1, userData);
                isTransfering = false;
                if (bRet) {
                    mSetUserDataListener.onSetUserDataSucc();
                } else {
                    mSetUserDataListener.onError(
                            1004, "写用户数据失败");
                }
            }
        }
    }

    /**
     * Starts a card wait and returns at once; the worker's startCSwiper reply is posted as 1014
     * and parsed by dealOpenDevice, which reports the card type or an error. A WaitCardType other
     * than the three checked leaves mCardType as it was.
     */
    public void waitingCard(WaitCardType type, String amount,
                            String displayData, int timout, WaitingCardListener listener) {
        DCCharUtils.showLogD(TAG, "enter startSwiper ......");
        if (listener == null) {
            DCCharUtils.showLogE(TAG, "listener == null");
        } else {
            mWaitingCardListener = listener;
            if (!mBlueManager.isConnected()) {
                mWaitingCardListener.onError(
                        1002, "设备没有连接");
            } else {
                if (isTransfering) {
                    mWaitingCardListener.onError(
                            1005,
                            "设备正在通信中");
                } else {
                    if (type == WaitCardType.MAGNETIC_CARD) {
                        mCardType = 0x01;
                    } else if (type == WaitCardType.IC_CARD) {
                        mCardType = 0x02;
                    } else if (type == WaitCardType.MAGNETIC_IC_CARD) {
                        mCardType = 0x03;
                    }
                    mSwiperTimeOut = timout;
                    // Null or empty amounts become twelve zeros; any other string is kept as
                    // given, though startPBOC later requires exactly twelve characters and an
                    // identical value.
                    if (amount == null || "".equals(amount)) {
                        mAmount = "000000000000";
                    } else {
                        mAmount = amount;
                    }
                    // 启动刷卡
                    cardInfos = null;

                    // Set before the thread starts so a second call made before the reply arrives
                    // is refused with 1005; case 1014 clears it.
                    isTransfering = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mBlueManager != null) {
                                resMap = mBlueManager.startCSwiper(mCardType,
                                        mSwiperTimeOut);
                                DCCharUtils.showLogD(TAG,
                                        "startCSwiper end......");
                                // resMap is written before the message is posted, so case 1014
                                // reads this reply.
                                mHandler.sendEmptyMessage(1014);
                            } else {
                                isTransfering = false;
                                DCCharUtils
                                        .showLogE(TAG,
                                                "startCSwiper... m_blueManager is null");
                            }
                        }
                    }).start();

                }
            }
        }
    }

    /***********************************************************************************
     * 函数：getPANPlain 功能：获取卡号明文
     ***********************************************************************************/
    public void getPANPlain(GetPANListener listener) {
        // Answers from cardInfos on the caller's thread when a card number is cached there;
        // otherwise a worker calls getCardNumber and posts 1022, whose case parses the reply with
        // getUPCardNumberTLV and reports the number. Example: after getTrackDataPlain has read a
        // swiped card from the device, its parsed map still holds CARDNUMBER, so this call answers
        // without a device exchange.
        DCCharUtils.showLogD(TAG, "enter getPANPlain ......");
        mGetPANListener = listener;
        if (!mBlueManager.isConnected()) {
            mGetPANListener.onError(1002,
                    "设备没有连接");
        } else {
            if (isTransfering) {
                mGetPANListener.onError(
                        1005, "设备正在通信中");
            } else {
                if (this.cardInfos != null
                        && this.cardInfos.get(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER) != null) {

                    String number = this.cardInfos.get(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER);
                    mGetPANListener.onGetPANSucc(number);
                    // Clearing only the number leaves the track entries in place for
                    // getTrackDataPlain; a second getPANPlain reads the card from the device
                    // again.
                    this.cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, null);
                } else {
                    isTransfering = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            resMap = mBlueManager.getCardNumber();
                            mHandler.sendEmptyMessage(1022);
                        }
                    }).start();
                }
            }
        }
    }

    /***********************************************************************************
     * 函数：loadMasterKey 功能：导入主密钥 参数：masterKeyIndex - 密钥索引 masterKey - 密钥
     * 返回值：error = 2008 导入主密钥失败
     ***********************************************************************************/
    public void loadMasterKey(Byte masterKeyIndex, byte[] masterKey,
                              LoadMasterKeyListener listener) {
        // The result arrives as 1069, reported as onLoadMasterKeySucc, or 1070, reported as error
        // 2008. masterKey must be non-null, because its length is read to size the copy.
        DCCharUtils.showLogD(TAG, "enter loadMasterKey ......");
        mLoadMasterKeyListener = listener;
        if (!mBlueManager.isConnected()) {
            mLoadMasterKeyListener.onError(
                    1002, "设备没有连接");
        } else {
            if (isTransfering) {
                mLoadMasterKeyListener.onError(
                        1005, "设备正在通信中");
            } else {
                // mKeyData is shared by loadMasterKey, loadPinKey and loadMacKey; because each
                // sets isTransfering before its worker starts, a second load is refused with 1005
                // instead of replacing this array while the first worker still reads it.
                mKeyData = new byte[masterKey.length];
                System.arraycopy(masterKey, 0, mKeyData, 0, masterKey.length);
                isTransfering = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean bRet = mBlueManager.loadMainKey(0, mKeyData, null);
                        if (bRet) {
                            mHandler.sendEmptyMessage(1069);
                        } else {
                            mHandler.sendEmptyMessage(1070);
                        }
                    }
                }).start();
            }
        }
    }

    /***********************************************************************************
     * 函数：loadPinKey 功能：导入PIN密钥 参数：masterKeyIndex - 主密钥索引 pinKey - 密钥
     * 返回值：error = 2008 导入PinKey失败
     ***********************************************************************************/
    public void loadPinKey(Byte masterKeyIndex, byte[] pinKey,
                           LoadPinKeyListener listener) {
        // Same pattern as loadMasterKey: the worker posts 1065 on success and 1066 on failure,
        // reported as onLoadPinKeySucc or error 2008. pinKey must be non-null.
        DCCharUtils.showLogD(TAG, "enter loadPinKey ......");
        mLoadPinKeyListener = listener;
        if (!mBlueManager.isConnected()) {
            mLoadPinKeyListener.onError(
                    1002, "设备没有连接");
        } else {
            if (isTransfering) {
                mLoadPinKeyListener.onError(
                        1005, "设备正在通信中");
            } else {
                mKeyData = new byte[pinKey.length];
                System.arraycopy(pinKey, 0, mKeyData, 0, pinKey.length);
                isTransfering = true;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean bRet = mBlueManager.loadPinKey(mKeyData);
                        if (bRet) {
                            mHandler.sendEmptyMessage(1065);
                        } else {
                            mHandler.sendEmptyMessage(1066);
                        }
                    }
                }).start();
            }
        }
    }

    /***********************************************************************************
     * 函数：loadMacKey 功能：导入MAC密钥 参数：masterKeyIndex - 主密钥索引 macKey - 密钥
     * 返回值：error = 2008 导入MAC Key失败
     ***********************************************************************************/
    public void loadMacKey(Byte masterKeyIndex, byte[] macKey,
                           LoadMacKeyListener listener) {
        // Same pattern again: 1067 on success and 1068 on failure, reported as onLoadMacKeySucc or
        // error 2008. macKey must be non-null.
        DCCharUtils.showLogD(TAG, "enter loadMacKey ......");
        mLoadMacKeyListener = listener;
        if (!mBlueManager.isConnected()) {
            mLoadMacKeyListener.onError(
                    1002, "设备没有连接");
        } else {
            if (isTransfering) {
                mLoadMacKeyListener.onError(
                        1005, "设备正在通信中");
            } else {
                mKeyData = new byte[macKey.length];
                System.arraycopy(macKey, 0, mKeyData, 0, macKey.length);
                isTransfering = true;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean bRet = mBlueManager.loadMacKey(mKeyData);
                        if (bRet) {
                            mHandler.sendEmptyMessage(1067);
                        } else {
                            mHandler.sendEmptyMessage(1068);
                        }
                    }
                }).start();
            }
        }
    }

    public void loadTrackKey(Byte masterKeyIndex, byte[] trackKey,
                             LoadTrackKeyListener listener) {
        DCCharUtils.showLogD(TAG, "enter loadTrackKey ......");
        if (!mBlueManager.isConnected() || !isTransfering) {
        }
    }

    public void inputPin(InputPinParameter inputPinParameter,
                         InputPinListener listener) {
        DCCharUtils.showLogD(TAG, "enter encryptPin ......");

    }

    /***********************************************************************************
     * 函数：getEncPinblock 功能：获取加密密码块 参数：pin - 密码明文
     * 返回值：error = 2001 卡类型错误
     ***********************************************************************************/
    public void getEncPinblock(String pin, GetEncPinblockListener listener) {
        // Builds the PIN block from the plain PIN without a card number and sends it on a worker;
        // the reply comes back as 1044 and dealPinBlock returns the encrypted block. mCardType
        // must be 0x01 or 0x02: after waitingCard with MAGNETIC_IC_CARD and no later card result
        // it is still 0x03, which is refused with 2001 without touching the device.
        DCCharUtils.showLogD(TAG, "enter getEncPinblock ......");
        mGetEncPinblockListener = listener;
        if (!mBlueManager.isConnected()) {
            mGetEncPinblockListener.onError(
                    1002, "设备没有连接");
        } else {
            if (isTransfering) {
                mGetEncPinblockListener.onError(
                        1005, "设备正在通信中");
            } else {
                // 磁条卡
                if (mCardType == 0x01)
                    typeOfInput = 0x01;
                    // IC卡
                else if (mCardType == 0x02)
                    typeOfInput = 0x00;
                else {
                    mGetEncPinblockListener
                            .onError(2001,
                                    "卡类型错误");
                    return;
                }
                // Declared final so the anonymous Runnable can capture it; the hex string is
                // converted to bytes on the worker thread.
                final String pinBlockStr = DCPackageOrder.getPinBlockNoPan(pin);

                isTransfering = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        resMap = mBlueManager.getPinBlock(DCCharUtils
                                        .hexString2ByteArray(pinBlockStr),
                                typeOfInput);
                        mHandler.sendEmptyMessage(1044);
                    }
                }).start();

            }
        }
    }

    /***********************************************************************************
     * 函数：calculateMac 功能：计算数据的MAC 参数：macSourceData - 待计算的数据
     ***********************************************************************************/
    public void calculateMac(byte[] macSourceData, CalcMacListener listener) {
        // A null macSourceData is only logged: no callback fires and isTransfering stays false.
        // Otherwise the worker calls calcMac with the copied bytes and posts 1050, which
        // dealMacTLV turns into onCalcMacSucc or error 1006 or 1007.
        DCCharUtils.showLogD(TAG, "enter calcMac ......");
        mCalcMacListener = listener;
        if (!mBlueManager.isConnected()) {
            mCalcMacListener.onError(
                    1002, "设备没有连接");
        } else {
            if (isTransfering) {
                mCalcMacListener.onError(
                        1005, "设备正在通信中");
            } else {
                if (macSourceData == null) {
                    DCCharUtils.showLogE(TAG, "macSourceData == null");
                } else {
                    mMacSourceData = new byte[macSourceData.length];
                    System.arraycopy(macSourceData, 0, mMacSourceData, 0,
                            macSourceData.length);
                    isTransfering = true;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            resMap = mBlueManager.calcMac(1, mMacSourceData,
                                    true);
                            mHandler.sendEmptyMessage(1050);
                        }
                    }).start();

                }
            }
        }
    }

    public void getTrackDataCipher(GetTrackDataCipherListener listener) {

    }

    /***********************************************************************************
     * 函数：getTrackDataPlain 功能：获取磁道明文 返回值：error = 1006 返回数据为空
     * error = 1007 超时 error = 4001 磁条卡操作错误 error = 4002 读二磁道错误 error = 4003 读卡号错误
     ***********************************************************************************/
    public void getTrackDataPlain(GetTrackDataPlainListener listener) {
        // Answers from cardInfos when it holds track 2; otherwise a worker reads the card with
        // getCardNumber, as getPANPlain does, but posts 1072 so that getTrackInfoTLV parses the
        // reply and errors go to this listener. A null listener is only logged.
        DCCharUtils.showLogD(TAG, "enter getTrackDataPlain ......");

        if (listener == null) {
            DCCharUtils.showLogE(TAG, "listener == null");
        } else {
            mGetTrackDataPlainListener = listener;
            if (!mBlueManager.isConnected()) {
                mGetTrackDataPlainListener.onError(
                        1002, "设备没有连接");
            } else {
                if (isTransfering) {
                    mGetTrackDataPlainListener
                            .onError(
                                    1005,
                                    "设备正在通信中");
                } else {
                    // The cache test looks at track 2 only. Case 1026 nulls the tracks after an IC
                    // transaction, so a call after a successful startPBOC goes to the device.
                    if (this.cardInfos != null
                            && this.cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK2) != null) {
                        String track1 = this.cardInfos
                                .get(DCSWIPER_RETURN_MAP_KEY_TRACK1);
                        String track2 = this.cardInfos
                                .get(DCSWIPER_RETURN_MAP_KEY_TRACK2);
                        String track3 = this.cardInfos
                                .get(DCSWIPER_RETURN_MAP_KEY_TRACK3);
                        mGetTrackDataPlainListener.onGetTrackDataPlainListener(
                                track1, track2, track3);
                        // Nulling the tracks after reporting leaves CARDNUMBER in place, so a
                        // following getPANPlain can still answer from the cache.
                        this.cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK1,
                                null);
                        this.cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK2,
                                null);
                        this.cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK3,
                                null);
                        DCCharUtils.showLogD(TAG,
                                "enter getTrackDataPlain, read cardInfos buffer. Now return.");
                    } else {
                        isTransfering = true;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                DCCharUtils
                                        .showLogD(TAG,
                                                "enter getTrackDataPlain, mBlueManager.getCardNumber().");
                                resMap = mBlueManager.getCardNumber();
                                mHandler.sendEmptyMessage(1072);
                            }
                        }).start();
                    }

                }
            }
        }
    }

    /***********************************************************************************
     * 函数：startPBOC 功能：开始IC卡交易 参数：startPBOCParam - 交易参数 emvProcessListener -IC流程处理回调
     * listener - PBOC开启回调
     ***********************************************************************************/
    public void startPBOC(StartPBOCParam startPBOCParam,
                          EMVProcessListener emvProcessListener,
                          PBOCStartListener listener) {
        // Both listeners are stored before any check, and the not-connected and busy errors go to
        // emvProcessListener. Checks then run in order: a null parameter is only logged;
        // authorizedAmount must equal the amount given to waitingCard and be 12 characters long,
        // and transactionType must be 0x02 or 0x04, each failure giving 1001 on the start
        // listener. Example: waitingCard with "100", then startPBOC with "100", passes the match
        // but fails the length check.
        DCCharUtils.showLogD(TAG, "enter startPBOC ......");
        mEMVProcessListener = emvProcessListener;
        mPBOCStartListener = listener;
        if (!mBlueManager.isConnected()) {
            mEMVProcessListener.onError(
                    1002, "设备没有连接");
        } else {
            if (isTransfering) {
                mEMVProcessListener.onError(
                        1005, "设备正在通信中");
            } else {
                if (startPBOCParam == null) {
                    DCCharUtils.showLogE(TAG, "startPBOCParam is null");
                } else if (!TextUtils.equals(mAmount, startPBOCParam.authorizedAmount)) {
                    DCCharUtils
                            .showLogE(TAG,
                                    "mAmount != startPBOCParam.authorizedAmount");
                    mPBOCStartListener
                            .onError(1001,
                                    "两次金额输入不一致");
                } else if (startPBOCParam.authorizedAmount.length() != 12) {
                    DCCharUtils
                            .showLogE(TAG,
                                    "startPBOCParam.authorizedAmount.length() != 12");
                    mPBOCStartListener
                            .onError(1001,
                                    "金额长度不正确");
                } else if (startPBOCParam.transactionType.byteValue() != 0x02
                        && startPBOCParam.transactionType.byteValue() != 0x04) {
                    DCCharUtils
                            .showLogE(TAG,
                                    "mAmount != startPBOCParam.authorizedAmount");
                    DCCharUtils.showLogE(TAG,
                            "startPBOCParam.transactionType::"
                                    + startPBOCParam.transactionType);
                    mPBOCStartListener
                            .onError(1001,
                                    "交易类型设置不正确");
                }
                else {
                    // Forces IC mode so a following getEncPinblock uses typeOfInput 0x00. The
                    // worker's dealPBOCStandTrans reply is posted as 1026, whose case parses it
                    // with dealPBOCTransTLV and calls onEMVProcessSucc and then
                    // onPBOCStartSuccess.
                    mCardType = 0x02;

                    mTransType = startPBOCParam.transactionType.byteValue();
                    isTransfering = true;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            DCCharUtils.showLogD(TAG,
                                    "dealPBOCStandTrans before..."
                                            + String.valueOf(mTransType));
                            resMap = mBlueManager.dealPBOCStandTrans(mTransType,
                                    mAmount);

                            mHandler.sendEmptyMessage(1026);

                        }
                    }).start();
                }
            }
        }
    }

    /***********************************************************************************
     * 函数：onlineDataProcess 功能：IC卡联机数据处理 参数：onlineData - 联机数据
     * listener - 处理结果回调接口
     ***********************************************************************************/
    public void onlineDataProcess(PBOCOnlineData onlineData,
                                  PBOCOnlineDataProcessListener listener) {
        // Second stage of an IC transaction: the authorization response code and online data are
        // handed to dealPBOCStandTrans_Two on a worker, and case 1028 reports the card's answer
        // through dealPBOCTransTwoTLV. The not-connected and busy errors go to this listener.
        DCCharUtils.showLogD(TAG, "enter onlineDataProcess ......");
        mPBOCOnlineDataProcessListener = listener;
        if (!mBlueManager.isConnected()) {
            mPBOCOnlineDataProcessListener.onError(
                    1002, "设备没有连接");
        } else {
            if (isTransfering) {
                mPBOCOnlineDataProcessListener.onError(
                        1005, "设备正在通信中");
            } else {
                pbocResult = onlineData.authRespCode;
                pbocData = onlineData.onlineData;
                isTransfering = true;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        resMap = mBlueManager.dealPBOCStandTrans_Two(
                                pbocResult, pbocData);
                        mHandler.sendEmptyMessage(1028);
                    }
                }).start();
            }
        }
    }

    public void PBOCStop(PBOCStopListener listener) {
    }

    /***********************************************************************************
     * 函数：cancleTrade 功能：取消当前交易 参数：无
     ***********************************************************************************/
    public void cancleTrade() {
        // Clears the busy flag at once so a new operation may start, then posts 1024, whose case
        // sends the cancel on its own thread. The interrupted worker still posts its message when
        // its device call returns; for a card wait, a reply with status "0006" then reaches the
        // listener as error 3008.
        isTransfering = false;
        cancleTrade_onlySend();
    }

    /**
     * 处理等待刷卡的结果
     *
     * @param tMap
     */
    private void dealOpenDevice(Map<String, String> tMap) {
        // Called only from case 1014 with resMap, so the null test on the field and the lookups on
        // tMap refer to the same map. Status "0001" gives 1006, "0002" gives 1007, "0006" gives
        // 3008; any other status is treated as a card being presented.
        DCCharUtils.showLogD(TAG, "dealOpenDevice...20160623_1538");
        String v1 = null;

        if (resMap == null) {
            DCCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
            mWaitingCardListener.onError(
                    1006, "返回数据为空");
        } else {
            // 解析数据
            String state = tMap.get("0000");
            if ("0001".equals(state)) {
                DCCharUtils.showLogE(TAG, "TRADE_VALUE_EXCEPTION_ERROR");

                mWaitingCardListener.onError(
                        1006, "返回数据为空");
            } else if ("0002".equals(state)) {
                DCCharUtils.showLogE(TAG, "TRADE_VALUE_EXCEPTION_OUTTIME");

                mWaitingCardListener.onError(
                        1007, "通讯超时");
            } else {
                if ("0006".equals(state)) {
                    // 应用主动取消交易
                    DCCharUtils.showLogE(TAG,
                            "TRADE_VALUE_CANCLETRADE_FROM_APP");
                    mWaitingCardListener.onError(
                            3008, "交易取消");
                } else {
                    DCCharUtils.showLogD(TAG, "state = TRADE_VALUE_SUCCESS");
                    { // 正常流程的处理
                        // 卡类型
                        DCCharUtils.showLogD(TAG, "isCancleTrade != true");
                        // A missing tag "01" is only logged, and the waiting-card listener is not
                        // called at all.
                        v1 = tMap.get("01");// 卡类与刷卡方式区分
                        DCCharUtils.showLogD(TAG, "tMap.get(01)->" + tMap.get("01"));
                        if (v1 != null) {
                            // The first character of tag "01" is compared as a raw character code,
                            // so 0x02 means the character with value 2, not the text "02": a value
                            // "02" starts with '0' (0x30) and is reported as error 1.
                            if (v1.charAt(0) == 0x02) {

                                // ic卡
                                if (!isTransfering) {
                                    // Case 1014 clears isTransfering just before calling
                                    // dealOpenDevice, so this branch is normally taken; if the
                                    // flag has been set again in between, the card is only logged.
                                    DCCharUtils
                                            .showLogD(TAG,
                                                    "ic卡：v1.charAt(0) == 0x02");
                                    mCardType = 0x01;
                                    mWaitingCardListener
                                            .onWaitingCardSucc(CardType.IC_CARD);
                                } else {
                                    DCCharUtils.showLogE(TAG,
                                            "isTransfering :(..");
                                }
                            } else if (v1.charAt(0) == 0x01) {
                                // 磁条卡
                                if (!isTransfering) {
                                    mCardType = 0x02;
                                    DCCharUtils
                                            .showLogD(
                                                    TAG,
                                                    "磁条卡：v1.charAt(0) == 0x01");
                                    mWaitingCardListener
                                            .onWaitingCardSucc(CardType.MAGNETIC_CARD);
                                } else {
                                    DCCharUtils.showLogE(TAG,
                                            "isTransfering :(..");
                                }
                            } else {
                                DCCharUtils.showLogD(TAG,
                                        "tMap.get(01)->" + tMap.get("01"));
                                mWaitingCardListener
                                        .onError(
                                                1,
                                                "等待刷卡失败");
                            }
                        } else {
                            DCCharUtils.showLogE(TAG, "tMap.get(1) failed");
                        }
                    }

                }
            }
        }
    }

    /**
     * Keys of the card map built by getTrackInfoTLV, getUPCardNumberTLV and dealPBOCTransTLV and
     * kept in cardInfos; getPANPlain, getTrackDataPlain and the Handler cases read them back.
     */
    public static final String DCSWIPER_RETURN_MAP_KEY_RANDOM = "RANDOM";
    public static final String DCSWIPER_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER";
    public static final String DCSWIPER_RETURN_MAP_KEY_EXPIRED = "EXPIRED";
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1LENGTH = "TRACK1LENGTH";
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH = "TRACK2LENGTH";
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH";
    public static final String DCSWIPER_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN";
    public static final String DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG";

    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1 = "TRACK1";
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2 = "TRACK2";
    public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3 = "TRACK3";
    public static final String DCSWIPER_RETURN_MAP_KEY_KSN = "KSN";
    public static final String DCSWIPER_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN";
    public static final String DCSWIPER_RETURN_MAP_KEY_CRDSQN = "CRDSQN";
    public static final String DCSWIPER_RETURN_MAP_KEY_ICDATA = "ICDATA";

    /**
     * 处理获取磁道信息的TLV数据
     *
     * @param tMap
     */
    private Map<String, String> getTrackInfoTLV(Map<String, String> tMap) {
        // Parses a magnetic-card reply for getTrackDataPlain, reporting failures to its listener
        // and returning null, which case 1072 stores into cardInfos so the next call reads the
        // device again. Status "0001", "0002", "0003" and "0005" give 1006, 1007, 4001 and 2005;
        // tag "01" must be absent or "00", and tags "04" and "06" are required, else 4003.
        Map<String, String> upcardinfo = new HashMap<String, String>();
        String v1 = null, v4 = null, v5 = null, v6 = null, v8 = null, v9 = null, v10 = null, v11 = null;
        DCCharUtils.showLogD(TAG, "getTrackInfoTLV...");

        String state = tMap.get("0000");
        if ("0001".equals(state)) {
            mGetTrackDataPlainListener.onError(
                    1006, "返回数据为空");
            upcardinfo = null;
        } else if ("0002".equals(state)) {
            mGetTrackDataPlainListener.onError(
                    1007, "通讯超时");
            upcardinfo = null;
        } else if ("0003"
                .equals(state)) {
            mGetTrackDataPlainListener.onError(
                    4001, "磁条卡操作错误");
            upcardinfo = null;
        } else if ("0005".equals(state)) {
            mGetTrackDataPlainListener.onError(
                    2005,
                    "复合卡，请插入IC卡");
            upcardinfo = null;
        } else {
            v1 = tMap.get("01");
            DCCharUtils.showLogE(TAG, "getTrackInfoTLV. v1 = " + v1);
            if (v1 == null || "00".equals(v1)) {

                // >>>TAG04(RANDOMNUMBER)
                v4 = tMap.get("04");

                if (v4 != null) {
                    upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, v4);
                    // >>>TAG05(CARDNUMBER)
                    v5 = tMap.get("05");
                    if (v5 != null) {
                        // replaceAll removes every 'F', not only trailing padding:
                        // "1234567890123456F" becomes "1234567890123456", and an 'F' inside the
                        // value is dropped too. A missing tag "05" is not an error here, so a map
                        // can succeed without CARDNUMBER, and getPANPlain then falls back to the
                        // device.
                        mCardNumber = v5.replaceAll("F", "");
                        if (mCardNumber == null) {
                            // 没有卡号
                            mGetTrackDataPlainListener.onError(
                                    4003,
                                    "读卡号错误");
                            return null;
                        } else {
                            upcardinfo
                                    .put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER,
                                            mCardNumber);
                        }
                    }
                    // >>>TAG06(卡有效期)
                    v6 = tMap.get("06");
                    if (v6 != null) {

                        upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, v6);

                        // >>>TAG08(二磁道状态)
                        v8 = tMap.get("08");
                        // A track-2 status of "00" or "FF" rejects the read with 4002; any other
                        // value, or none, lets the track data be taken.
                        if (v8 != null && ("00".equals(v8) || "FF".equals(v8))) {
                            mGetTrackDataPlainListener.onError(
                                    4002,
                                    "读卡二磁道错误");
                            upcardinfo = null;
                        } else {
                            // 三磁道状态，不影响结果
                            v9 = tMap.get("09");
                            if (v9 != null && !"00".equals(v9)) {
                                "FF".equals(v9);
                            }

                            //读取第2道
                            v10 = tMap.get("0A");
                            // Each track and its length are stored only when non-empty; example: a
                            // 37-character tag "0A" gives TRACK2LENGTH "37".
                            if (v10 != null && v10.length() > 0) {
                                upcardinfo
                                        .put(DCSWIPER_RETURN_MAP_KEY_TRACK2, v10);
                                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH,
                                        String.valueOf(v10.length()));
                            }

                            //读取第3道
                            v11 = tMap.get("0B");
                            if (v11 != null && v11.length() > 0) {
                                upcardinfo
                                        .put(DCSWIPER_RETURN_MAP_KEY_TRACK3, v11);
                                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH,
                                        String.valueOf(v11.length()));
                            }

                            // Each successful magnetic read is marked as needing a PIN and as not
                            // being an IC card.
                            upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");
                            upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "00");
                        }
                    } else {
                        mGetTrackDataPlainListener
                                .onError(
                                        4003,
                                        "读卡号错误");
                        upcardinfo = null;
                    }
                } else {
                    if (mGetTrackDataPlainListener != null) {
                        mGetTrackDataPlainListener.onError(
                                4003,
                                "读卡号错误");
                    } else {
                        DCCharUtils.showLogE(TAG,
                                "mGetTrackDataPlainListener is null");
                    }
                    upcardinfo = null;
                }
            } else {
                if (mGetTrackDataPlainListener != null) {
                    DCCharUtils.showLogE(TAG, "00.equals(v1)");
                    mGetTrackDataPlainListener.onError(
                            4003, "读卡号错误");
                } else {
                    DCCharUtils.showLogE(TAG,
                            "mGetTrackDataPlainListener is null");
                }
                upcardinfo = null;
            }
        }

        return upcardinfo;
    }



    /**
     * 处理获取卡号和刷卡结束指令
     *
     * @param tMap
     */
    private Map<String, String> getUPCardNumberTLV(Map<String, String> tMap) {
        // Same parsing rules as getTrackInfoTLV, but every error goes to the PAN listener. Case
        // 1022 stores the result in cardInfos, so track data parsed here can later serve
        // getTrackDataPlain from the cache.
        Map<String, String> upcardinfo = new HashMap<String, String>();
        String v1 = null, v4 = null, v5 = null, v6 = null, v8 = null, v9 = null, v10 = null, v11 = null;
        DCCharUtils.showLogD(TAG, "getUPCardNumberTLV...");

        String state = tMap.get("0000");
        if ("0001".equals(state)) {
            mGetPANListener.onError(1006, "返回数据为空");
            upcardinfo = null;
        } else if ("0002".equals(state)) {
            mGetPANListener.onError(1007, "通讯超时");
            upcardinfo = null;
        } else if ("0003"
                .equals(state)) {
            mGetPANListener.onError(4001, "磁条卡操作错误");
            upcardinfo = null;
        } else if ("0005".equals(state)) {
            mGetPANListener.onError(2005, "复合卡，请插入IC卡");
            upcardinfo = null;
        } else {
            v1 = tMap.get("01");
            DCCharUtils.showLogE(TAG, "getUPCardNumberTLV. v1 = " + v1);
            if (v1 == null || "00".equals(v1)) {

                // >>>TAG04(RANDOMNUMBER)
                v4 = tMap.get("04");

                if (v4 != null) {
                    upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, v4);
                    // >>>TAG05(CARDNUMBER)
                    v5 = tMap.get("05");
                    if (v5 != null) {
                        mCardNumber = v5.replaceAll("F", "");
                        if (mCardNumber == null) {
                            // 没有卡号
                            mGetPANListener
                                    .onError(4003, "读卡号错误");
                            return null;
                        } else {
                            upcardinfo
                                    .put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER,
                                            mCardNumber);
                        }
                    }
                    // >>>TAG06(卡有效期)
                    v6 = tMap.get("06");
                    if (v6 != null) {

                        upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, v6);

                        // >>>TAG08(二磁道状态)
                        v8 = tMap.get("08");
                        if (v8 != null && ("00".equals(v8) || "FF".equals(v8))) {
                            mGetPANListener
                                    .onError(4002, "读卡二磁道错误");
                            upcardinfo = null;
                        } else {
                            // 三磁道状态，不影响结果
                            v9 = tMap.get("09");
                            if (v9 != null && !"00".equals(v9)) {
                                "FF".equals(v9);
                            }

                            //读取第2道
                            v10 = tMap.get("0A");
                            if (v10 != null && v10.length() > 0) {
                                upcardinfo
                                        .put(DCSWIPER_RETURN_MAP_KEY_TRACK2, v10);
                                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH,
                                        String.valueOf(v10.length()));
                            }

                            //读取第3道
                            v11 = tMap.get("0B");
                            if (v11 != null && v11.length() > 0) {
                                upcardinfo
                                        .put(DCSWIPER_RETURN_MAP_KEY_TRACK3, v11);
                                upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH,
                                        String.valueOf(v11.length()));
                            }

                            upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");
                            upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "00");
                        }
                    } else {
                        mGetPANListener
                                .onError(4003, "读卡号错误");
                        upcardinfo = null;
                    }
                } else {
                    if (mGetPANListener != null) {
                        mGetPANListener
                                .onError(4003, "读卡号错误");
                    } else {
                        DCCharUtils.showLogE(TAG, "mGetPANListener is null");
                    }
                    upcardinfo = null;
                }
            } else {
                if (mGetPANListener != null) {
                    DCCharUtils.showLogE(TAG, "00.equals(v1)");
                    mGetPANListener.onError(4003, "读卡号错误");
                } else {
                    DCCharUtils.showLogE(TAG, "mGetPANListener is null");
                }
                upcardinfo = null;
            }
        }

        return upcardinfo;
    }

    /**
     * 处理计算Mac的结果
     *
     * @param tMap
     */
    private void dealMacTLV(Map<String, String> tMap) {
        // Reply of calcMac: tag "01" holds the MAC as hex, converted to bytes with
        // DCCharUtils.hexString2ByteArray; status "0001" and "0002" become 1006 and 1007.
        DCCharUtils.showLogD(TAG, "dealMacTLV...");

        String state = tMap.get("0000");
        if ("0001".equals(state)) {
            mCalcMacListener.onError(1006,
                    "返回数据为空");
        } else if ("0002".equals(state)) {
            mCalcMacListener.onError(1007,
                    "通讯超时");
        } else {
            // Mac
            String strMac = tMap.get("01");
            byte[] bysMac = DCCharUtils.hexString2ByteArray(strMac);
            mCalcMacListener.onCalcMacSucc(bysMac);
        }
    }

    /**
     * 处理获取加密密码块的结果
     *
     * @param tMap
     */
    private void dealPinBlock(Map<String, String> tMap) {

        // Same status handling as dealMacTLV; tag "01" carries the encrypted PIN block in hex,
        // converted to bytes before it is reported.
        DCCharUtils.showLogD(TAG, "dealPinBlock...");

        // 参数
        String v1 = "";

        String state = tMap.get("0000");
        if ("0001".equals(state)) {
            mGetEncPinblockListener
                    .onError(1006,
                            "返回数据为空");
        } else if ("0002".equals(state)) {
            mGetEncPinblockListener
                    .onError(1007, "通讯超时");
        } else {
            {
                v1 = tMap.get("01");

                byte[] bysPin = DCCharUtils.hexString2ByteArray(v1);

                mGetEncPinblockListener.GetEncPinbockSucc(bysPin);
            }
        }
    }

    /**
     * 处理IC卡交易结果
     *
     * @param tMap
     */
    private Map<String, String> dealPBOCTransTLV(Map<String, String> tMap) {
        // Parses the first IC-transaction reply for case 1026, reporting failures to the EMV
        // listener and returning null. Status "0001", "0002" and "0003" give 1006, 1007 and 4001;
        // tag 57 is required, else 4002.
        DCCharUtils.showLogD(TAG, "dealPBOCTransTLV...");
        // 参数
        Map<String, String> iccardinfo = new HashMap<String, String>();
        String v_57 = null;// 57域，二磁道内容
        String v_DF75 = null;// 交易处理结果
        String v_5A = null;// 卡号
        String v_5F34 = null;// 主账号序列号
        String v_5F34_National = "00";// 主账号序列号缺省值
        String v_5F24 = null;// 卡有效期
        String v_5F24_National = "00";// 卡有效期缺省值

        String mCardNo = null;

        String state = tMap.get("0000");
        if ("0001".equals(state)) {
            // 未知错误
            mEMVProcessListener.onError(
                    1006, "返回数据为空");
            iccardinfo = null;
        } else if ("0002".equals(state)) {
            // 超时
            mEMVProcessListener.onError(
                    1007, "通讯超时");
            iccardinfo = null;
        }
        else if ("0003".equals(state)) {
            mEMVProcessListener.onError(
                    4001, "卡操作错误");
            iccardinfo = null;
        } else {
            // 回执的参数
            v_57 = tMap.get("57");

            if (v_57 != null) {
                String track2Info = v_57;
                iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH,
                        String.valueOf(track2Info.length()));
                iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, track2Info);

                v_5A = tMap.get("5A");
                if (v_5A != null) {
                    // An all-'F' value such as "FFFF" leaves an empty string and is rejected with
                    // 4003; a missing tag 5A just leaves CARDNUMBER out of the map.
                    mCardNo = v_5A.replaceAll("F", "");
                    mCardNumber = mCardNo;
                    if (mCardNo == null || "".equals(mCardNo)) { // 没有卡号
                        mEMVProcessListener.onError(
                                4003,
                                "读卡号错误");
                        return null;
                    } else {
                        iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER,
                                mCardNo);
                    }
                }

                v_5F34 = tMap.get("5F34");
                // A missing or empty sequence number or expiry falls back to "00", so both entries
                // are set whenever tag 57 is present.
                if (v_5F34 == null || "".equals(v_5F34)) {
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN,
                            v_5F34_National);
                } else {
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, v_5F34);
                }

                v_5F24 = tMap.get("5F24");
                if (v_5F24 == null || "".equals(v_5F24)) {
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED,
                            v_5F24_National);
                } else {
                    iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, v_5F24);
                }

                v_DF75 = tMap.get("DF75");
                // DF75 selects the outcome: "09" keeps tag 55 as received with NEEDPIN "01"; "03"
                // converts tag 55 from hex through DCCharUtils with NEEDPIN "00"; "02", "05" and
                // any other value end the transaction with 3002, 30031 and 3004. Without DF75 the
                // map is returned with no IC data and no PIN flag.
                if (v_DF75 != null) {
                    if ("09".equals(v_DF75)) {
                        // 55域数据原样返回
                        String region_55_Str = tMap.get("55");
                        DCCharUtils.showLogD(TAG, "region_55_Str::"
                                + region_55_Str);
                        iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICDATA,
                                region_55_Str);
                        iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");
                    } else if ("03".equals(v_DF75)) {
                        // 55域数据转换后返回
                        String region_55_Str = tMap.get("55");
                        DCCharUtils.showLogD(TAG, "region_55_Str::"
                                + region_55_Str);
                        String region_55_Str1 = new String(DCCharUtils
                                .ByteToCharArray(DCCharUtils
                                        .hexString2ByteArray(region_55_Str)));
                        iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICDATA,
                                region_55_Str1);
                        iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "00");
                    } else if ("02".equals(v_DF75)) {
                        // 拒绝
                        mEMVProcessListener.onError(
                                3002,
                                "交易决绝");
                        iccardinfo = null;
                    } else if ("05".equals(v_DF75)) {
                        // 服务不允许
                        mEMVProcessListener.onError(
                                30031,
                                "服务不允许");
                        iccardinfo = null;
                    } else {
                        // 其他结果
                        mEMVProcessListener.onError(
                                3004, "交易异常");
                        iccardinfo = null;
                    }
                }
            } else {
                mEMVProcessListener.onError(
                        4002, "读二磁道错误");
                iccardinfo = null;
            }
        }

        return iccardinfo;
    }

    /**
     * 处理IC卡联机交易结果_第二段
     *
     * @param tMap
     */
    private void dealPBOCTransTwoTLV(Map<String, String> tMap) {
        // Second-stage reply: on success the "cardReturn" entry is passed on as the IC card data;
        // status "0001" and "0002" become 1006 and 1007.
        DCCharUtils.showLogD(TAG, "dealPBOCTransTwoTLV...");

        String state = tMap.get("0000");
        if ("0001".equals(state)) {
            // 未知错误
            mPBOCOnlineDataProcessListener.onError(
                    1006, "返回数据为空");
        } else if ("0002".equals(state)) {
            // 超时
            mPBOCOnlineDataProcessListener.onError(
                    1007, "通讯超时");
        } else {
            OnlineDataProcessResult processResult = new OnlineDataProcessResult();
            processResult.setICCardData(tMap.get("cardReturn"));
            mPBOCOnlineDataProcessListener
                    .onPBOCOnlineDataProcess(processResult);
        }
    }

    /***********************************************************************************
     * 函数：结束当前刷卡流程
     ***********************************************************************************/
    private void cancleTrade_onlySend() {
        // Only posts 1024, so it returns at once; case 1024 starts the thread that calls
        // cancleTrans_onlySend.
        mHandler.sendEmptyMessage(1024);
    }

    /***********************************************************************************
     * 函数：结束刷卡设备流程
     ***********************************************************************************/
    private void cancleSwipe() {
        // Used by closeDevice; unlike cancleTrade it leaves isTransfering alone here, though case
        // 1024 clears it when handled.
        DCCharUtils.showLogD(TAG, "enter cancleSwipe...");
        cancleTrade_onlySend();
    }

    /**
     * This Handler is bound to the Looper of the thread that builds the controller, so the
     * constructor must run on a thread with a Looper. Every listener callback in the switch runs
     * on that thread, while device I/O runs on worker threads. A worker's result that arrives
     * after a disconnect (message 1004) finds its listener cleared by mClearMemory and is dropped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001: // 连接成功
                    mOpenDeviceListenerOpenSucc();
                    isTransfering = false;
                    break;
                case 1002: // 连接失败
                    isTransfering = false;
                    mOpenDeviceListener.onError(1003, new String("设备连接失败"));
                    break;
                case 1003: // 设备没有连接
                    isTransfering = false;
                    mOpenDeviceListener.onError(1002, new String("设备没有连接"));
                    break;
                // closeSucc must run before mClearMemory, which nulls the close listener along
                // with every other listener and the cached card data.
                case 1004: // 断开连接
                    isTransfering = false;
                    DCCharUtils.showLogD(TAG, "DcConstant.STATE_DISCONNECTED");
                    if (mCloseDeviceListener != null) {
                        mCloseDeviceListener.closeSucc();
                    }
                    mClearMemory();
                    break;
                case 1014: // 发起刷卡
                    isTransfering = false;
                    if (mWaitingCardListener == null) {
                        break;
                    }
                    dealOpenDevice(resMap);
                    break;
                case 1021: //刷卡
                    isTransfering = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            resMap = mBlueManager.getCardNumber();
                            mHandler.sendEmptyMessage(1022);
                        }
                    }).start();
                    break;
                case 1022: // 获取卡号
                    isTransfering = false;
                    if (mGetPANListener == null) {
                        break;
                    }
                    // The parsed map replaces cardInfos even when it is null; on success the
                    // number is handed out and then nulled, while the tracks stay for
                    // getTrackDataPlain.
                    cardInfos = getUPCardNumberTLV(resMap);
                    if (cardInfos != null) {
                        mCardType = 0x01;
                        String number = cardInfos.get(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER);
                        mGetPANListener.onGetPANSucc(number);
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, null);
                    }
                    break;
                case 1024: // 取消交易
                    isTransfering = false;
                    // The cancel is sent on its own thread so the Handler's thread is not held
                    // while BlueManager runs it.
                    mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mBlueManager.cancleTrans_onlySend();
                        }
                    });
                    mThread.start();
                    break;
                case 1026: // IC卡交易结果
                    isTransfering = false;
                    if (mEMVProcessListener == null) {
                        break;
                    }
                    // On success the map is marked as an IC card, the EMV listener gets track 2,
                    // expiry and sequence number, and the start listener gets the tag 55 data as
                    // bytes, in that order. Card number and tracks are then nulled so getPANPlain
                    // and getTrackDataPlain read the device again, while ICDATA and the other
                    // entries stay.
                    cardInfos = dealPBOCTransTLV(resMap);
                    if (cardInfos != null) {
                        mCardType = 0x02;
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "01");
                        MPosEMVProcessResult processResult = new MPosEMVProcessResult();
                        processResult.setTrack2(cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK2));
                        processResult.setExpireData(cardInfos.get(DCSWIPER_RETURN_MAP_KEY_EXPIRED));
                        processResult.setPanSerial(cardInfos.get(DCSWIPER_RETURN_MAP_KEY_CRDSQN));
                        mEMVProcessListener.onEMVProcessSucc(processResult);
                        String icData = cardInfos.get(DCSWIPER_RETURN_MAP_KEY_ICDATA);
                        byte[] iccCardData = DCCharUtils.hexString2ByteArray(icData);
                        StartPBOCResult startPBOCResult = new StartPBOCResult();
                        startPBOCResult.setICCardData(iccCardData);
                        mPBOCStartListener.onPBOCStartSuccess(startPBOCResult);

                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, null);
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK1, null);
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, null);
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, null);
                    }
                    break;
                case 1028: // IC卡联机处理结果
                    isTransfering = false;
                    if (mPBOCOnlineDataProcessListener == null) {
                        break;
                    }
                    dealPBOCTransTwoTLV(resMap);
                    break;
                case 1044:
                    isTransfering = false;
                    if (mGetEncPinblockListener == null) {
                        break;
                    }
                    dealPinBlock(resMap);
                    break;
                case 1050:
                    isTransfering = false;
                    if (mCalcMacListener == null) {
                        break;
                    }
                    dealMacTLV(resMap);
                    break;
                case 1063: // 搜索到设备
                    DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_SUCCESS");
                    // A new DeviceInfo per device, so objects already given to the search listener
                    // are not changed by later hits; the identifier is the Bluetooth address that
                    // openDevice passes to startConnect.
                    mDeviceInfo = new DeviceInfo();
                    mDeviceInfo.setDevChannel("BLUETOOTH");
                    mDeviceInfo.setIdentifier(mDcDevice.getAddress());
                    mDeviceInfo.setName(mDcDevice.getDeviceName());
                    if (mDeviceSearchListener != null) {
                        mDeviceSearchListener.discoverOneDevice(mDeviceInfo);
                    } else {
                        DCCharUtils.showLogE(TAG, "mDeviceSearchListener == null");
                    }
                    break;
                case 1064: // 搜索结束
                    DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_OVER");
                    if (mDeviceSearchListener != null) {
                        mDeviceSearchListener.discoverComplete();
                    }
                    break;
                // Key-load results: 1065 and 1066 for the PIN key, 1067 and 1068 for the MAC key,
                // 1069 and 1070 for the master key; each clears the busy flag even when its
                // listener is gone.
                case 1065:
                    isTransfering = false;
                    if (mLoadPinKeyListener == null) {
                        break;
                    }
                    mLoadPinKeyListener.onLoadPinKeySucc();
                    break;
                case 1066:
                    isTransfering = false;
                    if (mLoadPinKeyListener == null) {
                        break;
                    }
                    mLoadPinKeyListener.onError(2008, new String("导入PinKey失败"));
                    break;
                case 1067:
                    isTransfering = false;
                    if (mLoadMacKeyListener == null) {
                        break;
                    }
                    mLoadMacKeyListener.onLoadMacKeySucc();
                    break;
                case 1068:
                    isTransfering = false;
                    if (mLoadMacKeyListener == null) {
                        break;
                    }
                    mLoadMacKeyListener.onError(2008, new String("导入MacKey失败"));
                    break;
                case 1069:
                    isTransfering = false;
                    if (mLoadMasterKeyListener == null) {
                        break;
                    }
                    mLoadMasterKeyListener.onLoadMasterKeySucc();
                    break;
                case 1070:
                    isTransfering = false;
                    if (mLoadMasterKeyListener == null) {
                        break;
                    }
                    mLoadMasterKeyListener.onError(2008, new String("导入MainKey失败"));
                    break;
                case 1072: // 获取磁道信息
                    isTransfering = false;
                    if (mGetTrackDataPlainListener == null) {
                        break;
                    }
                    // Same caching as case 1022 but through getTrackInfoTLV; after reporting, the
                    // tracks are nulled while CARDNUMBER stays for getPANPlain.
                    cardInfos = getTrackInfoTLV(resMap);
                    if (cardInfos != null) {
                        mCardType = 0x01;
                        DCCharUtils.showLogD(TAG, "before->mGetTrackDataPlainListener.onGetTrackDataPlainListener");
                        mGetTrackDataPlainListener.onGetTrackDataPlainListener(
                                cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK1),
                                cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK2),
                                cardInfos.get(DCSWIPER_RETURN_MAP_KEY_TRACK3));
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK1, null);
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, null);
                        cardInfos.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, null);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void mOpenDeviceListenerOpenSucc() {
        mOpenDeviceListener.openSucc();
    }

    /**
     * 清除所有监听和缓存数据
     */
    private void mClearMemory() {
        // Resets the static listeners, which affects every instance, plus this instance's cached
        // data and busy flag. mCardType, mTransType, mSwiperTimeOut, typeOfInput and mDcDevice are
        // kept, so after reconnecting getEncPinblock still sees the card mode from before the
        // disconnect unless waitingCard or startPBOC sets it again.
        mDeviceSearchListener = null;
        mDeviceInfo = null;
        mOpenDeviceListener = null;
        mCloseDeviceListener = null;
        mGetDeviceElectricityListener = null;
        mGetDeviceInfoListener = null;
        mGetUserDataListener = null;
        mSetUserDataListener = null;
        mWaitingCardListener = null;
        mGetPANListener = null;
        mGetEncPinblockListener = null;
        mGetTrackDataPlainListener = null;
        mEMVProcessListener = null;
        mPBOCStartListener = null;
        mPBOCOnlineDataProcessListener = null;
        mCalcMacListener = null;
        mLoadMasterKeyListener = null;
        mLoadPinKeyListener = null;
        mLoadMacKeyListener = null;
        resMap = null; // 接收刷卡器返回的数据
        cardInfos = null;
        isTransfering = false;
        mAmount = null;
        mCardNumber = null;
        pbocResult = null;
        pbocData = null;
        mMacSourceData = null; // 计算mac原始数据
        mKeyData = null;
        mThread = null;
    }
}
