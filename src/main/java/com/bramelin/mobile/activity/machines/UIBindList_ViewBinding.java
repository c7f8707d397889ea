/*
 * Wires UIBindList's annotated views and its click handler, and undoes that wiring on unbind. The
 * constructor first lets the base binding wire inherited views. It then looks up each required
 * view by id and casts it, failing if any is missing. The agent phone view is kept in a field so
 * that unbind can detach its listener after clearing the target's fields.
 */
package com.bramelin.mobile.activity.machines;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity_ViewBinding;

public class UIBindList_ViewBinding<T extends UIBindList> extends BaseActivity_ViewBinding<T> {
  private View agentPhoneView;

  public UIBindList_ViewBinding(T target, Finder finder, Object source) {
    super(target, finder, source);

    View view;
    view = finder.findRequiredView(source, R.id.tv_agent_phone, "field 'mTvPhone' and method 'onClick'");
    target.mTvPhone = finder.castView(view, R.id.tv_agent_phone, "field 'mTvPhone'", TextView.class);
    agentPhoneView = view;
    // Taps on the agent phone reach the activity's onClick through a debouncing listener, which
    // drops rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mTvNoticeInfo = finder.findRequiredViewAsType(source, R.id.tv_notice_info, "field 'mTvNoticeInfo'", TextView.class);
    target.mRcListView = finder.findRequiredViewAsType(source, R.id.rv_list_view, "field 'mRcListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;

    super.unbind();

    target.mTvPhone = null;
    target.mTvNoticeInfo = null;
    target.mRcListView = null;

    // Removing the listener drops its reference to the target, so the view no longer holds the
    // activity.
    agentPhoneView.setOnClickListener(null);
    agentPhoneView = null;
  }
}
