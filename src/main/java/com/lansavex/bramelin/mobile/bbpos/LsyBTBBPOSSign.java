/*
 * Captures a customer's drawn signature for a card payment and submits it, with the payment
 * details, as one JSON request. The signature is taken from the canvas, turned black and white,
 * written as a BMP, converted to a monochrome BMP, compressed to a JBIG file and hex-encoded.
 * signFlag picks the mode: 2 (the default) signs a payment that has just completed, 1 re-signs an
 * order passed in the intent, and 0 resends a stored signature with no drawing. Between attempts
 * the TLV and picture are kept in local storage under keys built from the reference number. Work
 * runs on background threads, and the outcome returns to the UI thread through the handler.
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
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.lansavex.bramelin.mobile.ui.UILeShouYin;
import com.lansavex.bramelin.mobile.ui.UILsySuccess;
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

public class LsyBTBBPOSSign extends Activity implements View.OnClickListener {
    /**
     * Message codes posted to the handler: success opens the success screen and failure shows a
     * dialog built from the message text.
     */
    private final static int SIGN_SUCCESS = 1;
    private final static int SIGN_FAILED = -1;
    private ElecSign elecSign = null;
    private String fileDir;
    private String srcmapPath;
    private String monochromeMapPath;
    private String jbgPath;
    /**
     * Hex text of the JBIG signature, built from signPic in modes 2 and 1, or read back from
     * storage in mode 0.
     */
    private String signData = "";
    private byte[] signPic;
    private String retrievalReferenceNumber;
    /**
     * TLV read from storage in setupViews before any new value is saved; creatSendata sends this
     * one instead of field55ForSign in modes 0 and 1.
     */
    private String oldfield55 = "";
    private String field55ForSign = "";
    /**
     * 0 resends a stored signature, 1 re-signs an existing order, and 2 is a fresh signature; 2 is
     * also used when the intent has no value.
     */
    private int signFlag = 2;
    private String cardType;
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
    private String mac = null;
    private String resultCode, resultMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);

        setupViews();
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.amount)).setText(AppContext.lsyAmountForShow);
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        MeA.i("retrievalReferenceNumber--\u6b63\u5e38--" + retrievalReferenceNumber);
        field55ForSign = intent.getStringExtra("field55ForSign");
        MeA.i("field55ForSign--BUON--" + field55ForSign);
        cardType = intent.getStringExtra("card_type");
        signFlag = intent.getIntExtra("signFlag", 2);

        MeA.i("signFlag---buon--" + signFlag);
        String uniqueSrc;
        // In the two modes that start from an order, the order's fields overwrite the shared
        // AppContext values that creatSendata reads later, and the order number replaces the
        // intent's reference number as the storage key.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");
            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.lsyAmountForShow = toSignOrderInfo.amount;
            AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
            retrievalReferenceNumber = toSignOrderInfo.orderNo;
            MeA.i("retrievalReferenceNumber--\u8865\u7b7e--" + retrievalReferenceNumber);
            AppContext.batchNo = toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }

        // Read here, before the save near the end of this method, so it holds whatever an earlier
        // attempt left under this reference number.
        oldfield55 = AppContext.commonReadData(this, "sign_f55_" + retrievalReferenceNumber);
        MeA.i("AppContext.commonSaveData---" + oldfield55);

        // Mode 0 shows no drawing step: it starts the upload at once on a worker thread, behind a
        // progress dialog that cannot be dismissed.
        if (signFlag == 0) {
            MeA.i("SIGNFLG----" + signFlag);
            MeTools.showDialogUnCancelable(this);
            new Thread() {
                @Override
                public void run() {
                    buildData();
                }
            }.start();

        } else {
            if (signFlag == 0 || signFlag == 1) {
                // Takes characters 5 to 9 of the order time with the dash removed, so a
                // "YYYY-MM-DD..." layout gives the four MMDD digits, then appends the order
                // number.
                uniqueSrc = toSignOrderInfo.orderTime.substring(5, 10).replace("-", "") + toSignOrderInfo.orderNo;
            } else {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc");
                MeA.i("uniqueSrc-------=" + uniqueSrc);
            }

            // The watermark code is the XOR of the two 4-byte halves of the BCD-encoded source
            byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
            byte[] head = new byte[4];
            byte[] tail = new byte[4];

            // The BCD bytes must number at least 8, or arraycopy throws; bytes past the eighth are
            // ignored. Example: "1234567890123456" gives 12 34 56 78 and 90 12 34 56, whose XOR is
            // 82 26 62 2E.
            System.arraycopy(uniqueSrcBCD, 0, head, 0, 4);
            System.arraycopy(uniqueSrcBCD, 4, tail, 0, 4);
            String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(head, tail, 4));
            // The canvas draws this code as a watermark, and btnClick refuses to submit until
            // isViaWaterMask reports it is covered as required.
            elecSign.setWaterMarkText(uniqueCode);
            MeA.i("uniqueCode---" + uniqueCode);
            // An empty TLV is not stored, so a value kept from an earlier attempt stays under this
            // key.
            if (!TextUtils.isEmpty(field55ForSign)) {
                AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
            }

        }
    }

    /**
     * Prepares signData for the chosen mode and then builds and sends the request. In modes 2 and
     * 1 it runs after takeScreenShot has filled signPic; in mode 0 it runs straight from
     * setupViews, when signPic is still unset.
     */
    private void buildData() {
        if (signFlag == 2) {
            // In a fresh signing, the TLV is stored only when the card type is "Y"; other card
            // types store only the picture.
            if ("Y".equals(cardType)) {
                MeA.i("retrievalReferenceNumber--buildData--" + retrievalReferenceNumber + "----field55ForSign---" + field55ForSign);
                MeA.i("save sign-f55 data to local, key:sign_f55_" + retrievalReferenceNumber);
                MeA.i("ZHENGCHANG=--field55ForSign---" + field55ForSign);
                AppContext.commonSaveData(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
            }
            MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
            signData = ISO8583Utile.bytesToHexString(signPic);
            MeA.i("debug- sign size:" + signData.length());
            // The limit is 3000 hex characters, which is 1500 bytes of JBIG data. A larger
            // signature fails with a message asking the user to sign again, and nothing is stored
            // or sent.
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                return;
            }

            AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);

            MeA.i("save sign-pic data to local, value:" + signData);
        } else if (signFlag == 1) {
            signData = ISO8583Utile.bytesToHexString(signPic);

            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                return;
            }

            AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);

            MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
            MeA.i("save sign-pic data to local, value:" + signData);
        } else if (signFlag == 0) {
            MeA.i("read sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
            MeA.i("read sign-f55 data from local, value:" + field55ForSign);
            MeA.i("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            // Mode 0 sends whatever picture an earlier attempt stored under this reference number.
            signData = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
        }

        String data = creatSendata();
        sendDataSER(data);
    }

    /**
     * Runs on the worker thread started by btnClick. Each conversion step must succeed before the
     * next one starts; a missing bitmap, a failed monochrome conversion or a nonzero JBIG result
     * all fall through to the N19 failure message.
     */
    public void takeScreenShot() throws Exception {
        Bitmap bm = elecSign.getViewBitmap(true);
        bm = PicTools.convertToBlackWhite(bm);

        byte[][] data = Compressor.img2Byte(bm);

        // The black and white bitmap is freed once its pixels are in the byte matrix; only that
        // matrix is used after this point.
        bm.recycle();

        Compressor.writeBytesToBmp(data, srcmapPath);

        Bitmap bitmap1 = BitmapFactory.decodeFile(srcmapPath);
        if (bitmap1 != null) {
            BitmapConvertor bc = new BitmapConvertor();
            boolean flag = bc.convertBitmap(bitmap1, monochromeMapPath);
            if (flag) {
                int result = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (result == 0) {
                    signPic = MeTools.readFileSdcard(jbgPath);
                    // Used only as a check that the JSON can be built; buildData builds the
                    // request again after it has set signData.
                    String data1 = creatSendata();
                    if (!TextUtils.isEmpty(data1)) {
                        buildData();
                        return;
                    }
                }
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, ":N19"));
    }

    /**
     * Returns the JSON request body, or null if building it throws. Amount, card number and
     * terminal and store codes come from shared AppContext values, so setupViews must have set
     * them first in modes 0 and 1.
     */
    private String creatSendata() {
        String sendData = null;
        try {
            JSONObject jso = new JSONObject();
            String grossAmount = AppContext.amount;
            String retrievalReferenceNumber1 = retrievalReferenceNumber;
            String terminalID = AppContext.getLsyTerminalCode();
            String merchantID = AppContext.getLsyStoreCode();
            String accountNumber = AppContext.debitCardNoField2;


            jso.put("amount", grossAmount);
            jso.put("externalId", retrievalReferenceNumber1);
            jso.put("posCati", terminalID);
            jso.put("shopNo", merchantID);
            jso.put("pan", accountNumber);
            // In modes 0 and 1, the TLV sent is the stored one, and the intent's value is
            // overwritten in the field.
            if (2 != signFlag) {
                field55ForSign = oldfield55;
                MeA.i("creatSendata---" + TextUtils.isEmpty(field55ForSign));
            }
            // A missing TLV is sent as an empty string, so the "TLV" key is always present.
            if (TextUtils.isEmpty(field55ForSign)) {
                field55ForSign = "";
            }
            jso.put("TLV", field55ForSign);
            jso.put("picData", signData);

            sendData = jso.toString();
            MeA.i("jso--data--=" + sendData.length());
        } catch (Exception e) {
            MeA.i("creatSendata--BBPOS--SIGN-ERR--" + e);
        }

        return sendData;

    }

    /**
     * Always removes the JBIG file. With true it also clears both stored entries for this
     * reference number, so a later mode 0 resend finds nothing. The handler calls it with true
     * only after the server accepts the signature.
     */
    private void deleteTempFile(boolean del) {
        File fi = new File(jbgPath);
        if (fi.exists()) {
            fi.delete();
        }
        if (del) {
            MeA.i("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
            MeA.i("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }

    }

    /**
     * Failure dialog. It closes the progress dialog and re-enables the canvas; both buttons then
     * leave for the order screen with the stored URL and close this activity.
     */
    private void showResultDialog(String content) {
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.me_dialog_content, null);
        TextView tView = (TextView) view.findViewById(R.id.dialog_content_tv);
        tView.setText(content);

        new AlertDialog.Builder(this).setCustomTitle(view).setCancelable(false)
                .setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        Intent intent = new Intent(LsyBTBBPOSSign.this, UILeShouYin.class);
                        intent.putExtra("url", AppContext.lsy_url);
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent intent = new Intent(LsyBTBBPOSSign.this, UILeShouYin.class);
                intent.putExtra("url", AppContext.lsy_url);
                startActivity(intent);
                finish();

            }
        }).create().show();
    }

    /**
     * Asked only in mode 2 when the user presses back: confirming leaves without a signature, and
     * the other button returns to the canvas.
     */
    private void showCancelDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.me_dialog_content, null);
        TextView tView = (TextView) view.findViewById(R.id.dialog_content_tv);
        tView.setText(R.string.reversale_tips);

        new AlertDialog.Builder(this).setCustomTitle(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent(LsyBTBBPOSSign.this, UILeShouYin.class);
                intent.putExtra("url", AppContext.lsy_url);
                startActivity(intent);
                finish();

            }
        }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Created while the activity is built on the main thread, so messages posted from the worker
     * threads are handled on the main thread, where the UI may be changed.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SIGN_SUCCESS:
                    // Set so the order screen knows to reload its list after this signature.
                    AppContext.updateOrders = true;
                    deleteTempFile(true);
                    Intent intent = new Intent(LsyBTBBPOSSign.this, UILsySuccess.class);
                    intent.putExtra("url", AppContext.lsy_url);
                    startActivity(intent);

                    finish();
                    break;
                case SIGN_FAILED:
                    showResultDialog((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (signFlag == 0 || signFlag == 1) {
                    Intent intent = new Intent(LsyBTBBPOSSign.this, UILeShouYin.class);
                    intent.putExtra("url", AppContext.lsy_url);
                    startActivity(intent);
                    finish();
                } else {
                    showCancelDialog();
                }

                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Submits only when the canvas reports a signature and a passing watermark check and a network
     * is available. The image work runs off the UI thread, and any exception it throws becomes the
     * N19 failure message.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(this, getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(this, getString(R.string.resign_tips));
        } else {
            if (MeTools.isNetAvail(this)) {
                MeTools.showDialogUnCancelable(this);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, ":N19"));
                        }
                    }
                }.start();
            } else {
                MeTools.toastNoNetWork(this);
            }
        }
    }

    /**
     * Called from a worker thread but starts its own thread for the HTTP post. The form carries
     * the fixed command "cc" and the JSON body as "da". The reply must be JSON with resultCode and
     * resultMsg.
     */
    private void sendDataSER(final String data) {
        new Thread() {
            @Override
            public void run() {

                try {

                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("cc", "B02");
                    paramsMap.put("da", data);

                    String dOst = (Caller.convertStreamToString(Caller.doPost2(paramsMap, AppContext.getLoginKey(),
                            "Android", "https://api.merchant-sign.example/mes/bbp/sign")));

                    MeA.e(dOst);

                    try {
                        JSONObject jso_data_irda = new JSONObject(dOst);

                        resultCode = jso_data_irda.getString("resultCode");
                        resultMsg = jso_data_irda.getString("resultMsg");

                        // Only "00" counts as success; any other code shows the server's resultMsg
                        // to the user.
                        if ("00".equals(resultCode)) {
                            UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                        } else {
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, resultMsg);

                        }

                    } catch (Exception e) {
                        // A reply that is not valid JSON, or lacks either key, and a failure of
                        // the request itself both give the same generic message with an empty
                        // detail.
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, ""));
                    }
                } catch (Exception e) {

                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_failed, ""));
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clearing the canvas only wipes the drawing; stored data and the watermark are kept.
            case R.id.clear:
                elecSign.clearCanvas();
                break;
            case R.id.sign_sure:
                btnClick();
                break;
        }
    }
}
