/*
 * Drives an MPOS card terminal through a Command object for card swipes, PIN entry, PBOC flows,
 * key loading, time and firmware update. Most methods forward straight to Command. The swipe, PIN
 * and PBOC methods first start an operation, then wait for a result and translate it into
 * MPOSStateChangedListener callbacks, slicing the returned byte blocks behind checkRange. Firmware
 * update runs on a background thread as a three-step exchange (start, chunked download, finish).
 * Its step, offset and progress live in instance fields shared by loadData and dealResult, and
 * isDownload makes a second updateApp call do nothing while one runs.
 */
package com.dralero.cpmpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dralero.command.Command;
import com.dralero.command.CorresponseUtil;
import com.dralero.command.MPOSVersion;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MPOSController implements MPOSControllerInf {
	private MPOSControllerInf.CMPOSControllerState m_cswiperControllerState;
	private Command command;
	private MPOSStateChangedListener listener;
	private static String TAG = "MPOSController";
	/**
	 * Chunk size in bytes for each download request; the last chunk is shorter when fewer bytes
	 * remain.
	 */
	private int loadLen = 1000;
	/**
	 * Last reported progress in units of 5 percent, so a callback is sent only when a new 5
	 * percent step is reached.
	 */
	private int lastPro = 0;
	/**
	 * Set after a failed exchange; it ends the loop in updateApp.
	 */
	private boolean isExist = false;
	private boolean isDownload = false;
	/**
	 * Update step: 0 start request, 1 chunked download, 2 finish request; any value above 2 ends
	 * the loop.
	 */
	private int step;
	/**
	 * Byte offset the terminal last acknowledged; the next chunk is taken from here.
	 */
	private int expectedOffset;

	public MPOSController(Context context, MPOSStateChangedListener listener) {
		this.listener = listener;
		this.command = new Command();
	}
	/**
	 * Binds the socket and Bluetooth listener into the shared BluetoothIO instance before the
	 * Command is created.
	 */
	public MPOSController(Context context, MPOSStateChangedListener listener,BluetoothSocket socket,BluetoothController.BluetoothStateListener bluetoothListener) {
		this.listener = listener;
		BluetoothIO.getInstance().setSocket(socket);
		BluetoothIO.getInstance().setListener(bluetoothListener);
		this.command = new Command();
	}

	@Override
	public MPOSControllerInf.CMPOSControllerState getCMPOSState() {
		return m_cswiperControllerState;
	}

	@Override
	public MPOSVersion getMPOSVerion() throws Exception {
		return this.command.getMPOSVerion();
	}

	@Override
	public boolean disperseTMK(byte mKeyType, int mkeyIdx,
			byte[] mkey) throws Exception {
		return this.command.disperseTMK(mKeyType, mkeyIdx,
				mkey);
	}

	@Override
	public void startSwipeDUKPT(byte rmode, byte[] fcode,
			int hinflag, int tmo, byte[] tradeType,
			byte[] amt, byte[] defineData, int tradeDisplayMode, byte[] defuatData,
			int promflag) throws Exception {
		// Once the terminal accepts the request, reportSwipeResult gives a result code. Codes 4, 3
		// and 5 end with a detection or timeout callback and 51 ends silently. Any other code
		// falls through to reading the card data, and 0 and 6 also report detection 0 first.
		boolean res = this.command.startSwipeDUKPT(rmode,
				fcode, hinflag, tmo, tradeType,
				amt, defineData, tradeDisplayMode, defuatData,
				promflag);
		if (res) {
			int resEvent = this.command.reportSwipeResult(tmo);
			if (resEvent == 4) {
				listener.onCardSwipeDetected(2);
			} else if (resEvent == 3) {
				listener.onTimeout(1);
			} else if (resEvent == 5) {
				listener.onCardSwipeDetected(1);
			} else if (resEvent == 51) {

			} else {
				if (resEvent == 6 || resEvent == 0) {
					listener.onCardSwipeDetected(0);
				}

				byte[] cc = command.getSwipeDUKPTData();
				// The reply ends with an 8-byte MAC that is split off. The remaining ccData holds
				// the KSN (0–7), a random number (8–15) and a length byte len1 at 16 whose len1
				// bytes are skipped, then the 10-byte PAN and the 2-byte expiry.
				checkRange(cc, 0, 8);
				byte[] ccData = new byte[cc.length - 8];
				System.arraycopy(cc, 0, ccData, 0, ccData.length);
				byte[] cusMac = new byte[8];
				System.arraycopy(cc, ccData.length, cusMac, 0, 8);
				Log.d(TAG, "刷卡结果：" + HexUtil.toString(ccData));
				checkRange(ccData, 0, 17);
				int len1 = ccData[16];
				checkRange(ccData, len1 + 17, 13);
				byte[] KSN = new byte[8];
				System.arraycopy(ccData, 0, KSN, 0, KSN.length);
				byte[] randomNo = new byte[8];
				System.arraycopy(ccData, KSN.length, randomNo, 0,
						randomNo.length);
				byte[] pan = new byte[10];
				System.arraycopy(ccData, len1 + 17, pan, 0, 10);
				byte[] expireDT = new byte[2];
				System.arraycopy(ccData, len1 + 27, expireDT, 0, 2);
				// A len2 byte of 0xFF (-1 as a Java byte) means no field follows, so len3 sits
				// right after it; otherwise len2 bytes are skipped first. With len1 4 and len2 3,
				// the PAN is at 21, expiry at 31, len2 at 33, len3 at 37, and the track data
				// starts at 38.
				int len2 = ccData[len1 + 29];
				int len3;
				if (len2 == -1) {
					checkRange(ccData, len1 + 30, 1);
					len3 = ccData[len1 + 30];
					len2 = 0;
				} else {
					checkRange(ccData, len1 + len2 + 30, 1);
					len3 = ccData[len1 + len2 + 30];
				}
				checkRange(ccData, len1 + len2 + 31, len3);
				byte[] tarckData = new byte[len3];
				System.arraycopy(ccData, len1 + len2 + 31, tarckData, 0,
						len3);
				// The PAN is sent as hex with every uppercase F removed, and
				// CorresponseUtil.cBuffer is passed as it stands after the exchange.
				listener.onSwipeCompletedWithAll(HexUtil.toString(KSN),
						HexUtil.toString(randomNo),
						HexUtil.toString(pan).replace("F", ""),
						HexUtil.toString(expireDT), tarckData, CorresponseUtil.cBuffer, cusMac);
			}
		}
	}

	@Override
	public void startInputPIN_DUKPT(byte[] fcode, int tmo,
			int maxLen, int MinLen) throws Exception {
		boolean res = this.command.startInputPIN_DUKPT(fcode,
				tmo, maxLen, MinLen);
		if (res) {
			// Code 2 reports a detection, 3 a timeout and 51 ends without callbacks. Every other
			// code delivers the data from getPinDUKPTData, and 0 and 1 first report detection 0.
			int resEvent = this.command.reportInputPinResult(tmo);
			if (resEvent == 2) {
				listener.onPinEnterDetected(2);
			} else if (resEvent == 3) {
				listener.onTimeout(2);
			} else if (resEvent == 51) {

			} else {
				if (resEvent == 0 || resEvent == 1) {
					listener.onPinEnterDetected(0);
				}
				listener.onInputPinCompleted(command.getPinDUKPTData());
			}
		}
	}

	@Override
	public byte[] getTime() throws Exception {
		return this.command.getTime();
	}

	@Override
	public boolean setTime(byte[] time) throws Exception {
		// Anything but exactly 14 bytes is rejected with error code 4 before Command is called.
		if (time.length != 14) {
			throw new MPOSException((byte) 4, "非法数据");
		} else {
			return this.command.setTime(time);
		}
	}

	@Override
	public boolean reset() throws Exception {
		return this.command.reset();
	}

	@Override
	public boolean updateCA(int flag, byte[] ca) throws Exception,
			MPOSException {
		return this.command.updateCA(flag, ca);
	}

	@Override
	public boolean updateAID(int flag, byte[] aid) throws Exception,
			MPOSException {
		return this.command.updateAID(flag, aid);
	}

	@Override
	public void startPBOC(byte[] tlvData, byte[] amount) throws Exception,
			MPOSException {
		// At least one argument is required. Without TLV data, a default 37-byte TLV list is built
		// around a 6-byte amount, and other amount lengths are rejected.
		if (tlvData == null && amount == null) {
			throw new MPOSException((byte) 4, "非法参数");
		}
		if (tlvData == null) {
			if (amount.length != 6) {
				throw new MPOSException((byte) 4, "非法参数");
			}
			// Each block is tag bytes, a length byte and the value. T9F02 carries the amount,
			// T9F03 six zero bytes, and TDF72 and TDF73 one zero byte each because new Java arrays
			// start zeroed; 9 + 9 + 3 + 4 × 4 gives the 37 bytes.
			byte[] T9F02 = new byte[9];
			T9F02[0] = -97;
			T9F02[1] = 2;
			T9F02[2] = 6;
			System.arraycopy(amount, 0, T9F02, 3, amount.length);
			byte[] T9F03 = new byte[9];
			T9F03[0] = -97;
			T9F03[1] = 3;
			T9F03[2] = 6;

			byte T9C[] = new byte[3];
			T9C[0] = -100;
			T9C[1] = 1;
			T9C[2] = 2;
			byte TDF7C[] = new byte[4];
			TDF7C[0] = -33;
			TDF7C[1] = 124;
			TDF7C[2] = 1;
			TDF7C[3] = 1;
			byte TDF71[] = new byte[4];
			TDF71[0] = -33;
			TDF71[1] = 113;
			TDF71[2] = 1;
			TDF71[3] = 6;
			byte TDF72[] = new byte[4];
			TDF72[0] = -33;
			TDF72[1] = 114;
			TDF72[2] = 1;
			byte TDF73[] = new byte[4];
			TDF73[0] = -33;
			TDF73[1] = 115;
			TDF73[2] = 1;
			tlvData = new byte[37];
			System.arraycopy(T9F02, 0, tlvData, 0, 9);
			System.arraycopy(T9F03, 0, tlvData, 9, 9);
			System.arraycopy(T9C, 0, tlvData, 18, 3);
			System.arraycopy(TDF7C, 0, tlvData, 21, 4);
			System.arraycopy(TDF71, 0, tlvData, 25, 4);
			System.arraycopy(TDF72, 0, tlvData, 29, 4);
			System.arraycopy(TDF73, 0, tlvData, 33, 4);
		}

		byte[] data = new byte[tlvData.length + 2];
		byte len[] = tlv2ByteLen(tlvData);
		System.arraycopy(len, 0, data, 0, 2);
		System.arraycopy(tlvData, 0, data, 2, tlvData.length);

		if (this.command.startPBOC(tlvData)) {
			if (this.command.reportPBOCResult(60)) {
				Log.d("CMPOSController",
						"读取标准流程结果成功："
								+ HexUtil.toString(CorresponseUtil.cBuffer));

				// The first byte is a result code rendered as two hex digits. FE reports detection
				// 3 and nothing more. Any other value must be followed by an 8-byte MAC at bytes
				// 1–8, and the bytes from 9 on are passed as the result data together with that
				// code.
				byte[] datas = this.command.getPBOCData();
				checkRange(datas, 0, 1);
				String DF75Result = StringUtil.byte2HexStr(new byte[] { datas[0] });
				
				if (DF75Result.equalsIgnoreCase("FE")) {
					listener.onCardSwipeDetected(3);
				}else {
					checkRange(datas, 0, 9);
					byte[] cusMac = new byte[8];
					System.arraycopy(datas, 1, cusMac, 0, 8);
					byte[] returnData = new byte[datas.length - 9];
					System.arraycopy(datas, 9, returnData, 0, returnData.length);
					Log.d("CMPOSController",
							"读取标准流程结果成功："
									+ HexUtil.toString(returnData));
					listener.onStartPbocReslut(returnData, DF75Result,cusMac);
				}
			} else {
				// A failed result report is signalled as event 7.
				this.listener.onPbocDetected(7);
			}
		}

	}

	@Override
	public void secondPBOC(byte[] tlvData) throws Exception, MPOSException {
		byte[] data = new byte[tlvData.length + 2];
		byte len[] = tlv2ByteLen(tlvData);
		System.arraycopy(len, 0, data, 0, 2);
		System.arraycopy(tlvData, 0, data, 2, tlvData.length);
		// Same pattern as startPBOC: send, wait for the report, then deliver getSecondPBOCData or
		// event 7.
		if (this.command.secondPBOC(tlvData)) {
			if (this.command.reportSecondPBOCResult(60)) {
				this.listener.onSecondPbocReslut(this.command
						.getSecondPBOCData());
			} else {
				this.listener.onPbocDetected(7);
			}
		}
	}

	@Override
	public boolean endPBOC(int flag) throws Exception, MPOSException {
		return this.command.endPBOC(flag);
	}

	private static void checkRange(byte[] data, int offset, int length)
			throws MPOSException {
		// The check is written as offset > data.length - length so large values cannot overflow an
		// addition. A 10-byte array accepts offset 2 with length 8 but rejects offset 3 with
		// length 8.
		if (data == null || offset < 0 || length < 0
				|| offset > data.length - length) {
			throw new MPOSException((byte) 4, "非法数据");
		}
	}

	/**
	 * Pads the TLV length to four decimal digits for HexUtil.toBCD, so 37 becomes 0037 before
	 * conversion.
	 */
	private byte[] tlv2ByteLen(byte[] tlvData) {
		String tlvLenString = String.valueOf(tlvData.length);
		return HexUtil.toBCD(this.addZeroForNum(tlvLenString, 4));
	}

	private String addZeroForNum(String str, int strLength) {
		// Prepends zeros until the string reaches strLength, and a string already that long or
		// longer comes back unchanged.
		int strLen = str.length();
		if (strLen < strLength) {
			while (strLen < strLength) {
				StringBuffer sb = new StringBuffer();
				sb.append("0").append(str);
				str = sb.toString();
				strLen = str.length();
			}
			return str;
		} else {
			return str;
		}
	}

	@Override
	public boolean cache_data(byte pNumer, byte[] data) throws Exception {
		return false;
	}

	@Override
	public boolean clean_cache() throws Exception {
		return false;
	}

	@Override
	public boolean setting_data(byte[] offset, byte[] data)
			throws Exception {
		return false;
	}

	@Override
	public byte[] read_data() throws Exception {
		return null;
	}

	@Override
	public byte[] update_app(byte request_state, byte[] offset,
			byte[] data) throws Exception {
		return command.update_app(request_state, offset, data);
	}

	@Override
	public boolean disperseTDKey(byte TDKType, int mkeyIdx,
			int tdkIdx, int tdkLen, byte[] tdk,
			byte[] tdk_CHECKVALUE, int makIdx, int makLen,
			byte[] mak, byte[] makCHECKVALUE, int pikIdx,
			int pikLen, byte[] pik, byte[] pikCHECKVALUE)
			throws Exception {
		return command.disperseTDKey(TDKType, mkeyIdx, tdkIdx,
				tdkLen, tdk, tdk_CHECKVALUE, makIdx, makLen,
				mak, makCHECKVALUE, pikIdx, pikLen,
				pik, pikCHECKVALUE);

	}

	@Override
	public byte[] query_e_cash(byte timeout) throws Exception {
		return null;
	}

	public void updateApp(final File updateFile) throws Exception {

		// The existence check runs on the caller's thread, so a missing file throws at once. Later
		// failures are reported through onUpdateResult instead.
		if (!updateFile.exists()) {
			throw new FileNotFoundException();
		}
		if (!this.isDownload) {
			this.isDownload = true;
			new Thread() {
				public void run() {

					byte[] dataToUpdate = getUpdateData(updateFile);
					// A file that cannot be read is reported as 0 percent, failed.
					if (dataToUpdate == null) {
						isDownload = false;
						listener.onUpdateResult(0, false);
						return;
					}

					// The state is reset for each run because loadData and dealResult share these
					// fields.
					isExist = false;
					step = 0;
					lastPro = 0;
					expectedOffset = 0;

					try {
						// Each pass performs one exchange. dealResult advances step on success and
						// sets isExist on failure, so the loop ends after the finish step or the
						// first failure.
						do {
							loadData(dataToUpdate);
						} while (step <= 2 && !isExist);
						isDownload = false;
					} catch (Exception e) {
						e.printStackTrace();
						isDownload = false;
						// An exception reports the last 5 percent step reached as a failure.
						listener.onUpdateResult(lastPro * 5, false);
					}

				};
			}.start();

		}

	}

	private void loadData(byte[] dataToUpdate) throws Exception {
		byte[] result = null;
		// Steps 0 and 2 send request types 1 and 3 with a zero offset and no data, while step 1
		// sends the next chunk as type 2.
		switch (step) {
		case 0:
			byte type = 0x01;
			byte[] offset = new byte[4];
			result = update_app(type, offset, null);
			break;

		case 1:
			result = downloadData(dataToUpdate);
			break;
		case 2:
			byte type2 = 0x03;
			byte[] offset2 = new byte[4];

			result = update_app(type2, offset2, null);
			break;
		default:
			break;
		}
		// No reply stops the update and reports the percentage acknowledged so far.
		if (result == null) {
			int pro = expectedOffset * 100 / (dataToUpdate.length);
			listener.onUpdateResult(pro, false);
			isExist = true;
		} else {
			dealResult(dataToUpdate, result);
		}
	}

	private byte[] downloadData(byte[] dataToUpdate) throws Exception {
		byte[] paramUpdate;
		// Takes loadLen bytes from expectedOffset, or only the remainder near the end, so a
		// 2500-byte file goes out as 1000, 1000 and 500 bytes.
		if (expectedOffset + loadLen > dataToUpdate.length) {
			int len = dataToUpdate.length - expectedOffset;
			paramUpdate = new byte[len];
			System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, len);
		} else {
			paramUpdate = new byte[loadLen];
			System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0,
					loadLen);
		}
		byte type = 0x02;
		byte[] offset = StringUtil.intToByteArray(expectedOffset);

		byte[] result = update_app(type, offset, paramUpdate);
		return result;
	}

	private void dealResult(byte[] dataToUpdate, byte[] result) {
		// A reply holds the echoed request type, two status bytes and a trailing 4-byte offset,
		// and any reply under 4 bytes counts as failure.
		if (result.length < 4) {
			int pro = expectedOffset * 100 / (dataToUpdate.length);
			listener.onUpdateResult(pro, false);
			isExist = true;
			return;
		}
		byte type = result[0];
		byte[] status = new byte[] { result[1], result[2] };
		// The status bytes are decoded with the platform default charset and must read 00.
		String statusStr = new String(status);
		if (("00").equals(statusStr)) {
			// The echoed type must equal step + 1, matching request types 1, 2 and 3 for steps 0,
			// 1 and 2.
			if (type != step + 1) {
				int pro = expectedOffset * 100 / (dataToUpdate.length);
				listener.onUpdateResult(pro, false);
				isExist = true;
			} else {
				byte[] offset = new byte[4];
				System.arraycopy(result, result.length - 4, offset, 0, 4);
				// The terminal's offset becomes the next starting point after every accepted step,
				// so after step 0 the download begins wherever the terminal says.
				expectedOffset = StringUtil.byteArrayToInt(offset);
				if (step == 1) {
					Log.d("controller",
							step + "偏移量" + expectedOffset);
					// The download is complete only when the acknowledged offset equals the file
					// length exactly.
					if (expectedOffset == dataToUpdate.length) {
						step++;
					} else {
						// With a 10000-byte file and offset 3000, progress is 30 and i is 6, so 30
						// is sent only if lastPro is below 6.
						int progress = expectedOffset * 100
								/ dataToUpdate.length;
						int i = progress / 5;
						Log.d("controller",
								lastPro + "进度" + i * 5
										+ "i" + i);
						if (i > lastPro) {
							listener.onUpdateResult(i * 5, true);
							lastPro = i;
						}
					}
				} else {
					step++;
				}

				// Reaching step 2 reports 100 percent before the finish request is sent.
				if (step == 2) {

					listener.onUpdateResult(100, true);
				}
			}
		} else {

			int pro = expectedOffset * 100 / (dataToUpdate.length);
			listener.onUpdateResult(pro, false);
			isExist = true;
		}
	}

	private byte[] getUpdateData(File updateFile) {
		byte[] dataToUpdate = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(updateFile);
			long len = updateFile.length();
			// The buffer is sized from File.length and filled by 1024-byte reads until read
			// returns -1, and an IOException yields null.
			dataToUpdate = new byte[(int) len];
			int readLen = 0;
			int totalRead = 0;
			while (readLen != -1) {
				byte[] readBytes = new byte[1024];
				readLen = fis.read(readBytes, 0, 1024);
				if (readLen > 0) {
					System.arraycopy(readBytes, 0, dataToUpdate, totalRead,
							readLen);
					totalRead += readLen;
				}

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

	@Override
	public boolean checkMac(int algType, int keyIndex, byte[] mac, byte[] data)
			throws Exception {
		return this.command.checkMac(algType, keyIndex, mac, data);
	}

	public void startInputPIN(byte[] fcode, int tmo, int minLen,
			int maxLen, String transTp, String amt,
			String showPan) throws Exception {
		byte[] temp1 = new byte[10];
		byte[] temp2;
		// The transaction type goes into a 10-byte GBK field padded with zeros. Null sends all
		// zeros, and more than 10 bytes is rejected with code 4.
		if (transTp == null) {
			temp2 = new byte[10];
		} else {
			temp2 = transTp.getBytes("GBK");
		}

		int len = temp2.length;
		if (len > 10) {
			throw new MPOSException((byte) 4, "非法数据：交易类型");
		}
		System.arraycopy(temp2, 0, temp1, 0, len);

		byte[] temp3 = null;
		byte showInput = 0x00;
		// A non-null showPan sets the display flag to 1 and sends its GBK bytes; otherwise the
		// flag is 0 and null is passed.
		if (showPan != null) {
			showInput = 0x01;
			temp3 = showPan.getBytes("GBK");
		}
		byte[] temp4 = StringUtil.hexStr2Bytes(amt);

		boolean res = this.command.startInputPIN_DUKPT(fcode,
				tmo, minLen, maxLen, temp1, temp4,
				showInput, temp3);
		if (res) {
			// Result codes are handled as in startInputPIN_DUKPT.
			int resEvent = this.command.reportInputPinResult(tmo);
			if (resEvent == 2) {
				listener.onPinEnterDetected(2);
			} else if (resEvent == 3) {
				listener.onTimeout(2);
			} else if (resEvent == 51) {

			} else {
				if (resEvent == 0 || resEvent == 1) {
					listener.onPinEnterDetected(0);
				}
				listener.onInputPinCompleted(command.getPinDUKPTData());
			}
		}
	}

}
