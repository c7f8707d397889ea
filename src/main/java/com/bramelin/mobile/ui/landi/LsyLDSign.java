/*
 * Collects a customer's handwritten signature for a card payment, packs it as a JBIG image into an
 * ISO 8583 signature message and sends it to the server. The flow runs in this order: initViews
 * sets file paths and a watermark, a touch on the canvas enables the buttons, the confirm button
 * runs btnClick, and a worker thread runs takeScreenShot and then buildData. The result is posted
 * to the handler, which returns to the UI thread. Transaction fields come from static AppContext
 * state. The encoder and decoder receive this activity, whose generateMacWithPos gets a MAC from
 * the card reader held in AppContext.landiMPOS.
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
import android.view.Window;
import android.widget.TextView;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.A;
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

import java.io.UnsupportedEncodingException;


/**
 * Implements InteractWithPos so it can be passed to PosMessageEncoder and PosMessageDecoder in
 * buildData.
 */
public class LsyLDSign extends Activity implements View.OnClickListener, InteractWithPos {
    private ElecSignNew elecSign = null;
    /**
     * Raw bytes of the JBIG file, written by takeScreenShot just before it calls buildData, which
     * hex-encodes them into the switching data field.
     */
    private byte signPic[];
    /**
     * App-private files directory with a trailing slash, so the three file paths below are plain
     * concatenations.
     */
    private String fileDir;
    /**
     * Intermediate BMP written from the black-and-white byte matrix, then decoded again as a
     * Bitmap.
     */
    private String srcmapPath;
    private String jbgPath;
    /**
     * Monochrome BMP that JbigTools.bmp2jbg reads as input.
     */
    private String monochromeMapPath;
    /**
     * Values for Message.what, posted by the worker thread and switched on in the handler.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign);
        initViews();
    }

    protected void initViews() {
        fileDir = this.getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";
        ((TextView) findViewById(R.id.amount)).setText(AppContext.lsyAmountForShow);

        ((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
        // Falls back to a fixed value when no unique source is set. The copies below read BCD
        // bytes 0 to 7, so this string needs at least 16 digits, at two digits per BCD byte.
        if(TextUtils.isEmpty(AppContext.uniqueSrc)){
            AppContext.uniqueSrc = "2497018884871104";
        }
        TextView back = (TextView) findViewById(R.id.tv_header_left_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");
        // Initial state: the gray placeholder buttons are shown and the live clear and confirm
        // buttons stay hidden until the user draws.
        findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.clear).setVisibility(View.GONE);
        findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.sign_sure).setVisibility(View.GONE);
        elecSign.setOnTouchListener(new MyOnTouchListener());
        // Splits the 8-byte BCD form into two 4-byte halves and combines them with getXorbyte over
        // 4 bytes. The hex string of the result becomes the canvas watermark, which btnClick
        // checks later through isViaWaterMask.
        byte uniqueSrcBCD[] = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
        byte firstBCD[] = new byte[4];
        byte secondBCD[] = new byte[4];
        System.arraycopy(uniqueSrcBCD, 0, firstBCD, 0, 4);
        System.arraycopy(uniqueSrcBCD, 4, secondBCD, 0, 4);
        String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(firstBCD, secondBCD, 4));
        elecSign.setWaterMarkText(uniqueCode);
    }

    private void showResultDialog(String info) {
        Tools.closeDialog();
        elecSign.setEnabled(true);
        new SignDialog.Builder(this).setPositiveButton(R.string.consume_next,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(LsyLDSign.this, UILeShouYin.class));
                        LsyLDSign.this.finish();
                    }
                }).setNegativeButton(R.string.refresh_order_list,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(LsyLDSign.this, UILeShouYin.class));
                        LsyLDSign.this.finish();
                    }
                }).create().show();
    }

    /**
     * On a move event, swaps the gray placeholders for the live clear and confirm buttons. It
     * returns false so the canvas still handles the touch and draws the stroke.
     */
    private class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                findViewById(R.id.clear_gray).setVisibility(View.GONE);
                findViewById(R.id.clear).setVisibility(View.VISIBLE);
                findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
                findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    /**
     * Confirmation shown for both the header back button and the hardware back key. OK opens
     * UILeShouYin and closes this screen, and the other button dismisses the dialog so signing can
     * continue.
     */
    private void showCancelDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDialog = inflater.inflate(R.layout.dialog_content, null);
        ((TextView) alertDialog.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
        new AlertDialog.Builder(this).setCustomTitle(alertDialog)
                .setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(LsyLDSign.this, UILeShouYin.class));
                        LsyLDSign.this.finish();
                    }
                }).setNegativeButton(R.string.resume_sign,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * The checks run in this order: something drawn, watermark area covered, at least 6 strokes,
     * network available, Bluetooth link to the M35 reader. For example, a signature with 5 strokes
     * only shows the stroke_limit toast and nothing is sent. The work then moves to a new thread
     * because it does file I/O, a network call and a blocking wait for the reader's MAC.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            Tools.showToast(this, getString( R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            Tools.showToast(this, getString( R.string.resign_tips));
        } else {
            if (elecSign.getStrokeCount() < 6) {
                Tools.showToast(this, getString( R.string.stroke_limit));
                return;
            }
            if (Tools.isNetAvail(this)) {
                if (Tools.checkBtLink(DevizeType.M35)) {
                    // Shows a progress dialog the user cannot cancel. The handler or onPause
                    // closes it through Tools.closeDialog.
                    Tools.showDialogUnCancelable(LsyLDSign.this);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                takeScreenShot();
                            } catch (Exception e) {
                                // Any exception from image conversion or sending ends as failure
                                // code E6 on the handler.
                                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
                            }
                        }
                    }.start();
                } else {
                    Tools.showToast(LsyLDSign.this, getString(R.string.conn_bt_divice_tips));
                }
            } else {
                Tools.toastNoNetWork(this);
            }
        }
    }

    /**
     * Pipeline: canvas bitmap, black and white, byte matrix, BMP at srcmapPath, monochrome BMP,
     * then JBIG at jbgPath. Each file is overwritten on every attempt. buildData runs only when
     * decoding succeeds, the conversion returns true and bmp2jbg returns 0. Any other outcome
     * posts a failure to the handler.
     */
    public void takeScreenShot() throws Exception {
        Bitmap bm = elecSign.getViewBitmap(true);
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);
        byte[][] imgData = Compressor.img2Byte(bitmap);
        // Only the byte matrix is needed after this point, so the black-and-white bitmap's memory
        // is released at once.
        bitmap.recycle();
        Compressor.writeBytesToBmp(imgData, srcmapPath);
        // Decodes the file just written. A null result means the BMP could not be read, and
        // control falls through to the E6 failure below.
        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
        if (inputBitmap != null) {
            BitmapConvertor convertor = new BitmapConvertor();
            boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
            if (flag) {
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (0 == status) {
                    // Reads back the JBIG output that buildData needs. The return skips the E6
                    // failure post at the end.
                    signPic = Tools.readFileSdcard(jbgPath);
                    buildData();
                    return;
                }
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
    }

    /**
     * Runs on the worker thread. It builds the signature request from AppContext fields and sends
     * it synchronously. Every path, including every caught exception, posts exactly one message to
     * the handler.
     */
    private void buildData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();

            extendPayBean.setTransType(TransType.SIGNATURE);
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setRetrievalReferenceNumber(AppContext.externalId);
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
            // Chip-card data is attached only for IC cards. It is taken from the field55ForSign
            // intent extra supplied by the starting screen.
            if ("IC_CARD".equals(AppContext.cardType)) {
                unionPayBean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
            }

            // Hex encoding doubles the size, so the 3000-character limit allows a JBIG image of at
            // most 1500 bytes. A 1600-byte image gives 3200 characters and fails with "L=3200"
            // before anything is sent.
            String signData = ISO8583Utile.bytesToHexString(signPic);
            A.i("debug-sign size:" + signData.length());
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L=" + signData.length());
                return;
            }

            unionPayBean.setSwitchingData(signData);
            unionPayBean.setMsgTypeCode("22");

            extendPayBean.setUnionPayBean(unionPayBean);

            // Encodes the message with this activity as the InteractWithPos. Exceptions from
            // encoding or sending are sorted by the catch blocks below.
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);

            RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
            requestSignPicBean.field5 = AppContext.getDevUniqueID();
            // Wraps the encoded bytes with the purchase time trace and amount so the server can
            // match the signature to its purchase.
            requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace), AppContext.amount, "B02");
            A.i("current-purchase-time:" + AppContext.timeTrace);

            LsyBusinessIshuaAPISignPicImpl businessIshuaAPISignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
            ResponseSignPicBean responseSignPicBean = businessIshuaAPISignPicImpl.send(requestSignPicBean);
            A.i("debug- send" + responseSignPicBean.responseCode);
            // Two response codes are checked. The outer code comes from the server call, and the
            // inner code comes from the decoded ISO 8583 reply. Success needs "00" in both. An
            // outer "10" is reported as an operator timeout with E049, any other outer code as
            // E33#code, and an inner code other than "00" as E32#code.
            if ("00".equals(responseSignPicBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);

                A.i("debug- send2" + resUnionPayBean.responseCode);

                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E32#" + resUnionPayBean.getResponseCode());
                }
            }else if("10".equals(responseSignPicBean.responseCode)){
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,  getString(R.string.error_operator_timeout, "E049"));
            }  else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E33#" + responseSignPicBean.responseCode);
            }
        } catch (MacCheckException e) {
            // errorType 1 selects the 8583 MAC message and any other type selects the phone MAC
            // message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString( R.string.error_phone_mac));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString( R.string.error_net));
        } catch (Exception e) {
            // Catch-all for anything else thrown during encoding, sending or decoding, including
            // exceptions from generateMacWithPos.
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E48");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key opens the confirmation dialog instead of closing the screen. Returning true
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Created on the UI thread while the activity is constructed, so handleMessage runs there.
     * Both outcomes close the progress dialog and open UILsySuccess. A failure first shows the
     * text in msg.obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Tools.closeDialog();
            switch (msg.what) {
                case SIGN_SUCCESS:

                    Intent intent = new Intent(LsyLDSign.this, UILsySuccess.class);
                    startActivity(intent);
                    finish();

                    break;
                case SIGN_FAILED:
                    // msg.obj carries the failure code, such as E6, E32#05 or L=3200.
                    // String.valueOf turns a missing object into the text "null" rather than
                    // throwing.
                    Tools.showToast(LsyLDSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
                    Intent intent2 = new Intent(LsyLDSign.this, UILsySuccess.class);
                    startActivity(intent2);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                showCancelDialog();
                break;
            case R.id.clear:
                // Clearing the canvas also restores the initial gray-button state, so the user
                // must draw again before confirming.
                elecSign.clearCanvas();
                findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
                findViewById(R.id.clear).setVisibility(View.GONE);
                findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
                findViewById(R.id.sign_sure).setVisibility(View.GONE);
                break;
            case R.id.sign_sure:
                btnClick();
                break;
            default:
                break;
        }
    }

    /**
     * Last MAC returned by generateMacWithPos. A new reader result is accepted only when it
     * differs from this value.
     */
    private String mac = null;
    /**
     * Written by the reader callback and read by the polling loop. volatile makes each write
     * visible to the loop even when the callback runs on another thread.
     */
    private volatile String oldMac = null;
    /**
     * Set by the reader's error callback. The polling loop checks it and aborts with an exception.
     */
    private volatile boolean macFailed = false;

    @Override
    public String generateMacWithPos(String macXORSource) {
        // Resets the flag before each request so an error from an earlier call does not abort this
        // one.
        macFailed = false;
        // Appends 16 hex zeros (8 zero bytes) to the source before converting it to bytes. For
        // example, "AB" becomes "AB0000000000000000", which converts to 9 bytes sent to the
        // reader.
        AppContext.landiMPOS.calculateMac(Tools.hexString2ByteArray(macXORSource + "0000000000000000"),new BasicReaderListeners.CalcMacListener(){

            @Override
            public void onError(int errorCode, String errorMsg) {
                A.i("计算mac失败:" + errorCode + "," + errorMsg);
                macFailed = true;
            }

            @Override
            public void onCalcMacSucc(byte[] macBytes) {
                try {
                    // The reader's result bytes are stored as an ASCII string, which the loop
                    // compares with the previous mac.
                    oldMac = new String(macBytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                A.i("get mac:" + oldMac);
            }
        });
        // Polls every 200 ms for at most 101 counted attempts, about 20 seconds, so this blocks
        // its caller and must not run on the UI thread. A result is accepted only when it differs
        // from the last returned mac. If none arrives in time, an exception is thrown.
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                A.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A reader error ends the wait at once instead of polling until the timeout.
                if (macFailed) {
                    throw new IllegalStateException("calculate mac failed");
                }
                if (oldMac !=null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // an interrupted wait does not count as an attempt
            }
        }
        // i only exceeds 100 when the loop ran out of attempts without the break.
        if (i > 100) {
            throw new IllegalStateException("mac not returned by reader");
        }
        A.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog when the screen leaves the foreground, for example when the
        // handler starts UILsySuccess.
        Tools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        handler = null;
        super.finish();
    }

}
