/*
 * Connects UIMineActivity's view fields and click handling to views found through a Finder, and
 * undoes that link on unbind. The constructor first lets the base binding run. It then looks up
 * each required view by resource id and assigns it, cast to the declared widget type, to the
 * matching activity field. For ten clickable rows it also keeps a private reference and installs a
 * debouncing listener that forwards to target.onClick. unbind calls the base unbind, nulls every
 * activity field set here, and then detaches each listener and drops the private references.
 */
package com.bramelin.mobile.ui.uimine;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity_ViewBinding;

public class UIMineActivity_ViewBinding<T extends UIMineActivity> extends BaseActivity_ViewBinding<T> {
  /**
   * These ten fields hold only the views that were given a click listener, so unbind can detach
   * exactly those listeners; all ten are null after unbind.
   */
  private View exitLoginView;
  private View tradeManageView;
  private View settleInfoView;
  private View myIshuaView;
  private View modifyPasswordView;
  private View robotServiceView;
  private View feedBackView;
  private View aboutIshuaView;
  private View userInfoView;
  private View promoteLimitView;

  /**
   * source is the object the views are searched in. The required lookups throw when an id is
   * missing from source, so a layout mismatch fails at bind time. Each description string names
   * the field and method for that error.
   */
  public UIMineActivity_ViewBinding(final T target, Finder finder, Object source) {
    // The base binding runs first, so fields it owns are set before the ones below.
    super(target, finder, source);

    target.mHeaderTitle = finder.findRequiredViewAsType(source, R.id.tv_header_title, "field 'mHeaderTitle'", TextView.class);
    // A single temporary is reused for each clickable view, because one lookup must serve both the
    // field cast and the listener.
    View view;
    view = finder.findRequiredView(source, R.id.tv_exit_login, "field 'mTvExitLogin' and method 'onClick'");
    // castView checks the found view against the declared widget type, so an id placed on the
    // wrong kind of widget fails here instead of later.
    target.mTvExitLogin = finder.castView(view, R.id.tv_exit_login, "field 'mTvExitLogin'", TextView.class);
    exitLoginView = view;
    // The debouncing listener ignores clicks that arrive before its reset is posted back, so a
    // quick double tap reaches onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All ten rows route to the same target.onClick, which has to tell them apart by
        // p0.getId().
        target.onClick(p0);
      }
    });
    // Views bound without a listener need no private reference; unbind only nulls their activity
    // field.
    target.mHeaderImg = finder.findRequiredViewAsType(source, R.id.sv_header_img, "field 'mHeaderImg'", SimpleDraweeView.class);
    target.mNickName = finder.findRequiredViewAsType(source, R.id.tv_nick_name, "field 'mNickName'", TextView.class);
    target.mTvUserNumber = finder.findRequiredViewAsType(source, R.id.tv_user_number, "field 'mTvUserNumber'", TextView.class);
    target.mNickArrow = finder.findRequiredViewAsType(source, R.id.tv_nick_arrow, "field 'mNickArrow'", ImageView.class);
    target.mIvUserInfo = finder.findRequiredViewAsType(source, R.id.iv_user_info, "field 'mIvUserInfo'", ImageView.class);
    target.mCompleteInfo = finder.findRequiredViewAsType(source, R.id.ll_complete_info, "field 'mCompleteInfo'", LinearLayout.class);
    target.mUserNumber = finder.findRequiredViewAsType(source, R.id.ll_user_number, "field 'mUserNumber'", LinearLayout.class);
    view = finder.findRequiredView(source, R.id.rl_trade_manage, "field 'mTradeManage' and method 'onClick'");
    target.mTradeManage = finder.castView(view, R.id.rl_trade_manage, "field 'mTradeManage'", RelativeLayout.class);
    tradeManageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_settle_info, "field 'mSettleInfo' and method 'onClick'");
    target.mSettleInfo = finder.castView(view, R.id.rl_settle_info, "field 'mSettleInfo'", RelativeLayout.class);
    settleInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_my_ishua, "field 'mIshua' and method 'onClick'");
    target.mIshua = finder.castView(view, R.id.rl_my_ishua, "field 'mIshua'", RelativeLayout.class);
    myIshuaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // mHuoDong and mUbind are display-only, like the header fields above.
    target.mHuoDong = finder.findRequiredViewAsType(source, R.id.iv_huodong, "field 'mHuoDong'", ImageView.class);
    target.mUbind = finder.findRequiredViewAsType(source, R.id.tv_unbind, "field 'mUbind'", TextView.class);
    view = finder.findRequiredView(source, R.id.rl_modify_password, "field 'mModifyPassword' and method 'onClick'");
    target.mModifyPassword = finder.castView(view, R.id.rl_modify_password, "field 'mModifyPassword'", RelativeLayout.class);
    modifyPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_robot_service, "field 'mRobotService' and method 'onClick'");
    target.mRobotService = finder.castView(view, R.id.rl_robot_service, "field 'mRobotService'", RelativeLayout.class);
    robotServiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_feed_back, "field 'mFeedBack' and method 'onClick'");
    target.mFeedBack = finder.castView(view, R.id.rl_feed_back, "field 'mFeedBack'", RelativeLayout.class);
    feedBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_about_ishua, "field 'mAboutIshua' and method 'onClick'");
    target.mAboutIshua = finder.castView(view, R.id.rl_about_ishua, "field 'mAboutIshua'", RelativeLayout.class);
    aboutIshuaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_user_info, "field 'mUserinfo' and method 'onClick'");
    target.mUserinfo = finder.castView(view, R.id.rl_user_info, "field 'mUserinfo'", RelativeLayout.class);
    userInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rl_promote_limit, "field 'mPromoteLimit' and method 'onClick'");
    target.mPromoteLimit = finder.castView(view, R.id.rl_promote_limit, "field 'mPromoteLimit'", RelativeLayout.class);
    promoteLimitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // target is read into a local before super.unbind, so the fields below are cleared through
    // that local.
    T target = (T) this.target;

    super.unbind();

    // Nulling each field leaves the activity holding no views after unbind.
    target.mHeaderTitle = null;
    target.mTvExitLogin = null;
    target.mHeaderImg = null;
    target.mNickName = null;
    target.mTvUserNumber = null;
    target.mNickArrow = null;
    target.mIvUserInfo = null;
    target.mCompleteInfo = null;
    target.mUserNumber = null;
    target.mTradeManage = null;
    target.mSettleInfo = null;
    target.mIshua = null;
    target.mHuoDong = null;
    target.mUbind = null;
    target.mModifyPassword = null;
    target.mRobotService = null;
    target.mFeedBack = null;
    target.mAboutIshua = null;
    target.mUserinfo = null;
    target.mPromoteLimit = null;

    // Each listener is detached before its reference is dropped. Because the references are null
    // afterwards, unbind works once per binding.
    exitLoginView.setOnClickListener(null);
    exitLoginView = null;
    tradeManageView.setOnClickListener(null);
    tradeManageView = null;
    settleInfoView.setOnClickListener(null);
    settleInfoView = null;
    myIshuaView.setOnClickListener(null);
    myIshuaView = null;
    modifyPasswordView.setOnClickListener(null);
    modifyPasswordView = null;
    robotServiceView.setOnClickListener(null);
    robotServiceView = null;
    feedBackView.setOnClickListener(null);
    feedBackView = null;
    aboutIshuaView.setOnClickListener(null);
    aboutIshuaView = null;
    userInfoView.setOnClickListener(null);
    userInfoView = null;
    promoteLimitView.setOnClickListener(null);
    promoteLimitView = null;
  }
}
