/*
 * Captures a customer's handwritten signature for a card transaction, turns it into a JBIG image
 * and uploads it to the server inside an ISO 8583 signature message, then routes the user by the
 * outcome. The confirm button starts a worker thread that runs takeScreenShot and then buildData.
 * buildData reads card, amount, batch and trace values from AppContext and reports only by posting
 * SIGN_SUCCESS, SIGN_FAILED or NO_SIGNAGUTER to the handler, which opens the next screen or dialog
 * on the main thread. signFlag picks the data source: 2 signs a fresh transaction, 1 re-signs an
 * order from the list, and 0 resends the image and IC data saved under the retrieval reference
 * number without drawing. The message encoder is given this activity as its InteractWithPos, and
 * generateMacWithPos blocks the calling thread while polling for a MAC the card reader computes
 * asynchronously.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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
import android.widget.TextView;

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
import com.whty.lfmposlib.listener.CalcMacListener;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * @Description: 电子签名页面
 */
public class TYSign extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Drawing canvas whose bitmap is the source of the upload; isSigned and isViaWaterMask on it
     * decide whether confirm may proceed.
     */
    private ElecSign elecSign = null;

    // 图片路径
    private String fileDir;

    /**
     * Intermediate BMP written from the compressed pixel rows and read back to check that it
     * decodes.
     */
    private String srcmapPath;

    /**
     * JBIG output that is read into signPic for upload; deleteTempFile removes it after both
     * success and failure.
     */
    private String jbgPath;

    /**
     * Monochrome bitmap produced by BitmapConvertor and fed to the JBIG encoder.
     */
    private String monochromeMapPath;
    // 图片路径结束

    // 签名来源标志,0和1为从订单列表补签
    private int signFlag = 2;

    // 判断活动
    private String activityFlag;

    // 报文到服务器的数据
    private byte[] signPic;

    /**
     * Order passed in from the order list when signFlag is 0 or 1; its fields replace the
     * AppContext values the message is built from.
     */
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

    // 签名流水
    private String retrievalReferenceNumber;

    // 保存IC卡数据域到本地
    private String field55ForSign;

    // 刷卡类型
    private String cardType;

    // 消息签名
    private String mac = null;

    /**
     * Filled by the reader's MAC callback; volatile so the polling loop in generateMacWithPos sees
     * the write made from the callback.
     */
    private volatile String oldMac = null;
    /**
     * Set when the reader reports a MAC error. It ends the polling loop early and makes buildData
     * return without posting a second failure, since onError has already posted one.
     */
    private volatile boolean macFailed = false;

    /**
     * Defaults to 21 when the intent carries none; the value 92 sends both success and failure,
     * and the cancel confirmation, to UIRzInfoActivity instead of the usual result screens.
     */
    private int currentBusinessType;

    /**
     * Message codes posted from the worker thread to the handler; NO_SIGNAGUTER is used when the
     * signature image could not be produced.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    private static final int NO_SIGNAGUTER = -2;

    /**
     * Runs on the thread that created the activity, so worker threads change the UI only by
     * posting here; each message first closes the progress dialog and flags the order list for
     * refresh.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // 关闭dialog
            MeTools.closeDialog();
            // 标记订单数据需要刷新
            AppContext.updateOrders = true;
            switch (msg.what) {
            case SIGN_SUCCESS:
                // Type 92 skips temp file cleanup and the result dialog and returns to
                // UIRzInfoActivity with the card type.
                if (currentBusinessType == 92) {
                    Intent activity_intent = new Intent(TYSign.this,
                            UIRzInfoActivity.class);
                    activity_intent.putExtra("ICFlag", cardType);
                    startActivity(activity_intent);
                    TYSign.this.finish();
                    break;
                }
                // After a successful upload the saved field 55 and image for this reference are no
                // longer needed for a resend, so they are removed along with the JBIG file.
                deleteTempFile(true);
                if ("kc".equals(activityFlag)) {
                    Intent activity_intent = new Intent(TYSign.this,
                            UIKcSuccessOrFail.class);
                    activity_intent.putExtra("state", "succ");
                    startActivity(activity_intent);
                    TYSign.this.finish();
                } else {
                    showResultDialog(getString(R.string.sign_success));
                }
                break;
            case SIGN_FAILED:
                // 认证签名的只需要跳转到上一个页面
                if (currentBusinessType == 92) {
                    Intent activity_intent = new Intent(TYSign.this,
                            UIRzInfoActivity.class);
                    activity_intent.putExtra("ICFlag", cardType);
                    startActivity(activity_intent);
                    TYSign.this.finish();
                    break;
                }
                // On failure only the JBIG file is deleted; the saved field 55 and image stay
                // under this reference so a later signFlag 0 resend can upload them.
                deleteTempFile(false);
                // msg.obj carries the error text, such as E69# followed by the server code, and
                // stays empty when none was attached.
                String msg1 = "";
                if (msg.obj != null) {
                    msg1 = (String) msg.obj;
                }
                // The "kc" flow shows the shared success/fail screen; any other flow gets the
                // dialog offering a new sale or the order list.
                if ("kc".equals(activityFlag)) {
                    Intent activity_intent = new Intent(TYSign.this,
                            UIKcSuccessOrFail.class);
                    activity_intent.putExtra("state", "fail");
                    startActivity(activity_intent);
                    TYSign.this.finish();
                } else {
                    showResultDialog(getString(R.string.sign_failed, msg1));
                }
                break;
            // Posted when takeScreenShot throws; the text attached to the message is not shown,
            // only a prompt to sign again.
            case NO_SIGNAGUTER:
                MeTools.showToast(TYSign.this,
                        getString(R.string.plz_sign));
                break;
            }
        }
    };

    /**
     * clearSignData is true only after a successful upload.
     */
    private void deleteTempFile(boolean clearSignData) {
        File jbgFile = new File(jbgPath);
        if (jbgFile.exists()) {
            jbgFile.delete();
        }

        if(clearSignData){
            AppContext.commonDelData(TYSign.this, "sign_f55_"
                    + retrievalReferenceNumber);
            AppContext.commonDelData(TYSign.this, "sign_pic_"
                    + retrievalReferenceNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        setupViews();
    }

    /**
     * 初始化输入界面
     */
    private void setupViews() {
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
                .setText(AppContext.getMerchantName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
        // All working files live under the app's private files directory with fixed names, so each
        // signing overwrites the previous one's intermediates.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";
        Intent it = getIntent();
        // For a fresh signature this reference number keys the saved data; order list signing
        // replaces it below with the order number.
        retrievalReferenceNumber = it.getStringExtra("retrievalReferenceNumber");
        activityFlag = it.getStringExtra("activity_flag");
        signFlag = it.getIntExtra("signFlag", 2);
        cardType = it.getStringExtra("ICFlag");
        field55ForSign = it.getStringExtra("field55ForSign");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType",
                21);
        // 从订单列表补签时取订单信息
        if (signFlag == 0
                || signFlag == 1) {
            // 由订单列表传进来的对象
            toSignOrderInfo = (queryOrdersDealerBan.OrderList) it
                    .getSerializableExtra("toSignOrderInfo");
            // buildData and printLog read these globals, so they must be set before the upload
            // thread below is started.
            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.amountForShow = toSignOrderInfo.amount;
            AppContext.amount = MeTools
                    .formatAmount(toSignOrderInfo.amount);
            retrievalReferenceNumber = toSignOrderInfo.orderNo;
            AppContext.batchNo = toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        // signFlag为0时直接用本地保存的签名数据上送,否则设置签名水印
        if (signFlag == 0) {
            // signFlag 0 needs no drawing: the worker thread uploads the stored data at once while
            // the uncancelable dialog blocks input.
            MeTools.showDialogUnCancelable(this);
            new Thread() {
                @Override
                public void run() {
                    buildData();
                }
            }.start();
        } else {
            String watermarking_mac_check = null;
            if (signFlag == 0
                    || signFlag == 1) {
                // The watermark source is characters 5 to 9 of orderTime with hyphens removed,
                // followed by the order number; for a fresh signature the caller supplies it as
                // uniqueSrc.
                watermarking_mac_check = toSignOrderInfo.orderTime.substring(5, 10).replace("-", "")
                                + toSignOrderInfo.orderNo;
            } else {
                watermarking_mac_check = it.getStringExtra("uniqueSrc");
            }
            // BCD packs two digits per byte, so the source needs at least 16 digits to fill the 8
            // bytes copied below; a shorter one makes arraycopy throw.
            byte[] hexStrGPSerial = ISO8583Utile
                    .string2Bcd(watermarking_mac_check);
            byte[] header = new byte[4];
            byte[] footer = new byte[4];
            // Bytes 0 to 3 and bytes 4 to 7 are combined by getXorbyte over 4 bytes, and the
            // result, as text, is drawn on the canvas as the watermark.
            System.arraycopy(hexStrGPSerial, 0, header, 0, 4);
            System.arraycopy(hexStrGPSerial, 4, footer, 0, 4);
            String watermarking = ISO8583Utile.bytesToHexString(ISO8583Utile
                    .getXorbyte(header, footer, 4));
            elecSign.setWaterMarkText(watermarking);
        }
    }

    /**
     * 对签名后的数据上送处理后的响应信息 以dialog的形式提示用户结果
     *
     */
    private void showResultDialog(String msg) {
        // Re-enables the canvas and shows the message as a toast before the choice dialog.
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        MeTools.showToast(this, msg);
        SignDialog.Builder builder = new SignDialog.Builder(TYSign.this);
        builder.setPositiveButton(R.string.consume_next,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        dialog.dismiss();
                        // VIP flags S and Y open the VIP sale screen with its content; any other
                        // value opens the plain sale screen.
                        if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                            Intent consumeVip_intent = new Intent(TYSign.this,
                                    ConsumeScreenVip.class);
                            consumeVip_intent.putExtra("content", AppContext.getVipContent());
                            startActivity(consumeVip_intent);
                        } else {
                            startActivity(new Intent(TYSign.this, ConsumeScreen.class));
                        }
                        TYSign.this.finish();
                    }
                });
        builder.setNegativeButton(R.string.refresh_order_list,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        dialog.dismiss();
                        startActivity(new Intent(TYSign.this,
                                MeOrderScreen.class));
                        TYSign.this.finish();
                    }
                });
        builder.create().show();
    }

    /**
     * 签名时对返回操作进行提醒
     */
    private void showCancelDialog() {
        // Shown only for fresh signatures. Confirming abandons the signature and leaves for
        // UIRzInfoActivity (type 92) or the order list; the negative button just closes the dialog
        // so drawing can go on.
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.me_dialog_content,
                        null);
        ((TextView) view.findViewById(R.id.dialog_content_tv))
                .setText(R.string.reversale_tips);
        final AlertDialog.Builder dialog = new AlertDialog.Builder(TYSign.this);
        dialog.setCustomTitle(view)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogI, int which) {
                                if (currentBusinessType == 92) {
                                    Intent activity_intent = new Intent(TYSign.this,
                                            UIRzInfoActivity.class);
                                    activity_intent.putExtra("ICFlag", cardType);
                                    startActivity(activity_intent);
                                } else {
                                    TYSign.this.startActivity(new Intent(
                                            TYSign.this,
                                            MeOrderScreen.class));
                                }
                                TYSign.this.finish();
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
     * 确认按钮的点击函数
     */
    private void btnClick() {
        // Checks run in order: something drawn, watermark covered, network available, reader
        // linked; the first that fails shows its message and nothing is uploaded.
        if (!elecSign.isSigned()) {
            MeTools.showToast(this,
                    getString(R.string.sign_tips));
        } else {
            if (!elecSign.isViaWaterMask()) {
                MeTools.showToast(this,
                        getString(R.string.resign_tips));
            } else {
                if (MeTools.isNetAvail(this)) {
                    if (MeTools.checkBtLink(MeDevizeType.TY)) {
                        // 提示dialog
                        MeTools.showDialogUnCancelable(this);
                        // The work runs off the main thread because takeScreenShot does file I/O
                        // and buildData does network I/O and may wait up to about 20 s for the
                        // reader's MAC.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // 处理为黑白图，压缩并上送
                                    takeScreenShot();
                                } catch (Exception e) {
                                    // Exceptions reaching here come from image conversion, since
                                    // buildData catches its own; they post NO_SIGNAGUTER so the
                                    // user is asked to sign again.
                                    MeA.e("sign err:", e);
                                    // 通知流程异常
                                    UIHelper.sendMsgToHandler(handler,
                                            NO_SIGNAGUTER, getString(
                                                    R.string.sign_failed,
                                                    "F6"));
                                }
                            }
                        }.start();
                    } else {
                        // With no reader link the search screen opens with request code 200;
                        // onActivityResult repeats btnClick when it returns RESULT_OK.
                        Intent intent = new Intent(TYSign.this,
                                BtSearchTy.class);
                        intent.putExtra("REQUEST_CODE",
                                200);
                        startActivityForResult(intent, 200);
                    }
                } else {
                    MeTools.toastNoNetWork(this);
                }
            }
        }
    }

    /**
     * 将图片处理为黑白图，形成jbg编码
     *
     * @throws Exception
     *             该部分异常为代码捕获的
     */
    public void takeScreenShot() throws Exception {
        // 获取签名视图截图
        Bitmap bitmap = elecSign.getViewBitmap(true);
        // 签名转换为黑白图
        Bitmap bitmapJbg = PicTools.convertToBlackWhite(bitmap);
        // 转换为单位为byte[][]的压缩数据
        byte[][] sigByte = Compressor.img2Byte(bitmapJbg);
        // Recycled once img2Byte has produced sigByte; only those byte rows are used afterwards.
        bitmapJbg.recycle();
        // 在srcmapPath里面保存黑白图
        Compressor.writeBytesToBmp(sigByte, srcmapPath);
        // 从srcmapPath读取位图
        Bitmap myBitmap = BitmapFactory.decodeFile(srcmapPath);
        // 看是否保存了
        if (myBitmap != null) {
            // 将位图保存在路径monochromeMapPath里
            BitmapConvertor converter = new BitmapConvertor();
            // convertBitmap writes the monochrome file and reports whether it succeeded.
            boolean success = converter.convertBitmap(myBitmap, monochromeMapPath);
            if (success) {
                // 将位图编码转换为jbg位图
                int check = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                // Only a result of 0 continues; any other value falls through to the exception
                // below.
                if (check == 0) {
                    // 将产生的jbg签名图读入byte数组中
                    signPic = MeTools.readFileSdcard(jbgPath);
                    // 上送
                    buildData();
                    // buildData posts its own result to the handler, so returning here skips the
                    // exception that marks a failed conversion.
                    return;
                }
            }
        }
        // Reached when decoding, monochrome conversion or JBIG encoding fails; btnClick turns it
        // into NO_SIGNAGUTER.
        throw new Exception("signature image conversion failed");
    }

    /**
     * 封装数据，生成8583报文上送服务器处理，得到消费签名响应报文，并解析响应码
     */
    private void buildData() {
        // Each outcome, errors included, ends in one handler message, except when a reader MAC
        // error has already been posted by onError.
        try {
            /**
            * 封装签名的域
            */
            ExtendPayBean signExtend = new ExtendPayBean();
            UnionPayBean sign = new UnionPayBean();
            // 封装签名报文
            signExtend.setTransType(TransType.SIGNATURE);
            sign.setPan(AppContext.debitCardNoField2);
            sign.setAmount(AppContext.amount);
            sign.setRetrievalReferenceNumber(retrievalReferenceNumber);
            sign.setBatchNo(AppContext.batchNo);
            sign.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            sign.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            sign.setCardAcceptorId(AppContext.getStoreCode());
            // signFlag 2 saves field 55 (IC cards only) and the image hex under the reference
            // number before sending, so a failed upload can be resent later with signFlag 0.
            if (signFlag == 2) {
                if ("IC_CARD".equals(AppContext.cardType)) {
                    AppContext.commonSaveData(this, "sign_f55_"
                                    + retrievalReferenceNumber,
                            field55ForSign);
                    sign.setICSystemRelated(field55ForSign);
                }
                String f64ForSign = ISO8583Utile.bytesToHexString(signPic);
                // The hex form of the image is capped at 3000 characters; a longer image fails at
                // once, before it is saved or sent.
                if (f64ForSign.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                            getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(this, "sign_pic_"
                        + retrievalReferenceNumber, f64ForSign);
                sign.setSwitchingData(f64ForSign);
            } else if (signFlag == 1) {
                String f64ForSign = ISO8583Utile.bytesToHexString(signPic);
                if (f64ForSign.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                            getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(this, "sign_pic_"
                        + retrievalReferenceNumber, f64ForSign);
                sign.setSwitchingData(f64ForSign);
            } else if (signFlag == 0) {
                field55ForSign = AppContext.commonReadData(this, "sign_f55_"
                        + retrievalReferenceNumber);
                sign.setICSystemRelated(field55ForSign);
                String f64ForSign = AppContext.commonReadData(this, "sign_pic_"
                        + retrievalReferenceNumber);
                sign.setSwitchingData(f64ForSign);
            }
            sign.setMsgTypeCode("22");
            signExtend.setUnionPayBean(sign);
            // 封装签名报文
            byte[] sign8583 = PosMessageEncoder.encoding(signExtend, this);
            if (macFailed) {
                return;
            }
            /**
             * 签名报文上传
             */
            RequestSignPicBean rsb = new RequestSignPicBean();
            rsb.field5 = AppContext.getDevUniqueID();
            rsb.loginKey = AppContext.getLoginKey();
            rsb.macKey = AppContext.getMacKey();
            rsb.operatorCode = AppContext.getOperatorCode();
            // Re-signs from the order list pass the fixed value "3000" to setData; fresh
            // signatures pass the current AppContext.timeTrace.
            if (signFlag == 0
                    || signFlag == 1) {
                rsb.setData(sign8583, "3000");
            } else {
                rsb.setData(sign8583, String.valueOf(AppContext.timeTrace));
            }
            printLog(rsb);
            ResponseSignPicBean httpResp;
            MeA.i("current-purchase-time:" +
                AppContext.timeTrace);
            // The "kc" flow uploads through BusinessSJCzSignPicImpl, every other flow through
            // BusinessSignPicImpl, with the same request.
            if ("kc".equals(activityFlag)) {
                BusinessSJCzSignPicImpl signPicSJCz = new BusinessSJCzSignPicImpl();
                httpResp = signPicSJCz.send(rsb);
            } else {
                BusinessSignPicImpl signPic = new BusinessSignPicImpl();
                httpResp = signPic.send(rsb);
            }
            // Two levels must pass: the server's own code must be 00 and then the decoded 8583
            // reply's code must be 00. A failure at either level is tagged E68 or E69 with its
            // code, and server codes 01 and 02 get the phone MAC message instead.
            if ("00".equals(httpResp.responseCode)) {
                UnionPayBean unionPayRev = PosMessageDecoder.decoding(
                        httpResp.msg8583, this);
                if ("00".equals(unionPayRev.getResponseCode())) {
                    // 签名成功
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                            "E68#" + unionPayRev.getResponseCode());
                }
            } else if ("01".equals(httpResp.responseCode)
                || "02".equals(httpResp.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        "E69#" + httpResp.responseCode);
            }
        } catch (MacCheckException e) {
            // A reader MAC error has already been reported through onError.
            if (macFailed) {
                return;
            }
            // errorType 1 maps to the phone MAC message; any other type maps to the 8583 MAC
            // message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                    getString(R.string.error_net));
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            // Any other error is logged and shown as E70.
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed with no action, because ctrl stays true and the event is not
        // passed on to the system.
        boolean ctrl = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            break;
        case KeyEvent.KEYCODE_BACK:
            // 有订单号的签名和无订单号的签名不一样
            if (signFlag == 0
                    || signFlag == 1) {
                // Order list signing leaves straight back to the list; a fresh signature asks for
                // confirmation first.
                startActivity(new Intent(TYSign.this, MeOrderScreen.class));
                TYSign.this.finish();
            } else {
                showCancelDialog();
            }
            break;
        default:
            ctrl = super.onKeyDown(keyCode, event);
            break;
        }
        return ctrl;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.clear:
            elecSign.clearCanvas();
            break;
        case R.id.sign_sure:
            btnClick();
            break;
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        // The source hex gets 16 zero digits appended before it is sent to the reader.
        byte[] actualSrc = MeTools
                .hexString2ByteArray(macXORSource + "0000000000000000");
        // All three fields are cleared before the request, so a MAC or error left from an earlier
        // call cannot be taken as this call's result.
        macFailed = false;
        oldMac = null;
        mac = null;
        AppContext.lfMposApi.TYMposCalculateMac(actualSrc,
                new CalcMacListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                // MAC计算失败
                macFailed = true;
                // The failure is posted here because buildData sees macFailed and stays silent.
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        "E66#" + errorCode);
            }

            @Override
            public void onCalcMacSucc(byte[] mac) {
                try {
                    // The reader's bytes are kept as ASCII text; US-ASCII is a charset every Java
                    // platform supports, so the catch is not expected to run.
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException ignore) {
                }
            }
        });
        // Polls every 200 ms while number runs from 0 to 100, so up to 101 sleeps, about 20.2 s,
        // pass before the loop gives up.
        long number = 0;
        while (number <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    break;
                }
                // Both fields are cleared first, so only this call's result counts. If none arrives
                // in time, null is returned.
                if (null != oldMac) {
                    TYSign.this.mac = oldMac;
                    break;
                }
                number++;
            } catch (InterruptedException ignored) {
            }
        }
        return TYSign.this.mac;
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog before the activity leaves the foreground.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        // The handler is dropped once the activity finishes.
        handler = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // 200 is the request code of the reader search screen; on success the whole confirm
            // check runs again, now with the link up.
            case 200:
                btnClick();
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 打印签名日志
     *
     */
    public static void printLog(RequestSignPicBean sign) {
        // Logs the request's operator code and field5 with the AppContext batch, store, terminal,
        // trace and amount values.
        StringBuffer sb = new StringBuffer();
        sb.append("requestTransBean.operatorCode:" + sign.operatorCode)
                .append(" requestTransBean.field5 " + sign.field5)
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .systemTrackingNumber "
                        + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount);
        MeA.i(sb.toString());
    }

}
