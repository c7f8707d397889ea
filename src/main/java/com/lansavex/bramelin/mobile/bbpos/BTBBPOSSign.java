/*
 * Captures a handwritten signature on a drawing canvas, turns it into a JBIG-compressed image, and
 * posts it to a signing endpoint. The post also carries the amount, reference number, terminal and
 * store codes, and field 55 TLV data. setupViews reads the launch intent and picks a mode from
 * signFlag: 2 is the default fresh signature, 1 signs the order passed as toSignOrderInfo, and 0
 * starts a resend at once from the picture and TLV stored earlier under the sign_pic_ and
 * sign_f55_ keys for the reference number. In the other modes the confirm button runs
 * takeScreenShot on a worker thread, which feeds buildData, creatSendata and sendDataSER in turn.
 * Results reach the main thread only as handler messages, which delete the JBIG file, clear the
 * stored keys on a "00" code, and choose the next screen from currentBusinessType.
 */
package com.lansavex.bramelin.mobile.bbpos;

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
import com.bramelin.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.ui.UIRzInfoActivity;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.BitmapConvertor;
import com.lansavex.bramelin.mobile.utils.Compressor;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.PicTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.AlwaysMarqueeTextView;
import com.lansavex.bramelin.mobile.widget.ElecSign;
import com.lansavex.bramelin.okhttp.responseBean.queryOrdersDealerBan;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles one signature attempt; the launching intent supplies retrievalReferenceNumber,
 * field55ForSign, card_type, currentBusinessType, signFlag, and either uniqueSrc or
 * toSignOrderInfo.
 */
public class BTBBPOSSign extends Activity implements View.OnClickListener {

    /**
     * Drawing canvas that supplies the bitmap, the watermark text, the signed state and the
     * watermark check used before sending.
     */
    private ElecSign elecSign = null;
    /**
     * Work files in the app's private files directory: the raw BMP written from the canvas, the
     * JBIG output, and the monochrome BMP fed to the JBIG encoder.
     */
    private String srcmapPath, jbgPath, monochromeMapPath;
    private String fileDir;
    /**
     * JBIG bytes read back from jbgPath; buildData hex-encodes them into signData.
     */
    private byte[] signPic;
    /**
     * Hex picture sent as picData; in mode 0 it is read back from storage instead of being built
     * from signPic.
     */
    private String signData = "";
    /**
     * Field 55 value stored under sign_f55_ plus the reference number; creatSendata uses it in
     * place of field55ForSign whenever signFlag is not 2.
     */
    private String oldfield55 = "";
    private String field55ForSign = "";
    /**
     * Mode selector, 2 when the intent carries none; buildData handles only 0, 1 and 2, and any
     * other value sends with an empty picture.
     */
    private int signFlag = 2;// 0补签 1已上送一次的签名

    /**
     * Handler codes: SIGN_SUCCESS carries the parsed server result, and SIGN_FAILED carries an
     * optional String used as the failure message argument.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;
    /**
     * Suffix for both storage keys and the externalId sent; it comes from the intent, or from the
     * order number in modes 0 and 1.
     */
    private String retrievalReferenceNumber;

    /**
     * Order being signed again, needed when signFlag is 0 or 1; its fields overwrite the global
     * AppContext amount, card, batch and trace values.
     */
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
    /**
     * Compared with "Y" to decide whether buildData saves field 55 in mode 2, and passed as ICFlag
     * to UIRzInfoActivity.
     */
    private String cardType;
    /**
     * Defaults to 21 when absent; the value 92 sends every result, and a confirmed cancel, to
     * UIRzInfoActivity instead of the result dialog or order list.
     */
    private int currentBusinessType;
    /**
     * When posted to the handler, only shows a please-sign toast.
     */
    private static final int NO_SIGNAGUTER = -2;
    private String mac = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        setupViews();
    }

    /**
     * Must run before any send, because it sets the paths, reference number and mode used by every
     * later step; in modes 0 and 1 it also rewrites AppContext globals so the amount sent matches
     * the old order.
     */
    private void setupViews() {

        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        ((AlwaysMarqueeTextView) this.findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());
        this.findViewById(R.id.clear).setOnClickListener(this);
        this.findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) this.findViewById(R.id.es_canvas_02);
        // All three work paths share one directory and fixed names, so each attempt reuses the
        // same files.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");

        MeA.i("retrievalReferenceNumber--正常--" + retrievalReferenceNumber);
        field55ForSign = intent.getStringExtra("field55ForSign");
        MeA.i("field55ForSign--BUON--" + field55ForSign);
        cardType = intent.getStringExtra("card_type");

        currentBusinessType = getIntent().getIntExtra("currentBusinessType",
                21);
        signFlag = intent.getIntExtra("signFlag", 2);
        MeA.i("signFlag---buon--" + signFlag);
        // In modes 0 and 1 a missing toSignOrderInfo extra makes the following lines throw a
        // NullPointerException inside onCreate.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent
                    .getSerializableExtra("toSignOrderInfo");


            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.amountForShow = toSignOrderInfo.amount;
            // The server amount is the formatted form of the order amount, while amountForShow
            // keeps the raw string.
            AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
            retrievalReferenceNumber = toSignOrderInfo.orderNo;


            MeA.i("retrievalReferenceNumber--补签--"
                    + retrievalReferenceNumber);
            AppContext.batchNo = toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }
        // 如果field55有数据就取出之前上送交易时的数据用于签名有交易上送时没有field55ForSign的数据
        oldfield55 = AppContext.commonReadData(this, "sign_f55_"
                + retrievalReferenceNumber);
        // If nothing usable was stored for this reference number, creatSendata later sends an
        // empty TLV outside mode 2.
        MeA.i("AppContext.commonSaveData---" + oldfield55);
        // Mode 0 does not wait for the confirm button: it shows a non-cancelable progress dialog
        // and resends the stored data from a worker thread.
        if (signFlag == 0) {
            MeA.i("SIGNFLG----" + signFlag);
            // 如果是补签的话，先赋值
            MeTools.showDialogUnCancelable(this);
            new Thread() {
                @Override
                public void run() {
                    buildData();
                }
            }.start();
        } else {
            // 正常签名
            String uniqueSrc;
            // In this branch signFlag is never 0, so mode 1 uses the order and other modes use the
            // uniqueSrc extra. Example: orderTime "yyyy-MM-dd..." gives substring(5, 10) "MM-dd",
            // then "MMdd", followed by the order number.
            if (signFlag == 0 || signFlag == 1) {
                uniqueSrc = toSignOrderInfo.orderTime.substring(5, 10).replace(
                                "-", "")
                        + toSignOrderInfo.orderNo;
            } else {
                uniqueSrc = this.getIntent().getStringExtra("uniqueSrc");
                MeA.i("uniqueSrc-------=" + uniqueSrc);
            }
            // The two arraycopy calls read bytes 0 to 7, so string2Bcd must return at least 8
            // bytes, or an ArrayIndexOutOfBoundsException ends onCreate.
            byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);// 8
            byte[] uniquebitsab4 = new byte[4];
            byte[] uniquebitscd4 = new byte[4];
            System.arraycopy(uniqueSrcBCD, 0, uniquebitsab4, 0, 4);
            System.arraycopy(uniqueSrcBCD, 4, uniquebitscd4, 0, 4);

            // 异或处理后
            String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile
                    .getXorbyte(uniquebitsab4, uniquebitscd4, 4));// 8
            // The watermark is the hex form of the first four BCD bytes XORed with the next four;
            // for example, bytes 0x12 and 0x34 at the same position give 0x26. btnClick refuses to
            // send unless isViaWaterMask reports true.
            this.elecSign.setWaterMarkText(uniqueCode);
            MeA.i("uniqueCode---" + uniqueCode);

            // Modes 1 and 2 save the incoming field 55 at once, so a later mode 0 resend finds it
            // under the same key.
            if (!TextUtils.isEmpty(field55ForSign)) {
                // 签名需要保存f55
                AppContext.commonSaveData(this,
                        "sign_f55_" + retrievalReferenceNumber, field55ForSign);
            }
        }

    }

    /**
     * Runs on a worker thread: it stores the current picture under a key derived from the
     * reference number, builds the JSON and passes it to sendDataSER. In mode 0 it stores nothing
     * and ignores signPic, because signData comes from storage.
     */
    private void buildData() {
        if (signFlag == 2) {
            // Field 55 is saved again here only for card type Y; setupViews already saved it when
            // it was non-empty.
            if ("Y".equals(cardType)) {
                MeA.i("retrievalReferenceNumber--buildData--"
                        + retrievalReferenceNumber + "----field55ForSign---"
                        + field55ForSign);
                MeA.i("save sign-f55 data to local, key:sign_f55_"
                        + retrievalReferenceNumber);
                MeA.i("ZHENGCHANG=--field55ForSign---" + field55ForSign);
                AppContext.commonSaveData(this, "sign_f55_"
                        + retrievalReferenceNumber, field55ForSign);
            }
            MeA.i("save sign-pic data to local, key:sign_pic_"
                    + retrievalReferenceNumber);
            signData = ISO8583Utile.bytesToHexString(signPic);
            MeA.i("debug- sign size:" + signData.length());
            // A picture longer than 3000 hex characters is rejected before it is stored or sent,
            // and the too-long text is posted as the SIGN_FAILED argument.
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                return;
            }
            // The picture is saved before the upload, so a failed send still leaves it for a mode
            // 0 resend; only a "00" result deletes it.
            AppContext.commonSaveData(this, "sign_pic_"
                    + retrievalReferenceNumber, signData);
            MeA.i("save sign-pic data to local, value:" + signData);
        } else if (signFlag == 1) {
            signData = ISO8583Utile.bytesToHexString(this.signPic);
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                return;
            }
            AppContext.commonSaveData(this, "sign_pic_"
                    + retrievalReferenceNumber, signData);
            MeA.i("save sign-pic data to local, key:sign_pic_"
                    + retrievalReferenceNumber);
            MeA.i("save sign-pic data to local, value:" + signData);
        } else if (signFlag == 0) {
            MeA.i("read sign-f55 data from local, key:sign_f55_"
                    + retrievalReferenceNumber);
            MeA.i("read sign-f55 data from local, value:" + field55ForSign);
            MeA.i("read sign-pic data from local, key:sign_pic_"
                    + retrievalReferenceNumber);
            signData = AppContext.commonReadData(this, "sign_pic_"
                    + retrievalReferenceNumber);
        }
        // creatSendata runs again here, now with signData filled; the call in takeScreenShot ran
        // before signData was set.
        String data = creatSendata();
        sendDataSER(data);
    }

    /**
     * Pipeline: view bitmap, black/white conversion, byte matrix, BMP at srcmapPath, monochrome
     * BMP, then JBIG at jbgPath. A failed image step posts SIGN_FAILED without sending anything.
     */
    public void takeScreenShot() throws Exception {
        Bitmap bm = null;
        bm = elecSign.getViewBitmap(true);
        Bitmap mBitmap = PicTools.convertToBlackWhite(bm);
        byte[][] imgData = Compressor.img2Byte(mBitmap);
        // The black-and-white bitmap can be recycled here because its pixels are already copied
        // into imgData.
        mBitmap.recycle();
        Compressor.writeBytesToBmp(imgData, srcmapPath);

        // The BMP is decoded back from disk; a null bitmap, a false from convertBitmap or a
        // nonzero bmp2jbg status each fall through to SIGN_FAILED with no message.
        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
        if (null != inputBitmap) {
            BitmapConvertor instance = new BitmapConvertor();
            boolean flag = instance.convertBitmap(inputBitmap,
                    monochromeMapPath);
            if (flag) {
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    signPic = MeTools.readFileSdcard(jbgPath);
                    // This call only checks that the JSON can be built, since signData is not yet
                    // updated; an empty result returns without posting any handler message, and
                    // otherwise buildData builds the real payload.
                    String data = creatSendata();
                    if (TextUtils.isEmpty(data)) {
                        return;
                    }
                    buildData();
                    return;
                }
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
    }

    // 带field55TLV 的上送
    private String creatSendata() {
        // Returns null if any JSONObject.put throws; the exception is only logged.
        String sendData = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("amount", AppContext.amount);
            jsonObject.put("externalId", retrievalReferenceNumber);
            jsonObject.put("posCati", AppContext.getTerminalCode());
            jsonObject.put("shopNo", AppContext.getStoreCode());
            MeA.i("creatSendata--signFlag-" + signFlag);
            // Outside mode 2 the TLV always comes from oldfield55 and overwrites the intent's
            // value; for example, mode 1 with nothing stored sends TLV as an empty string.
            if (2 != signFlag) {
                field55ForSign = oldfield55;
                MeA.i("creatSendata---" + field55ForSign);
            }
            if (TextUtils.isEmpty(field55ForSign)) {
                field55ForSign = "";
            }
            jsonObject.put("TLV", field55ForSign);
            // picData is the hex picture from buildData; in mode 0 it is whatever was stored under
            // sign_pic_.
            jsonObject.put("picData", signData);
            sendData = jsonObject.toString();
            MeA.i("jso--data--=" + sendData);
        } catch (Exception e) {
            MeA.i("creatSendata--BBPOS--SIGN-ERR--" + e);
        }
        return sendData;
    }

    /**
     * 删除目录下的临时文件
     */
    private void deleteTempFile(boolean needClearData) {
        // 删除交易过程中产生的临时文件
        File file = new File(jbgPath);
        // Only the JBIG file is removed here; the two BMP work files stay in place.
        if (file.exists()) {
            file.delete();
        }
        // true only after a "00" result, so both stored entries survive any failure for a later
        // resend.
        if (needClearData) {
            MeA.i("del sign-f55 data from local, key:sign_f55_"
                    + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_f55_"
                    + retrievalReferenceNumber);
            MeA.i("del sign-pic data from local, key:sign_pic_"
                    + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_"
                    + retrievalReferenceNumber);
        }
    }

    /**
     * Called on the main thread from the handler; it closes the progress dialog, enables the
     * canvas and toasts the text before offering the next step.
     */
    private void showResultDialog(String content) {
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        MeTools.showToast(BTBBPOSSign.this, content);

        new SignDialog.Builder(this)
                .setPositiveButton(R.string.consume_next,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // A VIP flag of S or Y opens the VIP consume screen with the VIP
                                // content extra; any other value, including null, opens the normal
                                // consume screen.
                                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                                    Intent intent = new Intent(BTBBPOSSign.this, ConsumeScreenVip.class);
                                    intent.putExtra("content", AppContext.getVipContent());
                                    startActivity(intent);
                                } else {
                                    startActivity(new Intent(BTBBPOSSign.this,
                                            ConsumeScreen.class));
                                }
                                BTBBPOSSign.this.finish();
                            }
                        })
                .setNegativeButton(R.string.refresh_order_list,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                startActivity(new Intent(BTBBPOSSign.this,
                                        MeOrderScreen.class));
                                BTBBPOSSign.this.finish();
                            }
                        }).create().show();

    }

    /**
     * Back shows this only in mode 2; confirming leaves without sending, and the negative button
     * just closes the dialog so signing can go on.
     */
    private void showCancelDialog() {
        View view = ((LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.me_dialog_content, null);
        ((TextView) view.findViewById(R.id.dialog_content_tv))
                .setText(R.string.reversale_tips);

        new AlertDialog.Builder(this)
                .setCustomTitle(view)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Business type 92 returns to UIRzInfoActivity with the card type
                                // as ICFlag; every other type goes to the order list.
                                if (currentBusinessType == 92) {
                                    Intent mecellOrderintent = new Intent(
                                            BTBBPOSSign.this,
                                            UIRzInfoActivity.class);
                                    mecellOrderintent.putExtra(
                                            "ICFlag", cardType);
                                    startActivity(mecellOrderintent);
                                } else {
                                    startActivity(new Intent(BTBBPOSSign.this,
                                            MeOrderScreen.class));
                                }
                                BTBBPOSSign.this.finish();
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
     * Created while the activity is constructed, so it uses the main thread's looper; worker
     * threads reach it through UIHelper.sendMsgToHandler.
     */
    Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            String msgs;
            switch (msg.what) {
                case SIGN_SUCCESS:
                    BBPOSInitializationResult result = (BBPOSInitializationResult) msg.obj;
                    // Only result code "00" counts as success and clears the stored picture and
                    // field 55; any other code keeps them.
                    if ("00".equals(result.resultCode)) {
                        // For type 92, success and failure both set updateOrders and go straight
                        // to UIRzInfoActivity without a result dialog.
                        if (currentBusinessType == 92) {
                            AppContext.updateOrders = true;
                            deleteTempFile(true);
                            Intent mecellOrderintent = new Intent(
                                    BTBBPOSSign.this,
                                    UIRzInfoActivity.class);
                            mecellOrderintent.putExtra(
                                    "ICFlag", cardType);
                            startActivity(mecellOrderintent);
                            BTBBPOSSign.this.finish();
                        } else {
                            AppContext.updateOrders = true;
                            deleteTempFile(true);
                            showResultDialog(getString(R.string.sign_success));
                        }
                    } else {
                        if (currentBusinessType == 92) {
                            AppContext.updateOrders = true;
                            deleteTempFile(false);
                            Intent mecellOrderintent = new Intent(
                                    BTBBPOSSign.this,
                                    UIRzInfoActivity.class);
                            mecellOrderintent.putExtra(
                                    "ICFlag", cardType);
                            startActivity(mecellOrderintent);
                            BTBBPOSSign.this.finish();
                        } else {
                            deleteTempFile(false);
                            // Outside type 92 a rejected code does not set updateOrders, and the
                            // code itself, or an empty string when null, becomes the failure
                            // argument.
                            msgs = (result.resultCode == null ? "" : result.resultCode);
                            showResultDialog(getString(R.string.sign_failed,
                                    msgs));
                            break;
                        }
                    }
                    break;
                // Posted for image or size failures and for exceptions in the capture or send
                // threads; msg.obj is the argument, such as ":N19" from btnClick, or null, which
                // is shown as an empty string.
                case SIGN_FAILED:
                    if (currentBusinessType == 92) {
                        AppContext.updateOrders = true;
                        deleteTempFile(false);
                        Intent mecellOrderintent = new Intent(
                                BTBBPOSSign.this,
                                UIRzInfoActivity.class);
                        mecellOrderintent.putExtra("ICFlag", cardType);
                        startActivity(mecellOrderintent);
                        BTBBPOSSign.this.finish();
                    } else {
                        deleteTempFile(false);
                        msgs = (msg.obj == null ? "" : (String) msg.obj);
                        showResultDialog(getString(R.string.sign_failed, msgs));
                        break;
                    }
                    break;
                case NO_SIGNAGUTER:
                    MeTools.showToast(BTBBPOSSign.this,
                            getString(R.string.plz_sign));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Volume keys are consumed, so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Modes 0 and 1 go straight back to the order list; mode 2 asks for confirmation
            // first.
            if (signFlag == 0 || signFlag == 1) {
                startActivity(new Intent(this, MeOrderScreen.class));
                this.finish();
            } else {
                showCancelDialog();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear:
                this.elecSign.clearCanvas();
                break;
            case R.id.sign_sure:
                btnClick();
                break;
            default:
                break;
        }
    }

    /**
     * Checks in order that something is drawn, that the watermark check passes and that a network
     * is available; only then does it show the progress dialog and start the file and image work
     * off the main thread.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(BTBBPOSSign.this,
                    BTBBPOSSign.this.getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(BTBBPOSSign.this,
                    BTBBPOSSign.this.getString(R.string.resign_tips));
        } else if (MeTools.isNetAvail(BTBBPOSSign.this)) {
            MeTools.showDialogUnCancelable(BTBBPOSSign.this);
            // 在加一个线程
            new Thread() {
                @Override
                public void run() {
                    try {
                        takeScreenShot();
                    } catch (Exception e) {
                        // Any exception from the capture pipeline becomes SIGN_FAILED with ":N19"
                        // as the message argument.
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N19");
                    }
                }
            }.start();
        } else {
            MeTools.toastNoNetWork(BTBBPOSSign.this);
        }
    }

    /**
     * Starts its own thread for the HTTP call, so it can also be called from the main thread.
     */
    private void sendDataSER(final String data) {
        new Thread() {

            public void run() {
                try {


                    // "da" carries the JSON from creatSendata; the login key is sent both as the
                    // "lk" parameter and as a separate argument to Caller.doPost1.
                    Map<String, String> params = new HashMap<>();
                    params.put("oc", AppContext.getOperatorCode());
                    params.put("pm", AppContext.getDevUniqueID());
                    params.put("da", data);
                    params.put("lk", AppContext.getLoginKey());
                    MeA.i("THRED--signData--" + data);
                    String rev = Caller.doPost1(params, AppContext.getLoginKey(), "https://v.payserver.example/mes/bb/sign");
                    // The parsed bean is posted as SIGN_SUCCESS whatever its code; the handler
                    // decides success or failure from resultCode.
                    BBPOSInitializationResult bean = LefuTMsgParser.parseBBPOSInitializationResult(rev);
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS, bean);
                    MeA.i("THRED--signData--" + data);
                } catch (Exception e) {
                    // Network or parse exceptions post SIGN_FAILED with no message object, so the
                    // failure argument shown is empty.
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED);
                }

            }
        }.start();
    }

}
