/*
 * Hosts a service menu page loaded from bundled assets into a WebView and routes the page's link
 * clicks to native screens. Every resume rebuilds the WebView settings and clients and reloads the
 * start page. From then on, shouldOverrideUrlLoading decides each navigation: phone links go to
 * the dialer, some pages open in place and reveal the header back button, and marker strings
 * launch the repair web screen or the debit card screen. The header back button and the hardware
 * back key follow the same rule: go back in WebView history if possible, otherwise finish.
 */
package com.lansavex.bramelin.mobile.addsection.repair;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.addsection.DebitChange.MyDebitCard;

import java.net.URLDecoder;

/**
 * 终端维修 首页
 */
@SuppressLint("JavascriptInterface")
public class MainPg extends Activity implements View.OnClickListener {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate; its views are only looked up later in onResume,
        // after both calls have run.
        setContentView(R.layout.me_page_main);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup runs on every resume, not once, so returning to this screen registers the clients
        // again and reloads the start page.
        initeView();
    }

    private void initeView() {
        ((TextView) findViewById(R.id.main_head_title)).setText("服务中心");
        ((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.GONE);
        webView = (WebView) findViewById(R.id.id_wbs);
        WebSettings setting = webView.getSettings();
        // JavaScript must be on for the bundled menu page's scripts and for the interface object
        // registered below.
        setting.setJavaScriptEnabled(true);
        setting.setDefaultTextEncodingName("UTF-8");
        //设置appCacheEnabled属性为fals.
        setting.setAppCacheEnabled(false);
        // A later setCacheMode call switches this to LOAD_CACHE_ELSE_NETWORK, and the last call is
        // the one in force.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置LOAD_NO_CACHE属性体为只从网络获取数据.
        setting.setBlockNetworkImage(false);
        //设置是否不用从网络加载数据(false 关闭)
        setting.setBlockNetworkLoads(false);
        //设置从缓存中读取数据
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Passing true also clears cached files on disk, so the load below does not reuse
        // resources stored by an earlier session.
        webView.clearCache(true);

        String url="file:///android_asset/myService/html/serviceMenu.html";



        // Page scripts reach the JavaScriptMain instance under the global name myObjmain.
        webView.addJavascriptInterface(new JavaScriptMain(this), "myObjmain");
        //开启网页调试
        if (Build.VERSION.SDK_INT >= 19
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote inspection is turned on only when both checks pass: the build is marked
            // debuggable and the device runs API 19 or later, where this static setter exists.
            webView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            // Every branch returns true, so the WebView never follows a link on its own. Each URL
            // is loaded explicitly with loadUrl, handed to another activity, or dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String urls;
                try {
                    // The decoded copy is used only for matching, while the original url is what
                    // gets loaded or parsed. A malformed percent sequence makes decode throw, and
                    // then the raw url is matched instead.
                    urls = URLDecoder.decode(url);
                } catch (IllegalArgumentException e) {
                    urls = url;
                }
                // Phone links go to the system through ACTION_VIEW rather than into the WebView.
                if (urls.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {

                    // Chat pages stay in the WebView and show the header back button, which routes
                    // its clicks to onClick below.
                    if (urls.contains("chatClient")) {
                        webView.loadUrl(url);
                        //显示返回按钮
                        ImageView Image = (ImageView) findViewById(R.id.main_head_back);
                        Image.setVisibility(View.VISIBLE);
                        Image.setOnClickListener(MainPg.this);
                    } else if (urls.contains("objc|posRepair|")) {
                        String current = view.getUrl();
                        // The repair marker is honoured only while the current page is a bundled
                        // asset; from any other page the click is swallowed.
                        if (current == null || !current.startsWith("file:///android_asset/")) {
                            return true;
                        }
                        // 15 is the length of the marker objc|posRepair|, so for
                        // objc|posRepair|abc followed by a space, s becomes abc.
                        String s = urls.substring(urls.indexOf("objc|posRepair|") + 15).trim();
                        Intent intent = new Intent(MainPg.this, WebActy.class);
                        // Continuing that example, the extra ur_l becomes abc?customerNo= followed
                        // by the value from AppContext.getCustomerNo().
                        intent.putExtra("ur_l", s + "?customerNo=" + AppContext.getCustomerNo());
                        startActivity(intent);
                    } else if (urls.contains("serviceSomeQuestion")) {
                        webView.loadUrl(url);
                        ImageView Image = (ImageView) findViewById(R.id.main_head_back);
                        Image.setVisibility(View.VISIBLE);
                        Image.setOnClickListener(MainPg.this);
                    } else if (urls.contains("objc|debitCard")) {
                        // The debit card marker opens the native card screen and loads nothing in
                        // the WebView.
                        Intent inDeBCarD = new Intent(MainPg.this, MyDebitCard.class);
                        startActivity(inDeBCarD);
                    } else {
                        // Any other link loads in place without showing the back button.
                        webView.loadUrl(url);
                    }
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
            // No dialog is ever shown: alerts and confirms are acknowledged at once, so confirm()
            // in page scripts always gets true.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.confirm();
                return true;
            }
        });
        // The start page is loaded last, after both clients are set, so its link clicks already go
        // through the override above.
        webView.loadUrl(url);
    }

    /**
     * Only the header back image is handled. Stepping back hides the button again even when more
     * history remains.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                    ((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.GONE);
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits a held key to one step back, not one per auto-repeat event.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the Context it is given and declares no methods of its own.
     */
    class JavaScriptMain {

        private Context context;

        public JavaScriptMain(Context context) {
            this.context = context;
        }
    }
}
