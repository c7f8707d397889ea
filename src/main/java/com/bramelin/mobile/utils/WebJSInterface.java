/*
 * Configures a WebView for a hybrid page and routes the page's requests to native code. initParams
 * enables JavaScript and caching and installs the two inner clients. The chrome client decodes
 * pipe-separated alert() texts into a function type, parameters and a callback name, then passes
 * them to invoke, which dispatches to the DoBusiness given through setDoBusiness. File inputs go
 * to the FileUpload given through setFileUpload, and after each page load the view client calls
 * the page's dataPublicType function with values from AppContext. Requests that arrive while
 * either setter has not been called are only logged or dropped.
 */
package com.bramelin.mobile.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;

/**
 * Webview的工具类
 */
public class WebJSInterface {

	private DoBusiness doBusiness;
	private FileUpload fileUpload;

	/**
	 * Creates the cookie sync manager before getInstance is used on it, turns on cookie acceptance
	 * and pushes the cookie state to storage.
	 */
	public WebJSInterface(Activity act){
		CookieSyncManager.createInstance(act);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * 初始化设置 webview控件参数与主界面webview事件监听
	 * @param webView 需要设置的webview
	 * @return 设置后的webview
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public WebView initParams(WebView webView) {

		WebSettings setting = webView.getSettings();
		setting.setDefaultTextEncodingName("UTF-8");//置页面字符集
		setting.setJavaScriptEnabled(true);//允许使用js
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);//使用默认缓存模式
		setting.setAppCacheEnabled(true);//允许使用本地缓存
		// The limit is 1024 × 1024 bytes, one mebibyte.
		setting.setAppCacheMaxSize(1024 * 1024);//设置缓存空间的最大内存
		// The marker is appended with no separator, so a user agent ending in "Safari/537.36"
		// becomes "Safari/537.36ANDROID".
		setting.setUserAgentString((setting.getUserAgentString()+"ANDROID"));//让网页上的js检测你
		setting.setSavePassword(false);//不保存密码
		webView.setFocusable(false);

		
		//设置默认webview 客户端、处理webview的各种事件如加载页面开始、结束
		webView.setWebViewClient(new WViewClnt());
		//用于Javascript的对话框、网站图标、网站标题、加载进度
		webView.setWebChromeClient(new WChromeClnt());
		// Returns the same instance that was passed in, now configured.
		return webView;
	}

	/**
	 * 该方法用于接收web端执行的请求
	 *
	 * @param funcType 功能类型 (视web端具体定义)
	 * @param params 传给app端的具体对象、参数
	 * @param callBackMethod 回调方法名
	 */
	public void invoke(String funcType, String params, String callBackMethod) {

		AppLogger.info("WebJSInterface invoke-->funcType:"+funcType+",params:"+params);

		// Without a DoBusiness, every request is only logged as an error and dropped.
		if (doBusiness != null) {

			// Only "001" and "002" are handled; any other function type falls through with no
			// action.
			if("001".equals(funcType)){
				//在浏览器中打开地址
				doBusiness.openWithBrowser(params, callBackMethod);
			}

			if("002".equals(funcType)){
				//执行本地方法
				doBusiness.execLocalMethod(params, callBackMethod);
			}

		}else{
			AppLogger.error("WebJSInterface not be implemented!");
		}
	}

	/**
	 * 设置实现WebJSInterface的DoBusiness
	 */
	public void setDoBusiness(DoBusiness doBusiness) {
		this.doBusiness = doBusiness;
	}

	/**
	 * 设置实现文件上传的FileUpload
	 */
	public void setFileUpload(FileUpload fileUpload) {
		this.fileUpload = fileUpload;
	}

	private void parseBusinessUrl(String urlStr) {
	}

	/**
	 * web端请求本地执行的业务接口
	 */
	public interface  DoBusiness{
		/**
		 * 浏览器中打开地址
		 */
		public void openWithBrowser(String openUrl, String callback);

		/**
		 * 执行本地方法
		 */
		public void execLocalMethod(String params, String callback);

	}

	/**
	 * html中上传文件时触发，由实现方通过fileChose选择文件
	 */
	public interface FileUpload{

		/**
		 * The implementer receives the callback through which the chosen file's Uri goes back to
		 * the page.
		 */
		public void fileChose(ValueCallback<Uri> uploadMsg);

	}

	/**
	 * webview中辅助类，用于处理js对话框、控制台消息及文件选择事件等
	 */
	private class WChromeClnt extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
			if (ConsoleMessage.MessageLevel.ERROR.compareTo(messageLevel) == 0 ) {
				// Only ERROR-level console messages are logged, with the script line number placed
				// before the message text.
				AppLogger.error("js error"+":"+"lineNumber:"+consoleMessage.lineNumber()+consoleMessage.message());
			}
			return super.onConsoleMessage(consoleMessage);
		}
		@Override
		public boolean onJsAlert(WebView view, final String url, String message, JsResult result) {
			String callBackMethod="";
			String[] msglt = message.split(":");
			final String[] lt = msglt[msglt.length-1].split("\\|");
			final String[] letou = message.split("\\|");
			// Texts with fewer than six pipe fields are not treated as commands and get the
			// default alert handling.
			if (letou.length < 6) {
				return super.onJsAlert(view, url, message, result);
			}
			String funcType=letou[4];
			String params=letou[5];
			if("001".equals(funcType)){
				params=letou[2];
				callBackMethod=letou[6];
			}else if("002".equals(funcType)){
				if(params.equals("A12")){
					callBackMethod=letou[6];
					AppLogger.info("乐收点击地址、、、、、、、:--"+callBackMethod);
				}else if(params.equals("A13")){
					callBackMethod=letou[6];
					AppLogger.info("callBackMethod---二维码---------->"+callBackMethod);
				}
			}

			invoke(funcType, params, callBackMethod);
			AppLogger.info("webview解析出来的是啥？"+params);
			AppLogger.info("onJsAlert====StringUrl=="+ url +
					"--msg==----"+message+msglt+lt+letou);
			// Confirming and returning true suppresses the native dialog for handled commands.
			result.confirm();
			return true;
		}
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			AppLogger.error("message"+"=========="+message);
			result.confirm();
			return true;
		}
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// Prompts are passed to the base class's confirm handling rather than its prompt
			// handling.
			return super.onJsConfirm(view, url, message, result);
		}
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
		//以下三个方法用于支持h5的上传控件
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
			// The chooser callback is dropped when no FileUpload has been set.
			if(fileUpload != null){
				fileUpload.fileChose(uploadMsg);
			}

		}
		public void openFileChooser(ValueCallback<Uri> uploadMsg){
			// The one-argument and three-argument overloads both lead into the two-argument form,
			// and the capture value is ignored.
			openFileChooser(uploadMsg, "");
		}
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {              
			openFileChooser(uploadMsg, acceptType);
		}

	}

	/**
	 * WebView的辅助类，用于处理事件如加载页面开始、结束
	 */
	private class WViewClnt extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			AppLogger.info("onPageStarted---"+url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AppLogger.info("url====="+url);
			// URLs containing LocalDevice.invoke( are intercepted by returning true, so the
			// WebView never navigates to them. Empty, about:blank and all other URLs load
			// normally.
			if((!TextUtils.isEmpty(url)) && (!"about:blank".equals(url))){
				if (url.contains("LocalDevice.invoke(")) {
					return true;
				} 
			}

			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			AppLogger.info("call js dataPublicType------>" + 
					AppContext.lsy_Isopen + "," + 
					AppContext.lsy_Amount + "," +
					AppContext.lsy_Device + "," +
					AppContext.getCustomerNo()
					);
			String qrcode = "1A3A7A8A9A10A11A12A13A14A15A16";
			String qRCode = "";
			
			// The extra code string is sent only when the signed-in user name matches one of two
			// fixed values; otherwise an empty string is sent.
			if (AppContext.getUserName().equals("13800000001") || AppContext.getUserName().equals("13800000002")) {
				qRCode = qrcode;
			}
			
			// Runs the page's dataPublicType after every finished load, with six single-quoted
			// arguments in this order: open flag, amount, device, customer number, login key and
			// code string.
			view.loadUrl("javascript:dataPublicType('" +
					AppContext.lsy_Isopen + "','" +
					AppContext.lsy_Amount + "','" +
					AppContext.lsy_Device + "','" +
					AppContext.getCustomerNo() + "','" +
					AppContext.getLtLoginKey() + "','" +
					qRCode + 
					"')");
			super.onPageFinished(view, url);
			
		}
		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}
		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			AppLogger.error("onReceivedError"+",description:"+description+",failingUrl:"+failingUrl);

			// A failed load whose URL carries the LocalDevice.invoke( marker is handed to
			// parseBusinessUrl. Whatever the URL, loading is then stopped.
			if((!TextUtils.isEmpty(failingUrl)) && (!"about:blank".equals(failingUrl))){
				if (failingUrl.contains("LocalDevice.invoke(")) {
					parseBusinessUrl(failingUrl);

				} 
			}

			view.stopLoading();
		}
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
		}
		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			super.onUnhandledKeyEvent(view, event);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}
	}




}
