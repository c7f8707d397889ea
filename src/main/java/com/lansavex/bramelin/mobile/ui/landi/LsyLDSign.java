/*
 * Captures a handwritten signature on the ElecSign canvas after a card payment and uploads it to a
 * server as an ISO 8583 signature message. initViews stamps the canvas with a watermark derived
 * from AppContext.uniqueSrc. The confirm button runs its checks on the UI thread, then a worker
 * thread converts the drawing to a JBIG image (takeScreenShot) and builds, encodes and sends the
 * message (buildData). generateMacWithPos asks the reader in AppContext.landiMPOS for a MAC and
 * blocks until that reader's callback fills the shared volatile fields. Results return to the UI
 * thread as SIGN_SUCCESS or SIGN_FAILED messages on the handler.
 */
package com.lansavex.bramelin.mobile.ui.landi;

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
import android.view.Window;
import android.widget.TextView;

import com.landicorp.mpos.reader.BasicReaderListeners;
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

import java.io.UnsupportedEncodingException;

public class LsyLDSign extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Set in initViews; every later method dereferences it, so initViews must run before any click
     * or submission.
     */
    private ElecSign elecSign = null;

    /**
     * JBIG bytes read back in takeScreenShot; buildData hex-encodes them, so it must run only
     * after a successful conversion.
     */
    private byte[] signPic;
    // 原始图片
    private String srcmapPath;
    // 单色图片
    private String monochromeMapPath;
    // jbg图片
    private String jbgPath;
    // 文件目录
    private String fileDir;

    /**
     * These three are volatile because the reader callback writes oldMac and macFailed on its own
     * thread while generateMacWithPos polls them from the calling thread.
     */
    private volatile String mac = null;
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;

    /**
     * Message what values for handler; SIGN_FAILED carries an error code string in msg.obj that is
     * inserted into the toast text.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;

    /**
     * Success and failure both open UILsySuccess and finish this screen; a failure first shows the
     * text attached to it. The progress dialog is closed first in every case.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            Intent intent;
            switch (msg.what) {
                case SIGN_SUCCESS:
                    intent = new Intent(LsyLDSign.this, UILsySuccess.class);
                    startActivity(intent);
                    finish();
                    break;
                case SIGN_FAILED:
                    // String.valueOf turns a null obj into the text null rather than throwing.
                    MeTools.showToast(LsyLDSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
                    intent = new Intent(LsyLDSign.this, UILsySuccess.class);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // requestWindowFeature above must precede this call, because Android rejects window
        // features requested after content has been added.
        setContentView(R.layout.me_elec_sign_layout);
        initViews();
    }

    protected void initViews() {
        // All three image files live in app-private storage and are overwritten on each
        // submission.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        ((TextView) findViewById(R.id.amount))
                .setText(AppContext.lsyAmountForShow);

        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
                .setText(R.string.app_name);
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

        // A fixed default keeps the watermark computable when no source value has been set.
        if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
            AppContext.uniqueSrc = "2497018884871104";
        }

        // BCD packs two digits per byte; the first four bytes are XORed with the next four, giving
        // four bytes or eight hex characters, e.g. 0x12 and 0x34 in matching positions yield 0x26.
        // The BCD array needs at least eight bytes or arraycopy throws.
        byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
        byte[] header = new byte[4];
        byte[] footer = new byte[4];

        System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
        System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);

        String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile
                .getXorbyte(header, footer, 4));

        // btnClick refuses to submit unless elecSign.isViaWaterMask() reports true for the
        // signature drawn over this text.
        elecSign.setWaterMarkText(uniqueCode);
    }

    /**
     * Closes the progress dialog and re-enables the canvas before asking; both buttons dismiss,
     * open UILeShouYin and finish, so the choice changes only the label pressed.
     */
    private void showResultDialog(String content) {

        MeTools.closeDialog();

        elecSign.setEnabled(true);

        new SignDialog.Builder(LsyLDSign.this)
                .setPositiveButton(R.string.consume_next,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                startActivity(new Intent(LsyLDSign.this,
                                        UILeShouYin.class));
                                finish();
                            }
                        })
                .setNegativeButton(R.string.refresh_order_list,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                startActivity(new Intent(LsyLDSign.this,
                                        UILeShouYin.class));
                                finish();
                            }
                        }).create().show();
    }

    /**
     * Shown on Back: OK leaves the signature screen for UILeShouYin, while the negative button
     * only dismisses, so signing continues on the same canvas.
     */
    private void showCancelDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.me_dialog_content, null);
        TextView contentTv = (TextView) contentView
                .findViewById(R.id.dialog_content_tv);
        contentTv.setText(R.string.reversale_tips);
        new AlertDialog.Builder(LsyLDSign.this).setCustomTitle(contentView)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        Intent intent = new Intent(LsyLDSign.this,
                                UILeShouYin.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Checks stop at the first failure, in this order: a drawn signature, the watermark check,
     * network availability, then the M35 Bluetooth link. The work runs on a new thread because it
     * writes files, does network I/O and sleeps while polling the reader, none of which may block
     * the UI thread; the uncancelable dialog stays up until the handler closes it.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(LsyLDSign.this, getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(LsyLDSign.this, getString(R.string.resign_tips));
        } else if (MeTools.isNetAvail(LsyLDSign.this)) {
            if (MeTools.checkBtLink(MeDevizeType.M35)) {
                MeTools.showDialogUnCancelable(LsyLDSign.this);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            // Any exception escaping takeScreenShot ends as an E6 failure, so the
                            // handler still closes the dialog.
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
                        }
                    }
                }.start();
            } else {
                MeTools.showToast(LsyLDSign.this,
                        getString(R.string.conn_bt_divice_tips));
            }
        } else {
            MeTools.toastNoNetWork(LsyLDSign.this);
        }
    }

    /**
     * Pipeline: canvas bitmap, black and white, raw BMP file, decoded again, monochrome BMP, then
     * JBIG. Each stage gates the next. A null decode, a false conversion or a nonzero JBIG status
     * ends the method with a failure posted to the handler.
     */
    public void takeScreenShot() throws Exception {
        // The view bitmap is reduced to black and white and its pixel rows are written out as a
        // BMP file.
        Bitmap bm = elecSign.getViewBitmap(true);
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);
        byte[][] imgData = Compressor.img2Byte(bitmap);
        // The pixels are already copied into imgData, so the bitmap can be released before the
        // file write.
        bitmap.recycle();
        Compressor.writeBytesToBmp(imgData, srcmapPath);

        // Decoding the written file both checks it and gives BitmapConvertor a Bitmap; a null
        // result falls through to the failure below.
        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
        if (inputBitmap != null) {
            BitmapConvertor convertor = new BitmapConvertor();
            boolean flag = convertor
                    .convertBitmap(inputBitmap, monochromeMapPath);

            if (flag) {
                // Status 0 is the only value treated as success.
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    signPic = MeTools.readFileSdcard(jbgPath);
                    // buildData posts its own outcome, hence the early return that skips the E6
                    // failure below.
                    buildData();
                    return;
                }
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
    }

    /**
     * Runs on the worker thread. Fills a UnionPayBean from transaction values held in AppContext,
     * attaches the hex signature, encodes, sends and maps each outcome to a handler message; every
     * exception is caught here and becomes a failure code.
     */
    private void buildData() {
        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();

            extendPayBean.setTransType(TransType.SIGNATURE);

            // PAN = Field 2
            unionPayBean.setPan(AppContext.debitCardNoField2);
            // amount = Field 4
            unionPayBean.setAmount(AppContext.amount);
            // rrn = Field 37
            unionPayBean.setRetrievalReferenceNumber(AppContext.externalId);
            // batchNo = Field 60
            unionPayBean.setBatchNo(AppContext.batchNo);

            // systemTraceNo = Field 11
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            // terminalId = Field 41
            unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());

            // storeCode = Field 42
            unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());
            if ("IC_CARD".equals(AppContext.cardType)) {
                // Field 55 chip data is attached only for IC_CARD and comes from an intent extra,
                // which is null if absent.
                unionPayBean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
            }
            // 电签数据
            String signData = ISO8583Utile.bytesToHexString(signPic);
            MeA.i("debug-sign size:" + signData.length());

            // 电签数据超过3000不支持已紧急消息发送
            if (signData.length() > 3000) {
                // Hex doubles the size, so the 3000-character limit means 1500 JBIG bytes; a
                // 1600-byte image gives 3200 characters and fails with L=3200.
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L="
                        + signData.length());
            } else {
                unionPayBean.setSwitchingData(signData);

                unionPayBean.setMsgTypeCode("22");

                extendPayBean.setUnionPayBean(unionPayBean);

                // The encoder receives this activity as its InteractWithPos, the interface that
                // declares generateMacWithPos; a MacCheckException from this step is handled
                // below.
                byte[] sendData = PosMessageEncoder.encoding(extendPayBean,
                        this);

                RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
                requestSignPicBean.field5 = AppContext
                        .getDevUniqueID();
                // The request carries the encoded message together with AppContext.timeTrace and
                // the amount.
                requestSignPicBean.setData(sendData,
                        String.valueOf(AppContext.timeTrace), AppContext.amount,
                        "B02");
                MeA.i("current-purchase-time:" + AppContext.timeTrace);
                LsyBusinessIshuaAPISignPicImpl businessIshuaAPISignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
                ResponseSignPicBean responseSignPicBean = businessIshuaAPISignPicImpl
                        .send(requestSignPicBean);

                MeA.i("debug- send" + responseSignPicBean.responseCode);
                // Two response levels: responseCode from the upload service, then the ISO 8583
                // response code inside msg8583. Both must be 00 for success; an inner failure
                // reports E32#code, outer 10 an operator timeout with E049, any other outer code
                // E33#code.
                if ("00".equals(responseSignPicBean.responseCode)) {
                    UnionPayBean resUnionPayBean = PosMessageDecoder
                            .decoding(responseSignPicBean.msg8583, this);
                    MeA.i("debug- send2" + resUnionPayBean.responseCode);
                    if ("00".equals(resUnionPayBean.getResponseCode())) {
                        UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                    } else {
                        UIHelper
                                .sendMsgToHandler(handler, SIGN_FAILED, "E32#"
                                        + resUnionPayBean.getResponseCode());
                    }
                } else if ("10".equals(responseSignPicBean.responseCode)) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,
                            getString(R.string.error_operator_timeout, "E049"));
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E33#"
                            + responseSignPicBean.responseCode);
                }

            }

        } catch (MacCheckException e) {
            // errorType 1 selects the 8583 MAC message; every other value uses the phone MAC
            // message.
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
            // Covers all remaining exceptions, including a null response or a decoding failure, as
            // E48.
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E48");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the activity stays open until the user confirms in
        // showCancelDialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                // Clearing resets only the canvas; the files and signPic are rewritten on the next
                // submission.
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
     * Appends sixteen hex zeros, eight zero bytes, to the source before conversion and asks the
     * reader to compute the MAC asynchronously. It blocks the calling thread while polling, so it
     * must not run on the UI thread.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        byte[] alldata = MeTools.hexString2ByteArray(macXORSource
                + "0000000000000000");
        // Reset before the request so a failure left from an earlier call does not end this one at
        // once.
        macFailed = false;
        AppContext.landiMPOS.calculateMac(alldata,
                new BasicReaderListeners.CalcMacListener() {

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        MeA.i("计算mac失败:" + errorCode + "," + errorMsg);
                        macFailed = true;
                    }

                    @Override
                    public void onCalcMacSucc(byte[] macBytes) {
                        try {
                            // The reader's bytes are kept as ASCII text and compared as strings in
                            // the loop below.
                            oldMac = new String(macBytes, "US-ASCII");
                        } catch (UnsupportedEncodingException e) {
                        }
                        MeA.i("get mac:" + oldMac);
                    }
                });
        // 轮询等待刷卡器回调返回新的 mac
        int index = 0;
        // Polls every 200 ms for at most 101 rounds (about 20.2 s). A result counts as new only
        // when it differs from the previously returned mac. If none arrives in time, an exception
        // is thrown so no message is built with it.
        while (index <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // A reader error ends the wait at the next 200 ms check instead of after the full
                // timeout; the exception propagates to the caller.
                if (macFailed) {
                    throw new IllegalStateException("calculate mac failed");
                }
                if (oldMac != null && !oldMac.equals(mac)) {
                    mac = oldMac;
                    break;
                }
                index++;
            } catch (InterruptedException e) {
            }
        }
        // Only running out of rounds leaves index at 101; a break leaves it at 100 or less.
        if (index > 100) {
            throw new IllegalStateException("mac not returned by reader");
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onPause() {
        // Closes the progress dialog so it is not left attached to a screen that is no longer in
        // front.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        // The handler branches and the dialog buttons all leave through here; the handler field is
        // cleared before the activity closes.
        System.gc();
        handler = null;
        super.finish();
    }

}
