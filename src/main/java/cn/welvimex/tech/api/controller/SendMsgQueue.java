/*
 * Sends instructions to the device one at a time through a static queue shared by all instances.
 * insert can be called from any thread; it filters and enqueues packets. run, on a thread started
 * by HeadsetPlugReceiver, takes the next packet only after GlobalConstant.responseSuccess turns
 * true. Each packet is sent up to five times with its reply wait between sends; after that its
 * listener gets a timeout and the whole queue is dropped. Refused packets have their timeout
 * reported later on the main thread.
 */
package cn.welvimex.tech.api.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.Utils;
import cn.welvimex.tech.api.dao.impl.DeviceImpl;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SendMsgQueue implements Runnable {

	public static volatile Queue<short[]> queue = new ConcurrentLinkedQueue<short[]>();
	/**
	 * The packet in flight, or null when nothing is waiting for a reply.
	 */
	short[] instruction = null;

	private Context context;
	private CardInfoController cic;
	/**
	 * Sends of the current packet; reset whenever a new packet is taken.
	 */
	private int reSendTimes;

	public SendMsgQueue(Context context) {
		this.context = context;
		cic = new CardInfoController();
	}

	/**
	 * Element 2 of each packet is its instruction code. Nothing happens with no headset. A refused
	 * packet is reported through sendTimeOutLater and its exception is printed, never thrown to
	 * the caller.
	 */
	public static void insert(short[] msg) {

		if (GlobalConstant.hasHeadSet) {
			try {
				short currentInstruction = msg[2];

				// the customer code query is allowed before the customer check has passed
				if (currentInstruction == 20) {
					offerInstruction(msg, currentInstruction);
				} else if (GlobalConstant.checkCustomerPassed) {
					offerInstruction(msg, currentInstruction);
				} else {
					sendTimeOutLater(currentInstruction);
					throw new Exception("Your customer code is not matched,Please check it.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void offerInstruction(short[] msg, short currentInstruction) throws Exception {

		if (queue == null || queue.isEmpty()) {
			queue.offer(msg);
			// PACKET_SEQUENCE advances once for each accepted packet.
			OrderConstant.PACKET_SEQUENCE++;
			return;
		}

		// A packet is refused once more than 15 are waiting, so the queue holds at most 16.
		if (queue.size() > 15) {
			sendTimeOutLater(currentInstruction);
			throw new Exception("The size of message queue should less than " + 15);
		}

		// outside of an upgrade, an instruction already waiting in the queue is not queued twice
		if (!GlobalConstant.isUpgrading) {
			for (Iterator<short[]> itera = queue.iterator(); itera.hasNext();) {
				short instruction = itera.next()[2];
				if (instruction == currentInstruction) {
					// A duplicate is dropped silently: no timeout is reported and PACKET_SEQUENCE
					// does not advance.
					return;
				}
			}
		}

		queue.offer(msg);
		OrderConstant.PACKET_SEQUENCE++;
	}

	// 获取发送任务
	private short[] getTask() {

		short[] task = null;

		try {
			if (queue.isEmpty()) {
				return null;
			}

			// The flag is cleared before polling so run waits for a reply to this packet. On an
			// empty queue it stays true and run keeps polling.
			GlobalConstant.responseSuccess = false;
			task = queue.poll();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return task;
	}

	@Override
	public void run() {

		while (GlobalConstant.hasHeadSet) {

			// A true flag means the last packet was answered or given up on, so the next one is
			// taken.
			if (GlobalConstant.responseSuccess) {
				instruction = getTask();
				reSendTimes = 0;
			}

			if (null == instruction) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			try {
				if (GlobalConstant.hasHeadSet && !GlobalConstant.responseSuccess) {

					// Before each send, the shared expected values are set from the packet: the
					// low four bits of element 1, and the code with bit 0x80 set, so code 6 gives
					// 0x86, which is 134.
					GlobalConstant.currentPacketSeq = (short) (instruction[1] & 0x0F);
					GlobalConstant.exceptedInstruction = (short) (instruction[2] | 0x80);

					reSendTimes++;

					// reSendTimes is raised before this check, so sends happen at counts 1 to 5
					// and the sixth pass gives up.
					if (reSendTimes > 5) {
						reSendTimes = 0;

						int order = instruction[2];
						// Setting the flag makes the next pass poll again. Because the queue is
						// cleared, that poll finds nothing until new inserts arrive.
						GlobalConstant.responseSuccess = true;
						instruction = null;
						sendTimeOut(order);
						queue.clear();
						continue;
					}

					Utils.setMaxVolume(context);
					cic.sendInstruction(instruction);
					// The wait per send is the packet's reply time from OrderConstant, or a fixed
					// 3000 ms while upgrading. The flag is checked every 10 ms, so a reply ends
					// the wait early.
					long currentTime = System.currentTimeMillis();
					long outTime = OrderConstant.reTransportTime(instruction);
					currentTime += outTime;

					if (GlobalConstant.isUpgrading) {
						currentTime = System.currentTimeMillis() + 3000;
					}

					do {
						Thread.sleep(10);

						if (GlobalConstant.responseSuccess) {
							instruction = null;
							break;
						}

					} while (System.currentTimeMillis() < currentTime);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Reports a refused instruction on the main thread after the caller has returned, so the
	 * listener that DeviceImpl stores after queuing the request is the one told.
	 */
	private static void sendTimeOutLater(final int order) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					sendTimeOut(order);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Maps an instruction code to the listener for its request and reports a timeout to it. Codes
	 * 14 and 18 both go to keyDownListener. An unlisted code goes to instructionListener, and only
	 * when one is set.
	 */
	private static void sendTimeOut(int order) {
		switch (order) {
		case 6:
			DeviceImpl.cardNOListener.isTimeout(true);
			break;
		case 7:
			DeviceImpl.injectSNListener.isTimeout(true);
			break;
		case 8:
			DeviceImpl.snListener.getSnTimeout(true);
			break;
		case 10:
			DeviceImpl.deviceStateListener.isTimeout(true);
			break;
		case 11:
			DeviceImpl.trackDataListener.isTimeout(true);
			break;
		case 12:
			DeviceImpl.resetDeviceListener.isTimeout(true);
			break;
		case 14:
			DeviceImpl.keyDownListener.isTimeout(true);
			break;
		case 15:
			DeviceImpl.keyStateListener.isTimeout(true);
			break;
		case 16:
			DeviceImpl.kvcListener.isTimeout(true);
			break;
		case 17:
			DeviceImpl.clearAllKeysListener.isTimeout(true);
			break;
		case 18:
			DeviceImpl.keyDownListener.isTimeout(true);
			break;
		case 20:
			DeviceImpl.versionListener.getVersionTimeout(true);
			break;
		case 21:
			DeviceImpl.orderAmountListener.isTimeout(true);
			break;
		case 22:
			DeviceImpl.orderIdListener.isTimeout(true);
			break;
		case 23:
			DeviceImpl.operationTimeOutListener.isTimeout(true);
			break;
		case 25:
			DeviceImpl.swiperCardListener.isTimeout(true);
			break;
		case 26:
			DeviceImpl.magHeadListener.isTimeout(true);
			break;
		// -------------------pin track2 mac---------------------------
		case 29:
			DeviceImpl.pListener.isTimeout(true);
			break;
		case 30:
			DeviceImpl.track2Listener.isTimeout(true);
			break;
		case 31:
			DeviceImpl.clearTrack2Listener.isTimeout(true);
			break;
		case 32:
			DeviceImpl.macListener.isTimeout(true);
			break;
		case 34:
			DeviceImpl.writeDataListener.isTimeout(true);
			break;
		case 35:
			DeviceImpl.readDataListener.isTimeout(true);
			break;
		case 36:
			DeviceImpl.masterKeyListener.isTimeout(true);
			break;
		// ------------------POS configs--------------------
		case 37:
			DeviceImpl.posWriteConfigs.isTimeout(true);
			break;
		case 38:
			DeviceImpl.posReadConfigs.isTimeout(true);
			break;
		case 45:
			DeviceImpl.resetMacMode1Listener.isTimeout(true);
			break;
		case 46:
			DeviceImpl.calcMode1CalcListener.isTimeout(true);
			break;
		// ------------------setPinPad configs
		case 120:
			DeviceImpl.setPinLenListener.isTimeout(true);
			break;
		case 121:
			DeviceImpl.getPinLenListener.isTimeout(true);
			break;
		// ------------------activate device
		case 123:
			DeviceImpl.activeStateListener.isTimeout(true);
			break;
		case 126:
			DeviceImpl.upgradeListener.isTimeout(true);
			break;
		default:
			if(null != DeviceImpl.instructionListener)
				DeviceImpl.instructionListener.isTimeout(true);
			break;
		}
	}

}
