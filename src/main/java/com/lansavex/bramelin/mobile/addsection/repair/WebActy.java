package com.lansavex.bramelin.mobile.addsection.repair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.ServerAddress;

/**
 * 终端维修页面：显示服务中心传入的维修网页（extra "ur_l"）
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActy extends Activity implements View.OnClickListener {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_page_main);
        ((TextView) findViewById(R.id.main_head_title)).setText("终端维修");
        findViewById(R.id.main_head_back).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.id_wbs);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDefaultTextEncodingName("UTF-8");
        // 页面内的链接在当前页面打开
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        String url = getIntent().getStringExtra("ur_l");
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(ServerAddress.url(url));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键先回退网页历史
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
