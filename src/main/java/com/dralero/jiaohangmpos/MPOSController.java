/*
 * Drives a card terminal through one Command object. Each trade operation builds fixed-width byte
 * fields, fills unused ones with 0xFF and calls Command.tradeActive. When that call returns true,
 * receivedData blocks for the terminal's reply and passes it to the MPOSStateChangedListener.
 * Firmware update runs on a background thread as a three-step exchange: start, chunked download,
 * finish. The steps share the fields step, expectedOffset, lastPro and isExist, and progress is
 * reported in 5 percent increments.
 */
package com.dralero.jiaohangmpos;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dralero.command.Command;
import com.dralero.command.PosStatus;
import com.dralero.constant.TradeCode;
import com.dralero.exception.MPOSException;
import com.dralero.mpos.bluetooth.BluetoothController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * mpos实现类
 *
 */

public class MPOSController implements MPOSControllerInf{

	private static String TAG = MPOSController.class.getSimpleName();
	private CMPOSControllerState m_cswiperControllerState;
	private MPOSStateChangedListener listener;
	/**
	 * Maximum number of bytes sent per download packet; the final packet carries whatever remains.
	 */
	private int loadLen = 1000;

	public MPOSController(Context context, MPOSStateChangedListener listener) {
		this.listener = listener;
		command = new Command();
	}
	/**
	 * Registers the socket and the Bluetooth state listener on the BluetoothIO instance before the
	 * Command is created.
	 */
	public MPOSController(Context context, MPOSStateChangedListener listener, BluetoothSocket socket, BluetoothController.BluetoothStateListener bListener){
		this.listener = listener;
		BluetoothIO.getInstance().setSocket(socket);
		BluetoothIO.getInstance().setListener(bListener);
		command = new Command();
	}

	/**
	 * Every terminal operation goes through this Command; both constructors create it.
	 */
	private Command command;
	@Override
	public byte[] getTime() throws Exception {
		return command.getTime();
	}

	@Override
	public boolean setTime(byte[] currentTime) throws Exception {
		// Any array that is not exactly 14 bytes raises MPOSException with code 4 before anything
		// is sent.
		if(currentTime.length != 14){
			throw new MPOSException((byte) 4, "非法数据");
		}
		return command.setTime(currentTime);
	}

	@Override
	public boolean reset() throws Exception {
		Log.e("进入复位指令");
		return command.reset();
	}

	/**
	 * 转换tlv数据长度为BCD包长
	 * @param tlvData
	 * @return
	 */
	private byte[] tlv2ByteLen(byte[] tlvData){
		String packageLen = String.valueOf(tlvData.length);
		packageLen = addZeroForNum(packageLen, 4);
		byte[] len = HexUtil.toBCD(packageLen);
		return len;
	}

	/**
	 * 不足位补零
	 * @param str
	 * @param strLength
	 * @return
	 */
	private String addZeroForNum(String str, int strLength) {
		int strLen = str.length();
		if (strLen < strLength) {
			while (strLen < strLength) {
				StringBuffer sb = new StringBuffer();
				sb.append("0").append(str);// 左补0
				str = sb.toString();
				strLen = str.length();
			}
		}
		return str;
	}

	/**
	 * 设置基本数据
	 * @param param
	 * @param param_data
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean setting_data(byte[] param,byte[] param_data)throws Exception{
		return false;
	}

	/**
	 * Passes straight through to Command; loadData uses request_state 0x01 to start, 0x02 for data
	 * and 0x03 to finish.
	 */
	@Override
	public byte[] update_app(byte request_state, byte[] offset, byte[] data) throws Exception{
		return command.update_app(request_state, offset, data);
	}


	/**
	 * Last reported progress in units of 5 percent. It suppresses repeated reports and supplies
	 * the failure percentage in the worker's catch block.
	 */
	private int lastPro = 0;
	/**
	 * Set whenever a response is missing or rejected; it ends the worker's loop.
	 */
	private boolean isExist = false;
	/**
	 * Checked and set on the calling thread and cleared on the worker thread, so a second
	 * updateApp call during an update returns without effect.
	 */
	private volatile boolean isDownload = false;
	/**
	 * Returns at once; progress and the outcome arrive only through listener.onUpdateResult. A
	 * missing file throws FileNotFoundException synchronously, and an unreadable file reports (0,
	 * false).
	 */
	public void updateApp(final File updateFile)throws Exception{
		if(!updateFile.exists()){
			throw new FileNotFoundException();
		}
		if(isDownload)return;
		isDownload = true;
		new Thread(){
			@Override
			public void run() {
				byte[] dataToUpdate = getUpdateData(updateFile);
				if (dataToUpdate == null) {
					isDownload = false;
					listener.onUpdateResult(0, false);
					return;
				}
				// Shared state is reset so each update begins at step 0 and offset 0.
				isExist = false;
				step = 0;
				lastPro = 0;
				expectedOffset = 0;
				try {
					do {
						loadData(dataToUpdate);
					} while (step <= 2 && !isExist);
					isDownload = false;

				} catch (Exception e) {
					e.printStackTrace();
					isDownload = false;
					// The failure percentage is 5 times lastPro, the last value reported; lastPro
					// 7 reports 35.
					listener.onUpdateResult(5 * lastPro, false);
				}
			};

		}.start();
	}
	/**
	 * 0 means start, 1 means send data chunks, 2 means finish; only dealResult advances it.
	 */
	private int step;
	/**
	 * Performs one request and response per call. Step 1 is repeated for every chunk until the
	 * acknowledged offset equals the file length.
	 */
	private void loadData(byte[] dataToUpdate)throws Exception{

		byte[] result = null;
		switch (step) {
		case 0:
			result = update_app((byte)0x01, new byte[4], null);
			break;
		case 1:
			result = downloadData(dataToUpdate);
			break;

		case 2:
			result = update_app((byte)0x03, new byte[4], null);

			break;
		default:
			break;
		}

		// With no response, failure is reported at the acknowledged percentage; 3000 of 12000
		// bytes reports 25.
		if (null == result)
		{
			int pro = expectedOffset * 100 / dataToUpdate.length;
			listener.onUpdateResult(pro, false);
			isExist = true;
		}else
		{
			dealResult(dataToUpdate, result);
		}

	}
	/**
	 * Copies the slice starting at expectedOffset. With a 2500-byte file at offset 2000, it sends
	 * the final 500 bytes instead of 1000. The offset is encoded with StringUtil.intToByteArray.
	 */
	private byte[] downloadData(byte[] dataToUpdate)throws Exception{
		byte[] paramUpdate;
		if(expectedOffset + loadLen > dataToUpdate.length){
			int len = dataToUpdate.length - expectedOffset;
			paramUpdate = new byte[len];
			System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, len);
		}else{
			paramUpdate = new byte[loadLen];
			System.arraycopy(dataToUpdate, expectedOffset, paramUpdate, 0, loadLen);
		}

		byte[] offset = StringUtil.intToByteArray(expectedOffset);

		byte[] result = update_app((byte)0x02, offset, paramUpdate);
		return result;
	}

	/**
	 * Offset most recently acknowledged by the terminal, read from the last four bytes of each
	 * accepted response.
	 */
	private int expectedOffset;
	/**
	 * Reads byte 0 as the state, bytes 1 and 2 as an ASCII response code and the last four bytes
	 * as the offset. A response is accepted only if the code is "00" and the state equals step +
	 * 1.
	 */
	private void dealResult(byte[] dataToUpdate, byte[] result){

		byte state = result[0];
		byte[] rCode = new byte[2];
		System.arraycopy(result, 1, rCode, 0, 2);
		 //响应状态
		String responseCode = new String(rCode);
		if ("00".equals(responseCode)) {
			// On a state mismatch, failure is reported and isExist ends the update.
			if (state != step+1) {
				int pro = expectedOffset * 100 / dataToUpdate.length;
				listener.onUpdateResult(pro, false);
				isExist = true;
			}else{
				//偏移量
				byte[] off = new byte[4];
				System.arraycopy(result, result.length - 4, off, 0, 4);
				expectedOffset = StringUtil.byteArrayToInt(off);
				// During step 1, step advances only once the offset equals the full length.
				// Otherwise progress is rounded down to a multiple of 5 and reported only when it
				// grows; 4300 of 10000 gives 43, so i is 8 and 40 is reported if lastPro is below
				// 8.
				if (step == 1) {
					Log.d("controller", step+"偏移量"+expectedOffset);
					if (expectedOffset == dataToUpdate.length) {
						step++;
					}else{
						int progress = expectedOffset*100/dataToUpdate.length;
						int i = progress/5;
						Log.d("controller", lastPro+"进度"+5*i+"i"+i);
						if (i>lastPro) {
							// 报告进度
							listener.onUpdateResult(5*i, true);
							lastPro = i;
						}
					}
				}else{
					// Steps 0 and 2 advance on any accepted reply, so the finish reply sets step
					// to 3 and stops the loop.
					step++;
				}

				// Step equals 2 here only right after the download completes, so 100 is reported
				// once, before the finish command is sent.
				if (step == 2)
				{
					//升级结束
					listener.onUpdateResult(100, true);
				}
			}

		} else {
			// Any response code other than "00" reports failure at the current percentage and ends
			// the loop.
			int pro = expectedOffset * 100 / dataToUpdate.length;
			listener.onUpdateResult(pro, false);
			isExist = true;
		}
	}

	/**
	 * 获取升级数据
	 * @param updateFile
	 * @return
	 */
	private byte[] getUpdateData(File updateFile){

		byte[] dataToUpdate = null;
		FileInputStream fis = null;
		try {
			// Reads 1024-byte blocks into an array sized from the file length. On IOException
			// null is returned.
			fis = new FileInputStream(updateFile);
			dataToUpdate = new byte[(int) updateFile.length()];
			int len=0;
			int tol = 0;
			// read returns -1 at end of stream, and that ends the loop.
			while(len != -1){
				byte[] data = new byte[1024];
				len = fis.read(data, 0, 1024);
				if(len > 0){
					System.arraycopy(data, 0, dataToUpdate, tol, len);
					tol += len;
				}
			}
			fis.close();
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

	/**
	 * Blocks for the terminal's reply and dispatches on the tag byte. Tag 2 passes the raw TLV to
	 * onReceive8583Result. Tag 0 parses the TLV with TlvUtil.tlv8583ToMap for
	 * onReceiveTradeResult. Tag 1 calls onReceivePreResult and then waits again. Other tags are
	 * dropped, and every normal return yields 0.
	 */
	@SuppressLint("NewApi")
	public int receivedData() throws Exception{

		Log.i("mPOS上发8583结果");

		byte[] response = command.reponse8583Result(180);

		// Field offsets are fixed. copyOfRange excludes its end index, so 3..35 yields the 32
		// serial-number bytes 3 to 34, decoded as GBK.
		int xFlag = response[0];
		// 标签
		int tagMark = response[1];

		byte[] terminalSn = Arrays.copyOfRange(response, 3, 35);
		String sn = new String(terminalSn,"GBK");

		//交易类型
		byte[] tradeType = Arrays.copyOfRange(response, 35, 37);
		//预处理交易类型
		byte[] preTradeType = Arrays.copyOfRange(response, 37, 39);
		//交易响应码
		byte[] code = Arrays.copyOfRange(response, 39, 43);
		// Bytes 39 to 42 form the deal code, and bytes 43 to 82 a 40-byte response text, both
		// decoded as GBK.
		String dealcode = new String(code,"GBK");

		byte[] resultCode = Arrays.copyOfRange(response, 43, 83);
		String responseCode = new String(resultCode,"GBK");

		byte[] tlvData = Arrays.copyOfRange(response, 83, response.length);
		// 返回的tlv数据

		if (tagMark == 2){
			listener.onReceive8583Result(xFlag, sn, tradeType, preTradeType,responseCode, tlvData);
		}else if (tagMark == 0){

			HashMap<String, String> tvMap = new HashMap<String, String>();

			Map<String, String> map8583 = TlvUtil.tlv8583ToMap(tlvData);

			listener.onReceiveTradeResult(xFlag, sn, tradeType, preTradeType,dealcode, responseCode, map8583);

		}else if(tagMark == 1){
			// 预处理
			listener.onReceivePreResult(xFlag, sn, tradeType, preTradeType,dealcode, responseCode);
			// Each pre-processing reply adds one stack frame until a tag 0 or tag 2 reply arrives.
			receivedData();
		}


		return 0;
	}

	/**
	 * Amount and the 4-byte field are filled with 0xFF. referNo is left-padded to 6 ASCII bytes
	 * and voucherNo to 12 by strToAscBytesAddLeft.
	 */
	@Override
	public void pruchaseCancel(String referNo, String voucherNo) throws Exception{

		Log.i("消费撤销指令");

		byte[] amount = new byte[6];
		Arrays.fill(amount, (byte) 0xFF);
		byte[] referenceNo = new byte[4];
		Arrays.fill(referenceNo, (byte) 0xFF);

		byte[] referNoByte = StringUtil.strToAscBytesAddLeft(referNo, 6);

		byte[] voucherNoByte = StringUtil.strToAscBytesAddLeft(voucherNo, 12);

		byte xFlag = 0x00;
		if(command.tradeActive(TradeCode.CODE_PURCHASE_CANCELLATION, amount, referNoByte, voucherNoByte, referenceNo, xFlag)){

			receivedData();
		}

	}

	/**
	 * Every field is 0xFF, so only CODE_SELLTER distinguishes this request.
	 */
	@Override
	public void settler() throws Exception{
		//结算
		Log.i("结算指令");

		byte[] amount = new byte[6];
		Arrays.fill(amount, (byte) 0xFF);
		byte[] referenceNo = new byte[6];
		Arrays.fill(referenceNo, (byte) 0xFF);
		byte[] voucherNo = new byte[12];
		Arrays.fill(voucherNo, (byte) 0xFF);
		byte[] tradeDateTime = new byte[4];
		Arrays.fill(tradeDateTime, (byte) 0xFF);

		byte xFlag = 0x00;

		if(command.tradeActive(TradeCode.CODE_SELLTER, amount, referenceNo, voucherNo, tradeDateTime, xFlag)){

			receivedData();
		}

	}

	/**
	 * After the caller's amount it sends referNo padded to 6 bytes, voucherNo padded to 12 and
	 * date padded to 6, in that order.
	 */
	@Override
	public void refund(String date, String referNo,String voucherNo,  byte[] amount) throws Exception{

		Log.i("退货指令");
		byte[] voucherNoByte = StringUtil.strToAscBytesAddLeft(referNo, 6);
		byte[] ioucherNoByte = StringUtil.strToAscBytesAddLeft(voucherNo, 12);

		byte[] referenceNo = StringUtil.strToAscBytesAddLeft(voucherNo, 4);

		byte[] dateByte = StringUtil.strToAscBytesAddLeft(date, 6);
		byte xFlag = 0x00;

		if(command.tradeActive(TradeCode.CODE_REFUND, amount, voucherNoByte, ioucherNoByte, dateByte, xFlag)){
			receivedData();
		}

	}

	@Override
	public PosStatus posStatus() throws Exception{
		Log.i("获取设备状态指令");
		PosStatus posStatus = command.getPosStatus();
		return posStatus;
	}

	/**
	 * Every field is 0xFF; only CODE_BALANCE identifies the request.
	 */
	@Override
	public void banlance() throws Exception{
		Log.i("获取余额指令指令");
		byte[] amount = new byte[6];
		Arrays.fill(amount, (byte)0xFF);
		byte[] voucherNo = new byte[6];
		Arrays.fill(voucherNo, (byte)0xFF);
		byte[] ioucherNo = new byte[12];
		Arrays.fill(ioucherNo, (byte)0xFF);
		byte[] referenceNo = new byte[4];
		Arrays.fill(referenceNo, (byte)0xFF);

		byte xFlag = 0x00;

		if(command.tradeActive(TradeCode.CODE_BALANCE, amount, voucherNo, ioucherNo, referenceNo, xFlag)){
			receivedData();
		}

	}

	/**
	 * Forwards the package to Command. It reads the terminal's next reply only when
	 * communicationResult is 0.
	 */
	@Override
	public void sendPackage8583(byte[] package8583, int communicationResult, String sn, byte[] tradeType, byte[] preType) throws Exception{
		Log.i("App下发数据指令");
		byte[] termSn = new byte[32];

		// The helper's result replaces the empty array; the array above supplies only the target
		// length of 32.
		termSn = StringUtil.strToAscBytesAddLeft(sn, termSn.length);
		command.sendPackage8583(package8583, communicationResult, termSn, tradeType, preType);

		if(communicationResult == 0x00){
			receivedData();
		}

	}

	/**
	 * The amount is passed as given, and the three remaining fields are filled with 0xFF.
	 */
	@Override
	public void purchase(byte[] amount) throws Exception {
		Log.e("消费指令");
		byte[] voucherNo = new byte[6];
		Arrays.fill(voucherNo, (byte)0xFF);
		byte[] ioucherNo = new byte[12];
		Arrays.fill(ioucherNo, (byte)0xFF);
		byte[] referenceNo = new byte[4];
		Arrays.fill(referenceNo, (byte)0xFF);

		byte xFlag = 0x00;
		if(command.tradeActive(TradeCode.CODE_PURCHASE, amount, voucherNo, ioucherNo, referenceNo, xFlag)){

			receivedData();
		}
	}

	/**
	 * Splits each int big-endian into two bytes, keeping only the low 16 bits; 300 becomes {0x01,
	 * 0x2C}. The values go to setData in the order total, offset, size, content.
	 */
	@Override
	public boolean setting_data(int ai_bin_total, int ai_bin_size, int ai_offset, byte[] sa_content) throws Exception {
		Log.i("进入TMS参数设置命令");
		byte[]binTotal = new byte[2];
		byte[] binSize = new byte[2];
		byte[] offset = new byte[2];
		binTotal[0] = (byte)(ai_bin_total>>8&0xff);
		binTotal[1] = (byte)(ai_bin_total&0xff);

		binSize[0] = (byte)(ai_bin_size>>8&0xff);
		binSize[1] = (byte)(ai_bin_size&0xff);

		offset[0] = (byte)(ai_offset>>8&0xff);
		offset[1] = (byte)(ai_offset&0xff);

		return command.setData(binTotal, offset, binSize, sa_content);
	}

}
