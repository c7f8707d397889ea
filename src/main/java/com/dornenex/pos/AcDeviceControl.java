/*
 * Wraps one BLECommandController in a lazily created process-wide singleton and turns its
 * synchronous CommandReturn results into success or error callbacks on caller-supplied listeners.
 * Most methods issue one device command and treat a non-null return with Return_Result 0 as
 * success, reporting failure with ERROR_CODE. acI21bWaitingCard drives a transaction: it clears
 * and refills the card number, track, PAN, PSAM and EMV fields. acI21bGetPANPlain,
 * acI21bGetTrackDataPlain, acI21bGetEncPinblock and acI21bStartPBOC later read those fields
 * without contacting the device, so they need a successful card read first. Search and close
 * outcomes arrive asynchronously through stored listeners.
 */
package com.dornenex.pos;

import android.content.Context;
import android.text.TextUtils;

import com.elvotro.android.ftf.Util;
import com.elvotro.android.lib.Logger;
import com.elvotro.android.lib.SecurityUtils;
import com.elvotro.android.lib.YeepayUtil;
import com.elvotro.protol.android.BLECommandController;
import com.elvotro.protol.android.CommandReturn;
import com.elvotro.protol.android.ProtocolType;
import com.elvotro.protol.android.TransactionDateTime;
import com.elvotro.protol.android.TransactionInfo;
import com.elvotro.protol.android.TransationCurrencyCode;
import com.elvotro.protol.android.TransationTime;
import com.elvotro.protol.android.TransationType;
import com.dornenex.pos.listener.AddAidListener;
import com.dornenex.pos.listener.AddPubKeyListener;
import com.dornenex.pos.listener.CalcMacListener;
import com.dornenex.pos.listener.ClearAidsListener;
import com.dornenex.pos.listener.ClearPubKeysListener;
import com.dornenex.pos.listener.CloseDeviceListener;
import com.dornenex.pos.listener.DeviceSearchListener;
import com.dornenex.pos.listener.EMVProcessListener;
import com.dornenex.pos.listener.GetDeviceInfoListener;
import com.dornenex.pos.listener.GetEncPinblockListener;
import com.dornenex.pos.listener.GetPANListener;
import com.dornenex.pos.listener.GetTrackDataCipherListener;
import com.dornenex.pos.listener.GetTrackDataPlainListener;
import com.dornenex.pos.listener.GetUserDataListener;
import com.dornenex.pos.listener.LoadMacKeyListener;
import com.dornenex.pos.listener.LoadMasterKeyListener;
import com.dornenex.pos.listener.LoadPinKeyListener;
import com.dornenex.pos.listener.LoadTrackKeyListener;
import com.dornenex.pos.listener.OpenDeviceListener;
import com.dornenex.pos.listener.PBOCOnlineDataProcessListener;
import com.dornenex.pos.listener.PBOCStartListener;
import com.dornenex.pos.listener.PBOCStopListener;
import com.dornenex.pos.listener.SetUserDataListener;
import com.dornenex.pos.listener.WaitingCardListener;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * 
 * 设备控制类
 * 
 */
public class AcDeviceControl {
	/**
	 * destory releases this controller and sets it to null, so destory must be the last call on an
	 * instance; getInstance then builds a fresh one.
	 */
	private BLECommandController itcommm;
	/**
	 * Every onError call in this class passes this same code, so callers can tell failures apart
	 * only by the message text.
	 */
	public static final int ERROR_CODE = -1;

	/**
	 * Created by the synchronized getInstance and cleared by destory.
	 */
	private static AcDeviceControl mAcDeviceControl;
	private Context mContext;

	/**
	 * Package-visible so that AcCommunicationListener can log through it.
	 */
	static Logger logger = Logger.getInstance(AcDeviceControl.class);

	/**
	 * Card data captured by acI21bWaitingCard and reset to null at the start of each wait. cardNo
	 * feeds acI21bGetPANPlain, track2str and track3str feed acI21bGetTrackDataPlain, and pans and
	 * ksndes feed acI21bGetEncPinblock.
	 */
	private String cardNo;
	private String track2str;
	private String track3str;
	private String pans;
	private String ksndes;
	/**
	 * EMV summary and IC card data from the last card read; acI21bStartPBOC succeeds only when
	 * both are non-null.
	 */
	private MPosEMVProcessResult mMPosEMVProcessResult;
	private StartPBOCResult mStartPBOCResult;
	/**
	 * Kept for the asynchronous callbacks relayed by ElvotroDeviceSearchListener; each new close
	 * or search call replaces the previous listener.
	 */
	CloseDeviceListener mCloseDeviceListener;
	DeviceSearchListener mDeviceSearchListener;
	/**
	 * Fixed hex parameter blocks sent by the two clear methods. They are converted to bytes once,
	 * at class load, into aid and publicKey.
	 */
	private static final String aidStr = "319F0608A000000333010102DF0101009F08020030DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400002710DF150400000000DF160100DF170100DF14039F3704DF1801019F7B06000000080000DF1906000000050000DF2006000000100000DF2106000000010000";
	private static final String publicKeyStr = "319f0605A0000003339F220103DF050420241231DF060101DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33DDF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26";
	private static byte[] aid = Util.hexStringToByteArray(aidStr);
	private static byte[] publicKey = Util.hexStringToByteArray(publicKeyStr);
	private AcCommunicationListener mCommunicationListener;

	/**
	 * The communication listener is built before the controller is requested, because the
	 * controller is handed that listener.
	 */
	private AcDeviceControl(Context context) {
		logger.error("AcDeviceControl");
		mContext = context;
		mCommunicationListener = new AcCommunicationListener(this);
		itcommm = BLECommandController.GetInstance(context, mCommunicationListener);
	}

	/**
	 * Only the Context from the first call is kept. Later calls return the same instance whatever
	 * context they pass, until destory clears it.
	 */
	public static synchronized AcDeviceControl getInstance(Context context) {
		logger.error("getInstance");
		if (mAcDeviceControl == null) {
			mAcDeviceControl = new AcDeviceControl(context);
		}
		return mAcDeviceControl;
	}

	/**
	 * Sends one AID package, prefixed by a channel byte, as terminal parameter type 1, numbered
	 * with the package counter stored through YeepayUtil.
	 */
	public void acI21bAddAid(byte[] aid, AddAidListener listener) {
		logger.error("acI21bAddAid");
		int curAidPackageNo = YeepayUtil.getAidPackageNo(mContext);
		// One byte longer than the AID so the channel byte can sit at index 0; for example, a
		// 40-byte AID gives a 41-byte payload.
		byte[] finalData = new byte[aid.length + 1];
		finalData[0] = 49;// 此为通道1
		System.arraycopy(aid, 0, finalData, 1, aid.length);
		// The post-increment sends the current number but leaves the incremented value in the
		// local. For example, a stored 3 is sent as package 3, and 4 is saved on success.
		CommandReturn cr = itcommm.updateTerminalParameters(1, curAidPackageNo++, finalData);

		if (cr != null && cr.Return_Result == 0) {
			logger.debug("AID下载成功: " + curAidPackageNo);
			listener.onAddAidSucc();
			// The counter advances only on success, so a failed package is resent later with the
			// same number.
			YeepayUtil.setAidPackageNo(mContext, curAidPackageNo);
		} else {
			logger.debug("AID下载失败");
			listener.onError(ERROR_CODE, "AID下载失败");
		}
	}

	/**
	 * Uses the same packaging and numbering as acI21bAddAid, but with terminal parameter type 0;
	 * it reads and advances the same counter that AID loading uses.
	 */
	public void acI21bAddPubKey(byte[] key, AddPubKeyListener listener) {
		logger.error("acI21bAddPubKey");
		int curPubkeyPackageNo = YeepayUtil.getAidPackageNo(mContext);
		byte[] finalData = new byte[key.length + 1];
		finalData[0] = 49;// 此为通道1
		System.arraycopy(key, 0, finalData, 1, key.length);
		// 参数更新，终端参数标识1:AID、0:公钥
		CommandReturn cr = itcommm.updateTerminalParameters(0, curPubkeyPackageNo++, finalData);
		if (cr != null && cr.Return_Result == 0) {
			logger.debug("公钥下载成功: " + curPubkeyPackageNo);
			listener.onAddPubKeySucc();
			YeepayUtil.setAidPackageNo(mContext, curPubkeyPackageNo);// 公钥下载成功后也提高aid的包数
		} else {
			logger.debug("公钥下载失败");
			listener.onError(ERROR_CODE, "AID下载失败");
		}
	}

	/**
	 * Success is judged by a non-null MAC in the return rather than by Return_Result. The fixed
	 * leading arguments and nulls are passed to the controller as given.
	 */
	public void acI21bCalculateMac(byte[] data, CalcMacListener listener) {
		logger.error("acI21bCalculateMac");
		CommandReturn cr = itcommm.calculateMac(0, 0, 1, null, null, data);
		if (cr != null && cr.Return_PSAMMAC != null) {
			listener.onCalcMacSucc(cr.Return_PSAMMAC);
			logger.debug("mac计算成功");
		} else {
			logger.debug("mac计算错误");
			listener.onError(ERROR_CODE, "mac计算错误");
		}
	}

	/**
	 * Sends the same exit command as acI21bPBOCStop but only logs the outcome; no caller is told.
	 */
	public void acI21bCancleTrade() {
		logger.error("acI21bCancleTrade");
		CommandReturn ret = itcommm.Get_CommExit();
		if (ret != null && ret.Return_Result == 0) {
			logger.debug("停止成功");
		} else {
			logger.debug("停止失败");
		}
	}

	/**
	 * Sends the fixed aid block as package 0. On success it resets the stored AID counter to 1, so
	 * the next acI21bAddAid is sent as package 1.
	 */
	public void acI21bClearAids(ClearAidsListener listener) {
		logger.error("acI21bClearAids");
		CommandReturn cr = itcommm.updateTerminalParameters(1, 0, aid);
		if (cr != null && cr.Return_Result == 0) {
			logger.debug("AID清除成功: " + 1);
			YeepayUtil.setAidPackageNo(mContext, 1);
			listener.onClearAidsSucc();
		} else {
			logger.debug("AID清除失败");
			listener.onError(ERROR_CODE, "AID清除失败");
		}
	}

	/**
	 * Works like acI21bClearAids, using type 0 and the fixed publicKey block; on success it sets
	 * the counter stored by setPubkeyPackageNo to 1.
	 */
	public void acI21bClearPubKey(ClearPubKeysListener listener) {
		CommandReturn cr = itcommm.updateTerminalParameters(0, 0, publicKey);
		if (cr != null && cr.Return_Result == 0) {
			logger.debug("公钥清除成功: " + 1);
			YeepayUtil.setPubkeyPackageNo(mContext, 1);
			listener.onClearPubKeySucc();
		} else {
			logger.debug("公钥清除失败");
			listener.onError(ERROR_CODE, "公钥清除失败");
		}
	}

	/**
	 * Only issues the close. closeSucc reaches the listener later, when
	 * ElvotroDeviceSearchListener receives disConnected.
	 */
	public void acI21bCloseDevice(CloseDeviceListener listener) {
		logger.error("acI21bCloseDevice");
		mCloseDeviceListener = listener;
		itcommm.closeDevice();
	}

	/**
	 * Maps the terminal type to the product model, the hex KSN to the hardware SN and the terminal
	 * serial bytes to the client SN; absent fields stay unset. A null return and a nonzero result
	 * both report failure.
	 */
	public void acI21bGetDeviceInfo(GetDeviceInfoListener listener) {
		logger.error("acI21bGetDeviceInfo");
		CommandReturn mdevieinfo = itcommm.getTerminalTypeReI21();

		if (mdevieinfo == null) {
			listener.onError(ERROR_CODE, "获取设备信息失败");
		} else {
			if (mdevieinfo.Return_Result == 0) {
				StringBuffer sb = new StringBuffer();
				sb.append("Return_Result:" + mdevieinfo.Return_Result);
				StringBuilder sb1 = new StringBuilder();
				MPosDeviceInfo deviceInfo = new MPosDeviceInfo();

				sb1.append("设备类型: " + mdevieinfo.deviceType + "\n");
				deviceInfo.setProductModel(mdevieinfo.deviceType + "");
				if (mdevieinfo.ksn != null) {
					sb1.append("ksn: " + Util.BinToHex(mdevieinfo.ksn, 0, mdevieinfo.ksn.length) + "\n");
					deviceInfo.setHardwareSN(Util.BinToHex(mdevieinfo.ksn));
				}
				if (mdevieinfo.Return_TerSerialNo != null) {
					sb1.append("终端版本号: " + new String(mdevieinfo.Return_TerSerialNo) + "\n");
					deviceInfo.setClientSN(new String(mdevieinfo.Return_TerSerialNo));
				}
				logger.debug("sb: " + sb1.toString());
				listener.onGetDeviceInfoSucc(deviceInfo);
			} else {
				listener.onError(ERROR_CODE, "获取设备信息失败");
			}
		}
	}

	/**
	 * Builds a PIN block from the PIN and the PAN captured by acI21bWaitingCard. It encrypts the
	 * block under a key derived from the captured PSAM number and a fresh random, then has the
	 * device re-encrypt it. Without a prior card read, pans or ksndes is null and the call fails.
	 */
	public void acI21bGetEncPinblock(String pin, GetEncPinblockListener listener) {
		logger.error("acI21bGetEncPinblock");
		// The same 8 random bytes go to subKey and, with the encrypted block, to transPin.
		byte[] sourceRandom = new byte[8];
		for (int i = 0; i < 8; i++) {
			sourceRandom[i] = (byte) (new SecureRandom().nextInt(256));
		}
		logger.error("pans: " + (pans != null));
		logger.error("ksndes: " + ksndes);
		logger.error("ranbom: " + Util.BinToHex(sourceRandom));
		if (pans != null && ksndes != null) {
			int pinlength = pin.length();
			// The format is '0', the PIN length as one hex digit, then the digits. For example,
			// PIN 123456 gives 06123456, which is padded below to 06123456FFFFFFFF.
			String temp_pins = "0" + Integer.toHexString(pinlength).toUpperCase() + pin;
			int isfull = temp_pins.length();
			// 再用F补上（凑足16位）
			if (isfull < 16) {
				int a = 16 - temp_pins.length();
				for (int i = 0; i < a; i++) {
					temp_pins = temp_pins + "F";
				}
			}
			// 16 hex characters become the 8-byte block.
			byte[] pins_bin = Util.HexToBin(temp_pins);
			byte[] pans_bin = Util.HexToBin(pans);
			// The XOR runs over the PAN length, so pans must decode to at most 8 bytes here.
			for (int i = 0; i < pans_bin.length; i++) {
				pins_bin[i] ^= pans_bin[i];
			}
			// Keeps the first 16 hex characters (8 bytes) and writes them back to the field;
			// doubling them below gives a 16-byte key.
			ksndes = ksndes.substring(0, 16);
			logger.debug("ksndes:" + ksndes);

			SecurityUtils mSecurityUtils = new SecurityUtils();

			byte[] keyblock = mSecurityUtils.subKey(Util.HexToBin(ksndes + ksndes), sourceRandom);

			byte[] epin = mSecurityUtils.encryptoCBCKey2(pins_bin, keyblock);
			logger.debug("加密后的pin" + Util.BinToHex(epin, 0, epin.length));
			CommandReturn cr = itcommm.transPin(sourceRandom, epin);

			if (cr == null || cr.Return_Result != 0) {
				listener.onError(ERROR_CODE, "pin转加密失败");
			} else {
				logger.error("pin转加密成功" + Util.BinToHex(cr.transPin, 0, cr.transPin.length));
				listener.GetEncPinbockSucc(cr.transPin);
			}

		} else {
			listener.onError(ERROR_CODE, "pin转加密失败");
		}
	}

	/**
	 * Returns the card number cached by the last acI21bWaitingCard, without contacting the device.
	 */
	public void acI21bGetPANPlain(GetPANListener listener) {
		logger.error("acI21bGetPANPlain");
		logger.error("cardNo： " + (cardNo != null));
		if (cardNo != null) {
			listener.onGetPANSucc(cardNo);
		} else {
			listener.onError(ERROR_CODE, "获取卡号失败");
		}
	}

	/**
	 * Reads encrypted track data from the device and reports it in the track-2 position only, with
	 * null in the other two.
	 */
	private void acI21bGetTrackDataCipher(GetTrackDataCipherListener listener) {
		logger.error("acI21bGetTrackDataCipher");
		CommandReturn cr = itcommm.Get_EncTrack(0, 1, null, 50);

		if (cr != null && cr.Return_PSAMTrack != null) {
			String track2 = Util.BinToHex(cr.Return_PSAMTrack);
			logger.error("track2: " + track2);
			listener.onGetTrackDataCipherSucc(null, track2, null);
		} else {
			listener.onError(ERROR_CODE, "获取磁道密文出错");
		}

	}

	/**
	 * Serves the cached tracks. track3str may be null even on success, when the read returned no
	 * data past 24 bytes.
	 */
	public void acI21bGetTrackDataPlain(GetTrackDataPlainListener listener) {
		logger.error("acI21bGetTrackDataPlain");
		logger.error("track2str： " + (track2str != null));
		if (track2str != null) {
			listener.GetTrackDataPlainListener(null, track2str, track3str);
		} else {
			listener.onError(ERROR_CODE, "获取磁道明文失败");
		}
	}

	/**
	 * Type 0 reads two parameter records (index 0 and 1) and joins their texts; type 1 returns the
	 * device KSN as hex. Any other type calls no listener, and index is not used.
	 */
	public void acI21bGetUserData(int type, GetUserDataListener listener, int index) {
		logger.error("acI21bGetUserData");
		if (type == 0) {
			String result = "";
			for (int i = 0; i < 2; i++) {
				// The request is the bytes 00 01 followed by the record index.
				byte[] order = new byte[] { 00, 01, (byte) i };
				CommandReturn cr = itcommm.getTerminalParameters(order);
				if (cr != null && cr.Return_Result == 0) {
					logger.debug("数据上传成功");

					if (cr.terminalParameters != null) {
						String data = Util.BinToHex(cr.terminalParameters, 0, cr.terminalParameters.length);
						logger.debug("终端参数: " + data);

						// Bytes 2 and 3 hold a big-endian text length, and the text starts at byte
						// 4. For example, 0x00 0x0C means 12 bytes at offsets 4 to 15, decoded as
						// GBK.
						int l = ((cr.terminalParameters[2] & 0xFF) << 8) + (cr.terminalParameters[3] & 0xFF);
						logger.debug("dataLength: " + l);
						String resultStr = null;
						// An empty record contributes the literal 000000 instead of nothing.
						if (l == 0) {
							resultStr = "000000";
							result = result + resultStr;
						} else {
							byte[] resultByte = new byte[l];
							System.arraycopy(cr.terminalParameters, 4, resultByte, 0, l);
							try {
								resultStr = new String(resultByte, "GBK");
								result = result + resultStr;
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						logger.debug("result: " + resultStr);
					}
				} else {
					logger.debug("数据上传失败");
				}
			}
			// Failure is reported only when neither record produced text, so one failed read still
			// yields a partial result.
			if (!TextUtils.isEmpty(result))
				listener.onGetUserDataSucc(result);
			else
				listener.onError(ERROR_CODE, "获取批次流水号信息失败");
		} else if (type == 1) {
			CommandReturn mdevieinfo = itcommm.getTerminalTypeReI21();

			if (mdevieinfo == null) {
				listener.onError(ERROR_CODE, "获取SN失败");
			} else {
				if (mdevieinfo.Return_Result == 0) {
					StringBuffer sb = new StringBuffer();
					sb.append("Return_Result:" + mdevieinfo.Return_Result);
					StringBuilder sb1 = new StringBuilder();
					sb1.append("设备类型: " + mdevieinfo.deviceType + "\n");
					if (mdevieinfo.ksn != null) {
						sb1.append("ksn: " + Util.BinToHex(mdevieinfo.ksn, 0, mdevieinfo.ksn.length) + "\n");
					}
					logger.debug("sb: " + sb1.toString());
					listener.onGetUserDataSucc(Util.BinToHex(mdevieinfo.ksn));
				} else {
					listener.onError(ERROR_CODE, "获取SN失败");
				}
			}
		}
	}

	public boolean acI21bIsConnected() {
		logger.error("acI21bIsConnected");
		return itcommm.isConnected();
	}

	/**
	 * protocolType is ignored; the credential goes to loadWorkingKey as type 1, the MAC key.
	 */
	public void acI21bLoadMacKey(Byte protocolType, byte[] credential, LoadMacKeyListener listener) {
		logger.error("acI21bLoadMacKey");
		boolean result = loadWorkingKey(1, credential);
		if (result) {
			listener.onLoadMacKeySucc();
		} else {
			listener.onError(ERROR_CODE, "更新mac密钥失败");
		}
	}

	/**
	 * Needs at least 20 credential bytes. Only the first 20 are sent to Get_TMK, in the same 8+8+4
	 * layout as loadWorkingKey.
	 */
	public void acI21bLoadMasterKey(Byte protocolType, byte[] credential, LoadMasterKeyListener listener) {
		logger.error("acI21bLoadMasterKey");
		if (credential != null && credential.length >= 20) {
			byte[] masterkey = credential;
			byte[] tmk = new byte[20];
			System.arraycopy(masterkey, 0, tmk, 0, 8);
			System.arraycopy(masterkey, 8, tmk, 8, 8);
			System.arraycopy(masterkey, 16, tmk, 16, 4);
			CommandReturn cr = itcommm.Get_TMK(tmk);

			if (cr != null && cr.Return_Result == 0) {
				listener.onLoadMasterKeySucc();
			} else {
				listener.onError(ERROR_CODE, "灌入主密钥失败");
			}
		} else {
			listener.onError(ERROR_CODE, "灌入主密钥失败");
		}
	}

	/**
	 * protocolType is ignored; the credential goes to loadWorkingKey as type 0, the PIN key.
	 */
	public void acI21bLoadPinKey(Byte protocolType, byte[] credential, LoadPinKeyListener listener) {
		logger.error("acI21bLoadPinKey");
		boolean result = loadWorkingKey(0, credential);
		if (result) {
			listener.onLoadPinKeySucc();
		} else {
			listener.onError(ERROR_CODE, "更新pin密钥失败");
		}
	}

	/**
	 * protocolType is ignored; the credential goes to loadWorkingKey as type 2, the track key.
	 */
	public void acI21bLoadTrackKey(Byte protocolType, byte[] credential, LoadTrackKeyListener listener) {
		logger.error("acI21bLoadTrackKey");
		boolean result = loadWorkingKey(2, credential);
		if (result) {
			listener.onLoadTrackKeySucc();
		} else {
			listener.onError(ERROR_CODE, "更新磁道密钥失败");
		}
	}

	/**
	 * Converts the hex online data, if present, to bytes and sends it with the authorization
	 * response code. The listener hears of success only when the device also returns IC result
	 * data; a successful command without that data calls no listener.
	 */
	public void acI21bOnlineDataProcess(PBOCOnlineData data, PBOCOnlineDataProcessListener listener) {
		logger.error("acI21bOnlineDataProcess");
		byte[] onlinedata = null;
		if (data.getOnlineData() != null)
			onlinedata = Util.hexStringToByteArray(data.getOnlineData());
		CommandReturn cr = itcommm.secondIssuanceRe(data.getAuthRespCode(), onlinedata);

		if (cr != null && cr.Return_Result == 0) {
			StringBuffer sb = new StringBuffer();
			sb.append("resultIC:" + cr.resultIC + "\n");
			if (cr.resuiltScriptIC != null) {
				sb.append("resuiltScriptIC:" + Util.BinToHex(cr.resuiltScriptIC, 0, cr.resuiltScriptIC.length) + "\n");
			}
			if (cr.resuiltDataIC != null) {
				sb.append("resuiltDataIC:" + Util.BinToHex(cr.resuiltDataIC, 0, cr.resuiltDataIC.length) + "\n");
				OnlineDataProcessResult result = new OnlineDataProcessResult(cr.resuiltDataIC);
				listener.onPBOCOnlineDataProcess(result);
			}
			logger.debug(sb.toString());
		} else {
			logger.error("IC卡回写失败");
			listener.onError(ERROR_CODE, "IC卡回写失败");
		}
	}

	/**
	 * openDevice returns an int status rather than a CommandReturn; 0 is success, and any other
	 * value is put into the error message.
	 */
	public void acI21bOpenDevice(DeviceInfo device, OpenDeviceListener listener) {
		logger.error("acI21bOpenDevice");
		int result = itcommm.openDevice(device.getIdentifier());
		if (result == 0) {
			listener.openSucc();
		} else {
			listener.onError(ERROR_CODE, "蓝牙连接失败：" + result);
		}
	}

	public void acI21bPBOCStop(PBOCStopListener listener) {
		logger.error("acI21bPBOCStop");
		CommandReturn ret = itcommm.Get_CommExit();
		if (ret != null && ret.Return_Result == 0) {
			logger.debug("停止成功");
			listener.onPBOCStopSuccess();
		} else {
			logger.debug("停止失败");
			listener.onError(ERROR_CODE, "停止失败");
		}
	}

	/**
	 * Encodes msg as GBK and frames it as: a 2-byte total length excluding those two bytes,
	 * channel 1, type, a 2-byte message length, then the message. For example, a 10-byte message
	 * gives 16 bytes starting 00 0E 01 type 00 0A. option is not used.
	 */
	public void acI21bSetUserData(int type, String msg, SetUserDataListener listener, int option) {
		logger.error("acI21bSetUserData");
		byte[] message = null;
		try {
			message = msg.getBytes("GBK");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		byte[] finalData = new byte[message.length + 6];
		finalData[0] = (byte) ((finalData.length - 2) / 256);
		finalData[1] = (byte) ((finalData.length - 2) % 256);
		finalData[2] = 1;// 通道1
		finalData[3] = (byte) type;
		finalData[4] = (byte) (message.length / 256);
		finalData[5] = (byte) (message.length % 256);
		System.arraycopy(message, 0, finalData, 6, message.length);
		CommandReturn cr = itcommm.saveParameters(finalData);

		if (cr != null && cr.Return_Result == 0) {
			logger.debug("数据保存成功");
			listener.onSetUserDataSucc();
		} else {
			logger.debug("数据保存失败");
			listener.onError(ERROR_CODE, "数据保存失败");
		}
	}

	/**
	 * Sends nothing to the device and only replays results cached by acI21bWaitingCard. Both
	 * results exist only if that read returned track, serial or expiry data and also EMV data.
	 * Otherwise only EMVlistener receives an error.
	 */
	public void acI21bStartPBOC(StartPBOCParam param, EMVProcessListener EMVlistener, PBOCStartListener Pboclistener) {
		logger.error("acI21bStartPBOC");
		logger.error("mMPosEMVProcessResult: " + mMPosEMVProcessResult);
		logger.error("mStartPBOCResult： " + mStartPBOCResult);

		if (mMPosEMVProcessResult != null && mStartPBOCResult != null) {
			EMVlistener.onEMVProcessSucc(mMPosEMVProcessResult);
			Pboclistener.onPBOCStartSuccess(mStartPBOCResult);
		} else {
			EMVlistener.onError(ERROR_CODE, "交易失败");
		}
	}

	/**
	 * Only the listener is used; the scanning flags and timeout are not passed to the controller.
	 * Results arrive through a new ElvotroDeviceSearchListener that forwards to
	 * mDeviceSearchListener.
	 */
	public void acI21bStartSearchDev(DeviceSearchListener listener, boolean isScenning, boolean isDiscovering,
			long timeout) {
		logger.error("acI21bStartSearchDev");
		mDeviceSearchListener = listener;
		itcommm.searchDevices(new ElvotroDeviceSearchListener(this));
	}

	public void acI21bStopSearchDev() {
		logger.error("acI21bStopSearchDev");
		itcommm.stopSearchDevices();
	}

	/**
	 * Blocks on one card read and caches its data for the getters and acI21bStartPBOC. Only
	 * workKeyIndex and the built transaction info reach the device; psamTradeNum and time are not
	 * used.
	 */
	public void acI21bWaitingCard(WaitCardType type, String workKeyIndex, String psamTradeNum, int time,
			WaitingCardListener listener) {
		logger.error("acI21bWaitingCard");
		// Clearing first means a failed or partial read leaves no values from the previous card
		// for the getters.
		pans = null;
		ksndes = null;
		mStartPBOCResult = null;
		mMPosEMVProcessResult = null;
		track2str = null;
		track3str = null;
		cardNo = null;
		TransactionInfo ti = new TransactionInfo();
		TransactionDateTime tdt = new TransactionDateTime();
		// Date and time come from the phone clock; the currency code and transaction type below
		// are fixed.
		String data = Util.getCurrentDate();
		tdt.setDateTime(data);

		TransationTime tt = new TransationTime();
		String time2 = Util.getCurrentTime();
		tt.setTime(time2);

		TransationCurrencyCode tcc = new TransationCurrencyCode();
		tcc.setCode("0156");
		TransationType taction = new TransationType();
		taction.setType("00");

		ti.setDateTime(tdt);
		ti.setCurrencyCode(tcc);
		ti.setTime(tt);
		ti.setType(taction);

		// The option bytes are written as binary strings and converted; together with the trailing
		// 0 they form the 4-byte option argument.
		int epbValue = Util.binaryStr2Byte("00011000");
		int tlvValue = Util.binaryStr2Byte("01111011");
		int applicationValue = Util.binaryStr2Byte("00011110");
		CommandReturn cr = itcommm.statEmvSwiperI21((byte) 0, new byte[] { (byte) epbValue, (byte) tlvValue,
				(byte) applicationValue, 0 }, null, workKeyIndex, null, 50, ti, ProtocolType.PROTOCOL_36);

		if (cr != null && cr.Return_Result == 0) {

			logger.error("CardType:" + cr.CardType + "\n");
			logger.error("type.ordinal():" + type.ordinal());
			// Device codes 0 and 2 map to a magnetic card and 1 to an IC card; any other code
			// keeps the magnetic default.
			CardType cardtype = CardType.MAGNETIC_CARD;
			switch (cr.CardType) {
			case 0:
				cardtype = CardType.MAGNETIC_CARD;
				break;
			case 2:
				cardtype = CardType.MAGNETIC_CARD;
				break;
			case 1:
				cardtype = CardType.IC_CARD;
				break;
			}
			if (cr.Return_CardNo != null) {
				logger.debug("Return_CardNo:" + cr.Return_CardNo.length + "\n");
				cardNo = new String(cr.Return_CardNo, 0, cr.Return_CardNo.length);
			}

			if (cr.Return_PSAMNo != null) {
				logger.debug("PSAMNo:" + Util.BinToHex(cr.Return_PSAMNo, 0, cr.Return_PSAMNo.length) + "\n");
				// This hex PSAM number becomes the key material that acI21bGetEncPinblock trims to
				// 16 characters.
				ksndes = Util.BinToHex(cr.Return_PSAMNo, 0, cr.Return_PSAMNo.length);

			}
			if (cr.Return_PSAMTrack != null) {
				mMPosEMVProcessResult = new MPosEMVProcessResult();
				logger.debug("PSAMTrack:" + cr.Return_PSAMTrack.length + "\n");
				int len = cr.Return_PSAMTrack.length;
				// The first 24 bytes are taken as track 2 and any remainder as track 3, so the
				// return must hold at least 24 bytes for this copy.
				byte[] Return_PSAMTrack_abc = new byte[24];
				System.arraycopy(cr.Return_PSAMTrack, 0, Return_PSAMTrack_abc, 0, Return_PSAMTrack_abc.length);
				track2str = Util.BinToHex(Return_PSAMTrack_abc, 0, Return_PSAMTrack_abc.length);
				// Hex D separators become '=' and everything from the first F padding is cut. For
				// example, bytes 12 D3 4F FF give 12D34FFF, then 12=34FFF, then 12=34; an F must
				// be present.
				track2str = track2str.replace('D', '=');
				int lastInd = track2str.indexOf("F");

				track2str = track2str.substring(0, lastInd);
				mMPosEMVProcessResult.settTrack2(track2str);
				if (len > 24) {
					byte[] Return_PSAMTrack_abc1 = new byte[len - 24];
					System.arraycopy(cr.Return_PSAMTrack, 24, Return_PSAMTrack_abc1, 0, Return_PSAMTrack_abc1.length);
					// Track 3 gets the same D replacement but keeps its padding.
					track3str = Util.BinToHex(Return_PSAMTrack_abc1, 0, Return_PSAMTrack_abc1.length);
					track3str = track3str.replace('D', '=');
				}
			}
			if (cr.Return_PAN != null) {
				logger.debug("Return_PAN:" + cr.Return_PAN.length + "\n");
				pans = Util.BinToHex(cr.Return_PAN);
			}

			if (cr.CardSerial != null) {
				logger.debug("CardSerial:" + Util.BinToHex(cr.CardSerial, 0, cr.CardSerial.length) + "\n");
				// A card serial or expiry date alone also creates the EMV result, so
				// acI21bStartPBOC can still find one.
				if (mMPosEMVProcessResult == null)
					mMPosEMVProcessResult = new MPosEMVProcessResult();
				mMPosEMVProcessResult.setPanSerial(Util.BinToHex(cr.CardSerial));
			}
			if (cr.cardexpiryDate != null) {
				logger.debug("cardexpiryDate:" + Util.BinToHex(cr.cardexpiryDate, 0, cr.cardexpiryDate.length) + "\n");
				if (mMPosEMVProcessResult == null)
					mMPosEMVProcessResult = new MPosEMVProcessResult();
				mMPosEMVProcessResult.setExpireData(Util.BinToHex(cr.cardexpiryDate));
			}

			if (cr.emvDataInfo != null) {
				String emvstr2 = Util.BinToHex(cr.emvDataInfo, 0, cr.emvDataInfo.length);
				logger.debug("emvDataInfo:" + emvstr2 + "\n");
				mStartPBOCResult = new StartPBOCResult();
				mStartPBOCResult.setiCCardData(cr.emvDataInfo);
			}
			logger.error("判断卡类型。。。");
			// A requested type with ordinal 2 accepts any card. Otherwise the CardType ordinal
			// must equal the WaitCardType ordinal, so the two enums must keep matching order. On a
			// mismatch the cached card data stays set.
			if (type.ordinal() == 2 || cardtype.ordinal() == type.ordinal()) {
				listener.onWaitingCardSucc(cardtype);
			} else {
				listener.onError(ERROR_CODE, "卡类型不符");
			}
		} else {
			listener.onError(ERROR_CODE, "拿到卡类型失败");
		}
	}

	/**
	 * Releases the controller and clears the singleton, so the next getInstance builds a new one;
	 * a second call does nothing because itcommm is already null.
	 */
	public void destory() {
		logger.error("destory");
		if (itcommm != null) {
			itcommm.release();
			itcommm = null;
			mAcDeviceControl = null;
		}
	}

	/**
	 * 工作密钥加载
	 * 
	 * @param type
	 *            0: pin; 1:mac; 2:磁道
	 */
	private boolean loadWorkingKey(int type, byte[] workingkey) {
		// 工作密钥按 8 8 4 拼装
		logger.error("loadWorkingKey");
		boolean isSuccess = false;
		// Keys shorter than 20 bytes fail without a device call; longer ones are cut to their
		// first 20 bytes.
		if (workingkey != null && workingkey.length >= 20) {
			byte[] workingkeyBitmap = new byte[20];
			System.arraycopy(workingkey, 0, workingkeyBitmap, 0, 8);
			System.arraycopy(workingkey, 8, workingkeyBitmap, 8, 8);
			System.arraycopy(workingkey, 16, workingkeyBitmap, 16, 4);
			CommandReturn cr = null;
			// The key goes in the argument slot for its kind and the other two are null; an
			// unknown type leaves cr null, so the method returns false.
			switch (type) {
			case 0:
				cr = itcommm.Get_RenewKey(workingkeyBitmap, null, null);
				logger.debug("更新pin工作密钥");
				break;
			case 1:
				cr = itcommm.Get_RenewKey(null, workingkeyBitmap, null);
				logger.debug("更新mac工作密钥");
				break;
			case 2:
				cr = itcommm.Get_RenewKey(null, null, workingkeyBitmap);
				logger.debug("更新磁道工作密钥");
				break;
			}

			if (cr != null && cr.Return_Result == 0) {
				isSuccess = true;
				logger.debug("更新工作密钥成功");
			} else {
				logger.debug("更新工作密钥失败");
			}
		}
		return isSuccess;
	}
}
