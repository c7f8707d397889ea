/*
 * Wraps one shared BasicReader and gives an app the card reader's operations: device search and
 * connection, display, key and EMV parameter loading, magnetic and IC card reads, PIN entry, MAC
 * calculation and firmware update. Most methods fill a parameter object with fixed values and
 * forward it, with the caller's listener, to the matching BasicReader call, so results arrive
 * later through callbacks. The PBOC methods instead chain several reader calls through nested
 * listeners, starting each step only from the previous step's success callback and sending any
 * step's error to one caller listener. The two-argument startPBOC stops after application
 * selection and continuePBOC carries that trade through cardholder verification, while the
 * three-argument startPBOC runs the full start-to-verification chain in one call.
 * onlineDataProcess then completes the trade with the host's reply, and instances come only from
 * getInstance, which keeps one per process.
 */
package com.landicorp.android.mpos.reader;

import android.content.Context;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.android.mpos.reader.util.MposLibUtils;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.CardHolderValidationStep;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.EncryptPinData;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 封装便携刷卡器的基本工作指令，如搜索设备、打开设备、读取IC卡和磁条卡数据、加载密钥和公钥等，
 * 所有底层操作均交由 BasicReader 完成。
 */
public class LandiMPOS {


    private final byte LOAD_KEY_INDEX = 0;// 加载密钥索引

    protected long mCommandId;// 命令id，用来标示每条命令

    /**
     * Set once in the constructor from BasicReader.getInstance() and initialised with the context
     * there; every operation in this class forwards to it.
     */
    protected BasicReader basicReader;// capi引用，所有底层操作均通过capi实现

    private Context mContext;// 上下文

    /**
     * The one shared instance; it is static, so the context it was built with stays referenced for
     * the life of the process, and an Activity passed here would be kept alive that long.
     */
    private static LandiMPOS mBasicSimpleReader;// 实例对象


    /**
     * 私有构造方法，初始化底层读卡器
     */
    private LandiMPOS(Context context) {
        // Stores the context, then initialises the reader with it; if BasicReader.init throws, the
        // exception reaches getInstance, which turns it into a null result.
        this.mContext = context;
        basicReader = BasicReader.getInstance();
        basicReader.init(context);
    }

    /**
     * 获取单例对象，创建失败时返回 null
     */
    public synchronized static LandiMPOS getInstance(Context applicationContext) {

        // Returns the cached instance when one exists; the method is synchronized, so two threads
        // calling at once cannot both build a reader.
        if (mBasicSimpleReader != null) {
            return mBasicSimpleReader;
        }
        // A failed construction leaves the field null, so the next call tries again instead of
        // caching the failure; callers must check the result for null.
        try {
            mBasicSimpleReader = new LandiMPOS(applicationContext);
        } catch (Exception e) {
            mBasicSimpleReader = null;
        }

        return mBasicSimpleReader;
    }

    /**
     * Starts searching device.
     *
     * @param listener              The listener object.
     * @param detectAudioDevice     是否搜索音频设备
     * @param detectBluetoothDevice 是否搜索蓝牙设备
     */
    public void startSearchDev(CommunicationManagerBase.DeviceSearchListener listener, boolean detectAudioDevice, boolean detectBluetoothDevice, long timeout) {
        // Searches audio and/or Bluetooth transports as the two flags select, for up to timeout;
        // what is found is reported through the listener.
        basicReader.startSearchDev(listener, detectAudioDevice, detectBluetoothDevice, timeout);
    }

    /**
     * Stops searching device.
     */
    public void stopSearchDev() {
        // Ends a search started by startSearchDev before its timeout runs out.
        basicReader.stopSearchDev();
    }

    /**
     * Opens a device with specified DeviceInfo.
     *
     * @param deviceInfo Resource to open
     * @param listener   listener the listener object.
     */
    public void openDevice(DeviceInfo deviceInfo,
                           BasicReaderListeners.OpenDeviceListener listener) {
        // The connection outcome arrives on the listener; breakOpenProcess can interrupt this call
        // while it has not finished, and closeDevice releases the connection.
        basicReader.openDevice(deviceInfo, listener);
    }

    /**
     * This method is used to break the current open process.
     */
    public void breakOpenProcess() {
        basicReader.breakOpenProcess();
    }

    /**
     * Closes the current opened device.
     *
     * @param listener the listener object.
     */
    public void closeDevice(BasicReaderListeners.CloseDeviceListener listener) {
        // Disconnects the open device; the outcome arrives on the listener.
        basicReader.closeDevice(listener);
    }

    /**
     * Gets the date and time of device.
     *
     * @param listener the listener object.
     */
    public void getDateTime(BasicReaderListeners.GetDateTimeListener listener) {

        basicReader.getDateTime(listener);
    }


    /**
     * 查询设备的能力状态
     *
     * @param listener
     */
    protected void getDeviceCapability(BasicReaderListeners.GetDeviceCapabilityListener listener) {
        basicReader.getDeviceCapability(listener);
    }

    /**
     * 获取当前设备电量
     *
     * @param listener
     */
    public void getDeviceElectricity(
            BasicReaderListeners.GetDeviceElectricityListener listener) {
        basicReader.getDeviceElectricity(listener);
    }

    /**
     * Gets information of device.
     */
    public void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener listener) {
        // Forwards with a fixed selector byte of 0; getUserData makes the same call with the same
        // byte to read clientSN.
        basicReader.getDeviceInfo(listener, (byte) 0);
    }

    /**
     * Checks if currently connected a device.
     */
    public boolean isConnected() {
        // Answers directly rather than through a listener, unlike most methods here.
        return basicReader.isConnected();
    }

    /**
     * 查询当前类库的版本
     *
     * @return
     */
    protected String getLibVersion() {
        // Static lookup on BasicReader, so it does not need an instance state or a connected
        // device.
        return BasicReader.getLibVersion();
    }


    /**
     * 显示文本
     *
     * @param row            显示的行
     * @param col            显示的列
     * @param text           显示的文本
     * @param isClearScreen  是否清屏
     * @param displayTimeout 显示超时时间
     * @param dislistener
     */
    public void displayLines(int row, int col, String text,
                             boolean isClearScreen, int displayTimeout,
                             BasicReaderListeners.DisplayLinesListener dislistener) {
        // Every argument passes through unchanged; the reader itself interprets row, column, clear
        // flag and timeout.
        basicReader.displayLines(row, col, text, isClearScreen,
                displayTimeout, dislistener);
    }

    /**
     * Queries Key Infomation.
     *
     * @param listener The listener object.
     */
    public void querryKeyInfo(BasicReaderListeners.QuerryKeyInfoListener listener) {
        // Asks the device which keys it holds; the answer arrives on the listener.
        basicReader.querryKeyInfo(listener);
    }


    /**
     * Loads Mac Key.
     *
     * @param masterKeyIndex The master key index.
     * @param key            The key data.
     * @param listener       The listener object.
     */
    public void loadMacKey(Byte masterKeyIndex, byte[] key,
                           BasicReaderListeners.LoadMacKeyListener listener) {
        // The four key-loading methods that build a LoadKeyParameter differ only in the reader
        // call and the key ID byte: MAC, PIN and session keys use ID 0x00, loadTrackKey uses 0x01.
        // The boxed master key index and the key bytes are passed through as given.
        LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
        loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
        loadKeyParameter.setKey(key);
        loadKeyParameter.setKeyID((byte) 0x00);
        basicReader.loadMacKey(loadKeyParameter, listener);
    }

    /**
     * Loads PIN Key.
     *
     * @param masterKeyIndex The master key index.
     * @param key            The key data.
     * @param listener       The listener object.
     */
    public void loadPinKey(Byte masterKeyIndex, byte[] key,
                           BasicReaderListeners.LoadPinKeyListener listener) {
        // Same shape as loadMacKey, also with key ID 0x00; the outcome reaches the listener.
        LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
        loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
        loadKeyParameter.setKey(key);
        loadKeyParameter.setKeyID((byte) 0x00);
        basicReader.loadPinKey(loadKeyParameter, listener);
    }

    /**
     * Loads Track Key.
     *
     * @param masterKeyIndex The master key index.
     * @param key            The key data.
     * @param listener       The listener object.
     */
    public void loadTrackKey(Byte masterKeyIndex, byte[] key,
                             BasicReaderListeners.LoadTrackKeyListener listener) {
        LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
        loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
        loadKeyParameter.setKey(key);
        // The only loader here that sets key ID 0x01; the two track-data reads below also request
        // track key index 0x01.
        loadKeyParameter.setKeyID((byte) 0x01);
        basicReader.loadTrackKey(loadKeyParameter, listener);
    }

    /**
     * Loads Session Key.
     *
     * @param masterKeyIndex The master key index.
     * @param key            The key data.
     * @param listener       The listener object.
     */
    public void loadSessionKey(Byte masterKeyIndex, byte[] key,
                               BasicReaderListeners.LoadSessionKeyListener listener) {
        LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
        loadKeyParameter.setMasterKeyIndex(masterKeyIndex);
        loadKeyParameter.setKey(key);
        // Key ID 0x00, the same as the MAC and PIN key loaders.
        loadKeyParameter.setKeyID((byte) 0x00);
        basicReader.loadSessionKey(loadKeyParameter, listener);
    }


    /**
     * Waiting for card.
     *
     * @param cardType      The card type.
     * @param money         The money.
     * @param timeoutInSecs The timeout.
     * @param listener      The listener object.
     */
    public void waitingCard(BasicReaderListeners.WaitCardType cardType, String money,
                            int timeoutInSecs, BasicReaderListeners.WaitingCardListener listener) {
        // Adds the fixed text "交易" (transaction) as the reader's fourth argument; card type,
        // amount string, timeout in seconds and listener pass through unchanged.
        basicReader.waitingCard(cardType, money, "交易", timeoutInSecs,
                listener);
    }

    /**
     * Inputs the pin.
     *
     * @param inputPinParam The input pin parameter.
     * @param listener      The listener object.
     */
    public void inputPin(InputPinParameter inputPinParam,
                         BasicReaderListeners.InputPinListener listener) {
        MPosInputPinDataIn mPosInputPinDataIn = new MPosInputPinDataIn();
        // Builds the reader's PIN request from the fixed bytes 1 and 0, the caller's timeout,
        // amount and card number. The timeout is narrowed to a byte, so a value above 127 wraps:
        // 200 arrives as -56. The amount string is converted by StringUtil.hexStringToBytes before
        // sending.
        mPosInputPinDataIn = MposLibUtils.createMPosInputPinDataIn((byte) 1, (byte) 00, (byte) (int) inputPinParam.getTimeout(), StringUtil.hexStringToBytes(inputPinParam.getAmount()),
                inputPinParam.getCardNO());
        basicReader.inputPin(mPosInputPinDataIn, listener);
    }

    /**
     * Adds aid to device.
     *
     * @param data     The aid bytes data.
     * @param listener The listener object.
     */
    public void AddAid(byte[] data, BasicReaderListeners.AddAidListener listener) {

        // A zeroed four-byte buffer goes to the parser with the raw AID bytes; only the parsed
        // MPosAID is sent to the reader, and the buffer is not read again here.
        byte[] version = new byte[4];
        MPosAID mposAid = MposLibUtils.parseAid(version, data);
        basicReader.AddAid(mposAid, listener);
    }

    /**
     * Adds a public key to device.
     *
     * @param data     The public key bytes data.
     * @param listener The listener object.
     */
    public void addPubKey(byte[] data, BasicReaderListeners.AddPubKeyListener listener) {
        MPosAddPublicKeyParameter mposAddPublicKeyParameter = new MPosAddPublicKeyParameter();
        byte[] version = new byte[4];
        // Parses the raw public key bytes with a fresh four-byte buffer, in the same way AddAid
        // parses AID bytes.
        mposAddPublicKeyParameter = MposLibUtils.parsePublicKey(version, data);

        basicReader.addPubKey(mposAddPublicKeyParameter, listener);
    }

    /**
     * Clears aids from device.
     *
     * @param listener The listener object.
     */
    public void clearAids(BasicReaderListeners.ClearAidsListener listener) {
        // Removes the AIDs stored on the device; the outcome reaches the listener.
        basicReader.clearAids(listener);
    }

    /**
     * Clear all the public keys from device.
     *
     * @param listener The listener object.
     */
    public void clearPubKey(BasicReaderListeners.ClearPubKeysListener listener) {
        // Passes a fixed selector byte of 2 with the listener.
        basicReader.clearPubKey((byte) 2, listener);
    }


    /**
     * Start PBOC.
     *
     * @param parameter   The start pboc param.
     * @param EMVListener The listener object.
     */
    public void startPBOC(final StartPBOCParam parameter,
                          BasicReaderListeners.EMVProcessListener EMVListener, final PBOCStartListener listener) {
        // Chains the reader steps in a fixed order: configure the online DOL, start the trade,
        // process the card, take a PIN, then continue the trade. Each step is issued only from the
        // previous step's success callback, so a failure at any step ends the chain at
        // listener.onError. EMVListener is used only for the card-processing result; its onError
        // is never called from here.
        final BasicReaderListeners.EMVProcessListener emvProcessListener = EMVListener;
        final MPosEMVStartParameter emvStartPatamter = new MPosEMVStartParameter();
        // Copies the trade settings field by field into the reader's start parameter.
        emvStartPatamter.setAuthorizedAmount(parameter.getAuthorizedAmount());
        emvStartPatamter.setDate(parameter.getDate());
        emvStartPatamter.setForbidContactCard(parameter.isForbidContactCard());
        emvStartPatamter.setForbidContactlessCard(parameter
                .isForbidContactlessCard());
        emvStartPatamter.setForbidMagicCard(parameter.isForbidMagicCard());
        // ForceOnline is a nullable Boolean: when null the start parameter keeps whatever value it
        // already has, otherwise true or false is copied.
        if (null != parameter.getForceOnline()) {
            emvStartPatamter.setForceOnline(parameter.getForceOnline() == true);
        }
        emvStartPatamter.setOtherAmount(parameter.getOtherAmount());
        emvStartPatamter.setTime(parameter.getTime());
        emvStartPatamter.setTransactionType(parameter.getTransactionType());

        // Twenty EMV tags, as hex strings, sent to configDOL as the ONLINE_DOL before the trade
        // starts; onlineDataProcess sends these same twenty plus four more as the RESPONSE_DOL.
        List<String> responseDOL = new ArrayList<String>();
        responseDOL.add("9F26");
        responseDOL.add("9F27");
        responseDOL.add("9F10");
        responseDOL.add("9F37");
        responseDOL.add("9F36");
        responseDOL.add("95");
        responseDOL.add("9A");
        responseDOL.add("9C");
        responseDOL.add("9F02");
        responseDOL.add("5F2A");
        responseDOL.add("82");
        responseDOL.add("9F1A");
        responseDOL.add("9F03");
        responseDOL.add("9F33");
        responseDOL.add("9F34");
        responseDOL.add("9F35");
        responseDOL.add("9F1E");
        responseDOL.add("84");
        responseDOL.add("9F09");
        responseDOL.add("9F41");
        // The trade start sits inside this success callback, so it runs only after the reader has
        // accepted the DOL.
        basicReader.configDOL(DOLType.ONLINE_DOL, responseDOL, new BasicReaderListeners.ConfigDolListener() {
            @Override
            public void onError(int errorCode, String message) {
                listener.onError(errorCode, message);

            }

            @Override
            public void onConfigDolSucc() {
                basicReader.startEMVTrade(emvStartPatamter, new BasicReaderListeners.StartEmvTradeListener() {

                    @Override
                    public void onError(int errorCode, String message) {
                        listener.onError(errorCode, message);
                    }

                    @Override
                    public void onStartEmvTradeSucc(MPosSelectApplicationResult result) {
                        // Card processing starts with a null argument as soon as the trade start
                        // succeeds, whatever selection result that callback carries.
                        basicReader.EMVProcess(null, new BasicReaderListeners.EMVProcessListener() {

                            @Override
                            public void onError(int errorCode, String message) {
                                listener.onError(errorCode, message);
                            }

                            @Override
                            public void onEMVProcessSucc(final MPosEMVProcessResult result) {
                                // Hands the card data to the caller first, then requests a PIN
                                // with a timeout byte of 60, the authorized amount from the start
                                // parameter and the PAN from this result.
                                emvProcessListener.onEMVProcessSucc(result);
                                MPosInputPinDataIn mPosInputPinDataIn = new MPosInputPinDataIn();
                                mPosInputPinDataIn = MposLibUtils.createMPosInputPinDataIn((byte) 1, (byte) 00, (byte) 60, StringUtil.hexStringToBytes(emvStartPatamter.getAuthorizedAmount()), result.getPan());

                                basicReader.inputPin(mPosInputPinDataIn, new com.landicorp.mpos.reader.BasicReaderListeners.InputPinListener() {

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        // This one error code does not end the trade: the trade
                                        // continues with verification marked complete by online
                                        // PIN, and the success result carries IC card data but no
                                        // PIN block. Any other code ends the chain at
                                        // listener.onError.
                                        if (errorCode == 0x8E03) {//用户直接确认时
                                            final MPosCardHolderValidResult mPosCardHolderValidResult = new MPosCardHolderValidResult();
                                            mPosCardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
                                            mPosCardHolderValidResult.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);
                                            basicReader.EMVContinueTrade(mPosCardHolderValidResult, new BasicReaderListeners.EMVContinueTradeListener() {

                                                @Override
                                                public void onError(int errorCode, String message) {
                                                    listener.onError(errorCode, message);
                                                }

                                                @Override
                                                public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult emvContinueTradeResult) {
                                                    // Built with IC card data only, since no PIN was
                                                    // entered on this path.
                                                    final StartPBOCResult startPBOCResult = new StartPBOCResult();
                                                    startPBOCResult.setICCardData(emvContinueTradeResult.getDol());
                                                    listener.onPBOCStartSuccess(startPBOCResult);
                                                }

                                            });
                                        } else {
                                            listener.onError(errorCode, message);
                                        }
                                    }

                                    @Override
                                    public void onInputPinSucc(byte[] pwdData) {
                                        // Kept so the nested continue-trade callback can put the
                                        // PIN block into the result beside the IC card data.
                                        final byte[] pwd = pwdData;
                                        final MPosCardHolderValidResult mPosCardHolderValidResult = new MPosCardHolderValidResult();
                                        // Verification is reported as complete by online PIN
                                        // whether the PIN came from this path or from the
                                        // confirm-only path above.
                                        mPosCardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
                                        mPosCardHolderValidResult.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);
                                        basicReader.EMVContinueTrade(mPosCardHolderValidResult, new BasicReaderListeners.EMVContinueTradeListener() {

                                            @Override
                                            public void onError(int errorCode, String message) {
                                                listener.onError(errorCode, message);
                                            }

                                            @Override
                                            public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult emvContinueTradeResult) {
                                                final StartPBOCResult startPBOCResult = new StartPBOCResult();
                                                startPBOCResult.setPwdData(pwd);
                                                startPBOCResult.setICCardData(emvContinueTradeResult.getDol());
                                                listener.onPBOCStartSuccess(startPBOCResult);

                                            }
                                        });
                                    }
                                });

                            }

                        });

                    }
                });
            }
        });


    }


    public void startPBOC(final StartPBOCParam parameter,
                          BasicReaderListeners.EMVProcessListener listener) {
        // Starts the trade and stops after application selection, reporting card details without
        // further card processing. Unlike the three-argument form, it configures no DOL first, and
        // every error, including a selection that did not complete, reaches the one
        // EMVProcessListener.
        final BasicReaderListeners.EMVProcessListener emvProcessListener = listener;
        final MPosEMVStartParameter emvStartPatamter = new MPosEMVStartParameter();
        emvStartPatamter.setAuthorizedAmount(parameter.getAuthorizedAmount());
        emvStartPatamter.setDate(parameter.getDate());
        emvStartPatamter.setForbidContactCard(parameter.isForbidContactCard());
        emvStartPatamter.setForbidContactlessCard(parameter
                .isForbidContactlessCard());
        emvStartPatamter.setForbidMagicCard(parameter.isForbidMagicCard());
        // Same nullable ForceOnline handling as in the three-argument startPBOC.
        if (null != parameter.getForceOnline()) {
            emvStartPatamter.setForceOnline(parameter.getForceOnline() == true);
        }
        emvStartPatamter.setOtherAmount(parameter.getOtherAmount());
        emvStartPatamter.setTime(parameter.getTime());
        emvStartPatamter.setTransactionType(parameter.getTransactionType());

        basicReader.startEMVTrade(emvStartPatamter, new BasicReaderListeners.StartEmvTradeListener() {

            @Override
            public void onError(int errorCode, String message) {
                emvProcessListener.onError(errorCode, message);

            }


            @Override
            public void onStartEmvTradeSucc(MPosSelectApplicationResult result) {
                // Any selection outcome other than SELECT_COMPLETE is reported as error 0xFFFF, so
                // the caller cannot tell which outcome occurred.
                if (result.getResult() != MPosSelectApplicationResult.SelectApplication.SELECT_COMPLETE) {
                    emvProcessListener.onError(0xFFFF, "MEV交易失败");
                } else {
                    // Fills a processing result from the selection result's cardholder name, PAN,
                    // PAN serial, track 2 and expiry, so the caller receives the same listener
                    // type the three-argument form uses.
                    final MPosEMVProcessResult mPosEMVProcessResult = new MPosEMVProcessResult();
                    mPosEMVProcessResult.setCardHolderName(result.getCardHolderName());
                    mPosEMVProcessResult.setPan(result.getPan());
                    mPosEMVProcessResult.setPanSerial(result.getPanSerial());
                    mPosEMVProcessResult.setTrack2(result.getTrack2());
                    mPosEMVProcessResult.setExpireData(result.getExpireDate());
                    emvProcessListener.onEMVProcessSucc(mPosEMVProcessResult);
                }
            }
        });
    }

    public void continuePBOC(InputPinParameter inputPinParam, final PBOCStartListener listener) {
        // Finishes cardholder verification for a trade already under way on the reader. With a PIN
        // parameter it asks the device for a PIN first; with null it goes straight to
        // EMVContinueTrade. Every path marks verification complete by online PIN and reports IC
        // card data with a PIN block that is null unless a PIN was entered.
        final PBOCStartListener continueListener = listener;
        if (null != inputPinParam) {
            // Same construction as inputPin: fixed bytes 1 and 0, the timeout narrowed to a byte,
            // the amount through hexStringToBytes, and the card number.
            MPosInputPinDataIn mPosInputPinParameter = MposLibUtils.createMPosInputPinDataIn((byte) 1, (byte) 0, (byte) (int) inputPinParam.getTimeout(), StringUtil.hexStringToBytes(inputPinParam.getAmount()), inputPinParam.getCardNO());
            basicReader.inputPin(mPosInputPinParameter, new BasicReaderListeners.InputPinListener() {

                @Override
                public void onError(int errorCode, String message) {
                    // Treated like an entry that yields no PIN: the trade continues and the
                    // result's PIN data is set to null. Any other code goes to onError.
                    if (errorCode == 0x8E03) {//用户直接确认时
                        final MPosCardHolderValidResult mPosCardHolderValidResult = new MPosCardHolderValidResult();
                        mPosCardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
                        mPosCardHolderValidResult.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);
                        basicReader.EMVContinueTrade(mPosCardHolderValidResult, new BasicReaderListeners.EMVContinueTradeListener() {

                            @Override
                            public void onError(int errorCode, String message) {
                                continueListener.onError(errorCode, message);
                            }

                            @Override
                            public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult result) {
                                final StartPBOCResult startPBOCResult = new StartPBOCResult();
                                startPBOCResult.setPwdData(null);
                                startPBOCResult.setICCardData(result.getDol());
                                continueListener.onPBOCStartSuccess(startPBOCResult);
                            }

                        });
                    } else {
                        continueListener.onError(errorCode, message);
                    }

                }

                @Override
                public void onInputPinSucc(byte[] pwdData) {
                    // Captured so the nested continue-trade callback can place it in the result.
                    final byte[] pwd = pwdData;
                    final MPosCardHolderValidResult mPosCardHolderValidResult = new MPosCardHolderValidResult();
                    mPosCardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
                    mPosCardHolderValidResult.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);
                    basicReader.EMVContinueTrade(mPosCardHolderValidResult, new BasicReaderListeners.EMVContinueTradeListener() {

                        @Override
                        public void onError(int errorCode, String message) {
                            continueListener.onError(errorCode, message);
                        }

                        @Override
                        public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult result) {
                            final StartPBOCResult startPBOCResult = new StartPBOCResult();
                            startPBOCResult.setPwdData(pwd);
                            startPBOCResult.setICCardData(result.getDol());
                            continueListener.onPBOCStartSuccess(startPBOCResult);
                        }
                    });
                }
            });
        } else {
            // No PIN requested: the trade continues at once with the same complete, online-PIN
            // verification result, and the PIN data stays null.
            final MPosCardHolderValidResult mPosCardHolderValidResult = new MPosCardHolderValidResult();
            mPosCardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
            mPosCardHolderValidResult.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);
            basicReader.EMVContinueTrade(mPosCardHolderValidResult, new BasicReaderListeners.EMVContinueTradeListener() {

                @Override
                public void onError(int errorCode, String message) {
                    continueListener.onError(errorCode, message);
                }

                @Override
                public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult result) {
                    final StartPBOCResult startPBOCResult = new StartPBOCResult();
                    startPBOCResult.setPwdData(null);
                    startPBOCResult.setICCardData(result.getDol());
                    continueListener.onPBOCStartSuccess(startPBOCResult);
                }
            });
        }
    }

    /**
     * Processes online data.
     *
     * @param onlineData The online data.
     * @param listener   The listener object.
     */
    public void onlineDataProcess(PBOCOnlineData onlineData,
                                  PBOCOnlineDataProcessListener listener) {
        // Passes the host's reply to the card to finish the trade: configures the response DOL,
        // splits the reply's TLV data into issuer authentication, response code and scripts, then
        // calls EMVComplete. Only the response DOL of the completion result is passed on. A null
        // listener is allowed; errors and the result are then dropped.
        MPosPBOCOnlineData mpocOnlineData = new MPosPBOCOnlineData();
        // Only the two references are copied into the object the callbacks capture, so changing
        // the bytes inside the caller's arrays before the callback runs still changes what is
        // sent.
        final PBOCOnlineData finalOnlineData = new PBOCOnlineData();
        finalOnlineData.setAuthRespCode(onlineData.getAuthRespCode());
        finalOnlineData.setOnlineData(onlineData.getOnlineData());

        final PBOCOnlineDataProcessListener processListener = listener;

        // The twenty tags from startPBOC plus four more, 24 in all, sent as the RESPONSE_DOL.
        List<String> responseDOL = new ArrayList<String>();
        responseDOL.add("9F26");
        responseDOL.add("9F27");
        responseDOL.add("9F10");
        responseDOL.add("9F37");
        responseDOL.add("9F36");
        responseDOL.add("95");
        responseDOL.add("9A");
        responseDOL.add("9C");
        responseDOL.add("9F02");
        responseDOL.add("5F2A");
        responseDOL.add("82");
        responseDOL.add("9F1A");
        responseDOL.add("9F03");
        responseDOL.add("9F33");
        responseDOL.add("9F34");
        responseDOL.add("9F35");
        responseDOL.add("9F1E");
        responseDOL.add("84");
        responseDOL.add("9F09");
        responseDOL.add("9F41");
        responseDOL.add("4F");
        responseDOL.add("9B");
        responseDOL.add("50");
        responseDOL.add("5F34");
        // EMVComplete is issued only from this success callback, so the response DOL is always set
        // before completion.
        basicReader.configDOL(DOLType.RESPONSE_DOL, responseDOL, new BasicReaderListeners.ConfigDolListener() {
            @Override
            public void onError(int errorCode, String message) {
                if (processListener != null)
                    processListener.onError(errorCode, message);
            }

            @Override
            public void onConfigDolSucc() {
                byte[] bytes = finalOnlineData.getOnlineData();
                // The parsed table is keyed by tag hex string; a tag absent from the reply gives
                // null from the table and is then skipped.
                Hashtable<String, BERTLV> ht = TlvUtils.parseTLV(bytes);
                BERTLV bertlv = ht.get("91");
                if (null != bertlv) {
                    // 发卡行认证数据的最后两个字节为授权响应码
                    byte[] authentication = bertlv.getValueBytes();
                    mpocOnlineData.setIssuerAuthentication(authentication);
                    // For a 10-byte value the copy starts at index 8 and takes bytes 8 and 9; a
                    // value shorter than two bytes gives a negative start index, and
                    // System.arraycopy throws IndexOutOfBoundsException.
                    byte[] authorizationRespCode = new byte[2];
                    System.arraycopy(authentication, authentication.length - 2, authorizationRespCode, 0, 2);
                    mpocOnlineData.setAuthorizationRespCode(authorizationRespCode);
                } else {
                    // Without tag 91 the response code the caller supplied separately is used, and
                    // no issuer authentication is set.
                    mpocOnlineData.setAuthorizationRespCode(finalOnlineData.getAuthRespCode());
                }

                // Script tags 71 and 72 are each optional; when one is missing, the matching field
                // is left unset on the data sent to EMVComplete.
                bertlv = ht.get("71");
                if (null != bertlv) {
                    byte[] script71 = bertlv.getValueBytes();
                    mpocOnlineData.setScript71(script71);
                }


                bertlv = ht.get("72");
                if (null != bertlv) {
                    byte[] script72 = bertlv.getValueBytes();
                    mpocOnlineData.setScript72(script72);
                }

                // The reader receives the assembled data, and its result's response DOL becomes
                // the IC card data handed to the caller.
                basicReader.EMVComplete(mpocOnlineData, new BasicReaderListeners.EMVCompleteListener() {

                    @Override
                    public void onError(int errorCode, String message) {
                        if (processListener != null)
                            processListener.onError(errorCode, message);
                    }

                    @Override
                    public void onEMVCompleteSucc(
                            MPosEMVCompleteResult mPosEMVCompleteResult) {
                        final OnlineDataProcessResult result = new OnlineDataProcessResult();
                        result.setICCardData(mPosEMVCompleteResult.getResponDOL());
                        if (processListener != null)
                            processListener.onPBOCOnlineDataProcess(result);
                    }
                });
            }
        });
    }

    /**
     * Stops PBOC.
     *
     * @param listener The listener object.
     */
    public void PBOCStop(PBOCStopListener listener) {
        // Adapts the reader's stop callbacks to the caller's PBOCStopListener; the listener is
        // called without a null check, unlike in onlineDataProcess.
        final PBOCStopListener stopListener = listener;
        basicReader.EMVStop(new BasicReaderListeners.EMVStopListener() {

            @Override
            public void onError(int errorCode, String message) {
                stopListener.onError(errorCode, message);
            }

            @Override
            public void onEMVStopSucc() {
                stopListener.onPBOCStopSuccess();
            }
        });
    }

    /**
     * Get Track data in cipher format.
     *
     * @param listener The listener object.
     */
    public void getTrackDataCipher(BasicReaderListeners.GetTrackDataCipherListener listener) {
        // Track read with fixed settings: PAN cache flag 0x01, timeout byte 0x60 (96 decimal),
        // track key index 0x01 and manufacturer code 0x01.
        MPosTrackParameter parameter = new MPosTrackParameter();
        parameter.setPanCache((byte) 0x01);
        parameter.setTimeout((byte) 0x60);
        parameter.setTrackKeyIndex((byte) 0x01);
        parameter.setManufacturerCode((byte) 0x01);
        basicReader.getTrackDataCipher(parameter, listener);
    }

    /**
     * Gets Track data in plain format.
     *
     * @param listener The listener object.
     */
    public void getTrackDataPlain(BasicReaderListeners.GetTrackDataPlainListener listener) {
        // Same PAN cache, timeout and track key index as getTrackDataCipher, but no manufacturer
        // code is set.
        MPosTrackParameter parameter = new MPosTrackParameter();
        parameter.setPanCache((byte) 0x01);
        parameter.setTimeout((byte) 0x60);
        parameter.setTrackKeyIndex((byte) 0x01);
        basicReader.getTrackDataPlain(parameter, listener);
    }

    /**
     * Calculates MAC.
     *
     * @param macDataIn The data to be calculated.
     * @param listener  The listener object.
     */
    public void calculateMac(byte[] macDataIn, BasicReaderListeners.CalcMacListener listener) {
        // MAC over the caller's bytes with MAC key index 0x00 and manufacturer code 0x01.
        MPocCalculateMacDataIn mac = new MPocCalculateMacDataIn();
        mac.setMacKeyIndex((byte) 0x00);
        mac.setMacDataIn(macDataIn);
        mac.setManufacturerCode((byte) 0x01);
        basicReader.calculateMac(mac, listener);
    }

    /**
     * Gets PAN in plain format.
     *
     * @param listener The listener object.
     */
    public void getPANPlain(BasicReaderListeners.GetPANListener listener) {
        // Plain PAN read with manufacturer code 0x01, force-swipe 0x00 and data key index 0x01.
        PANParameter parameter = new PANParameter();
        parameter.setManufacturerCode((byte) 0x01);
        parameter.setForceSwipe((byte) 0x00);
        parameter.setDataKeyIndex((byte) 0x01);
        basicReader.getPANPlain(parameter, listener);
    }

    /**
     * Gets PAN in cipher format.
     *
     * @param listener The listener object.
     */
    public void getPANCipher(BasicReaderListeners.GetPANCipherListener listener) {
        // Same settings as getPANPlain, but the later setManufacturerCode call overwrites 0x01
        // with 0x00, so the reader receives 0x00.
        PANParameter parameter = new PANParameter();
        parameter.setManufacturerCode((byte) 0x01);
        parameter.setForceSwipe((byte) 0x00);
        parameter.setDataKeyIndex((byte) 0x01);
        parameter.setManufacturerCode((byte) 0x00);
        basicReader.getPANCipher(parameter, listener);
    }

    /**
     * Enter into firmware update mode.
     *
     * @param listener The listener object.
     */
    public void enterFirmwareUpdateMode(
            BasicReaderListeners.EnterFirmwareUpdateModeListener listener) {
        // Asks the device to switch modes; the outcome arrives on the listener.
        basicReader.enterFirmwareUpdateMode(listener);
    }

    /**
     * 更新固件
     *
     * @param fileLocation 固件所在位置
     */
    public void updateFirmware(String fileLocation, DownloadCallback cb) {
        // Passes the file path and download callback straight to the reader; progress and
        // completion come through cb.
        basicReader.updateFirmware(fileLocation, cb);
    }

    /**
     * @param parameter        可选值为0x00(批次号)和0x01(流水号)
     * @param key              要写入的批次号或流水号
     * @param listener         The listener object.
     * @param timeoutInSeconds The timeout in seconds.
     */
    public void setUserData(int parameter, String key,
                            BasicReaderListeners.SetUserDataListener listener, int timeoutInSeconds) {
        // 0x00 stores key as the batch number and 0x01 as the trace number; any other value sends
        // a UserData with neither set. An exception while building or sending is caught and
        // dropped, and the listener then receives no callback.
        try {
            UserData userData = new UserData();
            if (parameter == 0x00) {
                userData.setBatchNo(key);
            } else if (parameter == 0x01) {
                userData.setTraceNo(key);
            }
            basicReader.setTraceNO(userData, listener, timeoutInSeconds);
        } catch (Exception e) {
        }
    }

    /**
     * @param parameter        为0x01时返回设备信息中的 clientSN，其余值交由底层读取
     * @param listener         The listener object.
     * @param timeoutInSeconds The timeout in seconds.
     */
    public void getUserData(int parameter, BasicReaderListeners.GetUserDataListener listener,
                            int timeoutInSeconds) {

        // Parameter 0x01 is answered from the device info's clientSN, not from getTraceNO, and the
        // timeout is not used on that path; every other value goes to getTraceNO with the timeout.
        if (parameter == 0x01) {// 通过设备信息获取 clientSN
            final BasicReaderListeners.GetUserDataListener traceNoListener = listener;
            basicReader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {

                @Override
                public void onError(int errorCode, String message) {
                    traceNoListener.onError(errorCode, message);
                }

                @Override
                public void onGetDeviceInfoSucc(
                        MPosDeviceInfo mPosDeviceInfo) {
                    traceNoListener.onGetUserDataSucc(mPosDeviceInfo.clientSN);

                }
            }, (byte) 0);
        } else {
            basicReader.getTraceNO(parameter, listener, timeoutInSeconds);
        }

    }

    /**
     * Encrypts PIN.
     *
     * @param encryptPinData The Encrypt pin data.
     * @param listener       The listener object.
     */
    public void encryptPin(EncryptPinData encryptPinData,
                           BasicReaderListeners.EncryptPinDataListener listener) {
        // The caller's EncryptPinData is forwarded unchanged; the result arrives on the listener.
        basicReader.encryptPin(encryptPinData, listener);
    }

    /**
     * Loads Master Key.
     *
     * @param key      The key data.
     * @param listener The listener object.
     */
    public void loadMasterKey(Byte masterKeyIndex, byte[] key,
                              BasicReaderListeners.LoadMasterKeyListener listener) {

        // Unlike the other key loaders, the index and key go to the reader directly, with no
        // LoadKeyParameter and no key ID.
        basicReader.loadMasterKey(masterKeyIndex, key, listener);
    }


    /**
     * 取消交易-取消本机的交易流程
     */
    public void cancleTrade() {
        // Calls the reader's cancelExchange with no listener, so no callback confirms the cancel.
        basicReader.cancelExchange();
    }
}
