/*
 * Fragment that shows the label and content of one MyRights entity, passed in its arguments under
 * "entity".
 */
package com.bramelin.mobile.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.okhttp.responseBean.MyRightsBean;

public class UIFTypePager extends Fragment {

	private MyRightsBean.MyRights mEntity;
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The creator must set arguments holding "entity"; without them this throws before any
		// view exists.
		mEntity = (MyRightsBean.MyRights) getArguments().getSerializable("entity");
		mContext = getActivity();
		// Inflated with no parent, so the root's XML layout params are not resolved against
		// container.
		View view = View.inflate(mContext, R.layout.fragment_type_pager, null);
		TextView tvName = (TextView) view.findViewById(R.id.tv_type_name);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_type_content);
		tvName.setText(mEntity.getLabel());
		tvContent.setText(mEntity.getContent());

		return view;
	}
}
