/*
 * Sets up a WebView whose page talks to native code through alert() strings, and forwards the
 * decoded commands to a pluggable DoBusiness. The constructor turns on cookies, and initParams
 * then applies settings and installs the private WViewClnt and WChromeClnt, which share the outer
 * instance's doBusiness and fileUpload. WChromeClnt.onJsAlert splits the alert text into fields
 * and calls invoke, which picks a DoBusiness method by function code. WViewClnt pushes session
 * values from AppContext into each finished page. setDoBusiness and setFileUpload must be called
 * before commands and file picks can reach native code.
 */
package com.lansavex.bramelin.mobile.utils;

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

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.lansavex.bramelin.mobile.MeA;

public class WebJSInterface {

    /**
     * Stays null until setDoBusiness is called; while it is null, invoke only logs an error.
     */
    private DoBusiness doBusiness;

    public WebJSInterface(Activity activity) {
        // CookieSyncManager.getInstance requires createInstance to have run first, so this order
        // is needed.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();
    }

    public WebView initParams(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setAppCacheMaxSize(1024 * 1024);
        settings.setUserAgentString(settings.getUserAgentString() + "ANDROID");
        settings.setSavePassword(false);
        webView.setFocusable(false);
        // Both clients are inner classes, so they read this instance's doBusiness and fileUpload
        // as they are when a callback fires, not as they were at this call.
        webView.setWebViewClient(new WViewClnt());
        webView.setWebChromeClient(new WChromeClnt());
        return webView;
    }

    /**
     * Function code "001" opens cmdCode in a browser and "002" runs a local method; any other code
     * is ignored. The second DoBusiness argument is the JavaScript callback name, which is empty
     * when the alert carried none.
     */
    public void invoke(String funCode, String cmdCode, String callBackMethod) {
        MeA.i("WebJSInterface invoke-->funcType:" + funCode + ",params:" + cmdCode);
        if (doBusiness != null) {
            if ("001".equals(funCode)) {
                doBusiness.openWithBrowser(cmdCode, callBackMethod);
            }
            if ("002".equals(funCode)) {
                doBusiness.execLocalMethod(cmdCode, callBackMethod);
            }
        } else {
            MeA.e("WebJSInterface not be implemented!");
        }
    }

	private class WViewClnt extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MeA.i("onPageStarted---" + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MeA.i("url=====" + url);
			// Returning true cancels navigation to command URLs containing LocalDevice.invoke(, so
			// they never replace the page; all other URLs, including about:blank, load normally.
			if (!TextUtils.isEmpty(url) && !"about:blank".equals(url) && url.contains("LocalDevice.invoke(")) {
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			A.i("call js dataPublicType------>"+AppContext.lsy_Isopen+","+AppContext.lsy_Amount+","+AppContext.lsy_Device+","+AppContext.getCustomerNo());
			String dataPublicType = AppContext.lsy_Isopen;
			String lsy_Amount= AppContext.lsy_Amount;
			String lsy_Device = AppContext.lsy_Device;
			String customerNo = AppContext.getCustomerNo();
			String lsy_loginKey = AppContext.getLtLoginKey();
			// Runs after every page load and calls the page's dataPublicType function with five
			// values read from AppContext. Each value is wrapped in single quotes, and a null
			// field arrives as the text null.
			view.loadUrl("javascript:dataPublicType('"+dataPublicType+"','"+lsy_Amount+"','"+lsy_Device+"','"+customerNo+"','"+lsy_loginKey+"')");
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
			MeA.e("onReceivedError,description:" + description + ",failingUrl:" + failingUrl);
			// A failing URL that is a device command is handed to parseBusinessUrl, and loading is
			// stopped whatever the URL.
			if (!TextUtils.isEmpty(failingUrl) && !"about:blank".equals(failingUrl) && failingUrl.contains("LocalDevice.invoke("))
				parseBusinessUrl(failingUrl);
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

    private class WChromeClnt extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
            if (ConsoleMessage.MessageLevel.ERROR.compareTo(messageLevel) == 0) {
                MeA.e("js error:lineNumber:" + consoleMessage.lineNumber() + consoleMessage.message());
            }
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        	String callBackMethod = "";
			// msglt and lt only feed the log line further down.
			String[] msglt = message.split(":");
			String[] lt = msglt[msglt.length-1].split("\\|");//截取接口的信息
		    String[]letou =message.split("\\|");
			// With fewer than six pipe-separated fields the alert is not treated as a command, and
			// the default dialog is shown.
			if (letou.length < 6) {
				return super.onJsAlert(view, url, message, result);
			}
			// Example: "a|b|page|c|001|x|cb" gives funcType 001, with cmdCode replaced by the
			// third field, page, and callback cb. "a|b|c|d|002|A13|cb" keeps cmdCode A13 with
			// callback cb. Other 002 codes go out with an empty callback.
			String funcType = letou[4];
			String cmdCode  = letou[5];//交易编码
			if ("001".equals(funcType)) {
				cmdCode = letou[2];
				callBackMethod = letou[6]; 
				
			}else if ("002".equals(funcType) && cmdCode.equals("A12")) {//地址
				callBackMethod = letou[6];
				MeA.i("乐收点击地址、、、、、、、:--"+callBackMethod);
				
			}else if ("002".equals(funcType) && cmdCode.equals("A13")) {//二维码
				callBackMethod = letou[6];
				MeA.i("callBackMethod---二维码---------->" +callBackMethod);
				
			}
			invoke(funcType, cmdCode, callBackMethod);
			MeA.i("webview解析出来的是啥？"+cmdCode);
			
			MeA.i("onJsAlert====StringUrl=="+url+"--msg==----"+message+msglt+lt+letou);
			// Confirming closes the alert without a dialog, so the page's alert() returns at once.
			result.confirm();
			return true;
			
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        	MeA.e("message=========="+message);
        	// Every confirm() is accepted without a dialog; the text is only logged.
        	result.confirm();
			return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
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

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            if (fileUpload != null) {
                fileUpload.fileChose(uploadMsg);
            }
        }

        public void openFileChooser( ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg,"");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    }

    private void parseBusinessUrl(String businessUrl) {
    }

    /**
     * Implemented by the hosting screen. The first argument is the command or address, and the
     * second is the JavaScript callback name as passed by invoke.
     */
    public interface DoBusiness {
        public void execLocalMethod(String param, String cmdCode);
        public void openWithBrowser(String param, String cmdCode);
    }


    public void setDoBusiness(DoBusiness doBusiness) {
        this.doBusiness = doBusiness;
    }

    /**
     * Receives the WebView's upload callback, which WebView waits on until onReceiveValue is
     * called with a Uri or null.
     */
    public interface FileUpload {
        public void fileChose(ValueCallback<Uri> uploadMsg);
    }

    /**
     * Null until setFileUpload is called; file choosers are ignored while it is null.
     */
    private FileUpload fileUpload;

    public void setFileUpload(FileUpload fileUpload) {
        this.fileUpload = fileUpload;
    }

}
