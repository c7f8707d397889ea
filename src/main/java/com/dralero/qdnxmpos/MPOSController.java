/*
 * Wraps a card terminal's command layer in callback-style operations. Each public operation checks
 * its arguments, calls the shared Command object, packs any reply into a Bundle and passes it with
 * a message code to the private sendResult, which switches on that code to call one callback
 * method. Any exception goes through sendError, which turns it into an error code and message for
 * onError. The firmware update runs as a loop over a three-step state machine (header, data
 * chunks, trailer) whose fields step, expectedOffset, lastPro and isExist are shared by updateApp,
 * loadData, downloadData and dealResult. checkKey alone starts its own thread; the Bluetooth
 * methods delegate to the controller fetched in getInstance.
 */
package com.dralero.qdnxmpos;

import android.content.Context;
import android.os.Bundle;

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
 * 外设控制器，将通信返回和异常做了封装
 * 
 */
public class MPOSController implements MPOSControllerInf {
	/**
	 * Created eagerly when the class loads, so the null check in getInstance does not fire in
	 * normal use.
	 */
	private static MPOSController mposController = new MPOSController();
	/**
	 * Static, so every path in this class talks to the same Command; it is built once in the
	 * private constructor.
	 */
	private static Command command;
	/**
	 * Filled in by getInstance before any instance is handed out, so the Bluetooth delegate
	 * methods find it set.
	 */
	private static BluetoothController bController;
	/**
	 * Message codes for sendResult; each value selects exactly one callback method in its switch,
	 * and the Bundle keys a caller fills must match what that case reads.
	 */
	private static final int MSG_ERROR = 0;
	private static final int MSG_SWIP_EDETECTED = 1;
	private static final int MSG_SWIPE_COMPLETED = 2;
	private static final int MSG_UPDATERESULT = 3;
	private static final int MSG_PIN_EDETECTED = 4;
	private static final int MSG_PIN_COMPLETED = 5;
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

	private MPOSControllerInf.CMPOSControllerState mCMPOSControllerState;
	/**
	 * Static and overwritten on every getInstance call, so discovery uses the Context from the
	 * most recent call.
	 */
	private static Context mContext;
	/**
	 * Chunk size used by downloadData; the last chunk of a file is shorter when fewer bytes
	 * remain.
	 */
	private int loadLen = 1000;// 一次发数据的长度
	/**
	 * Set from the last four bytes of each successful device reply in dealResult; it is both the
	 * start of the next chunk and the basis of every progress percent.
	 */
	private int expectedOffset;// 设备返回的下一包数据的偏移
	/**
	 * dealResult advances it; the loop in updateApp ends once it passes 2.
	 */
	private int step;// 表示升级状态，0-传头，1-传数据，2-传尾
	/**
	 * Last progress percent reported, so data-chunk progress callbacks fire only when the integer
	 * percent rises.
	 */
	private int lastPro = 0;
	/**
	 * Set by any failed step of an update; it ends the loop in updateApp.
	 */
	private boolean isExist = false;
	/**
	 * True while updateApp runs; a call made meanwhile returns at once without any callback.
	 */
	private boolean isDownload = false;

	private MPOSController() {
		if (command == null) {
			command = new Command();
		}
	}

	/**
	 * Each call replaces the stored Context even when the singleton already exists.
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

	public MPOSControllerInf.CMPOSControllerState getCMPOSState() {
		return this.mCMPOSControllerState;
	}

	/**
	 * 获取mpos版本号 返回对应的几个版本号
	 */
	public void getMPOSVerion(final MPOSControllerCallback callback) {
		try {
			// The version object travels through the Bundle as a Serializable and is cast back to
			// MPOSVersion in sendResult.
			MPOSVersion mposVersion = command.getMPOSVerion();
			Bundle bundle = new Bundle();
			bundle.putSerializable("version", mposVersion);
			sendResult(MSG_GET_MPOSVERSIONSUC, bundle, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 通道秘钥灌入
	 * 
	 * @param mkeyIdx 主密钥索引
	 * @param mkey    主密钥，8字节或16字节
	 */
	public void disperseTMK(int mkeyIdx, byte[] mkey, MPOSControllerCallback callback) {
		// Always sent as 16 bytes: a 16-byte key is copied as is, and an 8-byte key K is written
		// twice to give K followed by K; null or any other length fails with error code 4.
		byte[] mainKey = new byte[16];
		byte mKeyType = 0x07;
		try {
			if (mkey == null) {
				throw new MPOSException((byte) 4, "参数主密钥为空");
			} else {
				// mkey为8字节，扩展为16字节
				if (mkey.length == 8) {
					System.arraycopy(mkey, 0, mainKey, 0, mkey.length);
					System.arraycopy(mkey, 0, mainKey, mkey.length, mkey.length);
				}
				// mkey为16字节
				else if (mkey.length == 16) {
					System.arraycopy(mkey, 0, mainKey, 0, mkey.length);
				} else {
					throw new MPOSException((byte) 4, "主密钥长度错误");
				}
			}
			command.disperseTMK(mKeyType, mkeyIdx, mainKey);
			sendResult(MSG_DISPERSETMKSUC, null, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}

	}

	public void startSwipe(int rmode, int hinflag, int tmo, int promflag, String tradeType, String amt,
			MPOSControllerCallback listener) {
		try {
			int resEvent;
			Bundle mBundle = new Bundle();
			// Eight zero bytes passed as the function code; startInputPIN builds the same array.
			byte[] fcode = new byte[8];
			Arrays.fill(fcode, (byte) 0x00);
			byte[] trade = null;
			// The trade type is optional and stays null when not given; the 10-character limit is
			// checked on characters, before GBK encoding.
			if (tradeType != null) {
				// 交易类型最多10位
				if (tradeType.length() > 10) {
					throw new MPOSException((byte) 4, "非法参数：交易类型");
				}
				try {
					trade = tradeType.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					throw new MPOSException((byte) 4, "非法参数：交易类型");
				}
			}
			// A null amount is rejected before StringUtil.hexStringToByte converts it.
			if (amt == null) {
				throw new MPOSException((byte) 4, "非法参数：金额");
			}
			byte[] amount = StringUtil.hexStringToByte(amt);
			// If the device does not accept the start, no callback of any kind is sent.
			if (command.startSwipe((byte) rmode, fcode, hinflag, tmo, trade, amount, 0, null, (byte) promflag, -1, 99)) {
				// Device events are renumbered for the callback: 4 becomes 2, 3 stays 3, 5 becomes
				// 1, and 0x33 sends nothing; every other value falls to the last branch, which
				// reports detection and then reads the card data.
				resEvent = command.reportSwipeResult(tmo);
				if (resEvent == 4) {
					mBundle.putInt("resEvent", 2);
					sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
				} else if (resEvent == 3) {
					mBundle.putInt("resEvent", 3);
					sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
				} else if (resEvent == 5) {
					mBundle.putInt("resEvent", 1);
					sendResult(MSG_SWIP_EDETECTED, mBundle, listener);
				} else if (resEvent == 0x33) {
					// 不做处理
				} else {
					// For events other than 6 or 0 the Bundle has no resEvent, so Bundle.getInt in
					// sendResult yields 0 for those as well.
					if (resEvent == 0x06 || resEvent == 0x00) {
						mBundle.putInt("resEvent", 0);
					}
					sendResult(MSG_SWIP_EDETECTED, mBundle, listener);

					// Reply layout: 10 bytes of PAN, 2 bytes of expiry, then three tracks, each a
					// one-byte length followed by that many bytes.
					byte[] resData = command.getSwipeData();

					// 解析刷卡返回数据
					int pos = 0;
					byte[] pan = new byte[10];
					System.arraycopy(resData, pos, pan, 0, pan.length);
					pos += pan.length;
					byte[] expireDT = new byte[2];
					System.arraycopy(resData, pos, expireDT, 0, expireDT.length);
					pos += expireDT.length;

					// The length byte is signed, so 0xFF reads as -1 and marks the track as
					// absent, leaving it null; a byte from 0x80 to 0xFE gives another negative
					// size, which makes the array allocation throw and ends in sendError with code
					// 36.
					int oneLen = (int) resData[pos];
					pos++;
					byte[] oneTD = null;
					if (oneLen != -1) {
						oneTD = new byte[oneLen];
						System.arraycopy(resData, pos, oneTD, 0, oneTD.length);
						pos += oneLen;
					} else {
						Log.d("", "oneLen ff");
					}

					// Example: with the first track absent, its length sits at index 12, this
					// length at index 13, a length of 19 fills bytes 14 to 32, and the third
					// track's length is read at index 33.
					int twoLen = (int) resData[pos];
					pos++;
					byte[] twoTD = null;
					if (twoLen != -1) {
						twoTD = new byte[twoLen];
						System.arraycopy(resData, pos, twoTD, 0, twoTD.length);
						pos += twoLen;
					} else {
						Log.d("", "twoLen ff");
					}

					int threeLen = (int) resData[pos];
					pos++;
					byte[] threeTD = null;
					if (threeLen != -1) {
						threeTD = new byte[threeLen];
						System.arraycopy(resData, pos, threeTD, 0, threeTD.length);
					} else {
						Log.d("", "threeLen ff");
					}

					String twoTdata = null;
					if (twoTD != null) {
						twoTdata = HexUtil.toString(twoTD);
					}

					Bundle mBundle2 = new Bundle();
					// Every "F" is removed from the PAN's hex text, so padding nibbles disappear
					// and the PAN may be shorter than 20 digits.
					mBundle2.putString("pan", HexUtil.toString(pan).replace("F", ""));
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

	/**
	 * Event handling mirrors startSwipe: 2 and 3 are passed on, 0x33 sends nothing, 1 finishes at
	 * once with length 0 and an all-0xFF block without reading PIN data, and any other event
	 * reports detection and then reads the PIN data.
	 */
	public void startInputPIN(int maxLen, int minLen, int tmkId, int tmo, MPOSControllerCallback callback) {
		try {
			byte[] fcode = new byte[8];
			Arrays.fill(fcode, (byte) 0x00);
			int resEvent;
			Bundle mBundle = new Bundle();
			// Working keys sit at slot 99 minus the main key index, so tmkId 1 uses slot 98;
			// disperseWKey and calMac derive slots the same way, which is how a PIN is encrypted
			// with keys loaded for that main key.
			int wkId = 99 - tmkId;
			byte[] fmtPans = new byte[8];
			if (command.startInputPin(fcode, tmo, maxLen, minLen, wkId, fmtPans)) {
				resEvent = command.reportInputPinResult(tmo);
				if (resEvent == 2) {
					mBundle.putInt("resEvent", 2);
					sendResult(MSG_PIN_EDETECTED, mBundle, callback);
				} else if (resEvent == 3) {
					mBundle.putInt("resEvent", 3);
					sendResult(MSG_PIN_EDETECTED, mBundle, callback);
				} else if (resEvent == 0x33) {
					// 不做处理
				} else if (resEvent == 1) {
					Bundle resultBunlde = new Bundle();
					resultBunlde.putInt("pinLen", 0);
					byte[] ffBlock = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
							(byte) 0xFF, (byte) 0xFF };
					resultBunlde.putByteArray("pinBlock", ffBlock);
					sendResult(MSG_PIN_COMPLETED, resultBunlde, callback);
				} else {
					if (resEvent == 0) {
						mBundle.putInt("resEvent", 0);
					}
					sendResult(MSG_PIN_EDETECTED, mBundle, callback);

					byte[] resData;
					int pinLen;
					byte[] pinBlock;
					resData = command.getPinData();
					// PIN reply layout: byte 0 is the PIN length and bytes 1 to 8 are the 8-byte
					// block.
					pinLen = (int) resData[0];
					pinBlock = new byte[8];
					System.arraycopy(resData, 1, pinBlock, 0, 8);
					Bundle resultBunlde = new Bundle();
					resultBunlde.putInt("pinLen", pinLen);
					resultBunlde.putByteArray("pinBlock", pinBlock);
					sendResult(MSG_PIN_COMPLETED, resultBunlde, callback);
				}
			}
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 查询电子现金，当前未实现
	 *
	 * @return 始终返回null
	 * @throws Exception
	 */
	public byte[] query_e_cash(byte timeout) throws Exception {
		return null;
	}

	@SuppressWarnings("rawtypes")
	private void sendError(Exception e, MPOSControllerCallback callback) {
		Bundle bundle = new Bundle();
		if (e.getClass().equals(new NullPointerException().getClass())) {
			bundle.putInt("errCode", 33);
			bundle.putString("errMsg", "空指针异常");
		} else if (e.getClass().equals(new ArrayIndexOutOfBoundsException().getClass())) {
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
		sendResult(MSG_ERROR, bundle, callback);
	}

	/**
	 * 获取控制器终端时间，结果通过回调返回
	 */
	public void getTime(MPOSControllerCallback callback) {
		try {
			// The device's time bytes are decoded as GBK text before they reach the callback.
			String time = StringUtil.byteTostrGBK(command.getTime());
			Bundle bundle = new Bundle();
			bundle.putString("time", time);
			sendResult(MSG_GETTIMESUC, bundle, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 设置控制器终端时间
	 * 
	 * @param time
	 *            时间数据
	 */
	public void setTime(byte[] time, MPOSControllerCallback callback) {
		try {
			// Only null is rejected; the array goes to the device unchanged, whatever its length.
			if (time == null) {
				throw new MPOSException((byte) 4, "非法参数：时间");
			}
			command.setTime(time);
			sendResult(MSG_SETTIMESUC, null, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 将设备重启（App区重启）
	 */
	public void reset(MPOSControllerCallback callback) {
		try {
			// Success is reported as soon as the command returns without throwing.
			command.reset();
			sendResult(MSG_RESETSUC, null, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 更新CA
	 * 
	 * @param flag 操作标志
	 * @param ca   CA数据
	 */
	public void updateCA(int flag, byte[] ca, MPOSControllerCallback callback) {
		try {
			// flag and ca reach the device unchanged; success means the command returned without
			// throwing.
			command.updateCA(flag, ca);
			sendResult(MSG_UPCASUC, null, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 更新AID
	 * 
	 * @param flag 操作标志
	 * @param aid  AID数据
	 */
	public void updateAID(int flag, byte[] aid, MPOSControllerCallback callback) {
		try {
			command.updateAID(flag, aid);
			sendResult(MSG_UPAIDSUC, null, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 启动pboc流程
	 *
	 * @param tlvData tlv
	 */
	public void startPBOC(byte[] tlvData, MPOSControllerCallback callback) {
		// The success callback is sent only when both the start and the 60-unit result wait return
		// true; otherwise the method ends silently.
		try {
			if (tlvData == null) {
				throw new MPOSException((byte) 4, "非法参数：tlv数据");
			}
			if (command.startPBOC(tlvData)) {
				if (command.reportPBOCResult(60)) {
					byte[] pbocResult = command.getPBOCData();

					// The first byte of the reply marks fallback when it equals 0xFE; in that case
					// result, PAN, track two and expiry all stay null.
					byte[] DF75 = ByteUtil.cut(pbocResult, 0, 1);
					boolean isFallback = false;
					if (StringUtil.byte2HexStr(DF75).equalsIgnoreCase("FE")) {
						isFallback = true;
					}

					byte[] result = null;
					String cardNo = null;
					String twoTD = null;
					String expireDT = null;
					if (!isFallback) {
						// 跳过前9字节
						result = ByteUtil.cut(pbocResult, 9, pbocResult.length - 9);

						// 解析数据获取卡号和二磁道
						Map<String, String> map = TlvUtil.tlvToMap(result);
						// The PAN is taken from tag 5F34 and track two from tag 57, both as text
						// from TlvUtil.tlvToMap.
						cardNo = map.get("5F34");
						twoTD = map.get("57");
						if (twoTD != null) {
							// Expiry is the four characters after the first "D" in track two: for
							// "…D2512…" it is "2512"; if fewer than four follow, substring throws
							// and sendError reports code 36.
							int i = twoTD.indexOf("D");
							if (i != -1) {
								expireDT = twoTD.substring(i + 1, i + 5);
							}
						}
					}
					Bundle bundle = new Bundle();
					bundle.putByteArray("result", result);
					bundle.putString("pan", cardNo);
					bundle.putString("two", twoTD);
					bundle.putString("expire", expireDT);
					bundle.putBoolean("isFallback", isFallback);
					sendResult(MSG_PBOC_RESULT, bundle, callback);
				}
			}
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 发送结果
	 *
	 * @param what     消息类型
	 * @param bundle   数据
	 * @param callback 回调
	 */
	private void sendResult(int what, Bundle bundle, MPOSControllerCallback callback) {
		// Only reorders the arguments for the overload that dispatches.
		sendResult(what, callback, bundle);
	}

	/**
	 * 二次授权
	 *
	 * @param authRespond 39域
	 * @param tlvData     tlv
	 */
	public void secondPBOC(byte[] authRespond, byte[] tlvData, MPOSControllerCallback callback) {
		// The TLV sent for the second step always carries tag 8A set to the hex text of
		// authRespond; 9F36 is dropped from any supplied data, and with no data tag 8A alone is
		// sent.
		try {
			if (authRespond == null) {
				throw new MPOSException((byte) 4, "非法参数：39域");
			}
			Map<String, String> icMap;
			if (tlvData != null) {
				icMap = TlvUtil.tlvToMap(tlvData);
				icMap.remove("9F36");
				icMap.put("8A", StringUtil.byte2HexStr(authRespond));
			} else {
				icMap = new HashMap<>();
				icMap.put("8A", StringUtil.byte2HexStr(authRespond));
			}
			byte[] result = TlvUtil.mapToTlv(icMap);
			// Short-circuit order matters: the result wait runs only after the device accepts the
			// second step, and no callback is sent if either returns false.
			if (command.secondPBOC(result) && command.reportSecondPBOCResult(60)) {
				Bundle bundle = new Bundle();
				bundle.putByteArray("result", command.getSecondPBOCData());
				sendResult(MSG_SECOND_PBOC_RESULT, bundle, callback);
			}
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 结束pboc流程
	 */
	public void endPBOC(int flag, MPOSControllerCallback callback) {
		try {
			command.endPBOC(flag);
			sendResult(MSG_ENDPBOCSUC, null, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 发送结果处理
	 *
	 * @param what     消息类型
	 * @param callback 回调方法
	 * @param bundle   消息参数
	 */
	@SuppressWarnings("rawtypes")
	private void sendResult(int what, MPOSControllerCallback callback, Bundle bundle) {
		// Runs on whatever thread called the operation; codes whose callers pass a null Bundle map
		// only to callbacks that read nothing from it, and an unknown code is ignored.
		switch (what) {
		case MSG_SWIP_EDETECTED:
			callback.onCardSwipeDetected(bundle.getInt("resEvent"));
			break;
		case MSG_SWIPE_COMPLETED:
			callback.onCardSwipeSuc(bundle.getString("pan"), bundle.getString("expire"), bundle.getString("one"),
					bundle.getString("two"), bundle.getString("three"));
			break;
		case MSG_UPDATERESULT:
			// Used by the update flow: pro is a percent from 0 to 100 and suc tells success from
			// failure.
			callback.onUpdateResult(bundle.getInt("pro"), bundle.getBoolean("suc"));
			break;
		case MSG_PIN_EDETECTED:
			callback.onPinEnterDetected(bundle.getInt("resEvent"));
			break;
		case MSG_PIN_COMPLETED:
			callback.onPinInputSuc(bundle.getInt("pinLen"), bundle.getByteArray("pinBlock"));
			break;
		case MSG_PBOC_RESULT:
			callback.onStartPbocSuc(bundle.getByteArray("result"), bundle.getString("pan"), bundle.getString("two"),
					bundle.getString("expire"), bundle.getBoolean("isFallback"));
			break;
		case MSG_SECOND_PBOC_RESULT:
			callback.onSecondPbocSuc(bundle.getByteArray("result"));
			break;
		case MSG_ERROR:
			callback.onError(bundle.getInt("errCode"), bundle.getString("errMsg"));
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
			Log.d("1113");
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
		case MSG_CHECKKEYSUC: {
			// The check-key result reaches the callback as a Map with keys exist and cv rather
			// than as separate arguments.
			Map<String, Object> map = new HashMap<>();
			map.put("exist", bundle.getBoolean("exist"));
			map.put("cv", bundle.getByteArray("cv"));
			callback.onCheckKeySuc(map);
			break;
		}
		case MSG_TERMINALSHOWSUC:
			callback.onTerminalShowSuc();
			break;
		default:
			break;
		}
	}

	/**
	 * 查看psam卡
	 * 
	 * @throws MPOSException
	 */
	public String getPsam() throws Exception, MPOSException {
		// getPsam, getMchntCD and getTermID differ only in the first two-byte argument to getData;
		// unlike the callback methods they throw to their caller instead of going through
		// sendError.
		byte[] result = command.getData(new byte[] { 0x00, 0x00 }, new byte[] { 0x00, 0x11 });
		Log.d("CMPOSController", "读取PSAM成功");
		Log.d(getClass(), StringUtil.byte2HexStr(result));
		return StringUtil.byteTostrGBK(result);
	}

	/**
	 * 查看商户号
	 * 
	 * @throws MPOSException
	 */
	public String getMchntCD() throws Exception {
		byte[] result = command.getData(new byte[] { 0x00, 0x11 }, new byte[] { 0x00, 0x11 });
		return StringUtil.byteTostrGBK(result);
	}

	/**
	 * 查看终端号
	 * 
	 * @throws MPOSException
	 */
	public String getTermID() throws Exception {
		byte[] result = command.getData(new byte[] { 0x00, 0x22 }, new byte[] { 0x00, 0x11 });
		return StringUtil.byteTostrGBK(result);
	}

	/**
	 * 设置自定义数据一
	 * 
	 * @param Data
	 *            数据
	 */
	public void setUserDefinedDataOne(String Data, MPOSControllerCallback callback) {
		try {
			// Text is stored as GBK bytes after a one-byte length, limited to 32 bytes: "AB"
			// becomes {0x02, 'A', 'B'} with size bytes {0x00, 0x03}, and a Chinese character uses
			// two of the 32 bytes.
			if (Data == null) {
				throw new MPOSException((byte) 4, "非法参数：数据一");
			}
			byte[] data = null;
			try {
				data = Data.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
			}
			if (data.length > 32) {
				throw new MPOSException((byte) 4, "非法参数：数据一");
			}
			byte[] all = new byte[data.length + 1];
			all[0] = (byte) data.length;
			System.arraycopy(data, 0, all, 1, data.length);
			command.setData(new byte[] { 0x00, 0x33 }, new byte[] { 0x00, (byte) (data.length + 1) }, all);
			Log.d("1111");
			sendResult(MSG_SETDATAONESUC, null, callback);
			Log.d("1112");
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 获取自定义数据一
	 */
	public void getUserDefinedDataOne(MPOSControllerCallback callback) {
		try {
			byte[] result = command.getData(new byte[] { 0x00, 0x33 }, new byte[] { 0x00, 0x21 });
			// The length is the signed byte at index 2, so 0xFF reads as -1; the text itself is
			// copied from CorresponseUtil.cBuffer starting at offset 3.
			int dataLen = result[2];
			// A length outside 0 to 32 is not treated as an error here: the callback receives a
			// fixed default string.
			if (dataLen > 32 || dataLen < 0) {
				Bundle bundle = new Bundle();
				bundle.putString("data", "000001000001");
				sendResult(MSG_GETDATAONESUC, bundle, callback);
			} else {
				byte[] data = ByteUtil.cut(CorresponseUtil.cBuffer, 3, dataLen);
				String dataOne = StringUtil.byteTostrGBK(data);
				Bundle bundle = new Bundle();
				bundle.putString("data", dataOne);
				sendResult(MSG_GETDATAONESUC, bundle, callback);
			}
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 设置自定义数据二
	 * 
	 * @param Data
	 *            数据
	 */
	public void setUserDefinedDataTwo(String Data, MPOSControllerCallback callback) {
		// Same stored layout as data one but with no 32-byte limit; the length byte keeps only the
		// low 8 bits, so 300 bytes of text would record a length of 44.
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
			command.setData(new byte[] { 0x00, 0x54 }, new byte[] { 0x00, (byte) (data.length + 1) }, all);
			sendResult(MSG_SETDATATWOSUC, null, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 获取自定义数据二
	 */
	public void getUserDefinedDataTwo(MPOSControllerCallback callback) {
		try {
			byte[] result = command.getData(new byte[] { 0x00, 0x54 }, new byte[] { 0x00, 0x21 });
			int dataLen = result[2];
			// Unlike data one, an out-of-range length here is reported through onError with code
			// 4.
			if (dataLen > 32 || dataLen < 0) {
				throw new MPOSException((byte) 4, "未设置数据");
			}
			byte[] data = ByteUtil.cut(CorresponseUtil.cBuffer, 3, dataLen);
			String dataTwo = StringUtil.byteTostrGBK(data);
			Bundle bundle = new Bundle();
			bundle.putString("data", dataTwo);
			sendResult(MSG_GETDATATWOSUC, bundle, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 灌入工作密钥
	 * 
	 * @param tmkId
	 *            对应通道密钥id
	 * @param tdk
	 *            16字节密钥，或16/8字节密钥 + 4字节校验值，可为空
	 * @param mak
	 *            同上
	 * @param pik
	 *            同上
	 */
	public void disperseWKey(int tmkId, byte[] tdk, byte[] mak, byte[] pik, MPOSControllerCallback callback) {

		// Each of the three keys is normalized the same way: 20 bytes split into a 16-byte key and
		// a 4-byte check value; 12 bytes become an 8-byte key doubled to 16 plus a check value, so
		// its length goes (12-4)*2 = 16; 16 bytes or null pass unchanged with a zero check value;
		// any other length fails with code 4.
		try {
			byte[] mTdk, mMak, mPik;

			byte[] tdk_CHECKVALUE = new byte[4];

			int tdkLen = (tdk == null) ? 0 : tdk.length;

			int makLen = (mak == null) ? 0 : mak.length;

			int pikLen = (pik == null) ? 0 : pik.length;

			mTdk = tdk;
			mMak = mak;
			mPik = pik;
			int tdkId, makId, pikId;
			// All three working keys share the slot 99 minus tmkId, the same slot startInputPIN
			// and calMac derive.
			pikId = makId = tdkId = 99 - tmkId;
			// 判断有没有校验值
			if (tdkLen == 20) { // 后四位为校验值
				tdk_CHECKVALUE = ByteUtil.cut(tdk, 16, 4);
				mTdk = ByteUtil.cut(tdk, 0, 16);
				tdkLen -= 4;
			} else if (tdkLen == 12) {
				tdk_CHECKVALUE = ByteUtil.cut(tdk, 8, 4);
				byte[] oneTdk = ByteUtil.cut(tdk, 0, 8);
				mTdk = ByteUtil.append(oneTdk, oneTdk);
				tdkLen -= 4;
				tdkLen *= 2;
			} else if (tdkLen == 16 || tdkLen == 0) {

			} else {
				throw new MPOSException((byte) 4, "非法参数");
			}

			byte[] makCHECKVALUE = new byte[4];
			// 判断有没有校验值
			if (makLen == 20) { // 后四位为校验值
				makCHECKVALUE = ByteUtil.cut(mak, 16, 4);
				mMak = ByteUtil.cut(mak, 0, 16);
				makLen -= 4;
			} else if (makLen == 12) {
				makCHECKVALUE = ByteUtil.cut(mak, 8, 4);
				byte[] oneTdk = ByteUtil.cut(mak, 0, 8);
				mMak = ByteUtil.append(oneTdk, oneTdk);
				makLen -= 4;
				makLen *= 2;
			} else if (makLen == 16 || makLen == 0) {
			} else {
				throw new MPOSException((byte) 4, "非法参数");
			}

			byte[] pikCHECKVALUE = new byte[4];
			if (pikLen == 20) { // 后四位为校验值
				pikCHECKVALUE = ByteUtil.cut(pik, 16, 4);
				mPik = ByteUtil.cut(pik, 0, 16);
				pikLen -= 4;
			} else if (pikLen == 12) {
				pikCHECKVALUE = ByteUtil.cut(pik, 8, 4);
				byte[] onePik = ByteUtil.cut(pik, 0, 8);
				mPik = ByteUtil.append(onePik, onePik);
				pikLen -= 4;
				pikLen *= 2;
			} else if (pikLen == 16 || pikLen == 0) {
			} else {
				throw new MPOSException((byte) 4, "非法参数");
			}

			// Lengths of 0 are sent for keys that were null, alongside the normalized key bytes
			// and check values.
			command.disperseTDKey((byte) 0x80, tmkId, tdkId, tdkLen, mTdk, tdk_CHECKVALUE, makId, makLen, mMak,
					makCHECKVALUE, pikId, pikLen, mPik, pikCHECKVALUE);
			sendResult(MSG_DISPERSEWKSUC, null, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 计算mac
	 * 
	 * @param tmkId
	 *            主密钥id
	 * @param data
	 *            输入计算数据
	 */
	public void calMac(int tmkId, byte[] data, MPOSControllerCallback callback) {
		// Computed before the null check so the same slot rule as disperseWKey applies; both catch
		// branches report through sendError in the same way.
		int wkId = 99 - tmkId;
		try {
			if (data == null) {
				throw new MPOSException((byte) 4, "非法参数：计算数据");
			}
			byte[] result = command.calMac((byte) 0x03, wkId, data);
			Bundle bundle = new Bundle();
			bundle.putByteArray("result", result);
			sendResult(MSG_CALMACSUC, bundle, callback);
		} catch (MPOSException mposException) {
			sendError(mposException, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 终端显示
	 * 
	 * @param secondOffset
	 *            起始位置
	 * @param secondData
	 *            数据 【参数】
	 */
	public void terminalShow(int secondOffset, String secondData, int thirdOffset, String thirdData, int fourOffset,
			String fourData, int tmo, MPOSControllerCallback callback) {
		try {
			// The lines are checked in order, so the error names the first null one; all three are
			// sent as GBK bytes with their offsets.
			if (secondData == null) {
				throw new MPOSException((byte) 4, "非法参数：二");
			}
			if (thirdData == null) {
				throw new MPOSException((byte) 4, "非法参数：三");
			}
			if (fourData == null) {
				throw new MPOSException((byte) 4, "非法参数：四");
			}
			try {
				command.displayOnTerminal(secondOffset, secondData.getBytes("GBK"), thirdOffset,
						thirdData.getBytes("GBK"), fourOffset, fourData.getBytes("GBK"), tmo);
			} catch (UnsupportedEncodingException e) {
			}
			sendResult(MSG_TERMINALSHOWSUC, null, callback);
		} catch (Exception e) {
			sendError(e, callback);
		}
	}

	/**
	 * 升级
	 * 
	 * @param in
	 *            升级文件流
	 * @param callback
	 *            升级回调
	 */
	public void updateApp(InputStream in, MPOSControllerCallback callback) {
		// The whole stream is read into memory before any device traffic; the loop then calls
		// loadData until step passes 2 or a failure sets isExist, and finally clears isDownload
		// even when an exception escapes.
		if (!isDownload) {
			try {
				if (in == null) {
					throw new MPOSException((byte) 4, "非法参数");
				}
				byte[] dataToUpdate = getUpdateData(in);// 获取待升级的字节
				if (dataToUpdate == null) {
					throw new MPOSException((byte) 4, "读取升级文件出错");
				}

				// All update state is reset here, so every update starts from the header step at
				// offset 0.
				isExist = false;
				// 初始化参数
				step = 0;
				lastPro = 0;
				expectedOffset = 0;
				isDownload = true;
				do {
					loadData(dataToUpdate, callback);
				} while (!(step > 2 || isExist));
			} catch (Exception e) {
				e.printStackTrace();
				sendError(e, callback);
			} finally {
				isDownload = false;
			}
		}
	}

	/**
	 * A null reply at any step is a failure: the callback gets suc false with the percent reached
	 * so far, for example offset 25000 of 100000 bytes gives 25, and the loop stops.
	 */
	private void loadData(byte[] dataToUpdate, final MPOSControllerCallback callback) throws Exception {
		byte[] result = null;
		switch (step) {
		case 0:
			// Header request: state 1 with a zero offset and no data.
			result = update_app((byte) 1, new byte[4], null);// 传头,01
			break;
		case 1:
			result = downloadData(dataToUpdate, callback);
			break;
		case 2:
			result = update_app((byte) 3, new byte[4], null);// 传尾，03
			break;
		}
		if (result == null) {
			int pro = (expectedOffset * 100) / dataToUpdate.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle, callback);
			isExist = true;
		} else {
			dealResult(dataToUpdate, result, callback);
		}
	}

	private byte[] downloadData(byte[] dataToUpdate, final MPOSControllerCallback callback) throws Exception {
		byte[] paramUpdate;
		// Sends at most loadLen bytes from expectedOffset: for a 2500-byte file at offset 2000,
		// the last chunk is 500 bytes.
		if (expectedOffset + loadLen > dataToUpdate.length) {
			int len = dataToUpdate.length - expectedOffset;
			paramUpdate = new byte[len];
			System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, len);
		} else {
			paramUpdate = new byte[loadLen];
			System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, loadLen);
		}
		// The offset travels with the chunk, so the device can confirm which part it received.
		byte[] offset = StringUtil.intToByteArray(expectedOffset);
		byte[] result = update_app((byte) 2, offset, paramUpdate);
		return result;
	}

	private void dealResult(byte[] dataToUpdate, byte[] result, final MPOSControllerCallback callback) {
		// Reply layout: byte 0 echoes the request type and must equal step plus 1, bytes 1 and 2
		// are an ASCII status that must read "00", and the last four bytes give the next offset.
		byte type = result[0];
		byte[] status = new byte[] { result[1], result[2] };
		String statusStr = new String(status);
		if ("00".equals(statusStr)) {
			if (type != step + 1) {
				int pro = (expectedOffset * 100) / dataToUpdate.length;
				Bundle bundle = new Bundle();
				bundle.putBoolean("suc", false);
				bundle.putInt("pro", pro);
				sendResult(MSG_UPDATERESULT, bundle, callback);
				isExist = true;
			} else {
				byte[] offset = new byte[4];
				System.arraycopy(result, result.length - 4, offset, 0, 4);
				// The next offset comes from the device, not from a local count, so the device
				// decides which chunk is sent next.
				expectedOffset = StringUtil.byteArrayToInt(offset);
				if (step == 1) {
					// Data is complete only when the device's offset equals the file length; then
					// step moves to 2 and 100 percent is reported once.
					if (expectedOffset == dataToUpdate.length) {
						step++;
					} else {
						// Integer percent: for a 1000000-byte file, offset 1000 gives 0 and sends
						// nothing, while offset 10000 gives 1 and is reported.
						int progress = (expectedOffset * 100) / dataToUpdate.length;
						if (progress > lastPro) {
							Bundle bundle = new Bundle();
							bundle.putBoolean("suc", true);
							bundle.putInt("pro", progress);
							sendResult(MSG_UPDATERESULT, bundle, callback);
							lastPro = progress;
						}
					}
				} else
					step++;
				// True only on the move from data to trailer; the header and trailer replies
				// advance step without a progress callback.
				if (step == 2) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("suc", true);
					bundle.putInt("pro", 100);
					sendResult(MSG_UPDATERESULT, bundle, callback);
				}
			}
		} else {
			// Any status other than "00" ends the update with suc false and the percent reached so
			// far.
			int pro = (expectedOffset * 100) / dataToUpdate.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle, callback);
			isExist = true;
		}
	}

	/**
	 * 获取待升级的字节数组
	 * 
	 * @return 待升级的字节
	 */
	private byte[] getUpdateData(InputStream in) {
		// The stream is read to its end before the array is built; on a read error null is
		// returned. The stream is closed here, so the caller must not read it again.
		byte[] dataToUpdate = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int readLen = 0;
			// The loop stops only when read returns -1; a read of zero bytes just repeats.
			while (readLen != -1) {
				byte[] readBytes = new byte[1024];
				readLen = in.read(readBytes, 0, 1024);
				if (readLen > 0) {
					bos.write(readBytes, 0, readLen);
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
	 * Public pass-through to Command, used for the header, data and trailer requests.
	 */
	public byte[] update_app(byte request_state, byte[] offset, byte[] data) throws Exception {
		return command.update_app(request_state, offset, data);
	}

	/**
	 * 查看密钥
	 */
	public void checkKey(final int index, final MPOSControllerCallback callback) {
		// Runs on a new thread, so the callback is invoked on that thread instead of the caller's;
		// Android callers that touch views must switch to the main thread themselves.
		new Thread(new Runnable() {

			public void run() {
				try {
					byte[] result = command.getCheckVal(index, 130);
					boolean exist;
					// Byte 0 equal to 0x01 means the key exists; bytes 1 to 4 are passed on as the
					// check value either way.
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

	// 操作蓝牙相关
	@Override
	public void discovery(int tmo, BluetoothController.BluetoothSearchListener listener) {
		// Uses the Context stored by the most recent getInstance call.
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
