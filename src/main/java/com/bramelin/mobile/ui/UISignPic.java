/*
 * Shows the signature picture of one order. onCreate reads the order id and the
 * paper-or-electronic flag from the Intent, then getSignPicData fetches the image on a worker
 * thread: first from the local file cache, otherwise by posting to the server. The worker puts the
 * image in the shared bitmap field before it sends LOAD_SIGN_PIC_SUCCESS, and handler reads it
 * from there on the main thread. A progress dialog opened before the thread starts is closed by
 * handler, and every path of the worker sends exactly one message.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.GetSignPicResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.FileCache;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.ZoomableImageView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class UISignPic extends Activity implements View.OnClickListener {

	private ZoomableImageView signpic;

	private Bitmap bitmap;

	private String externalId;

	private boolean isElectronic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_pic_layout);
		initViews();
		Intent intent = getIntent();
		externalId = intent.getStringExtra("externalId");
		// Both extras must be read before getSignPicData, because the worker thread builds its
		// cache key and request from them; a missing externalId becomes the text "null" in the
		// key.
		isElectronic = intent.getBooleanExtra("isElectronic", false);
		getSignPicData();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.ep_sign_pic_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		signpic = (ZoomableImageView) findViewById(R.id.sign_pic_001);
		// Stays disabled until a picture is shown; only message LOAD_SIGN_PIC_SUCCESS enables it.
		signpic.setEnabled(false);
	}

	private void getSignPicData() {
		Tools.showDialog(this);
		new Thread() {
			public void run() {
				try {
					FileCache fc = new FileCache(false);
					String signType;
					if (isElectronic) {
						signType = "ELC";
					} else {
						signType = "PAPER";
					}
					// The cache key is the id plus the type: id "123" with isElectronic true gives
					// "123ELC". Paper and electronic pictures of one order are therefore cached
					// apart.
					bitmap = fc.getImage(externalId + signType);
					if (bitmap == null) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("externalId", externalId);
						params.put("signPicType", signType);
						InputStream rev = Caller
								.doPost2(params, AppContext.getLtLoginKey(),
										"Android",
										"https://v.merchant.example/customerapp/order/getsignpic");
						GetSignPicResult result = LefuTMsgParser
								.parseSignPicData(rev);
						// No code and no image means the reply gave nothing usable, which is
						// reported as SERVER_ERR. A null result throws here and ends in the
						// generic catch as FINAL_ERR.
						if (result.errCode == null && result.bitmap == null) {
							UIHelper.sendMsgToHandler(handler,
									A.HANDLE_ERR, new WSError(A.SERVER_ERR));
						} else if (!"waitForSync".equals(result.errCode)
								&& "succ".equals(result.errCode)) {
							if ("succ".equals(result.errCode)
									&& result.bitmap != null) {
								// 数据处理ok，绑定数据
								bitmap = result.bitmap;
								// Saving under the same key makes the next opening of this order
								// take the cache branch and skip the request.
								fc.saveBitmap(bitmap, externalId + signType);
								UIHelper.sendMsgToHandler(handler, A.LOAD_SIGN_PIC_SUCCESS);
							} else {
								UIHelper.sendMsgToHandler(handler,
										A.HANDLE_ERR, new WSError(A.SERVER_ERR));
							}
						} else {
							// every code other than "succ" is reported as still syncing
							UIHelper.sendMsgToHandler(handler,
									A.HANDLE_ERR,
									new WSError(809, "waitForSync"));
						}
					} else {
						UIHelper.sendMsgToHandler(handler, A.LOAD_SIGN_PIC_SUCCESS);
					}
				} catch (WSError e) {
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
				} catch (Exception e) { // 任何未定义错误
					LefuLogger.error("final err,", e);
					UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
							new WSError(A.FINAL_ERR));
				}
			}
		}.start();
	}

	/**
	 * Runs on the main thread. It closes the dialog for every message; LOAD_SIGN_PIC_SUCCESS shows bitmap, and HANDLE_ERR
	 * must carry a WSError in obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			case A.LOAD_SIGN_PIC_SUCCESS:
				signpic.setEnabled(true);
				signpic.setImageBitmap(bitmap);
				break;
			case A.HANDLE_ERR:
				signpic.setEnabled(false);
				WSError err = (WSError) msg.obj;
				// Code 809 is the one built above for any server code other than "succ"; it goes
				// to the shared error routine instead of a toast.
				if (err.getErrCode() == 809) {
					UIHelper.commErrProcess(UISignPic.this, err);
				} else {
					// When showCommonErr returns false, the error's own message is toasted
					// instead.
					if (!Tools.showCommonErr(UISignPic.this, err)) {
						Tools.showToast(UISignPic.this, err.getMessage());
					}
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}
}
