/*
 * Shows the automatic roll-in state and toggles it. The button's look comes from the autoStatus
 * extra: "OFF" gives the closed look, and any other value, null included, gives the open look. A
 * tap posts the opposite state to setautobuy on a worker thread. On success the handler restyles
 * the button, updates autoStatus and shows MyDialog with a matching message.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.HqbAtRollinResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;
import com.bramelin.mobile.http.facade.ServerAddress;

/**
 * Description: 设置
 * 
 */

public class UIHqbRollInSetUp extends Activity implements View.OnClickListener {

	private WebView webView;
	
	private TextView textView;
	
	private TextView dialogtextview;

	/**
	 * Written by the worker before it sends its message, so the handler sees the action of the
	 * request whose result it is handling.
	 */
	private int actionType; // 1：开启自动转入，2:  关闭自动转入

	private boolean isSending = false;
	
	private String autoStatus;// 自动转入状态
	
	/**
	 * Built on the UI thread, so it runs there. Each message clears isSending, closes the progress
	 * dialog and sets isNeedLoad before it is handled.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			MeTools.closeDialog();
			AppContext.isNeedLoad = true;
			switch (msg.what) {
				case 1056:
					// A non-SUCCESS result leaves the button and autoStatus unchanged and shows
					// the server's reason, or a generic request error when the reason is null.
					HqbAtRollinResult result = (HqbAtRollinResult) msg.obj;
					// A non-SUCCESS result leaves the button and autoStatus unchanged and shows the
					// server's reason.
					if ("SUCCESS".equals(result.result)) {
						if (actionType == 1) {
							
							textView = (TextView) findViewById(R.id.hqb_rollin_set_tv);
							textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_success));
							textView.setText(R.string.hqb_at_open);
							autoStatus = "ON";
							
							// dialogtextview is assigned in MyDialog.onCreate, which Dialog.show()
							// triggers. That is why the text is set after show() and not before.
							Dialog dialog = new MyDialog(UIHqbRollInSetUp.this,R.style.MyDialogs);
							dialog.show();
							dialogtextview.setText(R.string.hqb_zd_open);
							
						} else {
							textView = (TextView) findViewById(R.id.hqb_rollin_set_tv);
							textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_fail));
							textView.setText(R.string.hqb_at_close);
							autoStatus = "OFF";
							
							Dialog dialog = new MyDialog(UIHqbRollInSetUp.this,R.style.MyDialogs);
							dialog.show();
							dialogtextview.setText(R.string.hqb_zd_close);
							
						}
					} else {
						MeTools.showToast(UIHqbRollInSetUp.this, result.reason != null ? result.reason
								: getString(R.string.utils_request_error));
					}
					break;
				case MeA.HANDLE_ERR:
					WSError err = (WSError) msg.obj;
					// Code 1049 goes to the shared error process. Any other code goes to
					// showCommonErr, with the raw message as a toast only when that returns false.
					if (err.getErrCode() == 1049) {
						UIHelper.commErrProcess(UIHqbRollInSetUp.this, err);
					} else {
						if (!MeTools.showCommonErr(UIHqbRollInSetUp.this, err)) {
							MeTools.showToast(UIHqbRollInSetUp.this,
									err.getMessage());
						}
					}
					break;

				default:
					break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.me_hqb_rollin_setup);

		//获取传过来的自动转入状态参数
		autoStatus = getIntent().getStringExtra("autoStatus");
		MeA.e("autoStatus---------------->"+autoStatus);
		initViews();
	}

	private void initViews() {

		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.hqb_main_title);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

		findViewById(R.id.main_head_back).setOnClickListener(this);

		textView = (TextView)findViewById(R.id.hqb_rollin_set_tv);
		textView.setOnClickListener(this);
		
		// Only the exact string "OFF" gives the closed look, which matches the choice the toggle
		// makes when it sends.
		if ("OFF".equals(autoStatus)) {
			textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_fail));
			textView.setText(R.string.hqb_at_close);
		} else {
			textView.setBackgroundColor(getResources().getColor(R.color.hqb_open_at_success));
			textView.setText(R.string.hqb_at_open);
		}
		
		webView = (WebView) findViewById(R.id.auto_roll_in_20);
		webView.loadUrl(ServerAddress.url("http://app.merchant.example/customerapp/assets/lixibao_autobuy_state.html"));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.main_head_back:

			finish();
			break;

		case R.id.hqb_rollin_set_tv:
			setopenstates();
			break;

		default:
			break;
		}
	}

	/**
	 * 
	 * 说明：设置自动转入状态
	 */
	private void setopenstates() {
		// The worker reads autoStatus at send time. "OFF" sends "ON" with actionType 1; any other
		// value sends "OFF" with actionType 2. Example: a null extra shows the open look, and a
		// tap sends "OFF". The isSending guard drops taps while a request is in flight.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));

		} else {
			if (!isSending) {
				MeTools.showDialog(this);
				isSending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							if ("OFF".equals(autoStatus)) {
								params.put("autoStatus", "ON");
								actionType = 1;
							} else {
								params.put("autoStatus", "OFF");
								actionType = 2;
							}
							String rev = Caller.doPost1(params,
									AppContext.getLtLoginKey(),
									"https://app.merchant.example/customerapp/fund/setautobuy");
							HqbAtRollinResult result = LefuTMsgParser.praseHqbAtRollinResult(rev);
							UIHelper.sendMsgToHandler(
									handler,
									1056,
									result);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(
									handler,
									MeA.HANDLE_ERR, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler,
									MeA.HANDLE_ERR,
									new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * A themed AlertDialog that shows one message. It publishes its text view to dialogtextview so
	 * the handler can fill it after show().
	 */
	class MyDialog extends AlertDialog {
		public MyDialog(Context context) {
            super(context);
        }
        
        /**
         * The window gravity is set in the constructor, before onCreate, so the dialog opens
         * centred.
         */
        public MyDialog(Context context, int theme){
        	 super(context,theme); 
        	 // 窗口居中显示
        	 Window window = getWindow();
        	 
        	 //Attributes 属性的设置
        	 WindowManager.LayoutParams p = window.getAttributes();
        
        	 p.gravity = Gravity.CENTER;
        	 window.setAttributes(p);
        }

        @Override
    	protected void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		setContentView(R.layout.me_mydialog);
    		
    		dialogtextview = (TextView)findViewById(R.id.mydialog_textview);
    		
    	}
    }
	
}
