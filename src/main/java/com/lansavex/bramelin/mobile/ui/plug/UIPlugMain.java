/*
 * Hosts a JavaScript-enabled WebView that shows the plug home page and watches its resource loads
 * for a "LocalDevice.invoke" marker carrying a JSON command. Command A07 opens UIHQBProfit.
 * Command A08 runs gotoLefuFinance, which fetches a token on a background thread and posts the
 * parsed TokenBean to the main-thread handler. The handler clears the isSending flag, closes the
 * MeTools dialog, and either opens UIPlugProduct with the token or shows an error toast. A
 * separate ProgressDialog follows page loading through the chrome client and is dismissed on
 * destroy.
 */
package com.lansavex.bramelin.mobile.ui.plug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.plug.TokenBean;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.ui.UIHQBProfit;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIPlugMain extends Activity {
  /**
   * These are the what codes posted by the token thread, and the handler switches on them.
   */
  private final static int CHECK_LEFU_TOKEN_SUCC = 0;
  private final static int CHECK_LEFU_TOKEN_FAIL = 1;

  private WebView mWvMain;
  /**
   * Set before the token thread starts and cleared only in the handler, so a second A08 while a
   * request is in flight starts no new thread.
   */
  private boolean isSending;
  /**
   * Non-null only while a page load is in progress; the chrome client creates it and clears it at
   * 100 percent.
   */
  private ProgressDialog waitingDialog;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.me_plug_webview);
    initViews();
  }

  @Override protected void onDestroy() {
    if (waitingDialog != null && waitingDialog.isShowing()) {
      waitingDialog.dismiss();
    }
    super.onDestroy();
  }

  @SuppressLint("SetJavaScriptEnabled") private void initViews() {
    mWvMain = (WebView) findViewById(R.id.wv_main);
    // 设置WebView属性，能够执行Javascript脚本
    mWvMain.getSettings().setJavaScriptEnabled(true);
    mWvMain.setWebViewClient(new MyWebViewClient());
    mWvMain.setWebChromeClient(new MyClient());

  }

  @Override protected void onResume() {
    super.onResume();
    // Runs on every resume, so coming back from UIPlugProduct reloads the home page; when MeTools
    // reports no network, the bundled error page is shown instead.
    if (MeTools.isNetAvail(getApplicationContext())) {
      mWvMain.loadUrl(ServerAddress.url("https://fin.merchant.example/fp-plug//user/index"));
    } else {
      mWvMain.loadUrl("file:///android_asset/plug/net_error2.html");
    }
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key is reported as unhandled without reaching the Activity's own key handling;
    // every other key goes to the superclass.
    return keyCode == KeyEvent.KEYCODE_BACK ? false : super.onKeyDown(keyCode, event);
  }

  /**
   * Built on the main thread along with the activity, so results posted from the token thread are
   * handled on the UI thread, where activities are started and toasts are shown.
   */
  private Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      isSending = false;
      MeTools.closeDialog();
      switch (msg.what) {
        case CHECK_LEFU_TOKEN_SUCC:
          TokenBean token = (TokenBean) msg.obj;
          Intent intent = new Intent(UIPlugMain.this, UIPlugProduct.class);
          intent.putExtra("token", token);
          startActivity(intent);
          break;
        case CHECK_LEFU_TOKEN_FAIL:
          MeTools.closeDialog();
          MeTools.showToast(UIPlugMain.this, "请求定期产品信息错误");
          break;

        default:
          break;
      }
    }
  };

  /**
   * Drops any previous dialog reference and builds a new one that the back key can cancel but a
   * touch outside cannot.
   */
  private ProgressDialog getWaitingDialog(Activity act) {
    if (waitingDialog != null) {
      waitingDialog = null;
    }
    waitingDialog = new ProgressDialog(act);
    waitingDialog.setMessage(act.getString(R.string.waiting));
    waitingDialog.setIndeterminate(false);
    waitingDialog.setCancelable(true);
    waitingDialog.setCanceledOnTouchOutside(false);
    return waitingDialog;
  }

  public void gotoLefuFinance() throws Exception {
    // 1. 判断联网
    if (!MeTools.isNetAvail(this)) {
      MeTools.showToast(this, getString(R.string.network_not_connected));
      return;
    }

    // The dialog is shown before the isSending check, and the handler closes it when a result
    // arrives.
    MeTools.showDialog(this);

    // 2. 请求获取Token方法
    if (!isSending) {
      isSending = true;

      // The network call runs off the main thread; each outcome, including any exception from the
      // call or the parser, ends in a message to the handler.
      new Thread() {
        @Override public void run() {
          try {
            Map<String, String> params = new HashMap<>();
            params.put("customerNo", AppContext.getCustomerNo());
            params.put("source", "4");
            String url = "https://v.merchant.example/customerapp/plug/getUserToken";
            String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), url);

            TokenBean token = LefuTMsgParser.parseToken(rev);
            // Only response code "00" counts as success; any other code is reported as a failure
            // without the token.
            if (!"00".equals(token.getCode())) {
              UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_FAIL);
            } else {
              UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_SUCC, token);
            }
          } catch (Exception e) {
            UIHelper.sendMsgToHandler(handler, CHECK_LEFU_TOKEN_FAIL);
          }
        }
      }.start();

    }
  }

  class MyWebViewClient extends WebViewClient {
    // 父类WebViewClient这个方法的返回是false
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Loading the URL here and returning true keeps link navigation inside this WebView instead
      // of handing it to another app.
      view.loadUrl(url);
      return true;
    }

    @Override public void onLoadResource(WebView view, String url) {
      // The page signals native commands through resource URLs: the text after the marker has its
      // parentheses removed, is URL-decoded and is parsed as JSON. For example, a suffix of
      // (%7B%22func%22%3A%22A08%22%7D) decodes to {"func":"A08"} and starts the token request;
      // malformed input is only logged.
      if (url.contains("LocalDevice.invoke")) {
        String s = url.split("LocalDevice.invoke")[1].replace("(", "").replace(")", "");
        try {
          String answer = URLDecoder.decode(s, "UTF-8");
          String func = new JSONObject(answer).optString("func");
          if ("A07".equals(func)) {
            Intent intent = new Intent(UIPlugMain.this, UIHQBProfit.class);
            intent.putExtra("from", true);
            startActivity(intent);
          } else if ("A08".equals(func)) {
            gotoLefuFinance();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      super.onLoadResource(view, url);
    }
  }

  class MyClient extends WebChromeClient {
    @Override public void onProgressChanged(WebView view, int newProgress) {
      // Activity progress runs from 0 to 10000, so the WebView's 0 to 100 is scaled; a value of 50
      // becomes 5000.
      setProgress(newProgress * 100);
      // The first progress event of a load creates and shows a dialog; at 100 the dialog is
      // cancelled and the field cleared, so the next load gets a fresh one.
      if (waitingDialog == null) {
        getWaitingDialog(UIPlugMain.this);
        waitingDialog.show();
      }
      if (newProgress == 100 && waitingDialog != null) {
        if (waitingDialog.isShowing()) {
          waitingDialog.cancel();
        }
        waitingDialog = null;
      }
    }
  }
}
