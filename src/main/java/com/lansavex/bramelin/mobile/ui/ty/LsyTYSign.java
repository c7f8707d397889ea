/*
 * Collects a customer's handwritten signature for a finished card payment, turns it into a
 * compressed JBIG image and sends it to the server inside an ISO 8583 signature message. Tapping
 * confirm checks the canvas, network and Bluetooth reader, then runs takeScreenShot on a worker
 * thread. That method converts the drawing through several image files and calls buildData to
 * encode, send and decode. While encoding, the encoder calls back into generateMacWithPos, which
 * asks the card reader for a MAC and polls volatile fields until it answers. Results are posted as
 * SIGN_SUCCESS or SIGN_FAILED to a main-thread handler, which closes the progress dialog and moves
 * to the result screen.
 */
package com.lansavex.bramelin.mobile.ui.ty;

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
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.CloseDeviceListener;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Serves as the InteractWithPos given to the message encoder and decoder, so MAC requests made
 * during encoding come back to this activity.
 */
public class LsyTYSign extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Drawing canvas; it also answers the signed and watermark checks and supplies the bitmap that
     * becomes signPic.
     */
    private ElecSign elecSign = null;

    /**
     * Message codes for handler; SIGN_FAILED messages carry an error text in obj.
     */
    private static final int SIGN_SUCCESS = 1;

    private static final int SIGN_FAILED = -1;

    /**
     * Working files in the app's private files directory; the same names are reused for every
     * signing.
     */
    private String srcmapPath;

    private String jbgPath;

    private String monochromeMapPath;

    /**
     * JBIG bytes read back from jbgPath; buildData hex-encodes them into the message.
     */
    private byte[] signPic;

    private String fileDir;

    /**
     * Stores the MAC returned by generateMacWithPos. Both fields are cleared at the start of each
     * call.
     */
    private String mac = null;

    /**
     * Shared between the reader's MAC callback and the polling loop in generateMacWithPos;
     * volatile makes each write visible to the looping thread, and buildData also reads macFailed.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    /**
     * Built while the activity is constructed on the main thread, so the no-argument constructor
     * binds it to that thread's looper and worker threads can post results here.
     */
    private Handler handler = new Handler() {
        // Any text sent with SIGN_FAILED is shown in a toast. Both results open the same screen
        // and finish this one.
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();

            switch (msg.what) {
                case SIGN_FAILED:
                    MeTools.showToast(LsyTYSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
                    Intent intent2 = new Intent(LsyTYSign.this, UILsySuccess.class);
                    startActivity(intent2);
                    LsyTYSign.this.finish();
                    break;
                case SIGN_SUCCESS:
                    Intent intent = new Intent(LsyTYSign.this, UILsySuccess.class);
                    startActivity(intent);
                    LsyTYSign.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which is why it precedes even super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        initViews();
    }

    protected void initViews() {
        this.fileDir = getApplicationContext().getFilesDir() + File.separator;
        this.srcmapPath = fileDir + "sign.bmp";
        this.jbgPath = fileDir + "test.jbg";
        this.monochromeMapPath = fileDir + "signature.bmp";
        ((TextView) findViewById(R.id.amount)).setText(AppContext.lsyAmountForShow);
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(R.string.app_name);

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

        // Fallback so the watermark can still be computed when no unique source is set; the value
        // is also written back into the shared AppContext.
        if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
            AppContext.uniqueSrc = "2497018884871104";
        }

        byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);

        byte[] header = new byte[4];
        byte[] footer = new byte[4];

        // The two copies need at least 8 bytes from string2Bcd: bytes 0-3 become header and bytes
        // 4-7 footer; getXorbyte combines the two 4-byte halves and the result, as hex, is drawn
        // as the canvas watermark.
        System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
        System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);

        String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(header, footer, 4));

        elecSign.setWaterMarkText(uniqueCode);
    }

    /**
     * Shows a follow-up dialog whose two buttons both reopen UILeShouYin with the stored url and
     * finish this screen; meanwhile a separate thread asks the reader to close its connection and
     * only logs the result.
     */
    private void showResultDialog(String content) {
        MeTools.closeDialog();

        elecSign.setEnabled(true);
        SignDialog.Builder builder = new SignDialog.Builder(this);
        builder.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(LsyTYSign.this, UILeShouYin.class);

                intent.putExtra("url", AppContext.lsy_url);
                startActivity(intent);
                LsyTYSign.this.finish();
            }
        });
        builder.setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(LsyTYSign.this, UILeShouYin.class);

                intent.putExtra("url", AppContext.lsy_url);
                startActivity(intent);

                LsyTYSign.this.finish();
            }
        });
        builder.create().show();

        // 开启线程，关闭POS机
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 关闭POS机的连接
                AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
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
     * Shown on Back instead of leaving: confirming opens UILeShouYin without the url extra and
     * finishes, while the other button only dismisses so signing can go on.
     */
    private void showCancelDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.me_dialog_content, null);
        ((TextView) dialogView.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);

        AlertDialog alertDialog = new AlertDialog.Builder(this).setCustomTitle(dialogView)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(LsyTYSign.this, UILeShouYin.class));
                        LsyTYSign.this.finish();
                    }
                }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Checks run in order and stop at the first failure, each with its own toast: something drawn,
     * the watermark check, network, then a linked reader of type TY. Only when all pass is the
     * uncancelable progress dialog shown and the work moved off the main thread, since
     * takeScreenShot ends in a network call.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(this, getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(this, getString(R.string.resign_tips));
        } else if (MeTools.isNetAvail(this)) {
            if (!MeTools.checkBtLink(MeDevizeType.TY)) {
                MeTools.showToast(this, getString(R.string.conn_bt_divice_tips));
            } else {
                MeTools.showDialogUnCancelable(this);

                new Thread() {
                    public void run() {
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            // Any exception thrown inside takeScreenShot is reported as E6.
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
                        }
                    }
                }.start();
            }
        } else {
            MeTools.toastNoNetWork(this);
        }
    }

    /**
     * 生成电子签名图、发送签名数据
     */
    public void takeScreenShot() throws Exception {
        // Pipeline: view bitmap, black and white, BMP file, monochrome BMP, JBIG file, bytes. Data
        // is sent only if every step succeeds; otherwise SIGN_FAILED is posted to the handler.
        Bitmap bm = elecSign.getViewBitmap(true);
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);
        byte[][] imgData = Compressor.img2Byte(bitmap);
        // Recycled once its pixels are in imgData, since only the written file is used afterwards.
        bitmap.recycle();
        Compressor.writeBytesToBmp(imgData, srcmapPath);
        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);

        // decodeFile gives null when the BMP cannot be decoded; that, a false from convertBitmap,
        // or a nonzero bmp2jbg status all fall through to the E6 post at the end.
        if (inputBitmap != null) {
            BitmapConvertor convertor = new BitmapConvertor();
            boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);

            if (flag) {
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    signPic = MeTools.readFileSdcard(jbgPath);
                    buildData();
                    // Returning skips the E6 post below; buildData reports its own result.
                    return;
                }
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
    }

    /**
     * Fills an ISO 8583 signature message from payment fields stored in AppContext, attaches the
     * JBIG image as hex, encodes it (which asks the reader for a MAC), posts it and decodes the
     * reply. It runs on the worker thread and reports only through the handler; exceptions are
     * mapped to MAC, network or generic E48 messages.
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
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            // Only chip-card payments carry the field 55 data that the previous screen passed as
            // an intent extra.
            if ("IC_CARD".equals(AppContext.cardType)) {
                unionPayBean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
            }

            String signData = ISO8583Utile.bytesToHexString(signPic);

            MeA.i("debug-sign size:" + signData.length());
            // The limit is on the hex string's length: a 3001-character string fails with
            // "L=3001", while exactly 3000 is sent.
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L=" + signData.length());
            } else {
                unionPayBean.setSwitchingData(signData);
                unionPayBean.setMsgTypeCode("22");
                extendPayBean.setUnionPayBean(unionPayBean);

                // The encoder gets this activity as its InteractWithPos, so generateMacWithPos
                // runs here and blocks this thread while it polls.
                byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
                // If the reader reported a MAC error, onError has already posted SIGN_FAILED;
                // returning avoids a second message and skips the send.
                if (macFailed) {
                    return;
                }

                RequestSignPicBean requestSignPicBean = new RequestSignPicBean();

                requestSignPicBean.field5 = AppContext.getDevUniqueID();
                // 8583封装
                requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace), AppContext.lsyAmountForShow,
                        "B02");

                MeA.i("current-purchase-time:" + AppContext.timeTrace);

                LsyBusinessIshuaAPISignPicImpl businessIshuaAPISignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
                ResponseSignPicBean responseSignPicBean = businessIshuaAPISignPicImpl.send(requestSignPicBean);

                MeA.i("debug- send" + responseSignPicBean.responseCode);
                // Two levels of codes: the server's response code first, then the code inside the
                // decoded 8583 reply. Outer 00 with inner 00 succeeds; another inner code gives
                // E32#code; outer 10 is shown as an operator timeout with E049; any other outer
                // code gives E33#code.
                if ("00".equals(responseSignPicBean.responseCode)) {
                    UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);

                    MeA.i("debug- send2" + resUnionPayBean.responseCode);
                    if ("00".equals(resUnionPayBean.getResponseCode())) {
                        UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                    } else {
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E32#" + resUnionPayBean.getResponseCode());
                    }
                } else if ("10".equals(responseSignPicBean.responseCode)) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_operator_timeout, "E049"));
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E33#" + responseSignPicBean.responseCode);
                }
            }
        } catch (MacCheckException e) {
            // A reader MAC error has already been reported through onError.
            if (macFailed) {
                return;
            }
            // errorType 1 selects the 8583 MAC message; any other value selects the phone MAC
            // message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            }
        } catch (TimeOutException e) {
            // Network timeouts from send get their own message; every other exception becomes E48.
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E48");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the screen is left only through the cancel
        // dialog; other keys keep default handling.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                // Clearing only resets the canvas; confirming runs the checks in btnClick.
                elecSign.clearCanvas();
                break;
            case R.id.sign_sure:
                btnClick();
                break;
            default:
                break;
        }
    }

    /**
     * Called by the encoder on the worker thread. Appends sixteen '0' hex digits to the source
     * before converting it to bytes, asks the reader for a MAC, then blocks and polls until the
     * callback sets oldMac or macFailed. Returns the MAC bytes read as US-ASCII text, or null on
     * timeout or reader error.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        macFailed = false;
        oldMac = null;
        mac = null;
        AppContext.lfMposApi.TYMposCalculateMac(
                MeTools.hexString2ByteArray(macXORSource + "0000000000000000"), new CalcMacListener() {

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // Set before posting so buildData, seeing the flag, does not report the
                        // failure a second time.
                        macFailed = true;
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E66#" + errorCode);
                    }

                    @Override
                    public void onCalcMacSucc(byte[] macBytes) {
                        try {
                            oldMac = new String(macBytes, "US-ASCII");

                        } catch (UnsupportedEncodingException e) {
                        }

                    }
                });

        // 等待设备返回新的MAC，中断时不计次数
        int i = 0;
        // i runs from 0 to 100 inclusive: 101 sleeps of 200 ms, roughly 20.2 seconds before giving
        // up.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    break;
                }
                // Both fields are cleared at the start, so only this call's MAC is accepted; on
                // timeout null is returned.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                i++;
            } catch (InterruptedException e) {
            }
        }

        return mac;
    }

    @Override
    protected void onPause() {
        // Closes the progress dialog whenever the screen leaves the foreground.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        handler = null;
        super.finish();
    }
}
