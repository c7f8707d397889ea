/*
 * Shows the outcome of a raise-limit application, chosen by the "progress" extra. SUCESS_PAGE sets
 * the success icon and text and empties the photo folder; any other value leaves the layout as
 * designed. Back, from the header or the key, just finishes.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;

import java.io.File;

public class RaiseLimitResult extends Activity{
	
	public static final int SUCESS_PAGE = 200, AUDITING_PAGE = 201;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra falls back to the auditing view, which is the value the request screen
		// sends.
		int whichPage = intent.getIntExtra("progress", AUDITING_PAGE);
		if(whichPage == SUCESS_PAGE){
			setContentView(R.layout.me_raise_limit_result);
			ImageView icon = (ImageView) findViewById(R.id.raise_limit_result_img);
			icon.setImageResource(R.drawable.raise_limit_success);
			TextView content = (TextView) findViewById(R.id.raise_limit_restlt_text);
			content.setText(R.string.raise_limit_pass);
			
			// 1-删图
			clearPicCache();
		}else{
			setContentView(R.layout.me_raise_limit_result);
		}
		TextView headTitle = (TextView) findViewById(R.id.main_head_title);
		headTitle.setText(R.string.raise_limit_result_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		ImageView back = (ImageView) findViewById(R.id.main_head_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Deletes each entry directly inside the photo folder and keeps the folder itself. listFiles
	 * returns null on an I/O error, and then nothing is deleted.
	 */
	private void clearPicCache() {
		File resultFile = new File(AppConfig.RAISE_LIMIT_PIC_FOLDER);
		if(resultFile.exists()){
			File[] subFiles = resultFile.listFiles();
			if(subFiles == null){
				return;
			}
			for(File each : subFiles){
				each.delete();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
