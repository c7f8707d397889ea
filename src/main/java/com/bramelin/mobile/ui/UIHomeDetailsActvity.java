/*
 * Shows one article in an ObservableWebView, loaded from a URL built with the id in the intent
 * extras, and lets the user share it through the Umeng share SDK. The share button shows a
 * progress dialog and asks MobileExtraserverModel for share info. When the reply's returnCode is
 * "0000", the title, summary, thumbnail and link are set on the single ShareAction and the
 * platform popup opens. Tapping a platform row then shares and dismisses the popup. Scrolling the
 * web view switches the header between transparent with white icons and white with gray icons, and
 * clicks and page views are logged for analytics.
 */
package com.bramelin.mobile.ui;

import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bramelin.mobile.A;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.WebJSInterface;
import com.bramelin.mobile.widget.ObservableWebView;
import com.bramelin.mobile.widget.SelectPicPopupWindow;
import com.bramelin.okhttp.responseBean.ArticleShareInfoBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.bramelin.mobile.http.facade.ServerAddress;

public class UIHomeDetailsActvity extends BaseActivity implements ObservableWebView.OnScrollChangedCallback {

    @BindView(R.id.tv_header_left_btn) TextView mTvLeft;//返回键
    @BindView(R.id.home_details) ObservableWebView webView;

    /**
     * 分享界面
     */
    private SelectPicPopupWindow sharePopupWindow;

    private ShareAction shareAction;// 社会化组件
    /**
     * Platform chosen by the last share tap; it is set just before each share call.
     */
    private SHARE_MEDIA share_media;
    private String event_id = "artical_detial";
    private String id;
    private MobileExtraserverModel mMesModel;
    @BindView(R.id.iv_header_right_btn) ImageView shareBtn;
    @BindView(R.id.rl_header_root) View mRlHeaderRoot;

    /**
     * Screen density, read once in initViews; onScroll uses it to turn pixels into dp.
     */
    private float mDensity;

    @Override public int layoutResId() {
        return R.layout.home_details;
    }

    @Override
    public void destroy() {

    }

    @Override public void initViews() {
        // The activity is passed as both constructor arguments; onClick handles the weixin_ll,
        // weixin_circle_ll, qq_ll and sina_ll ids.
        sharePopupWindow = new SelectPicPopupWindow(UIHomeDetailsActvity.this, this);
        mDensity = getResources().getDisplayMetrics().density;
        // The header starts transparent with the white icon set, which matches the top-of-page
        // state in onScroll.
        mRlHeaderRoot.setBackgroundColor(getResources().getColor(R.color.transparent));
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setBackground(getResources().getDrawable(R.drawable.icon_share));
        WebJSInterface wjs = new WebJSInterface(this);
        wjs.initParams(webView);
        webView.setOnScrollChangedCallback(this);
        setDrawableLeft(R.drawable.icon_return_white);
        initData();
    }

    private void initData() {
        // One ShareAction serves the whole activity. setupShareData fills it, and each platform
        // tap sets its platform and callback before sharing.
        shareAction = new ShareAction(UIHomeDetailsActvity.this);

        // The id is appended to the article URL and is later sent with the share-info request.
        id = getIntent().getExtras().getString("id");
        mMesModel = new MobileExtraserverModel();
        webView.loadUrl(ServerAddress.url("http://api.example/mes/article/articleInfo?id=" + id));

    }

    /**
     * 加载分享数据
     */
    private void setupShareData(ArticleShareInfoBean response) {
        // Fields that arrive null or empty stay as empty strings, so the share builder never
        // receives null text.
        String title = "";
        String summary = "";
        String shareUrl = "";
        String thumbUrl = "";

        if (!TextUtils.isEmpty(response.object.title)) {
            title = response.object.title;
        }
        if (!TextUtils.isEmpty(response.object.summary)) {
            summary = response.object.summary;
        }
        if (!TextUtils.isEmpty(response.object.shareUrl)) {
            shareUrl = response.object.shareUrl;
        }
        if (!TextUtils.isEmpty(response.object.thumbUrl)) {
            thumbUrl = response.object.thumbUrl;
        }

        System.out.println("tilte : " + title + " : summary : " + summary + " : shareUrl : " + shareUrl + " : thumbUrl : " + thumbUrl + " : ");

        shareAction
                .withTitle(title).withText(summary)
                .withMedia(new UMImage(UIHomeDetailsActvity.this, thumbUrl))
                .withTargetUrl(shareUrl);
    }


    /**
     * 获取文章分享信息接口
     * 返回转发地址、分享标题、分享描述
     */
    private SimpleObserver<ArticleShareInfoBean> articleShareInfoObserver = new SimpleObserver<ArticleShareInfoBean>() {
        @Override public void onError(Throwable e) {
            A.i("---------------------------- UIHomeDetailsActvity  Observer  -->  onError " + e.toString());
            Tools.closeDialog();
            Tools.showToast(UIHomeDetailsActvity.this, getResources().getString(R.string.share_form_failed));
        }

        @Override public void onNext(ArticleShareInfoBean response) {
            Tools.closeDialog();
            // A missing returnCode, or anything other than "0000" after trimming, counts as
            // failure and shows the same toast as onError.
            if (TextUtils.isEmpty(response.returnCode) || !response.returnCode.trim().equals("0000")) {

                Tools.showToast(UIHomeDetailsActvity.this, getResources().getString(R.string.share_form_failed));
            } else {

                A.i("---------------------------- UIHomeDetailsActvity  Observer   -->  onNext " + response.object.toString());
                setupShareData(response);
                // The popup opens only after setupShareData, so the platform rows are reachable
                // only once the ShareAction has been filled.
                sharePopupWindow.showAtLocation((View) findViewById(R.id.ll), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    };


    @OnClick(2131559250) @Override public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.tv_header_left_btn://返回
                Tools.dataCount(UIHomeDetailsActvity.this, event_id, "article", "返回");
                finish();
                break;

            case R.id.iv_header_right_btn:// 分享
                Tools.dataCount(UIHomeDetailsActvity.this, event_id, "article", "分享");
                Tools.showDialog(this);
                // The dialog opened here is closed in both onNext and onError of
                // articleShareInfoObserver.
                mMesModel.getArticleShareInfo(id, articleShareInfoObserver);
                break;

            case R.id.weixin_ll:
                Tools.dataCount(UIHomeDetailsActvity.this, event_id, "article_share", "微信");
                share_media = SHARE_MEDIA.WEIXIN;
                // Every platform case takes the same steps: log the tap, pick the platform, share
                // with umShareListener, then dismiss the popup.
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;

            case R.id.weixin_circle_ll:
                Tools.dataCount(UIHomeDetailsActvity.this, event_id, "article_share", "微信朋友圈");
                share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;

            case R.id.qq_ll:
                Tools.dataCount(UIHomeDetailsActvity.this, event_id, "article_share", "QQ");
                share_media = SHARE_MEDIA.QQ;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;

            case R.id.sina_ll:
                Tools.dataCount(UIHomeDetailsActvity.this, event_id, "article_share", "新浪微博");
                share_media = SHARE_MEDIA.SINA;
                shareAction.setPlatform(share_media).setCallback(umShareListener).share();
                sharePopupWindow.dismiss();
                break;

            default:
                break;
        }
    }

    // 发送成功失败处理结果
    private UMShareListener umShareListener = new UMShareListener() {
        @Override public void onResult(SHARE_MEDIA platform) {

        }

        @Override public void onError(SHARE_MEDIA platform, Throwable t) {

        }

        @Override public void onCancel(SHARE_MEDIA platform) {

        }
    };

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Platform apps report back through onActivityResult, so the result is passed on to
        // UMShareAPI after the default handling.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onScroll(int scrollX, int scrollY) {
        // Both sides are compared in dp, since getDimension returns pixels and dividing by density
        // converts them. With density 2 and the dimen at 290 px, the threshold is 145 dp; a
        // scrollY of 300 px gives 150 dp, so the header turns white.
        float dimension = getResources().getDimension(R.dimen.d145) / mDensity;
        float dip = (scrollY / mDensity);
        A.e(dip + "<-----" + dimension);
        if (dip > dimension) {
            shareBtn.setBackground(getResources().getDrawable(R.drawable.icon_share_gray));
            mRlHeaderRoot.setBackgroundColor(getResources().getColor(R.color.white));
            setDrawableLeft(R.drawable.icon_return2);
        } else if (dip < dimension + 10) {
            shareBtn.setBackground(getResources().getDrawable(R.drawable.icon_share));
            mRlHeaderRoot.setBackgroundColor(getResources().getColor(R.color.transparent));
            setDrawableLeft(R.drawable.icon_return_white);
        }
    }

    private void setDrawableLeft(@DrawableRes int drawRes) {
        mTvLeft.setCompoundDrawablesWithIntrinsicBounds(drawRes, 0, 0, 0);
    }

    @Override protected void onResume() {
        super.onResume();
        // onPageStart/onPageEnd and onResume/onPause are paired across onResume and onPause, using
        // the same local class name.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }

    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
