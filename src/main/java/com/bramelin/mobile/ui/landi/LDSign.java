/*
 * Captures a handwritten signature, turns it into a JBIG image and sends it as an ISO 8583
 * signature message for a card payment whose card number, amount, batch and trace numbers come
 * from AppContext or from a stored order. signFlag picks the path: with 2 the drawn signature and,
 * for IC cards, field 55 are saved locally under keys built from the retrieval reference number
 * and then sent; with 1 a newly drawn signature overwrites the saved one; with 0 nothing is drawn
 * and the saved data is resent at once. The image work and the network call run on plain worker
 * threads. They report back only through handler messages, and handleMessage picks the next
 * screen. The message encoder and decoder get this activity as InteractWithPos and obtain each MAC
 * from the card reader through generateMacWithPos, which blocks its thread while it polls.
 */
package com.bramelin.mobile.ui.landi;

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
import android.widget.TextView;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
import com.bramelin.mobile.client.business.BusinessSJCzSignPicImpl;
import com.bramelin.mobile.client.business.BusinessSignPicImpl;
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
import com.bramelin.mobile.ui.UIKcSuccessOrFail;
import com.bramelin.mobile.ui.UIRzInfoActivity;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.bramelin.mobile.utils.BitmapConvertor;
import com.bramelin.mobile.utils.Compressor;
import com.bramelin.mobile.utils.PicTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ElecSignNew;
import com.bramelin.okhttp.responseBean.TradeItemBean;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Implements InteractWithPos so that PosMessageEncoder and PosMessageDecoder, given this activity,
 * can ask it for a MAC computed by the card reader.
 */
public class LDSign extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes that worker threads post to handler. NO_SIGNAGUTER only shows a toast and
     * leaves the screen open; the other two also change screens or show the result dialog.
     */
    private static final int SIGN_SUCCESS = 1;

    private static final int SIGN_FAILED = -1;

    private static final int NO_SIGNAGUTER = -2;

    private ElecSignNew elecSign = null;

    private String srcmapPath;// 源图片路径

    private String jbgPath; // jbig图片路径

    private String monochromeMapPath;// 单色图片路径，用于转换成jbig

    private String fileDir; // 文件目录

    /**
     * Set by takeScreenShot from the JBIG file and hex-encoded in buildData. The signFlag 0 path
     * never fills it, because it reads the saved hex string instead.
     */
    private byte[] signPic; // 签名图片的字节数组

    /**
     * Taken from the intent for signFlag 2 and saved under sign_f55_ plus the reference number.
     * For signFlag 0 it is replaced by the saved value.
     */
    private String field55ForSign;//签名的55域

    /**
     * Used as the suffix of both local storage keys. For signFlag 0 and 1 setupViews overwrites it
     * with the order's external id.
     */
    private String retrievalReferenceNumber; //检索参考号

    private String activityFlag;

    private String cardType;

    /**
     * 0 如果是3000 且已经签过名走该分支 1 如果是3000但没签名走该分支 2 如果非3000走该分支
     */
    private int signFlag = 2; //签名类型 默认首刷

    /**
     * Defaults to 21 when the intent has no value. The value 92 sends success, failure and cancel
     * to UIRzInfoActivity instead of the usual screens.
     */
    private int currentBusinessType;

    private TradeItemBean toSignOrderInfo = null; //多次签名时候需要签名的订单

    /**
     * The MAC returned by the previous call. It is kept between calls so that the polling loop can
     * tell a new reader result from a stale one.
     */
    private String mac = null;

    /**
     * Written on the reader's callback thread and read by the polling thread. volatile makes each
     * write visible to the poll without a lock.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    /**
     * Initialised when the activity is constructed on the main thread, so this no-argument Handler
     * is bound to the main looper and handleMessage runs on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Closes the progress dialog shown before the worker thread started. Every message,
            // NO_SIGNAGUTER included, also sets AppContext.updateOrders.
            Tools.closeDialog();
            AppContext.updateOrders = true;
            switch (msg.what) {
                case NO_SIGNAGUTER:
                    Tools.showToast(LDSign.this, getString(R.string.plz_sign));
                    break;

                case SIGN_FAILED: {
                    // For business type 92 a failure is handled like a success: the stored data is
                    // cleared and UIRzInfoActivity opens with the card type.
                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent intent = new Intent(LDSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        // Passing false removes only the JBIG file and keeps the sign_f55_ and
                        // sign_pic_ entries, so a later signFlag 0 run can resend them.
                        deleteTempFile(false);
                        // The reason is filled into the sign_failed string, for example "E69#05"
                        // for a server response code of 05.
                        String reason = (msg.obj == null) ? "" : (String) msg.obj;
                        // With the "kc" flag this failure path opens the result screen with state
                        // "fail".
                        if ("kc".equals(activityFlag)) {
                            Intent intent = new Intent(LDSign.this, UIKcSuccessOrFail.class);
                            intent.putExtra("state", "fail");
                            startActivity(intent);
                            finish();
                        } else {
                            showResultDialog(getString(R.string.sign_failed, reason));
                        }
                    }
                }
                    break;

                case SIGN_SUCCESS: {
                    // undoCount is lowered on each success and never goes below 0. The "next"
                    // button of showResultDialog reads this counter.
                    if (AppContext.undoCount > 0) {
                        AppContext.undoCount--;
                    }
                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent intent = new Intent(LDSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        deleteTempFile(true);
                        if ("kc".equals(activityFlag)) {
                            Intent intent = new Intent(LDSign.this, UIKcSuccessOrFail.class);
                            intent.putExtra("state", "succ");
                            startActivity(intent);
                            finish();
                        } else {
                            showResultDialog(getString(R.string.sign_success));
                        }
                    }
                }
                    break;

            }
        }
    };

    /**
     * Always deletes the JBIG file if it exists. With needClearData it also removes both stored
     * entries; for reference number 123456789012 the keys are sign_f55_123456789012 and
     * sign_pic_123456789012.
     */
    private void deleteTempFile(boolean needClearData) {
        File file = new File(jbgPath);
        if (file.exists()) {
            file.delete();
        }

        if (needClearData) {
            LefuLogger.info("del sign-f55 data from local, key:" + "sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
            LefuLogger.info("del sign-pic data from local, key:" + "sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign);
        setupViews();
    }

    /**
     * Wires up the views, sets the file paths, greys out both buttons until the first drag, and
     * reads the intent. It then either starts the signFlag 0 resend or draws the watermark.
     */
    private void setupViews() {
        ((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);

        // All three image files sit in the app's private files directory under fixed names, so
        // each signature overwrites the files of the one before.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        TextView back = (TextView) findViewById(R.id.tv_header_left_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");

        // The grey placeholders are shown and the real buttons hidden until MyOnTouchListener sees
        // a drag. The clear button brings this state back.
        findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.clear).setVisibility(View.GONE);

        findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.sign_sure).setVisibility(View.GONE);

        elecSign.setOnTouchListener(new MyOnTouchListener());

        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        // A missing extra gives 2, the first-signature path.
        signFlag = intent.getIntExtra("signFlag", 2);
        activityFlag = intent.getStringExtra("activity_flag");
        cardType = intent.getStringExtra("ICFlag");
        field55ForSign = intent.getStringExtra("field55ForSign");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);

        // Flags 0 and 1 need the toSignOrderInfo extra. The card number, amounts, reference
        // number, batch and trace number of that order replace the AppContext values used by
        // buildData and printLog.
        if (signFlag == 0 || signFlag == 1) {
            // 对于签名补录来说 它的卡号 金额都是从toSignOrderInfo里面得到
            toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
            AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
            AppContext.amountForShow = toSignOrderInfo.getAmount();
            // amountForShow keeps the raw order amount for display, while amount is the
            // Tools.formatAmount form that goes into field 4.
            AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
            retrievalReferenceNumber = toSignOrderInfo.getExternalId();
            AppContext.batchNo = toSignOrderInfo.getBatchNo();
            AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
        }
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        // signFlag 0 skips the watermark and sends at once on a worker thread from stored data.
        // The uncancelable dialog stays up until handleMessage closes it.
        if (signFlag == 0) {
            Tools.showDialogUnCancelable(this);
            new Thread() {
                @Override
                public void run() {
                    buildData();
                }
            }.start();
        } else {
            String uniqueSrc;
            // signFlag is not 0 inside this branch, so the order-based source applies to 1, and
            // the intent's uniqueSrc to 2 or any other value.
            if (signFlag == 0 || signFlag == 1) {
                // The order's trade date without dashes followed by its external id.
                uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "") + toSignOrderInfo.getExternalId();
            } else {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc");
            }

            // BCD packs two decimal digits into each byte, so the two copies below need at least
            // 16 digits to fill bytes 0 to 7.
            byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);

            byte[] header = new byte[4];
            byte[] footer = new byte[4];

            System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
            System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);

            // The first 4 bytes are XORed with the next 4, giving 8 hex characters. For example,
            // bytes 12 34 56 78 and 00 00 00 01 give 12345679.
            String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(header, footer, 4));
            elecSign.setWaterMarkText(uniqueCode);
        }

    }

    /**
     * Returns false so the canvas still gets each event and draws the stroke. A tap without
     * movement does not enable the buttons.
     */
    private class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                findViewById(R.id.clear_gray).setVisibility(View.GONE);
                findViewById(R.id.clear).setVisibility(View.VISIBLE);

                findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
                findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
            }
            return false;
        }

    }

    /**
     * Runs on the UI thread from handleMessage. It re-enables the canvas and shows a toast, then a
     * dialog that either starts a new payment or opens the trade list.
     */
    private void showResultDialog(String content) {
        Tools.closeDialog();
        elecSign.setEnabled(true);
        Tools.showToast(this, content);
        new SignDialog.Builder(this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The next payment screen opens only once undoCount has reached 0. Otherwise a
                // notice is shown and this screen stays.
                if (AppContext.undoCount <= 0) {
                    // A VIP flag of "S" or "Y" opens ConsumeScreenVip with the VIP content. Any
                    // other value opens ConsumeScreen.
                    if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                        Intent intent = new Intent(LDSign.this, ConsumeScreenVip.class);
                        intent.putExtra("content", AppContext.getVipContent());
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(LDSign.this, ConsumeScreen.class));
                    }
                    finish();
                } else {
                    Tools.showNotify(LDSign.this, getString(R.string.check_sign_tips));
                }
            }
        }).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(LDSign.this, UITradeManageActivity.class));
                finish();
            }
        }).create().show();
    }

    /**
     * Asks whether to leave without signing. Confirming goes to UIRzInfoActivity for business type
     * 92 and to the trade list otherwise; the negative button only closes the dialog and keeps the
     * drawing.
     */
    private void showCancelDialog() {
        View dialogView = ((LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_content, null);

        ((TextView) dialogView.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
        new AlertDialog.Builder(this).setCustomTitle(dialogView).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (currentBusinessType == 92) {
                    Intent intent = new Intent(LDSign.this, UIRzInfoActivity.class);
                    intent.putExtra("ICFlag", cardType);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(LDSign.this, UITradeManageActivity.class));
                }
                finish();
            }
        }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    /**
     * Checks in order: something drawn, the watermark test, at least 6 strokes, a network
     * connection and a linked M35 reader. Only when all pass does a worker thread start; with 5
     * strokes the user sees stroke_limit.
     */
    private void btnClick() {
        if (elecSign.isSigned() == false) {
            Tools.showToast(this, getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            Tools.showToast(this, getString(R.string.resign_tips));
        } else if (elecSign.getStrokeCount() < 6) {
            Tools.showToast(this, getString(R.string.stroke_limit));
        } else if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.M35)) {
                Tools.showDialogUnCancelable(this);
                new Thread() {
                    @Override
                    public void run() {
                    try {
                        takeScreenShot();
                    } catch (Exception err) {
                        LefuLogger.error("sign err:", err);
                        // Errors in buildData are caught there, so this catch mostly gets image
                        // conversion errors. NO_SIGNAGUTER ignores the message text and only asks
                        // the user to sign again.
                        UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
                    }
                    }
                }.start();
            } else {
                Tools.showNotify(this, "请先初始化您的刷卡器");
            }
        } else {
            Tools.toastNoNetWork(this);
        }
    }

    /**
     * Pipeline: the view bitmap becomes black and white, then a byte matrix, then a BMP at
     * srcmapPath. That is decoded again, converted to a monochrome BMP and encoded to JBIG. bm is
     * recycled once its bytes are taken. If decoding, conversion or bmp2jbg fails, buildData is
     * not reached and an exception is thrown.
     */
    public void takeScreenShot() throws Exception {
        Bitmap bm = elecSign.getViewBitmap(true);
        bm = PicTools.convertToBlackWhite(bm);
        byte[][] imgData = Compressor.img2Byte(bm);
        bm.recycle();
        Compressor.writeBytesToBmp(imgData, srcmapPath);

        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
        if (inputBitmap != null) {
            boolean flag;
            BitmapConvertor convertor = new BitmapConvertor();
            // 先将图片转换为单色位图存放到指定路径
            flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
            if (flag == true) {
                // 将单色位图转换转jbig格式
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);

                if (status == 0) {
                    // signPic has to be set before buildData runs, because buildData hex-encodes
                    // it for signFlag 2 and 1.
                    signPic = Tools.readFileSdcard(jbgPath);
                    buildData();
                    return;
                }
            }
        }
        throw new Exception("sign image conversion failed");
    }

    /**
     * Runs on a worker thread. It fills the card, amount, reference, batch, trace, terminal and
     * store fields, adds fields 55 and 63 according to signFlag, encodes with a MAC, sends,
     * decodes the reply and posts exactly one handler message for each outcome.
     */
    private void buildData() {
        RequestSignPicBean requestSignPicBean;
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGNATURE);
            //字段2
            unionPayBean.setPan(AppContext.debitCardNoField2);
            //字段4
            unionPayBean.setAmount(AppContext.amount);
            //字段37
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            //字段60.2
            unionPayBean.setBatchNo(AppContext.batchNo);
            //字段11
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            //字段41
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            //字段42
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

            // Field 55 is saved and sent only when AppContext.cardType is "IC_CARD". That is the
            // static AppContext field, not the ICFlag value in this class's cardType field.
            if (signFlag == 2) {
                String signData;
                if ("IC_CARD".equals(AppContext.cardType)) {
                    //存放55域数据
                    LefuLogger.info("save sign-f55 data to local, key:" + "sign_f55_" + retrievalReferenceNumber);
                    AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
                    LefuLogger.info("save sign-f55 data to local");
                    //字段55
                    unionPayBean.setICSystemRelated(field55ForSign);
                }

                // 将签名转换为十六进制字符串数据并保存到本地，用于后续签名补录
                LefuLogger.info("save sign-pic data to local, key:" + "sign_pic_" + retrievalReferenceNumber);
                // Hex encoding doubles the length: a 1500-byte image gives 3000 characters and
                // passes, a 1501-byte image gives 3002 and fails. The check comes before saving,
                // so an oversized signature is never stored.
                signData = ISO8583Utile.bytesToHexString(signPic);
                LefuLogger.info("debug- sign size:" + signData.length());
                if (signData.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                    return;
                }
                // Saved so that a later signFlag 0 run for the same reference number can resend
                // this signature.
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
                LefuLogger.info("save sign-pic data to local, value:" + signData);
                //字段63
                unionPayBean.setSwitchingData(signData);
            } else if (signFlag == 1) {
                // Uses the same size limit as signFlag 2 and overwrites the sign_pic_ entry. Field
                // 55 is neither set nor saved on this path.
                String signData = ISO8583Utile.bytesToHexString(signPic);
                LefuLogger.info("debug- sign size:" + signData.length());
                if (signData.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                    return;
                }
                //将补录中的签名存放到同一个文件中
                AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
                LefuLogger.info("save sign-pic data to local, key:" + "sign_pic_" + retrievalReferenceNumber);
                LefuLogger.info("save sign-pic data to local, value:" + signData);
                //字段63
                unionPayBean.setSwitchingData(signData);
            } else if (signFlag == 0) {
                //读出55域数据
                LefuLogger.info("read sign-f55 data from local, key:" + "sign_f55_" + retrievalReferenceNumber);
                // signFlag 0 sends field 55 and the signature exactly as they were stored, without
                // using signPic or the canvas.
                field55ForSign = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
                LefuLogger.info("read sign-f55 data from local");
                //字段55
                unionPayBean.setICSystemRelated(field55ForSign);

                LefuLogger.info("read sign-pic data from local, key:" + "sign_pic_" + retrievalReferenceNumber);
                String signData = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
                LefuLogger.info("read sign-pic data from local, value:" + signData);
                //字段63
                unionPayBean.setSwitchingData(signData);
            }

            unionPayBean.setMsgTypeCode("22");
            extendPayBean.setUnionPayBean(unionPayBean);
            // The encoder gets this activity as InteractWithPos, so this call can block for up to
            // about 20 seconds in generateMacWithPos. An IllegalStateException from there that
            // reaches this method ends in the generic catch with reason E70.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            requestSignPicBean = new RequestSignPicBean();
            requestSignPicBean.field5 = AppContext.getDevUniqueID();
            requestSignPicBean.loginKey = AppContext.getLoginKey();
            requestSignPicBean.macKey = AppContext.getMacKey();
            requestSignPicBean.operatorCode = AppContext.getOperatorCode();
            // Flags 0 and 1 pass the fixed string "3000" as the second setData argument; signFlag
            // 2 passes AppContext.timeTrace.
            if (signFlag == 0 || signFlag == 1) {
                requestSignPicBean.setData(sendData, "3000");
            } else {
                requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
            }
            printLog(requestSignPicBean);
            LefuLogger.info("current-purchase-time:" + AppContext.timeTrace);

            ResponseSignPicBean responseSignPicBean;
            // The "kc" flag sends through BusinessSJCzSignPicImpl, and every other value through
            // BusinessSignPicImpl. Both take the same request and return a ResponseSignPicBean.
            if ("kc".equals(activityFlag)) {
                BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
                responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
            } else {
                BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
                responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
            }
            printLog(requestSignPicBean);
            LefuLogger.info("debug- send" + responseSignPicBean.responseCode);

            // Two levels of codes: the outer responseCode must be "00" before msg8583 is decoded
            // and its own response code checked. Outer "01" or "02" give error_phone_mac, and any
            // other outer code, such as "05", gives "E69#05".
            if ("00".equals(responseSignPicBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);

                LefuLogger.info("debug- send2" + resUnionPayBean.responseCode);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    // The server accepted the request but the ISO 8583 reply carries a non-"00"
                    // code, which is reported with the E68# prefix.
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E68#" + resUnionPayBean.getResponseCode());
                }
            } else if ("01".equals(responseSignPicBean.responseCode)
                    || "02".equals(responseSignPicBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E69#" + responseSignPicBean.responseCode);
            }
        } catch (MacCheckException e) {
            // errorType 1 is shown as error_phone_mac; every other type as error_msg_8583_mac.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            LefuLogger.error("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E70");
        }
    }

    /**
     * The volume keys are consumed and do nothing. Back leaves at once for signFlag 0 and 1, and
     * asks for confirmation for signFlag 2 and other values.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // 如果音量上下键被按下，就return true呆在本界面。
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (signFlag == 0 || signFlag == 1) {
                startActivity(new Intent(this, UITradeManageActivity.class));
                finish();
            } else {
                showCancelDialog();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                // Logs an analytics event with the "sign_m35" tag, then follows the same exit rule
                // as the back key.
                Tools.dataCount(this, AppContext.event_id, "sign_m35", "返回");
                if (signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(this, UITradeManageActivity.class));
                    finish();
                } else {
                    showCancelDialog();
                }
                break;
            case R.id.clear:
                Tools.dataCount(this, AppContext.event_id, "sign_m35", "重新签名");
                // After clearing, both buttons go back to grey, so a new drag is needed before the
                // signature can be confirmed.
                elecSign.clearCanvas();
                findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
                findViewById(R.id.clear).setVisibility(View.GONE);

                findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
                findViewById(R.id.sign_sure).setVisibility(View.GONE);
                break;
            case R.id.sign_sure:
                Tools.dataCount(this, AppContext.event_id, "sign_m35", "确认签名");
                btnClick();
                break;
            default:
                break;
        }
    }

    /**
     * Called by the encoder or decoder on the buildData worker thread, never on the UI thread,
     * because it sleeps. It returns the reader's MAC bytes decoded as ASCII.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // mac源码后补16个十六进制0再计算mac
        macFailed = false;
        // For example, source "AB" becomes "AB0000000000000000", which is 9 bytes after hex
        // decoding.
        AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"), new BasicReaderListeners.CalcMacListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                LefuLogger.info("计算mac失败:" + errorCode + "," + errorMessage);
                // A reader error ends the polling loop below with an exception.
                macFailed = true;
            }

            @Override
            public void onCalcMacSucc(byte[] mac) {
                try {
                    oldMac = new String(mac, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                LefuLogger.info("get mac:" + oldMac);
            }
        });

        // 每200ms检查一次，最多约20s，拿到新的mac就跳出循环
        int i = 0;
        // Polls every 200 ms while i runs 0..100, so about 101 × 200 ms ≈ 20 s at most, and blocks
        // the calling thread the whole time. The loop ends only when oldMac is non-null and
        // differs from the value mac kept from the previous call. A reader error or the timeout
        // ends it with an exception.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
                if (macFailed) {
                    throw new IllegalStateException("calculate mac failed");
                }
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                continue;
            }
        }

        // i only goes above 100 when the loop runs out. A break leaves i at 100 or less.
        if (i > 100) {
            throw new IllegalStateException("mac not returned by reader");
        }
        LefuLogger.info("generate mac: " + mac);
        return mac;
    }

    /**
     * Closes any open progress dialog when the screen loses focus, and ends the analytics page
     * started in onResume.
     */
    @Override
    protected void onPause() {
        Tools.closeDialog();
        super.onPause();
        //统计
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }

    /**
     * Drops the handler reference before finishing. Each navigation path in this class calls
     * finish right after startActivity.
     */
    @Override
    public void finish() {
        System.gc();
        handler = null;
        super.finish();
    }

    /**
     * A RESULT_OK return for request code 200 runs the whole check-and-send path of btnClick
     * again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 200) {
                btnClick();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, and called once before and once after the send. Apart from the request's operator
     * code and field5, every logged value is read from AppContext when the method runs.
     */
    public static void printLog(RequestSignPicBean requestTransBean) {
        StringBuffer sb = new StringBuffer();
        // The keys, ID and card numbers, chip data, sequence number, expiry, track 2 and PIN block
        // are masked as "***". The method is called both before and after the send.
        sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode)
                .append("  requestTransBean.macKey : " + "***")
                .append(" requestTransBean.loginKey " + "***")
                .append(" requestTransBean.field5 " + requestTransBean.field5)
                .append(" .idNoForCCPB ***")
                .append(" .batchNo " + AppContext.batchNo)
                .append(" .creditCardNoField48 ***")
                .append(" .getStoreCode " + AppContext.getStoreCode())
                .append(" .getTerminalCode " + AppContext.getTerminalCode())
                .append(" .track2Data " + "***")
                .append(" .systemTrackingNumber " + AppContext.systemTrackingNumber)
                .append(" .amount " + AppContext.amount)
                .append(" .field55 ***")
                .append(" .panSerial ***")
                .append(" .validity ***")
                .append(" .pinBlock " + "***");

        LefuLogger.info(sb.toString());
    }

    /**
     * Starts the analytics page and session that onPause ends.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
    }

}
