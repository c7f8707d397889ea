/*
 * Wraps the device NFC adapter for one activity. The constructor looks up the adapter, builds a
 * PendingIntent that relaunches the same activity as single-top, and either asks the user to turn
 * NFC on or registers a Beam message and records the enabled status. The host activity calls
 * onResume and onPause so foreground dispatch, filtered by TAGFILTERS and TECHLISTS, is active
 * only while it is in front. Tags delivered to the activity are handed to procBankNFCIntent, which
 * reads a bank card over IsoDep and reports to a HandByDataListerner.
 */
package com.bramelin.mobile.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.util.Log;

import com.bramelin.mobile.utils.Tools;
import com.lansavex.bramelin.mobile.nfc.BankCard;
import com.lansavex.bramelin.mobile.nfc.HandByDataListerner;

import java.io.IOException;

@SuppressLint("NewApi")
public final class NfcManager {
	/**
	 * Each inner array names one technology, so a tag offering any of the five is dispatched to
	 * the activity.
	 */
	private static String[][] TECHLISTS;
	private static IntentFilter[] TAGFILTERS;

	private final Activity activity;
	private NfcAdapter nfcAdapter;
	/**
	 * -1 means no adapter, 0 disabled, 1 enabled; procBankNFCIntent reads cards only at 1.
	 */
	private int status;
	private PendingIntent pendingIntent;

	static {
		try {
			TECHLISTS = new String[][] { 
					{ IsoDep.class.getName() },
					{ NfcF.class.getName() }, 
					{ Ndef.class.getName() },
					{ MifareClassic.class.getName() }, 
					{ NfcA.class.getName() } };

			final IntentFilter ndef = new IntentFilter(
					NfcAdapter.ACTION_NDEF_DISCOVERED, "*/*");
			IntentFilter td = new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED);
			final IntentFilter tag = new IntentFilter(
					NfcAdapter.ACTION_TAG_DISCOVERED);

			TAGFILTERS = new IntentFilter[] {
					new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*"),
					ndef, tag };

		} catch (Exception e) {
			throw new RuntimeException("fail", e);
		}
	}

	/**
	 * get the device's nfc adapter.
	 */
	public NfcManager(final Activity activity) {
		this.activity = activity;
		
		// Below API 10 nothing is set up, so the adapter stays null and every later call skips it.
		if (Build.VERSION.SDK_INT >= 10) {
			try {

				this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
			} catch (Exception e) {

				nfcAdapter = null;
				e.printStackTrace();
			}
			// On a device without NFC the constructor stops here, leaving pendingIntent null and
			// status 0.
			if (nfcAdapter == null) {
				Tools.showToast(activity, "手机不支持NFC功能");
				return;
			}
			 System.out.println("***********************************我不空");
			// FLAG_ACTIVITY_SINGLE_TOP makes a scanned tag go to the running activity instance
			// instead of starting a new one.
			pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(
					activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			if (!nfcAdapter.isEnabled()) {
				Log.d(getClass().getName(), "手机NFC功能没有打开！");
				// When NFC starts disabled, status stays 0 until updateStatus sees the adapter
				// turned on.
				enableDialog(activity);
			} else {
				setupBeam(true);
				status = getStatus();
			}
		}

	}

	private void enableDialog(Context context) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle("提醒");
		ab.setMessage("手机NFC开关未打开，是否现在去打开？");
		ab.setNeutralButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ab.setNegativeButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "是" opens the system wireless settings page, where the user can switch NFC on.
				context.startActivity(new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				dialog.dismiss();
			}
		});
		ab.create().show();
	}

	/**
	 * called in activity.onPause()
	 */
	public void onPause() {
		try {
			setupOldFashionBeam(false);
			if (nfcAdapter != null) {
				nfcAdapter.disableForegroundDispatch(activity);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * called in activity.onResume()
	 */
	public void onResume() {
		try {
			setupOldFashionBeam(true);
			if (nfcAdapter != null) {
				// Tags matching TAGFILTERS or TECHLISTS are delivered to pendingIntent while this
				// activity is in the foreground.
				nfcAdapter.enableForegroundDispatch(activity, pendingIntent,
						TAGFILTERS, TECHLISTS);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * check if the nfc is enabled.
	 * 
	 * @return true if changed
	 */
	public boolean updateStatus() {
		// Example: NFC switched on in settings after start-up gives stored 0 versus current 1, so
		// this returns true and stores 1.
		final int sta = getStatus();
		final boolean changed = sta != status;
		if (changed) {
			status = sta;
		}
		return changed;
	}

	private int getStatus() {
		return (nfcAdapter == null) ? -1 : (nfcAdapter.isEnabled()) ? 1 : 0;
	}

	@SuppressLint("NewApi")
	private void setupBeam(boolean enable) {
		// only works on API 14 and above

		final int api = Build.VERSION.SDK_INT;
		// Passing false does nothing here; the pushed message is not cleared.
		if ((nfcAdapter != null) && (api >= 14)) {
			if (enable) {
				nfcAdapter.setNdefPushMessage(createNdefMessage(), activity);
			}
		}
	}

	private void setupOldFashionBeam(boolean enable) {
		// only works on API 10 to 13

		final int api = Build.VERSION.SDK_INT;
		// Covers only API 10 to 13, so on newer versions onResume and onPause change dispatch
		// alone.
		if ((nfcAdapter != null) && (api >= 10) && (api < 14)) {
			if (enable) {
				nfcAdapter.enableForegroundNdefPush(activity,
						createNdefMessage());
			} else {
				nfcAdapter.disableForegroundNdefPush(activity);
			}
		}
	}

	NdefMessage createNdefMessage() {
		String uri = "3play.google.com/store/apps/details?id=com.sinpo.xnfc";
		byte[] data = uri.getBytes();
		// URI 前缀标识
		data[0] = 3;
		NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
				NdefRecord.RTD_URI, null, data);
		return new NdefMessage(new NdefRecord[] { record });
	}

	
	
	/**
	 * 处理银行卡NFC
	 * 
	 * @param intent
	 * @param mNFCListener
	 * @throws IOException 
	 */
	public void procBankNFCIntent(Intent intent,
			HandByDataListerner mNFCListener) throws IOException {
		// Cards are read only while status is 1.
		if (status == 1) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);      
	        IsoDep na=null;
	        try {
	        	na = IsoDep.get(tag);  
	        	  System.out.println("开始连接");
	                // The 2000 ms timeout applies to each exchange with the card; connect must
	                // succeed before BankCard can send commands.
	                na.setTimeout(2000);
	                na.connect();
	            if (mNFCListener != null) {
	                BankCard.BankCardInfo bankCardInfo =
	                        BankCard.readBankCardInfo(na, mNFCListener);
	                if(bankCardInfo != null &&  bankCardInfo.id != null){
	                	Log.d("bankCardInfo:","获取成功");
	                }else{
	                	Log.e("bankCardInfo:","获取失败");
	                }
	                // The listener gets the result even when it is null or lacks an id; the two
	                // log lines are the only difference.
	                mNFCListener.onReciveBankDataOffline(bankCardInfo);
	            	
	            } 
			} catch (Exception e) {
				e.printStackTrace();
				if (mNFCListener != null) {
					mNFCListener.onError("不是银行NFC卡");
				}
			} finally {
				// The connection is closed on every path once IsoDep.get returned an object.
				if (na != null) {
					try {
						na.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} 
		} else {
			if (mNFCListener != null) {
				mNFCListener.onError("NFC不可用");
			}
		}
	}
	
	
	
}
