/*
 * Wires UIUserInfoActivity's @BindView fields and its @OnClick handler. The constructor finds each
 * view in source through the Finder, casts it into the matching target field, and gives the back
 * button, avatar and card row a click listener that forwards to target.onClick. unbind reverses
 * this by nulling the target fields and detaching the three listeners.
 */
package com.bramelin.mobile.ui.uimine;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity_ViewBinding;

public class UIUserInfoActivity_ViewBinding<T extends UIUserInfoActivity> extends BaseActivity_ViewBinding<T> {
  /**
   * The three clickable views are kept so unbind can still remove their listeners after the target
   * fields are cleared.
   */
  private View view2131559849;

  private View view2131559852;

  private View view2131559256;

  public UIUserInfoActivity_ViewBinding(T target, Finder finder, Object source) {
    super(target, finder, source);

    View view;
    target.mHeaderTitle = finder.findRequiredViewAsType(source, R.id.tv_header_title, "field 'mHeaderTitle'", TextView.class);
    // Looked up untyped first because the same view is both stored in a field and given a
    // listener; findRequiredView fails if the id is missing from the layout.
    view = finder.findRequiredView(source, R.id.iv_header_left_btn, "field 'mHeaderLeftBtn' and method 'onClick'");
    target.mHeaderLeftBtn = finder.castView(view, R.id.iv_header_left_btn, "field 'mHeaderLeftBtn'", ImageView.class);
    view2131559256 = view;
    // Butter Knife's debouncing listener filters rapid repeat clicks before passing the view to
    // target.onClick, whose switch picks the action by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.sv_user_image, "field 'mUserImage' and method 'onClick'");
    target.mUserImage = finder.castView(view, R.id.sv_user_image, "field 'mUserImage'", SimpleDraweeView.class);
    view2131559849 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mUserName = finder.findRequiredViewAsType(source, R.id.tv_user_name, "field 'mUserName'", TextView.class);
    target.mUserPhone = finder.findRequiredViewAsType(source, R.id.tv_user_phone, "field 'mUserPhone'", TextView.class);
    target.mUserId = finder.findRequiredViewAsType(source, R.id.tv_user_id, "field 'mUserId'", TextView.class);
    view = finder.findRequiredView(source, R.id.rl_user_card, "field 'mRlUserCard' and method 'onClick'");
    target.mRlUserCard = finder.castView(view, R.id.rl_user_card, "field 'mRlUserCard'", RelativeLayout.class);
    view2131559852 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mTvUserCard = finder.findRequiredViewAsType(source, R.id.tv_user_card, "field 'mTvUserCard'", TextView.class);
  }

  @Override
  public void unbind() {
    // Copied to a local before super.unbind() runs, so the clearing below works through this
    // reference whatever the base class does with this.target.
    T target = this.target;

    super.unbind();

    target.mHeaderTitle = null;
    target.mHeaderLeftBtn = null;
    target.mUserImage = null;
    target.mUserName = null;
    target.mUserPhone = null;
    target.mUserId = null;
    target.mRlUserCard = null;
    target.mTvUserCard = null;

    // Removing the listeners drops their reference back to the activity held by each view.
    view2131559256.setOnClickListener(null);
    view2131559256 = null;
    view2131559849.setOnClickListener(null);
    view2131559849 = null;
    view2131559852.setOnClickListener(null);
    view2131559852 = null;

  }
}
