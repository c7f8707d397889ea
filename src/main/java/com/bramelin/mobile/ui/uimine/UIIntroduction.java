/*
 * Shows the app's instruction pages in a WebView opened at INTRO_URL, under a header whose back
 * button closes the screen. Before loading, it sets a LOGINKEY cookie holding the current login
 * key. Links the user follows load in the same WebView, and the key is added as a header when a
 * link is https on the INTRO_URL host. Downloads are handed to other apps through an ACTION_VIEW
 * intent, and load progress drives both a progress bar and the window progress feature.
 * UIIntroduction_ViewBinding binds the header views and the WebView.
 */
package com.bramelin.mobile.ui.uimine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIIntroduction extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned by UIIntroduction_ViewBinding, which also routes this button's clicks to onClick.
     */
    @BindView(R.id.iv_header_left_btn)
    ImageView mHeaderLeftBtn;

    @BindView(R.id.tv_header_title)
    TextView mHeaderTitle;

    @BindView(R.id.ui_wv_instruction)
    WebView mWebView;

    private ProgressBar progressBar;

    private static final String INTRO_URL = "https://i.payapp.example/pc/src/index.html";

    @Override
    public int layoutResId() {
        return R.layout.layout_introduction;
    }

    @Override
    public void initViews() {
        mHeaderTitle.setText("i刷说明书");
        mHeaderLeftBtn.setVisibility(View.VISIBLE);

        // webview里面加入cookie
        // 首先创建manager同步
        CookieSyncManager.createInstance(this);
        // 创建cookie获取
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies must be accepted, or the LOGINKEY cookie set next is not kept.
        cookieManager.setAcceptCookie(true);
        // 加入cookie
        cookieManager.setCookie("http://v.payapp.example/customerapp/", "LOGINKEY=" + AppContext.getLtLoginKey());

        //参数
        WebSettings setting = mWebView.getSettings();
        // Two separate MyWebViewClient objects are used: one only for downloads, the other for
        // navigation, certificate errors and load errors.
        mWebView.setDownloadListener(new MyWebViewClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        progressBar = (ProgressBar) findViewById(R.id.wv_main_progressbar);

        setting.setDefaultTextEncodingName("UTF-8");     // 设置页面编码
        //设置js交互(js解析的页面必须加)
        setting.setJavaScriptEnabled(true);

        //缓存
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);// 设置 缓存模式
        //开启 Application Caches 功能
        setting.setAppCacheEnabled(true);
        setting.setAppCacheMaxSize(1024*1024);//设置缓冲大小为1M

        setting.setSavePassword(false);

        mWebView.loadUrl(ServerAddress.url(INTRO_URL));
    }

    @Override
    public void destroy() {

    }

    @OnClick({R.id.iv_header_left_btn})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_header_left_btn:
                finish();
                break;
        }
    }

    /**
     * 设置WebViewClient捕获跳URL监听
     *
     */
    private class MyWebViewClient extends WebViewClient implements DownloadListener{

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps every link inside this WebView. Only https links whose host
            // matches the INTRO_URL host get the LOGINKEY header; an http link to the same host,
            // for example, loads without it.
            if (isIntroHost(url)) {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("LOGINKEY", AppContext.getLtLoginKey());
                view.loadUrl(url, extraHeaders);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        private boolean isIntroHost(String url) {
            Uri target = Uri.parse(url);
            Uri home = Uri.parse(INTRO_URL);
            // A URL with no scheme or no host compares against null and yields false, so it loads
            // without the header.
            return "https".equalsIgnoreCase(target.getScheme())
                    && home.getHost().equalsIgnoreCase(target.getHost());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书错误时停止加载
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }


        @Override
        public void onDownloadStart(String url, String userAgent,
                                     String contentDisposition, String mimetype, long contentLength) {
            // The download is not fetched here; whichever app handles ACTION_VIEW for this URI
            // receives it.
            Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 设置加载进度
            if (progressBar!=null) {
                // At 100 the bar is hidden. Any lower value shows the bar again if it was hidden
                // and sets its value.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
                // Window progress runs from 0 to 10000, so the 0-100 value is scaled by 100: 45
                // becomes 4500.
                UIIntroduction.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
