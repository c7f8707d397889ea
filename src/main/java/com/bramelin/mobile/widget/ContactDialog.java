/*
 * Dialog showing the support number from AppConfig.telNumber with call and cancel buttons;
 * onCreate makes this dialog the click listener for both.
 */
package com.bramelin.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.vo.NaviPage;

public class ContactDialog extends Dialog implements View.OnClickListener{
	private Button cancelBtn;
	private Button callBtn;
	private TextView teleTextview;
	private Context context;
	
	/**
	 * context is kept because onClick needs it to start the call activity.
	 */
	public ContactDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	public ContactDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us_dialog);
		
		callBtn = (Button)findViewById(R.id.call);
		cancelBtn = (Button)findViewById(R.id.call_cancel);
		teleTextview = (TextView)findViewById(R.id.tele_number);
		
		cancelBtn.setOnClickListener(this);
		callBtn.setOnClickListener(this);
		teleTextview.setText(AppConfig.telNumber);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call:
			// ACTION_CALL dials immediately and needs the CALL_PHONE permission; the dialog stays
			// open afterwards.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ AppConfig.telNumber));
			context.startActivity(intent);
			break;
		case R.id.call_cancel:
			// Cancel resets the shared page marker to MERCHANT before dismissing.
			AppContext.whichPage = NaviPage.MERCHANT;
			dismiss();
			break;

		default:
			break;
		}
	}

}
