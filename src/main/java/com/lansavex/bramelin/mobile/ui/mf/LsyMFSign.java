/*
 * Collects a customer's handwritten signature for a card payment made on an MF card reader, then
 * uploads it as an ISO 8583 signature message. The sign_sure button runs btnClick, which checks
 * the canvas, the network and the Bluetooth link. It then starts a worker thread that turns the
 * canvas into a JBIG image (takeScreenShot) and sends it (buildData). buildData reports only by
 * posting SIGN_SUCCESS or SIGN_FAILED to handler, which acts on the UI thread. generateMacWithPos,
 * the InteractWithPos method this activity hands to the encoder, blocks that worker thread until
 * the device's MAC callback answers.
 */
package com.lansavex.bramelin.mobile.ui.mf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.jni.JbigTools;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.lansavex.bramelin.mobile.client.business.LsyBusinessIshuaAPISignPicImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.UILeShouYin;
import com.lansavex.bramelin.mobile.ui.UILsySuccess;
import com.lansavex.bramelin.mobile.utils.BitmapConvertor;
import com.lansavex.bramelin.mobile.utils.Compressor;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.PicTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.AlwaysMarqueeTextView;
import com.lansavex.bramelin.mobile.widget.ElecSign;
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.CloseDeviceListener;

import java.io.UnsupportedEncodingException;

/**
 * 电子签名界面（MF 设备）
 */
public class LsyMFSign extends Activity implements View.OnClickListener, InteractWithPos {

	private ElecSign elecSign = null;
	private String fileDir;
	private String srcmapPath;
	private String jbgPath ;
	private String monochromeMapPath;
	/**
	 * JBIG bytes of the signature, written by takeScreenShot and read by buildData, both on the
	 * same worker thread.
	 */
	private byte[] signPic;
	/**
	 * Message codes for handler. SIGN_FAILED is -1 as an int, and its msg.obj carries the error
	 * code shown in the toast.
	 */
	private static final int SIGN_SUCCESS = 0x01;
	private static final int SIGN_FAILED = 0xFFFFFFFF;
	/**
	 * mac is what generateMacWithPos returns. oldMac and macFailed are written by the device's MAC
	 * callback and polled by the waiting thread, hence volatile.
	 */
	private String mac = null;
	private volatile String oldMac = null;
	private volatile boolean macFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.me_elec_sign_layout);
		initViews();

	}

	protected void initViews() {
		// The trailing slash lets the file names below be appended directly.
		fileDir = getApplicationContext().getFilesDir().toString() + "/";

		// criete the path for sign picture
		srcmapPath = fileDir + "sign" + ".bmp";
		// The three files form a pipeline: the canvas BMP goes to srcmapPath, its monochrome
		// version to monochromeMapPath, and the JBIG compression to jbgPath. Each signing
		// overwrites them.
		jbgPath = fileDir + "test" + ".jbg";
		monochromeMapPath = fileDir + "signature" + ".bmp";

		TextView aamount =  findViewById(R.id.amount);
		aamount.setText(AppContext.lsyAmountForShow);
		AlwaysMarqueeTextView amt_orignal_txt=(AlwaysMarqueeTextView)findViewById(R.id.customer_name_090);
		amt_orignal_txt.setText(R.string.app_name);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		elecSign = findViewById(R.id.es_canvas_02);
		// Falls back to a fixed code when none was set, so the watermark can still be built.
		if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
			AppContext.uniqueSrc = "2497018884871104";
		}
		// 水印：唯一码前后 4 字节异或
		byte[] uniqueSrc = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
		// string2Bcd packs two digits per byte, so copying four bytes from offset 4 needs a code
		// of at least 16 digits. The 4-byte XOR becomes 8 hex characters, e.g. 12 34 56 78 with 00
		// 00 00 01 gives 12345679.
		byte[] first = new byte[4];
		byte[] second = new byte[4];
		System.arraycopy(uniqueSrc, 0, first, 0, 4);
		System.arraycopy(uniqueSrc, 4, second, 0, 4);
		byte third[] = ISO8583Utile.getXorbyte(first, second, 4);
		String uniqueCode = ISO8583Utile.bytesToHexString(third);
		// btnClick later refuses a signature whose strokes do not pass this watermark
		// (isViaWaterMask).
		elecSign.setWaterMarkText(uniqueCode);
	}


	private void showResultDialog(final String tips) {
		MeTools.closeDialog();
		elecSign.setEnabled(true);
		new SignDialog.Builder(LsyMFSign.this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LsyMFSign.this, UILeShouYin.class);
				intent.putExtra("url", AppContext.lsy_url);
				startActivity(intent);
				finish();
			}
		}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(LsyMFSign.this, UILeShouYin.class);
				intent.putExtra("url", AppContext.lsy_url);
				startActivity(intent);
				finish();
			}
		}).create().show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				AppContext.mfapi.MfcloseDevice( new CloseDeviceListener() {

					@Override
					public void onError(int arg0, String arg1) {

						MeA.i("+++++++++++++++++onError");
					}
					@Override
					public void closeSucc() {
						MeA.i("+++++++++++++++++closeSucc");
					}
					});
			}
		}).start();
	}

	/**
	 * Asks the user to confirm abandoning the signature. OK returns to UILeShouYin and closes this
	 * screen; the other button only dismisses, so signing can continue.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.me_dialog_content, null);
		TextView contentTv = (TextView) view.findViewById(R.id.dialog_content_tv);
		contentTv.setText(R.string.reversale_tips);
		new AlertDialog.Builder(LsyMFSign.this).setCustomTitle(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(LsyMFSign.this,UILeShouYin.class));
				finish();
			}
		}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed and routed to the confirmation dialog instead of closing the activity.
	    // Other keys keep their default handling.
	    boolean handle = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			showCancelDialog();
	      handle = true;
	    } else {
	      handle = super.onKeyDown(keyCode, event);
	    }

	    return handle;
	  }
	
	private void btnClick() {
		// Checks run in order: something is drawn, the strokes pass the watermark, the network is
		// up, the MF device is linked. The first failing check shows a toast and stops.
		if (!elecSign.isSigned()) {
			MeTools.showToast(this, getString(R.string.sign_tips));
		} else if (!elecSign.isViaWaterMask()) {
			MeTools.showToast(this, getString(R.string.resign_tips));
		} else if (MeTools.isNetAvail(this)) {
			if (MeTools.checkBtLink(MeDevizeType.MF)) {
				// This uncancelable progress dialog stays until handler or onPause closes it.
				MeTools.showDialogUnCancelable(this);
				// 截屏，并保存图片
				new Thread() {
					public void run() {
				      // The work runs off the UI thread because generateMacWithPos sleeps while
				      // waiting and the upload is a network call. Any exception escaping the image
				      // steps is reported as E6.
				      try{
							takeScreenShot();
						}catch(Exception e){
							UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
						}
					}
				}.start();
			} else {
				MeTools.showToast(this, getString(R.string.conn_bt_divice_tips));
			}
		} else {
			MeTools.toastNoNetWork(LsyMFSign.this);
		}
	}

	/*
	 * 截屏
	 */
	public void takeScreenShot() throws Exception {

		// 截屏
		Bitmap bm = elecSign.getViewBitmap(true);
		// The canvas is thresholded to black and white, turned into a pixel byte matrix and
		// written as a BMP. bm1 is recycled once its bytes are extracted.
		Bitmap bm1 = PicTools.convertToBlackWhite(bm);
		byte[][] bmpData = Compressor.img2Byte(bm1);
		bm1.recycle();
		Compressor.writeBytesToBmp(bmpData,srcmapPath);
		// Reads the BMP back from disk. A null decode, a failed monochrome conversion or a nonzero
		// JBIG status all fall through to the E6 failure below.
		Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
		if(inputBitmap != null){
			// convert to a monochrome bitmap, then compress to JBIG
			BitmapConvertor myBitmapConvertor = new BitmapConvertor();
			boolean flag = myBitmapConvertor.convertBitmap(inputBitmap,monochromeMapPath);
			if(flag){
				int status = JbigTools.bmp2jbg(monochromeMapPath,jbgPath);
				if(status ==0){
					// buildData runs on this same worker thread, and the return skips the failure
					// message.
					signPic = MeTools.readFileSdcard(jbgPath);

					buildData();
					return;
				}
			}
		}
		UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
	}
	 private void buildData() {
	        try {
	            ExtendPayBean msgBean = new ExtendPayBean();
	            UnionPayBean unionPayBean = new UnionPayBean();
	            // A SIGNATURE transaction that points back to the earlier payment by card number,
	            // amount, reference, batch and trace numbers, and terminal and merchant codes.
	            msgBean.setTransType(TransType.SIGNATURE);//电签交易
	            unionPayBean.setPan(AppContext.debitCardNoField2);//卡号
	            unionPayBean.setAmount(AppContext.amount);
	            unionPayBean.setRetrievalReferenceNumber(AppContext.externalId);
	            unionPayBean.setBatchNo(AppContext.batchNo);
	            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
	            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());//终端号
	            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());//商户号
	            // IC card payments also carry field 55 data, passed in the intent under
	            // field55ForSign.
	            if("IC_CARD".equals(AppContext.cardType)){
	            	unionPayBean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
	            }
	            String signPicstr = ISO8583Utile.bytesToHexString(signPic);
	            MeA.i("debug-sign size:" + signPicstr.length());
	            // Hex doubles the byte count, so this limit allows JBIG data of up to 1500 bytes.
	            // A 1600-byte image gives L=3200 and nothing is sent.
	            if(signPicstr.length() > 3000){
	            	UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L="+signPicstr.length());
	            	return;
	            }
	            unionPayBean.setSwitchingData(signPicstr);
	            unionPayBean.setMsgTypeCode("22");//签名图片上传
	            //message8583组包
	            msgBean.setUnionPayBean(unionPayBean);
	            // Passes this activity as the InteractWithPos, which gives the encoder
	            // generateMacWithPos; that call can block this thread for about 20 s.
	            byte[] msg8583 = PosMessageEncoder.encoding(msgBean, this);
	                
	            RequestSignPicBean request = new RequestSignPicBean();
	            request.field5 = AppContext.getDevUniqueID();
	            request.setData(msg8583, String.valueOf(AppContext.timeTrace), AppContext.lsyAmountForShow,"B02");
	            MeA.i("current-purchase-time:"+AppContext.timeTrace);
	            LsyBusinessIshuaAPISignPicImpl signPicImpl = new LsyBusinessIshuaAPISignPicImpl();
	            ResponseSignPicBean response = signPicImpl.send(request);
	            MeA.i("debug- send" + response.responseCode);
	            // Success needs 00 at both levels: first the service's responseCode, then the code
	            // inside the decoded 8583 reply. Other 8583 codes become E32#code, service code 10
	            // an operator timeout with E049, and other service codes E33#code.
	            if ("00".equals(response.responseCode)) {
	                //msg8583 解包
	                UnionPayBean unionPayBeanResponse = PosMessageDecoder.decoding(response.msg8583, this);
	                MeA.i("debug- send2" + unionPayBeanResponse.responseCode);
	                if ("00".equals(unionPayBeanResponse.getResponseCode())) {
	                    UIHelper.sendMsgToHandler(handler,SIGN_SUCCESS);
	                } else {
	                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E32#" + unionPayBeanResponse.getResponseCode());
	                }
	            } else if ("10".equals(response.responseCode)) {
	                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_operator_timeout, "E049"));
	            } else {
	                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E33#" + response.responseCode);
	            }
	        } catch (MacCheckException e) {
	            // errorType 1 selects the 8583 MAC error text; any other value selects the phone
	            // MAC text.
	            if (1 == e.errorType) {
	                UIHelper.sendMsgToHandler(handler,SIGN_FAILED, getString(R.string.error_msg_8583_mac));
	            } else {
	                UIHelper.sendMsgToHandler(handler,SIGN_FAILED, getString(R.string.error_phone_mac));
	            }

	        } catch (TimeOutException e) {
	        	UIHelper.sendMsgToHandler(handler,SIGN_FAILED, getString(R.string.error_net));
	        } catch(Exception e){
	             // Any other failure, including a failed encoding or decoding, is reported as E48.
	             UIHelper.sendMsgToHandler(handler,SIGN_FAILED, "E48");
	        }
	    }

	/**
	 * Created on the UI thread along with the activity, so the worker's messages are handled
	 * there. Both outcomes close the progress dialog and open UILsySuccess. A failure also toasts
	 * the code from msg.obj, e.g. E6.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MeTools.closeDialog();
			switch (msg.what) {
				case SIGN_SUCCESS: {
					Intent intent=new Intent(LsyMFSign.this, UILsySuccess.class);
					startActivity(intent);
					finish();

					break;
				}
				case SIGN_FAILED: {
						MeTools.showToast(LsyMFSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
						Intent intent=new Intent(LsyMFSign.this, UILsySuccess.class);
						startActivity(intent);
						finish();

						break;
				}
				default:
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// clear wipes the canvas so the customer can sign again; sign_sure starts submission.
		switch (v.getId()) {
		case R.id.clear: {
			elecSign.clearCanvas();
			break;
		}
		case R.id.sign_sure: {
			btnClick();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public String generateMacWithPos(final String macXORSource) {

		// Reset before each request so a MAC or failure left by an earlier call is not taken for
		// this one's.
		oldMac = null;
		mac = null;
		macFailed = false;
		// Appends eight zero bytes: 16 zero hex characters, converted two characters per byte.
		AppContext.mfapi.MfcalculateMac(MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {
			@Override
			public void onError(int arg0, String arg1) {
				// Reported once, by buildData, when the null MAC fails the encoding.
				macFailed = true;
			}
			@Override
			public void onCalcMacSucc(byte[] mac) {
				// If the bytes cannot be decoded, oldMac stays null and the wait below ends by
				// timeout.
				try {
					// picked up by the polling loop below
					oldMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {

				}
			}
		});

		// wait for the device callback to deliver a new MAC
		int loopTime = 0;
		// Polls every 200 ms for up to 101 rounds, about 20 s. Interrupts do not count as rounds.
		// On timeout this returns null. It blocks the caller, so it must never run on the UI
		// thread.
		do {
			try {
				Thread.sleep(200);
				if (macFailed) {
					return null;
				}
				if(oldMac != null) {
					// Only a non-null result ends the loop early; it is copied to mac and
					// returned.
					mac = oldMac;
					break;
				} else {
					loopTime ++;
					continue;
				}
			} catch (InterruptedException e) {
				continue;
			}
		} while(loopTime <= 100);

		// null when the loop ran out, since mac was cleared at the start.
		return mac;
	}


	@Override
	protected void onPause() {
		// Closes the progress dialog when the screen leaves the foreground; the worker thread is
		// not stopped.
		MeTools.closeDialog();
		super.onPause();
	}

	@Override
	public void finish() {
		System.gc();
		// Drops the handler reference as the activity finishes. System.gc only requests a
		// collection.
		handler = null;
		super.finish();
	}


}
