/*
 * Holds two fixed lookup tables from a numeric field key to the name of a bean accessor method,
 * one for setter names and one for getter names. Both tables are filled once in the static
 * initializer when the class loads, and nothing else in the class writes to them. The two maps
 * hold the same 58 keys, and each getter name is its setter name with the "set" prefix changed to
 * "get". Code that adds a field should add it to both maps so the two stay matched.
 */
package com.lansavex.bramelin.mobile.iso8583.utils;

import java.util.HashMap;
import java.util.Map;

public class FieldMapping {

	/**
	 * Public and mutable, so any caller can add or replace entries after loading; HashMap.get
	 * returns null for a key with no entry, such as 5 or 8.
	 */
	public final static Map<Integer, String> fieldSetMap = new HashMap<Integer, String>();
	/**
	 * Read side of the same key set as fieldSetMap; a key present in only one of the two maps
	 * would give a setter with no getter, or a getter with no setter.
	 */
	public final static Map<Integer, String> fieldGetMap = new HashMap<Integer, String>();

	static {
		// Keys 1 through 103 are plain field numbers, entered in ascending order with gaps
		// wherever a number has no accessor, for example 5, 6 and 8.
		fieldSetMap.put(1, "setMti");
		fieldSetMap.put(2, "setPan");
		fieldSetMap.put(3, "setProcessCode");
		fieldSetMap.put(4, "setAmount");
		fieldSetMap.put(7, "setTransmissionDateAndTime");
		fieldSetMap.put(11, "setSystemsTraceAuditNumber");
		fieldSetMap.put(12, "setTimeLocalTransaction");
		fieldSetMap.put(13, "setDateLocalTransaction");
		fieldSetMap.put(14, "setDateExpiration");
		fieldSetMap.put(15, "setDateSettlement");
		fieldSetMap.put(18, "setMerchantType");
		fieldSetMap.put(22, "setPosEntryModeCode");
		fieldSetMap.put(23, "setCardSequenceNumber");
		fieldSetMap.put(25, "setPosConditionCode");
		fieldSetMap.put(26, "setPosPinCaptureCode");
		fieldSetMap.put(32, "setAquiringInstitutionId");
		fieldSetMap.put(33, "setForwardInstitutionId");
		fieldSetMap.put(35, "setTrack2");
		fieldSetMap.put(36, "setTrack3");
		fieldSetMap.put(37, "setRetrievalReferenceNumber");
		fieldSetMap.put(38, "setAuthorizationCode");
		fieldSetMap.put(39, "setResponseCode");
		fieldSetMap.put(41, "setCardAcceptorTerminalId");
		fieldSetMap.put(42, "setCardAcceptorId");
		fieldSetMap.put(43, "setCardAcceptorName");
		fieldSetMap.put(44, "setAdditionalResponseData");
		fieldSetMap.put(48, "setAdditionalData48");
		fieldSetMap.put(49, "setCurrencyCode");
		fieldSetMap.put(51, "setCardholderIDCheck");
		fieldSetMap.put(52, "setPin");
		fieldSetMap.put(53, "setSecurityControlInfo");
		fieldSetMap.put(54, "setAdditionalAmount");
		fieldSetMap.put(55, "setICSystemRelated");
		fieldSetMap.put(59, "setDetailInqrng");
		fieldSetMap.put(60, "setReserved");
		fieldSetMap.put(61, "setCardholderAuthInfo");
		fieldSetMap.put(62, "setSwitchingData");
		fieldSetMap.put(63, "setFinaclNetData");
		fieldSetMap.put(64, "setMac");
		// Keys 70, 90, 96, 100, 102 and 103 are above 64, and the method names used here mix
		// underscores with camel case.
		fieldSetMap.put(70, "setNetwk_mgmt_info_code");
		fieldSetMap.put(90, "setOriginalDataElements");
		fieldSetMap.put(96, "setMsg_security_code");
		fieldSetMap.put(100, "setRcvg_inst_id_code");
		fieldSetMap.put(102, "setAccountId1");
		fieldSetMap.put(103, "setAccountId2");
		// The three-digit keys 571-573, 601-605, 611-613 and 631-632 form a separate group from
		// the plain numbers and are looked up as ordinary integers.
		fieldSetMap.put(571, "setUpdateFlag");
		fieldSetMap.put(572, "setSoftVersion");
		fieldSetMap.put(573, "setParamVersion");
		fieldSetMap.put(601, "setMsgTypeCode");
		fieldSetMap.put(602, "setBatchNo");
		fieldSetMap.put(603, "setNetMngInfoCode");
		fieldSetMap.put(604, "setTerminalAbility");
		fieldSetMap.put(605, "setCardConditionCode");
		fieldSetMap.put(611, "setSourceBatchNo");
		fieldSetMap.put(612, "setSourcePosRequestId");
		fieldSetMap.put(613, "setSourceTranDate");
		fieldSetMap.put(631, "setOperator");
		fieldSetMap.put(632, "setCustomField632");

		// Fill order matches fieldSetMap entry for entry, which makes it easy to check that the
		// two lists still match.
		fieldGetMap.put(1, "getMti");
		fieldGetMap.put(2, "getPan");
		fieldGetMap.put(3, "getProcessCode");
		fieldGetMap.put(4, "getAmount");
		fieldGetMap.put(7, "getTransmissionDateAndTime");
		fieldGetMap.put(11, "getSystemsTraceAuditNumber");
		fieldGetMap.put(12, "getTimeLocalTransaction");
		fieldGetMap.put(13, "getDateLocalTransaction");
		fieldGetMap.put(14, "getDateExpiration");
		fieldGetMap.put(15, "getDateSettlement");
		fieldGetMap.put(18, "getMerchantType");
		fieldGetMap.put(22, "getPosEntryModeCode");
		fieldGetMap.put(23, "getCardSequenceNumber");
		fieldGetMap.put(25, "getPosConditionCode");
		fieldGetMap.put(26, "getPosPinCaptureCode");
		fieldGetMap.put(32, "getAquiringInstitutionId");
		fieldGetMap.put(33, "getForwardInstitutionId");
		fieldGetMap.put(35, "getTrack2");
		fieldGetMap.put(36, "getTrack3");
		fieldGetMap.put(37, "getRetrievalReferenceNumber");
		fieldGetMap.put(38, "getAuthorizationCode");
		fieldGetMap.put(39, "getResponseCode");
		fieldGetMap.put(41, "getCardAcceptorTerminalId");
		fieldGetMap.put(42, "getCardAcceptorId");
		fieldGetMap.put(43, "getCardAcceptorName");
		fieldGetMap.put(44, "getAdditionalResponseData");
		fieldGetMap.put(48, "getAdditionalData48");
		fieldGetMap.put(49, "getCurrencyCode");
		fieldGetMap.put(51, "getCardholderIDCheck");
		fieldGetMap.put(52, "getPin");
		fieldGetMap.put(53, "getSecurityControlInfo");
		fieldGetMap.put(54, "getAdditionalAmount");
		fieldGetMap.put(55, "getICSystemRelated");
		fieldGetMap.put(59, "getDetailInqrng");
		fieldGetMap.put(60, "getReserved");
		fieldGetMap.put(61, "getCardholderAuthInfo");
		fieldGetMap.put(62, "getSwitchingData");
		fieldGetMap.put(63, "getFinaclNetData");
		fieldGetMap.put(64, "getMac");
		fieldGetMap.put(70, "getNetwk_mgmt_info_code");
		fieldGetMap.put(90, "getOriginalDataElements");
		fieldGetMap.put(96, "getMsg_security_code");
		fieldGetMap.put(100, "getRcvg_inst_id_code");
		fieldGetMap.put(102, "getAccountId1");
		fieldGetMap.put(103, "getAccountId2");
		fieldGetMap.put(571, "getUpdateFlag");
		fieldGetMap.put(572, "getSoftVersion");
		fieldGetMap.put(573, "getParamVersion");
		fieldGetMap.put(601, "getMsgTypeCode");
		fieldGetMap.put(602, "getBatchNo");
		fieldGetMap.put(603, "getNetMngInfoCode");
		fieldGetMap.put(604, "getTerminalAbility");
		fieldGetMap.put(605, "getCardConditionCode");
		fieldGetMap.put(611, "getSourceBatchNo");
		fieldGetMap.put(612, "getSourcePosRequestId");
		fieldGetMap.put(613, "getSourceTranDate");
		fieldGetMap.put(631, "getOperator");
		fieldGetMap.put(632, "getCustomField632");

	}

}
