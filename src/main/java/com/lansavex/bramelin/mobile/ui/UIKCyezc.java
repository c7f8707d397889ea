/*
 * Shows a screen with a fixed title, a visible state line and two tappable areas: the header back
 * control closes the activity, and the kc_yezc_lin area opens the phone dialer on a fixed
 * customer-service number. initViews looks up and wires the views once from onCreate, and onClick
 * dispatches on the clicked view's id.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelin.mobile.R;

import java.util.HashMap;
import java.util.Map;

public class UIKCyezc extends Activity implements View.OnClickListener
{

	Map<String, String> extraHeaders = new HashMap<String, String>();
	private WebView webView;
	private TextView main_head_title;
	private TextView consume_state;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_kc_yezc);
		this.initViews();
	}

	private void initViews()
	{
		main_head_title = (TextView) this.findViewById(R.id.main_head_title);
		consume_state = (TextView) this.findViewById(R.id.consume_state);
		consume_state.setVisibility(View.VISIBLE);
		consume_state.setText(getString(R.string.title_yezc_state));
		consume_state.setTextColor(getResources().getColor(R.color.black));
		main_head_title.setText("余额转出");
		this.findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		this.findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.kc_yezc_lin).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{

		switch (v.getId())
		{
			case R.id.main_head_back:
				this.finish();
				break;


			case R.id.kc_yezc_lin:
				// 客服电话
				Uri uri = Uri.parse("tel:4000000000");
				// ACTION_DIAL only fills in the dialer with the number and the user still places
				// the call, so no call permission is required.
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
				break;

			default:
				break;
		}

	}

}
