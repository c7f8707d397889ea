/*
 * Gives callers one method per device request. Nearly each builds an instruction with
 * OrderConstant and passes it to SendMsgQueue.insert, so it is sent only while a headset is
 * present and, apart from code 20, only after the customer check has passed. Upgrade support
 * delegates file reading, signature checks and version lookup to its own CardInfoController.
 * reqUpgradeKernel bypasses the queue and sends the upgrade request directly from a timer until a
 * flag is set.
 */
package cn.welvimex.tech.api.controller;

import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class RequestDevice {
	/**
	 * Counts the sends made by the current reqUpgradeKernel run.
	 */
	int times = 0;
	private CardInfoController cic = new CardInfoController();

	public void reqUpgradeKernel() {
		times = 0;
		GlobalConstant.loadUpgrade = false;

		final Timer timer = new Timer();

		// Every 500 ms from now, the task ends with a timeout if the headset is gone and ends
		// quietly once loadUpgrade is set; otherwise it resets the packet counters and resends.
		// The ninth send also ends the run with a timeout, so at most nine sends go out, spaced
		// from 0 to 4000 ms.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				if (!GlobalConstant.hasHeadSet) {
					timer.cancel();
					DeviceImpl.upgradeListener.isTimeout(true);
				}
				else if (!GlobalConstant.loadUpgrade) {

					OrderConstant.PACKET_SEQUENCE = 0;
					GlobalConstant.currentPacketSeq = 0;
					OrderConstant.PACKET_INDEX = 0;
					GlobalConstant.exceptedInstruction = 255;

					// The request carries the byte length of the file loaded by initializeUpgrade,
					// so one of those must be called first.
					cic.sendInstruction(OrderConstant.reqUpgradeKernel(cic.getFileBytesLen()));

					times++;

					if (times >= 9) {
						timer.cancel();
						DeviceImpl.upgradeListener.isTimeout(true);
					}
				} else {
					timer.cancel();
				}
			}
		}, 0, 500);
	}

	/**
	 * Returns whether the file at path could be read into cic.
	 */
	public boolean initializeUpgrade(String path) {
		return cic.readFileData(path);
	}

	public boolean initializeUpgrade(InputStream fileStream) {
		return cic.readFileData(fileStream);
	}

	public String getKernelVersion(String filePath) {
		String version = cic.readVersion(filePath);
		// substring(8) removes the first eight characters, the length of "VERSION:". A null from
		// readVersion makes contains throw; the exception is printed and null is returned.
		try {
			if (version.contains("VERSION:"))
				version = version.substring(8).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Same prefix stripping and null handling as the file-path form, applied to the version cic
	 * reads without a path.
	 */
	public String getKernelVersion() {
		String version = cic.readVersion();
		try {
			if (version.contains("VERSION:"))
				version = version.substring(8).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	public void reqLibVersion() {
		SendMsgQueue.insert(OrderConstant.reqGetLibVersion());
	}

	public boolean isSigned(InputStream fileStream) {

		return cic.dataSigned(fileStream);
	}

	public void reqInjectMasterKey(short masterKeyIndex, short[] masterPackage) {
		SendMsgQueue.insert(OrderConstant.injectMasterKey(masterKeyIndex, masterPackage));
	}

	public void reqInjectKey(short[] macPackage) {
		SendMsgQueue.insert(OrderConstant.keyDownloadREQ(macPackage));
	}

	public void reqConsume(short[] macPackate) {
		SendMsgQueue.insert(OrderConstant.consumeREQ(macPackate));
	}

	public void resetDevice() {
		SendMsgQueue.insert(OrderConstant.resetDeviceREQ());
	}

	public void queryDeviceState() {
		SendMsgQueue.insert(OrderConstant.deviceStateREQ());
	}

	public void resetMagHead() {
		SendMsgQueue.insert(OrderConstant.resetMageCardREQ());
	}

	public void reqTrackData() {
		SendMsgQueue.insert(OrderConstant.trackDataREQ());
	}

	public void getCardNO() {
		SendMsgQueue.insert(OrderConstant.cardNOREQ());
	}

	public void queryKeyExist(short[] data) {
		SendMsgQueue.insert(OrderConstant.queryKeyIsExist(data));
	}

	public void getKVC(short[] keyIndexAndKeyType) {
		SendMsgQueue.insert(OrderConstant.requestQueryKvc(keyIndexAndKeyType));
	}

	public void queryOrderId() {
		SendMsgQueue.insert(OrderConstant.queryOrderId());
	}

	public void queryOrderAmount() {
		SendMsgQueue.insert(OrderConstant.queryOrderAmount());
	}

	public void queryVersion() {
		SendMsgQueue.insert(OrderConstant.queryDeviceVersion());
	}

	public void queryDeviceSn() {
		SendMsgQueue.insert(OrderConstant.requestOrder((short) 8));
	}

	public void sendSetTimout(short[] data) {
		SendMsgQueue.insert(OrderConstant.requestSetTimeOut(data));
	}

	/**
	 * The packet is queued unchanged. insert reads element 2 as its instruction code, so an array
	 * with fewer than three elements fails there with a printed exception.
	 */
	public void sendCustomPackte(short[] data) {

		SendMsgQueue.insert(data);
	}

	public void setPinLength(short[] content) {
		SendMsgQueue.insert(OrderConstant.setPinLen(content));
	}

	public void getPinLength() {
		SendMsgQueue.insert(OrderConstant.getPinLen());
	}

	/**
	 * Queues the same clear-keys command as clearAllKeys.
	 */
	public void requestInjectFk() {

		SendMsgQueue.insert(OrderConstant.clearKeysCmd());

	}

	public void injectSN(String sn) {

		// sn is converted by ToolsUtil.BCD2ASC before the packet is built.
		SendMsgQueue.insert(OrderConstant.requestGenerateSerail(ToolsUtil
				.BCD2ASC(sn.toCharArray())));
	}

	public void queryActiveState() {
		SendMsgQueue.insert(OrderConstant.queryDeviceActive());
	}

	public void reqGetTrack2() {
		SendMsgQueue.insert(OrderConstant.getTrack2());
	}

	public void reqGetPinBlock() {
		SendMsgQueue.insert(OrderConstant.getPin());
	}

	public void reqClearTrack2() {
		SendMsgQueue.insert(OrderConstant.clearTrack2());
	}

	public void reqGetMac(short[] plainText) {
		SendMsgQueue.insert(OrderConstant.getEncryptedMac(plainText));
	}

	public void reqWriteData(short[] data) {
		
		SendMsgQueue.insert(OrderConstant.writeData(data));
	}

	public void writeConfigs(short[] data) {
		SendMsgQueue.insert(OrderConstant.writeConfigs(data));
	}

	public void readConfigs(short[] data) {
		SendMsgQueue.insert(OrderConstant.readConfigs(data));
	}

	public void reqReadData(short[] data) {
		SendMsgQueue.insert(OrderConstant.readData(data));
	}

	public void reqInjectEncMasterKey(short[] encmasterKey) {

		SendMsgQueue.insert(OrderConstant.encMasterKeyDownloadREQ(encmasterKey));
	}

	public void clearAllKeys() {

		SendMsgQueue.insert(OrderConstant.clearKeysCmd());

	}
	
	public void resetMacMode1(short[] data){
		SendMsgQueue.insert(OrderConstant.resetMacMode1REQ(data));
	}
	
	public void calcMacMode1(short[] data){
		SendMsgQueue.insert(OrderConstant.calcMacMode1REQ(data));
	}
}
