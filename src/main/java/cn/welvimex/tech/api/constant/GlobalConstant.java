/*
 * Holds fixed audio settings, mono 16-bit PCM at two sample rates, plus static flags and counters
 * that threads share as connection, upgrade and MAC state.
 */
package cn.welvimex.tech.api.constant;

import android.media.AudioFormat;

public final class GlobalConstant {
	/**
	 * 采样频率
	 */
	public static final int S_FREQUENCY = 22050;
	public static final int R_FREQUENCY = 44100;
	/**
	 * 音频编码：PCM_16
	 */
	public final static int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * 单声道
	 */
	public final static int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	/**
	 * 耳机插入状态
	 */
	public static final String HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";

	public static final int HEADSET_CONNECTED_KEEP = 2;
	
	/**
	 * Volatile makes each write visible to other threads at once, but check-then-set sequences on
	 * these flags are not atomic.
	 */
	public static volatile boolean isConnected = false;
	
	public static volatile boolean responseSuccess = false;

	public static volatile boolean isInkernel = false;
	
	public static volatile boolean hasHeadSet = false;

	/**
	 * Not volatile, so a write on one thread is not guaranteed visible on another.
	 */
	public static boolean checkCustomerPassed = false;
	
	public static volatile boolean loadUpgrade = false;
	
	public static volatile boolean isUpgrading = false;
	
	public static volatile short exceptedInstruction;
	
	public static volatile short currentPacketSeq;
	
	public static volatile boolean calcMaCompeleteed = false;

	public static volatile boolean calcMacRESP = false;
}
