/*
 * Shows the product list page in a JavaScript-enabled WebView. UIPlugMain opens it with a
 * TokenBean, and that token goes into the page URL together with the customer number. Pages load
 * without cache, link navigation stays inside the view, and a failed load replaces the page with a
 * bundled error page. The page can close this screen by sending command A09 through a
 * "LocalDevice.invoke" resource URL. A ProgressDialog tracks loading in the same way as in
 * UIPlugMain.
 */
package com.lansavex.bramelin.mobile.ui.plug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.plug.TokenBean;

import java.net.URLDecoder;

import org.json.JSONObject;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIPlugProduct extends Activity {
  private WebView mWvMain;
  private ProgressDialog waitingDialog;
  /**
   * Read once from the "token" extra in initViews; the URL build dereferences it, so the intent
   * must carry one.
   */
  private TokenBean token;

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
    mWvMain.setWebChromeClient(new MyClient());

    WebSettings settings = mWvMain.getSettings();
    // LOAD_NO_CACHE makes each load go to the network, so the list is never served from a cached
    // copy.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // 设置WebView属性，能够执行Javascript脚本
    settings.setJavaScriptEnabled(true);
    mWvMain.setWebViewClient(new MyWebViewClient());

    token = (TokenBean) getIntent().getSerializableExtra("token");
    // The customer number is sent as the u parameter and the token as the t parameter of the query
    // string.
    mWvMain.loadUrl(ServerAddress.url(
        "https://fin.merchant.example/fp-plug//product/productList?" + "u=" + AppContext.getCustomerNo() + "&t="
            + token.getToken()));
  }

  /**
   * Handles no message codes; every message falls through to the default branch.
   */
  private Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      switch (msg.what) {
        default:
          break;
      }
    }
  };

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

  /**
   * The back key is reported as unhandled without reaching the superclass; other keys take the
   * default path.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    return keyCode == KeyEvent.KEYCODE_BACK ? false : super.onKeyDown(keyCode, event);
  }

  class MyWebViewClient extends WebViewClient {
    @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Any load error swaps in the bundled net_error page, using the activity's WebView field
      // rather than the view argument.
      mWvMain.loadUrl("file:///android_asset/plug/net_error.html");
    }

    // 父类WebViewClient这个方法的返回是false
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      view.loadUrl(url);
      return true;
    }

    @Override public void onLoadResource(WebView view, String url) {
      // Decoded the same way as in UIPlugMain: the suffix after the marker is stripped of
      // parentheses, URL-decoded and parsed as JSON. Only func A09 is acted on, and it finishes
      // the activity; parse failures are only logged.
      if (url.contains("LocalDevice.invoke")) {
        String s = url.split("LocalDevice.invoke")[1].replace("(", "").replace(")", "");
        try {
          String answer = URLDecoder.decode(s, "UTF-8");
          String func = new JSONObject(answer).optString("func");
          if ("A09".equals(func)) {
            finish();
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
      // Scaled to the activity's 0 to 10000 range; the dialog appears on the first event of a load
      // and is cancelled and cleared at 100.
      setProgress(newProgress * 100);
      if (waitingDialog == null) {
        getWaitingDialog(UIPlugProduct.this);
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
