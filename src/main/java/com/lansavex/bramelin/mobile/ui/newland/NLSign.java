/*
 * Captures a handwritten signature for a Newland device and sends it, together with card and order
 * data, as an ISO 8583 signature message through a business client. setupViews reads the intent
 * extras and the AppContext values, then decides how to proceed. When signFlag is 0, the data
 * saved earlier is sent again at once on a worker thread. Otherwise the user signs and confirms,
 * btnClick runs its checks, and takeScreenShot converts the drawing to JBIG and calls buildData on
 * a worker thread. buildData passes this activity to the encoder as its InteractWithPos, and
 * generateMacWithPos polls volatile fields that the device listener fills. Results return to the
 * UI thread through the handler, which opens the next screen and clears the stored data only on
 * success.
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
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.AlwaysMarqueeTextView;
import com.lansavex.bramelin.mobile.widget.ElecSign;
import com.lansavex.bramelin.okhttp.responseBean.queryOrdersDealerBan;
import com.newland.controller.Listener.GetMACListener;

import java.io.File;

/**
 * 新大陆设备的电子签名页面，签名图片经8583报文上送。
 */
public class NLSign extends Activity implements View.OnClickListener, InteractWithPos {
    /**
     * Message codes for the handler. buildData sends SIGN_FAILED and SIGN_SUCCESS, and the catch
     * in btnClick sends NO_SIGNAGUTER.
     */
    private static final int SIGN_FAILED = -1;
    private static final int SIGN_SUCCESS = 1;
    private static final int NO_SIGNAGUTER = -2;

    /**
     * Set in setupViews under the app's files directory. Each path holds the output of one
     * conversion step in takeScreenShot, and deleteTempFile removes only the JBIG file.
     */
    private String fileDir;
    private String srcmapPath;
    private String monochromeMapPath;
    private String jbgPath;
    /**
     * JBIG bytes read by takeScreenShot. buildData hex-encodes them when signFlag is 1 or 2.
     */
    private byte[] signPic;
    /**
     * Also the suffix of the sign_f55_ and sign_pic_ storage keys. setupViews replaces it with the
     * order number when signFlag is 0 or 1.
     */
    private String retrievalReferenceNumber;
    private ElecSign elecSign = null;
    /**
     * 0 resends stored data without drawing, 1 signs an existing order, and 2 (the default) uses
     * the intent extras and the AppContext values.
     */
    private int signFlag = 2;
    private String field55ForSign;
    private String cardType;
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
    private int currentBusinessType;
    private String mac = null;
    /**
     * Written by the device listener's thread and read by the polling loop in generateMacWithPos,
     * so both are volatile to make the writes visible to the loop.
     */
    private volatile String oldMac = null;
    /**
     * Reset at the start of buildData and read in its general catch, so a device error text
     * replaces the "D68" code.
     */
    private volatile String macError = null;
    /**
     * The value "kc" chooses both the business client used in buildData and the result screen in
     * the handler.
     */
    private String activityFlag;

    /**
     * Always removes the JBIG file; the BMP files stay and are overwritten by the next conversion.
     * The stored field 55 and picture entries are what a signFlag 0 resend reads, so they are
     * deleted only when clearData is true (after success) and kept after a failure.
     */
    private void deleteTempFile(boolean clearData) {
        File jbgFile = new File(jbgPath);
        if (jbgFile.exists()) {
            jbgFile.delete();
        }

        //签名都已经完成了，sign_f55_、sign_pic_也就不需要了
        if (clearData) {
            MeA.i("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(NLSign.this, "sign_f55_" + retrievalReferenceNumber);
            MeA.i("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(NLSign.this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    /**
     * Created as a field initialiser without a Looper, so it binds to the thread that builds the
     * activity, which is the UI thread. Worker threads post to it. Every message closes the
     * progress dialog and sets updateOrders.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            AppContext.updateOrders = true;

            switch (msg.what) {
                case SIGN_FAILED:
                    // Business type 92 always goes to UIRzInfoActivity whatever the outcome,
                    // passing the card type through.
                    if (currentBusinessType == 92) {
                        deleteTempFile(false);

                        Intent intent = new Intent(NLSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        deleteTempFile(false);

                        // msg.obj carries the error text. When it is null, the sign_failed format
                        // gets an empty string.
                        String errorMsg = msg.obj == null ? "" : (String) msg.obj;
                        if ("kc".equals(activityFlag)) {
                            Intent intent = new Intent(NLSign.this, UIKcSuccessOrFail.class);
                            intent.putExtra("state", "fail");
                            startActivity(intent);
                            finish();
                        } else {
                            showResultDialog(getString(R.string.sign_failed, errorMsg));
                        }
                    }
                    break;
                case SIGN_SUCCESS:
                    if (currentBusinessType == 92) {
                        deleteTempFile(true);

                        Intent intent = new Intent(NLSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        deleteTempFile(true);

                        if ("kc".equals(activityFlag)) {
                            Intent intent = new Intent(NLSign.this, UIKcSuccessOrFail.class);
                            intent.putExtra("state", "succ");
                            startActivity(intent);
                            finish();
                        } else {
                            showResultDialog(getString(R.string.sign_success));
                        }
                    }
                    break;
                // Only a toast is shown, and the canvas stays, so the user can sign again.
                case NO_SIGNAGUTER:
                    MeTools.showToast(NLSign.this, getString(R.string.plz_sign));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        setupViews();
    }

    /**
     * Must run before any other method, since it sets the file paths, the flags and the AppContext
     * values that buildData reads.
     */
    private void setupViews() {
        TextView amount = (TextView) findViewById(R.id.amount);

        AlwaysMarqueeTextView customNaame = (AlwaysMarqueeTextView) findViewById(R.id.customer_name_090);
        customNaame.setText(AppContext.getMerchantName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);
        fileDir = this.getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";
        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        // A missing extra gives signFlag 2 and business type 21.
        signFlag = intent.getIntExtra("signFlag", 2);
        activityFlag = intent.getStringExtra("activity_flag");
        cardType = intent.getStringExtra("ICFlag");
        field55ForSign = intent.getStringExtra("field55ForSign");
        currentBusinessType = this.getIntent().getIntExtra("currentBusinessType", 21);

        // For orders, the serialised order supplies the card number, amount, batch and trace
        // number through AppContext globals, which buildData reads back.
        if ((signFlag == 0) || (signFlag == 1)) {
            //从订单信息中取签名所需的数据
            toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");

            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.amountForShow = toSignOrderInfo.amount;
            AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
            retrievalReferenceNumber = toSignOrderInfo.orderNo;
            AppContext.batchNo = toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }
        amount.setText(AppContext.amountForShow);

        // The resend path shows a non-cancelable spinner and calls buildData directly. No
        // watermark is set, and the canvas is not needed.
        if (signFlag==0) {
            MeTools.showDialogUnCancelable(this);
            new Thread() {
                @Override
                public void run() {
                    buildData();
                }
            }.start();
        } else {
            String uniqueSrc;

            // In this branch signFlag is not 0, so this test holds only for signFlag 1.
            if ((signFlag == 0) || (signFlag == 1)) {
                //使用orderTime中的MMdd加上订单号
                uniqueSrc = toSignOrderInfo.orderTime.substring(5,10).replace("-","") + toSignOrderInfo.orderNo;
            } else {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc");
            }

            //水印为BCD码前后两段异或的结果
            byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
            byte[] firstHalf = new byte[4];
            byte[] secondHalf = new byte[4];
            System.arraycopy(uniqueSrcBCD, 0, firstHalf, 0, 4);
            System.arraycopy(uniqueSrcBCD, 4, secondHalf, 0, 4);
            String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(firstHalf, secondHalf, 4));
            elecSign.setWaterMarkText(uniqueCode);

        }
    }

    /**
     * Re-enables the canvas, shows a toast, then offers two exits. The positive button continues
     * to a new consume screen (the VIP variant when the flag is "S" or "Y"), and the negative
     * button opens the order list. Both buttons finish this activity.
     */
    private void showResultDialog(String msg) {
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        MeTools.showToast(this, msg);
        new SignDialog.Builder(this).setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(NLSign.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(NLSign.this, ConsumeScreen.class));
                }
                finish();
            }
        }).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(NLSign.this, MeOrderScreen.class));
                finish();
            }
        }).create().show();
    }

    /**
     * Used on back only when signFlag is 2. Confirming leaves without signing, to UIRzInfoActivity
     * for type 92 and to the order list otherwise. The negative button just dismisses, so signing
     * can resume.
     */
    private void showCancelDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.me_dialog_content, null);
        ((TextView) view.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
        new AlertDialog.Builder(this).setCustomTitle(view).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (currentBusinessType == 92) {
                    Intent intent = new Intent(NLSign.this, UIRzInfoActivity.class);
                    intent.putExtra("ICFlag", cardType);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(NLSign.this, MeOrderScreen.class));
                }
                finish();
            }
        }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Checks run in this order: drawn, watermark passed, network, Bluetooth link. If the link is
     * down, BtSearchNewLand is started with request code 200. onActivityResult then calls btnClick
     * again, repeating every check.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(this, getString(R.string.sign_tips));
        } else if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(this, getString(R.string.resign_tips));
        } else if (MeTools.isNetAvail(this)) {
            if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                MeTools.showDialogUnCancelable(this);

                // Conversion, the network send and MAC polling all block, so they run off the UI
                // thread, and results come back only through the handler.
                new Thread() {
                    public void run() {
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            // buildData catches every Exception itself, so anything reaching here
                            // comes from the image conversion steps.
                            MeA.e("sign err:", e);
                            UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
                        }
                    }
                }.start();
            } else {
                Intent intent = new Intent(this, BtSearchNewLand.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
        } else {
            MeTools.toastNoNetWork(this);
        }
    }

    /**
     * Each step writes a file for the next one: screen → black/white BMP → monochrome BMP → JBIG.
     * buildData runs only when every step succeeds; otherwise it throws, so the caller reports
     * the failure.
     */
    public void takeScreenShot() throws Exception {
        // Each conversion step writes a file that the next step reads, so the paths from
        // setupViews must already be set.
        Bitmap bm = elecSign.getViewBitmap(true);
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);
        byte[][] imgData = Compressor.img2Byte(bitmap);
        // Only the byte matrix is used afterwards, so the bitmap is released at once.
        bitmap.recycle();
        Compressor.writeBytesToBmp(imgData, srcmapPath);
        // The written BMP is decoded back. A null result falls through to the exception below.
        Bitmap bitmap_src = BitmapFactory.decodeFile(srcmapPath);
        if (bitmap_src != null) {
            //双色转化
            BitmapConvertor bitConvertor = new BitmapConvertor();
            boolean flag = bitConvertor.convertBitmap(bitmap_src, monochromeMapPath);
            if (flag) {
                //单色转jbg格式
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                // A status of 0 is the only value treated as success.
                if (status == 0) {
                    signPic = MeTools.readFileSdcard(jbgPath);
                    // buildData handles its own errors, so the return skips the exception below.
                    buildData();
                    return;
                }
            }
        }
        throw new Exception("sign image conversion failed");
    }


    /**
     * Builds a SIGNATURE message with message type "22" from AppContext globals and the fields set
     * in setupViews, and encodes it with this activity as its InteractWithPos. It wraps the result
     * with session keys and sends it through the client chosen by activityFlag. Success needs both
     * the outer response code and the decoded 8583 response code to be "00".
     */
    private void buildData() {
        // Cleared so an error from a previous attempt cannot label this one.
        macError = null;
        try {
            ExtendPayBean bean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            bean.setTransType(TransType.SIGNATURE);
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());

            if (signFlag == 2) {
                // For IC cards, field 55 is saved before sending so that a later signFlag 0 resend
                // can read it back.
                if ("IC_CARD".equals(AppContext.cardType)) {
                    MeA.i("save sign-f55 data to local, key:sign_f55_" + retrievalReferenceNumber);
                    AppContext.commonSaveData(NLSign.this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
                    MeA.i("save sign-f55 data to local, value:" + field55ForSign);

                    unionPayBean.setICSystemRelated(field55ForSign);
                }

                MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
                String signPicHexStr = ISO8583Utile.bytesToHexString(signPic);

                MeA.i("debug- sign size:"+signPicHexStr.length());
                
                // The limit is 3000 hex characters, or 1500 bytes of JBIG, and it is checked
                // before saving so an oversized picture is never stored. Example: a 1600-byte
                // image gives 3200 characters and fails with sign_tips_data_too_long.
                if (signPicHexStr.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                    return;
                }

                AppContext.commonSaveData(NLSign.this, "sign_pic_" + retrievalReferenceNumber, signPicHexStr);
                MeA.i("save sign-pic data to local, value:" + signPicHexStr);

                unionPayBean.setSwitchingData(signPicHexStr);
            } else if (signFlag == 1) {
                String signPicHexStr = ISO8583Utile.bytesToHexString(signPic);

                if (signPicHexStr.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long));
                    return;
                }

                AppContext.commonSaveData(NLSign.this, "sign_pic_" + retrievalReferenceNumber, signPicHexStr);
                MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
                MeA.i("save sign-pic data to local, value:" + signPicHexStr);

                unionPayBean.setSwitchingData(signPicHexStr);
            } else if (signFlag == 0) {   //signFlag=0时从本地读取已保存的签名数据
                // Reads both entries that an earlier signFlag 2 or 1 send stored. The picture
                // already passed the length check before it was saved.
                MeA.i("read sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
                field55ForSign = AppContext.commonReadData(NLSign.this, "sign_f55_" + retrievalReferenceNumber);
                MeA.i("read sign-f55 data from local, value:" + field55ForSign);
                unionPayBean.setICSystemRelated(field55ForSign);

                MeA.i("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
                String signPicHexStr = AppContext.commonReadData(NLSign.this, "sign_pic_" + retrievalReferenceNumber);
                MeA.i("read sign-pic data from local, value:" + signPicHexStr);
                unionPayBean.setSwitchingData(signPicHexStr);
            }

            unionPayBean.setMsgTypeCode("22");
            bean.setUnionPayBean(unionPayBean);
            byte[] sendData = PosMessageEncoder.encoding(bean, this);

            RequestSignPicBean signBean = new RequestSignPicBean();
            signBean.field5 = AppContext.getDevUniqueID();
            signBean.loginKey = AppContext.getLoginKey();
            signBean.macKey = AppContext.getMacKey();
            signBean.operatorCode = AppContext.getOperatorCode();

            // Order-based sends pass the constant 3000 as the second setData argument, while
            // signFlag 2 passes AppContext.timeTrace.
            if ((signFlag == 0)||(signFlag == 1)) {
                signBean.setData(sendData, String.valueOf(3000));
            } else {
                signBean.setData(sendData, String.valueOf(AppContext.timeTrace));
            }

            MeA.i("current-purchase-time:"+AppContext.timeTrace);
            ResponseSignPicBean resSugnBean = null;
            if ("kc".equals(activityFlag)) {
                BusinessSJCzSignPicImpl sb = new BusinessSJCzSignPicImpl();
                resSugnBean = sb.send(signBean);
            } else {
                BusinessSignPicImpl sb = new BusinessSignPicImpl();
                resSugnBean = sb.send(signBean);
            }

            // The outer code comes from the client. Only on "00" is the 8583 reply decoded, and
            // the inner code decides success. Otherwise the failure text is "D66#" plus the inner
            // code, error_phone_mac for outer code "01" or "02", or "D67#" plus any other outer
            // code.
            if ("00".equals(resSugnBean.responseCode)) {
                UnionPayBean unionPayBean1 = PosMessageDecoder.decoding(resSugnBean.msg8583, this);
                if ("00".equals(unionPayBean1.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "D66#" + unionPayBean1.getResponseCode());
                }
            } else if ("01".equals(resSugnBean.responseCode) || "02".equals(resSugnBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "D67#" + resSugnBean.responseCode);
            }
        } catch (MacCheckException ex) {
            // errorType 1 maps to error_phone_mac, and every other type maps to
            // error_msg_8583_mac.
            if (1 == ex.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, macError != null ? macError : "D68");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            //音量键直接消费掉
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((signFlag == 0) || (signFlag == 1)) {
                startActivity(new Intent(this, MeOrderScreen.class));
                finish();
            } else {
                showCancelDialog();
            }
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    public void onClick(View v) {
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
    public String generateMacWithPos(String xorsource) {
        mac = null;
        oldMac = null;
        AppContext.newLandPos.getMAC(xorsource, new GetMACListener() {
            @Override
            public void result(String macResult, int eventId) {
                if (eventId == 0) {
                    oldMac = macResult;
                    MeA.i("get mac:" + oldMac);
                } else {
                    // A device error is kept, and the polling loop below stops with it.
                    MeA.i("计算mac失败:" + AppContext.mEMsgCodeMap.getByCode(Integer.valueOf(eventId), CodeType.NL));
                    macError = AppContext.mEMsgCodeMap.getByCode(Integer.valueOf(eventId), CodeType.NL);
                }
            }
        });

        //轮询等待设备返回新的mac
        int count = 0;
        while (count <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // The device error is tested before the MAC, so an error reported by the listener
                // ends the loop by throwing to the caller.
                if (macError != null) {
                    throw new IllegalStateException(macError);
                }
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
            } catch (InterruptedException e) {
                // continue skips count++, so an interrupted sleep does not use up the polling
                // budget.
                continue;
            }

            count++;
        }

        MeA.i("generate mac: " + mac);

        return mac;
    }

    @Override
    protected void onPause() {
        // Closes any open progress dialog when the activity pauses.
        MeTools.closeDialog();
        super.onPause();
    }
    
    @Override
    public void finish() {
        System.gc();
        // The handler is set to null when the activity finishes.
        handler = null;
        super.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 200 comes from btnClick's Bluetooth search. A successful link retries the whole
        // confirm flow.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            btnClick();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
