/*
 * Hosts a web purchase page in a WebView and turns the purchase the page requests into a
 * card-reader session. The login key is attached to the page as a cookie and as a request header.
 * The chrome client posts purchase parameters to mHandler as message 792, and getExtOrderNo then
 * asks the server for an order number on a background thread. On success the handler initializes
 * the device named by the page, closes that reader's previous connection and opens its Bluetooth
 * search screen. onCreate also starts a one-shot location fix when the last saved fix is at least
 * 30 minutes old.
 */
package com.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.bbpos.LsyBtSearchBTbbpos;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.qpos.LsyQPBtSearchQpos;
import com.bramelin.mobile.ui.dralero.LsyBtSearchDralero;
import com.bramelin.mobile.ui.landi.LsyBtSearchLandi;
import com.bramelin.mobile.ui.newland.LsyBtSearchNewLand;
import com.bramelin.mobile.ui.ty.LsyBtSearchTy;
import com.bramelin.mobile.utils.DigestUtils;
import com.bramelin.mobile.utils.IShuaEntity;
import com.bramelin.mobile.utils.MyWebChromeClient;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.tendcloud.tenddata.TCAgent;
import com.whty.lfmposlib.listener.CloseDeviceListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UILeShouYin extends Activity implements View.OnClickListener{
	private WebView webView;
	private String url="";
	private String url_bundle="";
	private boolean isNotification;
	private boolean isFromMain;
	/**
	 * Created while the activity is being constructed on the main thread, so messages from the
	 * chrome client and from the order thread are both handled on the main thread.
	 */
	private Handler mHandler = new MyHandler();
	private boolean isSending;
	 private String resultMsg;
	 /**
	  * device, amount, feeAmount and tradeRates are filled by message 792 and read later when
	  * OPERATE_SUCCESS arrives. resultCode, resultMsg and orderNo are written from the order
	  * thread.
	  */
	 private String device;
	 private String amount;
	 private String resultCode;
	 private String feeAmount;
	 private String tradeRates;
	 private String orderNo;
	 private String url2;
	private JSONObject mJsonResult;
	/**
	 * Message codes the order thread sends back to mHandler; 792 comes from the page through the
	 * chrome client.
	 */
	private static final int OPERATE_SUCCESS = 100;
	private static final int OPERATE_FAILED = -100;
	protected static Gson mGson = new GsonBuilder()
			.create();
	private JSONEntity<IShuaEntity> mJsonEntity;
private DevizeType type;
private boolean tohome;
private boolean	isLsy = true;
private BDLocationListener mLocListener;


	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lsy_show);
		LefuLogger.error("--------------------onCreate");
		LefuLogger.error("UILeShouYin   onCreate------->currentDevicetype--"+AppContext.getCurrDevizeType());

		// 启动定位
		beginLoc();
		
		/*** 同步不同cookies**/
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The cookie is set before any loadUrl call, so the first page request already carries the
		// login key.
		cookieManager.setCookie("http://v.payments.example/customerapp/", "LOGINKEY"+"="+AppContext.getLtLoginKey());
		
		
		webView = (WebView) findViewById(R.id.ui_wv_lsy);
		WebSettings setting = webView.getSettings();
		setting.setDefaultTextEncodingName("UTF-8");
		setting.setJavaScriptEnabled(true);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		setting.setAppCacheEnabled(true);
		// 1 MiB application cache.
		setting.setAppCacheMaxSize(1048576);
		setting.setSavePassword(false);
		// A second MyWebViewClient instance serves only as the download listener.
		webView.setDownloadListener(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient(this,mHandler));
		webView.setWebViewClient(new MyWebViewClient());
	
		Intent intent = getIntent();
		isNotification = intent.getBooleanExtra("isNotification", false);
		AppContext.isNotification = isNotification;
		url = intent.hasExtra("url") ? intent.getStringExtra("url") : AppContext.lsy_url;
		tohome=intent.getBooleanExtra("tohome",false);	
		
		//统计自定义事件
		if(url.contains("/lsycustomerorder/pageToLsyIntroduce")){
			TCAgent.onEvent(this,"Click_LSY_mainPage",  "Never_Buy");
		}else if(url.contains("/lsycustomerorder/pageToLsyBuyComplite")){
			TCAgent.onEvent(this,"Click_LSY_mainPage",  "Already_Buy");
		}
		
		AppContext.lsy_url = url;
		
		/**  需要把headers传过去  **/
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
		webView.loadUrl(ServerAddress.url(url),extraHeaders);
	}
	
	@Override
	protected void onResume() {
		LefuLogger.error("--------------------onResume");
		// Reloads the stored page with the login header only when AppContext.isFromMain is false.
		// The flag is then set to true, so later resumes skip the reload until it is cleared
		// again.
		if (!AppContext.isFromMain) {
			AppContext.isFromMain = true;

			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
			
			LefuLogger.error("AppContext.lsy_url"+AppContext.lsy_url);
			webView.loadUrl(ServerAddress.url(AppContext.lsy_url), extraHeaders);
		}
		super.onResume();
		
		
	}

	private class MyWebViewClient extends WebViewClient implements DownloadListener{

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
		Map<String, String> extraHeaders = new HashMap<String, String>();
		// The login header is sent only to the home page's host, compared case-insensitively. A
		// link to any other host, or a URL with no host, is loaded without it.
		String host = Uri.parse(url).getHost();
		String homeHost = Uri.parse(ServerAddress.url(AppContext.lsy_url)).getHost();
		if (host != null && host.equalsIgnoreCase(homeHost)) {
			extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
		}
			// Every link is loaded inside this WebView and true is returned, so navigation never
			// leaves the activity; url_bundle keeps the last link followed.
			view.loadUrl(url, extraHeaders);
			url_bundle = url;
			LefuLogger.info("url------------>"+url);
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error replaces the current page with the configured error page.
			webView.loadUrl(AppConfig.INIT_ERROR_PAGE_PATH);
		}
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are handed to whichever external app handles ACTION_VIEW for that URL.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}


	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The bundle is only read by message 792; the other cases ignore it.
			Bundle bundle = msg.getData();
			switch (msg.what) {		
			case OPERATE_FAILED:
				Tools.showToast(UILeShouYin.this, "获取订单号失败");
				break;
			case OPERATE_SUCCESS:
				// The device string from the page selects the device type, the close routine and
				// the Bluetooth search activity. A string that matches no branch ends the flow
				// silently after the order number is stored.
				if("M188".equals(device)){
					DevizeType d = DevizeType.M188;
					AppContext.initDevice(UILeShouYin.this,DevizeType.M188);
					closeBbpos();
					Intent intent1 = new Intent(UILeShouYin.this,
							LsyBtSearchBTbbpos.class);
					UILeShouYin.this.startActivity(intent1);								
				}else if("ME30".equals(device)){
					DevizeType d = DevizeType.ME30;
					AppContext.initDevice(UILeShouYin.this,DevizeType.ME30);
					closeNewland();
					Intent intent1 = new Intent(UILeShouYin.this,
							LsyBtSearchNewLand.class);
					UILeShouYin.this.startActivity(intent1);	
					}else if("C821".equals(device)){
					DevizeType d = DevizeType.C821;
					AppContext.initDevice(UILeShouYin.this, d);
					closeCenter();
					final Intent intent3 = new Intent(UILeShouYin.this,
							LsyBtSearchDralero.class);
					startActivity(intent3);
				}else if("TY633".equals(device)){
					DevizeType d = DevizeType.TY;
					AppContext.initDevice(UILeShouYin.this, d);
					closeTy();
					final Intent intent3 = new Intent(UILeShouYin.this,
							LsyBtSearchTy.class);
					startActivity(intent3);	
				}else if("M35".equals(device)||"LD18".equals(device)){
					if("M35".equals(device)){
						DevizeType d = DevizeType.M35;
					}else{
						DevizeType d = DevizeType.LD18;
					}
					
					// Both "M35" and "LD18" run this branch, initialize type M35 and open the same
					// search screen.
					AppContext.initDevice(UILeShouYin.this, DevizeType.M35);
					closeLandi();
					Intent intent = new Intent(UILeShouYin.this,
							LsyBtSearchLandi.class);
					startActivity(intent);
					
				}else if ("A19".equals(device)) {
					LefuLogger.error("A19.equals(device)------->currentDevicetype--"+AppContext.getCurrDevizeType());
					DevizeType d = DevizeType.Qpos;
					AppContext.initDevice(UILeShouYin.this,d);
					closeQpos();
					Intent intent = new Intent(UILeShouYin.this,
							LsyQPBtSearchQpos.class);
					UILeShouYin.this.startActivity(intent);
				}


				break;
			case 792:
				// H5 页面传来的购买参数
				device = (String) bundle.get("device");
				amount = (String) bundle.get("amount");
				feeAmount = (String) bundle.get("feeAmount");
				tradeRates = (String) bundle.get("tradeRates");
				LefuLogger.error("H5传过来的充值金额------------->" + amount);
				LefuLogger.error("H5传过来的免手续费额度------------->" + feeAmount);
				LefuLogger.error("H5传过来的费率------------->" + tradeRates);
				AppContext.lsyAmountForShow=amount;
				AppContext.amountForShow=amount;
				// The raw amount is kept for display, and a formatted copy is stored for the
				// transaction.
				AppContext.amount = Tools.formatAmount(amount);
				/** 调用服务器，获取订单号 **/
				getExtOrderNo(amount,feeAmount,tradeRates);
				break;

			default:
				break;
			}
		}
	}
	
	private void getExtOrderNo(final String amount, final String feeAmount, final String tradeRates) {
		// The timestamp and its signature are computed once, before the thread starts, so the
		// signed time and the sent time are identical.
		final String transactionTime = getDate();
		final String md5 = getMd5(transactionTime);
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("businessNo", AppContext.getCustomerNo());
					params.put("amount", amount);
					params.put("cycle", "30");
					params.put("md5", md5);
					params.put("transactionTime", transactionTime);
					params.put("feeAmount", feeAmount);
					params.put("tradeRates", tradeRates);
					
					 params.put("payType", "1");
					// Blocking network call, which is why it runs off the main thread.
					String content = Caller.doPost1(params,
							AppContext.getLoginKey(),
							"Android",
							"https://fapp.payments.example/fp-app/lsyorder/buyLSYOrder");
					 // A body that is not JSON throws here and is reported as OPERATE_FAILED
					 // through the catch block.
					 JSONObject jObject = new JSONObject(content);
					
					resultCode = jObject.optString("code");
					resultMsg = jObject.optString("msg");
					// Success needs code "0000" and a "content" object. If "content" is missing,
					// getJSONObject throws and the catch reports failure, so OPERATE_SUCCESS is
					// sent only after AppContext.extOrderNo is set.
					if ("0000".equals(resultCode)) {
						mJsonResult = jObject.getJSONObject("content");						
						orderNo = mJsonResult.optString("orderNo");
						AppContext.extOrderNo = orderNo;
						LefuLogger.info("orderNo-------->"+AppContext.extOrderNo);
						UIHelper.sendMsgToHandler(mHandler, OPERATE_SUCCESS);
					} else {
						UIHelper.sendMsgToHandler(mHandler, OPERATE_FAILED);
					}
				} catch (Exception e) {
					UIHelper.sendMsgToHandler(mHandler, OPERATE_FAILED, e);				}
			}

		}.start();
		
	}
	
	/**
	 * Signature is the MD5 hex of customer number + 14-digit transactionTime + the fixed suffix
	 * "BUYLSYORDER". Changing the concatenation order or the time format would change every
	 * signature.
	 */
	private String getMd5(String transactionTime) {
		String signTxt = AppContext.getCustomerNo() + transactionTime
				+ "BUYLSYORDER";
		String sign = DigestUtils.md5DigestAsHex(signTxt.getBytes());
		return sign;
	}

	private String getDate() {
		Date date = new Date();
		// Uses the device's default time zone and locale to produce yyyyMMddHHmmss, for example 14
		// digits with no separators.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = format.format(date);
		return time;
	}
		
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Each close routine runs on its own thread and its listener does nothing, so the search
	 * activity is started without waiting for the close to finish.
	 */
	private void closeLandi() {
		new Thread() {
			public void run() {
				AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
					
					@Override
					public void closeSucc() {
						
					}
				});
			}
		}.start();
	}


	
	public void closeBbpos(){
		new Thread() {
			public void run() {
				AppContext.bTbbposCaller.disconnectBTv2();
			}
		}.start();
	}
	
	public void closeTy(){
		new Thread() {
			public void run() {
				AppContext.lfMposApi.TYMposCloseDevice(new CloseDeviceListener() {
					
					@Override
					public void onError(int arg0, String arg1) {
						
					}
					
					@Override
					public void closeSucc() {
						
					}
				});
			}
		}.start();
	}
	
	public void closeCenter(){
		new Thread() {
			public void run() {
				AppContext.controller.closeBluetooth();
			}
		}.start();
		
	}
	
	public void closeNewland(){
		new Thread(){
			public void run(){
				AppContext.newLandPos.closeDevice(new com.newland.controller.Listener.CloseDeviceListener() {
					@Override
					public void result(int arg0) {

					}
				});
			}
		}.start();
	}
	private void closeQpos() {
		new Thread() {
			public void run() {
				AppContext.qpos.disconnectBT();
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent keyEvent){
		boolean b=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if (tohome) {
				Intent i=new Intent(this,UINavi.class);
				startActivity(i);
				finish();
			}else
			{
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					if(isNotification){
						Intent i=new Intent(this,UINavi.class);
						startActivity(i);
						finish();
					}else
						finish();
				} 
			}
			b=true;
		}else
			b=super.onKeyDown(keyCode, keyEvent);
		return b;
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering stops location callbacks into this finished activity; both the listener
		// and the client may be null when locating was skipped.
		if (mLocListener != null && AppContext.locClient != null) {
			AppContext.locClient.unRegisterLocationListener(mLocListener);
			mLocListener = null;
		}
		super.onDestroy();
	}

	/** 开始定位 **/
	private void beginLoc(){	
		if(needLocate()){
			// The locate time is saved before the fix is requested, so even a failed fix
			// suppresses new attempts for the next 30 minutes.
			AppContext.setLastLocateTime(UILeShouYin.this);
			locate();
		}
	}
	
	private void locate(){
		try{
			if(AppContext.locClient != null){

				// Coordinates are formatted with Locale.US and five decimals so the separator is
				// always a dot. For example, 31.2 and 121.47 become "T31.20000|121.47000". The
				// client is stopped after the first fix it delivers.
				mLocListener = new BDLocationListener() {

					@Override
					public void onReceiveLocation(BDLocation location) {

						String latitude = String.format(Locale.US, "%.5f", location.getLatitude());
						String lontitude = String.format(Locale.US, "%.5f", location.getLongitude());
						String locateData = "T" + latitude + "|" + lontitude;

						LefuLogger.info("## latitude,lontitude: " + locateData);

						AppContext.setLocateData(UILeShouYin.this,locateData);
						
                    	// Guards against the shared client having been cleared or already stopped
                    	// before the callback arrives.
                    	if (null != AppContext.locClient && AppContext.locClient.isStarted()) {
                    		LefuLogger.info("## locClient.stop..");
                    		AppContext.locClient.stop();
                    	}
					}
				};
				AppContext.locClient.registerLocationListener(mLocListener);

				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//设置定位模式
				option.setCoorType("gcj02");//返回的定位结果坐标系为gcj02
				option.setScanSpan(1);//设置发起定位请求的间隔参数
				option.setIsNeedAddress(false);//返回的定位结果不包含地址信息
				AppContext.locClient.setLocOption(option);
				AppContext.locClient.start();
			}
		}catch(Exception e){
			LefuLogger.error("## locate SDK err",e);
		}
	}
	
	/*** 距离上一次定位已经超过半小时吗 **/
	private boolean needLocate(){
		
		boolean needLocate = false;
		String lastTime = AppContext.getLastLocateTime();
		
		LefuLogger.info("## loc lastTime:" + lastTime);
		// An empty saved time means no fix has been recorded, so a location is always requested.
		if("".equals(lastTime)){
			LefuLogger.info("## no send time saved! locating..");
			needLocate = true;		
		}else{

			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
				Date last = sdf.parse(lastTime);
				Date now = new Date();
				// Whole minutes, truncated: 29 minutes 59 seconds gives 29 and no fix is
				// requested, while 30 minutes gives one. A saved time in the future gives a
				// negative value and also skips locating.
				long minutes =  (now.getTime() - last.getTime()) / (1000 * 60);				
				if (minutes >= 30){
					LefuLogger.info("## minutes >= 30! locating..");
					needLocate = true;
				}else{
					LefuLogger.info("## minutes < 30! ignore..");
				}
			} catch (ParseException e) {
				LefuLogger.error("calcute locate time err",e);
			}			
		}	
		return needLocate;
	}
}
