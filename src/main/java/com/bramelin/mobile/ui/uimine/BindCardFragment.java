package com.bramelin.mobile.ui.uimine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.okhttp.responseBean.MySettleCardBean;

/**
 * 结算卡页面中的一张卡：显示开户支行和开户名。参数 "cardbean" 为该卡，"num" 为页序号。
 */
public class BindCardFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MySettleCardBean card = (MySettleCardBean) getArguments().getSerializable("cardbean");
		View view = inflater.inflate(R.layout.fragment_bind_card, container, false);
		((TextView) view.findViewById(R.id.tv_card_bank)).setText(card.getBranchBank());
		((TextView) view.findViewById(R.id.tv_card_holder)).setText(card.getAccountName());
		return view;
	}
}
