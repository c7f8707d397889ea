/*
 * Captures a handwritten signature for a card transaction, turns it into JBIG data and sends it
 * with the transaction fields as an ISO 8583 signature message, then sends the user on according
 * to the result. setupViews reads the intent: with signFlag 0 it resends a stored signature at
 * once on a background thread; otherwise it draws a watermark derived from the transaction and
 * waits for the user to sign and confirm. Confirming runs takeScreenShot and then buildData off
 * the main thread. For flags 1 and 2, buildData saves the hex signature (and, for flag 2 on IC
 * cards, field 55) under keys built from the retrieval reference number before sending, so a
 * failed send can later be repeated with signFlag 0. Every outcome comes back to the UI thread as
 * a handler message, which clears temporary data and opens the next screen.
 */
package com.bramelin.mobile.ui.dralero;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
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
 * 电子签名
 */
public class STSign extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Handler message code posted by buildData when both the outer response code and the decoded
     * ISO 8583 response code are "00".
     */
    private final static int SIGN_SUCCESS = 1;
    /**
     * Handler message code for every failed send, reader MAC error, timeout or oversized
     * signature; msg.obj carries the text shown in the failure message.
     */
    private final static int SIGN_FAILED = -1;
    /**
     * Handler message code posted when the signature image cannot be converted; the handler
     * answers with the plz_sign toast.
     */
    private final static int NO_SIGNAGUTER = -2;
    /**
     * IC card data sent as the ICSystemRelated field: taken from the intent, or read back from
     * local storage when signFlag is 0.
     */
    private String field55ForSign;
    /**
     * Key suffix for the locally stored field 55 and signature data, and a field of the outgoing
     * message; replaced by the order's external id when signFlag is 0 or 1.
     */
    private String retrievalReferenceNumber;
    private int signFlag = 2; //0:读取本地存储的数据 ,1:接受本地传递过来的数据； 2：实时获取数据

    /**
     * Working files in the app's files directory: the raw BMP written from the canvas, the JBIG
     * output and the monochrome BMP fed to the JBIG encoder, in the order takeScreenShot uses
     * them.
     */
    private String srcmapPath, jbgPath, monochromeMapPath;
    private ElecSignNew elecSign = null;
    private String fileDir;
    /**
     * JBIG bytes read from jbgPath by takeScreenShot; buildData only reads it for flags 1 and 2,
     * because flag 0 reuses stored hex data.
     */
    private byte[] signPic;
    /**
     * "kc" selects the BusinessSJCzSignPicImpl sender and the UIKcSuccessOrFail result screen
     * instead of the result dialog.
     */
    private String activityFlag;
    /**
     * Stored order passed in when re-signing (signFlag 0 or 1); its values overwrite the
     * AppContext transaction fields that buildData reads.
     */
    private TradeItemBean toSignOrderInfo = null;
    private String cardType;
    /**
     * Defaults to 21 when the intent lacks it; the value 92 sends every result, and the cancel
     * dialog, to UIRzInfoActivity.
     */
    private int currentBusinessType;
    /**
     * Value returned by generateMacWithPos; copied from oldMac only once the polling loop sees it.
     */
    private String mac = null;
    /**
     * Written on the reader's callback thread and read by the polling loop on the sending thread,
     * which is why both this and macFailed are volatile.
     */
    private volatile String oldMac = null;
    /**
     * Set by the reader's onError callback so that the polling loop stops early and buildData's
     * MacCheckException handler does not post a second failure.
     */
    private volatile boolean macFailed = false;

    /**
     * Runs on the main thread and receives the results posted by buildData, btnClick and the MAC
     * callback from background threads.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Each message first closes the progress dialog and sets updateOrders so that the
            // order list refreshes.
            Tools.closeDialog();
            AppContext.updateOrders = true;//更新订单列表

            switch (msg.what) {
                case SIGN_FAILED:    //失败

                    // Business type 92 clears the JBIG file and the stored data whatever the
                    // result and opens UIRzInfoActivity with the card flag.
                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent intent = new Intent(STSign.this,
                                UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    // 删除签名文件
                    deleteTempFile(false);

                    // Reason text, for example "F68#05" when the server answers 05, inserted into
                    // the sign_failed string.
                    String str = msg.obj == null ? "" : (String) msg.obj;

                    if ("kc".equals(activityFlag)) {
                        Intent intent = new Intent(STSign.this,
                                UIKcSuccessOrFail.class);
                        intent.putExtra("state", "fail");
                        startActivity(intent);
                        finish();
                    } else {
                        showResultDialog(getString(R.string.sign_failed, str));
                    }
                    break;
                case SIGN_SUCCESS:                    //签名成功

                    // A successful send lowers the pending count checked by the result dialog, but
                    // never below zero.
                    if (AppContext.undoCount > 0) {
                        AppContext.undoCount--;
                    }

                    if (currentBusinessType == 92) {
                        deleteTempFile(true);
                        Intent intent = new Intent(STSign.this,
                                UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    // After success the stored data is no longer needed, so both keys for this
                    // retrieval reference number are removed.
                    deleteTempFile(true);

                    if ("kc".equals(activityFlag)) {
                        Intent intent = new Intent(STSign.this,
                                UIKcSuccessOrFail.class);
                        intent.putExtra("state", "succ");
                        startActivity(intent);
                        finish();
                    } else {
                        showResultDialog(getString(R.string.sign_success));
                    }
                    break;
                // Shows a prompt only; the screen stays open so the user can sign again.
                case NO_SIGNAGUTER:
                    Tools.showToast(STSign.this,
                            getString(R.string.plz_sign));
            }
        }

        ;
    };

    /**
     * Always removes the JBIG file; when needClearData is true it also deletes the two stored
     * entries keyed by the retrieval reference number. Requires jbgPath, which setupViews sets.
     */
    private void deleteTempFile(boolean needClearData) {
        File file = new File(jbgPath);
        if (file.exists()) {
            file.delete();
        }

        if (needClearData) {
            LefuLogger.i("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
            // Keys must match the ones buildData writes, for example sign_f55_ followed by the
            // reference number.
            AppContext.commonDelData(STSign.this, "sign_f55_" + retrievalReferenceNumber);
            LefuLogger.i("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(STSign.this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be in place before setupViews looks up its views.
        setContentView(R.layout.elec_sign);
        setupViews();

    }

    //初始化界面
    private void setupViews() {
        TextView amount = (TextView) findViewById(R.id.amount);

        // 客户姓名
        TextView custName = (TextView) findViewById(R.id.customer_name_090);
        custName.setText(AppContext.getCustomerName());

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);

        // All working files live in the app's private files directory and share fixed names, so
        // each run overwrites the previous files.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        TextView back = (TextView) findViewById(R.id.tv_header_left_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(STSign.this);

        TextView title = (TextView) findViewById(R.id.tv_header_title);
        title.setText("电子签名");

        // Clear and confirm start as their gray, inactive versions; the touch listener swaps in
        // the active buttons once the user draws.
        findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.clear).setVisibility(View.GONE);
        findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.sign_sure).setVisibility(View.GONE);

        elecSign.setOnTouchListener(new MyOnTouchListener());

        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        // Missing extras fall back to signFlag 2 (a live signature) and, further on, business type
        // 21.
        signFlag = intent.getIntExtra("signFlag", 2);
        activityFlag = intent.getStringExtra("activity_flag");
        cardType = intent.getStringExtra("ICFlag");
        field55ForSign = intent.getStringExtra("field55ForSign");
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);

        // For re-signing, the stored order overwrites the shared AppContext card number, amounts,
        // batch and trace numbers, so buildData sends that order's values rather than the last
        // live purchase.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (TradeItemBean) intent.getSerializableExtra("toSignOrderInfo");
            AppContext.debitCardNoField2 = toSignOrderInfo
                    .getRealCardNo();
            AppContext.amountForShow = toSignOrderInfo.getAmount();
            // amountForShow keeps the order's amount for display, while amount holds the
            // Tools.formatAmount version placed in the message.
            AppContext.amount = Tools.formatAmount(toSignOrderInfo
                    .getAmount());
            retrievalReferenceNumber = toSignOrderInfo.getExternalId();
            AppContext.batchNo = toSignOrderInfo.getBatchNo();
            AppContext.systemTrackingNumber = toSignOrderInfo
                    .getTraceNo();

        }
        amount.setText(AppContext.amountForShow);

        // signFlag 0 skips drawing: a new signature is not needed, and buildData resends stored
        // data under an uncancelable progress dialog.
        if (signFlag == 0) {//处于立即发送
            Tools.showDialogUnCancelable(STSign.this);
            new Thread() {
                public void run() {
                    buildData();
                }
            }.start();
        } else {
            String uniqueSrc;
            // Here the only flags left are 1 and 2: flag 1 builds the source from the order's
            // trade date without hyphens plus its external id, and flag 2 takes uniqueSrc from the
            // intent.
            if (signFlag == 0 || signFlag == 1) {
                uniqueSrc = toSignOrderInfo.getTradeDate().replace("-", "")
                        + toSignOrderInfo.getExternalId();
            } else {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc");
            }
            // The source has to pack into at least 8 BCD bytes, or the copies below throw; bytes 0
            // to 3 and 4 to 7 are split into two 4-byte halves.
            byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
            byte[] header = new byte[4];
            byte[] footer = new byte[4];
            System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
            System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
            // The two halves are combined by getXorbyte into 4 bytes, whose hex form becomes the
            // watermark that btnClick later requires the signature to pass through.
            String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile
                    .getXorbyte(header, footer, 4));
            elecSign.setWaterMarkText(uniqueCode);

        }
    }

    //提示对话框
    private void showResultDialog(String msg) {
        // Shows a toast with the result and then a dialog offering the next purchase or the trade
        // list, and re-enables the canvas.
        Tools.closeDialog();

        elecSign.setEnabled(true);
        Tools.showToast(this, msg);

        SignDialog.Builder builder = new SignDialog.Builder(STSign.this);
        builder.setPositiveButton(R.string.consume_next,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // A new purchase is only allowed once no unsigned transactions remain;
                        // otherwise the check_sign_tips notice keeps the user here.
                        if (AppContext.undoCount <= 0) {
                            // VIP flags "S" and "Y" open ConsumeScreenVip with the VIP content;
                            // any other value opens the normal ConsumeScreen.
                            if ((TextUtils.equals("S", AppContext.getVipFlag())) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                                //跳转到vip页面
                                Intent mIntent = new Intent(STSign.this, ConsumeScreenVip.class);
                                mIntent.putExtra("content", AppContext.getVipContent());
                                startActivity(mIntent);
                            } else {
                                startActivity(new Intent(STSign.this,
                                        ConsumeScreen.class));
                            }
                            finish();
                        } else {
                            Tools.showNotify(STSign.this,
                                    getString(R.string.check_sign_tips));
                        }
                    }
                });
        // The negative button always leaves for the trade list, whatever the pending count.
        builder.setNegativeButton(R.string.refresh_order_list,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        startActivity(new Intent(STSign.this,
                                UITradeManageActivity.class));
                        finish();
                    }
                }).create().show();
    }

    //显示取消对话框
    private void showCancelDialog() {
        // Asks whether to leave a live signature unsent; reversale_tips holds the message and
        // resume_sign just closes the dialog.
        View customView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_content, null);
        TextView tvMsg = (TextView) customView.findViewById(R.id.dialog_content_tv);
        tvMsg.setText(R.string.reversale_tips);
        new AlertDialog.Builder(STSign.this)
                .setCustomTitle(customView)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Confirming leaves without sending: business type 92 goes back to
                                // UIRzInfoActivity and every other type to the trade list.
                                if (currentBusinessType == 92) {
                                    Intent intent = new Intent(STSign.this,
                                            UIRzInfoActivity.class);
                                    intent.putExtra("ICFlag", cardType);
                                    startActivity(intent);
                                } else {
                                    startActivity(new Intent(STSign.this,
                                            UITradeManageActivity.class));
                                }
                                finish();
                            }
                        })
                .setNegativeButton(R.string.resume_sign,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Turns on the clear and confirm buttons as soon as the user drags on the canvas.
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
            // Returning false leaves the event unconsumed, so ElecSignNew still receives it and
            // draws the stroke.
            return false;
        }
    }

    /**
     * Checks, in order, that something is drawn, that the stroke passes through the watermark and
     * that there are at least 6 strokes; a network connection and a linked C821 reader are then
     * required before sending on a background thread.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            Tools.showToast(STSign.this,
                    getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            Tools.showToast(STSign.this,
                    getString(R.string.resign_tips));
        } else if (elecSign.getStrokeCount() < 6) {
            Tools.showToast(STSign.this,
                    getString(R.string.stroke_limit));
        } else {
            if (Tools.isNetAvail(this)) {
                // A linked reader is needed because generateMacWithPos asks AppContext.controller
                // for the MAC.
                if (Tools.checkBtLink(DevizeType.C821)) {
                    Tools.showDialogUnCancelable(STSign.this);
                    new Thread() {
                        public void run() {
                            try {
                                // Conversion and sending both run on this thread, so the network
                                // call and the MAC polling stay off the main thread.
                                takeScreenShot();
                            } catch (Exception e) {
                                LefuLogger.e("sign err:", e);
                                UIHelper.sendMsgToHandler(handler,
                                        NO_SIGNAGUTER,
                                        getString(R.string.sign_failed, "F6"));
                            }
                        }
                    }.start();
                } else {
                    Tools.showNotify(STSign.this, "请先初始化您的刷卡器");
                }
            } else {
                Tools.toastNoNetWork(STSign.this);
            }
        }
    }

    @SuppressWarnings("unused")
    public void takeScreenShot() throws Exception {

        // Turns the canvas into JBIG bytes in steps: view bitmap, black-and-white bitmap, byte
        // rows written as a BMP, monochrome BMP, and finally the JBIG file at jbgPath.
        Bitmap bm = elecSign.getViewBitmap(true); // 得到用户书写的签名图片
        Bitmap bitmap = PicTools.convertToBlackWhite(bm); // 黑白化处理
        // 压缩
        byte[][] ret = Compressor.img2Byte(bitmap);
        // The black-and-white bitmap is recycled once its bytes are extracted; it must not be used
        // after this.
        bitmap.recycle();
        // 写入bmp文件
        Compressor.writeBytesToBmp(ret, srcmapPath);

        // The BMP written just above is decoded again so that BitmapConvertor works on the file
        // contents rather than the in-memory bitmap.
        Bitmap bitmap2 = BitmapFactory.decodeFile(srcmapPath);
        // If decoding, conversion or JBIG encoding fails, buildData is not called and an exception
        // is thrown so the caller reports it to the handler.
        if (bitmap2 != null) {
            BitmapConvertor bitmapConvertor = new BitmapConvertor();
            boolean flag = bitmapConvertor.convertBitmap(bitmap2,
                    monochromeMapPath);
            if (flag) {
                // A status of 0 from bmp2jbg counts as success; any other value falls through to
                // the exception at the end.
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    // signPic must be filled before buildData, which turns it into hex for
                    // signFlag 1 and 2.
                    signPic = Tools.readFileSdcard(jbgPath);
                    buildData();
                    return;
                }
            }
        }
        throw new Exception("signature conversion failed");
    }

    /**
     * Runs on a background thread and builds the signature message from AppContext transaction
     * fields and this screen's data, encodes it, sends it and posts exactly one result message;
     * when the MAC step fails the reader callback posts the failure instead.
     */
    private void buildData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            // Every flag sends a SIGNATURE transaction; the flags differ only in where field 55
            // and the signature data come from.
            extendPayBean.setTransType(TransType.SIGNATURE);
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());//商户终端编号
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());//商户号
            if (signFlag == 2) {
                // Field 55 is saved and sent only when the shared card type is IC_CARD;
                // magnetic-stripe purchases send the signature alone.
                if ("IC_CARD".equals(AppContext.cardType)) {
                    LefuLogger.i("save sign-f55 data to local, key:sign_f55_" + retrievalReferenceNumber);
                    // Saved before sending so that a failed send can be retried later with
                    // signFlag 0, which reads these keys back.
                    AppContext.commonSaveData(STSign.this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
                    LefuLogger.i("save sign-f55 data to local, value:" + field55ForSign);
                    unionPayBean.setICSystemRelated(field55ForSign);
                }

                LefuLogger.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
                String signData = ISO8583Utile.bytesToHexString(signPic);
                LefuLogger.i("debug- sign size:" + signData.length());
                // The hex signature is capped at 3000 characters; a longer one fails before
                // anything is saved or sent.
                if (signData.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                            getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(STSign.this, "sign_pic_" + retrievalReferenceNumber, signData);
                LefuLogger.i("save sign-pic data to local, value:" + signData);
                unionPayBean.setSwitchingData(signData);
            } else if (signFlag == 1) {
                // Flag 1 re-signs a stored order: the new signature is saved under the order's
                // reference number, but no field 55 is set.
                String signData = ISO8583Utile.bytesToHexString(signPic);
                LefuLogger.i("debug- sign size:" + signData.length());
                if (signData.length() > 3000) {//长度超过3000，则返回
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                            getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(STSign.this, "sign_pic_" + retrievalReferenceNumber, signData);
                LefuLogger.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
                LefuLogger.i("save sign-pic data to local, value:" + signData);
                unionPayBean.setSwitchingData(signData);
            } else if (signFlag == 0) {
                LefuLogger.i("read sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
                // Flag 0 sends the values saved by an earlier attempt without checking them; the
                // keys depend only on the retrieval reference number.
                field55ForSign = AppContext.commonReadData(STSign.this, "sign_f55_" + retrievalReferenceNumber);
                LefuLogger.i("read sign-f55 data from local, value:" + field55ForSign);
                unionPayBean.setICSystemRelated(field55ForSign);

                LefuLogger.i("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
                String signData = AppContext.commonReadData(STSign.this, "sign_pic_" + retrievalReferenceNumber);
                LefuLogger.i("read sign-pic data from local, value:" + signData);
                unionPayBean.setSwitchingData(signData);
            }
            unionPayBean.setMsgTypeCode("22");

            extendPayBean.setUnionPayBean(unionPayBean);
            // The activity itself is handed over as the InteractWithPos argument;
            // generateMacWithPos below is its implementation here.
            byte[] bytes = PosMessageEncoder.encoding(extendPayBean, this);
            RequestSignPicBean signRequestBeen = new RequestSignPicBean();
            signRequestBeen.field5 = AppContext.getDevUniqueID();
            signRequestBeen.loginKey = AppContext.getLoginKey();
            signRequestBeen.macKey = AppContext.getMacKey();
            signRequestBeen.operatorCode = AppContext.getOperatorCode();

            // The second setData argument is the fixed "3000" when re-signing and the current
            // purchase's timeTrace for a live signature.
            if (signFlag == 0 || signFlag == 1) {

                signRequestBeen.setData(bytes, "3000");
            } else {
                signRequestBeen.setData(bytes, String.valueOf(AppContext.timeTrace));
            }

            LefuLogger.i("current-purchase-time:" + AppContext.timeTrace);

            ResponseSignPicBean signResponseBeen = null;
            // The "kc" flow sends through BusinessSJCzSignPicImpl and every other flow through
            // BusinessSignPicImpl; both return the same response type.
            if ("kc".equals(activityFlag)) {
                BusinessSJCzSignPicImpl signBusiness = new BusinessSJCzSignPicImpl();
                signResponseBeen = signBusiness.send(signRequestBeen);
            } else {
                BusinessSignPicImpl signBusiness = new BusinessSignPicImpl();
                signResponseBeen = signBusiness.send(signRequestBeen);
            }

            LefuLogger.i("debug- send" + signResponseBeen.responseCode);
            // Success needs two "00" codes: the outer response, and then the response code inside
            // the decoded msg8583. For example an outer "00" with an inner "51" posts "F67#51".
            if ("00".equals(signResponseBeen.responseCode)) {
                UnionPayBean bean = PosMessageDecoder.decoding(signResponseBeen.msg8583, this);
                LefuLogger.i("debug- send2" + bean.responseCode);
                if ("00".equals(bean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                            "F67#" + bean.getResponseCode());
                }
            } else if ("01".equals(signResponseBeen.responseCode)
                    || "02".equals(signResponseBeen.responseCode)) {
                // Outer codes "01" and "02" share the error_phone_mac message; any other outer
                // code is shown as "F68#" followed by the code.
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                        "F68#" + signResponseBeen.responseCode);
            }
        } catch (MacCheckException e) {
            // A reader error while computing the MAC has already been reported.
            if (macFailed) {
                return;
            }
            // An errorType of 1 maps to error_phone_mac; any other MAC check error maps to
            // error_msg_8583_mac.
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
            LefuLogger.e("fatal err:", e);
            // Any other exception, including a null response, ends as the generic code F70.
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F70");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing on this screen; back behaves like the header
        // back button.
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Re-sign flows leave straight for the trade list, while a live signature first
                // asks through showCancelDialog.
                if (signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(STSign.this,
                            UITradeManageActivity.class));
                    finish();
                } else {
                    showCancelDialog();
                }
                break;
            default:
                // Every other key keeps its default handling.
                flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                Tools.dataCount(STSign.this, AppContext.event_id, "sign_c821", "返回");
                // Same rule as the back key: signFlag 0 or 1 leaves at once, signFlag 2 asks
                // first.
                if (signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(STSign.this,
                            UITradeManageActivity.class));
                    finish();
                } else {
                    showCancelDialog();
                }
                break;
            case R.id.clear:
                Tools.dataCount(STSign.this, AppContext.event_id, "sign_c821", "重新签名");
                // After clearing, the buttons go back to gray until the next drag brings them
                // back.
                elecSign.clearCanvas();
                findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
                findViewById(R.id.clear).setVisibility(View.GONE);
                findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
                findViewById(R.id.sign_sure).setVisibility(View.GONE);
                break;
            case R.id.sign_sure:
                Tools.dataCount(STSign.this, AppContext.event_id, "sign_c821", "确认签名");
                btnClick();
                break;
            default:
                break;
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        // Called while the message is being encoded, on the sending thread; it blocks there until
        // the reader answers or the polling limit is reached.
        byte[] src = StringUtil.hexStr2Bytes(macXORSource);
        // The three values are reset on each call so that a result left from an earlier call
        // cannot be returned.
        macFailed = false;
        oldMac = null;
        mac = null;
        // calMac answers through the callback on another thread; the loop below waits for it.
        AppContext.controller.calMac(0, src, new MPOSControllerCallback() {

            @Override
            public void onCalMACSuc(byte[] data) {
                try {
                    // The reader's MAC bytes are turned into text as US-ASCII.
                    oldMac = new String(data, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                LefuLogger.i("get mac:" + oldMac);
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                LefuLogger.i("计算mac失败:" + statusCode + "," + errorMessage);
                // The flag is set before the failure is posted, so the polling loop and buildData
                // both see that it is already reported.
                macFailed = true;
                // The reader's status code goes into the failure text, for example "F69#5" for
                // status 5.
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F69#"
                        + statusCode);
            }
        });
        //签名模块中可能会卡在mac阻塞时间可能会有问题还
        int i = 0;
        // Polls every 200 ms for up to 101 rounds, so the wait is at most about 20 seconds. It
        // stops early when the reader reports an error or oldMac holds a value.
        // Both values are cleared first, so if that never happens, the method returns null.
        while (i <= 100) {
            try {
                // An InterruptedException skips the counter increment, so an interrupted round
                // does not count toward the 101 rounds.
                Thread.sleep(200);
                LefuLogger.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (macFailed) {
                    break;
                }
                if (oldMac != null) {
                    // Only here does mac take a value, so a null return means the reader never
                    // answered within the polling time.
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }
        LefuLogger.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onPause() {
        // The progress dialog is closed whenever the screen leaves the foreground, and the page
        // end is reported to the analytics agent.
        Tools.closeDialog();
        super.onPause();
        //友盟统计
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        // Requests a garbage collection and drops the reference to handler before the activity
        // finishes.
        System.gc();
        handler = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 200 with RESULT_OK is handled, and it repeats the confirm checks and
        // sending as if the confirm button were pressed.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 200:
                    btnClick();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause so the analytics agent records the time this page is visible.
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
    }
}
