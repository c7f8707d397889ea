/*
 * Collects a handwritten signature on a canvas, turns it into a JBIG image and uploads it inside
 * an ISO 8583 signature message, then shows the outcome. setupViews reads the intent: signFlag 0
 * resends hex data saved earlier, 1 takes the transaction from an order record, and any other
 * value uses purchase data already held in AppContext. Flags other than 0 also stamp a watermark
 * code on the canvas. Confirming runs takeScreenShot and then buildData on a worker thread, and
 * generateMacWithPos asks the POS device for a MAC and blocks until its callback answers. Worker
 * threads report back through handler, which shows a result dialog or, for activity flag "kc",
 * opens UIKcSuccessOrFail.
 */
package com.lansavex.bramelin.mobile.ui.n38;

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

import cn.welvimex.tech.api.dao.EventListener;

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

public class N38Sign extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Drawing canvas; it also supplies the bitmap that takeScreenShot encodes and checks that the
     * watermark was traced.
     */
    private ElecSign elecSign = null;

    /**
     * Defaults to 2, the fresh-purchase path, when the intent carries no signFlag; 0 and 1 both
     * mean the order list, and 0 also skips drawing and resends stored data.
     */
    private int signFlag = 2;
    private final static int NO_SIGNAGUTER = -2;
    private final static int SIGN_SUCCESS = 1;
    private final static int SIGN_FAILED = -1;
    /**
     * Goes into the message and also keys the stored hex data as "sign_pic_" plus this value, so
     * save, read and delete must all see the same value.
     */
    private String retrievalReferenceNumber;
    private String fileDir;
    /**
     * Raw JBIG file bytes, filled by takeScreenShot on the worker thread just before buildData
     * hex-encodes them.
     */
    private byte[] signPic;
    private String srcmapPath,jbgPath,monochromeMapPath;
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
    /**
     * oldMac is written by the POS callback and mac is copied from it by the polling loop once a
     * value arrives; both are reset at the start of each generateMacWithPos call.
     */
    private String mac = null ;
    private String oldMac = null ;
    /**
     * Volatile because the POS listener sets it while the polling loop and buildData's catch block
     * read it on the worker thread.
     */
    private volatile boolean macTimeout = false;

    private String activityFlag;

    /**
     * Only the JBIG file is removed; the two BMP files stay and are overwritten on the next
     * attempt.
     */
    private void deleteTempFile(boolean needClearData) {
        File file = new File(jbgPath);
        if (file.exists()) {
            file.delete();
        }

        // Stored hex data is kept after a failure, so a later signFlag 0 launch can read it back
        // in buildData and resend it without a new signature.
        if (needClearData) {
            MeA.i("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }
    /**
     * Created on the main thread, so messages posted from the upload threads are handled here,
     * where dialogs and activity changes are allowed.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Closes the uncancelable progress dialog that setupViews or btnClick opened before
            // starting the worker thread.
            MeTools.closeDialog();
            AppContext.updateOrders = true ; //需要刷新

            switch (msg.what) {
                case SIGN_FAILED:
                    deleteTempFile(false);
                    // The reason text is either a short code such as ":N19" or a localized
                    // message, and it is put into the sign_failed string.
                    String reason = msg.obj == null ? "" :  (String) msg.obj;
                    if ("kc".equals(activityFlag)) {
                        Intent ints = new Intent(N38Sign.this, UIKcSuccessOrFail.class);
                        ints.putExtra("state", "fail");
                        startActivity(ints);
                        finish();
                    } else {
                        showResultDialog(getString(R.string.sign_failed, reason));
                    }
                    break;
                case SIGN_SUCCESS:
                    deleteTempFile(true);
                    if ("kc".equals(activityFlag)) {
                        Intent ints = new Intent(N38Sign.this, UIKcSuccessOrFail.class);
                        ints.putExtra("state", "succ");
                        startActivity(ints);
                        finish();
                    } else {
                        showResultDialog(getString(R.string.sign_success));
                    }
                    break;
                case NO_SIGNAGUTER:
                    MeTools.showToast(N38Sign.this, getString(R.string.plz_sign) ) ;
                    break ;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        setupViews();
    }



    private void setupViews() {

        ((AlwaysMarqueeTextView)findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSign) findViewById(R.id.es_canvas_02) ;

        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        signFlag = intent.getIntExtra("signFlag",2);
        activityFlag = intent.getStringExtra("activity_flag");

        // Order-list launches copy the order's card number, amount, batch and trace numbers into
        // AppContext, because buildData reads only those globals. The order number also replaces
        // the retrieval reference number from the intent.
        if (signFlag == 0 || signFlag == 1) { //from order list
            toSignOrderInfo = (queryOrdersDealerBan.OrderList)intent.getSerializableExtra("toSignOrderInfo");

            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.amountForShow = toSignOrderInfo.amount ;
            AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
            retrievalReferenceNumber = toSignOrderInfo.orderNo;

            AppContext.batchNo = toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }
        ((TextView)findViewById(R.id.amount)).setText(AppContext.amountForShow);

        // signFlag 0 uploads straight away from stored data, so no canvas input is needed and no
        // watermark is set.
        if (signFlag == 0) {
            MeTools.showDialogUnCancelable(N38Sign.this) ;
            new Thread(){
                public void run() {
                    buildData() ;
                }
            }.start();
        } else {
            String uniqueSrc;

            // Inside this else branch signFlag is already not 0, so the check only separates 1
            // (order list) from every other value.
            if ((signFlag != 0) && (signFlag != 1)) {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc") ;
            } else {
                // Takes characters 5 to 9 of the order time, removes dashes and puts them in front
                // of the order number; substring throws if orderTime is shorter than 10
                // characters.
                uniqueSrc = toSignOrderInfo.orderTime.substring(5, 10)
                        .replace("-", "")
                        + toSignOrderInfo.orderNo;
            }

            // The BCD bytes must number at least 8, or the second arraycopy throws. The first four
            // bytes are XORed with the next four, giving 4 bytes, which become an 8-character hex
            // code drawn as the watermark.
            byte[] tmp = ISO8583Utile.string2Bcd(uniqueSrc);
            byte[] tmp1 = new byte[4];
            byte[] tmp2 = new byte[4];
            System.arraycopy(tmp, 0, tmp1, 0, 4);
            System.arraycopy(tmp, 4, tmp2, 0, 4);

            String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(tmp1, tmp2, 4));

            elecSign.setWaterMarkText(uniqueCode);
        }
    }

    /**
     * Reached only from the handler on the main thread. Both buttons finish this activity, so the
     * user leaves either for a new sale or for the order list.
     */
    private void showResultDialog(String content) {
        MeTools.closeDialog();

        elecSign.setEnabled(true) ;
        MeTools.showToast(this, content);

        SignDialog.Builder builder = new SignDialog.Builder(this);

        builder.setPositiveButton(R.string.consume_next,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // VIP flag "S" or "Y" opens the VIP consume screen with the stored VIP
                        // content; any other value, including null, opens the normal one.
                        if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                            Intent vipIntent = new Intent(N38Sign.this, ConsumeScreenVip.class);
                            vipIntent.putExtra("content", AppContext.getVipContent());
                            startActivity(vipIntent);
                        }else{
                            startActivity(new Intent(N38Sign.this, ConsumeScreen.class));
                        }
                        finish();
                    }
                });

        builder.setNegativeButton(R.string.refresh_order_list,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        startActivity(new Intent(N38Sign.this, MeOrderScreen.class));
                        finish();
                    }
                });

        builder.create().show();
    }

    /**
     * Used when back is pressed on the fresh-purchase path. Confirming leaves for the order list,
     * and the resume button only dismisses the dialog so signing can go on.
     */
    private void showCancelDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View outerView = inflater.inflate(R.layout.me_dialog_content, null);
        TextView tv = (TextView)outerView.findViewById(R.id.dialog_content_tv);
        tv.setText(R.string.reversale_tips);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(outerView)

                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        startActivity(new Intent(N38Sign.this, MeOrderScreen.class));
                        finish();
                    }
                })

                .setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Each check stops with a toast and does nothing else, in this order: something drawn,
     * watermark traced, network up, POS connected. Work starts only when all four pass.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            MeTools.showToast(N38Sign.this, getString(R.string.sign_tips));
            return;
        }

        if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(N38Sign.this, getString(R.string.resign_tips));
            return;
        }

        if (!MeTools.isNetAvail(N38Sign.this)) {
            MeTools.toastNoNetWork(N38Sign.this);
            return;
        }

        if (AppContext.posExist) {
            MeTools.showDialogUnCancelable(N38Sign.this);
            // Image encoding and the upload block, so they run off the main thread; an exception
            // thrown anywhere in takeScreenShot is reported as ":N19".
            new Thread() {
                public void run() {
                    try {
                        takeScreenShot();
                    } catch (Exception e) {
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N19");
                    }
                }
            }.start();
        } else {
            MeTools.showToast(N38Sign.this ,  getString(R.string.device_out));
        }
    }

    /**
     * 签名截图并上送服务器
     */
    public void takeScreenShot() throws Exception {
        // The pipeline: canvas bitmap to black and white, to a byte matrix written as sign.bmp,
        // decoded again, converted to monochrome signature.bmp, then packed to JBIG by native
        // code.
        Bitmap bm = elecSign.getViewBitmap(true);
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);
        byte[][] imgData = Compressor.img2Byte(bitmap);
        // The black-and-white copy is no longer needed once its pixels sit in imgData.
        bitmap.recycle();
        Compressor.writeBytesToBmp(imgData, srcmapPath);

        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
        if (inputBitmap != null) {
            BitmapConvertor convertor = new BitmapConvertor();
            boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
            if (flag) {
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                // Native status 0 means the JBIG file was written. Any other status, a failed
                // conversion or an undecodable BMP falls through to the ":N19" failure below.
                if (status == 0) {
                    //生成jbg文件成功
                    signPic = MeTools.readFileSdcard(jbgPath);
                    buildData();
                    return;
                }
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, ":N19");
    }

    /**
     * 生成报文并发送
     */
    private void buildData() {

        try {
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            extendPayBean.setTransType(TransType.SIGNATURE);
            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setAmount(AppContext.amount);
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
            unionPayBean.setMsgTypeCode("22");

            String signData ;

            // For signFlag 0 the hex saved by an earlier attempt is read back; for the other flags
            // the fresh JBIG bytes are encoded and saved first, so a failed upload can later be
            // retried from the order list.
            if (signFlag == 0) {
                MeA.i("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
                signData = AppContext.commonReadData(this, "sign_pic_" + retrievalReferenceNumber);
                MeA.i("read sign-pic data from local, value:" + signData);
            } else {
                MeA.i("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
                signData = ISO8583Utile.bytesToHexString(signPic);
                MeA.i("debug- sign size:" + signData.length()) ;
                // Limit is on hex characters, two per byte: a 1,600-byte JBIG file gives 3,200
                // characters and is refused, while 1,500 bytes gives exactly 3,000 and passes.
                if (signData.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.sign_tips_data_too_long)) ;
                    return ;
                } else {
                    AppContext.commonSaveData(this, "sign_pic_" + retrievalReferenceNumber, signData);
                    MeA.i("save sign-pic data to local, value:" + signData);
                }
            }

            unionPayBean.setSwitchingData(signData);
            //数据放置公共对象
            extendPayBean.setUnionPayBean(unionPayBean);
            //构建8583请求数据
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, N38Sign.this);
            MeA.i("debug- sign size:" + signData.length()) ;
            RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
            requestSignPicBean.field5 = AppContext.getDevUniqueID();
            requestSignPicBean.loginKey = AppContext.getLoginKey();
            requestSignPicBean.macKey = AppContext.getMacKey();
            requestSignPicBean.operatorCode = AppContext.getOperatorCode();

            // Order-list uploads pass a fixed "3000" as the second argument; the fresh-purchase
            // path passes the current timeTrace.
            if (signFlag == 0 || signFlag == 1) {
                requestSignPicBean.setData(sendData, "3000");
            } else {
                requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
            }

            MeA.i("current-purchase-time:" + AppContext.timeTrace);

            ResponseSignPicBean responseSignPicBean;

            // The "kc" flag sends the same request through a separate business class; the response
            // is handled the same way by both.
            if ("kc".equals(activityFlag)) { //kc 机构使用单独的签名上送接口
                BusinessSJCzSignPicImpl businessSignPicImpl = new BusinessSJCzSignPicImpl();
                responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
            } else {
                BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
                MeA.i("debug- encoding2") ;
                responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
            }

            MeA.i("debug- send" + responseSignPicBean.responseCode) ;

            // Two levels must both succeed: the outer response code and then the code inside the
            // decoded 8583 reply. For example, outer "00" with inner "51" fails with reason
            // ":N20#51".
            if ("00".equals(responseSignPicBean.responseCode)) {

                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, N38Sign.this);
                MeA.i("debug- send2" + resUnionPayBean.responseCode) ;

                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS) ;
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,":N20#" + resUnionPayBean.getResponseCode()) ;
                }
            } else if ("01".equals(responseSignPicBean.responseCode) || "02".equals(responseSignPicBean.responseCode)) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_other_code));
            }
        } catch (MacCheckException e) {
            // errorType 1 is reported with the phone MAC text; any other type is reported as an
            // 8583 MAC error.
            if (1 == e.errorType) {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_msg_8583_mac));
            }
        } catch (TimeOutException e) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED ,getString(R.string.error_net)) ;
        } catch (Exception e) {
            MeA.e("fatal err:", e);
            // After a POS MAC timeout, the isTimeout callback has already sent SIGN_FAILED and
            // generateMacWithPos throws; skipping ":N21" here keeps the user from getting a second
            // failure dialog.
            if (!macTimeout)
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED ,":N21");
        }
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
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys fall through to return true, so they are swallowed here and do not change
        // the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                //ask user to resign or not
                if (signFlag == 0 || signFlag == 1) { //from order list

                    startActivity(new Intent(N38Sign.this, MeOrderScreen.class));
                    finish();
                } else {
                    showCancelDialog();
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return true;
    }

    // 等待 POS 回调返回 MAC，每 200ms 检查一次
    @Override
    public String generateMacWithPos(String macXORSource) {
            // Blocks the calling thread for up to about 20 seconds, so it is only reached from the
            // worker threads used here.
            oldMac = null;
            mac = null;
            macTimeout = false;
            AppContext.deviceDao.getMACValue(macXORSource, 3,new EventListener.MacListener() {
                @Override
                public void isTimeout(boolean isTimeout) {
                    // A timeout reports failure to the UI and ends the polling loop below.
                    if (isTimeout) {
                        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, getString(R.string.pos_standby));
                        macTimeout = true;
                        return ;
            }
        }

        @Override
        public void getMacValue(String Mac) {
            oldMac = Mac;
            MeA.i("call back oldMac" + oldMac) ;
        }
    });

        // 101 checks of 200 ms each give a limit of about 20.2 seconds. When the limit passes
        // without a callback, mac is still null and null is returned.
        int m = 0;
        while (m <= 100) {
            try {
                Thread.sleep(200);
                MeA.i("sleep oldMac" + oldMac + ",mac:" + mac);
                // Both fields are cleared at the start, so only a callback value for this call
                // counts. If none arrives in time, null is returned.
                if (macTimeout) {
                    break;
                }
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                m++;
            } catch (InterruptedException e) {
                continue ;
            }
        }
        // Turning the timeout into an exception stops the message from being built. buildData's
        // generic catch then sees macTimeout and stays silent.
        if (macTimeout) {
            throw new IllegalStateException("pos mac timeout");
        }

        MeA.i("generate mac: " + mac);
        return mac;
    }
    @Override
    protected void onPause() {
        // Closes any progress dialog when the screen leaves the foreground so it does not stay
        // behind.
        MeTools.closeDialog();

        super.onPause();
    }

    @Override
    public void finish() {
        System.gc() ;
        // Once the handler is cleared, this activity no longer handles messages from worker
        // threads that are still running.
        handler = null ;


        super.finish();
    }
}
