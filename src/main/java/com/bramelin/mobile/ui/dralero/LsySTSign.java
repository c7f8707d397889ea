/*
 * Captures a handwritten signature for a completed card payment and uploads it as an ISO 8583
 * signature message. Sign-in runs through initViews, which draws a watermark derived from the
 * transaction's unique code. Touch events unlock the buttons. On confirm, btnClick checks the
 * drawing and then starts a worker thread that runs takeScreenShot and then buildData. buildData
 * converts the drawing to a JBIG file, encodes and sends it, and reports the outcome to the
 * main-thread handler. The activity is passed to the encoder and decoder as InteractWithPos, so
 * MAC generation can call back into generateMacWithPos, which waits for the card reader's answer.
 */
package com.bramelin.mobile.ui.dralero;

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

import com.dralero.lefumpos.MPOSControllerCallback;
import com.dralero.mpos.util.StringUtil;
import com.lansavex.lefu.mobile.dialog.SignDialog;
import com.bramelin.mobile.LefuLogger;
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
 * 签名页面
 *
 */
public class LsySTSign extends Activity implements View.OnClickListener, InteractWithPos {

    /**
     * Signature canvas; it supplies the stroke checks, the watermark and the bitmap that is
     * uploaded.
     */
    private ElecSignNew elecSign = null;
    /**
     * These are message codes for the handler's msg.what; a failure message carries an error tag
     * in msg.obj.
     */
    private static final int SIGN_SUCCESS = 1;
    private static final int SIGN_FAILED = -1;

    /**
     * Working files in the app's private files directory, set in initViews; takeScreenShot writes
     * and rereads them in a fixed order.
     */
    private String fileDir;
    private String srcmapPath;
    private String jbgPath;
    private String monochromeMapPath;
    /**
     * JBIG bytes read back from jbgPath; buildData sends them hex-encoded in the switching-data
     * field.
     */
    private byte[] signPic;
    /**
     * Result of generateMacWithPos; it is reset on each call and stays null if no MAC arrives in
     * time.
     */
    private String mac = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, otherwise Android throws, so
        // this comes first.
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

        // If no unique code was set, the fixed default is used so the BCD conversion below always
        // has input.
        if (TextUtils.isEmpty(AppContext.uniqueSrc)) {
            AppContext.uniqueSrc = "2497018884871104";
        }

        TextView back = (TextView) findViewById(R.id.tv_header_left_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_header_title)).setText("电子签名");

        // Only the gray copies are shown at first, and they have no click listener. Clear and
        // confirm therefore do nothing until the first drag on the canvas.
        findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.clear).setVisibility(View.GONE);
        findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
        findViewById(R.id.sign_sure).setVisibility(View.GONE);

        elecSign.setOnTouchListener(new MyOnTouchListener());

        // 水印: 唯一码BCD前4字节与后4字节异或
        byte[] uniqueSrcBCD = ISO8583Utile.string2Bcd(AppContext.uniqueSrc);
        // The BCD result must hold at least 8 bytes or arraycopy throws. The first four bytes are
        // XORed with the next four; for example, 0x12 and 0x34 give 0x26.
        byte[] header = new byte[4];
        byte[] footer = new byte[4];
        System.arraycopy(uniqueSrcBCD, 0, header, 0, 4);
        System.arraycopy(uniqueSrcBCD, 4, footer, 0, 4);
        // The four XOR bytes become eight hex characters, which the canvas draws as its watermark.
        String uniqueCode = ISO8583Utile.bytesToHexString(ISO8583Utile.getXorbyte(header, footer, 4));

        elecSign.setWaterMarkText(uniqueCode);
    }

    /**
     * Swaps the gray buttons for the active ones once the user drags on the canvas.
     */
    private  class MyOnTouchListener implements View.OnTouchListener
    {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
           if (event.getAction() == MotionEvent.ACTION_MOVE)
           {
               findViewById(R.id.clear_gray).setVisibility(View.GONE);
               findViewById(R.id.clear).setVisibility(View.VISIBLE);
               findViewById(R.id.sign_sure_gray).setVisibility(View.GONE);
               findViewById(R.id.sign_sure).setVisibility(View.VISIBLE);
           }
            // Returning false leaves the event unconsumed, so ElecSignNew still receives it and
            // draws the stroke.
            return false;
        }
    }



    /**
     * 显示处理结果
     *
     * @param content
     *            显示内容
     */
    private void showResultDialog(String content) {
        // Closes the progress dialog and re-enables the canvas before offering a choice. Both
        // buttons reopen the cashier page with AppContext.lsy_url and finish this screen.
        Tools.closeDialog();
        elecSign.setEnabled(true);
        SignDialog.Builder dialog = new SignDialog.Builder(this);
        dialog.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(LsySTSign.this, UILeShouYin.class);
                intent.putExtra("url", AppContext.lsy_url);
                startActivity(intent);
                finish();
            }
        });

        dialog.setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                Intent intent = new Intent(LsySTSign.this, UILeShouYin.class);
                intent.putExtra("url", AppContext.lsy_url);
                startActivity(intent);
                finish();
            }
        });

        dialog.create().show();
    }

    /**
     * Opened by the back key and by the header back button. The negative button only dismisses the
     * dialog, so the user can go on signing.
     */
    private void showCancelDialog() {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View title = inflater.inflate(R.layout.dialog_content, null);
        TextView tvTitle = (TextView) title.findViewById(R.id.dialog_content_tv);
        tvTitle.setText(R.string.reversale_tips);

        new AlertDialog.Builder(this)
                .setCustomTitle(title)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Confirming leaves for UILeShouYin without the url extra, and no upload
                        // is started.
                        startActivity(new Intent(LsySTSign.this,
                                UILeShouYin.class));
                        finish();
                    }
                }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();

    }

    /**
     * 按钮点击事件.
     *
     * 在点确认签名后,将电子签名转换成图片,
     * 保存到本地,然后进行图片压缩,转换为jbg.
     * 接着上传服务器
     */
    private void btnClick() {

        // The checks run in order, and the first one that fails shows its toast and stops: nothing
        // drawn, the isViaWaterMask check, then fewer than six strokes; for example, five strokes
        // is rejected.
        if (!elecSign.isSigned()) {
            Tools.showToast(this, getString(R.string.sign_tips));
            return;
        }

        if (!elecSign.isViaWaterMask()) {
            Tools.showToast(this, getString(R.string.resign_tips));
            return;
        }

        if (elecSign.getStrokeCount() < 6) {
            Tools.showToast(this, getString(R.string.stroke_limit));
            return;
        }

        // Uploading needs both network access and a live Bluetooth link to the C821 reader,
        // because the MAC is computed on the reader.
        if (Tools.isNetAvail(this)) {
            if (Tools.checkBtLink(DevizeType.C821)) {
                // The modal dialog stays up until the handler or onPause closes it.
                Tools.showDialogUnCancelable(this);
                // Imaging, the network call and the MAC polling all block, so they run off the
                // main thread. An unchecked failure becomes the E6 tag.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            takeScreenShot();
                        } catch (Exception e) {
                            UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "E6");
                        }
                    }

                }.start();
            } else {
                Tools.showToast(LsySTSign.this, getString(R.string.conn_bt_divice_tips));
            }
        } else {
            Tools.toastNoNetWork(this);
        }
    }


    /**
     * Runs on the worker thread. If any conversion step fails, control falls through to the single
     * E6 failure at the end. On success it returns right after buildData, which sends its own
     * result.
     */
    public void takeScreenShot() throws Exception {

        Bitmap bm;
        bm = this.elecSign.getViewBitmap(true);

        //保存bitmap,并转换为jbg
        Bitmap bitmap = PicTools.convertToBlackWhite(bm);

        // The black-and-white bitmap is serialized and recycled, then written to srcmapPath and
        // decoded again. A null decode skips straight to E6.
        byte[][] imgData = Compressor.img2Byte(bitmap);
        bitmap.recycle();
        Compressor.writeBytesToBmp(imgData, srcmapPath);

        Bitmap inputBitmap = BitmapFactory.decodeFile(srcmapPath);
        if (inputBitmap != null) {
            BitmapConvertor bc ;
            bc = new BitmapConvertor();
            // Writes the monochrome BMP that the native JBIG encoder takes as input. The encoder
            // returns 0 on success.
            boolean flag = bc.convertBitmap(inputBitmap, monochromeMapPath);
            if (flag) {
                int status = JbigTools.bmp2jbg(monochromeMapPath, jbgPath);
                if (status == 0) {
                    signPic = Tools.readFileSdcard(jbgPath);
                    buildData();//上传数据
                    return;
                }
            }
        }
        UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, "E6");
    }

    /**
     * Runs on the main thread; every outcome message ends here. Failure shows the tag in a toast
     * but still opens UILsySuccess, the same screen a success opens.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Closes the progress dialog first, so no message path leaves it showing.
            Tools.closeDialog();
            switch (msg.what) {
                case SIGN_SUCCESS:
                {
                    Intent intent = new Intent(LsySTSign.this, UILsySuccess.class);
                    startActivity(intent);
                    finish();

                    break;
                }
                case SIGN_FAILED:
                {
                    Tools.showToast(LsySTSign.this, getString(R.string.sign_failed, String.valueOf(msg.obj)));
                    Intent intent = new Intent(LsySTSign.this, UILsySuccess.class);
                    startActivity(intent);
                    finish();

                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * Runs on the worker thread after takeScreenShot. It fills a SIGNATURE transaction from the
     * payment state held in AppContext, encodes and sends it, and maps every outcome to exactly
     * one handler message.
     */
    private void buildData() {
        try {
            ExtendPayBean protocolBean = new ExtendPayBean();
            UnionPayBean uBean = new UnionPayBean();

            protocolBean.setTransType(TransType.SIGNATURE);
            uBean.setPan(AppContext.debitCardNoField2);
            uBean.setAmount(AppContext.amount);//交易金额
            uBean.setRetrievalReferenceNumber(AppContext.externalId);//交易参考号
            uBean.setBatchNo(AppContext.batchNo);//批次号
            uBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);

            uBean.setCardAcceptorTerminalId(AppContext.getLsyTerminalCode());
            uBean.setCardAcceptorId(AppContext.getLsyStoreCode());

            // The IC data for field 55 is added only for chip-card payments.
            if ("IC_CARD".equals(AppContext.cardType)) {
                 uBean.setICSystemRelated(AppContext.field55ForSign);
            }

            String signData = ISO8583Utile.bytesToHexString(signPic);
            LefuLogger.info("debug-sign size:" + signData.length());

            // The limit is in hex characters, so the JBIG file may be at most 1500 bytes. For
            // example, 1501 bytes gives 3002 characters and fails with L=3002.
            if (signData.length() > 3000) {
                UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, "L=" + signData.length());
                return;
            }

            uBean.setSwitchingData(signData);

            uBean.setMsgTypeCode("22");//逻辑标号
            protocolBean.setUnionPayBean(uBean);


            // Encoding may call generateMacWithPos through this activity and block for up to about
            // 20 seconds.
            byte[] sendData = PosMessageEncoder.encoding(protocolBean, this);

            RequestSignPicBean requestSignPicBean = new RequestSignPicBean();
            requestSignPicBean.field5 = AppContext.getDevUniqueID();
            requestSignPicBean.operatorCode = AppContext.getOperatorCode();

            requestSignPicBean.setData(sendData, String.valueOf(AppContext.timeTrace), AppContext.lsyAmountForShow, "B02");
            LefuLogger.info("current-purchase-time:" + AppContext.timeTrace);
            LsyBusinessIshuaAPISignPicImpl businessIshuaAPISignPicImpl = new LsyBusinessIshuaAPISignPicImpl();
            //发送到服务器
            ResponseSignPicBean responseSignPicBean = businessIshuaAPISignPicImpl.send(requestSignPicBean);
            LefuLogger.info("debug- send" + responseSignPicBean.responseCode);
            // There are two checks: the server's responseCode, then the decoded ISO 8583 response
            // code. Only 00 at both levels counts as success.
            if ("00".equals(responseSignPicBean.responseCode)) {
                UnionPayBean resUnionPayBean = PosMessageDecoder.decoding(responseSignPicBean.msg8583, this);
                LefuLogger.error("debug- send2" + resUnionPayBean.responseCode);
                if ("00".equals(resUnionPayBean.getResponseCode())) {
                    UIHelper.sendMsgToHandler(this.handler, SIGN_SUCCESS);
                } else {
                    UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, "E13#" + resUnionPayBean.getResponseCode());
                }
            } else if ("10".equals(responseSignPicBean.responseCode)) { // 超时
                UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, getString(R.string.error_operator_timeout, "E037"));
            } else {
                UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, "E14#" + responseSignPicBean.responseCode);
            }
        } catch (MacCheckException macCheckException) {
            // A reader error while computing the MAC has already been reported.
            if (macFailed) {
                return;
            }
            // Error type 1 selects the ISO 8583 MAC message; any other type selects the phone-side
            // MAC message.
            if (1 == macCheckException.errorType) {
                UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, getString(R.string.error_msg_8583_mac));
            } else {
                UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, getString(R.string.error_phone_mac));
            }
        } catch (TimeOutException timeOutException) {
            UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, getString(R.string.error_net));
        } catch (Exception e) {
            // Any other exception, including a null response, ends as E15#.
            UIHelper.sendMsgToHandler(this.handler, SIGN_FAILED, "E15#");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        switch (keyCode) {
            // The back key is consumed and asks for confirmation instead of closing the screen.
            case KeyEvent.KEYCODE_BACK:
                ret = true;
                showCancelDialog();
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left_btn:
                showCancelDialog();
                break;
            case R.id.clear:
                // Clearing the canvas also restores the inert gray buttons, so a new drag is
                // needed before confirming.
                elecSign.clearCanvas();
                findViewById(R.id.clear_gray).setVisibility(View.VISIBLE);
                findViewById(R.id.clear).setVisibility(View.GONE);
                findViewById(R.id.sign_sure_gray).setVisibility(View.VISIBLE);
                findViewById(R.id.sign_sure).setVisibility(View.GONE);
                break;
            case R.id.sign_sure:
                btnClick();
                break;
        }
    }

    /**
     * Written by the reader callback thread and polled by the worker thread, hence volatile.
     */
    private volatile String oldMac = null;
    private volatile boolean macFailed = false;
    @Override
    public String generateMacWithPos(String macXORSource) {
        byte[] maxSrc = StringUtil.hexStr2Bytes(macXORSource);
        // These are reset before each request, so a value left over from an earlier call cannot be
        // taken as this request's MAC.
        macFailed = false;
        oldMac = null;
        mac = null;
        // The reader answers asynchronously, through either onCalMACSuc or onError.
        AppContext.controller.calMac(0, maxSrc, new MPOSControllerCallback() {
            @Override
            public void onCalMACSuc(byte[] bytes) {
                try {
                    // The MAC bytes are read as ASCII text. If decoding throws, oldMac stays null
                    // and polling runs until it times out.
                    oldMac = new String(bytes, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                }
                LefuLogger.info("get mac:" + oldMac);
            }

            @Override
            public void onError(int errId, String errMsg) {
                LefuLogger.info("计算mac失败:" + errId + "," + errMsg);
                macFailed = true;
                // The failure is reported here, with the F69 tag and the error id. macFailed lets
                // the polling loop and buildData's MAC catch avoid a second message.
                UIHelper.sendMsgToHandler(handler, SIGN_FAILED, "F69#" + errId);
            }
        });

        // 轮询等待POS返回新的MAC
        int cnt = 0;
        // There are up to 101 waits of 200 ms, about 20 seconds. The loop ends early on a reader
        // error or once a MAC arrives. An interrupted sleep skips the count increment.
        while (cnt <= 100) {
            try {
                Thread.sleep(200);
                LefuLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
                if (macFailed) {
                    break;
                }
                // Both values are cleared before the request, so any value is this request's
                // MAC. If none arrives, null is returned.
                if (oldMac != null) {
                    mac = oldMac;
                    break;
                }
                cnt++;
            } catch (InterruptedException e) {
            }
        }
        LefuLogger.info("generate mac: " + mac);
        return mac;
    }


    @Override
    protected void onPause() {
        // Closes any progress dialog when the activity leaves the foreground, so it is not left
        // attached to a window that is going away.
        Tools.closeDialog();
        super.onPause();
    }


    @Override
    public void finish() {
        // The handler is dropped on finish. Callers above send their result before calling finish.
        System.gc();
        handler = null;
        super.finish();
    }

}
