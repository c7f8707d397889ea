/*
 * Shows the signature image for the order number passed in the launching Intent under "orderNo".
 * onCreate checks the network, shows a progress dialog and starts a thread that builds the request
 * and hands it to SendMsgThread. SendMsgThread tries the file cache first, and only on a miss
 * sends the request, decodes the returned bytes and caches the result. The worker stores the image
 * in the shared bitmap field and then posts a message to handler. On the main thread, handler
 * either shows that bitmap or returns to MeOrderScreen.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestGetSignBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseGetSignBean;
import com.lansavex.bramelin.mobile.client.business.BusinessGetSignImpl;
import com.lansavex.bramelin.mobile.utils.FileCache;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.widget.ZoomableImageView;

/**
 * 显示订单的签名图片
 */
public class GetSignPic extends Activity {

    private TextView header_title;
    private String orderNo;
    private Bitmap bitmap;
    private ZoomableImageView signpic;
    /**
     * Set to false by SendMsgThread just before it is passed to the FileCache constructor.
     */
    private boolean isSave;
    RequestGetSignBean requestGetSignBean = null;
    private static final int GETSIGN_RETURN_SUCCESS = 1;

    private static final int GETSIGN_RETURN_FAILED = -1;

    /**
     * The Handler is built with the activity, so its messages run on the main thread. Every
     * message first closes the progress dialog opened in onCreate.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {
                case GETSIGN_RETURN_FAILED:
                    signpic.setEnabled(false);
                    back();
                    break;
                case GETSIGN_RETURN_SUCCESS:
                    signpic.setEnabled(true);
                    // The bitmap was assigned by SendMsgThread before it sent the success message.
                    signpic.setImageBitmap(bitmap);
                    break;
            }
        }
    };

    /**
     * Starts MeOrderScreen and finishes this screen. The back button, the hardware back key and
     * any failure message all leave through here.
     */
    private void back() {
        startActivity(new Intent(this, MeOrderScreen.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_getsign_layout);
        header_title = (TextView) findViewById(R.id.main_head_title);
        header_title.setText(getString(R.string.getsign));
        signpic = (ZoomableImageView) findViewById(R.id.signpic);
        // 一开始先禁用图片，因为还没有读取到
        signpic.setEnabled(false);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        ImageView back_btn = (ImageView) findViewById(R.id.main_head_back);
        back_btn.setVisibility(View.VISIBLE);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();// 跳转到流水列表
            }
        });

        Intent intent = getIntent();
        // If the extra is missing, orderNo is null and no request or dialog is started, so the
        // image stays disabled.
        orderNo = intent.getStringExtra("orderNo");

        if (MeTools.isNetAvail(this)) { // 判断网络是否可用
            if (orderNo != null) {
                MeTools.showDialog(this); // 显示转圈对话框
                // This outer thread only builds the request and starts SendMsgThread. If building
                // the request throws, the dialog is closed here.
                new Thread() {
                    public void run() {
                        try {
                            requestTrxPurchase(orderNo);
                        } catch (Exception e) {
                            MeTools.closeDialog(); // 关闭转圈对话框
                        }
                    }
                }.start();
            }
        } else {
            MeTools.toastNoNetWork(this); // 提示网络不可用
        }
    }

    // 监听返回键（监听物理键盘）
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the volume keys, so the system does not handle them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) { // 音量减，音量加
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs off the main thread, from the thread started in onCreate. Copies the device ID, login
     * key, MAC key and operator code from AppContext into the bean, then starts the network work
     * on its own thread.
     */
    protected void requestTrxPurchase(String orderNo) {
        requestGetSignBean = new RequestGetSignBean();
        requestGetSignBean.field5 = AppContext.getDevUniqueID();
        requestGetSignBean.loginKey = AppContext.getLoginKey();
        requestGetSignBean.macKey = AppContext.getMacKey();
        requestGetSignBean.operatorCode = AppContext.getOperatorCode();
        requestGetSignBean.setData(orderNo);
        new SendMsgThread(requestGetSignBean, orderNo).start();
    }

    private class SendMsgThread extends Thread {

        private RequestGetSignBean requestGetSignBean;
        private String orderNo;

        public SendMsgThread(RequestGetSignBean requestGetSignBean, String ordeNo) {
            super();
            this.requestGetSignBean = requestGetSignBean;
            this.orderNo = ordeNo;
        }
        @Override
        public void run() {
            try {
                isSave = false;
                FileCache fc = new FileCache(isSave);
                // A cache hit skips the network entirely and falls through to the success message.
                bitmap = fc.getImage(orderNo);
                if (bitmap == null) {
                    BusinessGetSignImpl bgi = new BusinessGetSignImpl();
                    ResponseGetSignBean responseGetSignBean = bgi.send(requestGetSignBean);
                    MeA.i("get signPic resCode:" + responseGetSignBean.responseCode);
                    // Even if decoding yields null, the result is still saved and success is still
                    // sent.
                    if ("00".equals(responseGetSignBean.responseCode)) {
                        MeA.i("get signPic data len:<" + responseGetSignBean.signpic.length+ ",bytes>,ohh!!!!!!");
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        bitmap = getPicFromBytes(responseGetSignBean.signpic, opts);
                        fc.saveBitmap(bitmap, orderNo);
                    } else if ("10".equals(responseGetSignBean.responseCode) || "04".equals(responseGetSignBean.responseCode)) {
                        MeTools.showToast(GetSignPic.this, getString(R.string.getsign_timeout));
                        handler.sendEmptyMessageDelayed(GETSIGN_RETURN_FAILED,1000);
                        return;
                    } else {
                        MeTools.showToast(GetSignPic.this, getString(R.string.getsign_error));
                        handler.sendEmptyMessage(GETSIGN_RETURN_FAILED);
                        return;
                    }
                }
                handler.sendEmptyMessage(GETSIGN_RETURN_SUCCESS);
            } catch (Exception e) {
                MeA.e("get signPic err:", e);
                MeTools.closeDialog();
                MeTools.showToast(GetSignPic.this, getString(R.string.getsign_error));
                handler.sendEmptyMessage(GETSIGN_RETURN_FAILED);
            }
        }
    }

    /**
     * Returns null for null data. Otherwise it decodes the whole array. The only caller passes
     * default, non-null options.
     */
    private Bitmap getPicFromBytes(byte[] imagedata, BitmapFactory.Options opts) {
        if (imagedata != null) {
            if (opts != null) {
                return BitmapFactory.decodeByteArray(imagedata, 0,imagedata.length, opts);
            } else {
                return BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
            }
        } else {
            return null;
        }
    }

    @Override
    protected void onPause() {
        // Closes the dialog so it does not outlive the visible screen.
        MeTools.closeDialog();
        super.onPause();
    }
}
