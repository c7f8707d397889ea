/*
 * Receives WebView chrome callbacks for a page that drives native screens by calling JavaScript
 * alert() with command strings. onJsAlert parses the alert text, and then either finishes or
 * replaces the host activity, or packs fields into a Bundle and posts them to the Handler given at
 * construction. The other constructor supplies a ProgressBar instead, which onProgressChanged
 * shows, fills and hides. Each instance is built with only one of the two, so the other field
 * stays null: progress updates are skipped without a bar, while alerts that post messages use the
 * Handler.
 */
package com.lansavex.bramelin.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.bramelin.mobile.AppContext;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.ui.MeUINavi;
import com.lansavex.bramelin.mobile.ui.UILeShouYin;

public class MyWebChromeClient extends WebChromeClient
{
	private ProgressBar progressBar;
	private Activity act = null;
	private Handler    mHandler;
	
	public MyWebChromeClient(Activity act,Handler mHandler)
	{
		this.act = act;
		this.mHandler = mHandler;
	}
	
	public MyWebChromeClient(Activity act,ProgressBar progressBar)
	{
		this.act = act;
		this.progressBar = progressBar;
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage){
		MessageLevel messageLevel = consoleMessage.messageLevel();
		if (MessageLevel.ERROR.compareTo(messageLevel)==0) {
			
		}
		return super.onConsoleMessage(consoleMessage);
	}

	// webview alert提示框需要重写如下方法：
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
		//页面通过alert传递指令给原生代码
		
		if (!TextUtils.isEmpty(message)) {
			// Example: for "paybycard:leshouyin|dev|12|0.5|0.6", SCHD is
			// "leshouyin|dev|12|0.5|0.6" and lsy is [leshouyin, dev, 12, 0.5, 0.6], while QRCode
			// splits the whole message on the pipe.
			String[] SCH= message.split(":");
			String SCHD = SCH[SCH.length-1];
			String[] lsy= SCHD.split("\\|");
			String[] QRCode=message.split("\\|");
			MeA.i("message++++++"+message);
			// The checks use contains, so if the text holds several markers, the first match in
			// this order wins.
			if (message.contains("close:leshouyin")) {//判断是不是要关闭webview
				// When the screen was opened from a notification, the navigation activity is
				// started before this one finishes; otherwise finishing returns to whatever is
				// below it in the back stack.
				if (AppContext.isNotification) {
					Intent i = new Intent(act, MeUINavi.class);
					act.startActivity(i);
					act.finish();
				}else {
					act.finish();
				}
			}else if (message.contains("paybycard:leshouyin")) {//刷卡支付，把设备和金额信息交给handler
				Message msg =new Message();
				// The handler tells card-payment requests from QR-image requests by this what
				// value, set to 808 in the branch below.
				msg.what = 792;
				Bundle bundle = new Bundle();
				if (lsy[1]!=null &&lsy[2]!=null) {
					bundle.putString("device", lsy[1]);
					bundle.putString("amount", lsy[2]);
					bundle.putString("feeAmount", lsy[3]);
					bundle.putString("tradeRates", lsy[4]);
				}
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}else if (message.contains("goto:leshouyin")) {//跳转到乐收银购买完成页面
				Intent rechargeIntent = new Intent(act,UILeShouYin.class);
				// The started activity reads its origin flag and address from these shared
				// AppContext fields, so they are set before startActivity.
				AppContext.isFromMain = false;
				AppContext.lsy_url = "https://app.example/customerapp//lsycustomerorder/pageToLsyBuyComplite?postType="+AppContext.lsy_Device+"&customer="+AppContext.getCustomerNo()+"&loginKey="+AppContext.getLtLoginKey();
				act.startActivity(rechargeIntent);
				act.finish();
			}else if (message.contains("mobile|native")) {
				Message msg = new Message();
				msg.what = 808;
				Bundle bundle = new Bundle();
				// The image address is the third pipe-separated field of the whole message.
				if (QRCode[2]!=null) {
					bundle.putString("image_url", QRCode[2]);
				}
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		}
	
		// Confirming without a dialog lets the page's alert() return at once, and returning true
		// tells WebView the alert was handled.
		result.confirm();
		return true;
	}

	// 覆盖默认的window.confirm显示
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
		// Every confirm() in the page is accepted, and no dialog is shown.
		result.confirm();
		return true;
	}
	@Override
	public void onReceivedTitle(WebView view, String title)
	{
		act.setTitle(title);
		super.onReceivedTitle(view, title);
	};
	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		if (null != progressBar)
		{
			if (newProgress == 100)
				progressBar.setVisibility(View.GONE);
			else
			{
				if (progressBar.getVisibility() == View.GONE)
					progressBar.setVisibility(View.VISIBLE);
				
				progressBar.setProgress(newProgress);
			}
			
			// Window progress runs from 0 to 10000, so scaling by 100 maps 50 percent to 5000.
			act.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
		}

		super.onProgressChanged(view, newProgress);
	}


}
