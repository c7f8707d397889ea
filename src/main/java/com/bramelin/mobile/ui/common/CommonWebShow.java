/*
 * Shows a web page in a WebView picked by the "type" extra. "findpwd" and "changepwd" each set the
 * header title and load an address through ServerAddress.url, and any other value loads nothing.
 * Links stay inside the WebView, and any load error shows a no-network toast.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.http.facade.ServerAddress;

public class CommonWebShow extends Activity implements View.OnClickListener {

    private WebView findPwdWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_pwd_layout);
        findPwdWebView = (WebView) findViewById(R.id.find_pwd_wv);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        WebSettings setting = findPwdWebView.getSettings();
        setting.setDefaultTextEncodingName("UTF-8");
        // JavaScript is enabled for every page this WebView loads, including pages reached through
        // links.
        setting.setJavaScriptEnabled(true);
        String type = getIntent().getStringExtra("type");

        findPwdWebView.setWebViewClient(new MyWebViewClient());

        if ("findpwd".equals(type)) {
            ((TextView) findViewById(R.id.main_head_title)).setText(R.string.find_pwd_s);
            findPwdWebView.loadUrl(ServerAddress.url("https://wx.mobilepay.example/wxweb/customer/fgtpwd"));
        } else if ("changepwd".equals(type)) {
            ((TextView) findViewById(R.id.main_head_title))
                    .setText(R.string.init_failed_link_title);
            findPwdWebView.loadUrl(ServerAddress.url("https://i.mobilepay.example/wiki/help#QA00_4"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_head_back:
            finish();
            break;

        default:
            break;
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {// 重写此方法表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边
            view.loadUrl(url);
            // Returning true tells the WebView the link was handled here, after it has been loaded
            // into the same view.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // Every reported load error shows the same no-network toast, whatever errorCode says.
            Tools.toastNoNetWork(CommonWebShow.this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean blf = true;
        // Volume keys return true, so they do not change the volume while this screen has focus.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // volume keys are consumed
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back closes the screen right away instead of stepping back through the WebView's
            // history.
            finish();
        } else {
            blf = super.onKeyDown(keyCode, event);
        }
        return blf;
    }

}
