/*
 * Holds the raw version record read from the terminal and decodes fields from fixed byte offsets
 * when each getter is called: serial number at 0–31, personalization flag at 32, hardware and
 * software versions at 33–36, key serial number at 37–44, product id at 45–46, vendor id at 47,
 * model at 48–55 and module status at 56–63. Every getter re-reads the record, stores the result
 * in its field and logs it, so getters can be called in any order. A record shorter than a
 * getter's range makes that copy throw IndexOutOfBoundsException, and getModulesStatus needs 64
 * bytes.
 */
package com.dralero.command;

import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class MPOSVersion implements Serializable {
	static final long serialVersionUID = 1L;
	private byte[] verInfo;
	private String MPOSSN;
	private String hardwareVer;
	private String softwareVer;
	private byte[] KSN;
	private byte[] modulesStatus;
	private boolean isInit;
	private String MPOSModel;
	private int vendorID;
	private byte[] productId;

	public MPOSVersion(byte[] VerInfo) {
		Log.d("MPOSVersion","版本信息数据源:"+HexUtil.toString(VerInfo));
		this.verInfo = VerInfo;
	}
	
	/**
	 * 格式化版本号
	 */
	String formatVer(String ver){
			// Uses only the first four characters and needs at least four, so 1203 becomes 1.20
			// Build 03.
			String formatVer = ver.substring(0, 1)+"."+ver.substring(1, 3)+" Build 0"+ver.substring(3, 4);
			return formatVer;
	}
	
	/**
	 * 获取CMPOS SN
	 */
	public String getCMPOSSN() {
		byte[] data1 = new byte[32];
		System.arraycopy(verInfo, 0, data1, 0, 32);
		byte[] resByte = new byte[0];
		for (int i = 0; i < data1.length; i++) {
			
			// The serial is NUL-terminated, so copying stops at the first zero byte, or after all
			// 32 bytes if there is none, before GBK decoding. On a decoding error the previous
			// MPOSSN value is returned.
			if (data1[i] == 0) {
				break;
			}
			resByte = ByteUtil.append(resByte, data1[i]);
		}
		Log.d( HexUtil.toString(resByte));
		try {
			MPOSSN = StringUtil.byteTostrGBK(resByte);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d("MPOSVersion","解析出 MPOSSN:"+MPOSSN);
		return MPOSSN;
	}
	
	 /**
	    * 获取设备厂商标识
	    */
	   public int getVendorID() {
		   // The byte is sign-extended when widened to int, so stored values above 0x7F come back
		   // negative.
		   vendorID = verInfo[47]; 
		   Log.d("MPOSVersion","解析出 厂商标识:"+vendorID);
		   return vendorID;
	   }
	   
	   /**
	     * 获取设备产品标识
	     */
	    public byte[] getProductId() {
	        productId = new byte[2];
	        System.arraycopy(verInfo, 45, productId, 0, 2);
	        Log.d("MPOSVersion","解析出 产品标识:"+ StringUtil.byte2HexStr(productId));
	        return productId;
	    }
	
	/**
	 * 获取Mpos硬件版本
	 */
	public String getHardWarever() {
		byte[] data2 = new byte[2];
		// The two raw bytes are turned into text by HexUtil and then reshaped by formatVer.
		System.arraycopy(verInfo, 33, data2, 0, 2);
		Log.d("MPOSVersion","解析出 Ver:"+HexUtil.toString(data2));
		hardwareVer = formatVer(HexUtil.toString(data2));
		Log.d("MPOSVersion","解析出 hardwareVer:"+hardwareVer);
		return hardwareVer;
	}
	
	/**
	 * 获取Mpos软件版本
	 */
	public String getSoftwareVer(){
		byte[] data2 = new byte[2];
		System.arraycopy(verInfo,35, data2, 0, 2);
		softwareVer = formatVer(HexUtil.toString(data2));
		Log.d("MPOSVersion","解析出 softwareVer:"+softwareVer);
		return softwareVer;
	}
	
	/**
	 * 获取密钥序列号
	 */
	public byte[] getKSN(){
		KSN = new byte[8];
		System.arraycopy(verInfo, 37, KSN, 0, 8);
		Log.d("MPOSVersion","解析出密钥序列号:"+HexUtil.toString(KSN));
		return KSN;
	}
	
	public void setKSN(byte[] KSN){
		this.KSN = KSN;
	}
	
	/**
	 * 获取硬件模块状态
	 */
	public byte[] getModulesStatus(){
		modulesStatus = new byte[8];
		System.arraycopy(verInfo, 56, modulesStatus, 0, 8);
		Log.d("MPOSVersion","解析出硬件模块状态:"+HexUtil.toString(modulesStatus));
		return modulesStatus;
	}
	
	/**
	 * 获取是否已经个性化
	 */
	public boolean isInit(){
		// Only a flag byte of exactly 1 sets isInit, and once true the field stays true on later
		// calls on the same object.
		if(verInfo[32] == 0x01) 
			isInit = true;
		Log.d("MPOSVersion","个性化标志位 = "+verInfo[32]+"\n    解析出 isInit:"+isInit);
		return isInit;
	}
	
	/**
	 * 获取Mpos型号
	 */
	public String getMPOSModel(){
		byte[] data4 = new byte[8];
		System.arraycopy(verInfo, 48, data4, 0, 8);
		Log.d("MPOSVersion","解析出设备型号:"+StringUtil.byte2HexStr(data4));
		try {
			int len = 0;
			// The model is decoded only up to its first zero byte, so trailing padding in the
			// eight-byte field is dropped.
			while (len < data4.length && data4[len] != 0) {
				len++;
			}
			MPOSModel = StringUtil.byteTostrGBK(Arrays.copyOf(data4, len));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d("MPOSVersion", "解析出设备型号:" + MPOSModel);
		return MPOSModel;
	}
	
	
 
}
