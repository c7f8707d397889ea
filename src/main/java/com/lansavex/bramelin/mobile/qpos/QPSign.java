/*
 * Collects a handwritten signature for a card payment, turns it into a compressed image and
 * submits it as an ISO 8583 signature message, then sends the user on according to the result.
 * setupViews reads the intent and picks one of three modes from signFlag: mode 0 resends data
 * saved earlier, while modes 1 and 2 wait for a drawing that must pass a watermark check. A worker
 * thread started by btnClick renders and encodes the drawing in takeScreenShot, and buildData then
 * builds, sends and decodes the message and posts a SIGN_* code to handler on the UI thread.
 * generateMacWithPos and the inner listener share the volatile mac and oldMac fields: the
 * listener, registered in onResume, stores the card reader's MAC reply while the worker polls for
 * it. Card, amount and batch data pass through AppContext globals, and field 55 and the signature
 * hex are saved under keys built from the reference number so a failed submission can be resent
 * later.
 */
package com.lansavex.bramelin.mobile.qpos;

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
import android.widget.TextView;

import com.dspread.xpos.QPOSService;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.jni.JbigTools;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.lansavex.bramelin.mobile.client.bean.request.RequestSignPicBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSignPicBean;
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
import com.lansavex.bramelin.mobile.ui.UIRzInfoActivity;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreenVip;
import com.lansavex.bramelin.mobile.ui.common.MeOrderScreen;
import com.lansavex.bramelin.mobile.utils.BitmapConvertor;
import com.lansavex.bramelin.mobile.utils.Compressor;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.PicTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.AlwaysMarqueeTextView;
import com.lansavex.bramelin.mobile.widget.ElecSign;
import com.lansavex.bramelin.okhttp.responseBean.queryOrdersDealerBan;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPSign extends Activity implements View.OnClickListener, InteractWithPos {

    private ElecSign elecSign = null;
    /**
     * Written by the card reader callback thread and read by the thread polling in
     * generateMacWithPos, hence volatile. oldMac holds the latest device reply and mac holds the
     * last reply already consumed.
     */
    private volatile String mac = null, oldMac = null;
    // 签字板 生成jbg图片数据-start
    private final static int SIGN_SUCCESS = 1;
    /**
     * Result codes carried in Message.what from the worker thread to handler. NO_SIGNAGUTER only
     * shows a "please sign" toast and leaves the screen as it is.
     */
    private final static int SIGN_FAILED = -1;
    private final static int NO_SIGNAGUTER = -2;

    /**
     * Registered with the shared AppContext.qpos in every onResume, so device callbacks reach this
     * screen while it is in the foreground.
     */
    private QPOSService.QPOSServiceListener initlistener = new MyQPOSServiceListener();

    /**
     * Working files in the app's private files directory, assigned in setupViews. takeScreenShot
     * writes them in order: the source BMP, then the monochrome BMP, then the JBIG output.
     */
    private String srcmapPath;
    private String monochromeMapPath;
    private String jbgPath;
    private String fileDir;
    /**
     * JBIG bytes produced by takeScreenShot. It is only read by buildData in modes 1 and 2, so it
     * stays null in mode 0.
     */
    private byte[] signPic;
    /**
     * 交易流水号
     */
    private String retrievalReferenceNumber;
    /**
     * IC卡返回的55域
     */
    private String field55ForSign;
    /**
     * 签名方式: 0 后台补签, 1 离线签名, 2 联网签名
     */
    private int signFlag = 2;
    /**
     * Order passed in the intent for modes 0 and 1; setupViews dereferences it without a null
     * check.
     */
    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;
    /**
     * Passed back out as the "ICFlag" extra whenever the flow goes to UIRzInfoActivity.
     */
    private String cardType;

    /**
     * Created as a field initializer of the activity, so it is bound to the main looper, and all
     * UI work after a submission happens here. Every message first closes the progress dialog and
     * marks the order list for refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            AppContext.updateOrders = true;// 交易结束要刷新订单列表
            switch (msg.what) {
                case SIGN_SUCCESS:
                    // When the business type is 92, success and failure take the same route: clear
                    // all saved data and open UIRzInfoActivity without a result dialog.
                    if (currentBusinessType == 92) {
                        AppContext.updateOrders = true;// 交易结束要刷新订单列表
                        deleteTempFile(true);
                        Intent intent = new Intent(QPSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        AppContext.updateOrders = true;// 交易结束要刷新订单列表
                        deleteTempFile(true);
                        showResultDialog(getString(R.string.sign_success));
                    }
                    break;
                case SIGN_FAILED:
                    if (currentBusinessType == 92) {
                        AppContext.updateOrders = true;// 交易结束要刷新订单列表
                        deleteTempFile(true);
                        Intent intent = new Intent(QPSign.this, UIRzInfoActivity.class);
                        intent.putExtra("ICFlag", cardType);
                        startActivity(intent);
                        finish();
                    } else {
                        // Only the JBIG file is removed. The saved field 55 and signature hex stay
                        // under their reference-number keys so mode 0 can resend them later.
                        deleteTempFile(false);
                        // A missing reason becomes an empty string before it is formatted into the
                        // failure text.
                        String str = msg.obj == null ? "" : (String)msg.obj; 
                        showResultDialog(getString(R.string.sign_failed, str));
                    }
                    break;
                case NO_SIGNAGUTER:
                    MeTools.showToast(QPSign.this, getString(R.string.plz_sign));
                    break;
                default:
                    break;
            }
            
        }
    };
    /**
     * Read from the intent with a default of 21; only 92 changes the routing in handler and
     * showCancelDialog.
     */
    private int currentBusinessType;


    // 签字板 生成jbg图片数据-end

    /**
     * 删除临时文件
     */
    private void deleteTempFile(boolean delAll) {
        // The JBIG file is always deleted. The two preference entries are removed only when delAll
        // is true, which ends the chance of resending this signature.
        File file = new File(jbgPath);
        if (file.exists()) {
            file.delete();
        }
        if(delAll){
            AppContext.commonDelData(this, "sign_f55_" + retrievalReferenceNumber);
            AppContext.commonDelData(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_elec_sign_layout);
        setupViews();
    }

    private void setupViews() {
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getMerchantName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSign) findViewById(R.id.es_canvas_02);

        // All three paths share this directory; jbgPath must be set before deleteTempFile runs,
        // which setupViews ensures.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");// 交易流水号
        signFlag = intent.getIntExtra("signFlag", 2);
        field55ForSign = intent.getStringExtra("field55ForSign");// IC卡返回的55域
        cardType = intent.getStringExtra("ICFlag");
        // Business type for this signature, 21 when absent; it only affects where the user is sent
        // after the result.
        currentBusinessType = getIntent().getIntExtra("currentBusinessType", 21);// 签名业务类型
        signFlag = intent.getIntExtra("signFlag", 2);
        // In modes 0 and 1 the order record overrides the intent's reference number and fills the
        // AppContext globals that buildData reads for fields 2, 4, 11 and 60.
        if (signFlag == 0 || signFlag == 1) {
            toSignOrderInfo = (queryOrdersDealerBan.OrderList) intent.getSerializableExtra("toSignOrderInfo");
            AppContext.debitCardNoField2 = toSignOrderInfo.realCardNo;
            AppContext.amountForShow = toSignOrderInfo.amount;
            AppContext.amount = MeTools.formatAmount(toSignOrderInfo.amount);
            retrievalReferenceNumber = toSignOrderInfo.orderNo;
            AppContext.batchNo = toSignOrderInfo.batchNo;
            AppContext.systemTrackingNumber = toSignOrderInfo.traceNo;
        }
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amountForShow);
        // Mode 0 has nothing to draw: it shows a blocking progress dialog and submits the stored
        // data at once on a worker thread, with no watermark set.
        if(signFlag==0){
            MeTools.showDialogUnCancelable(this);
            new Thread() {
                public void run() {
                    buildData();
                }
            }.start();
            
        }else{
            // 认证唯一码
            String uniqueSrc = "";
            // For orders, the code is built from characters 5 to 9 of orderTime with dashes
            // removed, followed by the order number; for a new payment the caller supplies it as
            // "uniqueSrc".
            if (signFlag == 0 || signFlag == 1) {
                uniqueSrc = toSignOrderInfo.orderTime.substring(5, 10).replace("-", "") + toSignOrderInfo.orderNo;
            } else {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc");
            }
            // The BCD form must be at least 8 bytes long, or one of the arraycopy calls below
            // throws.
            byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(uniqueSrc);
            byte[] header = new byte[4];
            byte[] footer = new byte[4];
            System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
            System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
            // XORs bytes 0 to 3 with bytes 4 to 7 into 4 bytes shown as hex, for example 0x12 ^
            // 0x34 = 0x26. btnClick later rejects a signature when isViaWaterMask is false.
            byte[] uniqueCode1 = ISO8583Utile.getXorbyte(header, footer, 4);
            String uniqueCode = ISO8583Utile.bytesToHexString(uniqueCode1);
            elecSign.setWaterMarkText(uniqueCode);
        }
    }

    /**
     * 显示签名结果提示框
     */
    private void showResultDialog(String content) {
        // Closes the progress dialog and re-enables the pad before showing the toast and the
        // two-choice dialog.
        MeTools.closeDialog();
        elecSign.setEnabled(true);
        MeTools.showToast(this, content);
        new SignDialog.Builder(this).setPositiveButton(R.string.consume_next, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A VIP flag of "S" or "Y" sends the next payment to the VIP screen along with its
                // content; any other value goes to the normal payment screen.
                if (TextUtils.equals("S", AppContext.getVipFlag()) || TextUtils.equals("Y", AppContext.getVipFlag())) {
                    Intent intent = new Intent(QPSign.this, ConsumeScreenVip.class);
                    intent.putExtra("content", AppContext.getVipContent());
                    startActivity(intent);
                } else {
                    startActivity(new Intent(QPSign.this, ConsumeScreen.class));
                }
                finish();
            }
        }).setNegativeButton(R.string.refresh_order_list, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The negative button opens the order list instead of starting another payment.
                startActivity(new Intent(QPSign.this, MeOrderScreen.class));
                finish();
            }
        }).create().show();
    }


    /**
     * 弹出返回提示框
     */
    private void showCancelDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View reversaleView = inflater.inflate(R.layout.me_dialog_content, null);
        ((TextView) reversaleView.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
        // Confirming leaves without a signature: business type 92 goes to UIRzInfoActivity and
        // every other type goes to the order list. The negative button only closes the dialog so
        // signing can continue.
        new AlertDialog.Builder(this).setCustomTitle(reversaleView).setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(currentBusinessType == 92){
                    Intent intent = new Intent(QPSign.this, UIRzInfoActivity.class);
                    intent.putExtra("ICFlag", cardType);
                    startActivity(intent);
                }else{
                    startActivity(new Intent(QPSign.this, MeOrderScreen.class));
                }
                finish();
            }
        }).setNegativeButton(R.string.resume_sign, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * 生成手机签名jbg数据并发送8583给第三方
     */
    private void btnClick() {
        // ------生成手机签名jbg数据并把data参数发送给第三方-start
        if (!elecSign.isSigned()) {
            MeTools.showToast(this, getString(R.string.sign_tips));
            return;
        }
        // Both checks run on the UI thread before any dialog or thread starts, so a rejected tap
        // leaves the screen unchanged.
        if (!elecSign.isViaWaterMask()) {
            MeTools.showToast(this, getString(R.string.resign_tips));
            return;
        }

        if (MeTools.isNetAvail(this)) {
            // Submission needs the network and a linked card reader, because the MAC comes from
            // the reader. Without a link the search screen opens, and onActivityResult calls
            // btnClick again with request code 200.
            if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                MeTools.showDialogUnCancelable(this);
                // Rendering, encoding and sending all block, so they run on a new thread. Any
                // exception becomes the "F6" failure text, posted as NO_SIGNAGUTER.
                new Thread() {
                    public void run() {
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER,getString(R.string.sign_failed, "F6"));
                        }
                    }
                }.start();
            } else {
                Intent intent = new Intent(this, QPBtSearchQpos.class);
                intent.putExtra("REQUEST_CODE", 200);
                startActivityForResult(intent, 200);
            }
        } else {
            MeTools.toastNoNetWork(this);
        }
    }

    /**
     * Take screenshot shot.
     *
     * @throws Exception
     */
    public void takeScreenShot() throws Exception {
        // 获取签字板上的签字图片
        Bitmap bm = elecSign.getViewBitmap(true);
        // Pipeline: view bitmap, then black and white, then a 2D byte array, then a BMP file,
        // decoded back so BitmapConvertor can write the monochrome BMP that the native JBIG
        // encoder reads.
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);
        byte[][] imgData = Compressor.img2Byte(bitmap);
        // The black-and-white bitmap is recycled after its pixels have been copied into imgData;
        // the original view bitmap bm is not recycled here.
        bitmap.recycle();
        Compressor.writeBytesToBmp(imgData, srcmapPath);
        // A null result means the BMP just written could not be decoded, which counts as a
        // failure.
        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
        if (inputBitmap != null) {
            BitmapConvertor convertor = new BitmapConvertor();
            boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
            if (flag == true) {
                // 将bmp转换成jbg数据
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    signPic = MeTools.readFileSdcard(jbgPath);
                    // buildData runs on this same worker thread, so the network call and the wait
                    // for the MAC stay off the UI thread.
                    buildData();
                    return;
                }
            }
        }
        // Reached when decoding, conversion or JBIG encoding fails. The "F6" text is posted but
        // handled as NO_SIGNAGUTER, which only shows the "please sign" toast.
        UIHelper.sendMsgToHandler(handler, NO_SIGNAGUTER, getString(R.string.sign_failed, "F6"));
    }

    /**
     * Compose 8583 message.
     */
    private void buildData() {
        try {
            // Every field in the message comes from AppContext globals or from state set in
            // setupViews and takeScreenShot, so those must have run first.
            ExtendPayBean extendPayBean = new ExtendPayBean();
            UnionPayBean unionPayBean = new UnionPayBean();
            // 设置交易类型
            extendPayBean.setTransType(TransType.SIGNATURE);

            // ----8583报文字段赋值-start
            unionPayBean.setPan(AppContext.debitCardNoField2);// 02域
            unionPayBean.setAmount(AppContext.amount);// 04域
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);// 37域
            unionPayBean.setBatchNo(AppContext.batchNo);// 60域
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);// 11域
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());// 41域
            unionPayBean.setCardAcceptorId(AppContext.getStoreCode());// 42域

            boolean noNetSign = false;// 联网状态手机签名
            // Mode 2 saves field 55 only when AppContext.cardType is "IC_CARD", and always saves
            // the signature hex, so a failed send can be repeated in mode 0.
            if (signFlag == 2) {
                if ("IC_CARD".equals(AppContext.cardType)) {
                    AppContext.commonSaveData(this, "sign_f55_"+retrievalReferenceNumber, field55ForSign);
                    unionPayBean.setICSystemRelated(field55ForSign);// 55域
                }
                String signData = ISO8583Utile.bytesToHexString(signPic);
                // Signature hex longer than 3000 characters is rejected before anything is saved
                // or sent; the user gets a "data too long" failure.
                if (signData.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(this, "sign_pic_"+retrievalReferenceNumber, signData);
                unionPayBean.setSwitchingData(signData);
            } else if (signFlag == 1) {// 离线状态手机签名
                noNetSign = true;
                String signData = ISO8583Utile.bytesToHexString(signPic);
                if (signData.length() > 3000) {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.commonSaveData(this, "sign_pic_"+retrievalReferenceNumber, signData);
                unionPayBean.setSwitchingData(signData);
            } else if (signFlag == 0) {// 离线状态后台手机商户签名
                noNetSign = true;
                // Mode 0 reads back what mode 2 or mode 1 saved. The signature is always read, but
                // field 55 exists only if mode 2 saved it for an IC card.
                field55ForSign = AppContext.commonReadData(this, "sign_f55_"+retrievalReferenceNumber);
                unionPayBean.setICSystemRelated(field55ForSign);//55
                String signData = AppContext.commonReadData(this, "sign_pic_"+retrievalReferenceNumber);
                unionPayBean.setSwitchingData(signData);
            }
            // All three modes share message type "22" and one transaction type, SIGNATURE; only
            // the data and the setData argument differ.
            unionPayBean.setMsgTypeCode("22");/* 签名类型 */
            // The encoder gets this activity as its InteractWithPos, which gives it access to
            // generateMacWithPos; that method sleeps while polling the reader, so it must not run
            // on the UI thread.
            extendPayBean.setUnionPayBean(unionPayBean);
            // 组装8583报文
            byte[] sendData = PosMessageEncoder.encoding(extendPayBean, this);
            // ------组装8583报文-end
            RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
            // ------设置通信所需字段-start
            requestSignPicBean.field5 = AppContext.getDevUniqueID();
            // Session credentials from AppContext travel next to the 8583 bytes, and an outer
            // response code of "01" or "02" is reported as a phone MAC error.
            requestSignPicBean.loginKey = AppContext.getLoginKey();
            requestSignPicBean.macKey = AppContext.getMacKey();
            requestSignPicBean.operatorCode = AppContext.getOperatorCode();
            // Modes 0 and 1 pass the fixed "3000" as the second argument, while mode 2 passes the
            // current AppContext.timeTrace.
            if (noNetSign) {
                requestSignPicBean.setData(sendData, "3000");
            } else {
                requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace));
            }
            BusinessSignPicImpl businessSignPicImpl = new BusinessSignPicImpl();
            // ------发送
            ResponseSignPicBean responseSignPicBean = businessSignPicImpl.send(requestSignPicBean);
            // Two layers of result: the outer code "00" only means the server answered, and the
            // decoded 8583 response code must also be "00". An inner failure shows "E68#" with its
            // code and an outer one shows "E69#" with its code.
            if ("00".equals(responseSignPicBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"E68#"+resUnionPayBean.getResponseCode());
                }
            } else if ("01".equals(responseSignPicBean.responseCode) || "02".equals(responseSignPicBean.responseCode)) {// 设备未找到,秘钥不匹配
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));
            } else {
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"E69#"+responseSignPicBean.responseCode);
            }
        } catch (MacCheckException e) {
            // errorType 1 is reported as a phone-side MAC failure; any other type as an 8583 MAC
            // failure.
            if (1 == e.errorType) {
                // 手机-返回的数据MAC校验失败
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));
            } else {
                // 8583-返回的数据MAC校验失败
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_msg_8583_mac));
            }
        } catch (TimeOutException e) {
            // 返回超时
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_net));
        } catch (Exception e) {
            // Any other exception, including the timeout thrown by generateMacWithPos, becomes the
            // generic "E70" failure.
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"E70");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys and the back key are reported as handled; every other key goes to the
        // default handling.
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Modes 0 and 1 started from the order list, so back returns there at once; a new
                // payment in mode 2 asks for confirmation first.
                if (signFlag == 0||signFlag == 1) {
                    startActivity(new Intent(this, MeOrderScreen.class));
                    finish();
                } else {
                    showCancelDialog();
                }
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                // 清除签字板数据
                elecSign.clearCanvas();
                break;
            case R.id.sign_sure:
                // 提交签名
                btnClick();
                break;
            default:
                break;
        }
    }

    /**
     * Blocks the calling thread until the device reports a MAC through onRequestCalculateMac, so
     * it must not run on the UI thread. It polls every 200 ms and gives up after about 101 polls,
     * roughly 20 seconds. A reply counts as new only when oldMac differs from mac; on success mac
     * is set to that value, so the next call waits for a different one. On timeout it throws.
     */
    @Override
    public String generateMacWithPos(String data) {
        byte[] checkValueByte = MeTools.hexString2ByteArray(data);
        // The hex input is converted to bytes, passed through QPOSUtil.ecb and sent to the reader
        // as hex. The reply arrives later through onRequestCalculateMac on another thread.
        byte[] pp = QPOSUtil.ecb(checkValueByte);
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(pp), 0x05);
        int count = 0;
        // 等待设备通过 onRequestCalculateMac 回传新的MAC
        while (true) {
            try {
                Thread.sleep(200);
                count++;
                // Comparing with the last consumed value means a reply equal to the previous MAC
                // is never taken as new.
                if (oldMac != null) {
                    if (!oldMac.equals(mac)) {
                        mac = oldMac;
                        return mac;
                    }
                }
                // The 101st poll ends the loop; InterruptedException is ignored, so an interrupt
                // only shortens one sleep.
                if (count > 100) {
                    break;
                }
            } catch (InterruptedException e) {
            }
        }
        throw new IllegalStateException("no MAC from device");
    }

    @Override
    protected void onPause() {
        // Prevents a progress dialog from outliving the visible screen.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        // Sets handler to null before the activity finishes, so it stops referring to this
        // activity.
        handler = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 200) {
                // Only the Bluetooth search started by btnClick uses code 200; on success the
                // whole submit check runs again.
                btnClick();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onResume() {
        super.onResume();
        // AppContext.qpos is shared by all screens, so each resume points its callbacks back to
        // this activity's listener.
        AppContext.qpos.initListener(initlistener);
    }


    /**
     * Most callbacks do nothing. The ones that act reply to device prompts at once with fixed
     * choices, and onRequestCalculateMac passes the MAC to the polling thread.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener {

        @Override public void onBluetoothBondFailed() {

        }

        @Override public void onBluetoothBondTimeout() {

        }

        @Override public void onBluetoothBonded() {

        }

        @Override public void onBluetoothBonding() {

        }

        @Override public void onCbcMacResult(String result) {

        }

        @Override public void onConfirmAmountResult(boolean arg0) {

        }

        @Override public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {

        }

        @Override public void onEmvICCExceptionData(String arg0) {

        }

        @Override public void onError(QPOSService.Error errorState) {


        }

        @Override public void onGetCardNoResult(String result) {

        }

        @Override public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override public void onGetPosComm(int arg0, String arg1, String arg2) {

        }

        @Override public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override public void onPinKey_TDES_Result(String arg0) {

        }

        @Override public void onQposIdResult(Hashtable<String, String> posId) {

        }

        @Override public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        @Override public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override public void onRequestBatchData(String tlv) {
        }

        @Override public void onRequestCalculateMac(String calMac) {
            byte[] temp1 = QPOSUtil.HexStringToByteArray(calMac);
            byte[] temp2 = QPOSUtil.bcd2asc(temp1);
            QPOSUtil.byteArray2Hex(temp2);
            // Only the first 8 characters of the device result are kept; writing oldMac is what
            // lets generateMacWithPos return.
            oldMac = calMac.substring(0, 8);
        }

        @Override public void onRequestDisplay(QPOSService.Display arg0) {

        }

        /**
         * Confirms every final-confirmation prompt without asking the user.
         */
        @Override public void onRequestFinalConfirm() {
            /**
             * !!!!!!when finished processing the request, call function
             * pos.finalConfirm to device.!!!!!
             */
            AppContext.qpos.finalConfirm(true);
        }

        /**
         * Always tells the reader the server is connected.
         */
        @Override public void onRequestIsServerConnected() {
            /**
             * !!!!!!when finished processing the request, call function
             * pos.isServerConnected to device.!!!!!
             */
            AppContext.qpos.isServerConnected(true);
        }

        @Override public void onRequestNoQposDetected() {

        }

        @Override public void onRequestOnlineProcess(String arg0) {

        }

        @Override public void onRequestQposConnected() {

        }

        @Override public void onRequestQposDisconnected() {

        }

        /**
         * Always selects the first EMV application in the list.
         */
        @Override public void onRequestSelectEmvApp(ArrayList<String> appList) {
            /**
             * !!!!!!when finished processing the request, call function
             * pos.selectEmvApp to device.!!!!!
             */
            AppContext.qpos.selectEmvApp(0);

        }

        @Override public void onRequestSetAmount() {
            // Strips leading zeros from the stored amount, so "000000001000" becomes "1000",
            // before sending it with a goods transaction type.
            String replaceAll_amount=AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qpos.setAmount(replaceAll_amount, "", "156", QPOSService.TransactionType.GOODS);
        }

        /**
         * Answers the PIN request with a fixed value and never prompts the user.
         */
        @Override public void onRequestSetPin() {
            AppContext.qpos.sendPin("000000");
        }

        @Override public void onRequestSignatureResult(byte[] arg0) {

        }

        /**
         * Sends the phone's current local time as 14 digits in yyyyMMddHHmmss form.
         */
        @Override public void onRequestTime() {
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override public void onRequestTransactionLog(String tlv) {
        }

        @Override public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {

        }

        @Override public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {

        }

        @Override public void onRequestWaitingUser() {

        }

        @Override public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchAPDUResult) {

        }

        @Override public void onReturnCustomConfigResult(boolean isSuccess, String result) {

        }

        @Override public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

        }

        @Override public void onReturnGetPinResult(Hashtable<String, String> result) {

        }

        @Override public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {

        }

        @Override public void onReturnPowerOnNFCResult(boolean isSuccess, String arg1, String arg2, int arg3) {

        }

        @Override public void onReturnReversalData(String arg0) {

        }

        @Override public void onReturnSetMasterKeyResult(boolean isSuccess) {

        }

        @Override public void onReturnSetSleepTimeResult(boolean isSuccess) {

        }

        @Override public void onReturniccCashBack(Hashtable<String, String> result) {

        }

        @Override public void onSetParamsResult(boolean b, Hashtable<String, Object> arg1) {

        }

        @Override public void onUpdateMasterKeyResult(boolean result, Hashtable<String, String> arg1) {

        }

        @Override public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

        }

        @Override public void onWriteBusinessCardResult(boolean b) {

        }
    }
}
