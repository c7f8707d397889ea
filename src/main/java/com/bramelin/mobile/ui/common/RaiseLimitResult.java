/*
 * Shows the outcome of a limit-raise request, choosing between a success view and the default
 * auditing view from the "progress" extra. The success view also deletes the files in the
 * raise-limit picture folder, and the back button and back key both just close the page.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.R;

import java.io.File;

/**
 * 提额结果
 */
public class RaiseLimitResult extends Activity {

	public static final int SUCESS_PAGE = 200;
	public static final int AUDITING_PAGE = 201;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// A missing extra counts as auditing, which is also what RaiseLimitRequest sends.
		int progres = getIntent().getIntExtra("progress", AUDITING_PAGE);
		if(progres == SUCESS_PAGE){
			setContentView(R.layout.raise_limit_result);
			((ImageView)findViewById(R.id.raise_limit_result_img)).setImageResource(R.drawable.raise_limit_success);
			((TextView)findViewById(R.id.raise_limit_restlt_text)).setText(R.string.raise_limit_pass);
			clearPicCache();
		}else{
			//审核中
			setContentView(R.layout.raise_limit_result);
		}
		
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.raise_limit_result_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 清除图片缓存
	 */
	private void clearPicCache(){
		// Deletes only the folder's direct entries.
		File f1 = new File(AppConfig.RAISE_LIMIT_PIC_FOLDER);
		if(f1.exists()){
			File[] files = f1.listFiles();
			// listFiles returns null when the path is not a readable directory, so nothing is
			// deleted.
			if(files == null){
				return;
			}
			for(File tmp : files){
				tmp.delete();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
