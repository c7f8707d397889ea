/*
 * Collects a handwritten signature on an ElecSign canvas, turns it into a compressed JBIG image
 * and sends it with the current transaction's card, amount, batch and trace data as an encoded
 * message. The confirm button runs btnClick, which checks the drawing and the reader link and then
 * starts a worker thread through takeScreenShot and buildData. buildData encodes and sends the
 * message, and every outcome comes back as a message to the handler on the main thread, which
 * chooses the next screen. signFlag picks the mode: 2 signs after a purchase, 1 re-signs an
 * existing order and 0 resends data stored earlier without drawing. Stored data is keyed by
 * "sign_f55_" or "sign_pic_" plus retrievalReferenceNumber, so the save, read and delete steps
 * must all use the same number.
 */
package com.lansavex.bramelin.mobile.ui.dralero;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.jni.JbigTools;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.lansavex.bramelin.mobile.client.business.BusinessSJCzSignPicImpl;
import com.lansavex.bramelin.mobile.client.business.BusinessSignPicImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.lansavex.bramelin.mobile.ui.UIRzInfoActivity;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.BitmapConvertor;
import com.lansavex.bramelin.mobile.utils.Compressor;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.PicTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.AlwaysMarqueeTextView;
import com.lansavex.bramelin.mobile.widget.ElecSign;
import com.lansavex.bramelin.okhttp.responseBean.queryOrdersDealerBan;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * 签名界面
 */

@SuppressWarnings("unused")
public class STSign extends Activity implements View.OnClickListener,InteractWithPos {
    /**
     * Message codes posted from worker threads; NO_SIGNAGUTER only shows a toast and leaves the
     * screen open for another try.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    private static final int NO_SIGNAGUTER = -2;
    private ElecSign elecSign = null;
    /**
     * jbgPath, srcmapPath and monochromeMapPath are set in setupViews under the app's files
     * directory, so they are null until onCreate has run.
     */
    private String jbgPath;
    private String srcmapPath;
    private String fileDir;
    private String monochromeMapPath;
    /**
     * Filled only by takeScreenShot from the JBIG file; modes 2 and 1 hex-encode it in buildData,
     * while mode 0 never reads it.
     */
    private byte[] signPic;
    /**
     * Comes from the intent; in mode 0 buildData overwrites it with the value stored locally.
     */
    private String field55ForSign;
    private String cardType;

    private String activityFlag;
    private int signFlag = 2;//默认消费后签名，重打签名为1，补录签名为0
    /**
     * Also the suffix of the local storage keys; modes 0 and 1 replace it with the order number of
     * toSignOrderInfo.
     */
    private String retrievalReferenceNumber;
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
    private String mac = null;
    /**
     * Written by the reader callback thread and read by the polling loop in generateMacWithPos, so
     * both flags are volatile.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * Defaults to 21 when the intent has no value; the value 92 sends both success and failure to
     * UIRzInfoActivity instead of the normal result dialog.
     */
    private int currentBusinessType;

    /**
     * Created as an activity field, so it handles messages on the main thread. Every message
     * closes the progress dialog and sets AppContext.updateOrders, including NO_SIGNAGUTER.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            MeTools.closeDialog();
            AppContext.updateOrders = true;
            switch (msg.what) {
                case SIGN_SUCCESS:
                    if(currentBusinessType == 92){
                        // Under 92 both outcomes clear the stored field 55 and picture data.
                        deleteTempFile(true);
                        Intent intent = new Intent(STSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        STSign.this.finish();
                    }else{
                        // A confirmed upload no longer needs the stored copies, so they are
                        // removed together with the JBIG file.
                        deleteTempFile(true);
                        if ("kc".equals(activityFlag)) {
                            Intent intent = new Intent(STSign.this, UIKcSuccessOrFail.class);
                            intent.putExtra("state", "succ");
                            startActivity(intent);
                            finish();
                        } else {
                            showResultDialog(getString(R.string.sign_success));
                        }
                    }
                    break;
                case SIGN_FAILED:
                    if(currentBusinessType == 92){
                        deleteTempFile(true);
                        Intent intent = new Intent(STSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        STSign.this.finish();
                    }else {
                        // Keeps the stored field 55 and picture so a later run with signFlag 0 can
                        // read them back under the same key.
                        deleteTempFile(false);

                        // A failure posted without text fills the message's placeholder with an
                        // empty string.
                        String tempStr = msg.obj == null ? "" : (String) msg.obj;

                        if ("kc".equals(activityFlag)) {

                            Intent intent = new Intent(STSign.this, UIKcSuccessOrFail.class);
                            intent.putExtra("state", "fail");
                            startActivity(intent);
                            finish();
                        } else {
                            showResultDialog(getString(R.string.sign_failed, tempStr));
                        }
                    }
                    break;
                case NO_SIGNAGUTER:
                    MeTools.showToast(STSign.this, getString(R.string.plz_sign));
                    break;
            }
        }
    };

    /**
     * Always removes the JBIG file at jbgPath; the two keyed entries are cleared only when
     * needClearData is true.
     */
    private void deleteTempFile(boolean needClearData) {
        //delete binary file
        File file = new File(jbgPath);
        if (file.exists()) {
            file.delete();
        }

        // delete signdata from local storage
        if (needClearData) {
            MeA.i("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
            MeA.i("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_elec_sign_layout);
		setupViews();
	}

	private void setupViews() {
		((AlwaysMarqueeTextView)findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());//商家名字
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
        // All three image files share this directory, and each new signature overwrites them.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";//原图
        jbgPath = fileDir + "test.jbg";//压缩
        monochromeMapPath = fileDir + "signature.bmp";//黑白图
        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        signFlag = intent.getIntExtra("signFlag", 2);/*签名标志*/
        activityFlag = intent.getStringExtra("activity_flag");
        cardType = intent.getStringExtra("ICFlag");
        field55ForSign = intent.getStringExtra("field55ForSign");
        // currentBusinessType is read from the intent with 21 as its default.
        currentBusinessType= getIntent().getIntExtra("currentBusinessType", 21);

        // 重打、补录签名重新设置交易数据
        if (signFlag == 0 || signFlag == 1) {
            // Modes 0 and 1 require this extra; the lines below read its fields without a null
            // check and copy them into the AppContext values that buildData sends.
            toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");
            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.amountForShow= toSignOrderInfo.amount;
            AppContext.amount= MeTools.formatAmount(toSignOrderInfo.amount);
            retrievalReferenceNumber = toSignOrderInfo.orderNo;
            AppContext.batchNo =toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber =toSignOrderInfo.traceNo;
        }
        ((TextView)findViewById(R.id.amount)).setText(AppContext.amountForShow);


        // Mode 0 has nothing to draw: it sends the stored data at once on a worker thread behind a
        // dialog that cannot be cancelled.
        if (signFlag == 0) {
            MeTools.showDialogUnCancelable(this);
            new Thread() {
                public void run() {
                    buildData();
                }
            }.start();

        } else {
            String uniqueSrc = "";
            // Only mode 1 can reach this branch; it builds the source from characters 5 to 9 of
            // orderTime with dashes removed, followed by the order number.
            if (signFlag == 0 || signFlag == 1) {
                uniqueSrc = toSignOrderInfo.orderTime.substring(5,10).replace("-","") + toSignOrderInfo.orderNo;
            } else {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc");
            }
            // The BCD form must hold at least 8 bytes, or the second arraycopy throws
            // IndexOutOfBoundsException.
            byte[] UniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
            byte[] oneByte = new byte[4];
            byte[] twoByte = new byte[4];

            System.arraycopy(UniqueSrcBCD, 0, oneByte, 0, 4);
            System.arraycopy(UniqueSrcBCD, 4, twoByte, 0, 4);

            // Bytes 0 to 3 and 4 to 7 are combined by getXorbyte into 4 bytes, shown as hex text
            // on the canvas; btnClick later requires isViaWaterMask before sending.
            String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(oneByte,twoByte,4));

            elecSign.setWaterMarkText(uniqueCode);
        }
	}

	/**
	 * Re-enables the canvas, shows the text as a toast and offers two exits. "Next" opens
	 * ConsumeScreenVip when the VIP flag is "S" or "Y", and ConsumeScreen otherwise; the other
	 * button opens the order list.
	 */
	private void showResultDialog(String string) {
        MeTools.closeDialog();
		elecSign.setEnabled(true);
		MeTools.showToast(this, string);

		new SignDialog.Builder(this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (TextUtils.equals("S", AppContext.getVipFlag())||TextUtils.equals("Y", AppContext.getVipFlag())) {
					Intent intent = new Intent(STSign.this, ConsumeScreenVip.class);
					intent.putExtra("content", AppContext.getVipContent());
					startActivity(intent);
				}else {
					startActivity(new Intent(STSign.this, ConsumeScreen.class));
				}
				finish();
			}
		}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(STSign.this,
						MeOrderScreen.class));
				finish();
			}
		}).create().show();
    }

	/**
	 * Reached only from the back key in mode 2. Confirming leaves without sending, to
	 * UIRzInfoActivity under 92 and to the order list otherwise; the negative button only
	 * dismisses, so signing can continue.
	 */
	private void showCancelDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.me_dialog_content, null);
		((TextView)view.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);


		new AlertDialog.Builder(this).setCustomTitle(view).setPositiveButton(
				R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int which) {
						//再次回到主界面
						if (currentBusinessType == 92) {
							Intent intent = new Intent(STSign.this, UIRzInfoActivity.class);
							intent.putExtra("ICFlag", cardType);
							startActivity(intent);
						}else{
							startActivity(new Intent(STSign.this, MeOrderScreen.class));
						}
						finish();
					}
				}).setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * The checks run in order: canvas signed, watermark present, network available, reader linked.
	 * The first check that fails shows its toast and stops.
	 */
	private void btnClick() {

        if (!elecSign.isSigned()) {
            MeTools.showToast(STSign.this, getString(R.string.sign_tips));
            return;
        }
        if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(STSign.this, getString(R.string.resign_tips));
            return;
        }
        // 无网络或不稳定，请检查;
        if (!MeTools.isNetAvail(this)) {
            MeTools.toastNoNetWork(this);
            return;
        }
		if (MeTools.checkBtLink(MeDevizeType.C821))
		{
			MeTools.showDialogUnCancelable(STSign.this);
			new Thread() {
				@Override
				public void run() {
					try {
						// buildData catches its own exceptions, so anything caught here comes from
						// the image conversion. The handler ignores the attached text for
						// NO_SIGNAGUTER and shows plz_sign.
						takeScreenShot();
					} catch (Exception e) {
	                   MeA.e("sign err:", e);
						UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,getString(R.string.sign_failed, "F6"));
					}
				}
			}.start();
		}
		else
		{
			// With no reader link, a search screen opens with request code 200; onActivityResult
			// calls btnClick again on RESULT_OK, so every check repeats.
			Intent intent = new Intent(this,BtSearchDralero.class);
			intent.putExtra("REQUEST_CODE", 200);
			startActivityForResult(intent, 200);
		}
	}

    /**
     * Runs on the worker thread. It takes the view bitmap, converts it to black and white, writes
     * it as a BMP and decodes it again. It then converts it to a monochrome BMP and encodes that
     * as JBIG, passing the result on to buildData.
     */
    public void takeScreenShot() throws Exception{
        Bitmap bm = elecSign.getViewBitmap(true);// 获取电子签名
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);// 将彩色图片转换为黑白图片
        byte[][] imgData = Compressor.img2Byte(bitmap);
        // The pixel data is already copied into imgData, so the black-and-white bitmap can be
        // freed before the file is written.
        bitmap.recycle();

        Compressor.writeBytesToBmp(imgData, srcmapPath);
        // 用于发送byte[]
        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leads to
        // the exception at the end.
        if (inputBitmap != null) {


            BitmapConvertor convertor = new BitmapConvertor();
            boolean converted = convertor.convertBitmap(inputBitmap, monochromeMapPath);
            if (converted) {

                int jbg1 = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                // buildData runs only when JBIG conversion returns 0. Every earlier failure
                // throws, so the caller reports it to the handler.
                if (jbg1 == 0) {
                    signPic = MeTools.readFileSdcard(jbgPath);
                    buildData();
                    return;
                }

            }
        }
        throw new Exception("signature conversion failed");
    }


    /**
     * Runs on a worker thread from both callers and throws nothing: every outcome, including each
     * caught exception, is reported as a handler message.
     */
    private void buildData() {
        try {
            // 构造数据域里面的值
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGNATURE);

            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            if (signFlag == 2) {//消费签名

                // For IC cards, field 55 is saved locally before sending and is also put into the
                // message.
                if ("IC_CARD".equals(AppContext.cardType)) {//如果是IC卡的话则由上送保存55域

                    MeA.i("save sign-f55 data to local, key:sign_f55_" + retrievalReferenceNumber);
                    AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
                    MeA.i("save sign-f55 data to local, value:" + field55ForSign);

                    unionPayBean.setICSystemRelated(field55ForSign);//保存签名55域数据

                }
                MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);


                // Hex encoding doubles the size, so the 3000-character limit allows a JBIG file of
                // at most 1500 bytes; a 1600-byte file gives 3200 characters and fails without
                // sending. Field 55 has already been saved at that point.
                String sign = ISO8583Utile.bytesToHexString(signPic);

                MeA.i("debug- sign size:" + sign.length());
                if (sign.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                    return;
                }
                // The picture is saved before sending, so a failed upload leaves it for mode 0.
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber,sign);
                MeA.i("save sign-pic data to local, value:" + sign);
                unionPayBean.setSwitchingData(sign);//保存图片数据

            } else if (signFlag == 1) {//重打签名


                // Mode 1 applies the same 1500-byte limit but sends no field 55.
                String sign = ISO8583Utile.bytesToHexString(signPic);

                MeA.i("debug- sign size:" + sign.length());
                if (sign.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, sign);
                MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
                MeA.i("save sign-pic data to local, value:" + sign);

                unionPayBean.setSwitchingData(sign);//保存图片数据

            } else if (signFlag == 0) {// 补录签名
                MeA.i("read sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
                field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
                MeA.i("read sign-f55 data from local, value:" + field55ForSign);
                unionPayBean.setICSystemRelated(field55ForSign);
                MeA.i("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
                String picForSign = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
                MeA.i("read sign-pic data from local, value:" + picForSign);
                unionPayBean.setSwitchingData(picForSign);//保存图片数据
            }
            // All three modes send the same message type code.
            unionPayBean.setMsgTypeCode("22");

            extendPayBean.setUnionPayBean(unionPayBean);
            //发送数据
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean,
                    STSign.this);
            RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
            requestSignPicBean.field5 = AppContext.getDevUniqueID();
            requestSignPicBean.loginKey = AppContext.getLoginKey();
            requestSignPicBean.macKey  = AppContext.getMacKey();
            requestSignPicBean.operatorCode = AppContext.getOperatorCode();
            // Modes 0 and 1 pass the fixed string "3000" as the second argument; mode 2 passes the
            // current AppContext.timeTrace.
            if (signFlag == 0 || signFlag == 1) {
                requestSignPicBean.setData(sendData, "3000");
            } else {
                requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
            }
            MeA.i("current-purchase-time:"+AppContext.timeTrace);
            ResponseSignPicBean responseSignPicBean;
             // activity_flag "kc" selects BusinessSJCzSignPicImpl for sending; any other value
             // uses BusinessSignPicImpl.
             if ("kc".equals(activityFlag)) {
                 BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
                 responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
             }else {
                 BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
                 responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
             }


            MeA.i("debug- send"+responseSignPicBean.responseCode);
            // Success needs two checks: the transport code must be "00", and the decoded msg8583
            // must also carry "00". For example, an inner code 51 posts "F67#51", and an outer
            // code 99 posts "F68#99".
            if("00".equals(responseSignPicBean.responseCode)){
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583,
                        STSign.this);
                MeA.i("debug- send2"+resUnionPayBean.responseCode);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"F67#"+resUnionPayBean.getResponseCode());
                }

            } else if ("01".equals(responseSignPicBean.responseCode) || "02".equals(responseSignPicBean.responseCode)) {

                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));

            } else {

                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"F68#"+responseSignPicBean.responseCode);
            }



        } catch (MacCheckException e) {
            // A reader error while computing the MAC has already been reported.
            if (macFailed) {
                return;
            }
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_msg_8583_mac));
            }
        }catch (TimeOutException e) {
            // TimeOutException reports a network error, and any other exception is logged and
            // reported as "F70".
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_net));
        } catch (Exception e) {

            MeA.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"F70");
        }
    }


	/**
	 * Back returns straight to the order list in modes 0 and 1 but asks for confirmation in mode
	 * 2. The volume keys are consumed by returning true, so they do nothing here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//判断是否是重打签名和补录签名
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, MeOrderScreen.class));
				finish();
			} else {
				showCancelDialog();
			}
			break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.clear: //清除
            elecSign.clearCanvas();
            break;
        case R.id.sign_sure://确定
            btnClick();
            break;
        default:
            break;
        }
    }

	/**
	 * Converts the hex source to bytes, clears earlier results and starts calMac on the reader. It
	 * then blocks the calling thread, polling for up to about 20 seconds, and returns null on
	 * error or timeout.
	 */
	@Override
	public String generateMacWithPos(String macXORSource) {

        byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
        macFailed = false;
        oldMac = null;
        mac = null;
        AppContext.controller.calMac(0, maxSrc,new MPOSControllerCallback(){

			@Override
			public void onCalMACSuc(byte[] results) {
				try {
					// US-ASCII is a charset every Java platform must support, so the empty catch
					// is not reached in practice.
					oldMac = new String(results,"US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }

				MeA.i("get mac:" + oldMac);
            }

			@Override
			public void onError(int errId, String errMsg) {
				MeA.i("计算mac失败:" + errId + "," + errMsg);
				// Reports failure to the UI and ends the polling loop below.
				macFailed = true;
				UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F69#"+errId);
			}


        });

		// 等待POS异步返回MAC结果
		int i = 0;
		// Polls every 200 ms for at most 101 rounds, about 20 seconds. Both values are cleared
		// first, so a value left over from an earlier call is ignored. If no new value arrives,
		// null is returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
				// After a reported error the loop ends with mac still null, and that null is
				// returned.
				if (macFailed) {
					break;
				}
				// The callback's value is copied into mac only here, so a value that arrives after
				// the loop ends is never returned.
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {

			}
		}
		MeA.i("generate mac: " + mac);
		return mac;
	}

	/**
	 * Closes the progress dialog whenever the screen is paused; a worker thread may still be
	 * running, and the handler closes the dialog again when its result arrives.
	 */
	@Override
	protected void onPause() {
		MeTools.closeDialog();
		super.onPause();
	}

    /**
     * Drops the handler reference when the activity finishes.
     */
    @Override
    public void finish() {
        System.gc();
        handler = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the search screen started with code 200 retries the
        // confirm step.
        if(resultCode == Activity.RESULT_OK && requestCode == 200){
            btnClick();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
