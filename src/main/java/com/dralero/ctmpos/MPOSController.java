/*
 * Wraps a card reader's command channel in an asynchronous callback API. Most public operations
 * start a new thread, call the shared static Command and hand the outcome to the shared static
 * Handler as a Message: its what picks the callback method and its obj carries the caller's
 * MPOSControllerCallback. Failures on those threads go through sendError, which turns the
 * exception into an error code and message. getPsam, getMchntCD and getTermID instead run on the
 * caller's thread and throw directly. Firmware update is a three-phase state machine spread over
 * updateApp, loadData and dealResult, which share step, expectedOffset and the stop flag isExist.
 */
package com.dralero.ctmpos;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MPOSController implements MPOSControllerInf {

	/**
	 * Created when the class loads. Its constructor creates the shared Command, so command is set
	 * before any instance method can run.
	 */
	private static MPOSController mposController = new MPOSController();
	/**
	 * Set only by getInstance. The Bluetooth methods at the end dereference it, so getInstance
	 * must be called before them.
	 */
	private static BluetoothController bController = null;
	private static Command command = null;
	/**
	 * Overwritten on every getInstance call, so discovery uses the Context from the most recent
	 * call.
	 */
	private static Context mContext = null;
	/******************** 消息类型常量(静态Handler) ******************/
	private static final int MSG_ERROR = 0;
	/**
	 * Each constant is the what of a Message, and handleMessage switches on it to choose one
	 * callback method.
	 */
	private static final int MSG_SWIP_EDETECTED = 1;
	private static final int MSG_SWIPE_COMPLETED = 2;
	private static final int MSG_UPDATERESULT = 3;
	private static final int MSG_PIN_EDETECTED = 4;
	private static final int MSG_PIN_COMPLETED = 5;
	private static final int MSG_SECOND_PBOC_RESULT = 7;//第二次pboc
	private static final int MSG_GET_MPOSVERSIONSUC = 8;
	private static final int MSG_DISPERSETMKSUC = 9;
	private static final int MSG_DISPERSEWKSUC = 10;
	private static final int MSG_CALMACSUC = 11;
	private static final int MSG_GETTIMESUC = 12;
	private static final int MSG_SETTIMESUC = 13;
	private static final int MSG_RESETSUC = 14;
	private static final int MSG_UPCASUC = 15;
	private static final int MSG_UPAIDSUC = 16;
	private static final int MSG_ENDPBOCSUC = 17;
	private static final int MSG_SETDATAONESUC = 18;
	private static final int MSG_GETDATAONESUC = 19;
	private static final int MSG_SETDATATWOSUC = 20;
	private static final int MSG_GETDATATWOSUC = 21;
	private static final int MSG_CHECKKEYSUC = 22;
	private static final int MSG_TERMINALSHOWSUC = 23;
	private static final int MSG_PBOC_RESULT_EXECUTE = 25;
	private MPOSControllerInf.CMPOSControllerState mCMPOSControllerState;
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that loads this class.
	 * Every callback therefore runs on that thread, not on the worker threads that post the
	 * messages.
	 */
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The callback travels in msg.obj, so this single static Handler can serve any number
			// of callers at once.
			MPOSControllerCallback callback = (MPOSControllerCallback) msg.obj;
			// Success messages posted with a null Bundle still arrive with an empty Bundle here,
			// so the getters below return their defaults.
			Bundle bundle = msg.getData();
			switch(msg.what){
				case MSG_ERROR:
					callback.onError(bundle.getInt("errCode"), bundle.getString("errMsg"));
					break;
				case MSG_SECOND_PBOC_RESULT:
					callback.onSecondPbocSuc(bundle.getByteArray("result"));
					break;
				case MSG_SWIP_EDETECTED:
					callback.onCardSwipeDetected(bundle.getInt("resEvent"));
					break;
				case MSG_SWIPE_COMPLETED:
					callback.onCardSwipeSuc(
							bundle.getString("pan"),
							bundle.getString("expire"),
							bundle.getString("one"),
							bundle.getString("two"),
							bundle.getString("three"));
					break;
				case MSG_PIN_EDETECTED:
					callback.onPinEnterDetected(bundle.getInt("resEvent"));
					break;
				case MSG_PIN_COMPLETED:
					callback.onPinInputSuc(bundle.getInt("pinLen"), bundle.getByteArray("pinBlock"));
					break;
				case MSG_UPDATERESULT:
					callback.onUpdateResult(bundle.getInt("pro"), bundle.getBoolean("suc"));
					break;
				case MSG_GET_MPOSVERSIONSUC:
					callback.onGetMPOSVersionSuc((MPOSVersion) bundle.getSerializable("version"));
					break;
				case MSG_DISPERSETMKSUC:
					callback.onDisperseTMKSuc();
					break;
				case MSG_DISPERSEWKSUC:
					callback.onDisperseWKSuc();
					break;
				case MSG_CALMACSUC:
					callback.onCalMACSuc(bundle.getByteArray("result"));
					break;
				case MSG_GETTIMESUC:
					callback.onGetTimeSuc(bundle.getString("time"));
					break;
				case MSG_SETTIMESUC:
					callback.onSetTimeSuc();
					break;
				case MSG_RESETSUC:
					callback.onResetSuc();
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
				case MSG_SETDATAONESUC:
					callback.onSetDataOneSuc();
					break;
				case MSG_GETDATAONESUC:
					callback.onGetDataOneSuc(bundle.getString("data"));
					break;
				case MSG_SETDATATWOSUC:
					callback.onSetDataTwoSuc();
					break;
				case MSG_GETDATATWOSUC:
					callback.onGetDataTwoSuc(bundle.getString("data"));
					break;
				case MSG_CHECKKEYSUC:
					// Repacks the two Bundle entries into a map with the keys exist and cv for
					// onCheckKeySuc.
					Map<String ,Object> map = new HashMap<>();
					map.put("exist",bundle.getBoolean("exist"));
					map.put("cv",bundle.getByteArray("cv"));
					callback.onCheckKeySuc(map);
					break;
				case MSG_TERMINALSHOWSUC:
					callback.onTerminalShowSuc();
					break;
				case MSG_PBOC_RESULT_EXECUTE:
					callback.onStartPbocSuc(
							bundle.getByteArray("result"),
							bundle.getString("pan"),
							bundle.getString("two"),
							bundle.getString("expire"),
							bundle.getString("execute"));
					break;
			}
		}
	};
	/**
	 * Private, so instances come only from the static initializer or getInstance. It creates the
	 * shared Command only while command is null.
	 */
	private MPOSController(){
		if(command == null){
			command = new Command();
		}
	}

	/**
	 * Records the context on every call and fetches the BluetoothController only the first time.
	 * Every call returns the same controller.
	 */
	public static MPOSController getInstance(Context context){
		mContext = context;
		if(mposController == null){
			mposController = new MPOSController();
		}
		if(bController == null){
			bController = BluetoothController.getInstance();
		}
		return mposController;
	}

	@Override
	public MPOSControllerInf.CMPOSControllerState getCMPOSState(){
		return mCMPOSControllerState;
	}

	@Override
	public void getMPOSVerion(final MPOSControllerCallback callback) {
		// Runs the device exchange off the caller's thread. The version object goes back in a
		// Bundle as a Serializable.
		new Thread(new Runnable() {

			public void run() {
				try {
					MPOSVersion mposVerion = command.getMPOSVerion();
					Bundle bundle = new Bundle();
					bundle.putSerializable("version", mposVerion);
					sendResult(MSG_GET_MPOSVERSIONSUC, bundle, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	@Override
	public void disperseTMK(final int tmkIdx,final byte[] mkey, final MPOSControllerCallback callback) {
		new Thread(new Runnable() {

			public void run() {
				try {
					// Checks run before any device traffic. A null key, a key length other than 8
					// or 16, or an index outside 0..2 each raise error code 4.
					if(mkey == null){
						throw new MPOSException((byte) 4, "参数主密钥为空");
					}else if(mkey.length != 8 && mkey.length != 16){
						throw new MPOSException((byte) 4, "主密钥长度错误");
					}else if(tmkIdx < 0 || tmkIdx > 2){
						throw new MPOSException((byte) 4, "主密钥索引超出范围");
					}
					// The key goes into a zeroed 16-byte buffer. An 8-byte key leaves bytes 8..15
					// as zero, whereas calKey repeats an 8-byte key.
					byte[] mainKey = new byte[16];
					System.arraycopy(mkey, 0, mainKey, 0, mkey.length);
					byte mKeyType = 0x07;
					command.disperseTMK(mKeyType, tmkIdx, mainKey);
					sendResult(MSG_DISPERSETMKSUC, null, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	@Override
	public void startSwipe(int rmode,int hinflag,final int tmo,int promflag,final String tradeType,final String amt,final int tmkIdx, final MPOSControllerCallback listener) {
		// Delegates with trackEncryption 0xff, which takes the trailing-F trimming branch of the
		// full overload.
		startSwipe(rmode, hinflag, tmo, promflag, tradeType, amt, tmkIdx, 0xff, listener);
	}

	@Override
	public void startSwipe(final int rmode,final int hinflag,final int tmo,final int promflag,final String tradeType,final String amt,final int tmkIdx,final int trackEncryption, final MPOSControllerCallback listener) {
		new Thread(new Runnable() {

			public void run() {
				try {
					Bundle mBundle = new Bundle();
					// Eight zero bytes are sent as the transaction code.
					byte[] txnCode = new byte[8];
					Arrays.fill(txnCode, (byte)0x00);
					byte[] trade = null;
					// tradeType is optional: null sends a null trade field, more than 10
					// characters gives error 4, and otherwise it is encoded as GBK.
					if(tradeType != null){
						if(tradeType.length() > 10){
							throw new MPOSException((byte) 4 ,"非法参数：交易类型");
						}else{
							trade = tradeType.getBytes("GBK");
						}
					}
					if(amt == null){
						throw new MPOSException((byte) 4 ,"非法参数：金额");
					}else{
						// amt is a hex string turned into bytes, so "000000000100" becomes six
						// bytes.
						byte[] amount = StringUtil.hexStringToByte(amt);
						// The code waits for a swipe result only when the device accepts the start
						// command. A false return ends the thread without any callback.
						if(command.startSwipe(((byte)rmode), txnCode, hinflag, tmo, trade, amount, 0, null,((byte) promflag), (byte)trackEncryption,tmkIdx)){
							//刷卡超时时间
							int timeout = tmo;
							// A tmo of 0 is turned into 9999999 for the wait on the swipe report,
							// which in practice means no limit.
							if(tmo == 0){
								timeout = 9999999;
							}
							//上报刷卡结果
							int resEvent = command.reportSwipeResult(timeout);
							// Device event codes are remapped before onCardSwipeDetected: 4
							// becomes 2, 3 stays 3 and 5 becomes 1. These three end the operation
							// without reading card data, and 51 sends nothing at all.
							if(resEvent == 4){
								mBundle.putInt("resEvent", 2);
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
							}else if(resEvent == 3){
								mBundle.putInt("resEvent", 3);
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
							}else if(resEvent == 5){
								mBundle.putInt("resEvent", 1);
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
							}else if(resEvent != 51){
								if(resEvent == 6 || resEvent == 0){
									mBundle.putInt("resEvent", 0);
								}
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
								// Reply layout: 10 bytes of PAN, 2 bytes of expiry, then three
								// tracks, each a length byte followed by its payload. A length
								// byte of 0xFF reads as -1 and means the track is absent and has
								// no payload. For example, the bytes 0xFF, 0x05, then five bytes,
								// then 0xFF give no track 1, a five-byte track 2 and no track 3.
								byte[] resData = command.getSwipeData();
								int pos = 0;
								byte[] pan = new byte[10];
								System.arraycopy(resData, 0, pan, 0, 10);
								pos += 10;
								byte[] expireDT = new byte[2];
								byte[] oneTD = null;
								byte[] twoTD = null;
								byte[] threeTD = null;
								//有效期
								System.arraycopy(resData, 10, expireDT, 0, 2);
								pos += 2;
								//1磁道数据
								int one_TK_Len = resData[pos];
								pos++;
								if(one_TK_Len != -1){
									oneTD = new byte[one_TK_Len];
									System.arraycopy(resData, pos, oneTD, 0, one_TK_Len);
									pos += one_TK_Len;
								}
								//2磁道数据
								int two_TK_Len = resData[pos];
								pos++;
								if(two_TK_Len != -1){
									twoTD = new byte[two_TK_Len];
									System.arraycopy(resData, pos, twoTD, 0, two_TK_Len);
									pos += two_TK_Len;
								}
								//3磁道数据
								int three_TK_Len = resData[pos];
								pos++;
								if(three_TK_Len != -1){
									threeTD = new byte[three_TK_Len];
									System.arraycopy(resData, pos, threeTD, 0, three_TK_Len);
								}
								// The swipe fails with error 13 only when all three tracks are
								// absent.
								if(one_TK_Len == -1 && two_TK_Len == -1 && three_TK_Len == -1){
									throw new MPOSException((byte) 13 , "读取磁道数据错误");
								}
								String two = HexUtil.toString(twoTD);
								String three = HexUtil.toString(threeTD);
								Log.d("", "trackEncryption:"+trackEncryption);
								// When trackEncryption is 0xff or 0x01, one trailing 'F' is
								// dropped from the hex of tracks 2 and 3, so "ABC1F" becomes
								// "ABC1". A track whose hex is exactly sixteen F characters is
								// left as it is.
								if(trackEncryption == 0xff || trackEncryption == 0x01){
									Log.d("", "xxx:"+trackEncryption);
									if(two != null && !two.isEmpty() && !two.equalsIgnoreCase("FFFFFFFFFFFFFFFF")){
										char lastChar = two.charAt(two.length() - 1);
										if(lastChar == 'F'){
											two = two.substring(0, two.length() - 1);
										}
									}
									if(three != null && !three.isEmpty() && !three.equalsIgnoreCase("FFFFFFFFFFFFFFFF")){
										char lastChar = three.charAt(three.length() - 1);
										if(lastChar == 'F'){
											three = three.substring(0, three.length() - 1);
										}
									}
								}

								Bundle mBundle2 = new Bundle();
								// The 10 PAN bytes give 20 hex digits, and every 'F' character in
								// that string is removed. A 16-digit number padded with four F
								// therefore comes out as its 16 digits.
								mBundle2.putString("pan", HexUtil.toString(pan).replace("F", ""));
								mBundle2.putString("expire", HexUtil.toString(expireDT));
								mBundle2.putString("one", HexUtil.toString(oneTD));
								mBundle2.putString("two", two);
								mBundle2.putString("three", three);
								sendResult(MSG_SWIPE_COMPLETED, mBundle2, listener);
							}
						}
					}
				} catch (Exception e) {
					sendError(e , listener);
				}
			}
		}).start();
	}

	@Override
	public void startInputPIN(final int maxLen,final int minLen,final int tmkIdx,final int tmo,final String fmtPan,final String transTp,final String amt,final String showPan,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {

			public void run() {
				try {
					byte[] txnCode = new byte[8];
					Arrays.fill(txnCode, (byte)0x00);
					// The trade type is copied into a zero-filled 10-byte buffer, and a null
					// transTp sends ten zero bytes.
					byte[] mtransTp = new byte[10];
					byte[] transTps;
					if(transTp == null){
						transTps = new byte[10];
					}else{
						transTps = transTp.getBytes("GBK");
					}
					if(tmkIdx < 0 || tmkIdx > 2){
						throw new MPOSException((byte) 4, "主密钥索引超出范围");
					}
					int len = transTps.length;
					// The limit is counted in GBK bytes, so text longer than 10 encoded bytes
					// gives error 4.
					if(len > 10){
						throw new MPOSException((byte) 4, "非法数据：交易类型");
					}
					System.arraycopy(transTps, 0, mtransTp, 0, len);
					if(fmtPan == null){
						throw new MPOSException((byte) 4, "参数错误");
					}
					// fmtPan must not be null. Both fmtPan and amt are hex strings converted to
					// bytes.
					byte[] fmtPans = StringUtil.hexStr2Bytes(fmtPan);
					byte[] amts = StringUtil.hexStr2Bytes(amt);
					byte[] showPans = null;
					if(showPan == null){
						throw new MPOSException((byte) 4, "非法参数：显示卡号");
					}else{
						showPans = showPan.getBytes("GBK");
					}
					Bundle mBundle = new Bundle();
					// As with startSwipe, a false start or a code of 51 below ends the thread
					// without any callback.
					if(command.startInputPIN(txnCode, maxLen, minLen, tmo, tmkIdx, fmtPans, mtransTp, amts, (byte)1, showPans)){
						//输入密码超时时间
						int timeout = tmo;
						if(tmo == 0){
							timeout = 9999999;
						}
						//上报密码结果
						int resEvent = command.reportInputPinResult(timeout);
						// Codes 2 and 3 are reported unchanged and stop there. Code 1 skips the
						// device read and completes with pinLen 0 and eight 0xFF bytes as the
						// block. Any other code reports detection (0 for code 0, otherwise an
						// empty Bundle) and then reads the PIN data.
						if(resEvent == 2){
							mBundle.putInt("resEvent", 2);
							sendResult(MSG_PIN_EDETECTED, mBundle, callback);
						}else if(resEvent == 3){
							mBundle.putInt("resEvent", 3);
							sendResult(MSG_PIN_EDETECTED, mBundle, callback);
						}else if(resEvent != 51){
							if(resEvent == 1){
								Bundle resultBundle = new Bundle();
								resultBundle.putInt("pinLen", 0);
								resultBundle.putByteArray("pinBlock", new byte[]{(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff});
								sendResult(MSG_PIN_COMPLETED, resultBundle, callback);
							}else{
								if(resEvent == 0){
									mBundle.putInt("resEvent", 0);
								}
								sendResult(MSG_PIN_EDETECTED, mBundle, callback);
								// Byte 0 of the reply is the PIN length and bytes 1..8 are the PIN
								// block.
								byte[] resData = command.getPinData();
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
	 * Validates on the caller's thread and then hands off to startInputPIN's worker thread. It
	 * builds a 16-character formatted PAN from "0000" plus the 12 characters before the last one.
	 * For example, "1234567890123456" (length 16) takes substring(3, 15), "456789012345", and
	 * gives "0000456789012345". A PAN shorter than 13 or longer than 19 characters gives error 4.
	 */
	public void startInputPINByUP(final int maxLen,final int minLen,final int tmkIdx,final int tmo,String pan,final String transTp,final String amt,final String showPan,final MPOSControllerCallback callback){
		try {
			if(pan == null){
				throw new MPOSException((byte) 4, "参数错误");
			}else{
				int panLen = pan.length();
				if(panLen < 13 || panLen > 19){
					throw new MPOSException((byte) 4, "参数错误");
				}
				final String calPan = "0000" + pan.substring(panLen - 13, panLen - 1);
				startInputPIN(maxLen, minLen, tmkIdx, tmo, calPan, transTp, amt, showPan, callback);
			}
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * Compares exact classes, so a subclass of NullPointerException or
	 * ArrayIndexOutOfBoundsException falls through to code 36 like any other exception. Those two
	 * exact classes give code 33. An MPOSException with a null message leaves the Bundle empty, so
	 * onError receives 0 and null.
	 */
	private void sendError(Exception e , MPOSControllerCallback callback){
		Message msg = Message.obtain();
		msg.what = MSG_ERROR;
		msg.obj = callback;
		Bundle bundle = new Bundle();
		if(e.getClass().equals(NullPointerException.class)){
			bundle.putInt("errCode", 33);
			bundle.putString("errMsg", "空指针异常");
		}else if(e.getClass().equals(ArrayIndexOutOfBoundsException.class)){
			bundle.putInt("errCode", 33);
			bundle.putString("errMsg", "数组越界异常");
		}else if(e.getClass().equals(MPOSException.class)){
			MPOSException mposException = (MPOSException) e;
			if(mposException != null && mposException.getMessage() != null){
				bundle.putInt("errCode", mposException.getErrCode());
				bundle.putString("errMsg", mposException.getMessage());
			}
		}else{
			bundle.putInt("errCode", 36);
			bundle.putString("errMsg", "其他执行异常");
		}
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	@Override
	public void getTime(final MPOSControllerCallback callback){
		new Thread(new Runnable() {
			
			public void run() {
				try {
					// The device's time bytes are decoded as GBK text.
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
	public void setTime(final byte[] time, final MPOSControllerCallback callback){
		new Thread(new Runnable() {
			
			public void run() {
				try {
					// The time bytes are passed to the device unchanged; only null is rejected.
					if(time == null){
						throw new MPOSException((byte) 4, "非法参数：时间");
					}else{
						command.setTime(time);
					}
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
	public void updateCA(final int flag,final byte[] ca,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					byte[] _ca = ca;
					// With flag 1 no CA payload is sent, whatever ca holds.
					if(flag == 1){
						_ca = null;
					}
					command.updateCA(flag, _ca);
					sendResult(MSG_UPCASUC, null, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}
	
	@Override
	public void updateAID(final int flag,final byte[] aid,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					byte[] _aid = aid;
					// With flag 1 no AID payload is sent, whatever aid holds.
					if(flag == 1){
						_aid = null;
					}
					command.updateAID(flag, _aid);
					sendResult(MSG_UPAIDSUC, null, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}
	
	@Override
	public void startPBOC(final byte[] tlvData,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {
			
			public void run() {
				try {
					if(tlvData == null){
						throw new MPOSException((byte) 4, "非法参数：tlv数据");
					}else{
						// Waits 60 for the transaction result. A false return from the start or
						// the report ends the thread without any callback.
						if(command.startPBOC(tlvData)){
							if(command.reportPBOCResult(60)){
								byte[] pbocResult = command.getPBOCData();
								// Byte 0 of the reply is the execute result, as two hex
								// characters. Bytes 1..8 are skipped, and the TLV data starts at
								// byte 9.
								byte[] DF75 = ByteUtil.cut(pbocResult, 0, 1);
								String executeResult = StringUtil.byte2HexStr(DF75);
								String cardNo = null;
								String twoTD = null;
								String expireDT = null;
								byte[] data = null;
								byte[] result = ByteUtil.cut(pbocResult, 9, pbocResult.length - 9);
								// Only for result "03" is the TLV parsed. The card number is taken
								// from tag 5F34 and the track text from tag 57.
								if (executeResult.equalsIgnoreCase("03")) {
									Map<String, String> map = TlvUtil.tlvToMap(result);
									cardNo = map.get("5F34");
									twoTD = map.get("57");

									// Copies twenty specific tags into a separate map, which is
									// re-encoded as the result bytes.
									Map<String, String> nMap = new HashMap<>();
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

									// If tag 57 is missing, data stays null, so the callback gets
									// null result bytes and a null expiry.
									if (twoTD != null) {
										int index = twoTD.indexOf("D");
										if (index != -1) {
											// The expiry is the four characters after the first
											// 'D'. For example, a 'D' at index 16 gives characters
											// 17 through 20.
											expireDT = twoTD.substring(index + 1, index + 5);
										}
										data = TlvUtil.mapToTlv(nMap);
									}
								} else {
									// Any other execute result passes the raw TLV bytes on
									// unchanged, with null pan, two and expire.
									data = result;
								}
								Bundle bundle = new Bundle();
								bundle.putByteArray("result", data);
								bundle.putString("pan", cardNo);
								bundle.putString("two", twoTD);
								bundle.putString("expire", expireDT);
								bundle.putString("execute", executeResult);

								sendResult(MSG_PBOC_RESULT_EXECUTE, bundle, callback);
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
	 * bundle may be null for callbacks that carry no data, and the Handler then sees an empty
	 * Bundle.
	 */
	private void sendResult(int what, Bundle bundle, MPOSControllerCallback callback){
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = callback;
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void secondPBOC(final byte[] authRespond,final byte[] tlvData,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {
			
			public void run() {
				try {
					// authRespond is required, and its error text refers to field 39.
					if(authRespond == null){
						throw new MPOSException((byte) 4, "非法参数：39域");
					}else{
						if(tlvData != null){
							android.util.Log.e("secondPBOC", "tlv data"+ tlvData.toString());
							// The supplied TLV is parsed, tag 9F36 is dropped, tag 8A is set to
							// the hex of authRespond, and the map is re-encoded. Without tlvData,
							// only tag 8A is sent. Both branches wait 60 for the result and return
							// getSecondPBOCData.
							Map<String, String> icMap = TlvUtil.tlvToMap(tlvData);
							icMap.remove("9F36");
							icMap.put("8A", StringUtil.byte2HexStr(authRespond));
							byte[] result = TlvUtil.mapToTlv(icMap);
							if(command.secondPBOC(result)){
								if(command.reportSecondPBOCResult(60)){
									Bundle bundle = new Bundle();
									bundle.putByteArray("result", command.getSecondPBOCData());
									sendResult(MSG_SECOND_PBOC_RESULT, bundle, callback);
								}
							}
						}else{
							Map<String, String> icMap = new HashMap<>();
							icMap.put("8A", StringUtil.byte2HexStr(authRespond));
							byte[] result = TlvUtil.mapToTlv(icMap);
							if(command.secondPBOC(result)){
								if(command.reportSecondPBOCResult(60)){
									Bundle bundle = new Bundle();
									bundle.putByteArray("result", command.getSecondPBOCData());
									sendResult(MSG_SECOND_PBOC_RESULT, bundle, callback);
								}
							}
						}
					}
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	@Override
	public void endPBOC(final int flag,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {
			
			public void run() {
				try {
					// flag is passed to the device unchanged, and success carries no data.
					command.endPBOC(flag);
					sendResult(MSG_ENDPBOCSUC, null, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	//查询电子现金余额，接口还没准备
	public byte[] query_e_cash(byte timeout) throws Exception {
		// Returns null without contacting the device.
		return null;
	}

	//读取PSAM卡卡号
	public String getPsam() throws Exception ,MPOSException {
		// Runs on the caller's thread, so it blocks and throws directly. It asks for tag 0x0000
		// with a length field of 0x0011.
		byte[] tag = new byte[2];
		byte[] len = new byte[2];
		len[1] = 0x11;
		byte[] data = command.getData(tag, len);
		Log.d("CMPOSController", "读取PSAM成功");
		Log.d(getClass(), StringUtil.byte2HexStr(data));
		return StringUtil.byteTostrGBK(data);
	}
	
	/**
	 * Synchronous read of tag 0x0011, with its bytes decoded as GBK.
	 */
	@Override
	public String getMchntCD() throws Exception {
		byte[] tag = new byte[2];
		tag[1] = 0x11;
		byte[] len = new byte[2];
		len[1] = 0x11;
		byte[] data = command.getData(tag, len);
		return StringUtil.byteTostrGBK(data);
	}

	/**
	 * Synchronous read of tag 0x0022, with its bytes decoded as GBK.
	 */
	@Override
	public String getTermID() throws Exception {
		byte[] tag = new byte[2];
		tag[1] = 0x22;
		byte[] len = new byte[2];
		len[1] = 0x11;
		byte[] data = command.getData(tag, len);
		return StringUtil.byteTostrGBK(data);
	}

	@Override
	public void setUserDefinedDataOne(final String Data,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {
			
			public void run() {
				try {
					if(Data == null){
						throw new MPOSException((byte) 4, "非法参数：数据一");
					}else{
						byte[] data = null;
						try {
							data = Data.getBytes("GBK");
						} catch (UnsupportedEncodingException e) {
						}
						// The payload is a length byte followed by the GBK bytes. For example,
						// "ABC" gives {3,'A','B','C'} and a length field of {0x00,0x04}. The
						// length byte comes from a cast to byte.
						byte[] all = new byte[data.length +1];
						all[0] = (byte)data.length;
						System.arraycopy(data, 0, all, 1, data.length);
						byte[] tag = new byte[]{0x00,0x33};
						byte[] len = new byte[]{0x00,(byte)(data.length + 1)};
						command.setData(tag, len, all);
						sendResult(MSG_SETDATAONESUC, null, callback);
					}
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}
	
	@Override
	public void getUserDefinedDataOne(final MPOSControllerCallback callback){
		new Thread(new Runnable() {
			
			public void run() {
				try {
					byte[] tag = new byte[]{0x00,0x33};
					// Asks for 0x21 = 33 bytes, one length byte plus up to 32 data bytes. The
					// length is read from data[2], and the text is cut from
					// CorresponseUtil.cBuffer starting at offset 3.
					byte[] len = new byte[]{0x00,0x21};
					byte[] data = command.getData(tag, len);
					int dataLen = data[2];
					if(dataLen <=32 && dataLen >= 0){
						byte[] result = ByteUtil.cut(CorresponseUtil.cBuffer, 3, dataLen);
						String dataOne = StringUtil.byteTostrGBK(result);
						Bundle bundle = new Bundle();
						bundle.putString("data", dataOne);
						sendResult(MSG_GETDATAONESUC, bundle, callback);
					}else{
						Bundle bundle = new Bundle();
						bundle.putString("data", "000001000001");
						sendResult(MSG_GETDATAONESUC, bundle, callback);
					}
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}
	
	@Override
	public void setUserDefinedDataTwo(final String Data,final MPOSControllerCallback callback){
		new Thread(new Runnable() {
			
			public void run() {
				try {
					if(Data == null){
						throw new MPOSException((byte) 4, "非法参数：数据二");
					}else{
						byte[] data = null;
						try {
							data = Data.getBytes("GBK");
						} catch (UnsupportedEncodingException e) {
							throw new MPOSException((byte) 4, "数据格式转换出错");
						}
						byte[] all = new byte[data.length +1];
						all[0] = (byte)data.length;
						System.arraycopy(data, 0, all, 1, data.length);
						// Same layout as data one, but under tag 0x0054. Here an encoding failure
						// is turned into error 4.
						byte[] tag = new byte[]{0x00,0x54};
						byte[] len = new byte[]{0x00,(byte)(data.length + 1)};
						command.setData(tag, len, all);
						sendResult(MSG_SETDATATWOSUC, null, callback);
					}
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}
	
	@Override
	public void getUserDefinedDataTwo(final MPOSControllerCallback callback){
		new Thread(new Runnable() {
			
			public void run() {
				try {
					byte[] tag = new byte[]{0x00,0x54};
					byte[] len = new byte[]{0x00,0x21};
					byte[] data = command.getData(tag, len);
					int dataLen = data[2];
					// Unlike data one, a length outside 0..32 gives error 4 instead of a default
					// value.
					if(dataLen <=32 && dataLen >= 0){
						byte[] result = ByteUtil.cut(CorresponseUtil.cBuffer, 3, dataLen);
						String dataTwo = StringUtil.byteTostrGBK(result);
						Bundle bundle = new Bundle();
						bundle.putString("data", dataTwo);
						sendResult(MSG_GETDATATWOSUC, bundle, callback);
					}else{
						throw new MPOSException((byte) 4, "未设置数据");
					}
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}
	
	@Override
	public void disperseWKey(final int tmkId,final byte[] tdk,final byte[] mak,final byte[] pik,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {
			
			public void run() {
				try {
					// Fails only when all three keys are null. A missing key is sent as 16 zero
					// bytes with its length set to 0.
					if(tdk == null && mak == null && pik == null){
						throw new MPOSException((byte) 4, "参数错误");
					}
					KeyParams tdkKeyParams = calKey(tdk);
					byte[] tdk_cv = tdkKeyParams.cv;
					byte[] mTdk = tdkKeyParams.key;
					KeyParams makKeyParams = calKey(mak);
					byte[] mak_cv = makKeyParams.cv;
					byte[] mMak = makKeyParams.key;
					KeyParams pikKeyParams = calKey(pik);
					byte[] mPik = pikKeyParams.key;
					byte[] pik_cv = pikKeyParams.cv;
					int tdkId = tmkId;
					int makId = tmkId;
					// The flag is fixed, and all three key slots use tmkId as their index. Each
					// supplied key is sent with length 16, because calKey always produces 16
					// bytes.
					int wkEffectiveFlag = 0x87;
					int tdklen = tdk == null ? 0 : 16;
					int maklen = mak == null ? 0 : 16;
					int piklen = pik == null ? 0 : 16;
					command.disperseTDKey((byte) wkEffectiveFlag, tmkId, tdkId, tdklen, mTdk,tdk_cv, makId, maklen, mMak,mak_cv, tmkId, piklen, mPik,pik_cv);
					sendResult(MSG_DISPERSEWKSUC, null, callback);
				} catch (Exception e) {
					sendError(e ,callback);
				}
			}
		}).start();
	}

	/**
	 * Normalizes a key to a 16-byte key and a 4-byte check value. Length 0 or null leaves both
	 * zeroed. 8 repeats the key into both halves. 12 does the same and takes bytes 8..11 as the
	 * check value. 16 copies the key. 20 copies 16 key bytes and takes bytes 16..19 as the check
	 * value. Any other length gives error 4.
	 */
	private KeyParams calKey(byte[] data) throws Exception{
		KeyParams params = new KeyParams();
		params.key = new byte[16];
		params.cv = new byte[4];
		int dataLen = data == null ? 0 : data.length;
		switch(dataLen){
			case 0:
				break;
			case 8:
				System.arraycopy(data, 0, params.key, 0, 8);
				System.arraycopy(data, 0, params.key, 8, 8);
				break;
			case 12:
				System.arraycopy(data, 0, params.key, 0, 8);
				System.arraycopy(data, 0, params.key, 8, 8);
				System.arraycopy(data, 8, params.cv, 0, 4);
				break;
			case 16:
				System.arraycopy(data, 0, params.key, 0, 16);
				break;
			case 20:
				System.arraycopy(data, 0, params.key, 0, 16);
				System.arraycopy(data, 16, params.cv, 0, 4);
				break;
			default:
				throw new MPOSException((byte) 4, "参数错误");
		}
		return params;
	}

	/**
	 * Holds the pair that calKey returns.
	 */
	class KeyParams{
		byte[] key;
		byte[] cv;
	}

	@Override
	public void calMac(final int tmkIdx,final byte[] data,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {
			
			public void run() {
				try {
					if(tmkIdx < 0 || tmkIdx > 2){
						throw new MPOSException((byte) 4, "主密钥索引超出范围");
					}
					if(data == null){
						throw new MPOSException((byte) 4, "非法参数：计算数据");
					}
					// Mode 3 is fixed; only key indexes 0..2 are accepted, and data must not be
					// null.
					byte mode = 3;
					byte[] result = command.calMac(mode, tmkIdx, data);
					Bundle bundle = new Bundle();
					bundle.putByteArray("result", result);
					sendResult(MSG_CALMACSUC ,bundle, callback);
				} catch (Exception e) {
					sendError(e,callback);
				}
			}
		}).start();
	}
	
	@Override
	public void terminalShow(final int secondOffset,final String secondData,final int thirdOffset,final String thirdData,final int fourOffset,final String fourthData,final int tmo,final MPOSControllerCallback callback){
		new Thread(new Runnable() {
			
			public void run() {
				try {
					if(secondData == null){
						throw new MPOSException((byte) 4, "非法参数：二");
					}
					if(thirdData == null){
						throw new MPOSException((byte) 4, "非法参数：三");
					}
					if(fourthData == null){
						throw new MPOSException((byte) 4, "非法参数：四");
					}
					// Each of the three text lines is encoded as GBK. The offsets and the timeout
					// are passed on unchanged.
					command.displayOnTerminal(secondOffset, secondData.getBytes("GBK"), thirdOffset, thirdData.getBytes("GBK"), fourOffset, fourthData.getBytes("GBK"), tmo);
					sendResult(MSG_TERMINALSHOWSUC, null, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}
			}
		}).start();
	}

	/**
	 * Set when the device fails or rejects a phase, which ends the update loop.
	 */
	private boolean isExist;
	/**
	 * Maximum chunk size in bytes for each download request.
	 */
	private int loadLen = 1000;
	/**
	 * Highest progress percentage already reported, so that repeated percentages are not sent
	 * again.
	 */
	private int lastPro = 0;
	/**
	 * Update phase: 0 sends the start request, 1 sends the data chunks, 2 sends the end request,
	 * and 3 ends the loop.
	 */
	private int step;
	/**
	 * Offset at which the next chunk starts, taken from the device's last reply.
	 */
	private int expectedOffset;
	/**
	 * Guards against a second update. A call made while one is running returns without any
	 * callback.
	 */
	private boolean isDownload = false;

	@Override
	public void updateApp(final InputStream in, final MPOSControllerCallback callback) {
		if(!isDownload){
			isDownload = true;
			new Thread(){
				@Override
				public void run() {
					try {
						if(in == null){
							throw new MPOSException((byte) 4, "非法参数");
						}else{
							byte[] dataToUpdate = getUpdateData(in);
							if(dataToUpdate == null){
								throw new IOException();
							}
							// The shared state is reset so that a previous run's step, offset or
							// stop flag cannot carry over.
							isExist = false;
							step = 0;
							lastPro = 0;
							expectedOffset = 0;
							// Each loadData call makes one device exchange. The loop stops once
							// step goes past 2 or a failure sets isExist.
							do{
								loadData(dataToUpdate,callback);
							}while(step <=2 && !isExist);
						}
						isDownload = false;
					} catch (Exception e) {
						e.printStackTrace();
						isDownload = false;
						sendError(e,callback);
					}
				}
			}.start();
		}
	}

	/**
	 * Step 0 sends request 0x01 and step 2 sends 0x03, both with a zero offset and no data; step 1
	 * sends the next chunk with 0x02. A null reply reports failure with the current progress and
	 * stops the loop.
	 */
	private void loadData(byte[] dataToUpdate, MPOSControllerCallback callback) throws Exception{
		byte[] result = null;
		switch(step){
			case 0:
				result = update_app((byte)0x01, new byte[4],null);
				break;
			case 1:
				result = downloadData(dataToUpdate,callback);
				break;
			case 2:
				result = update_app((byte)0x03, new byte[4],null);
				break;
		}
		if(result == null){//下载失败
			// Progress is the percentage of bytes the device has confirmed. For example, 2000 of
			// 5000 gives 40.
			int pro = expectedOffset * 100 / dataToUpdate.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle, callback);
			isExist = true;
		}else{
			dealResult(dataToUpdate, result, callback);
		}
	}

	private byte[] downloadData(byte[] dataToUpdate, MPOSControllerCallback callback) throws Exception{
		byte[] paramUpdate;
		// The last chunk takes only the remaining bytes. For example, 2500 total bytes at offset
		// 2000 gives 500, and any other chunk is 1000 bytes. The offset is sent as four bytes.
		if(expectedOffset + loadLen> dataToUpdate.length){
			int len = dataToUpdate.length - expectedOffset;
			paramUpdate = new byte[len];
			System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, len);
		}else{
			paramUpdate = new byte[loadLen];
			System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, loadLen);
		}
		byte[] offset = StringUtil.intToByteArray(expectedOffset);
		byte[] result = update_app((byte)0x02,offset,paramUpdate);
		return result;
	}

	private void dealResult(byte[] dataToUpdate, byte[] result, MPOSControllerCallback callback){
		// Reply layout: byte 0 echoes the request type, bytes 1..2 are the status as characters,
		// and the last four bytes are the next offset. The status counts as success only when
		// those two bytes decode, in the platform charset, to "00".
		byte type = result[0];
		byte[] status = new byte[]{result[1],result[2]};
		String statusStr = new String(status);
		if("00".equals(statusStr)){//成功
			// A type mismatch reports a failure and sets isExist, which ends the update.
			if(type != step + 1){//状态不对
				//上报状态：失败（0%~99%）
				int pro = expectedOffset * 100 / dataToUpdate.length;
				Bundle bundle = new Bundle();
				bundle.putBoolean("suc", false);
				bundle.putInt("pro", pro);
				sendResult(MSG_UPDATERESULT, bundle, callback);
				isExist = true;
			}else{//状态正确
				byte[] offset = new byte[4];
				// The device's reply sets the next offset, including after step 0, so the device
				// decides where the next chunk starts.
				System.arraycopy(result, result.length - 4, offset, 0, 4);
				expectedOffset = StringUtil.byteArrayToInt(offset);
				// In step 1 the step advances only when the offset equals the total length.
				// Otherwise progress is sent only when the percentage rises: with 5000 bytes,
				// offsets 1000 and 2000 report 20 and 40, and a repeated 40 is not sent.
				if(step == 1){
					if(expectedOffset == dataToUpdate.length){//下载完毕
						step++;
					}else{
						//上报状态：进行中（0%~99%）
						int Progress = expectedOffset * 100 / dataToUpdate.length;
						if(Progress > lastPro){
							Bundle bundle = new Bundle();
							bundle.putBoolean("suc", true);
							bundle.putInt("pro", Progress);
							sendResult(MSG_UPDATERESULT, bundle, callback);
							lastPro = Progress;
						}
					}
				}else{
					step++;
				}
				// 100% is reported as soon as the last chunk is confirmed, before the end request
				// is sent. A successful step 2 then moves step to 3, which ends the loop without
				// another report.
				if(step == 2){
					//上报状态：成功（100%）
					Bundle bundle = new Bundle();
					bundle.putBoolean("suc", true);
					bundle.putInt("pro", 100);
					sendResult(MSG_UPDATERESULT, bundle, callback);
				}
			}
		}else{//失败
			//上报状态：失败（0%~99%）
			int pro = expectedOffset * 100 / dataToUpdate.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle, callback);
			isExist = true;
		}
	}

	/**
	 * Returns the whole stream as one array, and closes the stream in every case.
	 */
	private byte[] getUpdateData(InputStream in){
		byte[] dataToUpdate = null;
		try {
			// The stream is read to its end before the array is built. An IOException returns
			// null.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int rl = 0;
			while(rl != -1){
				byte[] readBytes = new byte[1024];
				rl = in.read(readBytes, 0, 1024);
				if(rl > 0){
					bos.write(readBytes, 0, rl);
				}
			}
			dataToUpdate = bos.toByteArray();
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

	/**
	 * Public pass-through to the device's update command, also used by loadData and downloadData.
	 */
	public byte[] update_app(byte request_state, byte[] offset, byte[] data) throws Exception {
		return command.update_app(request_state, offset, data);
	}

	@Override
	public void checkKey(final int index,final MPOSControllerCallback callback) {
		new Thread(new Runnable() {
			
			public void run() {
				try {
					// The second argument is fixed. A first byte of 0x01 means the key exists, and
					// bytes 1..4 are returned as its check value.
					byte[] result = command.getCheckVal(index, 130);
					boolean exist;
					if(result[0] == 0x01){
						exist = true;
					}else{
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
	
	/**
	 * The Bluetooth methods pass straight to the BluetoothController from getInstance; discovery
	 * also passes the stored Context.
	 */
	@Override
	public void discovery(int tmo,BluetoothController.BluetoothSearchListener listener) {
		bController.discovery(mContext,tmo,listener);
	}

	@Override
	public void connect(String address,BluetoothController.BluetoothStateListener listener) {
		bController.connect(address,listener);
	}

	@Override
	public void stop() {
		bController.stop();
	}

	@Override
	public int getState() {
		// Returns whatever state code the BluetoothController reports, unchanged.
		return bController.getState();
	}

	@Override
	public void stopDiscovery(){
		bController.stopDiscovery();
	}

	@Override
	public void closeBluetooth(){
		bController.closeBluetooth();
	}

}
