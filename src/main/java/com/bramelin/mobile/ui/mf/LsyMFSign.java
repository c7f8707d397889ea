/*
 * Collects a handwritten signature for a card payment, turns it into a compressed JBIG image and
 * sends it over the network inside an ISO 8583 signature message. The user draws on an ElecSignNew
 * canvas stamped with a watermark derived from AppContext.uniqueSrc. Confirming runs a series of
 * checks, then a worker thread renders, converts and encodes the image and sends the request.
 * While the message is encoded, this activity acts as InteractWithPos and gets MACs from the MF
 * card reader by polling for its asynchronous callback. Outcomes return to the UI thread as
 * SIGN_SUCCESS or SIGN_FAILED messages on handler, which close the wait dialog and move on to the
 * result screen.
 */
package com.bramelin.mobile.ui.mf;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.bramelin.mobile.client.business.LsyBusinessIshuaAPISignPicImpl;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.iso8583.ExtendPayBean;
import com.bramelin.mobile.iso8583.InteractWithPos;
import com.bramelin.mobile.iso8583.PosMessageDecoder;
import com.bramelin.mobile.iso8583.PosMessageEncoder;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.bramelin.mobile.iso8583.utils.TransType;
import com.bramelin.mobile.jni.JbigTools;
import com.bramelin.mobile.ui.UILeShouYin;
import com.bramelin.mobile.ui.UILsySuccess;
import com.bramelin.mobile.utils.BitmapConvertor;
import com.bramelin.mobile.utils.Compressor;
import com.bramelin.mobile.utils.PicTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ElecSignNew;
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.CloseDeviceListener;

import java.io.UnsupportedEncodingException;

/**
 * Activity for the signature screen; buildData passes it to PosMessageEncoder as the
 * InteractWithPos instance.
 */
public class LsyMFSign extends Activity implements View.OnClickListener, InteractWithPos {
    private ElecSignNew elecSign;

    /**
     * Set in initViews under the app's private files directory; each signing overwrites the same
     * three files: sign.bmp holds the raw binary image, signature.bmp the monochrome conversion
     * and test.jbg the JBIG output.
     */
    private String fileDir;
    private String srcmapPath;
    private String jbgPath;
    private String monochromeMapPath;

    /**
     * JBIG bytes read back from jbgPath in takeScreenShot and hex-encoded into the request by
     * buildData.
     */
    private byte[] signPic;

    /**
     * mac is what generateMacWithPos returns; oldMac and macFailed are written by the
     * CalcMacListener callbacks and read by its polling loop, and being volatile, the loop sees
     * those writes even if the callbacks run on another thread.
     */
    private String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    /**
     * Message codes for handler; a failure message carries an error code string in msg.obj.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;

    /**
     * Created during field setup on the main thread, so worker threads report back here through
     * UIHelper.sendMsgToHandler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closes the wait dialog shown by btnClick before either outcome is handled.
            Tools.closeDialog();
            switch (msg.what) {
                // 签名发送
                case SIGN_SUCCESS:
                    // 成功，跳转到成功界面
                    Intent intent = new Intent(LsyMFSign.this,
                            UILsySuccess.class);
                    startActivity(intent);
                    finish();
                    break;
                // Shows a toast built from the error code, for example "E6" for an image failure
                // or "E32#" plus the host code, and then opens the same UILsySuccess screen as the
                // success path.
                case SIGN_FAILED:
                    // 失败
                    Tools.showToast(LsyMFSign.this,
                            getString(R.string.sign_failed, String.valueOf(msg.obj)));
                    Intent tent1 = new Intent(LsyMFSign.this,
                            UILsySuccess.class);
                    startActivity(tent1);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign);
        initViews();
    }

    /**
     * 初始化布局
     */
    protected void initViews() {
        // The trailing slash lets the file names below be appended directly.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        TextView amount = (TextView) findViewById(R.id.amount);
        amount.setText(AppContext.lsyAmountForShow);

        TextView customer_name_090 = (TextView) findViewById(R.id.customer_name_090);
        customer_name_090.setText(AppContext.getCustomerName());

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);

        // Falls back to a fixed 16-digit source when none is set, so the watermark below always
        // has input to work from.
        if (TextUtils.isEmpty(AppContext.uniqueSrc))
            AppContext.uniqueSrc = "2497018884871104";

        TextView tvLeft = (TextView) findViewById(R.id.tv_header_left_btn);
        tvLeft.setVisibility(View.VISIBLE);
        tvLeft.setOnClickListener(this);

        ((TextView) findViewById(R.id.tv_header_title))
                .setText("\u7535\u5b50\u7b7e\u540d");
        // Both buttons start in their gray form; the touch listener swaps in the active ones once
        // the user drags, and the clear action swaps them back.
        findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.clear).setVisibility(View.GONE);
        findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.sign_sure).setVisibility(View.GONE);

        elecSign.setOnTouchListener(new MyOnTouchListener());

        // 前四位和后四位按位异或，作为水印。
        byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
        // The copies need at least 8 BCD bytes, otherwise arraycopy throws; if string2Bcd packs
        // two digits per byte, a 16-digit source gives exactly 8.
        byte[] header = new byte[4];
        byte[] footer = new byte[4];
        System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
        System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
        // The 4-byte result is turned into a hex string; for example, a header byte 0x12 and a
        // footer byte 0x34 XOR to 0x26, written as "26".
        String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile
                .getXorbyte(header, footer, 4));

        elecSign.setWaterMarkText(uniqueCode);
    }

    /**
     * Only ACTION_MOVE enables the buttons, so a tap without dragging leaves them gray. Returning
     * false leaves the event unconsumed, so ElecSignNew still receives it and draws the stroke.
     */
    private class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // 手指移动时启用清除和确认按钮
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                findViewById(R.id.clear_gray).setVisibility(View.GONE);
                findViewById(R.id.clear).setVisibility(View.VISIBLE);

                findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
                findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
            }

            return false;
        }
    };
    
    /**
     * Closes the wait dialog, re-enables the canvas and offers two buttons that both open
     * UILeShouYin with AppContext.lsy_url. At the same time the card reader is closed on a
     * separate thread, and its result is only logged.
     */
    private void showResultDialog(String content) {
        Tools.closeDialog();
		elecSign.setEnabled(true);
		
		new SignDialog.Builder(LsyMFSign.this)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(LsyMFSign.this,
										UILeShouYin.class);
								intent.putExtra(
										"url",
										AppContext.lsy_url);
								startActivity(intent);
								LsyMFSign.this.finish();
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(LsyMFSign.this,
										UILeShouYin.class);
								intent.putExtra(
										"url",
										AppContext.lsy_url);
								startActivity(intent);
								LsyMFSign.this.finish();
							}
						}).create().show();
		
		new Thread(new Runnable() {       
		     public void run() {
		    	 
		    	 CloseDeviceListener deviceListener = new CloseDeviceListener() {
						@Override
						public void closeSucc() {
							LefuLogger.info("+++++++++++++++++closeSucc");
						}
		    		 
						@Override
						public void onError(int errorCode, String errorMessage) {
							LefuLogger.info("+++++++++++++++++onError");
						}
		    	 };
		    	 
		    	 AppContext.mfapi.MfcloseDevice(deviceListener);       
		     }
		}).start();		             
	}
    
    /**
     * Asks before leaving the signature screen, and is reached from both the back key and the
     * header left button. OK opens UILeShouYin without the url extra and finishes; the other
     * button only dismisses, so signing can go on.
     */
    private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogContent = inflater.inflate(R.layout.dialog_content, null);
		TextView tvDialogContent = (TextView) dialogContent
				.findViewById(R.id.dialog_content_tv);
		tvDialogContent.setText(R.string.reversale_tips);

		new AlertDialog.Builder(LsyMFSign.this)
				.setCustomTitle(dialogContent)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(LsyMFSign.this, UILeShouYin.class));
								finish();
							}
						})
				.setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

    /**
     * Checks run in order and stop at the first failure with a toast: a signature exists, the
     * watermark check passes, there are at least 6 strokes (5 is rejected), the network is
     * available and the MF Bluetooth link is up. Only then does the uncancelable wait dialog
     * appear.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            Tools.showToast(this, getString(R.string.sign_tips));// 请先签名
        } else if (!elecSign.isViaWaterMask()) {
            Tools.showToast(this, getString(R.string.resign_tips));// 请重新签字
        } else if (elecSign.getStrokeCount() < 6) {
            Tools.showToast(this, getString(R.string.stroke_limit));// 笔画太少，不能提交
        } else if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.MF)) {

                // 弹出等待对话框
                Tools.showDialogUnCancelable(this);

                // Image conversion, MAC calculation and the network send all block, so they run on
                // this worker thread; every outcome comes back through handler.
                new Thread() {
                    public void run() {
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            // Any exception from the image steps in takeScreenShot is reported
                            // with image failure code E6.
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
                        }
                    }
                }.start();
            } else {
                Tools.showToast(this, getString(R.string.conn_bt_divice_tips));// 请先连接蓝牙设备
            }

        } else {
            Tools.toastNoNetWork(this);
        }
    }

    /**
     * 电子签名。
     */
    public void takeScreenShot() throws Exception {
        // get bitmap
        Bitmap bm = elecSign.getViewBitmap(true);

        // 将图片灰度处理
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);

        // 将得到的图片二值化压缩
        byte[][] imgData = Compressor.img2Byte(bitmap);
        // The bitmap is no longer used once img2Byte has produced the pixel array.
        bitmap.recycle();

        // 将二值化数据转换成bmp格式并存放在文件中
        Compressor.writeBytesToBmp(imgData, srcmapPath);
        // Reads the written BMP back; null if it cannot be decoded, which falls through to E6
        // below.
        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
        if (inputBitmap != null) {
            BitmapConvertor convertor = new BitmapConvertor();
            boolean flag = convertor
                    .convertBitmap(inputBitmap, monochromeMapPath);
            if (flag) {
                // Native conversion; only status 0 counts as success, and any other value falls
                // through to E6.
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    signPic = Tools.readFileSdcard(jbgPath);
                    // buildData runs on this same worker thread and reports its own outcome, so
                    // the return skips the E6 message below.
                    buildData();
                    return;
                }
            }
        }
        // Reached when decoding, monochrome conversion or JBIG encoding fails.
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
    }

    /**
     * 构建请求体。
     */
    private void buildData() {
        // Builds a signature message (TransType.SIGNATURE, message type code "22") from the
        // transaction values kept in AppContext, sends it and turns every outcome into a handler
        // message; every exception is caught here.
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGNATURE);
            unionPayBean.setPan(AppContext.debitCardNoField2); 
            unionPayBean.setAmount(AppContext.amount); 
            unionPayBean.setRetrievalReferenceNumber(AppContext.externalId); 
            unionPayBean.setBatchNo(AppContext.batchNo); 
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber); 
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode()); 
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode()); 
			// Field 55 is added only for chip cards, taken from the "field55ForSign" intent extra.
			if ("IC_CARD".equals(AppContext.cardType)) {
				// 加上55域
				unionPayBean
						.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
			}
            String signData = ISO8583Utile.bytesToHexString(signPic);
            LefuLogger.info("debug-sign size:" + signData.length());
            
            // Each byte becomes two hex characters, so images over 1500 bytes are refused before
            // any MAC or network call; a 1600-byte image reports "L=3200".
            if(signData.length() > 3000){
            	UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L=" + signData.length());
            }else{
	            unionPayBean.setSwitchingData(signData); 
	            unionPayBean.setMsgTypeCode("22"); 
	            extendPayBean.setUnionPayBean(unionPayBean);
	            // Passes this activity as InteractWithPos; its generateMacWithPos can block for
	            // about 20 s while waiting for the card reader.
	            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
	            
	            RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
	            requestSignPicBean.field5=AppContext.getDevUniqueID();
	            requestSignPicBean.setData(sendData, AppContext.timeTrace+"", AppContext.lsyAmountForShow, "B02");
	            
	            LefuLogger.info("current-purchase-time:" + AppContext.timeTrace);
	            
	            LsyBusinessIshuaAPISignPicImpl businessIshuaAPISignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
	            ResponseSignPicBean responseSignPicBean = businessIshuaAPISignPicImpl.send(requestSignPicBean);
	            LefuLogger.info("debug- send" + responseSignPicBean.responseCode);
	            // Two levels of response are checked: the outer code from the send, then the code
	            // inside the decoded 8583 reply. Only "00" at both levels is success. An inner
	            // failure gives "E32#" plus its code, outer "10" maps to the operator-timeout text
	            // with E049, and other outer codes give "E33#" plus the code.
	            if ("00".equals(responseSignPicBean.responseCode)) {
	    			UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583,
	    					this);
	    			LefuLogger.info("debug- send2" + resUnionPayBean.responseCode);
	    			if ("00".equals(resUnionPayBean.getResponseCode())) {
	    				UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
	    			} else {
	    				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E32#" + resUnionPayBean.getResponseCode());
	    			}
	    		}else if ("10".equals(responseSignPicBean.responseCode)) {
	            	UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_operator_timeout, "E049"));
	    		} else {
	    			UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E33#" + responseSignPicBean.responseCode);
	    		}
            }
        } catch (MacCheckException e) {
            // errorType 1 selects the 8583 MAC error text; any other type selects the phone MAC
            // error text.
            if (1 == e.errorType) {

                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.error_msg_8583_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.error_phone_mac));
            }

        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                    getString(R.string.error_net));
        } catch (Exception e) {
            // Any other failure, including a null response from send, reports "E48".
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E48");
        }

    }

    /**
     * The back key is always consumed and opens the cancel dialog instead of leaving; other keys
     * keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                showCancelDialog();
                break;

            // Clearing returns both buttons to gray until the next drag.
            case R.id.clear:
                // 清空手写画图界面
                elecSign.clearCanvas();
                findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
                findViewById(R.id.clear).setVisibility(View.GONE);

                findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
                findViewById(R.id.sign_sure).setVisibility(View.GONE);
                break;
            case R.id.sign_sure:
                btnClick();
                break;

        }
    }

    /**
     * Sends sendData with 16 hex zeros (8 zero bytes) appended to the card reader for a MAC, then
     * blocks the calling thread until a callback answers. It returns the MAC text, or null on a
     * device error or timeout; since the wait can reach about 20 s, callers should be off the main
     * thread.
     */
    @Override
    public String generateMacWithPos(String sendData) {
		// Reset before each request so a MAC or failure flag from an earlier call is not returned.
		oldMac = null;
		mac = null;
		macFailed = false;
		AppContext.mfapi.MfcalculateMac(
				Tools.hexString2ByteArray(sendData + "0000000000000000"),
				new CalcMacListener() {
					@Override
					public void onError(int errorCode, String errorMessage) {
						// Reported once, by buildData, when the null MAC fails the encoding.
						macFailed = true;
					}
					@Override
					public void onCalcMacSucc(byte[] macData) {
			    		try {
							// The MAC bytes are read as ASCII characters; the polling loop picks
							// the value up when it next wakes.
							oldMac = new String(macData, "US-ASCII");
						} catch (UnsupportedEncodingException e) {}
					}
				});

		// 每200ms检查一次，最多约20s，直到获取到新的mac值
		int i = 0;
		// Polls every 200 ms for at most 101 rounds (about 20 s) until the device callback stores
		// a MAC. If time runs out, null is returned. An interrupt skips the counter, so
		// interrupted sleeps do not use up the limit.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// A device error ends the wait at once with null instead of waiting out the time
				// limit.
				if (macFailed) {
					return null;
				}
				if (oldMac == null) {
					i++;
					continue;
				} else {
					// A MAC arrived; it is copied and the break below ends the loop.
					mac = oldMac;
				}
			} catch (InterruptedException e) {
				continue;
			}
			break;
		}
        return mac;
    }

    @Override
    protected void onPause() {
        // Closes any wait dialog when the screen leaves the foreground.
        Tools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        // Requests a garbage collection, which the runtime may ignore, and drops the handler
        // reference before the activity finishes.
        System.gc();
        handler = null;
        super.finish();
    }

}
