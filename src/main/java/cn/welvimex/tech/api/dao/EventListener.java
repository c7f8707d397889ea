package cn.welvimex.tech.api.dao;

/**
 * 刷卡器事件监听接口
 *
 * One listener a request. DeviceImpl keeps the latest listener of each kind in a static field, and
 * CardInfoController (answers) and SendMsgQueue (timeouts) call it back.
 */
public class EventListener {

	/**
	 * 刷卡器序列号
	 */
	public interface SnListener {
		void getSN(String sn);
		void getSnTimeout(boolean isTimeout);
	}

	/**
	 * 刷卡器版本号
	 */
	public interface VersionListener {
		void getVersion(String version);
		void getVersionTimeout(boolean isTimeout);
	}

	/**
	 * 耳机口插拔状态
	 */
	public interface HeadSetStateListener {
		void getHeadSetState(int state);
	}

	/**
	 * 设置操作超时时间
	 */
	public interface OperationTimeOutListener {
		void setOperationTimeout(boolean isSuccess);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 注入密钥
	 */
	public interface KeyListener {
		void injectKeyResult(int result);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 请求刷卡
	 */
	public interface SwiperCardListener {
		void swipeCard(int result);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 复位刷卡器
	 */
	public interface ResetDeviceListener {
		void resetDevice(boolean isSuccess);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 查询刷卡器状态
	 */
	public interface DeviceStateListener {
		void getDeviceState(int state);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 固件升级
	 */
	public interface UpgradeListener {
		void upgradePercent(int percent);
		void upgradeResult(boolean isSuccess);
		void upgradeException(int code);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 校验客户代码
	 */
	public interface RegisterCustomerListener {
		void isChecked(boolean isChecked);
	}

	/**
	 * 读取密码密文
	 */
	public interface PINListener {
		void getPin(String pinBlock);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 查询订单金额
	 */
	public interface OrderAmountListener {
		void getOrderAmount(double amount);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 查询订单号
	 */
	public interface OrderIdListener {
		void getOrderId(String orderId);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 自定义指令
	 */
	public interface InstructionListener {
		void receivePacket(short[] data);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 读取库版本号
	 */
	public interface LibVersionListener {
		void getLibVersion(String version);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 读取磁道数据
	 */
	public interface TrackDataListener {
		void getTrackData(String trackData);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 复位MAC方式一
	 */
	public interface ResetMacMode1Listener {
		void resetMacMode1Status(int status);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * MAC方式一计算
	 */
	public interface MacMode1CalcListener {
		void calcMacMode1Result(String mac);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 清除二磁道数据
	 */
	public interface ClearTrack2Listener {
		void isCleared(boolean isCleared);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 读取二磁道数据
	 */
	public interface Track2Listener {
		void getTrack2(String track2);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 查询激活状态
	 */
	public interface ActiveStateListener {
		void queryResult(boolean isActive);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 复位磁头
	 */
	public interface MagHeadListener {
		void resetMagHeadResult(boolean isSuccess);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 读取密钥校验值
	 */
	public interface KVCListener {
		void getKVC(String kvc);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 计算MAC
	 */
	public interface MacListener {
		void getMacValue(String mac);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 清除全部密钥
	 */
	public interface ClearAllKeysListener {
		void isCleared(boolean isCleared);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 查询密钥是否存在
	 */
	public interface KeyStateListener {
		void isKeyExist(int keyType, int keyIndex, boolean isExist);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 写入序列号
	 */
	public interface InjectSNListener {
		void injectResult(boolean isSuccess);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 读取终端数据
	 */
	public interface ReadDataListener {
		void readData(int length, String data);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 写入终端数据
	 */
	public interface WriteDataListener {
		void writeBytes(int length);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 注入主密钥密文
	 */
	public interface MasterKeyListener {
		void injectMkResult(int result, boolean isSuccess);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 设置密码长度
	 */
	public interface SetPinLenListener {
		void setPinLenResult(boolean isSuccess);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 读取密码长度
	 */
	public interface GetPinLenListener {
		void getPinLen(String pinLen);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 写入终端配置
	 */
	public interface PosWriteConfigs {
		void writeConfigs(int length);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 读取终端配置
	 */
	public interface PosReadConfigs {
		void readConfigs(int length, short[] configs);
		void isTimeout(boolean isTimeout);
	}

	/**
	 * 读取卡号
	 */
	public interface CardNOListener {
		void getCardNO(String cardNo);
		void isTimeout(boolean isTimeout);
	}
}
