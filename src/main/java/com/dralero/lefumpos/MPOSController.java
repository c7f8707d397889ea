/*
 * Wraps a card reader's command set in an asynchronous callback API. For each callback-based
 * operation, a null callback throws at once. Otherwise the operation starts a new thread, calls
 * the shared static Command and posts the outcome as a Message to the static mHandler. mHandler
 * unpacks the Bundle and calls the matching MPOSControllerCallback method. sendResult carries
 * successes and sendError turns exceptions into an error code and message. A firmware update runs
 * a step machine (start, data chunks, finish) through loadData, downloadData and dealResult, which
 * share offset, step and progress fields on the singleton. getPsam, getMchntCD, getTermID and the
 * Bluetooth methods run synchronously on the caller's thread.
 */
package com.dralero.lefumpos;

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

/**
 * Used as a singleton: getInstance always hands out the eagerly created instance, whose fields
 * hold the firmware-update state, while Command and BluetoothController are static and shared by
 * every call.
 */
public class MPOSController implements MPOSControllerInf {
	/**
	 * Created once by the constructor and used by every worker thread, so overlapping operations
	 * all send their device requests through this one object.
	 */
	private static Command command;//执行指令的command

	//操作MposController的对外接口
	private static MPOSController mposController = new MPOSController();

	private CMPOSControllerState mCMPOSControllerState;

	// 程序下载状态
	private int expectedOffset;
	/**
	 * Update phase: 0 sends the start request, 1 sends data chunks and 2 sends the finish request.
	 * dealResult advances it, and reaching 3 ends updateApp's loop.
	 */
	private int step;
	/**
	 * Chunk size in bytes for each 0x02 data request built by downloadData.
	 */
	private int loadLen = 1000;
	/**
	 * Highest percent already reported in the data phase, so repeated replies at the same percent
	 * send no new progress callback.
	 */
	private int lastPro = 0;
	/**
	 * Set by any failed reply to stop the updateApp loop; cleared at the start of each update.
	 */
	private boolean isExist = false;
	/**
	 * True while an update thread runs; updateApp reads and sets it under the instance lock.
	 */
	private boolean isDownload = false;

	/**
	 * Assigned in getInstance, so getInstance must run before the Bluetooth forwarding methods,
	 * which dereference it.
	 */
	private static BluetoothController bController;

	/**
	 * Overwritten on every getInstance call; only discovery reads it.
	 */
	private static Context mContext;

	//消息类型定义
	private static final int MSG_SWIP_EDETECTED = 1;
	/**
	 * Each code selects one branch of mHandler.handleMessage. MSG_PBOC_RESULT and
	 * MSG_PBOC_RESULT_EXECUTE both reach onStartPbocSuc, the first with a boolean fallback flag
	 * and the second with the execute-result string as the last argument.
	 */
	private static final int MSG_PIN_EDETECTED = 4;
	private static final int MSG_SWIPE_COMPLETED = 2;
	private static final int MSG_ERROR = 0;
	private static final int MSG_PIN_COMPLETED = 5;
	private static final int MSG_UPDATERESULT = 3;
	private static final int MSG_PBOC_RESULT = 6;
	private static final int MSG_SECOND_PBOC_RESULT = 7;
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
	private static final int MSG_SWIPE_COMPLETED_TEST = 24;
	private static final int MSG_PBOC_RESULT_EXECUTE = 25;


	/**
	 * Private so instances come from getInstance; the null check keeps a single static Command
	 * even if another instance is constructed.
	 */
	private MPOSController() {
		if (command == null) {
			command = new Command();
		}
	}

	/**
	 * Each call replaces the stored Context and returns the same instance; the BluetoothController
	 * is fetched on the first call only.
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
	 * 获取MPOS信息
	 *
	 * @param callback
	 */
	@Override
	public void getMPOSVerion(final MPOSControllerCallback callback) {
		// A null callback throws on the caller's thread; every other failure happens on the worker
		// thread and reaches the callback through sendError.
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The device call blocks only this worker thread; the version object
						// travels to the handler as a Serializable.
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
	}

	/**
	 * 分散主密钥
	 */
	@Override
	public void disperseTMK(final int mkeyIdx, final byte[] mkey, final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mkey == null) {
						throw new MPOSException((byte) 4, "参数主密钥为空");
					}
					// The last 4 bytes are a check value, so a 12-byte input gives an 8-byte key
					// and a 20-byte input a 16-byte key; every other length is rejected with code
					// 4.
					if (mkey.length != 12 && mkey.length != 20) {
						throw new MPOSException((byte) 4, "主密钥长度错误");
					}
					byte[] masterKey = new byte[mkey.length - 4];
					byte[] checkVal = new byte[4];
					System.arraycopy(mkey, 0, masterKey, 0, mkey.length - 4);
					System.arraycopy(mkey, mkey.length - 4, checkVal, 0,
							4);

					// The byte 7 and the 1 are passed to Command unchanged; only the index, key
					// and check value come from the caller.
					command.disperseTMKCipher((byte) 7, mkeyIdx,
							1, masterKey, checkVal);
					sendResult(MSG_DISPERSETMKSUC, null, callback);
				} catch (Exception e) {
					sendError(e, callback);
				}

			}
		}).start();

	}

	/**
	 * 刷卡
	 */
	@Override
	public void startSwipe(final int rmode, final int hinflag,
						   final int tmo, final int promflag,
						   final String tradeType, final String amt,
						   final MPOSControllerCallback listener) {
		if (listener == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Bundle mBundle = new Bundle();
						boolean flag = false;
						byte[] fcode = new byte[8];
						Arrays.fill(fcode, (byte) 0);
						byte[] trade = null;
						// A null trade type is allowed and sent as null; more than 10 characters
						// is rejected before GBK encoding.
						if (tradeType != null) {
							if (tradeType.length() > 10) {
								throw new MPOSException((byte) 4,
										"非法参数：交易类型");
							} else {
								try {
									trade = tradeType.getBytes("GBK");
								} catch (UnsupportedEncodingException e) {
									throw new MPOSException((byte) 4,
											"非法参数：交易类型");
								}
							}
						}
						if (amt == null) {
							throw new MPOSException((byte) 4, "非法参数：金额");
						} else {
							byte[] amount = StringUtil.hexStringToByte(amt);
							// If the device refuses the start and this returns false, the thread
							// ends without any callback.
							flag = command.startSwipe((byte) rmode, fcode,
									hinflag, tmo, trade, amount, 0, null,
									(byte) promflag, -1, 99);
						}

						if (flag) {
							int timeout = tmo;
							// A tmo of 0 becomes 9999999 only for the wait on the result; the
							// original tmo is what startSwipe received.
							if (tmo == 0) {
								timeout = 9999999;
							}
							int resEvent = command.reportSwipeResult(timeout);
							// Device events are remapped for the callback: 4 to 2, 3 to 3, 5 to 1,
							// and 6 or 0 to 0. Event 51 ends with no callback. Only 6, 0 and
							// unknown values go on to read magnetic data, and an unknown value
							// reports resEvent 0 because the Bundle then has no key.
							if (resEvent == 4) {// IC卡和磁条卡都插入
								mBundle.putInt("resEvent", 2);
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
							} else if (resEvent == 3) {// 插卡
								mBundle.putInt("resEvent", 3);
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
							} else if (resEvent == 5) {// 挥卡
								mBundle.putInt("resEvent", 1);
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
							} else if (resEvent == 51) {// 交易结束
								return;
							} else {
								if (resEvent == 6) {// 快速卡
									mBundle.putInt("resEvent", 0);
								} else if (resEvent == 0) {// 刷卡
									mBundle.putInt("resEvent", 0);
								}
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
								// 获取刷卡数据，成功返回数据
								byte[] resData = command.getSwipeData();
								// Reply layout: 10-byte PAN, 2-byte expiry, then three tracks,
								// each prefixed by a length byte. A length byte of 0xFF reads as
								// -1 and marks that track absent, leaving its array null.
								int pos = 0;
								byte[] pan = new byte[10];
								System.arraycopy(resData, 0, pan, 0, 10);
								pos += 10;
								byte[] expireDT = new byte[2];
								System.arraycopy(resData, 10, expireDT, 0, 2);
								pos += 2;
								// Example: a length byte 0x25 at index 12 gives oneLen 37; pos
								// moves to 13, the track is copied from 13, and pos ends at 50.
								int oneLen = resData[pos];
								++pos;
								byte[] oneTD = null;
								if (oneLen != -1) {
									oneTD = new byte[oneLen];
									System.arraycopy(resData, pos, oneTD, 0, oneLen);
									pos = pos + oneLen;
								}
								int twoLen = resData[pos];
								++pos;
								byte[] twoTD = null;
								if (twoLen != -1) {
									twoTD = new byte[twoLen];
									System.arraycopy(resData, pos, twoTD, 0, twoLen);
									pos = pos + twoLen;
								}
								// Track 3 is last, so pos is not advanced after copying it.
								int threeLen = resData[pos];
								++pos;
								byte[] threeTD = null;
								if (threeLen != -1) {
									threeTD = new byte[threeLen];
									System.arraycopy(resData, pos, threeTD, 0, threeLen);
								}
								String twoTdata = null;
								// Track 2 is hex-encoded and every 'D' digit becomes '=', e.g.
								// "1234D5678" becomes "1234=5678".
								if(twoTD != null) {
									twoTdata = HexUtil.toString(twoTD);
									if(twoTdata != null){
										twoTdata = twoTdata.replace("D", "=");
									}
								}
								// The error is raised only when all three tracks are absent, and
								// it comes after the detection callback has already been posted.
								if(oneLen == -1 && twoLen == -1 && threeLen == -1){
									throw new MPOSException((byte) 13, "读取磁道数据错误");
								}
								Bundle mBundle2 = new Bundle();
								// Every 'F' digit is removed from the PAN hex, e.g. 10 bytes shown
								// as "1234567890123456789F" give 19 digits.
								mBundle2.putString("pan", HexUtil.toString(pan).replace("F",""));
								mBundle2.putString("expire", HexUtil.toString(expireDT));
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

	}


	/**
	 * Same start and detection flow as startSwipe, but a null listener throws MPOSException, and
	 * completion posts everything after the 12-byte PAN and expiry as one string via
	 * MSG_SWIPE_COMPLETED_TEST.
	 */
	public void startSwipeTest(final int rmode, final int hinflag,
						   final int tmo, final int promflag,
						   final String tradeType, final String amt,
						   final MPOSControllerCallback listener) throws MPOSException {
		if (listener == null) {
			throw new MPOSException((byte) 4, "无效的回调对象");
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Bundle mBundle = new Bundle();
						boolean flag = false;
						byte[] fcode = new byte[8];
						Arrays.fill(fcode, (byte) 0);
						byte[] trade = null;
						if (tradeType != null) {
							if (tradeType.length() > 10) {
								throw new MPOSException((byte) 4,
										"非法参数：交易类型");
							} else {
								try {
									trade = tradeType.getBytes("GBK");
								} catch (UnsupportedEncodingException e) {
									throw new MPOSException((byte) 4,
											"非法参数：交易类型");
								}
							}
						}
						if (amt == null) {
							throw new MPOSException((byte) 4, "非法参数：金额");
						} else {
							byte[] amount = StringUtil.hexStringToByte(amt);
							flag = command.startSwipe((byte) rmode, fcode,
									hinflag, tmo, trade, amount, 0, null,
									(byte) promflag, -1, 99);
						}

						if (flag) {
							int timeout = tmo;
							if (tmo == 0) {
								timeout = 9999999;
							}
							int resEvent = command.reportSwipeResult(timeout);
							if (resEvent == 4) {// IC卡和磁条卡都插入
								mBundle.putInt("resEvent", 2);
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
							} else if (resEvent == 3) {// 插卡
								mBundle.putInt("resEvent", 3);
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
							} else if (resEvent == 5) {// 挥卡
								mBundle.putInt("resEvent", 1);
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
							} else if (resEvent == 51) {// 交易结束
								return;
							} else {
								if (resEvent == 6) {// 快速卡
									mBundle.putInt("resEvent", 0);
								} else if (resEvent == 0) {// 刷卡
									mBundle.putInt("resEvent", 0);
								}
								sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
								// 获取刷卡数据，成功返回数据
								byte[] resData = command.getSwipeData();
								// A 40-byte reply, for example, leaves 28 bytes for
								// StringUtil.byte2HexStr; a reply under 12 bytes makes a negative
								// array size and is reported through sendError.
								byte[] tdData = new byte[resData.length - 12];
								System.arraycopy(resData, 12, tdData, 0, tdData.length);
								Bundle mBundle2 = new Bundle();
								mBundle2.putString("result", StringUtil.byte2HexStr(tdData));
								sendResult(MSG_SWIPE_COMPLETED_TEST,mBundle2,listener);
							}
						}
					} catch (Exception e) {
						sendError(e, listener);
					}
				}
			}).start();
		}

	}

	/**
	 * 输入密文
	 */
	@Override
	public void startInputPIN(final int maxLen, final int minLen,
							  final int tmkId, final int tmo,
							  final String fmtPan, final String transTp,
							  final String amt, final String showPan,
							  final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						byte[] fcode = new byte[8];
						Arrays.fill(fcode, (byte) 0);
						byte[] mtransTp = new byte[10];
						byte[] transTps;
						// A null transTp becomes ten zero bytes. Any value is copied into a
						// zero-filled 10-byte buffer, so shorter GBK text is padded with zeros on
						// the right.
						if(transTp==null){
							transTps = new byte[10];
						}else{
							transTps = transTp.getBytes("GBK");
						}
						int len = transTps.length;
						if(len > 10) {
							throw new MPOSException((byte) 4, "非法数据：交易类型");
						}
						System.arraycopy(transTps, 0, mtransTp, 0, len);
						String calPan;
						if(fmtPan==null){
							throw new MPOSException((byte) 4, "非法数据：计算Pan");
						}else {
							int panLen = fmtPan.length();
							// Only PAN strings of 16 to 19 characters are accepted.
							if (panLen < 16 || panLen > 19) {
								throw new MPOSException((byte) 4, "非法数据：计算Pan");
							} else {
								// Takes the 12 characters before the last one, e.g.
								// "6222021234567890" gives substring(3, 15) = "202123456789" and
								// calPan "0000202123456789".
								calPan = "0000" + fmtPan.substring(panLen - 13, panLen - 1);
							}
						}
						boolean f;
						Bundle mBundle = new Bundle();
						// wkId is 99 - tmkId, e.g. tmkId 1 gives 98; disperseWKey and calMac
						// derive their indexes the same way.
						int wkId = 99 - tmkId;
						byte[] fmtPans = StringUtil.hexStr2Bytes(calPan);
						byte[] amts = StringUtil.hexStr2Bytes(amt);
						if (showPan == null) {
							throw new MPOSException((byte) 4, "非法参数：显示卡号");
						}
						// The byte 1 is passed unchanged; showPan is sent as GBK bytes and must
						// not be null.
						f = command.startInputPIN(fcode, maxLen,
								minLen, tmo, wkId,
								fmtPans,
								mtransTp, amts, (byte) 1, showPan.getBytes("GBK"));

						if (f) {
							int timeout = tmo;
							if (tmo == 0) {
								timeout = 9999999;
							}
							int resEvent = command.reportInputPinResult(timeout);
							// Events 2 and 3 are forwarded as they are and 51 ends with no
							// callback. Event 1 completes at once with pinLen 0 and eight 0xFF
							// bytes. Event 0 or any other value reads the PIN data.
							if (resEvent == 2) {// 取消按键
								mBundle.putInt("resEvent", 2);
								sendResult(MSG_PIN_EDETECTED, mBundle, callback);
							} else if (resEvent == 3) {// 确认按键
								mBundle.putInt("resEvent", 3);
								sendResult(MSG_PIN_EDETECTED, mBundle, callback);
							} else if (resEvent == 51) {// 交易结束
								return;
							} else if(resEvent == 1) {
								Bundle resultBundle = new Bundle();
								resultBundle.putInt("pinLen", 0x00);
								byte[] tempData = new byte[]{(byte) 0xFF,
										(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF};
								resultBundle.putByteArray("pinBlock", tempData);
								sendResult(MSG_PIN_COMPLETED, resultBundle, callback);
							} else {
								if (resEvent == 0) {// 输入密码
									mBundle.putInt("resEvent", 0);
								}
								sendResult(MSG_PIN_EDETECTED, mBundle, callback);
								// 获取密码，成功返回数据,否则异常
								byte[] resData = command.getPinData();
								// Byte 0 is the PIN length and bytes 1-8 the block; a reply
								// shorter than 9 bytes throws ArrayIndexOutOfBoundsException,
								// which sendError reports as code 33.
								int pinLen = resData[0];
								byte[] pinBlock = new byte[8];
								System.arraycopy(resData, 1, pinBlock, 0, 8);
								Bundle resultBundle = new Bundle();
								resultBundle.putInt("pinLen", pinLen);
								resultBundle.putByteArray("pinBlock", pinBlock);
								sendResult(MSG_PIN_COMPLETED, resultBundle, callback);
							}
						}
					} catch (Exception e) {
						sendError(e, callback);
					}
				}
			}).start();
		}
	}

	/**
	 * 获取时间
	 *
	 * @param callback
	 */
	@Override
	public void getTime(final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The device bytes are decoded as GBK text before being handed to the
						// callback.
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
	}

	/**
	 * 设置时间
	 *
	 * @param time
	 * @param callback
	 */
	@Override
	public void setTime(final byte[] time, final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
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
	}

	/**
	 * 发送错误信息
	 *
	 * @param e
	 * @param callback
	 */
	private void sendError(Exception e, MPOSControllerCallback callback) {
		// The code is chosen by exact class, not instanceof, so a subclass of any listed exception
		// falls into the generic code 36 branch.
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
			MPOSException mposException = (MPOSException) e;
			// An MPOSException with a null message leaves the Bundle empty, so the handler reports
			// code 0 and a null message.
			if (mposException != null && mposException.getMessage() != null) {
				bundle.putInt("errCode", mposException.getErrCode());
				bundle.putString("errMsg", mposException.getMessage());
			}
		} else {
			bundle.putInt("errCode", 36);
			bundle.putString("errMsg", "其他执行异常：" + e.getClass());
		}
		msg.setData(bundle);
		// Posting to mHandler moves the callback off this worker thread onto the handler's looper
		// thread.
		mHandler.sendMessage(msg);
	}

	/**
	 * 异步消息传递
	 */
	private static Handler mHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that loads this class, so that
		// thread needs a Looper. msg.obj is the callback given to sendResult or sendError. Each
		// case reads only the keys its sender stored, and getData yields an empty Bundle when none
		// was set.
		@Override
		public void handleMessage(Message msg) {
			MPOSControllerCallback callback = (MPOSControllerCallback) msg.obj;
			Bundle bundle = msg.getData();
			switch (msg.what) {
				case MSG_ERROR:
					callback.onError(bundle.getInt("errCode"),
							bundle.getString("errMsg"));
					break;
				case MSG_SWIP_EDETECTED:
					callback.onCardSwipeDetected(bundle.getInt("resEvent"));
					break;
				case MSG_SWIPE_COMPLETED:
					callback.onCardSwipeSuc(bundle.getString("pan"),
							bundle.getString("expire"), bundle.getString("one"),
							bundle.getString("two"), bundle.getString("three"));
					break;
				case MSG_PIN_EDETECTED:
					callback.onPinEnterDetected(bundle.getInt("resEvent"));
					break;
				case MSG_PIN_COMPLETED:
					callback.onPinInputSuc(bundle.getInt("pinLen"),
							bundle.getByteArray("pinBlock"));
					break;
				case MSG_UPDATERESULT:
					callback.onUpdateResult(bundle.getInt("pro"),
							bundle.getBoolean("suc"));
					break;
				case MSG_PBOC_RESULT:
					callback.onStartPbocSuc(bundle.getByteArray("result"),
							bundle.getString("pan"), bundle.getString("two"),
							bundle.getString("expire"), bundle.getBoolean("isFallback"));
					break;
				case MSG_SECOND_PBOC_RESULT:
					callback.onSecondPbocSuc(bundle.getByteArray("result"));
					break;
				case MSG_GET_MPOSVERSIONSUC:
					callback.onGetMPOSVersionSuc((MPOSVersion) bundle
							.getSerializable("version"));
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
					// The two Bundle values are repackaged into a map under the keys exist and cv.
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("exist", bundle.getBoolean("exist"));
					map.put("cv", bundle.getByteArray("cv"));
					callback.onCheckKeySuc(map);
					break;
				case MSG_TERMINALSHOWSUC:
					callback.onTerminalShowSuc();
					break;
				case MSG_SWIPE_COMPLETED_TEST:
					callback.onCardSwipeTestSuc(bundle.getString("result"));
					break;
				case MSG_PBOC_RESULT_EXECUTE:
					callback.onStartPbocSuc(bundle.getByteArray("result"),
							bundle.getString("pan"), bundle.getString("two"),
							bundle.getString("expire"), bundle.getString("execute"));
				default:
					break;
			}
		}
	};

	/**
	 * 复位MPOS
	 */
	@Override
	public void reset(final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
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
	}

	/**
	 * 发送消息
	 *
	 * @param what
	 * @param bundle
	 * @param callback
	 */
	private void sendResult(int what, Bundle bundle,
							MPOSControllerCallback callback) {
		// Message.obtain takes a message from the pool; a null bundle is accepted because the
		// handler cases for those codes read no keys.
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = callback;
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * 执行IC卡操作命令
	 *
	 * @param tlvData
	 * @param callback
	 */
	@Override
	public void startPBOC(final byte[] tlvData,
						  final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if(tlvData == null){
							throw new MPOSException((byte) 4, "非法参数：tlv数据");
						}
						// If either the start or the result wait returns false, the thread ends
						// with no callback.
						boolean flag = command.startPBOC(tlvData);
						// The wait is fixed at 60 whatever the caller wants.
						int timeout = 60;
						if (flag) {
							flag = command.reportPBOCResult(timeout);
							if (flag) {
								byte[] pbocResult = command.getPBOCData();
								// Byte 0 is the execute result, compared as a hex string. Bytes
								// 1-8 are skipped and bytes 9 onward are TLV data.
								byte[] DF75 = ByteUtil.cut(pbocResult, 0, 1);//DF75交易执行情况(1byte)
								String executeResult = StringUtil.byte2HexStr(DF75);
								byte[] data = null;
								String cardNo = null;
								String twoTD = null;
								String expireDT = null;
								boolean isFallback = false;
								// "FE" sets isFallback. Only "03" leads to TLV parsing; any other
								// value hands back the raw TLV bytes as result.
								if(executeResult.equalsIgnoreCase("FE")){
									isFallback = true;
								}
								byte[] result =  ByteUtil.cut(pbocResult, 9, pbocResult.length - 9);
								if (executeResult.equalsIgnoreCase("03")) {
									Map<String, String> map = TlvUtil.tlvToMap(result);
									cardNo = map.get("5F34");
									twoTD = map.get("57");
									// Only these twenty tags go into the outgoing TLV; a tag
									// missing from the card data is stored with a null value.
									Map<String, String> nMap = new HashMap<String, String>();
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
									// data stays null when tag 57 is missing, so the callback then
									// receives a null result array.
									if (twoTD != null) {
										twoTD = twoTD.replace("D", "=");
										int index = twoTD.indexOf("=");
										if(index!=-1) {
											// Expiry is the four characters after '=', e.g.
											// "...=1234567" gives "1234"; fewer than four trailing
											// characters throws and goes to sendError.
											expireDT = twoTD.substring(index + 1, index + 5);
										}
										data = TlvUtil.mapToTlv(nMap);
									}
								} else {
									data = result;
								}
								Bundle bundle = new Bundle();
								bundle.putByteArray("result", data);
								bundle.putString("pan", cardNo);
								bundle.putString("two", twoTD);
								bundle.putString("expire", expireDT);
								bundle.putBoolean("isFallback", isFallback);
								bundle.putString("execute",executeResult);
								// The same Bundle is posted twice, so the callback receives both
								// onStartPbocSuc overloads in that order.
								sendResult(MSG_PBOC_RESULT, bundle, callback);
								sendResult(MSG_PBOC_RESULT_EXECUTE,bundle,callback);
							}
						}
					} catch (Exception e) {
						sendError(e, callback);
					}
				}
			}).start();
		}
	}

	/**
	 * IC卡第二步操作命令
	 *
	 * @param authRespond
	 * @param tlvData
	 * @param callback
	 */
	@Override
	public void secondPBOC(final byte[] authRespond, final byte[] tlvData,
						   final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if(authRespond == null){
							throw new MPOSException((byte) 4, "非法参数：39域");
						}
						Map<String, String> icMap;
						byte[] result;
						if(tlvData != null){
							// Tag 9F36 is dropped from the caller's TLV, and tag 8A is set to the
							// hex of authRespond, replacing any 8A already present.
							icMap= TlvUtil.SpecialtlvToMap(tlvData);
							icMap.remove("9F36");
							icMap.put("8A", StringUtil.byte2HexStr(authRespond));
						} else {
							icMap = new HashMap<String, String>();
							icMap.put("8A", StringUtil.byte2HexStr(authRespond));
						}
						result = TlvUtil.mapToTlv(icMap);
						boolean flag = command.secondPBOC(result);
						int timeout = 60;
						if (flag) {
							flag = command.reportSecondPBOCResult(timeout);
							if (flag) {
								byte[] dataResult = command.getSecondPBOCData();
								// Tag 9F06 in the reply is moved to tag 4F before the map is
								// re-encoded.
								Map<String, String> map = TlvUtil.tlvToMap(dataResult);
								String AID = map.get("9F06");
								map.remove("9F06");
								map.put("4F",AID);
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

	}

	@Override
	public byte[] query_e_cash(byte timeout) {
		return null;
	}

	/**
	 * updateCA
	 *
	 * @param flag
	 * @param ca
	 * @param callback
	 */
	@Override
	public void updateCA(final int flag, final byte[] ca,
						 final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						byte[] _ca = ca;
						// flag 1 sends null data whatever ca holds; other flags forward ca
						// unchanged, null included.
						if (flag == 1) {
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

	}

	/**
	 * updateAID
	 *
	 * @param flag
	 * @param aid
	 * @param callback
	 */
	@Override
	public void updateAID(final int flag, final byte[] aid,
						  final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						byte[] _aid = aid;
						// Same rule as updateCA: flag 1 sends null instead of aid.
						if (flag == 1) {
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

	}

	/**
	 * 结束交易
	 *
	 * @param flag
	 * @param callback
	 */
	@Override
	public void endPBOC(final int flag, final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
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

	}

	@Override
	public String getPsam() throws Exception, MPOSException {
		// Runs on the caller's thread and blocks until the device replies; failures propagate as
		// exceptions instead of callbacks.
		byte[] result = command.getData(new byte[]{0, 0}, new byte[]{0, 0x11});
		Log.d("CMPOSController", "读取PSAM成功");
		Log.d(this.getClass(), StringUtil.byte2HexStr(result));
		return StringUtil.byteTostrGBK(result);
	}

	@Override
	public String getMchntCD() throws Exception {
		// Same synchronous pattern as getPsam, differing only in the first getData argument.
		byte[] result = command.getData(new byte[]{0, 0x11}, new byte[]{0, 0x11});
		return StringUtil.byteTostrGBK(result);
	}

	@Override
	public String getTermID() throws Exception {
		byte[] result = command.getData(new byte[]{0, 0x22}, new byte[]{0, 0x11});
		return StringUtil.byteTostrGBK(result);
	}

	/**
	 * setUserDifinedDataOne
	 *
	 * @param Data
	 * @param callback
	 */
	@Override
	public void setUserDefinedDataOne(final String Data,
									  final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (Data == null) {
							throw new MPOSException((byte) 4, "非法参数：数据一");
						}
						byte[] data = null;
						try {
							data = Data.getBytes("GBK");
						} catch (UnsupportedEncodingException e) {
						}
						// Stored form is one length byte followed by the GBK bytes, e.g. "AB"
						// becomes 02 41 42; the cast keeps only the low 8 bits of the length.
						byte[] all = new byte[data.length + 1];
						all[0] = (byte) data.length;
						System.arraycopy(data, 0, all, 1, data.length);
						command.setData(new byte[]{0, 0x33}, new byte[]{
								(byte) 0, (byte) (data.length + 1) }, all);
						sendResult(MSG_SETDATAONESUC, null, callback);
					} catch (Exception e) {
						sendError(e, callback);
					}
				}
			}).start();
		}

	}

	/**
	 * getUserDifinedDataOne
	 *
	 * @param callback
	 */
	@Override
	public void getUserDefinedDataOne(final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						byte[] result = command.getData(new byte[]{0, 0x33},
								new byte[]{0, 0x21});
						// Byte 2 of the reply gives the stored length. A length of 0 to 32 reads
						// that many bytes from index 3 of CorresponseUtil.cBuffer; any other value
						// returns the fixed default string.
						int dataLen = result[2];
						if (dataLen <= 32 && dataLen >= 0) {
							byte[] data = ByteUtil.cut(CorresponseUtil.cBuffer, 3, dataLen);
							String dataOne = StringUtil.byteTostrGBK(data);
							Bundle bundle = new Bundle();
							bundle.putString("data", dataOne);
							sendResult(MSG_GETDATAONESUC, bundle, callback);
						} else {
							// 未设置时返回默认值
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

	}

	/**
	 * setUserDifinedDataTwo
	 *
	 * @param Data
	 * @param callback
	 */
	@Override
	public void setUserDefinedDataTwo(final String Data,
									  final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (Data == null) {
							throw new MPOSException((byte) 4, "非法参数：数据二");
						}
						byte[] data;
						try {
							data = Data.getBytes("GBK");
						} catch (UnsupportedEncodingException e) {
							throw new MPOSException((byte) 4, "数据格式转换出错");
						}
						byte[] all = new byte[data.length + 1];
						all[0] = (byte) data.length;
						System.arraycopy(data, 0, all, 1, data.length);
						command.setData(new byte[]{0, 0x54}, new byte[]{
								(byte) 0, (byte) (data.length + 1) }, all);
						sendResult(MSG_SETDATATWOSUC, null, callback);
					} catch (Exception e) {
						sendError(e, callback);
					}
				}
			}).start();
		}

	}

	/**
	 * getUserDifinedDataTwo
	 *
	 * @param callback
	 */
	@Override
	public void getUserDefinedDataTwo(final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						byte[] result = command.getData(new byte[]{0,
										(byte) 0x54}, new byte[]{0, 0x21});
						// Same layout as data one, but an out-of-range length reports error 4
						// instead of a default.
						int dataLen = result[2];
						if (dataLen <= 32 && dataLen >= 0) {
							byte[] data = ByteUtil.cut(CorresponseUtil.cBuffer, 3, dataLen);
							String dataTwo = StringUtil.byteTostrGBK(data);
							Bundle bundle = new Bundle();
							bundle.putString("data", dataTwo);
							sendResult(MSG_GETDATATWOSUC, bundle, callback);
						} else {
							throw new MPOSException((byte) 4, "未设置数据");
						}
					} catch (Exception e) {
						sendError(e, callback);
					}
				}
			}).start();
		}

	}

	/**
	 * 工作密钥分散
	 * disperseWKey
	 *
	 * @param tmkId
	 * @param tdk
	 * @param mak
	 * @param pik
	 * @param callback
	 */
	@Override
	public void disperseWKey(final int tmkId, final byte[] tdk, final byte[] mak, final byte[] pik,
							 final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// At least one key must be given; a missing key is sent with length 0 and
						// a null array.
						if (tdk == null && mak == null && pik == null) {
							throw new MPOSException((byte) 4, "参数错误");
						}
						// Each check value starts as a new 4-byte array and is replaced only for
						// 12- or 20-byte inputs, so a 16-byte or absent key keeps it.
						byte[] tdk_CHECKVALUE = new byte[4];
						int tdkLen = tdk == null ? 0 : tdk.length;
						int makLen = mak == null ? 0 : mak.length;
						int pikLen = pik == null ? 0 : pik.length;
						byte[] mTdk = tdk, mMak = mak, mPik = pik;
						// All three work key indexes share the value 99 - tmkId, e.g. tmkId 2
						// gives 97 for each.
						int tdkId = 99 - tmkId;
						int makId = 99 - tmkId;
						int pikId = 99 - tmkId;
						// 20字节：16字节密钥+4字节校验值；12字节：8字节密钥+4字节校验值，密钥扩展为16字节
						if (tdkLen == 20) {
							tdkLen = tdkLen - 4;
							tdk_CHECKVALUE = ByteUtil.cut(tdk, 16, 4);
							mTdk = ByteUtil.cut(tdk, 0, 16);
						} else if (tdkLen == 12) {
							// Example: a 12-byte input is reported as (12 - 4) * 2 = 16 bytes,
							// with bytes 0-7 doubled as the key and bytes 8-11 as the check value.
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
							makLen = ((makLen - 4) * 2);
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
							pikLen = ((pikLen - 4) * 2);
							pikCHECKVALUE = ByteUtil.cut(pik, 8, 4);
							byte[] onePik = ByteUtil.cut(pik, 0, 8);
							mPik = ByteUtil.append(onePik, onePik);
						} else if (pikLen != 16 && pikLen != 0) {
							throw new MPOSException((byte) 4, "非法参数");
						}
						// The byte 0x80 is passed unchanged; tmkId goes in as given alongside the
						// three derived indexes.
						command.disperseTDKey(
								(byte) 0x80, tmkId, tdkId, tdkLen, mTdk,
								tdk_CHECKVALUE, makId, makLen, mMak,
								makCHECKVALUE, pikId, pikLen, mPik,
								pikCHECKVALUE);

						sendResult(MSG_DISPERSEWKSUC, null, callback);
					} catch (Exception e) {
						sendError(e, callback);
					}
				}
			}).start();
		}

	}

	/**
	 * 计算Mac
	 * calMac
	 */
	@Override
	public void calMac(final int tmkId, final byte[] data,
					   final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			// Computed on the caller's thread before the worker starts.
			final int wkId = 99 - tmkId;
			Runnable o = new Runnable() {
				@Override
				public void run() {
					try {
						if (data == null) {
							throw new MPOSException((byte) 4, "非法参数：计算数据");
						}
						byte[] result = command.calMac(3, wkId, data);
						Bundle bundle = new Bundle();
						bundle.putByteArray("result", result);
						sendResult(MSG_CALMACSUC, bundle, callback);
					} catch (NullPointerException e) {
						MPOSException mposException = new MPOSException(
								(byte) 13, "SDK执行异常:空指针");
						sendError(mposException, callback);
					} catch (ArrayIndexOutOfBoundsException e) {
						MPOSException mposException = new MPOSException(
								(byte) 13, "SDK执行异常:数组越界");
						sendError(mposException, callback);
					} catch (Exception e) {
						android.util.Log.d("", "" + e);
						// Exact class check: an MPOSException keeps its own code, while subclasses
						// and every other type become code 13.
						if (e.getClass().equals(MPOSException.class)) {
							sendError((MPOSException) e, callback);
						} else {
							MPOSException mposException = new MPOSException(
									(byte) 13, "SDK执行异常");
							sendError(mposException, callback);
						}
					}
				}
			};
			new Thread(o).start();
		}

	}

	/**
	 * 终端显示
	 * terminalShow
	 *
	 * @param secondOffset
	 * @param secondData
	 * @param thirdOffset
	 * @param thirdData
	 * @param fourOffset
	 * @param fourData
	 * @param tmo
	 * @param callback
	 */
	@Override
	public void terminalShow(final int secondOffset, final String secondData,
							 final int thirdOffset, final String thirdData,
							 final int fourOffset, final String fourData,
							 final int tmo,
							 final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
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
						if (fourData == null) {
							throw new MPOSException((byte) 4, "非法参数：四");
						}
						// Each display line is GBK-encoded and sent with its own offset; the same
						// tmo applies to the whole request.
						command.displayOnTerminal(secondOffset, secondData
										.getBytes("GBK"), thirdOffset,
								thirdData.getBytes("GBK"), fourOffset, fourData
										.getBytes("GBK"), tmo);
						sendResult(MSG_TERMINALSHOWSUC, null, callback);
					} catch (Exception e) {
						sendError(e, callback);
					}
				}
			}).start();
		}

	}

	/**
	 * 下载应用程序
	 * updateApp
	 *
	 * @param in
	 * @param callback
	 */
	@Override
	public void updateApp(final InputStream in,
						  final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			// The check and the set happen together under the instance lock, so two concurrent
			// calls cannot both start; a call that finds an update running returns with no
			// callback.
			boolean canStart;
			synchronized (this) {
				canStart = !isDownload;
				isDownload = true;
			}
			if (canStart) {
				Thread downloadDataThread = new Thread() {
					public void run() {
						try {
							if (in == null) {
								throw new MPOSException((byte) 4, "非法参数");
							}
							byte[] dataToUpdate = getUpdateData(in);
							if (dataToUpdate == null) {
								throw new MPOSException((byte) 4, "读取升级文件出错");
							}
							// Shared state is reset before the loop so step, offsets and progress
							// from an earlier update do not carry over.
							isExist = false;
							step = 0;
							lastPro = 0;
							expectedOffset = 0;
							// Runs start (0x01), data (0x02) chunks and finish (0x03) in order. It
							// stops after the finish reply moves step to 3, or once a null reply,
							// a reply of the wrong type or a non-"00" status sets isExist.
							do {
								loadData(dataToUpdate, callback);
							} while (step <= 2&&!isExist);
							// Cleared on both the normal and the exception path so the next
							// updateApp can start.
							isDownload=false;
						} catch (Exception e) {
							e.printStackTrace();
							isDownload=false;
							sendError(e, callback);
						}
					}
				};
				downloadDataThread.start();
			}
		}
	}

	/**
	 * Sends the request for the current step and hands the reply to dealResult; a step outside 0-2
	 * sends nothing and is handled like a null reply.
	 */
	private void loadData(byte[] dataToUpdate, MPOSControllerCallback callback) throws Exception {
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

			default:
				break;
		}
		// A null reply reports failure with the percent reached so far and stops the loop.
		if (result == null) {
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

	private byte[] downloadData(byte[] dataToUpdate, MPOSControllerCallback callback) throws Exception {
		byte[] paramUpdate;
		// The final chunk carries the remainder. For example, with 2500 bytes and loadLen 1000,
		// offsets 0 and 1000 send 1000 bytes each and offset 2000 sends 2500 - 2000 = 500. When
		// the length is an exact multiple, the last chunk is full and never takes this branch.
		if (expectedOffset + loadLen > dataToUpdate.length) {
			int len = dataToUpdate.length
					- expectedOffset;
			paramUpdate = new byte[len];
			System.arraycopy(dataToUpdate, expectedOffset,
					paramUpdate, 0, len);
		} else {
			paramUpdate = new byte[loadLen];
			System.arraycopy(dataToUpdate, expectedOffset,
					paramUpdate, 0, loadLen);
		}
		// The offset goes as the 4 bytes from StringUtil.intToByteArray; the next offset comes
		// from the device's reply, so this method never advances expectedOffset itself.
		byte[] offset = StringUtil.intToByteArray(expectedOffset);
		byte[] result = update_app((byte) 0x02,
				offset, paramUpdate);
		return result;
	}

	/**
	 * Handles one device reply during a firmware update. Byte 0 is the reply type and must equal
	 * step + 1. Bytes 1-2 are an ASCII status, where "00" means accepted. The last 4 bytes are the
	 * offset the device expects next. A type mismatch reports failure and sets isExist, which ends
	 * updateApp's loop.
	 */
	private void dealResult(byte[] dataToUpdate, byte[] result, MPOSControllerCallback callback) {
		byte type = result[0];
		byte[] status = new byte[]{result[1], result[2]};
		String statusStr = new String(status);
		if ("00".equals(statusStr)) {
			if (type != step + 1) {
				// Percent reached. For example, 1000 of 2500 bytes gives 40.
				int pro = expectedOffset * 100 / dataToUpdate.length;
				Bundle bundle = new Bundle();
				bundle.putBoolean("suc", false);
				bundle.putInt("pro", pro);
				sendResult(MSG_UPDATERESULT, bundle, callback);
				isExist = true;
			} else {
				// expectedOffset is read from the reply's last 4 bytes, so the device decides
				// where the next chunk starts.
				byte[] offset = new byte[4];
				System.arraycopy(result, result.length - 4, offset, 0, 4);
				expectedOffset = StringUtil.byteArrayToInt(offset);
				// In the data phase step advances only when the device expects exactly the total
				// length. Progress is posted only when the percent rises, e.g. 2500 bytes with
				// reply offsets 1000 and 2000 post 40 and then 80.
				if (step == 1) {
					if (expectedOffset == dataToUpdate.length) {
						step++;
					} else {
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
					// Start and finish replies each advance one step: 0 to 1, and 2 to 3, which
					// ends the loop.
					step++;
				}
				// True only right after the data phase completes, so 100 percent with suc true is
				// posted once per update.
				if (step == 2) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("suc", true);
					bundle.putInt("pro", 100);
					sendResult(MSG_UPDATERESULT, bundle, callback);
				}
			}
		} else {
			// A status other than "00" fails the same way as a null reply, reporting the percent
			// reached.
			int pro = expectedOffset * 100 / dataToUpdate.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle, callback);
			isExist = true;
		}
	}

	/**
	 * The stream is read to its end before the array is built. An IOException returns null.
	 */
	private byte[] getUpdateData(InputStream in) {
		byte[] dataToUpdate = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int num = 0;
			// A read of 0 bytes just loops again; only -1 ends the loop.
			while (num != -1) {
				byte[] buffer = new byte[1024];
				num = in.read(buffer, 0, 1024);
				if (num > 0) {
					bos.write(buffer, 0, num);
				}
			}
			dataToUpdate = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed here on every path, so the caller must not reuse it.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dataToUpdate;
	}

	/**
	 * 更新应用程序
	 *
	 * @param request_state
	 * @param offset
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public byte[] update_app(byte request_state, byte[] offset, byte[] data) throws Exception {
		// Every update request from loadData and downloadData goes through this pass-through to
		// Command.
		return command.update_app(request_state, offset, data);
	}


	@Override
	public void checkKey(final int index, final MPOSControllerCallback callback) {
		if (callback == null) {
			throw new RuntimeException("无效回调对象");
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean exist;
						// The 130 is passed unchanged. Byte 0 equal to 1 sets exist, and bytes 1-4
						// are returned as cv.
						byte[] result = command.getCheckVal(index, 130);
						if(result[0] == 1) {
							exist = true;
						} else {
							exist = false;
						}
						Bundle bundle = new Bundle();
						bundle.putBoolean("exist", exist);
						bundle.putByteArray("cv", ByteUtil.cut(result, 1,4));
						sendResult(MSG_CHECKKEYSUC, bundle, callback);
					} catch (Exception e) {
						sendError(e, callback);
					}
				}
			}).start();
		}
	}

	/**
	 * This and the following Bluetooth methods forward to the shared BluetoothController on the
	 * caller's thread and bypass the handler.
	 */
	@Override
	public void discovery(int tmo,
						  BluetoothController.BluetoothSearchListener listener) {
		// Uses the Context stored by the most recent getInstance call.
		bController.discovery(mContext, tmo, listener);
	}

	@Override
	public void connect(String address,
						BluetoothController.BluetoothStateListener listener) {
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
