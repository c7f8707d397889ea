/*
 * Sends commands to a card-reading terminal through a single RequestDevice and remembers who
 * should hear the answer. Each request method packs its arguments into a short[] payload, hands it
 * to RequestDevice, and keeps the caller's listener in a public static field of the matching type.
 * Because those fields are static, every DeviceImpl instance shares them, and a later call with
 * the same listener type replaces the earlier one. The Context constructor also registers a
 * headset-plug broadcast receiver, which unregisterHeadSetPlugReceiver removes. MAC mode 1 input
 * is padded and split into chunks that a background thread sends one at a time, waiting on the
 * listener object between chunks.
 */
package cn.welvimex.tech.api.dao.impl;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.DESede;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.constant.Utils;
import cn.welvimex.tech.api.controller.HeadsetPlugReceiver;
import cn.welvimex.tech.api.controller.RequestDevice;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.EventListener;

import java.io.InputStream;

public class DeviceImpl implements DeviceDao{

	/**
	 * Each field holds the most recent non-null listener passed to its method. A null argument is
	 * only logged and leaves the previous listener in place, so that earlier listener can still
	 * receive callbacks such as the -1 results sent by the write and read methods.
	 */
	public static EventListener.SnListener snListener = null;
	public static EventListener.VersionListener versionListener = null;
	public static EventListener.HeadSetStateListener headSetStateListener = null;
	public static EventListener.OperationTimeOutListener operationTimeOutListener = null;
	public static EventListener.KeyListener keyDownListener = null;
	public static EventListener.SwiperCardListener swiperCardListener = null;
	public static EventListener.ResetDeviceListener resetDeviceListener = null;
	public static EventListener.DeviceStateListener deviceStateListener = null;
	public static EventListener.UpgradeListener upgradeListener = null;
	public static EventListener.RegisterCustomerListener checkCustomerListener = null;
	public static EventListener.PINListener pListener = null;
	public static EventListener.OrderAmountListener orderAmountListener = null;
	public static EventListener.OrderIdListener orderIdListener = null;
	public static EventListener.InstructionListener instructionListener = null;
	public static EventListener.LibVersionListener libVersionListener = null;

	public static EventListener.TrackDataListener trackDataListener = null;
	public static EventListener.ResetMacMode1Listener resetMacMode1Listener = null;
	public static EventListener.MacMode1CalcListener calcMode1CalcListener = null;
	public static EventListener.ClearTrack2Listener clearTrack2Listener = null;
	public static EventListener.Track2Listener track2Listener = null;
	public static EventListener.ActiveStateListener activeStateListener = null;

	public static EventListener.MagHeadListener magHeadListener = null;
	public static EventListener.KVCListener kvcListener = null;
	public static EventListener.MacListener macListener = null;
	public static EventListener.ClearAllKeysListener clearAllKeysListener = null;

	public static EventListener.KeyStateListener keyStateListener = null;

	public static EventListener.InjectSNListener injectSNListener = null;

	public static EventListener.ReadDataListener readDataListener = null;
	public static EventListener.WriteDataListener writeDataListener = null;
	public static EventListener.MasterKeyListener masterKeyListener = null;
	public static EventListener.SetPinLenListener setPinLenListener = null;
	public static EventListener.GetPinLenListener getPinLenListener = null;
	public static EventListener.PosWriteConfigs posWriteConfigs = null;
	public static EventListener.PosReadConfigs posReadConfigs = null;




	public static EventListener.CardNOListener cardNOListener = null;

	boolean isOK = false;


	/**
	 * Every request in this class goes through this one object, and both constructors create it.
	 */
	private RequestDevice reqDevices;

	private Context context = null;

	/**
	 * This stays null when the no-argument constructor is used.
	 */
	private HeadsetPlugReceiver headsetPlugReceiver = null;


	/**
	 * The receiver is registered for the HEADSET_PLUG action only. The Context constructor calls
	 * this exactly once.
	 */
	private void registerHeadsetPlugReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HEADSET_PLUG");
		context.registerReceiver(headsetPlugReceiver, filter);
	}


	/**
	 * 解注册设备插拔的广播接收器
	 */
	public void unregisterHeadSetPlugReceiver() {
		// This needs an instance built with the Context constructor. The no-argument constructor
		// leaves both context and headsetPlugReceiver null.
		context.unregisterReceiver(headsetPlugReceiver);
	}

	/**
	 * context must be assigned before the receiver is built and registered, because both steps use
	 * it.
	 */
	public DeviceImpl(Context context) {
		super();
		this.context = context;
		headsetPlugReceiver = new HeadsetPlugReceiver(this.context);
		this.reqDevices = new RequestDevice();
		registerHeadsetPlugReceiver();
	}

	/**
	 * Builds an instance without a Context, so no receiver is registered. registerCustomerCode
	 * uses this form for its internal version query.
	 */
	public DeviceImpl() {
		this.reqDevices = new RequestDevice();
	}


	/**
	 * The sending thread takes its own copies of mod, times and data when it is created, so a
	 * second call before it finishes does not change what that thread sends.
	 */
	int mod = 0;
	// 发送次数
	int times = 0;
	/**
	 * Holds the zero-padded MAC input from the latest calcWithMacMode1 call. It is reassigned on
	 * every call.
	 */
	short[] data = null;

	// 每次发送给设备的MAC数据块的最大长度
	public static int SEND_MAX = 256;

	static {// 较快的CPU使用较大的数据块

		// Runs once when the class loads, so the chunk size is fixed for the process unless code
		// assigns SEND_MAX directly. A reading of at least 1000 selects 480-element chunks;
		// anything lower selects 256.
		if (Utils.getMaxCpuFreq() >= 1000) {
			SEND_MAX = 480;

		} else {
			SEND_MAX = 256;
		}

	}


	/**
	 * All upgrade-file handling is passed straight to RequestDevice; the path and stream overloads
	 * call its matching overloads.
	 */
	@Override
	public boolean initializeUpgradeFile(String upgradePath) {
		return reqDevices.initializeUpgrade(upgradePath);
	}

	@Override
	public String getLocalKernelVersion(String upgradePath) {
		return reqDevices.getKernelVersion(upgradePath);
	}


	@Override
	public boolean initializeUpgradeFile(InputStream inputStream) {
		return reqDevices.initializeUpgrade(inputStream);
	}


	@Override
	public String getLocalKernelVersion() {
		return reqDevices.getKernelVersion();
	}


	@Override
	public boolean isFileSigned(InputStream inputStream) {
		return reqDevices.isSigned(inputStream);
	}

	/**
	 * Most request methods follow this order: send the request, then store the listener. Any
	 * exception is caught and printed rather than thrown, so the caller sees no failure.
	 */
	@Override
	public void getSnListener(EventListener.SnListener iSnListener) {
		try {
			reqDevices.queryDeviceSn();
			if (iSnListener != null) {
				snListener = iSnListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void getVersionListener(EventListener.VersionListener iVersionListener) {
		try {
			reqDevices.queryVersion();
			if (iVersionListener != null) {
				versionListener = iVersionListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Nothing is sent to the device here; the method only stores the listener.
	 */
	@Override
	public void getHeadSetStateListener(EventListener.HeadSetStateListener iHeadStateListener) {
		try {
			if (iHeadStateListener != null) {
				headSetStateListener = iHeadStateListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void setOperationTimeoutListener(int timeout,
			EventListener.OperationTimeOutListener iTimeOutListener) {
		try {
			short[] timeOut = new short[]{(short) timeout};
			// Only 1 to 255 is accepted. For example, 0 or 256 throws, and the catch below prints
			// it, so nothing is sent and the listener is not stored.
			if (timeout > 0xff || timeout <= 0) {
				throw new IllegalArgumentException("timeout should  be between 0 and 255");

			}
			reqDevices.sendSetTimout(timeOut);
			if (iTimeOutListener != null) {
				operationTimeOutListener = iTimeOutListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void injectKeyListener(int typeDES, int indexDM, int indexPIN,
			int lenPIN, String pin, EventListener.KeyListener iKeyDownListener) {
		try {
			// The payload is four header values followed by the converted pin. For example,
			// typeDES 1, indexDM 2, indexPIN 3, lenPIN 6 give {1, 2, 3, 6, ...pin}.
			short[] fixedData = new short[]{(short) typeDES, (short) indexDM,
					(short) indexPIN, (short) lenPIN};

			short[] keyAscciiValue = Utils.convertASCII(pin);

			short[] keyData = Utils.connectArray(fixedData, keyAscciiValue);
			reqDevices.reqInjectKey(keyData);

			if (iKeyDownListener != null) {
				keyDownListener = iKeyDownListener;

			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void reqSwipeCardListener(String orderNo, String orderAmount,
			String other, int pinKeyIndex, int dataKeyIndex,
			EventListener.SwiperCardListener iSwiperCardListener) {
		try {
			short[] orderNoAscii = Utils.BCD2ASC(orderNo.toCharArray());
			short[] orderAmountAscii = Utils.BCD2ASC(orderAmount.toCharArray());
			short lenOrderNo = (short) orderNoAscii.length;
			short lenOrderAmount = (short) orderAmountAscii.length;
			// The layout is [order-number length][order number][amount length][amount], then
			// [pinKeyIndex][dataKeyIndex][other length][other]. Each length is the size of the
			// converted array, cast to short. A null string throws here and is only printed.
			short[] orderNoPart = Utils.connectArray(
					Utils.connectArray(new short[]{lenOrderNo}, orderNoAscii),
					Utils.connectArray(new short[]{lenOrderAmount},
							orderAmountAscii));
			short[] otherData = Utils.BCD2ASC(other.toCharArray());
			short[] keyIndexAndLen = new short[]{(short) pinKeyIndex,
					(short) dataKeyIndex, (short) otherData.length};
			short[] otherPart = Utils.connectArray(keyIndexAndLen, otherData);
			short[] reqSwipeData = Utils.connectArray(orderNoPart, otherPart);
			reqDevices.reqConsume(reqSwipeData);

			if (iSwiperCardListener != null) {
				swiperCardListener = iSwiperCardListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void resetDeviceListener(EventListener.ResetDeviceListener iResetDeviceListener) {
		try {
			reqDevices.resetDevice();
			if (iResetDeviceListener != null) {
				resetDeviceListener = iResetDeviceListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void queryDeviceStateListener(EventListener.DeviceStateListener iDeviceStateListener) {
		try {
			reqDevices.queryDeviceState();
			if (iDeviceStateListener != null) {
				deviceStateListener = iDeviceStateListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void resetMagHeadListener(EventListener.MagHeadListener iMagHeadListener) {
		try {
			reqDevices.resetMagHead();
			if (iMagHeadListener != null) {
				magHeadListener = iMagHeadListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void getTrackDataListener(EventListener.TrackDataListener iTrackDataListener) {
		try {
			reqDevices.reqTrackData();
			if (iTrackDataListener != null) {
				trackDataListener = iTrackDataListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void getCardNOListener(EventListener.CardNOListener iCardNOListener) {
		try {
			reqDevices.getCardNO();
			if (iCardNOListener != null) {
				cardNOListener = iCardNOListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void queryKeyStateListener(int typeKey, int indexKey,
			EventListener.KeyStateListener isKeyStateListener) {
		try {
			// The payload is the key type followed by the key index. getKeyKVCListener builds the
			// same pair.
			short[] keys = new short[]{(short) typeKey, (short) indexKey};
			reqDevices.queryKeyExist(keys);
			if (isKeyStateListener != null) {
				keyStateListener = isKeyStateListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void getKeyKVCListener(int typeKey, int indexKey,
			EventListener.KVCListener iKvcListener) {
		try {
			short[] keys = new short[]{(short) typeKey, (short) indexKey};
			reqDevices.getKVC(keys);
			if (iKvcListener != null) {
				kvcListener = iKvcListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void queryOrderIdListener(EventListener.OrderIdListener iOrderIdListener) {
		try {
			reqDevices.queryOrderId();
			if (iOrderIdListener != null) {
				orderIdListener = iOrderIdListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void queryOrderAmountListener(EventListener.OrderAmountListener iOrderAmountListener) {
		try {
			reqDevices.queryOrderAmount();
			if (iOrderAmountListener != null) {
				orderAmountListener = iOrderAmountListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	@Override
	public void requestUpgrade(EventListener.UpgradeListener iUpgradeListener) {
		try {
			reqDevices.reqUpgradeKernel();
			if (iUpgradeListener != null) {
				upgradeListener = iUpgradeListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}





	@Override
	public void sendInstruction(short[] data, EventListener.InstructionListener iInstructionListener) {
		try {
			short[] fixedPart = null;
			short[] result = null;
			// data[0] is the instruction code and the remaining elements are its payload. An empty
			// array throws at data[0], which the catch prints, so nothing is sent.
			if (data != null) {
				short instruction = data[0];
				if (data.length != 1) {
					short dataPart[] = new short[data.length - 1];
					for (int i = 0; i < data.length - 1; i++) {
						dataPart[i] = data[i + 1];
					}
					// The header holds start tag, sequence, instruction and payload length, and is
					// passed through connectOrderCRC. The payload is passed through it separately
					// before the two are joined. For example, {0x10, 0x0A, 0x0B} gives header
					// {START, SEQ, 0x10, 2} plus the processed {0x0A, 0x0B}.
					fixedPart = CRCUtil
							.connectOrderCRC(new short[]{OrderConstant.PAKG_START_TAG,
									OrderConstant.PACKET_SEQUENCE,
									instruction, (short) (data.length - 1)});
					result = Utils.connectArray(fixedPart,
							CRCUtil.connectOrderCRC(dataPart));
				} else {
					// A single-element array becomes a header-only packet with length 0.
					fixedPart = CRCUtil
							.connectOrderCRC(new short[]{OrderConstant.PAKG_START_TAG,
									OrderConstant.PACKET_SEQUENCE,
									instruction, (short) 0});
					result = fixedPart;
				}

			}
			reqDevices.sendCustomPackte(result);
			if (iInstructionListener != null) {
				instructionListener = iInstructionListener;
			} else {
				Log.i(TAG, "your listener should not be null !");
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

	}




	@Override
	public void registerCustomerCode(final String customerCode,
			EventListener.RegisterCustomerListener iCheckCustomerListener) {
		try {
			// The listener is stored before the null check, so a null customerCode still replaces
			// checkCustomerListener even though no query is sent.
			checkCustomerListener = iCheckCustomerListener;
			if (customerCode == null) {
				throw new Exception("customerCode can not be null");
			}
			// This separate instance has no Context, so no receiver is registered. Its query still
			// overwrites the shared static versionListener with the anonymous listener below.
			DeviceDao dao = new DeviceImpl();
			dao.getVersionListener(new EventListener.VersionListener() {

				// Nothing happens on timeout, so checkCustomerListener gets no call in that case.
				@Override
				public void getVersionTimeout(boolean exitStates) {

				}

				@Override
				public void getVersion(String versionInfo) {
					if (versionInfo != null) {
						// Only the part before the first "-" is compared. For example, "1234-xyz"
						// matches customerCode "1234".
						String[] versionInfos = versionInfo.split("-");
						String customer = versionInfos[0] ;
						// The customer part "0001" passes whatever code was given. A pass sets the
						// global flag to true; a mismatch never sets it back to false.
						if (customer.equals(customerCode) || customer.equals("0001")) {
							GlobalConstant.checkCustomerPassed = true;
							checkCustomerListener.isChecked(true);
						} else {
							checkCustomerListener.isChecked(false);
						}

					}
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Unlike the other methods, this stores the listener first and sends the request only when the
	 * listener is non-null.
	 */
	@Override
	public void getLibVersionListener(EventListener.LibVersionListener iLibVersionListener) {
		if (iLibVersionListener != null) {
			libVersionListener = iLibVersionListener;
			reqDevices.reqLibVersion();
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}


	private static final String TAG = "DeviceImpl";

	@Override
	public void setPinLength(String len, EventListener.SetPinLenListener iSetPinLenListener) {
		// Each character is checked separately, so "10" and "12" both match while "4" does not.
		// The exception is only printed, and nothing is sent.
		if (len.contains("1") || len.contains("2") || len.contains("3")) {
			Exception invalidatePinLenException = null;
			try {
				invalidatePinLenException = new Exception("Failed,you set the PIN length is \"" + len + "\", it is invalidate");
				throw invalidatePinLenException;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		// This point is reached only when len contains none of the characters 1, 2 or 3.
		short[] lenContent = Utils.BCD2ASC(len.toCharArray());
		reqDevices.setPinLength(lenContent);
		if (iSetPinLenListener != null) {
			setPinLenListener = iSetPinLenListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}


	@Override
	public void getPinLength(EventListener.GetPinLenListener iGetPinLenListener) {
		reqDevices.getPinLength();
		if (iGetPinLenListener != null) {
			getPinLenListener = iGetPinLenListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}

	@Override
	public void injectMasterKey(String keyValue, int indexDM, boolean isPlaint, EventListener.KeyListener iKeyDownListener) {
		try {
			// This is an 8-byte scratch buffer passed to obtainKvc along with the key and the
			// isPlaint flag.
			byte[] temp = new byte[8];
			short[] fkKvc = DESede.obtainKvc(keyValue, temp, isPlaint);
			short[] keyData = Utils.convertASCII(keyValue);
			// A plain key is sent as its ASCII conversion; otherwise the BCD2ASC conversion
			// replaces it. In both cases the check value is appended after the key data.
			if (!isPlaint) {
				keyData = Utils.BCD2ASC(keyValue.toCharArray());
			}
			short[] fk = Utils.connectArray(keyData, fkKvc);
			reqDevices.reqInjectMasterKey((short) indexDM, fk);
			if (iKeyDownListener != null) {
				keyDownListener = iKeyDownListener;

			} else {
				Log.i(TAG, "your listener should not be null !");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void injectSNListener(String sn, EventListener.InjectSNListener iInjectSNListener) {
		reqDevices.injectSN(sn);
		if (iInjectSNListener != null) {
			injectSNListener = iInjectSNListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void queryActiveStateListener(EventListener.ActiveStateListener iActiveStateListener) {
		reqDevices.queryActiveState();
		if (iActiveStateListener != null) {
			activeStateListener = iActiveStateListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void getTrack2(EventListener.Track2Listener iGetTrack2) {
		reqDevices.reqGetTrack2();
		if (iGetTrack2 != null) {
			track2Listener = iGetTrack2;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void getPINBlock(EventListener.PINListener iPinListener) {
		reqDevices.reqGetPinBlock();
		if (iPinListener != null) {
			pListener = iPinListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void clearTrack2(EventListener.ClearTrack2Listener iClearTrack2) {
		reqDevices.reqClearTrack2();
		if (iClearTrack2 != null) {
			clearTrack2Listener = iClearTrack2;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}

	@Override
	public void getMACValue(String macBlock, int keyIndex, EventListener.MacListener iMacListener) {
		short[] data = Utils.convertASCII(macBlock);
		// The payload is the key index followed by the ASCII-converted MAC block.
		short[] reqData = Utils.connectArray(new short[]{(short) keyIndex}, data);
		reqDevices.reqGetMac(reqData);
		if (iMacListener != null) {
			macListener = iMacListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}

	}

	@Override
	public void writeDataToTerminal(int address, String message, EventListener.WriteDataListener iWriteDataListener) {
		// The listener is stored before validation, so the -1 results below reach it. If none was
		// ever stored, the resulting exception is caught by the same catch block.
		if (iWriteDataListener != null) {
			writeDataListener = iWriteDataListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		// Valid start addresses are 0 to 0x012B, which is 300 positions.
		if (address >= 0 && address < 0x012c) {
			// The address is split into a high byte and a low byte. For example, 0x0120 becomes
			// {0x01, 0x20}.
			short[] startAddress = new short[]{(short) ((address & 0xff00) >> 8), (short) (address & 0x00ff)};
			short[] content = ToolsUtil.stringToBCD(message);
			System.out.println("address=" + address + ";message's size=" + content.length);
			// When the content runs past the end, the listener receives -1, and nothing is sent.
			if ((content.length + address) > 0x012c) {
				try {
					writeDataListener.writeBytes(-1);
					// For example, address 0x0128 with 5 content elements gives 301, which is more
					// than 300. The listener gets -1, the message reports 4 writable bytes, and
					// the method returns.
					throw new Exception("You can write " + (0x012c - address) + " bytes from the start address:0x" + Integer.toString(address, 16) + " to terminal,Because the max address is 0x012B");
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			// The payload is the two address bytes followed by the content.
			short[] data = Utils.connectArray(startAddress, content);
			reqDevices.reqWriteData(data);
		} else {
			try {
				writeDataListener.writeBytes(-1);
				throw new Exception("The address to be writen should be between 0x0000 to 0x012B");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void readDataFromTerminal(int address, int len, EventListener.ReadDataListener iReadDataListener) {
		if (iReadDataListener != null) {
			readDataListener = iReadDataListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		if(address >= 0 && address < 0x012c) {
			// The address and the length are each sent as high byte then low byte. len is not
			// range-checked, so any bits above 0xFFFF are dropped by the masks.
			short[] startAddress = new short[]{(short) ((address & 0xff00) >> 8), (short) (address & 0x00ff)};
			short[] content = new short[]{(short) ((len & 0xff00) >> 8), (short) (len & 0x00ff)};
			short[] readData = Utils.connectArray(startAddress, content);
			reqDevices.reqReadData(readData);
		} else {
			try {
				readDataListener.readData(-1, null);
				throw new Exception("The address to be read should be between 0x0000 to 0x012B");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void injectEncryptMasterKey(int keyIndex, String key, EventListener.MasterKeyListener iMasterKeyListener) {
		short[] indexData = new short[]{(short) keyIndex};
		short[] byteKey = Utils.convertASCII(key);
		// The payload is the key index followed by the ASCII-converted key.
		short[] data = Utils.connectArray(indexData, byteKey);
		reqDevices.reqInjectEncMasterKey(data);
		if (iMasterKeyListener != null) {
			masterKeyListener = iMasterKeyListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void cleanAllKeys(EventListener.ClearAllKeysListener iClearAllKeysListener) {
		reqDevices.clearAllKeys();
		if (iClearAllKeysListener != null) {
			clearAllKeysListener = iClearAllKeysListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void writeConfigs(int startAddress, short[] configs, EventListener.PosWriteConfigs iPosWriteConfigs) {
		if (iPosWriteConfigs != null) {
			posWriteConfigs = iPosWriteConfigs;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		// Valid start addresses are 0 to 0x7FFE, because the comparison is strict.
		if (startAddress >= 0 && startAddress < 0x7FFF) {
			short[] start = new short[]{(short) ((startAddress & 0xff00) >> 8), (short) (startAddress & 0x00ff)};
			System.out.println("toAddress=" + startAddress + ";configs's size=" + configs.length);
			// For example, start 0x7FF0 with 20 configs gives 32772, which is more than 0x7FFF
			// (32767). The listener gets -1, the message reports 15 writable bytes, and nothing is
			// sent.
			if ((configs.length + startAddress) > 0x7FFF) {
				try {
					posWriteConfigs.writeConfigs(-1);
					throw new Exception("You can write " + (0x7FFF - startAddress) + " bytes from the start address:0x" + Integer.toString(startAddress, 16) + " to terminal,Because the max address is 0x7FFF");
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			// The payload is the two start-address bytes followed by the config values, unchanged.
			short[] writeData = Utils.connectArray(start, configs);
			reqDevices.writeConfigs(writeData);
		} else {
			try {
				posWriteConfigs.writeConfigs(-1);
				throw new Exception("The address to be writen should be between 0x0000 to 0x7FFF");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void readConfigs(int startAddress, int len, EventListener.PosReadConfigs iPosReadConfigs) {
		if (iPosReadConfigs != null) {
			posReadConfigs = iPosReadConfigs;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		if (startAddress >= 0 && startAddress < 0x7FFF) {
			short[] start = new short[]{(short) ((startAddress & 0xff00) >> 8), (short) (startAddress & 0x00ff)};
			// The payload is the start address then len, each as high byte then low byte, like
			// readDataFromTerminal.
			short[] content = new short[]{(short) ((len & 0xff00) >> 8), (short) (len & 0x00ff)};
			short[] readData = Utils.connectArray(start, content);
			reqDevices.readConfigs(readData);
		} else {
			try {
				readDataListener.readData(-1, null);
				throw new Exception("The address to be read should be between 0x0000 to 0x7FFF");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void resetMacMode1(int keyIndex, EventListener.ResetMacMode1Listener iResetMacMode1Listener) {
		// The listener is stored before the request is sent. The payload is just the key index.
		if (iResetMacMode1Listener != null) {
			resetMacMode1Listener = iResetMacMode1Listener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		short[] keyICs = new short[]{(short) keyIndex};
		reqDevices.resetMacMode1(keyICs);
	}

	@Override
	public void calcWithMacMode1(String multiMessage, EventListener.MacMode1CalcListener iMacMode1CalcListener) {
		// The flag starts false for each calculation. It becomes true once the last piece is sent,
		// and stays false while earlier chunks are in progress.
		GlobalConstant.calcMaCompeleteed = false;
		if (iMacMode1CalcListener != null) {
			calcMode1CalcListener = iMacMode1CalcListener;
		} else {
			Log.i(TAG, "your listener should not be null !");
		}
		// These checks throw to the caller, unlike the other methods, which catch and print. They
		// run after the listener is stored.
		if (multiMessage == null) {
			throw new IllegalArgumentException("The data needed to calculate MAC is null,hexStrData:" + multiMessage);
		} else if ("".equals(multiMessage)) {
			throw new IllegalArgumentException("The data needed to calculate MAC is empty,hexStrData:" + multiMessage);
		} else if (multiMessage.length() % 2 != 0) {
			throw new IllegalArgumentException("The data needed to calculate MAC is invalid,the length of data should be even!length:" + multiMessage.length());
		}
		// The decoded array replaces the shared data field, and everything after this works on
		// that array.
		data = ToolsUtil.hexStr2ByteArr(multiMessage);
		int length = data.length;
		// 补零至8字节的整数倍
		mod = length % 8;
		if (mod != 0) {
			int fillSize = 8 - mod;
			short[] fillData = new short[fillSize];
			for (int i = 0; i < fillSize; i++) {
				fillData[i] = 0;
			}
			short[] newSrc = new short[length + fillSize];
			System.arraycopy(data, 0, newSrc, 0, length);
			System.arraycopy(fillData, 0, newSrc, length, fillSize);
			data = newSrc;
			length = length + fillSize;
		}
		// mod is reused here for the remainder after whole chunks. For example, 1000 elements with
		// SEND_MAX 480 give times 2 and mod 40; 200 elements give times 0.
		times = length / SEND_MAX;
		mod = length % SEND_MAX;
		// Input shorter than one chunk is sent in a single call on the caller's thread. The flag
		// is set true at once, with no wait.
		if (times == 0) {
			synchronized (calcMode1CalcListener) {
				reqDevices.calcMacMode1(data);
				GlobalConstant.calcMaCompeleteed = true;
			}
		} else {
			// 分块发送，每块发送后等待回调通知
			new Thread() {
				// Copied when the thread is created, so a later call cannot change these.
				final short[] data = DeviceImpl.this.data;
				final int times = DeviceImpl.this.times;
				final int mod = DeviceImpl.this.mod;

				@Override
				public void run() {
					// For full chunks this one SEND_MAX-sized buffer is refilled on every pass.
					short[] dataTmp = new short[SEND_MAX];
					// When the padded length divides evenly into chunks, the last full chunk is
					// the final piece. For example, 960 elements give two 480-element chunks, and
					// the flag turns true on the second.
					if (mod == 0) {
						for (int i = 0; i < times; i++) {
							synchronized (calcMode1CalcListener) {
								System.arraycopy(data, i * SEND_MAX, dataTmp, 0, SEND_MAX);
								reqDevices.calcMacMode1(dataTmp);
								if (i == times - 1) {
									GlobalConstant.calcMaCompeleteed = true;
								} else {
									GlobalConstant.calcMaCompeleteed = false;
								}
								try {
									// wait releases the listener's monitor and blocks until
									// another thread calls notify or notifyAll on that same
									// object. Each chunk is sent only after the previous one has
									// been acknowledged this way.
									calcMode1CalcListener.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

						}
					} else {
						// With a remainder, every full chunk leaves the flag false, because the
						// final piece is the partial chunk sent below.
						for (int i = 0; i < times; i++) {
							synchronized (calcMode1CalcListener) {
								System.arraycopy(data, i * SEND_MAX, dataTmp, 0, SEND_MAX);
								reqDevices.calcMacMode1(dataTmp);
								GlobalConstant.calcMaCompeleteed = false;
								try {
									calcMode1CalcListener.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

						}
						synchronized (calcMode1CalcListener) {
							// The remainder gets its own array of exactly mod elements, so no
							// padding beyond the earlier 8-element fill is sent. For example, the
							// 40 elements left from 1000 become one 40-element piece.
							dataTmp = new short[mod];
							System.arraycopy(data, times * SEND_MAX, dataTmp, 0, mod);
							reqDevices.calcMacMode1(dataTmp);
							GlobalConstant.calcMaCompeleteed = true;
							try {
								calcMode1CalcListener.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		}
	}
}
