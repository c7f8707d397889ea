/*
 * Captures a handwritten signature on a canvas, turns it into a compressed monochrome picture
 * through a chain of image files, and uploads it as an ISO 8583 signature message built from
 * payment fields kept in AppContext. Tapping confirm checks the signature, network and Bluetooth
 * link, then starts a worker thread that runs takeScreenShot, which calls buildData to encode,
 * send and decode the message. The encoder receives this activity as its InteractWithPos, and
 * generateMacWithPos blocks that worker while the POS computes a MAC. Results return to the UI
 * thread only as handler messages, and both outcomes open the success screen.
 */
package com.lansavex.bramelin.mobile.ui.newland;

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
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.AlwaysMarqueeTextView;
import com.lansavex.bramelin.mobile.widget.ElecSign;
import com.newland.controller.Listener.GetMACListener;

public class LsyNLSign extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * What codes sent to the handler; SIGN_FAILED messages carry a short error text in obj.
     */
    private static final int SIGN_FAILED = -1;
    private static final int SIGN_SUCCESS = 1;
    private ElecSign elecSign = null;
    private String fileDir;
    private String srcmapPath;
    private String monochromeMapPath;
    private String jbgPath;
    private String mac = null;
    /**
     * Both flags are volatile so the polling loop in generateMacWithPos sees values written by the
     * POS listener callback, which may run on another thread.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    /**
     * Bytes of the JBIG file, set by takeScreenShot just before buildData hex-encodes them.
     */
    private byte[] signPic;
    /**
     * Each message first closes the progress dialog; a failure also toasts the code in obj (for
     * example "E6"), and both cases open UILsySuccess with lsy_url and finish.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {
                case SIGN_FAILED:
                    MeTools.showToast(LsyNLSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
                    Intent intent2 = new Intent(LsyNLSign.this, UILsySuccess.class);
                    intent2.putExtra("url", AppContext.lsy_url);
                    startActivity(intent2);
                    finish();
                    break;
                case SIGN_SUCCESS:
                    Intent intent = new Intent(LsyNLSign.this, UILsySuccess.class);
                    intent.putExtra("url", AppContext.lsy_url);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this stays
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        initViews();
    }

    protected void initViews() {
        // The three working files live in the app's private files directory and are overwritten on
        // every confirm attempt.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";
        ((TextView) findViewById(R.id.amount)).setText(AppContext.lsyAmountForShow);

        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(R.string.app_name);
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

        // A fixed default keeps the BCD step below supplied with input when no unique source has
        // been set.
        if (TextUtils.isEmpty(AppContext.uniqueSrc)) AppContext.uniqueSrc = "2497018884871104";

        // The BCD array must hold at least 8 bytes or the second arraycopy throws; its first 4
        // bytes are XORed with the next 4 and the 4-byte result becomes the hex watermark.
        byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
        byte b1[] = new byte[4];
        byte b2[] = new byte[4];
        System.arraycopy(uniqueSrcBCD, 0, b1, 0, 4);
        System.arraycopy(uniqueSrcBCD, 4, b2, 0, 4);
        String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(b1, b2, 4));

        // btnClick later refuses a signature for which isViaWaterMask reports false.
        elecSign.setWaterMarkText(uniqueCode);
    }

    /**
     * Re-enables the canvas and offers two buttons that do the same thing: open UILeShouYin with
     * lsy_url and finish this screen.
     */
    private void showResultDialog(String content) {
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        SignDialog signDialog = new SignDialog.Builder(this)
                .setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(LsyNLSign.this, UILeShouYin.class);
                        intent.putExtra("url", AppContext.lsy_url);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(LsyNLSign.this, UILeShouYin.class);
                        intent.putExtra("url", AppContext.lsy_url);
                        startActivity(intent);
                        finish();
                    }
                }).create();
        signDialog.show();
    }


    /**
     * Back-press confirmation: OK leaves for UILeShouYin without the url extra, while the resume
     * button only dismisses so signing continues.
     */
    private void showCancelDialog() {
        View dialogView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.me_dialog_content, null);
        ((TextView) dialogView.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
        AlertDialog cancelDialog = new AlertDialog.Builder(this)
                .setCustomTitle(dialogView)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(LsyNLSign.this, UILeShouYin.class));
                        finish();
                    }
                })
                .setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        cancelDialog.show();
    }

    /**
     * Checks run in order (signed, watermark, network, ME30 link) and each failure only toasts;
     * work starts only when all pass, behind an uncancelable progress dialog that the handler
     * later closes.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(this, getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(this, getString(R.string.resign_tips));
        } else if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                MeTools.showDialogUnCancelable(this);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            // Any exception escaping the image pipeline or buildData is reported
                            // as E6.
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
                        }
                    }
                }.start();
            } else {
                MeTools.showToast(this, getString(R.string.conn_bt_divice_tips));
            }
        } else {
            MeTools.toastNoNetWork(this);
        }
    }

    /**
     * Runs on the worker thread: view bitmap, black-and-white bitmap, 2D byte array written as a
     * BMP, that BMP decoded again, a monochrome BMP, then a JBIG file read back into signPic. A
     * failure at any step falls through to the E6 message at the end.
     */
    public void takeScreenShot() throws Exception {
        Bitmap bm = elecSign.getViewBitmap(true);
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);
        byte[][] imgData = Compressor.img2Byte(bitmap);
        // The black-and-white bitmap is not used after its bytes are extracted, so it is recycled
        // at once.
        bitmap.recycle();
        Compressor.writeBytesToBmp(imgData, srcmapPath);
        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
        if (inputBitmap != null) {
            boolean flag;
            BitmapConvertor convertor = new BitmapConvertor();
            flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
            if (flag) {
                int status;
                status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                // A status of 0 from bmp2jbg means success. Otherwise the signature fails.
                if (status == 0) {
                    // buildData reads signPic, so it must be set before the call.
                    signPic = MeTools.readFileSdcard(jbgPath);
                    buildData();
                    return;
                }
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
    }


    /**
     * Builds a SIGNATURE transaction from the stored payment fields, sends it and maps every
     * outcome to one handler message; it catches all exceptions itself.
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
            // Field 55 data is attached only for IC card payments, taken from the launching
            // intent.
            if ("IC_CARD".equals(AppContext.cardType)) {
                unionPayBean.setICSystemRelated(getIntent().getStringExtra("field55ForSign"));
            }
            String signData = ISO8583Utile.bytesToHexString(signPic);
            MeA.i("debug-sign size:" + signData.length());
            // The limit is on hex characters, two per byte, so at most 1500 image bytes pass; a
            // 1600-byte image gives 3200 characters and fails with "L=3200" without sending.
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "L=" + signData.length());
            } else {
                unionPayBean.setSwitchingData(signData);
                unionPayBean.setMsgTypeCode("22");
                extendPayBean.setUnionPayBean(unionPayBean);
                // Encoding passes this activity, so generateMacWithPos may block here until the
                // POS answers.
                byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
                RequestSignPicBean requestSignPicBean = new RequestSignPicBean();

                requestSignPicBean.field5 = AppContext.getDevUniqueID();
                requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace), AppContext.lsyAmountForShow, "B02");
                MeA.i("current-purchase-time:" + AppContext.timeTrace);
                LsyBusinessIshuaAPISignPicImpl businessIshuaAPISignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
                ResponseSignPicBean responseSignPicBean = businessIshuaAPISignPicImpl.send(requestSignPicBean);
                MeA.i("debug- send" + responseSignPicBean.responseCode);
                // Two levels of result: the service code must be "00" before the returned 8583
                // message is decoded, and its own code must also be "00" for success; outer "10"
                // means operator timeout (E049), other outer codes give E33#code, inner failures
                // give E32#code.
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
            // errorType 1 selects the 8583 MAC message; any other type selects the phone MAC
            // message.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            // Any other exception, including a null response, is reported as E48.
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E48");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // The back key is consumed and only opens the confirmation dialog; other keys keep default
        // handling.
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
        // Clear wipes the canvas; confirm starts the checks and upload.
        switch (v.getId()) {
            case R.id.clear:
                elecSign.clearCanvas();
                break;
            case R.id.sign_sure:
                btnClick();
                break;
            default:
                break;
        }
    }

    @Override
    public String generateMacWithPos(String macXORSource) {
        mac = null;
        oldMac = null;
        macFailed = false;
        AppContext.newLandPos.getMAC(macXORSource, new GetMACListener() {
            @Override
            public void result(String mac, int eventId) {
                // eventId 0 is the success code. Any other value stops the wait below, and the
                // missing MAC is reported as a failed signature.
                if (eventId == 0) {
                    oldMac = mac;
                    MeA.i("get mac:" + oldMac);
                } else {
                    // Logs the POS error text looked up from the event id.
                    MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
                    macFailed = true;
                }
            }
        });
        // Poll until the POS callback delivers a new MAC, for up to 101 attempts of 200 ms
        int i = 0;
        // Waits at most about 20.2 s (101 sleeps of 200 ms). Both values are cleared before the
        // request, so any MAC ends the wait. If the POS fails, or nothing arrives in time, null is
        // returned.
        while (i <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                if (oldMac != null) {
                    // The callback's value is copied into mac, which is what gets returned.
                    mac = oldMac;
                    break;
                }
                if (macFailed) {
                    break;
                }
                i++;
            } catch (InterruptedException e) {
                // an interrupted attempt is retried without being counted
            }
        }
        MeA.i("generate mac: " + mac);
        return mac;
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog so it does not outlive the visible screen.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        // Requests garbage collection and drops the handler reference before the activity
        // finishes.
        System.gc();
        handler = null;
        super.finish();
    }
}
