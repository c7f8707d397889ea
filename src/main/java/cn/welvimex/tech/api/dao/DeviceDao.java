package cn.welvimex.tech.api.dao;

import java.io.InputStream;

/**
 * 刷卡器操作接口
 *
 * The requests an audio-jack reader answers; DeviceImpl implements them over the headset port. Each
 * request answers through its EventListener.
 */
public interface DeviceDao {

	boolean initializeUpgradeFile(String upgradePath);

	String getLocalKernelVersion(String upgradePath);

	boolean initializeUpgradeFile(InputStream inputStream);

	String getLocalKernelVersion();

	boolean isFileSigned(InputStream inputStream);

	void getSnListener(EventListener.SnListener iSnListener);

	void getVersionListener(EventListener.VersionListener iVersionListener);

	void getHeadSetStateListener(EventListener.HeadSetStateListener iHeadStateListener);

	void setOperationTimeoutListener(int timeout, EventListener.OperationTimeOutListener iTimeOutListener);

	void injectKeyListener(int typeDES, int indexDM, int indexPIN, int lenPIN, String pin, EventListener.KeyListener iKeyDownListener);

	void reqSwipeCardListener(String orderNo, String orderAmount, String other, int pinKeyIndex, int dataKeyIndex, EventListener.SwiperCardListener iSwiperCardListener);

	void resetDeviceListener(EventListener.ResetDeviceListener iResetDeviceListener);

	void queryDeviceStateListener(EventListener.DeviceStateListener iDeviceStateListener);

	void resetMagHeadListener(EventListener.MagHeadListener iMagHeadListener);

	void getTrackDataListener(EventListener.TrackDataListener iTrackDataListener);

	void getCardNOListener(EventListener.CardNOListener iCardNOListener);

	void queryKeyStateListener(int typeKey, int indexKey, EventListener.KeyStateListener isKeyStateListener);

	void getKeyKVCListener(int typeKey, int indexKey, EventListener.KVCListener iKvcListener);

	void queryOrderIdListener(EventListener.OrderIdListener iOrderIdListener);

	void queryOrderAmountListener(EventListener.OrderAmountListener iOrderAmountListener);

	void requestUpgrade(EventListener.UpgradeListener iUpgradeListener);

	void sendInstruction(short[] data, EventListener.InstructionListener iInstructionListener);

	void registerCustomerCode(String customerCode, EventListener.RegisterCustomerListener iCheckCustomerListener);

	void getLibVersionListener(EventListener.LibVersionListener iLibVersionListener);

	void setPinLength(String len, EventListener.SetPinLenListener iSetPinLenListener);

	void getPinLength(EventListener.GetPinLenListener iGetPinLenListener);

	void injectMasterKey(String keyValue, int indexDM, boolean isPlaint, EventListener.KeyListener iKeyDownListener);

	void injectSNListener(String sn, EventListener.InjectSNListener iInjectSNListener);

	void queryActiveStateListener(EventListener.ActiveStateListener iActiveStateListener);

	void getTrack2(EventListener.Track2Listener iGetTrack2);

	void getPINBlock(EventListener.PINListener iPinListener);

	void clearTrack2(EventListener.ClearTrack2Listener iClearTrack2);

	void getMACValue(String macBlock, int keyIndex, EventListener.MacListener iMacListener);

	void writeDataToTerminal(int address, String message, EventListener.WriteDataListener iWriteDataListener);

	void readDataFromTerminal(int address, int len, EventListener.ReadDataListener iReadDataListener);

	void injectEncryptMasterKey(int keyIndex, String key, EventListener.MasterKeyListener iMasterKeyListener);

	void cleanAllKeys(EventListener.ClearAllKeysListener iClearAllKeysListener);

	void writeConfigs(int startAddress, short[] configs, EventListener.PosWriteConfigs iPosWriteConfigs);

	void readConfigs(int startAddress, int len, EventListener.PosReadConfigs iPosReadConfigs);

	void resetMacMode1(int keyIndex, EventListener.ResetMacMode1Listener iResetMacMode1Listener);

	void calcWithMacMode1(String multiMessage, EventListener.MacMode1CalcListener iMacMode1CalcListener);
}
