/*
 * Captures a handwritten signature for a card payment, packs it into JBIG bytes and posts it with
 * the card's chip data to a signing service, then routes the user by the reply. setupViews loads
 * the order from the intent, or from a TradeItemBean plus local storage. btnClick checks the
 * drawing, then a worker thread runs takeScreenShot, buildData, creatSendata and sendDataSER in
 * turn. Every outcome returns as a message to the handler on the main thread. Chip data and
 * picture hex are stored under "sign_f55_" and "sign_pic_" plus the retrieval reference number,
 * and are deleted only after a "00" reply.
 */
package com.bramelin.mobile.bbpos;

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

import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.jni.JbigTools;
import com.bramelin.mobile.ui.UIRzInfoActivity;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;
import com.bramelin.mobile.utils.BitmapConvertor;
import com.bramelin.mobile.utils.Compressor;
import com.bramelin.mobile.utils.PicTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.ElecSignNew;
import com.bramelin.okhttp.responseBean.TradeItemBean;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds one signing session; setupViews fills the fields on the main thread before any worker
 * thread started by this class reads them.
 */
public class BTBBPOSSign extends Activity implements View.OnClickListener {
    private ElecSignNew elecSign = null;
    private byte[] signPic;
    private String signData = "";
    private String oldfield55 = "";
    private String field55ForSign = "";
    private String cardType;
    /**
     * Chooses the mode: 0 resends the stored picture for an order without drawing, 1 takes a new
     * drawing for an order passed as a TradeItemBean, and 2, the default here and in the intent,
     * takes chip data and uniqueSrc from the intent.
     */
    private int signFlag = 2;
    /**
     * Defaults to 21 when the intent has no value; only 92 is tested, and it sends every upload
     * result and a confirmed cancel to UIRzInfoActivity instead of the result dialog.
     */
    private int currentBusinessType;
    /**
     * Set only when signFlag is 0 or 1; it supplies amount, card number, batch, trace, external id
     * and the trade date used for the watermark.
     */
    private TradeItemBean toSignOrderInfo = null;

    // 临时文件路径
    private String fileDir;
    /**
     * Work files in the app's private files directory, overwritten on each takeScreenShot call:
     * the raw black-and-white BMP, the converted BMP, and the JBIG output that becomes signPic.
     */
    private String srcmapPath;
    private String monochromeMapPath;
    private String jbgPath;

    /**
     * Message codes for handler: SIGN_SUCCESS carries a BBPOSInitializationResult in obj, and
     * SIGN_FAILED carries an optional String placed inside the failure text.
     */
    private static final int SIGN_FAILED = -1;
    private static final int SIGN_SUCCESS = 1;
    private static final int NO_SIGNAGUTER = -2;

    /**
     * Used as the suffix of both storage keys and sent as externalId; replaced by the order's
     * external id when signFlag is 0 or 1.
     */
    private String retrievalReferenceNumber;
    private String mac = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign);
        setupViews();
    }

    private void setupViews() {
        ((TextView) this.findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
        this.findViewById(R.id.clear).setOnClickListener(this);
        this.findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSignNew) this.findViewById(R.id.es_canvas_02);
        fileDir = this.getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";
        TextView back = (TextView) this.findViewById(R.id.tv_header_left_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        ((TextView) this.findViewById(R.id.tv_header_title)).setText("电子签名");
        this.findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
        this.findViewById(R.id.clear).setVisibility(View.GONE);
        this.findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
        this.findViewById(R.id.sign_sure).setVisibility(View.GONE);
        // The listener only changes button visibility; the strokes themselves are still drawn by
        // ElecSignNew.
        elecSign.setOnTouchListener(new MyOnTouchListener());
        Intent it = this.getIntent();
        retrievalReferenceNumber = it.getStringExtra("retrievalReferenceNumber");
        LefuLogger.info("retrievalReferenceNumber--正常--" + retrievalReferenceNumber);
        field55ForSign = it.getStringExtra("field55ForSign");
        LefuLogger.info("field55ForSign--BUON--" + field55ForSign);
        cardType = it.getStringExtra("card_type");
        this.currentBusinessType = this.getIntent().getIntExtra("currentBusinessType", 21);
        signFlag = it.getIntExtra("signFlag", 2);
        LefuLogger.info("signFlag---buon--" + signFlag);
        // For a stored order, the global AppContext amount, card, batch and trace fields are
        // overwritten from the TradeItemBean, so creatSendata sends this order's amount. The order
        // extra must be present, or the first getter call throws.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (TradeItemBean) it.getSerializableExtra("toSignOrderInfo");
            AppContext.debitCardNoField2 = toSignOrderInfo.getRealCardNo();
            AppContext.amountForShow = toSignOrderInfo.getAmount();
            AppContext.amount = Tools.formatAmount(toSignOrderInfo.getAmount());
            retrievalReferenceNumber = toSignOrderInfo.getExternalId();
            AppContext.batchNo = toSignOrderInfo.getBatchNo();
            AppContext.systemTrackingNumber = toSignOrderInfo.getTraceNo();
            field55ForSign = AppContext.commonReadData(this, "sign_f55_"
                + retrievalReferenceNumber);
        }
        ((TextView) this.findViewById(R.id.amount)).setText(AppContext.amountForShow);
        // Read after the id is final; creatSendata substitutes this stored value for
        // field55ForSign whenever signFlag is not 2.
        oldfield55 = AppContext.commonReadData(this, "sign_f55_"
            + retrievalReferenceNumber);
        LefuLogger.info("AppContext.commonSaveData---" + oldfield55);
        // With signFlag 0 nothing is drawn: the progress dialog opens and buildData runs at once
        // on a worker thread, using the stored picture.
        if (signFlag == 0) {
            LefuLogger.info("SIGNFLG----" + signFlag);
            Tools.showDialogUnCancelable(this);
            new Thread() {
                @Override
                public void run() {
                    buildData();
                }
            }.start();
        } else {
            String uniqueSrc;
            // Mode 1 builds the watermark source from the trade date with its dashes removed,
            // followed by the external id; other modes take it from the intent.
            if (signFlag == 0 || signFlag == 1) {
                uniqueSrc =
                    toSignOrderInfo.getTradeDate().replace("-", "") + toSignOrderInfo.getExternalId();
            } else {
                uniqueSrc = this.getIntent().getStringExtra("uniqueSrc");
                LefuLogger.info("uniqueSrc-------=" + uniqueSrc);
            }
            // 设置水印：前4字节与后4字节异或
            byte[] bb = ISO8583Utile.string2Bcd(uniqueSrc);
            byte[] b1 = new byte[4];
            byte[] b2 = new byte[4];
            System.arraycopy(bb, 0, b1, 0, 4);
            System.arraycopy(bb, 4, b2, 0, 4);
            byte[] res = ISO8583Utile.getXorbyte(b1, b2, 4);
            String uniqueCode = ISO8583Utile.bytesToHexString(res);
            elecSign.setWaterMarkText(uniqueCode);
            LefuLogger.info("uniqueCode---" + uniqueCode);
            // In mode 1 this re-saves the value just read from the same key; in other modes it
            // stores the intent's chip data before any upload is tried.
            if (!TextUtils.isEmpty(field55ForSign)) {
                AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
            }
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch views and start
     * activities; worker threads only post messages to it.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String failedString;
            String resultCode;
            switch (msg.what) {
            case SIGN_SUCCESS:
                BBPOSInitializationResult result = (BBPOSInitializationResult) msg.obj;
                resultCode = result.resultCode;
                // "00" is the only success code. undoCount is counted down but never below zero,
                // and showResultDialog uses that count to decide whether the user may leave.
                if ("00".equals(resultCode)) {
                    if (AppContext.undoCount > 0) {
                        AppContext.undoCount--;
                    }
                    // For business type 92, success and failure both go to UIRzInfoActivity with
                    // the card type, and no result text is shown. Only success also clears the
                    // stored entries.
                    if (currentBusinessType == 92) {
                        AppContext.updateOrders = true;
                        // 删除本地文件
                        deleteTempFile(true);
                        // 实名认证
                        Intent intent = new Intent(BTBBPOSSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        AppContext.updateOrders = true;
                        // 删除本地文件
                        deleteTempFile(true);
                        // 成功之后走流程
                        showResultDialog(getString(R.string.sign_success));
                    }
                } else {
                    if (currentBusinessType == 92) {
                        AppContext.updateOrders = true;
                        deleteTempFile(false);
                        // 实名认证
                        Intent intent = new Intent(BTBBPOSSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        // A null code becomes empty text inside the sign_failed message.
                        failedString = resultCode == null ? "" : resultCode;
                        deleteTempFile(false);
                        showResultDialog(getString(R.string.sign_failed, failedString));
                    }
                }
                break;
            case SIGN_FAILED:
                if (currentBusinessType == 92) {
                    AppContext.updateOrders = true;
                    deleteTempFile(false);
                    // 实名认证
                    Intent intent = new Intent(BTBBPOSSign.this, UIRzInfoActivity.class);
                    intent.putExtra("ICFlag", cardType);
                    startActivity(intent);
                    finish();
                } else {
                    // obj holds buildData's size message or ":N19" from btnClick. Failures from
                    // takeScreenShot's own checks and from sendDataSER send no obj, so the text is
                    // empty.
                    failedString = msg.obj == null ? "" : (String) msg.obj;
                    deleteTempFile(false);
                    showResultDialog(getString(R.string.sign_failed, failedString));
                }
                break;
            // Only shows the please-sign toast and leaves the progress dialog and screen
            // unchanged.
            case NO_SIGNAGUTER:
                Tools.showToast(BTBBPOSSign.this, getString(R.string.plz_sign));
                break;
            default:
                break;
            }
        }
    };

    /**
     * build sign data
     */
    private void buildData() {
        // Mode 2 stores chip data only when cardType is "Y". The picture is always hex-encoded and
        // stored before it is sent, so a failed upload can be retried later in mode 0.
        if (signFlag == 2) {
            if ("Y".equals(cardType)) {
                LefuLogger.info("retrievalReferenceNumber--buildData--"
                    + retrievalReferenceNumber + "----field55ForSign---" + field55ForSign);
                LefuLogger
                    .info("save sign-f55 data to local, key:sign_f55_" + retrievalReferenceNumber);
                LefuLogger.info("ZHENGCHANG=--field55ForSign---" + field55ForSign);
                AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber,
                    field55ForSign);
            }
            LefuLogger.info("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
            signData = ISO8583Utile.bytesToHexString(signPic);
            LefuLogger.info("debug- sign size:" + signData.length());
            // Hex doubles the size, so the limit is 1500 bytes of JBIG data. For example, a
            // 1600-byte file gives 3200 characters and fails before anything is stored or sent.
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                    getString(R.string.sign_tips_data_too_long));
                return;
            }
            AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber,
                signData);
            LefuLogger.info("save sign-pic data to local, value:" + signData);
        } else if (signFlag == 1) {
            signData = ISO8583Utile.bytesToHexString(signPic);
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                    getString(R.string.sign_tips_data_too_long));
                return;
            }
            AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber,
                signData);
            LefuLogger.info("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
            LefuLogger.info("save sign-pic data to local, value:" + signData);
        } else if (signFlag == 0) { // 获取本地签名数据
            LefuLogger.info("read sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
            LefuLogger.info("read sign-f55 data from local, value:" + field55ForSign);
            LefuLogger.info("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            signData = AppContext.commonReadData(BTBBPOSSign.this, "sign_pic_"
                + retrievalReferenceNumber);
        }
        // All three modes end here; the JSON is built on this worker thread, and sendDataSER
        // starts a further thread for the HTTP call.
        String data = this.creatSendata();
        this.sendDataSER(data);
    }

    /**
     * Runs on btnClick's worker thread. The steps are: view bitmap, black-and-white bitmap, byte
     * matrix, sign.bmp, decoded bitmap, signature.bmp, then test.jbg. A null decode, a false
     * convert or a non-zero bmp2jbg result all end in SIGN_FAILED without text. Thrown exceptions
     * reach btnClick's catch.
     */
    public void takeScreenShot() throws Exception {
        Bitmap bm = elecSign.getViewBitmap(true);
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);
        byte[][] mm = Compressor.img2Byte(bitmap);
        // The pixels now live in the byte matrix, so the bitmap is released here and must not be
        // used afterwards.
        bitmap.recycle();
        Compressor.writeBytesToBmp(mm, srcmapPath); // 输入路径

        Bitmap bitmapss = BitmapFactory.decodeFile(srcmapPath);
        if (bitmapss != null) {
            BitmapConvertor convertYuvToJpeg = new BitmapConvertor();
            boolean flag = convertYuvToJpeg.convertBitmap(bitmapss, monochromeMapPath);// 输出路径
            if (flag) {
                int iFlag = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (iFlag == 0) {
                    signPic = Tools.readFileSdcard(jbgPath);
                    // The JSON built here only gates the call; buildData builds it again after
                    // signData has been set from signPic.
                    String data = this.creatSendata();
                    if (!TextUtils.isEmpty(data)) {
                        buildData();
                    }
                    return;
                }
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
    }

    /**
     * Builds the request JSON with amount, externalId, terminal and store codes, TLV chip data and
     * the picture hex. It returns null if a put throws, and the caught exception is only logged.
     */
    private String creatSendata() {
        String sendData = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("amount", AppContext.amount);
            jsonObject.put("externalId", retrievalReferenceNumber);
            jsonObject.put("posCati", AppContext.getTerminalCode());
            jsonObject.put("shopNo", AppContext.getStoreCode());
            LefuLogger.info("creatSendata--signFlag-" + signFlag);
            // Outside mode 2, the chip data always comes from storage, replacing any value taken
            // from the intent.
            if (2 != signFlag) {
                field55ForSign = oldfield55;
                LefuLogger.info("creatSendata---" + field55ForSign);
            }
            // A null or missing TLV is sent as an empty string, so the key is always present in
            // the JSON.
            if (TextUtils.isEmpty(field55ForSign)) {
                field55ForSign = "";
            }
            jsonObject.put("TLV", field55ForSign);
            jsonObject.put("picData", signData);
            sendData = jsonObject.toString();
            LefuLogger.info("jso--data--=" + sendData);
        } catch (Exception e) {
            LefuLogger.info("creatSendata--BBPOS--SIGN-ERR--" + e);
        }
        return sendData;
    }

    /**
     * 清除临时文件
     */
    private void deleteTempFile(boolean success) {
        // 临时文件
        File file = new File(jbgPath);
        // Only the JBIG file is removed here; the two BMP files remain until the next signature
        // overwrites them.
        if (file.exists()) {
            file.delete();
        }
        // The stored entries are removed only on success. After a failure they stay, so the order
        // can later be resent in mode 0.
        if (success) {
            // 删除本地保存的签名数据
            LefuLogger.info("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
            // 本地保存的移除
            LefuLogger.info("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    /**
     * Closes the progress dialog, re-enables the canvas and shows the result as a toast, then
     * offers either the next payment or the order list.
     */
    private void showResultDialog(final String content) {
        Tools.closeDialog();
        elecSign.setEnabled(true);
        Tools.showToast(BTBBPOSSign.this, content);
        new SignDialog.Builder(BTBBPOSSign.this).setPositiveButton(R.string.consume_next,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Leaves only when undoCount has reached zero; otherwise it shows
                    // check_sign_tips, and the dismissed dialog leaves the user on this screen.
                    // VIP flag "S" or "Y" selects ConsumeScreenVip with the VIP content.
                    if (AppContext.undoCount <= 0) {
                        if (TextUtils.equals("S", AppContext.getVipFlag())
                            || TextUtils.equals("Y", AppContext.getVipFlag())) {
                            Intent intent = new Intent(BTBBPOSSign.this, ConsumeScreenVip.class);
                            intent.putExtra("content", AppContext.getVipContent());
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(BTBBPOSSign.this, ConsumeScreen.class));
                        }
                        finish();
                    } else {
                        Tools.showNotify(BTBBPOSSign.this, getString(R.string.check_sign_tips));
                    }
                }
            }).setNegativeButton(R.string.refresh_order_list,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(BTBBPOSSign.this, UITradeManageActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).create().show();
    }

    /**
     * 重签撤销
     */
    private void showCancelDialog() {
        LayoutInflater dialogInflater =
            (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = dialogInflater.inflate(R.layout.dialog_content, null);
        ((TextView) dialogView.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
        // Confirming leaves without sending anything: type 92 goes to UIRzInfoActivity, and other
        // types go to trade management. The negative button only dismisses the dialog so signing
        // can continue.
        new AlertDialog.Builder(BTBBPOSSign.this).setCustomTitle(dialogView)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (currentBusinessType == 92) {
                        // 实名认证
                        Intent intent = new Intent(BTBBPOSSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(BTBBPOSSign.this, UITradeManageActivity.class));
                    }
                    finish();
                }
            }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { // 屏蔽音量键
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Matches the header back button in onClick: stored orders leave for trade management
            // at once, while other modes ask first. Returning true consumes the key in both cases.
            if (signFlag == 0 || signFlag == 1) {
                startActivity(new Intent(this, UITradeManageActivity.class));
                finish();
            } else {
                showCancelDialog();
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Checks run in order: something drawn, the strokes cross the watermark, at least 6 strokes,
     * and network available. The first failing check shows its toast and stops, before any thread
     * starts.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            Tools.showToast(this, getString(R.string.sign_tips));
            return;
        }
        if (!elecSign.isViaWaterMask()) {
            Tools.showToast(this, getString(R.string.resign_tips));
            return;
        }
        if (elecSign.getStrokeCount() < 6) {
            Tools.showToast(this, getString(R.string.stroke_limit));
            return;
        }
        if (Tools.isNetAvail(this)) {
            // The dialog cannot be cancelled, so the user waits until the handler's result path
            // closes it.
            Tools.showDialogUnCancelable(this);
            new Thread() {
                @Override
                public void run() {
                    try {
                        takeScreenShot();
                    } catch (Exception e) {
                        // Any exception from the image chain or a later step on this thread is
                        // reported with ":N19" added to the failure text.
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N19");
                    }
                }
            }.start();
        } else {
            Tools.toastNoNetWork(this);
        }
    }

    /**
     * Posts operator code as oc, device id as pm, the JSON as da and the login key as lk, and also
     * passes the key to doPost1. Any parsed reply is sent as SIGN_SUCCESS, and the handler then
     * checks its code. A network or parse exception sends SIGN_FAILED without text.
     */
    private void sendDataSER(final String data) {
        new Thread() {
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("oc", AppContext.getOperatorCode());
                    params.put("pm", AppContext.getDevUniqueID());
                    params.put("da", data);
                    params.put("lk", AppContext.getLoginKey());
                    LefuLogger.info("THRED--signData--" + data);
                    String rev =
                        Caller.doPost1(params, AppContext.getLoginKey(), "https://sign.pos-service.example/mes/bb/sign");
                    BBPOSInitializationResult bean = LefuTMsgParser.parseBBPOSInitializationResult(rev);
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS, bean);
                    LefuLogger.info("THRED--signData--" + data);
                } catch (Exception e) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_header_left_btn:
            // Each button first records an analytics event under "sign_m188" and then performs its
            // action.
            Tools.dataCount(BTBBPOSSign.this, AppContext.event_id, "sign_m188", "返回");
            if (signFlag == 0 || signFlag == 1) {
                startActivity(new Intent(this, UITradeManageActivity.class));
                finish();
            } else {
                showCancelDialog();
            }
            break;
        case R.id.clear:
            Tools.dataCount(BTBBPOSSign.this, AppContext.event_id, "sign_m188", "重新签名");
            // Clearing also returns both buttons to their grey state until the next drag on the
            // canvas.
            elecSign.clearCanvas();
            this.findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
            this.findViewById(R.id.clear).setVisibility(View.GONE);
            this.findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
            this.findViewById(R.id.sign_sure).setVisibility(View.GONE);
            break;
        case R.id.sign_sure:
            Tools.dataCount(BTBBPOSSign.this, AppContext.event_id, "sign_m188", "确认签名");
            btnClick();
            break;
        default:
            break;
        }
    }

    /**
     * 签名时显示可用的重签和确认按钮
     */
    private class MyOnTouchListener implements View.OnTouchListener {
        /**
         * Returning false lets the event continue to the view's own touch handling. Only
         * ACTION_MOVE enables the buttons, so a tap that never moves leaves them grey.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int self = event.getAction();
            if (self == MotionEvent.ACTION_MOVE) {
                findViewById(R.id.clear_gray).setVisibility(View.GONE);
                findViewById(R.id.clear).setVisibility(View.VISIBLE);
                findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
                findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and resume are paired with page end and pause in onPause, using the local
        // class name as the page name.
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
