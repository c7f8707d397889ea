/*
 * Shows the signature picture for one order, chosen by the externalId and isElectronic intent
 * extras. A worker thread first looks in a file cache, using a key made of externalId plus "ELC"
 * or "PAPER". Only on a miss does it post to the server, parse the stream and cache a successful
 * bitmap. The worker writes the bitmap field before sending 808, and the handler reads that field
 * to display it. Every failure reaches the handler as HANDLE_ERR with a WSError.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.GetSignPicResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.FileCache;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.ZoomableImageView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 签购单图片
 */
public class UISignPic extends Activity implements View.OnClickListener {
    private ZoomableImageView signpic;
    private String externalId;
    private Bitmap bitmap;
    /**
     * It defaults to false when the extra is absent, which selects the paper picture.
     */
    private boolean isElectronic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_sign_pic_layout);
        initViews();
        Intent intent = getIntent();
        // If the extra is missing, this is null, and string concatenation makes the cache key
        // "nullPAPER" or "nullELC".
        externalId = intent.getStringExtra("externalId");
        isElectronic = intent.getBooleanExtra("isElectronic", false);
        getSignPicData();
    }

    private void initViews() {
        TextView head_title = (TextView) findViewById(R.id.main_head_title);
        head_title.setText(R.string.ep_sign_pic_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        signpic = (ZoomableImageView) findViewById(R.id.sign_pic_001);
        // Stays disabled until a picture is shown. It is enabled on 808 and disabled again on HANDLE_ERR.
        signpic.setEnabled(false);
    }

    private void getSignPicData() {
        MeTools.showDialog(UISignPic.this);
        new Thread() {
            @Override
            public void run() {
                try {
                    FileCache fileCache = new FileCache(false);
                    String signType;
                    if (isElectronic) {
                        signType = "ELC";
                    } else {
                        signType = "PAPER";
                    }
                    // Example: externalId "A1" with isElectronic true gives the key "A1ELC". The
                    // same key is used for saving below, so reopening the same order and type hits
                    // the cache.
                    bitmap = fileCache.getImage(externalId + signType);
                    if (bitmap == null) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("externalId", externalId);
                        params.put("signPicType", signType);
                        InputStream response = Caller.doPost2(params, AppContext.getLtLoginKey(), "Android",
                                "http://merchant.example/customerapp/order/getsignpic");
                        GetSignPicResult result = LefuTMsgParser.parseSignPicData(response);
                        // A reply with neither a status nor a picture is reported as a server
                        // error.
                        if (result.errCode == null && result.bitmap == null) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.SERVER_ERR));
                        } else if ("waitForSync".equals(result.errCode)) {
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(809, "waitForSync"));
                        } else if ("succ".equals(result.errCode)) {
                            // The picture is cached and shown only when the result is "succ" and
                            // carries a bitmap. "succ" with no bitmap becomes SERVER_ERR.
                            if ("succ".equals(result.errCode) && result.bitmap != null) {
                                bitmap = result.bitmap;
                                // The picture is cached only after a successful fetch, so errors
                                // are retried from the server on the next open.
                                fileCache.saveBitmap(bitmap, externalId + signType);
                                UIHelper.sendMsgToHandler(handler, 808);
                            } else {
                                UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.SERVER_ERR));
                            }
                        } else {
                            // Any other status, including a null status that comes with a bitmap,
                            // is treated like waitForSync with code 809.
                            UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(809, "waitForSync"));
                        }
                    } else {
                        // On a cache hit, bitmap was already set by getImage, so 808 alone is
                        // enough for the handler.
                        UIHelper.sendMsgToHandler(handler, 808);
                    }
                } catch (WSError e) {
                    UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                } catch (Exception e) {
                    MeA.e("final err,", e);
                    // Unexpected exceptions become WSError FINAL_ERR, so the handler's cast to WSError
                    // holds.
                    UIHelper.sendMsgToHandler(handler,
                            MeA.HANDLE_ERR,
                            new WSError(MeA.FINAL_ERR));
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The dialog is closed on every message. Unlike the list screen, there is no in-flight
            // flag, because this load starts only from onCreate.
            MeTools.closeDialog();
            switch (msg.what) {
                case 808:
                    // Enabling the view goes together with setting a bitmap, so the zoomable view
                    // is only active while a picture is shown.
                    signpic.setEnabled(true);
                    signpic.setImageBitmap(bitmap);
                    break;
                case MeA.HANDLE_ERR:
                    signpic.setEnabled(false);
                    WSError serr = (WSError) msg.obj;
                    // Both waitForSync paths arrive here as 809. Other codes try showCommonErr
                    // first and fall back to a toast of the message.
                    if (serr.getErrCode() == 809) {
                        UIHelper.commErrProcess(UISignPic.this, serr);
                    } else if (!MeTools.showCommonErr(UISignPic.this, serr)) {
                        MeTools.showToast(UISignPic.this, serr.getMessage());
                    }
                    break;
            }
        }
    };
}
