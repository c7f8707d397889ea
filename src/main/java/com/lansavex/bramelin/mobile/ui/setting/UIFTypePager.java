/*
 * Fragment that shows one rights entry as a name line and a content line. The entry arrives as a
 * serialized MyRights under the "entity" argument. Both texts use colour _333333 when the entry's
 * edition status is "ALREADY_OPEN", and _999999 for any other status, including null.
 */
package com.lansavex.bramelin.mobile.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.okhttp.responseBean.MyRightsBean;

public class UIFTypePager extends Fragment {
  private Context mContext;
  private MyRightsBean.MyRights mEntity;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Arguments must be set with an "entity" value before the fragment is shown; the equals call
    // on the constant below accepts a null status but not a missing entity.
    mEntity = (MyRightsBean.MyRights) getArguments().getSerializable("entity");
    mContext = getActivity();
    View view = View.inflate(mContext, R.layout.me_fragment_type_pager, null);
    TextView tvName = (TextView) view.findViewById(R.id.tv_type_name);
    TextView tvContent = (TextView) view.findViewById(R.id.tv_type_content);
    if ("ALREADY_OPEN".equals(mEntity.getEditionStatus())) {
      tvName.setTextColor(mContext.getResources().getColor(R.color._333333));
      tvContent.setTextColor(mContext.getResources().getColor(R.color._333333));
    } else {
      tvName.setTextColor(mContext.getResources().getColor(R.color._999999));
      tvContent.setTextColor(mContext.getResources().getColor(R.color._999999));
    }

    tvName.setText(mEntity.getLabel());
    tvContent.setText(mEntity.getContent());
    return view;
  }
}
