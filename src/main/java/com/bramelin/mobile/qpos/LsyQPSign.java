/*
 * Collects a handwritten signature for the current card transaction and uploads it as a signature
 * message, then moves on to UILsySuccess. The canvas is watermarked with a code derived from
 * AppContext.uniqueSrc. Pressing confirm runs btnClick's checks. A worker thread then turns the
 * canvas into a monochrome bmp and then a JBIG file in takeScreenShot, and buildData packs it with
 * AppContext transaction fields into an ISO 8583 message that it sends and decodes. This activity
 * is passed to the encoder and decoder as context and implements InteractWithPos:
 * generateMacWithPos asks the QPOS reader for a MAC and waits for MyQPOSServiceListener to deliver
 * it through the shared mac/oldMac fields. The worker reports only by posting SIGN_SUCCESS or
 * SIGN_FAILED to handler on the UI thread.
 */
package com.bramelin.mobile.qpos;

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

import com.dspread.xpos.QPOSService;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.AppLogger;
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
import com.bramelin.mobile.ui.common.OrderScreen;
import com.bramelin.mobile.utils.BitmapConvertor;
import com.bramelin.mobile.utils.Compressor;
import com.bramelin.mobile.utils.PicTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ElecSignNew;
import com.bramelin.okhttp.responseBean.queryOrdersDealerBan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Signature screen for the QPOS reader flow; it receives reader callbacks only while resumed,
 * because onResume registers its listener.
 */
public class LsyQPSign extends Activity implements View.OnClickListener,
        InteractWithPos {

    /**
     * Drawing surface that owns the strokes, the watermark and the stroke count checked before
     * upload.
     */
    private ElecSignNew elecSign = null;

    /**
     * Read only by the header back button: 0 or 1 leaves straight to OrderScreen, any other value
     * asks first through showCancelDialog.
     */
    private int signFlag = 2;

    private queryOrdersDealerBan.OrderList toSignOrderInfo = null;

    /**
     * Working files in the app's private files directory; each confirm overwrites them in turn:
     * sign.bmp, then signature.bmp, then test.jbg.
     */
    private String fileDir, srcmapPath, jbgPath, monochromeMapPath;

    /**
     * JBIG bytes filled by takeScreenShot just before buildData reads them on the same worker
     * thread.
     */
    private byte[] signPic;


    /**
     * Copied from AppContext.externalId in buildData; it is sent in the message and suffixes the
     * keys under which the signature and field 55 are saved.
     */
    private String retrievalReferenceNumber;

    /**
     * IC card data passed in by the caller; used only when AppContext.cardType is IC_CARD, and
     * null if the extra was not supplied.
     */
    private String field55ForSign;

    /**
     * Values of msg.what understood by handler; for failures msg.obj carries the code or text
     * shown in the toast.
     */
    private static final int SIGN_FAILED = -1;
    private static final int SIGN_SUCCESS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign);
        // Read before setupViews so the value is ready whenever confirm is pressed.
        field55ForSign = getIntent().getStringExtra("field55ForSign");
        setupViews();
    }

    private void setupViews() {
        ( (TextView) findViewById(R.id.amount)).setText(AppContext.lsyAmountForShow);
        ((TextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);

        elecSign = (ElecSignNew) findViewById(R.id.es_canvas_02);
        // Trailing slash lets the file names below be appended directly.
        fileDir = getApplicationContext().getFilesDir() + "/";
        srcmapPath = fileDir + "sign.bmp";
        jbgPath = fileDir + "test.jbg";
        monochromeMapPath = fileDir + "signature.bmp";

        // Gives the watermark derivation below a value to work on when none was set.
        if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
            AppContext.uniqueSrc = "2497018884871104";
        }

		/*
         * 设置header bar
		 */
        TextView back = (TextView) this
                .findViewById(R.id.tv_header_left_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        ((TextView) this.findViewById(R.id.tv_header_title)).setText("\u7535\u5b50\u7b7e\u540d");

        // Both buttons start grayed out; MyOnTouchListener swaps in the live ones on the first
        // drag, and the clear button grays them again.
        this.findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
        this.findViewById(R.id.clear).setVisibility(View.GONE);
        this.findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
        this.findViewById(R.id.sign_sure).setVisibility(View.GONE);

        elecSign.setOnTouchListener(new MyOnTouchListener());

        // The watermark is the hex of the first four bytes XORed with the next four. For example,
        // a first byte of 0x12 and a fifth of 0x34 give 0x26, so the string begins "26"; eight
        // bytes yield an eight-character code. System.arraycopy throws unless uniqueSrcBCD holds
        // at least 8 bytes.
        byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);

        byte[] header = new byte[4];
        byte[] footer = new byte[4];

        System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
        System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);

        byte[] tempBCD = ISO8583Utile.getXorbyte(header, footer, 4);
        String uniqueCode = ISO8583Utile.bytesToHexString(tempBCD);

        // btnClick later requires elecSign.isViaWaterMask(), so the signature must be drawn over
        // this text.
        elecSign.setWaterMarkText(uniqueCode);
    }

    private void showResultDialog(String msg) {
        Tools.closeDialog();
        elecSign.setEnabled(true);
        new SignDialog.Builder(this)
                .setPositiveButton(R.string.consume_next,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                LsyQPSign.this.startActivity(new Intent(LsyQPSign.this,UILeShouYin.class));
                                LsyQPSign.this.finish();
                            }
                        })
                .setNegativeButton(R.string.refresh_order_list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                LsyQPSign.this.startActivity(new Intent(LsyQPSign.this,UILeShouYin.class));
                                LsyQPSign.this.finish();
                            }
                        }).create().show();
    }

    /**
     * Offers to abandon the signature: OK goes back to UILeShouYin and finishes without sending
     * anything, while the other button only dismisses so the user can keep signing.
     */
    private void showCancelDialog() {
        View view = ((LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_content, null);
        ((TextView) view.findViewById(R.id.dialog_content_tv))
                .setText(R.string.reversale_tips);
        new AlertDialog.Builder(this)
                .setCustomTitle(view)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LsyQPSign.this.startActivity(new Intent(LsyQPSign.this,UILeShouYin.class));
                                LsyQPSign.this.finish();
                            }
                        })
                .setNegativeButton(R.string.resume_sign,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Turns on the clear and confirm buttons once the user drags on the canvas.
     */
    private class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                LsyQPSign.this.findViewById(R.id.clear_gray).setVisibility(
                        View.GONE);
                LsyQPSign.this.findViewById(R.id.clear).setVisibility(
                        View.VISIBLE);
                LsyQPSign.this.findViewById(R.id.sign_sure_gray).setVisibility(
                        View.GONE);
                LsyQPSign.this.findViewById(R.id.sign_sure).setVisibility(
                        View.VISIBLE);
            }
            // Returning false leaves the event unconsumed, so ElecSignNew still receives it and
            // draws the stroke.
            return false;
        }
    }

    /**
     * Runs the checks in order and stops at the first that fails, each with its own toast:
     * something drawn, drawn over the watermark, at least six strokes, network available, reader
     * linked.
     */
    private void btnClick() {
        if (!elecSign.isSigned()) {
            Tools.showToast(LsyQPSign.this, getString(R.string.sign_tips));
            return;
        }
        if (!elecSign.isViaWaterMask()) {
            Tools.showToast(LsyQPSign.this, getString(R.string.resign_tips));
            return;
        }
        // A signature of 5 strokes is rejected; 6 or more passes.
        if(elecSign.getStrokeCount()<6){
            Tools.showToast(LsyQPSign.this, getString(R.string.stroke_limit));
            return;
        }
        if (Tools.isNetAvail(LsyQPSign.this)) {
            /*检查是否连接蓝牙设备*/
            if(Tools.checkBtLink(DevizeType.Qpos)){
                // Progress dialog cannot be cancelled by the user; handler or onPause closes it.
                Tools.showDialogUnCancelable(LsyQPSign.this);
                // Image conversion and the network send block, so they run off the UI thread and
                // report back only through handler.
                new Thread() {
                    public void run() {
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            // Any exception from the image steps or from buildData is reported as
                            // E6, the same code takeScreenShot uses for its own failures.
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
                        }
                    }
                }.start();
            }else{
                // No reader linked: open the search screen; onActivityResult calls btnClick again
                // on success, so every check is repeated.
                Intent intent=new Intent(this,QPBtSearchQpos.class);
                /** 请求搜索蓝牙设备码 */
                int reqestCode=200;
                intent.putExtra("REQUEST_CODE", reqestCode);
                startActivityForResult(intent,reqestCode);
            }

        } else {
            Tools.toastNoNetWork(LsyQPSign.this);
        }
    }

    /**
     * Each step writes a file that the next reads: canvas bitmap, black-and-white pixels,
     * sign.bmp, monochrome signature.bmp, then test.jbg. Any failed step posts E6. Success hands
     * off to buildData, which runs on the same thread.
     */
    public void takeScreenShot() throws Exception {

        Bitmap bm = elecSign.getViewBitmap(true);

        // 转黑白二值
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);
        // 把24色图片转化成黑白二值的byte[][]二维数组
        byte[][] imgData = Compressor.img2Byte(bitmap);
        // The pixels are already copied into imgData, so the intermediate bitmap's memory is freed
        // at once.
        bitmap.recycle();

        // 将byte[][]写成bmp文件
        Compressor.writeBytesToBmp(imgData, srcmapPath);
        // Reading the file back confirms it decodes; a null result stops the pipeline with E6.
        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath); // 读bmp

        if (inputBitmap == null) {
            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
            return;
        }
        BitmapConvertor convertor = new BitmapConvertor();
        // 把纯黑白图片处理生成单色bmp图片
        boolean flag = convertor.convertBitmap(inputBitmap, monochromeMapPath);
        if (flag) {
            // Only status 0 counts as success; any other status, or a false result from
            // convertBitmap, falls through to E6.
            int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);// 处理后的图片生成jbg图片
            if (status == 0) {// 转换成功
                signPic = Tools.readFileSdcard(jbgPath);
                buildData();
                return;
            }
        }
        UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
    }

    /**
     * Builds a SIGNATURE transaction from the values AppContext holds for the sale just made,
     * sends it, and maps every outcome to one handler message. Exactly one message is posted on
     * each path, including the early return for oversized data and the catch blocks.
     */
    private void buildData() {

        try {


            ExtendPayBean extendPayBean=new ExtendPayBean();
            //银联支付请求数据bean
            UnionPayBean unionPayBean=new UnionPayBean();

            extendPayBean.setTransType(TransType.SIGNATURE);

            unionPayBean.setPan(AppContext.debitCardNoField2);
            unionPayBean.setAmount(AppContext.amount);
            retrievalReferenceNumber = AppContext.externalId;
            unionPayBean.setRetrievalReferenceNumber(retrievalReferenceNumber);

            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);
            unionPayBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
            unionPayBean.setCardAcceptorId(AppContext.getLsyStoreCode());

            // For IC cards, field 55 is saved under "sign_f55_" plus the reference number before
            // the message is built, so it is kept even if the send fails.
            if("IC_CARD".equals(AppContext.cardType)){
                AppContext.commonSaveData(LsyQPSign.this,"sign_f55_"+retrievalReferenceNumber,field55ForSign);
                unionPayBean.setICSystemRelated(field55ForSign);
            }

            // Hex uses two characters per byte, so the 3000-character limit allows at most 1500
            // bytes of JBIG. A 1600-byte image gives 3200 characters and is rejected before
            // anything is sent.
            String signData=ISO8583Utile.bytesToHexString(signPic);

            if(signData.length()>3000){
                UIHelper.sendMsgToHandler(handler,SIGN_FAILED,getString(R.string.sign_tips_data_too_long));
                return;
            }
            // The signature hex is saved before sending, keyed by the reference number.
            AppContext.commonSaveData(LsyQPSign.this,"sign_pic_"+retrievalReferenceNumber,signData);
            unionPayBean.setSwitchingData(signData);
            unionPayBean.setMsgTypeCode("22");
            extendPayBean.setUnionPayBean(unionPayBean);

            // Message encoding happens here, with this activity passed in. Exceptions from it,
            // including MacCheckException, land in the catch blocks below.
            byte[] sendData= PosMessageEncoder.encoding(extendPayBean,LsyQPSign.this);

            RequestSignPicBean requestSignPicBean=new RequestSignPicBean();
            requestSignPicBean.field5= AppContext.getDevUniqueID();
            // The encoded message is wrapped together with the device ID, time trace and amount.
            requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace), AppContext.amount, "B02");

            LsyBusinessIshuaAPISignPicImpl businessIshuaAPISignPicImpl=new LsyBusinessIshuaAPISignPicImpl();
            // Blocking network call; a TimeOutException becomes the network error message below.
            ResponseSignPicBean responseSignPicBean=businessIshuaAPISignPicImpl.send(requestSignPicBean);

            AppLogger.info("debug- send"+responseSignPicBean.responseCode);

            // The status is checked in two layers: the wrapper's responseCode first, then the code
            // inside the decoded 8583 reply. Only "00" at both layers counts as success.
            if("00".equals(responseSignPicBean.responseCode)){
                //上送签名成功，pos解包响应
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583,LsyQPSign.this);
                String responseCode = resUnionPayBean.getResponseCode();
                if (("00").equals(responseCode)) {
                    //签名成功
                    UIHelper.sendMsgToHandler(handler, SIGN_SUCCESS);
                } else {
                    //签名错误，订单失败
                    UIHelper.sendMsgToHandler(handler, SIGN_FAILED,"E68#"+resUnionPayBean.getResponseCode());
                }
            }else if("01".equals(responseSignPicBean.responseCode)||"02".equals(responseSignPicBean.responseCode)){
                UIHelper.sendMsgToHandler(handler,SIGN_FAILED,getString(R.string.error_phone_mac));
            }else{
                //签名错误，订单失败
                UIHelper.sendMsgToHandler(handler,SIGN_FAILED,"E69#"+responseSignPicBean.responseCode);
            }

        } catch (MacCheckException e) {

            // errorType 1 gets the phone MAC message; every other value gets the 8583 MAC message.
            if (1==e.errorType) {
                //校验手机mac错误

                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_phone_mac));

            } else {
                //校验8583 mac错误，订单失败
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_msg_8583_mac));
            }

        } catch (TimeOutException e) {

            UIHelper.sendMsgToHandler(handler, SIGN_FAILED,getString(R.string.error_net));

        } catch (Exception e) {
            // Anything else, including a null response object, is reported as E70.
            UIHelper.sendMsgToHandler(handler,SIGN_FAILED,"E70");
        }
    }

    /**
     * Back is always consumed here: it opens the cancel dialog instead of closing the screen.
     * Other keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showCancelDialog();
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                if (signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(LsyQPSign.this,OrderScreen.class));
                    this.finish();
                } else {
                    showCancelDialog();
                }
                break;
            case R.id.clear:
                // Clearing also grays the buttons again, so a new drag is needed before confirm is
                // offered.
                elecSign.clearCanvas();
                this.findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
                this.findViewById(R.id.clear).setVisibility(View.GONE);
                this.findViewById(R.id.sign_sure_gray)
                        .setVisibility(View.VISIBLE);
                this.findViewById(R.id.sign_sure).setVisibility(View.GONE);
                break;
            case R.id.sign_sure:
                btnClick();
                break;

        }
    }

    /**
     * Asks the reader for a MAC, then polls every 200 ms, 101 times at most, for about 20 seconds
     * in total. It stops once onRequestCalculateMac stores a value that differs from the last
     * returned MAC. On timeout it throws. It must not run on the UI thread.
     */
    @Override
    public String generateMacWithPos(String macXORSource) {
        // The hex input is converted to bytes and passed through QPOSUtil.ecb, and the result is
        // sent to the reader as hex.
        byte[] bs = Tools.hexString2ByteArray(macXORSource);
        byte[] response = QPOSUtil.ecb(bs);
        AppContext.qpos.calcMacSingleAll(QPOSUtil.byteArray2Hex(response), 5);
        // 轮询等待设备回调新的mac
        int i = 0;
        while (i <= 100) {
            try {
                Thread.sleep(200);
                if (oldMac != null) {
                    if (!oldMac.equals(mac)) {
                        // Remembering the returned value makes the next call wait for a fresh MAC
                        // rather than reuse this one.
                        mac = oldMac;
                        break;
                    }
                }
                i++;
            } catch (InterruptedException e) {
                continue;
            }
        }
        // i passes 100 only when every poll ran without a new MAC.
        if (i > 100) {
            throw new IllegalStateException("no MAC from device");
        }
        return mac;
    }

    /**
     * mac is the value last returned by generateMacWithPos; oldMac is the latest one stored by
     * onRequestCalculateMac. The callback writes them and the polling thread reads them, so
     * volatile makes each write visible to the other thread.
     */
    private volatile String mac = null;
    private volatile String oldMac = null;

    @Override
    protected void onPause() {
        // Leaving the screen closes any progress dialog still showing.
        Tools.closeDialog();
        super.onPause();
    }

    @Override
    public void finish() {
        System.gc();
        handler = null;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Matches the request code 200 used for the reader search in btnClick; any other result is
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            btnClick();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the UI thread. Both outcomes close the dialog, set AppContext.updateOrders and go to
     * UILsySuccess; failure first shows a toast that includes msg.obj.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {

            Tools.closeDialog();
            AppContext.updateOrders=true;
            switch (msg.what) {
                case SIGN_FAILED:
                    Tools.showToast(LsyQPSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
                    Intent intent2=new Intent(LsyQPSign.this,UILsySuccess.class);
                    startActivity(intent2);
                    LsyQPSign.this.finish();

                    break;

                case SIGN_SUCCESS:/*上送签名成功跳转到成功界面*/
                    Intent intent=new Intent(LsyQPSign.this,UILsySuccess.class);
                    startActivity(intent);
                    LsyQPSign.this.finish();
                    break;
            }
        }
    };


    /**
     * One listener instance is reused; onResume registers it with the shared AppContext.qpos each
     * time the screen comes back.
     */
    private QPOSService.QPOSServiceListener initlistener=new MyQPOSServiceListener();

    @Override
    protected void onResume() {
        super.onResume();
       AppContext. qpos.initListener(initlistener);
    }

    /**
     * Most reader callbacks are left empty. The ones that act answer the reader's requests:
     * confirm, server status, time, amount, MAC, EMV app choice and PIN.
     */
    class MyQPOSServiceListener implements QPOSService.QPOSServiceListener{

        @Override
        public void onRequestWaitingUser() {

        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posId) {

        }

        @Override
        public void onEmvICCExceptionData(String arg0) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> posInfoData) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result,
                                    Hashtable<String, String> decodeData) {

        }

        @Override
        public void onRequestFinalConfirm() {
         // Confirms automatically, with no prompt to the user.
         AppContext.qpos.finalConfirm(true);

        }

        @Override
        public void onGetCardNoResult(String cardNo) {

        }

        @Override
        public void onBluetoothBondTimeout() {

        }

        @Override
        public void onReadBusinessCardResult(boolean arg0, String arg1) {

        }

        @Override
        public void onLcdShowCustomDisplay(boolean arg0) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean arg0) {

        }

        @Override
        public void onConfirmAmountResult(boolean arg0) {

        }

        @Override
        public void onGetPosComm(int arg0, String arg1, String arg2) {

        }

        @Override
        public void onRequestOnlineProcess(final String tlv) {
        }

        @Override
        public void onRequestIsServerConnected() {
            // Always reports the server as connected.
            boolean isOpenService=true;
            AppContext.qpos. isServerConnected(isOpenService);
        }

        @Override
        public void onRequestTime() {
            // Sends the phone's local time as a 14-digit year-to-second string.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Calendar curCal = Calendar.getInstance();
            Date date = curCal.getTime();
            String terminalTime = formatter.format(date);
            AppContext.qpos.sendTime(terminalTime);
        }

        @Override
        public void onRequestDisplay(QPOSService.Display arg0) {

        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult arg0) {

        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onRequestCalculateMac(String calMac) {
            byte[] byteArray = QPOSUtil.HexStringToByteArray(calMac);
            byte[] ascArray = QPOSUtil.bcd2asc(byteArray);
            QPOSUtil.byteArray2Hex(ascArray);
            // Keeps only the first 8 characters, so "1A2B3C4D5E6F" becomes "1A2B3C4D". Storing it
            // ends the wait in generateMacWithPos if it differs from the last MAC returned.
            oldMac = calMac.substring(0, 8);
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult arg0) {

        }

        @Override
        public void onCbcMacResult(String result) {

        }

        @Override
        public void onRequestSetAmount() {
           // Strips leading zeros, so "000000012345" becomes "12345"; an all-zero amount becomes
           // an empty string.
           String replaceAll_sel_price= AppContext.amount.replaceAll("^(0+)", "");
            AppContext.qpos. setAmount(replaceAll_sel_price, "",
                    "156", QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onError(QPOSService.Error errorState) {

        }

        @Override
        public void onRequestBatchData(String tlv) {
        }

        @Override
        public void onRequestQposDisconnected() {
        }

        @Override
        public void onBluetoothBonding() {

        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            // Always picks the first application in the list.
            AppContext.qpos.selectEmvApp(0);

        }

        @Override
        public void onSetParamsResult(boolean arg0,
                                      Hashtable<String, Object> arg1) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {

        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(
                LinkedHashMap<Integer, String> arg0) {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onPinKey_TDES_Result(String arg0) {

        }

        @Override
        public void onRequestQposConnected() {

        }

        @Override
        public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

        }

        @Override
        public void onBluetoothBonded() {

        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
                                             String arg2, int arg3) {

        }

        @Override
        public void onReturnPowerOffNFCResult(boolean arg0) {

        }

        @Override
        public void onRequestTransactionLog(String arg0) {

        }

        @Override
        public void onRequestSignatureResult(byte[] arg0) {

        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> arg0) {

        }

        @Override
        public void onReturnSetSleepTimeResult(boolean arg0) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onReturnReversalData(String arg0) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {

        }

        @Override
        public void onReturnCustomConfigResult(boolean arg0, String arg1) {

        }

        @Override
        public void onRequestSetPin() {
            AppContext.qpos.sendPin("000000");
        }

        @Override
        public void onReturnSetMasterKeyResult(boolean arg0) {

        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

        }
    }

}
