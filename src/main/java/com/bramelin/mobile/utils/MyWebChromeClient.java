/*
 * Bridges page JavaScript to the hosting Activity. Texts passed to alert() act as commands that
 * finish the Activity, start other screens or post numbered messages to a Handler, while page
 * titles and load progress are shown on the Activity window and on an optional ProgressBar. The
 * constructor used decides which of the progress bar and Handler are set. The branches that post
 * messages use the Handler, and progress updates are skipped when no bar was given.
 */
package com.bramelin.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.ui.UILeShouYin;
import com.bramelin.mobile.ui.UINavi;

public class MyWebChromeClient extends WebChromeClient{
	
	private Activity act;
	private ProgressBar progressBar;
	private Handler mHandler;
	
	/**
	 * Handler-only variant: progressBar stays null, so onProgressChanged leaves the UI untouched.
	 */
	public MyWebChromeClient(Activity activity,Handler handler){
		this.act=activity;
		this.mHandler=handler;
	}
	
	public MyWebChromeClient(Activity activity,ProgressBar pb){
		this.act=activity;
		this.progressBar=pb;
	}
	
	public MyWebChromeClient(Activity activity,ProgressBar pb,Handler handler){
		this.act=activity;
		this.progressBar=pb;
		this.mHandler=handler;
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
		if (ConsoleMessage.MessageLevel.ERROR.compareTo(messageLevel) == 0 ) {
		}
		return super.onConsoleMessage(consoleMessage);
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		// Two views of the text are parsed first: lsy splits the part after the last colon on
		// pipes, and qrCode splits the whole text on pipes. The branches below match by substring
		// in order, so the first one that matches wins.
		if (!TextUtils.isEmpty(message)) {
			String[] msg = message.split(":");
			final String[] lsy = msg[msg.length-1].split("\\|");
			
			final String[] qrCode = message.split("\\|");
			
			AppLogger.info("message++++++"+message);
			
			if (message.contains("close:leshouyin")) {
				if (AppContext.isNotification) {
					Intent i=new Intent(act, UINavi.class);
					act.startActivity(i);
					act.finish();
				} else {
					act.finish();
				}
			} else if (message.contains("paybycard:leshouyin")) {
				Message messege=new Message();
				messege.what=792;
				Bundle bundle=new Bundle();
				// For "paybycard:leshouyin|D|100|2|0.6" the part after the last colon is
				// "leshouyin|D|100|2|0.6", giving device D, amount 100, feeAmount 2 and tradeRates
				// 0.6 from fields one to four.
				if (lsy[1]!=null&&lsy[2]!=null) {
					bundle.putString("device", lsy[1]);
					bundle.putString("amount", lsy[2]);
					bundle.putString("feeAmount", lsy[3]);
					bundle.putString("tradeRates", lsy[4]);
				}
				messege.setData(bundle);
				mHandler.sendMessage(messege);
			} else if (message.contains("goto:leshouyin")) {
				Intent intent = new Intent(act, UILeShouYin.class);
				AppContext.isFromMain=false;
				// Stores the next page address in shared AppContext state, built from the device,
				// customer number and login key, before starting UILeShouYin and closing this
				// screen.
				AppContext.lsy_url="https://app.example/customerapp//lsycustomerorder/pageToLsyBuyComplite?postType="+AppContext.lsy_Device+"&customer="+AppContext.getCustomerNo()+"&loginKey="+AppContext.getLtLoginKey();
				act.startActivity(intent);
				act.finish();
			} else if (message.contains("mobile|native")) {
				Message messege=new Message();
				messege.what=808;
				Bundle bundle=new Bundle();
				// For "mobile|native|<image>" the third pipe field is passed on under image_url.
				if (qrCode[2]!=null) {
					bundle.putString("image_url", qrCode[2]);
				}
				messege.setData(bundle);
				mHandler.sendMessage(messege);
			} else if (message.contains("java:colse:yunPiao")) {
				Intent i=new Intent(act, UINavi.class);
				act.startActivity(i);
				act.finish();
			} else if (message.contains("open:scanning")) {
				Message messege=new Message();
				messege.what=819;
				mHandler.sendMessage(messege);
			}
		}
		// Every alert is confirmed and true is returned, so no native dialog appears and the
		// page's alert() call returns at once.
		result.confirm();
		return true;
	}
	
	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		
		// Confirms every confirm() without showing a dialog, so the page always sees true.
		result.confirm();
		return true;
	}
	
	@Override
	public void onReceivedTitle(WebView view, String title) {
		act.setTitle(title);
		super.onReceivedTitle(view, title);
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		//设置进度
		if (progressBar!=null) {
			// At 100 the bar is hidden; any lower value shows the bar again if it was hidden and
			// sets its progress.
			if (newProgress==100) {
				progressBar.setVisibility(View.GONE);//加载完网页进度条消失
			} else {
				if (progressBar.getVisibility()==View.GONE) {
					progressBar.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
				}
				progressBar.setProgress(newProgress);//设置进度值
			}
			// Window progress runs from 0 to 10000, so the 0–100 page value is scaled by 100; for
			// example, 45 becomes 4500.
			act.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
		}
		super.onProgressChanged(view, newProgress);
	}
	
}
