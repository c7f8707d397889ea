package com.bramelin.mobile.iso8583;

/**
 * 银联8583报文各域的值，均为字符串（数字、ASCII或二进制域的十六进制）。
 * 域号与方法名的对应见FieldMapping；responseCode等字段调用方直接读取。
 */
public class UnionPayBean {

	/** 域1 消息类型 */
	public String mti;
	/** 域2 主账号 */
	public String pan;
	/** 域3 交易处理码 */
	public String processCode;
	/** 域4 交易金额 */
	public String amount;
	/** 域7 交易传输时间 */
	public String transmissionDateAndTime;
	/** 域11 受卡方系统跟踪号 */
	public String systemsTraceAuditNumber;
	/** 域12 受卡方所在地时间 */
	public String timeLocalTransaction;
	/** 域13 受卡方所在地日期 */
	public String dateLocalTransaction;
	/** 域14 卡有效期 */
	public String dateExpiration;
	/** 域15 清算日期 */
	public String dateSettlement;
	/** 域18 商户类型 */
	public String merchantType;
	/** 域22 服务点输入方式码 */
	public String posEntryModeCode;
	/** 域23 卡序列号 */
	public String cardSequenceNumber;
	/** 域25 服务点条件码 */
	public String posConditionCode;
	/** 域26 服务点PIN获取码 */
	public String posPinCaptureCode;
	/** 域32 受理机构标识码 */
	public String aquiringInstitutionId;
	/** 域33 发送机构标识码 */
	public String forwardInstitutionId;
	/** 域35 2磁道数据 */
	public String track2;
	/** 域36 3磁道数据 */
	public String track3;
	/** 域37 检索参考号 */
	public String retrievalReferenceNumber;
	/** 域38 授权标识应答码 */
	public String authorizationCode;
	/** 域39 应答码 */
	public String responseCode;
	/** 域41 受卡机终端标识码 */
	public String cardAcceptorTerminalId;
	/** 域42 受卡方标识码 */
	public String cardAcceptorId;
	/** 域43 受卡方名称地址 */
	public String cardAcceptorName;
	/** 域44 附加响应数据 */
	public String additionalResponseData;
	/** 域48 附加数据-私有 */
	public String additionalData48;
	/** 域49 交易货币代码 */
	public String currencyCode;
	/** 域51 持卡人身份验证信息 */
	public String cardholderIDCheck;
	/** 域52 个人标识码数据 */
	public String pin;
	/** 域53 安全控制信息 */
	public String securityControlInfo;
	/** 域54 附加金额（余额） */
	public String additionalAmount;
	/** 域55 IC卡数据域 */
	public String ICSystemRelated;
	/** 域59 明细查询数据 */
	public String detailInqrng;
	/** 域60 自定义域60 */
	public String reserved;
	/** 域61 原始信息域 */
	public String cardholderAuthInfo;
	/** 域62 自定义域62 */
	public String switchingData;
	/** 域63 自定义域63 */
	public String finaclNetData;
	/** 域64 报文鉴别码 */
	public String mac;
	/** 域70 网络管理信息码 */
	public String netwk_mgmt_info_code;
	/** 域90 原始数据元 */
	public String originalDataElements;
	/** 域96 报文安全码 */
	public String msg_security_code;
	/** 域100 接收机构标识码 */
	public String rcvg_inst_id_code;
	/** 域102 账户标识1 */
	public String accountId1;
	/** 域103 账户标识2 */
	public String accountId2;
	/** 57.1 更新标志 */
	public String updateFlag;
	/** 57.2 软件版本 */
	public String softVersion;
	/** 57.3 参数版本 */
	public String paramVersion;
	/** 60.1 交易类型码 */
	public String msgTypeCode;
	/** 60.2 批次号 */
	public String batchNo;
	/** 60.3 网络管理信息码 */
	public String netMngInfoCode;
	/** 60.4 终端读取能力 */
	public String terminalAbility;
	/** 60.5 IC卡条件代码 */
	public String cardConditionCode;
	/** 61.1 原批次号 */
	public String sourceBatchNo;
	/** 61.2 原POS流水号 */
	public String sourcePosRequestId;
	/** 61.3 原交易日期 */
	public String sourceTranDate;
	/** 63.1 操作员代码 */
	public String operator;
	/** 63.2 自定义数据 */
	public String customField632;
	/** 域56 错误信息（十六进制） */
	public String errMsg;

	public String getMti() {
		return mti;
	}

	public void setMti(String mti) {
		this.mti = mti;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getProcessCode() {
		return processCode;
	}

	public void setProcessCode(String processCode) {
		this.processCode = processCode;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getTransmissionDateAndTime() {
		return transmissionDateAndTime;
	}

	public void setTransmissionDateAndTime(String transmissionDateAndTime) {
		this.transmissionDateAndTime = transmissionDateAndTime;
	}

	public String getSystemsTraceAuditNumber() {
		return systemsTraceAuditNumber;
	}

	public void setSystemsTraceAuditNumber(String systemsTraceAuditNumber) {
		this.systemsTraceAuditNumber = systemsTraceAuditNumber;
	}

	public String getTimeLocalTransaction() {
		return timeLocalTransaction;
	}

	public void setTimeLocalTransaction(String timeLocalTransaction) {
		this.timeLocalTransaction = timeLocalTransaction;
	}

	public String getDateLocalTransaction() {
		return dateLocalTransaction;
	}

	public void setDateLocalTransaction(String dateLocalTransaction) {
		this.dateLocalTransaction = dateLocalTransaction;
	}

	public String getDateExpiration() {
		return dateExpiration;
	}

	public void setDateExpiration(String dateExpiration) {
		this.dateExpiration = dateExpiration;
	}

	public String getDateSettlement() {
		return dateSettlement;
	}

	public void setDateSettlement(String dateSettlement) {
		this.dateSettlement = dateSettlement;
	}

	public String getMerchantType() {
		return merchantType;
	}

	public void setMerchantType(String merchantType) {
		this.merchantType = merchantType;
	}

	public String getPosEntryModeCode() {
		return posEntryModeCode;
	}

	public void setPosEntryModeCode(String posEntryModeCode) {
		this.posEntryModeCode = posEntryModeCode;
	}

	public String getCardSequenceNumber() {
		return cardSequenceNumber;
	}

	public void setCardSequenceNumber(String cardSequenceNumber) {
		this.cardSequenceNumber = cardSequenceNumber;
	}

	public String getPosConditionCode() {
		return posConditionCode;
	}

	public void setPosConditionCode(String posConditionCode) {
		this.posConditionCode = posConditionCode;
	}

	public String getPosPinCaptureCode() {
		return posPinCaptureCode;
	}

	public void setPosPinCaptureCode(String posPinCaptureCode) {
		this.posPinCaptureCode = posPinCaptureCode;
	}

	public String getAquiringInstitutionId() {
		return aquiringInstitutionId;
	}

	public void setAquiringInstitutionId(String aquiringInstitutionId) {
		this.aquiringInstitutionId = aquiringInstitutionId;
	}

	public String getForwardInstitutionId() {
		return forwardInstitutionId;
	}

	public void setForwardInstitutionId(String forwardInstitutionId) {
		this.forwardInstitutionId = forwardInstitutionId;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTrack3() {
		return track3;
	}

	public void setTrack3(String track3) {
		this.track3 = track3;
	}

	public String getRetrievalReferenceNumber() {
		return retrievalReferenceNumber;
	}

	public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
		this.retrievalReferenceNumber = retrievalReferenceNumber;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getCardAcceptorTerminalId() {
		return cardAcceptorTerminalId;
	}

	public void setCardAcceptorTerminalId(String cardAcceptorTerminalId) {
		this.cardAcceptorTerminalId = cardAcceptorTerminalId;
	}

	public String getCardAcceptorId() {
		return cardAcceptorId;
	}

	public void setCardAcceptorId(String cardAcceptorId) {
		this.cardAcceptorId = cardAcceptorId;
	}

	public String getCardAcceptorName() {
		return cardAcceptorName;
	}

	public void setCardAcceptorName(String cardAcceptorName) {
		this.cardAcceptorName = cardAcceptorName;
	}

	public String getAdditionalResponseData() {
		return additionalResponseData;
	}

	public void setAdditionalResponseData(String additionalResponseData) {
		this.additionalResponseData = additionalResponseData;
	}

	public String getAdditionalData48() {
		return additionalData48;
	}

	public void setAdditionalData48(String additionalData48) {
		this.additionalData48 = additionalData48;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getCardholderIDCheck() {
		return cardholderIDCheck;
	}

	public void setCardholderIDCheck(String cardholderIDCheck) {
		this.cardholderIDCheck = cardholderIDCheck;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getSecurityControlInfo() {
		return securityControlInfo;
	}

	public void setSecurityControlInfo(String securityControlInfo) {
		this.securityControlInfo = securityControlInfo;
	}

	public String getAdditionalAmount() {
		return additionalAmount;
	}

	public void setAdditionalAmount(String additionalAmount) {
		this.additionalAmount = additionalAmount;
	}

	public String getICSystemRelated() {
		return ICSystemRelated;
	}

	public void setICSystemRelated(String ICSystemRelated) {
		this.ICSystemRelated = ICSystemRelated;
	}

	public String getDetailInqrng() {
		return detailInqrng;
	}

	public void setDetailInqrng(String detailInqrng) {
		this.detailInqrng = detailInqrng;
	}

	public String getReserved() {
		return reserved;
	}

	public void setReserved(String reserved) {
		this.reserved = reserved;
	}

	public String getCardholderAuthInfo() {
		return cardholderAuthInfo;
	}

	public void setCardholderAuthInfo(String cardholderAuthInfo) {
		this.cardholderAuthInfo = cardholderAuthInfo;
	}

	public String getSwitchingData() {
		return switchingData;
	}

	public void setSwitchingData(String switchingData) {
		this.switchingData = switchingData;
	}

	public String getFinaclNetData() {
		return finaclNetData;
	}

	public void setFinaclNetData(String finaclNetData) {
		this.finaclNetData = finaclNetData;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getNetwk_mgmt_info_code() {
		return netwk_mgmt_info_code;
	}

	public void setNetwk_mgmt_info_code(String netwk_mgmt_info_code) {
		this.netwk_mgmt_info_code = netwk_mgmt_info_code;
	}

	public String getOriginalDataElements() {
		return originalDataElements;
	}

	public void setOriginalDataElements(String originalDataElements) {
		this.originalDataElements = originalDataElements;
	}

	public String getMsg_security_code() {
		return msg_security_code;
	}

	public void setMsg_security_code(String msg_security_code) {
		this.msg_security_code = msg_security_code;
	}

	public String getRcvg_inst_id_code() {
		return rcvg_inst_id_code;
	}

	public void setRcvg_inst_id_code(String rcvg_inst_id_code) {
		this.rcvg_inst_id_code = rcvg_inst_id_code;
	}

	public String getAccountId1() {
		return accountId1;
	}

	public void setAccountId1(String accountId1) {
		this.accountId1 = accountId1;
	}

	public String getAccountId2() {
		return accountId2;
	}

	public void setAccountId2(String accountId2) {
		this.accountId2 = accountId2;
	}

	public String getUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(String updateFlag) {
		this.updateFlag = updateFlag;
	}

	public String getSoftVersion() {
		return softVersion;
	}

	public void setSoftVersion(String softVersion) {
		this.softVersion = softVersion;
	}

	public String getParamVersion() {
		return paramVersion;
	}

	public void setParamVersion(String paramVersion) {
		this.paramVersion = paramVersion;
	}

	public String getMsgTypeCode() {
		return msgTypeCode;
	}

	public void setMsgTypeCode(String msgTypeCode) {
		this.msgTypeCode = msgTypeCode;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getNetMngInfoCode() {
		return netMngInfoCode;
	}

	public void setNetMngInfoCode(String netMngInfoCode) {
		this.netMngInfoCode = netMngInfoCode;
	}

	public String getTerminalAbility() {
		return terminalAbility;
	}

	public void setTerminalAbility(String terminalAbility) {
		this.terminalAbility = terminalAbility;
	}

	public String getCardConditionCode() {
		return cardConditionCode;
	}

	public void setCardConditionCode(String cardConditionCode) {
		this.cardConditionCode = cardConditionCode;
	}

	public String getSourceBatchNo() {
		return sourceBatchNo;
	}

	public void setSourceBatchNo(String sourceBatchNo) {
		this.sourceBatchNo = sourceBatchNo;
	}

	public String getSourcePosRequestId() {
		return sourcePosRequestId;
	}

	public void setSourcePosRequestId(String sourcePosRequestId) {
		this.sourcePosRequestId = sourcePosRequestId;
	}

	public String getSourceTranDate() {
		return sourceTranDate;
	}

	public void setSourceTranDate(String sourceTranDate) {
		this.sourceTranDate = sourceTranDate;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getCustomField632() {
		return customField632;
	}

	public void setCustomField632(String customField632) {
		this.customField632 = customField632;
	}
}
