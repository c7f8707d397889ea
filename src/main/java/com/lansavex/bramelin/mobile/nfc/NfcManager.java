/*
 * Wraps the device NFC adapter for one activity. The constructor finds the adapter, builds a
 * PendingIntent that reopens the same activity on top, asks the user to turn NFC on when it is
 * off, and registers an NDEF push message. The owner must forward onResume and onPause so that
 * foreground dispatch with the static filters starts and stops with the activity.
 * procBankNFCIntent then reads a bank card from the delivered tag over IsoDep and passes the
 * result to a listener; it proceeds only while the cached status reads as on.
 */
package com.lansavex.bramelin.mobile.nfc;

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
import android.provider.Settings;
import android.util.Log;

import com.lansavex.bramelin.mobile.utils.MeTools;

import java.io.IOException;

/**
 * NFC管理
 *
 */
@SuppressLint("NewApi")
public final class NfcManager {

	/**
	 * Foreground dispatch filters: TECH_DISCOVERED and NDEF_DISCOVERED with a wildcard MIME type,
	 * plus TAG_DISCOVERED.
	 */
	private static IntentFilter[] TAGFILTERS;

	/**
	 * Each inner array holds one technology, so a tag supporting any one of the five listed types
	 * matches.
	 */
	private static String[][] TECHLISTS;

	static {

		// The MIME-typed IntentFilter constructor declares a checked exception, so it is rethrown
		// as unchecked from the static block.
		try {
			TECHLISTS = new String[][] {
					new String[] { IsoDep.class.getName() },
					new String[] { NfcF.class.getName() },
					new String[] { Ndef.class.getName() },
					new String[] { MifareClassic.class.getName() },
					new String[] { NfcA.class.getName() } };

			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED,
					"*/*");

			@SuppressWarnings("unused")
			IntentFilter tech = new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED);
			IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
			TAGFILTERS = new IntentFilter[] {
					new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*"),
					ndef, tag, };

		} catch (Exception e) {
			throw new RuntimeException("fail", e);
		}
	}

	/**
	 * on off status
	 */
	private int status;

	private final Activity activity;
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;

	/**
	 * On SDK versions below 10 nothing is set up and nfcAdapter stays null, so every later call
	 * becomes a no-op or reports NFC as unavailable.
	 */
	public NfcManager(Activity activity) {
		this.activity = activity;

		if (Build.VERSION.SDK_INT >= 10) {
			try {
				nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
			} catch (Exception ne) {
				nfcAdapter = null;
				ne.printStackTrace();
			}
			if (nfcAdapter == null) {
				MeTools.showToast(activity, "手机不支持NFC功能");
			} else {
				System.out.println("***********************************我不空");
				// SINGLE_TOP lets a tag discovered while the activity is in front come back to the
				// running instance instead of starting a new one.
				this.pendingIntent = PendingIntent.getActivity(activity, 0,
						new Intent(activity, activity.getClass())
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				if (nfcAdapter.isEnabled() == false) {
					Log.d(getClass().getName(), "手机NFC功能没有打开！");
					enableDialog(activity);
				} else {
					setupBeam(true);
					// Status is cached only when NFC is already on. If the user turns it on from
					// the prompt, status stays 0 until updateStatus is called, and
					// procBankNFCIntent refuses cards until then.
					this.status = getStatus();
				}

			}

		}

	}

	/**
	 * The "yes" button opens the wireless settings screen; neither button changes status.
	 */
	private void enableDialog(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提醒");
		builder.setMessage("手机NFC开关未打开，是否现在去打开？");
		builder.setNeutralButton("否",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							android.content.DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("是",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(
							android.content.DialogInterface dialog, int which) {
						context.startActivity(new Intent(
								Settings.ACTION_WIRELESS_SETTINGS));
						dialog.dismiss();
					}

				});
		builder.create().show();
	}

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

	public void onResume() {
		try {
			setupOldFashionBeam(true);
			if (nfcAdapter != null) {
				nfcAdapter.enableForegroundDispatch(activity, pendingIntent,
						TAGFILTERS, TECHLISTS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return true if the NFC on/off status changed since the last check
	 */
	public boolean updateStatus() {
		final int status = getStatus();
		boolean ret = false;
		if (status != this.status) {
			this.status = status;
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns -1 without an adapter, 1 when enabled and 0 when disabled.
	 */
	private int getStatus() {
		return nfcAdapter == null ? -1 : ((nfcAdapter.isEnabled()) ? 1 : 0);
	}

	/**
	 * On SDK 14 and up, registers the push message once. setupOldFashionBeam covers versions 10 to
	 * 13, so only one mechanism applies on a given device.
	 */
	@SuppressLint("NewApi")
	private void setupBeam(boolean enable) {

		int sdkVersion = Build.VERSION.SDK_INT;
		if ((nfcAdapter != null) && (sdkVersion >= 14) && (enable)) {
			nfcAdapter.setNdefPushMessage(createNdefMessage(), activity);
		}
	}

	private void setupOldFashionBeam(boolean enable) {

		int sdkVersion = Build.VERSION.SDK_INT;
		if ((nfcAdapter != null) && (sdkVersion >= 10) && (sdkVersion < 14)) {
			if (enable)
				nfcAdapter.enableForegroundNdefPush(activity,
						createNdefMessage());
			else
				nfcAdapter.disableForegroundNdefPush(activity);
		}
	}

	NdefMessage createNdefMessage() {

		String Nuri = "3play.google.com/store/apps/details?id=com.sinpo.xnfc";
		byte[] data = Nuri.getBytes();
		// Overwrites the first character of the string with the numeric prefix byte that an NDEF
		// URI record payload starts with.
		data[0] = 3;
		NdefRecord rec = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
				NdefRecord.RTD_URI, null, data);
		return new NdefMessage(new NdefRecord[] { rec });
	}


	@SuppressLint("NewApi")
	public void procBankNFCIntent(Intent NFCIntent,
                                  HandByDataListerner mNFCListener) throws IOException {

		// Relies on the cached status, not the live adapter state.
		if (status == 1) {
			final Tag tagFromIntent = NFCIntent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			IsoDep mIso = null;
			try {
				mIso = IsoDep.get(tagFromIntent);
				System.out.println("开始连接");
				// Any card command that takes longer than 2000 ms fails with an exception, which
				// reaches the listener as an error.
				mIso.setTimeout(2000);
				mIso.connect();

				if (mNFCListener != null) {
					BankCard.BankCardInfo bankCardInfo = BankCard
							.readBankCardInfo(mIso, mNFCListener);
					if (bankCardInfo == null
							|| bankCardInfo.id == null) {
						Log.e("bankCardInfo:", "获取失败");
					} else {
						Log.d("bankCardInfo:", "获取成功");
					}

					// The listener receives the result even when it is null or has no id; those
					// cases are only logged here.
					mNFCListener.onReciveBankDataOffline(bankCardInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (mNFCListener != null) {
					mNFCListener.onError("不是银行NFC卡");
				}
			} finally {
				// Closes the IsoDep connection on success or failure, so it does not stay open
				// after the read.
				if (mIso != null) {
					try {
						mIso.close();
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
