/*
 * Drives a payment terminal through a shared command object and reports each outcome through a
 * callback. Most public operations start a new thread that validates its arguments, sends one or
 * more terminal commands, parses the reply bytes into a Bundle and hands it to sendResult.
 * sendResult then calls the matching callback method on that same worker thread. Any exception is
 * turned into an error code and message by sendError. A firmware update runs as a three-step loop
 * (start, chunked download, finish) driven by instance fields, and the connection methods delegate
 * to the Bluetooth controller.
 */
package com.dralero.cupmpos;

import android.content.Context;
import android.os.Bundle;

import com.dralero.command.Command;
import com.dralero.command.MPOSVersion;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 类描述：中国银联移动支付终端控制类
 */

public class MPOSController implements MPOSControllerInf {

    /**
     * Because command is static, only the first construction creates it, and every later instance
     * shares that same Command object.
     */
    private MPOSController() {
        if (command == null) {
            command = new Command();
        }
    }

    /**
     * The one Command used by every operation; operations started together run on separate threads
     * against this same object.
     */
    private static Command command;
    /**
     * Replaced on every getInstance call; discovery passes the most recent one to the Bluetooth
     * controller.
     */
    private static Context mContext;
    private static BluetoothController bController;
    //刷卡操作方式
    public enum CardType{
        MAGNETIC, IC, MAGNETIC_IC;
    }


    /**
     * Created eagerly during class initialisation, so getInstance normally returns this object and
     * only refreshes the context and Bluetooth controller.
     */
    private static MPOSController mposController = new MPOSController();
    /**
     * Each call overwrites the stored context even though the instance is reused. The Bluetooth
     * controller is fetched only once, on the first call that finds it null.
     */
    public static  MPOSController getInstance(Context context){
        mContext = context;
        if (mposController == null){
            mposController = new MPOSController();
        }

        if (bController==null){
            bController = BluetoothController.getInstance();
        }

        return mposController;
    }

    @Override
    public void getMPOSVerion(MPOSControllerCallback callback){
        final MPOSControllerCallback __callback = callback;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    MPOSVersion mposVersion = command.getMPOSVerion();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("version", mposVersion);
                    sendResult(MSG_GET_MPOSVERSIONSUC, bundle, __callback);
                }catch (Exception e) {
                    sendError(e, __callback);
                }
            }
        }).start();
    }

    /**
     * The swipe runs in three phases on a worker thread: start the read with validated arguments,
     * block until the terminal reports an event, then fetch and split the swipe data. No callback
     * fires when startSwipeDUKPT returns false.
     */
    @Override
    public void startSwipe(final int rmode, final int tmo,
                           final String tradeType, final String amt, final byte[] customData, MPOSControllerCallback callback) {
        final MPOSControllerCallback __callback = callback;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 参数合法性校验
                    byte[] fcode = new byte[8];

                    // A null tradeType is allowed and is sent as a null array.
                    byte[] trade = null;
                    if (tradeType == null) {
                    } else {
                        // The limit counts characters before GBK encoding, so the encoded bytes
                        // can be longer than 10.
                        if (tradeType.length() > 10) {
                            throw new MPOSException((byte) 4, "非法参数：交易类型");
                        }
                        try {
                            trade = tradeType.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                            throw new MPOSException((byte) 4, "非法参数：交易类型");
                        }
                    }

                    byte[] amount = null;
                    if (amt == null) {
                        throw new MPOSException((byte) 4, "非法参数：金额");
                    } else {
                        // amt must be non-null and is converted from hex-digit text to raw bytes
                        // by StringUtil.hexStringToByte.
                        amount = StringUtil.hexStringToByte(amt);
                    }

                    if (command.startSwipeDUKPT((byte) rmode, fcode, 0, tmo, trade, amount, customData, 0, null, 1)) {
                    	// A tmo of 0 becomes 9999999, so the wait is effectively unbounded; any
                    	// other value is passed through unchanged.
                    	int timeout = tmo==0?9999999:tmo; // 未设置超时时间时使用极长的等待时间
                        // Event 4 and event 3 each raise a distinct MPOSException, event 5 reports
                        // that a chip card was detected, and event 51 ends with no callback at
                        // all. Every other value is treated as a completed swipe and its data is
                        // read.
                        int resEvent = command.reportSwipeResult(timeout);
                        if (resEvent == 4) {
                            throw new MPOSException(4, (byte) 52);
                        } else if (resEvent == 3) {
                            throw new MPOSException(4, (byte) 51);
                        } else if (resEvent == 5) {
                        	sendResult(MPOSController.MSG_DETECT_IC, null, __callback);
                        }else if (resEvent != 51) {

                        // The reply layout is KSN 8 bytes, random 8, cipher length 1 plus cipher,
                        // PAN 10, expiry 2, length 1 plus first track, length 1 plus second track,
                        // then MAC 8. For example, with cipher length 24, first-track length 0 and
                        // second-track length 19, the offsets are: cipher at 17, PAN at 41, expiry
                        // at 51, length bytes at 53 and 54, track at 55, and MAC at 74, for 82
                        // bytes in total.
                        byte[] resultData = command.getSwipeDUKPTData();
                        int  mPos= 0;
                        byte[] KSN = new byte[8];
                        System.arraycopy(resultData, mPos, KSN, 0, 8);
                        mPos=mPos+8;

                        
                        byte[] randomNo =new byte[8];
                        System.arraycopy(resultData, mPos, randomNo, 0, 8);
                        mPos=mPos+8;

                        // Length bytes are read as unsigned values, so lengths 0 to 255 are
                        // accepted.
                        int trackCipLen = resultData[mPos] & 0xFF;
                        mPos=mPos+1;
                        
                        // The cipher block is only skipped over here; its length byte is needed to
                        // find where the PAN starts.
                        byte[] ciphertext =new byte[trackCipLen]; 
                        System.arraycopy(resultData, mPos, ciphertext, 0, trackCipLen);


                        mPos = mPos + trackCipLen;
                        byte[] pan = new byte[10];
                        System.arraycopy(resultData, mPos, pan, 0, 10);

                        mPos=mPos+10;
                        byte[] valid = new byte[2];
                        System.arraycopy(resultData, mPos, valid, 0, 2);
                        mPos=mPos+2;
                        
                        int trackLen1 = resultData[mPos] & 0xFF;
                        mPos++;
                        byte[] _one = null;
                        // A zero length byte leaves _one null and moves past the length byte only.
                        if (trackLen1>0){
                        	_one = new byte[trackLen1];
                        	System.arraycopy(resultData, mPos, _one, 0, trackLen1);
                        	mPos=mPos+trackLen1;
                        }
                        
                        int trackLen2 = resultData[mPos] & 0xFF;
                        mPos++;
                        byte[] track = null;
                        // A zero length byte leaves track null, and the MAC then starts right
                        // after this length byte.
                        if (trackLen2>0){
                        	track = new byte[trackLen2];
                        	System.arraycopy(resultData, mPos, track, 0, trackLen2);
                        	mPos=mPos+trackLen2;
                        }
                        
                        byte[] cusMac =new byte[8];
                        System.arraycopy(resultData, mPos, cusMac, 0, 8);

                        Bundle mBundle = new Bundle();
                        mBundle.putString("ksn", HexUtil.toString(KSN));
                        mBundle.putString("random", HexUtil.toString(randomNo));
                        mBundle.putString("cusMac", HexUtil.toString(cusMac));
                        // Every uppercase "F" character is removed from the hex text, so a PAN
                        // such as "...123F" is delivered as "...123".
                        mBundle.putString("pan", HexUtil.toString(pan).replace("F", ""));
                        mBundle.putString("expire", HexUtil.toString(valid));

                        String oneData=HexUtil.toString(_one);
                        mBundle.putString("one", oneData);

                        String trackData=HexUtil.toString(track);
                        mBundle.putString("track", trackData);
                        
                        sendResult(MSG_SWIPE_COMPLETED, mBundle, __callback);
						}
                    }
                } catch (Exception e) {
                    sendError(e, __callback);
                }
            }
        }).start();
    }


    @Override
    public void startInputPIN(final int tmo, final int minLen, final int maxLen, final String transTp, final String amt, final String showPan, MPOSControllerCallback callback) {
    	final MPOSControllerCallback __callback = callback;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 参数合法性校验
                    byte[] fcode = new byte[8];
                    // Display mode 1 is fixed for every PIN request.
                    byte showMode = 1;
                    byte[] defineData;
                    if (showPan == null) {
                        throw new MPOSException((byte) 4, "非法参数：显示卡号");
                    } else {
                        // showPan is required and is sent as its GBK bytes, with no length limit
                        // applied here.
                        defineData = showPan.getBytes("GBK");
                    }
                    // The transaction type always goes out as exactly 10 bytes. Shorter text is
                    // followed by zeros, so "SALE" becomes four ASCII bytes plus six zero bytes,
                    // and null becomes ten zeros.
                    byte[] mtransTp = new byte[10];
                    byte[] transTps;
                    if (transTp == null) {
                        transTps = new byte[10];
                    } else {
                        transTps = transTp.getBytes("GBK");
                    }
                    int len = transTps.length;
                    // Unlike startSwipe, this limit applies to the encoded byte count rather than
                    // to the character count.
                    if (len > 10) {
                        throw new MPOSException((byte) 4, "非法数据：交易类型");
                    } else {
                        System.arraycopy(transTps, 0, mtransTp, 0, len);
                    }

                    // This path converts the amount with StringUtil.hexStr2Bytes, a different
                    // helper from the one startSwipe uses.
                    byte[] amts = StringUtil.hexStr2Bytes(amt);

                    if (command.startInputPIN_DUKPT(fcode, tmo, minLen, maxLen, mtransTp, amts, showMode, defineData)) {
                        int timeout = tmo == 0 ? 9999999 : tmo; // 未设置超时时间时使用极长的等待时间

                        // Event 2 and event 3 raise distinct MPOSExceptions, and event 51 ends
                        // with no callback. Event 1 reports pinLen 0 without fetching any data
                        // from the terminal; any other event reads the PIN data.
                        int resEvent = command.reportInputPinResult(timeout);
                        if (resEvent == 2) {
                            throw new MPOSException(5, (byte) 66);
                        } else if (resEvent == 3) {
                            throw new MPOSException(5, (byte) 65);
                        } else if (resEvent != 51) {
                            if (resEvent == 1) {
                                Bundle bBundle = new Bundle();
                                bBundle.putInt("pinLen", 0);
                                bBundle.putByteArray("pinBlock", new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
                                sendResult(MSG_PIN_COMPLETED, bBundle, __callback);
                            } else {
                                // The layout is random bytes 0 to 7, the PIN length in byte 8 and
                                // the PIN block in bytes 9 to 16.
                                byte[] resultData = command.getPinDUKPTData();
                                int mPos = 0;

                                byte[] randomNo = new byte[8];
                                System.arraycopy(resultData, mPos, randomNo, 0, 8);
                                mPos = mPos + 8;
                                // The length byte is read as a signed byte, without masking.
                                int pinLen = resultData[mPos];
                                mPos++;
                                byte[] pinBlock = new byte[8];
                                System.arraycopy(resultData, mPos, pinBlock, 0, 8);
                                
                                Bundle bundle = new Bundle();
                                bundle.putString("random", StringUtil.byte2HexStr(randomNo));
                                bundle.putInt("pinLen", pinLen);
                                bundle.putString("pinBlock", StringUtil.byte2HexStr(pinBlock));
                                sendResult(MSG_PIN_COMPLETED, bundle, __callback);
                            }
                        }
                    }

                } catch (Exception e) {
                    sendError(e, __callback);
                }
            }
        }).start();
    }

    /**
     * Exceptions are matched by exact class, so a subclass of any listed type falls through to the
     * generic branch with code 36. Null pointer and array index errors both map to 33, and an
     * encoding error maps to 35. An MPOSException supplies its own code and message, but only when
     * its message is non-null. Otherwise the Bundle stays empty and onError receives 0 and null.
     */
    private void sendError(Exception e, MPOSControllerCallback callback) {
        Bundle bundle = new Bundle();
        if (e != null) {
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
                MPOSException mposException = (MPOSException) e;
                if (mposException != null) {
                    if (mposException.getMessage() != null) {
                        bundle.putInt("errCode", mposException.getErrCode());
                        bundle.putString("errMsg", mposException.getMessage());
                    }
                }
            } else {
                bundle.putInt("errCode", 36);
                bundle.putString("errMsg", "其他执行异常：" + e.getClass());
            }
        }
        // The error is delivered on the current thread, like every other result.
        sendResult(MSG_ERROR, bundle, callback);
    }

    @Override
    public void setTime(final byte[] time, MPOSControllerCallback callback) {
    	final MPOSControllerCallback __callback = callback;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 参数合法性校验
                    if (time == null) {
                        throw new MPOSException((byte) 4, "非法参数：时间");
                    }

                    command.setTime(time);

                    sendResult(MSG_SETTIMESUC, null, __callback);
                } catch (Exception e) {
                    sendError(e, __callback);
                }
            }
        }).start();
    }

    @Override
    public void reset(MPOSControllerCallback callback) {
    	final MPOSControllerCallback __callback = callback;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    command.reset();
                    sendResult(MSG_RESETSUC, null, __callback);
                } catch (Exception e) {
                    sendError(e, __callback);
                }
            }
        }).start();
    }

    /**
     * The first argument to checkMac is always 6. A true result reports onCheckMacSuc and a false
     * result reports onCheckMacFail, so a mismatch is not treated as an error.
     */
    public void checkMac(final int keyIndex, final byte [] mac, final byte [] data, MPOSControllerCallback callback) {
    	final MPOSControllerCallback __callback = callback;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (command.checkMac(6, keyIndex, mac, data)) {
                        sendResult(MSG_CHECKMACSUC, null, __callback);
                    } else {
                        sendResult(MSG_CHECKMACFAIL, null, __callback);
                    }
                } catch (Exception e) {
                    sendError(e, __callback);
                }
            }
        }).start();
    }


    @Override
    public void updateCA(int flag, byte[] ca, MPOSControllerCallback callback) {
    	byte[] _ca = ca;
    	if(flag==1){
    		_ca = null;
    	}
    	try {
    		command.updateCA(flag,_ca);
            sendResult(MSG_UPCASUC, null, callback);
        } catch (Exception e) {
            sendError(e, callback);
        }
    }


    @Override
    public void updateAID(int flag, byte[] aid, MPOSControllerCallback callback) {
    	byte[] _aid = aid;
    	if(flag==1){
    		_aid = null;
    	}
    	try {
    		command.updateAID(flag,_aid);
            sendResult(MSG_UPAIDSUC, null, callback);
        } catch (Exception e) {
            sendError(e, callback);
        }

    }

    @Override
    public void startPBOC(final byte[] tlvData, MPOSControllerCallback callback) {
    	final MPOSControllerCallback __callback = callback;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (tlvData == null) {
                        throw new MPOSException((byte) 4, "非法参数：tlv数据");
                    }

                    if (command.startPBOC(tlvData)) {
                        if (command.reportPBOCResult(60)) {
                            byte[] resultData = command.getPBOCData();
                            int mPos =0;
                           
                            //第一域
                            byte[] random = new byte[1];
                            System.arraycopy(resultData, mPos, random, 0, 1);
                            String execute = StringUtil.byte2HexStr(random);
                            mPos=mPos+1;
                            
                            //第二域
                            byte[] cusMac = new byte[8];
                            System.arraycopy(resultData, mPos, cusMac, 0, 8);
                            mPos=mPos+8;
                            
                            //第三域
                            byte[] result = new byte[resultData.length-9];
                            System.arraycopy(resultData, mPos, result, 0, result.length);
                            
                            Bundle bundle = new Bundle();
                            bundle.putString("result", StringUtil.byte2HexStr(result));
                            bundle.putString("execute", execute);
                            bundle.putString("cusMac", StringUtil.byte2HexStr(cusMac));
                            sendResult(MSG_PBOC_RESULT, bundle, __callback);
                        }
                    }
                } catch (Exception e) {
                    sendError(e, __callback);
                }
            }
        }).start();

    }


    @Override
    public void secondPBOC(final byte[] authRespond, final byte[] tlvData, MPOSControllerCallback callback) {
    	final MPOSControllerCallback __callback = callback;
    	new Thread(new Runnable() {

    		@Override
    		public void run() {
    			try {

    				if (authRespond == null) {
    					throw new MPOSException((byte) 4, "非法参数：39域");
    				} else {
    					Map<String, String> icMap;
    					if (tlvData != null) {
    						icMap = TlvUtil.tlvToMap(tlvData);
    						icMap.remove("9F36");
    						icMap.put("8A", StringUtil.byte2HexStr(authRespond));
    					} else {
    						icMap = new HashMap<String, String>();
    						icMap.put("8A", StringUtil.byte2HexStr(authRespond));
    					}
    					
    					byte[] result = TlvUtil.mapToTlv(icMap);
    					
    					// The result wait is made only if secondPBOC returns true. If either call
    					// returns false, no callback fires. The raw reply bytes are delivered
    					// unparsed.
    					if (command.secondPBOC(result) && command.reportSecondPBOCResult(60)) {
    						byte[] data = command.getSecondPBOCData();
    						Bundle bundle = new Bundle();
    						bundle.putByteArray("result", data);
    						sendResult(MSG_SECOND_PBOC_RESULT, bundle, __callback);
    					}
    				}


    			} catch (Exception e) {
    				sendError(e, __callback);
    			}
    		}
    	}).start();
    }

    @Override
    public void endPBOC(final int flag, MPOSControllerCallback callback) {
    	final MPOSControllerCallback __callback = callback;
    	new Thread(new Runnable() {

    		@Override
    		public void run() {
    			try {
    				command.endPBOC(flag);
                    sendResult(MSG_ENDPBOCSUC, null, __callback);
                } catch (Exception e) {
                    sendError(e, __callback);
    			}
    		}
    	}).start();
    }

    @Override
    public void disperseWKey(final int tmkId, final byte [] tdk, final byte [] mak, final byte [] pik, MPOSControllerCallback callback) {
    	final MPOSControllerCallback __callback = callback;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (tdk == null && mak == null && pik == null) {
                        throw new MPOSException((byte) 4, "参数错误");
                    }
                    // A key given as exactly 16 bytes keeps these four zero bytes as its check
                    // value.
                    byte[] tdk_CHECKVALUE = new byte[4];

                    int tdkLen = (tdk==null)?0:tdk.length;
                    int makLen = (mak==null)?0:mak.length;
                    int pikLen = (pik==null)?0:pik.length;

                    int tdkId = tmkId;
                    byte[] mTdk = tdk;

                    int makId = tmkId;
                    byte[] mMak = mak;

                    int pikId = tmkId;
                    byte[] mPik = pik;

                    // A 20-byte key is split into a 16-byte key and a 4-byte check value. A
                    // 12-byte key holds an 8-byte key, which is doubled to 16 bytes, so the
                    // reported length is (12 - 4) * 2 = 16, followed by a 4-byte check value.
                    if (tdkLen == 20) {
                        tdkLen = tdkLen - 4;
                        tdk_CHECKVALUE = ByteUtil.cut(tdk, 16, 4);
                        mTdk = ByteUtil.cut(tdk, 0, 16);
                    } else if (tdkLen == 12) {
                        tdkLen = (tdkLen - 4) * 2;
                        tdk_CHECKVALUE = ByteUtil.cut(tdk, 8, 4);
                        byte[] oneTdk = ByteUtil.cut(tdk, 0, 8);
                        mTdk = ByteUtil.append(oneTdk, oneTdk);
                    } else if (tdkLen != 16 && tdkLen != 0) {
                        throw new MPOSException((byte) 4, "非法参数");
                    }
                    
                    byte[] makCHECKVALUE = new byte[4];
                    if (makLen == 20) {
                        makLen = makLen - 4;
                        makCHECKVALUE = ByteUtil.cut(mak, 16, 4);
                        mMak = ByteUtil.cut(mak, 0, 16);
                    } else if (makLen == 12) {
                        makLen = (makLen - 4) * 2;
                        makCHECKVALUE = ByteUtil.cut(mak, 8, 4);
                        byte[] oneMak = ByteUtil.cut(mak, 0, 8);
                        mMak = ByteUtil.append(oneMak, oneMak);
                    } else if (makLen != 16 && makLen != 0) {
                        throw new MPOSException((byte) 4, "非法参数");
                    }


                    byte[] pikCHECKVALUE = new byte[4];
                    if (pikLen == 20) {
                        pikLen = pikLen - 4;
                        pikCHECKVALUE = ByteUtil.cut(pik, 16, 4);
                        mPik = ByteUtil.cut(pik, 0, 16);
                    } else if (pikLen == 12) {
                        pikLen = (pikLen - 4) * 2;
                        pikCHECKVALUE = ByteUtil.cut(pik, 8, 4);
                        byte[] onePik = ByteUtil.cut(pik, 0, 8);
                        mPik = ByteUtil.append(onePik, onePik);
                    } else if (pikLen != 16 && pikLen != 0) {
                        throw new MPOSException((byte) 4, "非法参数");
                    }

                    // All three IDs equal tmkId. The first byte, 0x87, is fixed for every call.
                    command.disperseTDKey((byte)0x87, tmkId, tdkId, tdkLen, mTdk, tdk_CHECKVALUE, makId, makLen, mMak, makCHECKVALUE, pikId, pikLen, mPik, pikCHECKVALUE);
                    sendResult(MSG_DISPERSEWKSUC, null, __callback);
                } catch (Exception e) {
                    sendError(e, __callback);
                }
            }
        }).start();
    }

    /**
     * Set when an update step fails, which stops the update loop.
     */
    private boolean isExist = false;
    /**
     * Tracks the update phase: 0 start, 1 download, 2 finish. A value of 3 means the update is
     * done.
     */
    private int step = 0;
    /**
     * The byte position the terminal last confirmed. It is overwritten by the last four bytes of
     * each accepted reply.
     */
    private int offset;
    private int loadLen = 1000;
    /**
     * The highest success percentage already reported, so progress is reported only when it rises.
     */
    private int lastPro = 0;
    /**
     * Guards against concurrent updates. It is set under the lock and cleared by the worker thread
     * when the update finishes or fails.
     */
    private volatile boolean isDownload = false;
    @Override
    public void updateApp(final InputStream in, final MPOSControllerCallback callback) {
    	if(callback==null){
    		throw new RuntimeException("无效回调对象");
    	}
        synchronized (this) {
            if(isDownload) return;
            isDownload = true;
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // 参数合法性校验
                    if(in==null){
                    	throw new MPOSException((byte) 4,"非法参数");
                    }

                    byte[] dataToUpdate = getUpdateData(in);

                    isExist = false;
                    step = 0;
                    lastPro = 0;
                    offset = 0;

                    // For a 2500-byte image: step 0 sends start, step 1 sends three chunks while
                    // the terminal confirms offsets 1000, 2000 and 2500, and step 2 sends finish
                    // and moves step to 3, which ends the loop.
                    do{
                        loadData(dataToUpdate, callback);
                    }while(step<=2 && !isExist);
                    // isDownload is cleared here only on the normal path; the catch block clears
                    // it on failure.
                    isDownload = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    isDownload = false;
                    sendError(e, callback);
                }
            }

        };
        thread.start();

	}
    
    private void loadData(byte[] dataToUpdate, MPOSControllerCallback callback) throws Exception{
		// Exactly one terminal command is sent per call, chosen by step. A null reply reports
		// failure with the current percentage and stops the loop.
		byte[] result = null;
		switch(step){
		case 0:
			result = update_app((byte) 1, new byte[4], null);
			break;
		case 1:
			result = downloadData(dataToUpdate, callback);
			break;
		case 2:
			result = update_app((byte) 3, new byte[4], null);
			break;
		}
		if(result==null){
			int pro = offset*100/dataToUpdate.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle, callback);
			isExist = true;
		}else{
			dealResult(dataToUpdate, result, callback);
		}
	}
    
    /**
     * Chunks are loadLen (1000) bytes, addressed by the offset encoded through
     * StringUtil.intToByteArray. The tail length is the bytes left after offset. Example: 2500 bytes go out as
     * 1000 at offset 0, 1000 at 1000 and 500 at 2000.
     */
    private byte[] downloadData(byte[] dataToUpdate, MPOSControllerCallback callback) throws Exception{
		byte[] paramUpdate;
		if((offset+loadLen)>dataToUpdate.length){
			int len = dataToUpdate.length - offset;
			paramUpdate = new byte[len];
			System.arraycopy(dataToUpdate, offset, paramUpdate, 0, len);
		}else{
			paramUpdate = new byte[loadLen];
			System.arraycopy(dataToUpdate, offset, paramUpdate, 0, loadLen);
		}

        // The offset goes out as a 4-byte value from StringUtil.intToByteArray, alongside the
        // chunk data.
        byte[] offset2byte = StringUtil.intToByteArray(offset);
        byte[] result= update_app((byte)2, offset2byte, paramUpdate);/*数据下载指令*/
		return result;
	}
    
	/**
	 * A reply is accepted only when bytes 1 and 2 read as the ASCII text "00" and byte 0 equals
	 * step + 1. So a start reply must carry type 1, a chunk reply type 2 and a finish reply type
	 * 3. A type mismatch reports failure and sets isExist, which ends the loop.
	 */
	private void dealResult(byte[] dataToUpdate, byte[] result, MPOSControllerCallback callback){
        byte type = result[0];
        byte[] status={result[1],result[2]};
        // The two status bytes are decoded with the platform default charset and compared with the
        // text "00".
        String statusStr = new String(status);
        if("00".equals(statusStr)){
			if(type!=(step+1)){
				int pro = offset*100/dataToUpdate.length;
				Bundle bundle = new Bundle();
				bundle.putBoolean("suc", false);
				bundle.putInt("pro", pro);
				sendResult(MSG_UPDATERESULT, bundle, callback);
				isExist = true;
			}else{

                // Every accepted reply, including the start reply, sets offset. The next chunk is
                // therefore sent from whatever position the terminal returns.
                byte[] off_byte = new byte[4];
                System.arraycopy(result, result.length - 4, off_byte, 0, 4);
                offset = StringUtil.byteArrayToInt(off_byte);

                // During download, the step advances only when the confirmed offset equals the
                // image length. Otherwise a rising percentage is reported; for 2500 bytes, the
                // confirmed offsets 1000 and 2000 give 40 and 80.
                if(step==1){
					if(offset==dataToUpdate.length){
						step++;
                    }else{
						int progress = offset*100/dataToUpdate.length;
						if(progress>lastPro){
							Bundle bundle = new Bundle();
							bundle.putBoolean("suc", true);
							bundle.putInt("pro", progress);
							sendResult(MSG_UPDATERESULT, bundle, callback);
							lastPro = progress;
						}
					}
				}else{
					// Start and finish replies advance the step unconditionally once their type
					// matches.
					step++;
				}
				// Success at 100 is reported as soon as the download completes, before the finish
				// command is sent.
				if(step==2){
					Bundle bundle = new Bundle();
					bundle.putBoolean("suc", true);
					bundle.putInt("pro", 100);
					sendResult(MSG_UPDATERESULT, bundle, callback);
				}
			}
		}else{
			int pro = offset*100/dataToUpdate.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle, callback);
			isExist = true;
		}
	}
    
	/**
	 * Reads collect the stream in 1024-byte pieces until end of stream, and the stream is closed
	 * here. A read failure is raised as an unchecked exception.
	 */
	private byte[] getUpdateData(InputStream in){
		byte[] dataToUpdate = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int availableLen = 1024;
			int reallyLen = 0;
			byte[] onceData;
			while(reallyLen!=-1){
				onceData = new byte[1024];
				// A read of 0 bytes writes nothing and the loop continues. Only -1 ends the loop.
				reallyLen = in.read(onceData, 0, availableLen);
				if(reallyLen>0){
					bos.write(onceData, 0, reallyLen);
				}
			}
			dataToUpdate = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// The wrapped exception reaches sendError as a RuntimeException, so it is reported
			// with generic code 36.
			throw new RuntimeException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dataToUpdate;
	}

    /**
     * 升级app
     */

    public byte[] update_app(byte request_state,byte[] offset, byte[] data) throws Exception {
        // request_state 1, 2 and 3 are the start, data and finish commands used by loadData and
        // downloadData.
        return command.update_app(request_state, offset, data);

    }

    
    @Override
    public void checkKey(final int index, MPOSControllerCallback callback) {
    	if(callback==null){
    		throw new RuntimeException("无效回调对象");
    	}
        final MPOSControllerCallback __callback = callback;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The second argument, 130, is fixed for every key check.
                    byte[] result = command.getCheckVal(index, 130);
                    boolean exist;
                    if(result[0]==1){
                    	exist = true;
                    }else{
                    	exist = false;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("exist", exist);
                    bundle.putByteArray("cv", ByteUtil.cut(result, 1, 4));
                    sendResult(MSG_CHECKKEYSUC, bundle, __callback);
                } catch (Exception e) {
                    sendError(e, __callback);
                }
            }
        });
        thread.start();
	}


    /**
     * Runs on whichever thread calls it, not on the main thread. Codes without a case are ignored.
     * The callback must be non-null; most operations do not check this before reaching here.
     */
    public void sendResult(int what, Bundle bundle,
                                  MPOSControllerCallback callback) {
        switch (what) {
            case MSG_ERROR:
                // Bundle.getInt returns 0 when "errCode" was never set, as happens for an empty
                // error Bundle.
                callback.onError(bundle.getInt("errCode"), bundle.getString("errMsg"));
                break;
            case MSG_SWIPE_COMPLETED:
                callback.onCardSwipeSuc(bundle.getString("ksn"), bundle.getString("random"), bundle.getString("cusMac"), bundle.getString("pan"), bundle.getString("expire"), bundle.getString("one"), bundle.getString("track"));
                break;
            case MSG_UPDATERESULT:
                callback.onUpdateResult(bundle.getInt("pro"), bundle.getBoolean("suc"));
                break;
            case MSG_PIN_COMPLETED:
                callback.onPinInputSuc(bundle.getString("random"), bundle.getInt("pinLen"), bundle.getString("pinBlock"));
                break;
            case MSG_PBOC_RESULT:
                callback.onStartPbocSuc(bundle.getString("execute"), bundle.getString("cusMac"), bundle.getString("result"));
                break;
            case MSG_SECOND_PBOC_RESULT:
                callback.onSecondPbocSuc(bundle.getByteArray("result"));
                break;
            case MSG_SETTIMESUC:
                callback.onSetTimeSuc();
                break;
            case MSG_RESETSUC:
                callback.onResetSuc();
                break;
            case MSG_CHECKKEYSUC:
                // The check result is repackaged from the Bundle into a map with keys "exist" and
                // "cv".
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("exist", bundle.getBoolean("exist"));
                map.put("cv", bundle.getByteArray("cv"));
                callback.onCheckKeySuc(map);
                break;
            case MSG_CHECKMACSUC:
                callback.onCheckMacSuc();
                break;
            case MSG_UPCASUC:
                callback.onUpCASuc();
                break;
            case MSG_UPAIDSUC:
                callback.onUpAIDSuc();
                break;
            case MSG_ENDPBOCSUC:
                callback.onEndPBOCSuc();
                break;
            case MSG_DISPERSEWKSUC:
                callback.onDisperseWKSuc();
                break;
            case MSG_GET_MPOSVERSIONSUC:
                callback.onGetMPOSVersionSuc((MPOSVersion)bundle.getSerializable("version"));
                break;
            case MSG_CHECKMACFAIL:
                callback.onCheckMacFail();
                break;
            case MSG_DETECT_IC:
                callback.onDetectIC_Card();
                break;
        }
    }
    /**
     * These private codes link each producer to its case in sendResult and must stay distinct. The
     * success and failure MAC codes are separate values.
     */
    private static final int MSG_GET_MPOSVERSIONSUC = 8;
    private static final int MSG_DISPERSEWKSUC = 10;
    private static final int MSG_RESETSUC = 14;
    private static final int MSG_UPCASUC = 15;
    private static final int MSG_UPAIDSUC = 16;
    private static final int MSG_ENDPBOCSUC = 17;
    private static final int MSG_SETTIMESUC = 13;
    private static final int MSG_CHECKKEYSUC = 22;
    private static final int MSG_CHECKMACSUC = 25;
    private static final int MSG_CHECKMACFAIL = 26;
    private static final int MSG_ERROR = 0;
    private static final int MSG_SWIPE_COMPLETED = 2;
    private static final int MSG_UPDATERESULT = 3;
    private static final int MSG_PIN_COMPLETED = 5;
    private static final int MSG_PBOC_RESULT = 6;
    private static final int MSG_SECOND_PBOC_RESULT = 7;
    private static final int MSG_DETECT_IC = 24;

    /**
     * 搜索蓝牙
     * @param tmo 搜索超时时间
     */
    @Override
    public void discovery(int tmo, BluetoothController.BluetoothSearchListener listener) {
        // Uses the context saved by the latest getInstance call.
        bController.discovery(mContext,tmo,listener);
    }

    /**
     * 连接蓝牙
     * @param address 蓝牙地址
     * @param listener 蓝牙连接回调接口
     */
    @Override
    public void connect(String address,BluetoothController.BluetoothStateListener listener) {
        bController.connect(address,listener);
    }

    /**
     * 关闭蓝牙连接
     */
    @Override
    public void stop() {
        bController.stop();
    }

    @Override
    public boolean isConnected() {
        // Only a controller state equal to 3 counts as connected; every other state returns false.
        boolean isConnect = false;
        if (bController.getState() == 3){
            isConnect = true;
        }
        return isConnect;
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
