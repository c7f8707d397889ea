/*
 * Splash screen that, while its layout shows, clears push notifications and the launcher badge,
 * stores a device ID and screen size if none are saved yet, and creates the app's storage folders
 * when external storage is mounted. A main-thread Handler then calls redirectTo after 1500 ms,
 * which opens the introduction, a navigation screen or the login screen and finishes this
 * activity. The folder creation in onCreate therefore always runs before the redirect.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.lansavex.lefu.mobile.shortcutbadger.ShortcutBadger;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.GenerateDeviceUniqueID;
import com.bramelin.mobile.utils.Tools;
import com.lansavex.bramelin.mobile.ui.MeUINavi;

import java.io.File;

public class UIAppStart extends Activity {

	/**
	 * Filled from AppContext.getMCC() inside redirectTo and read right away to pick the navigation
	 * screen.
	 */
	private String m_Turn_mcc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		AppManager.getInstance().putActivity(this);
		
		/* 清除通知栏.*/
		JPushInterface.clearAllNotifications(this);
		
		/* 将badge的数字为0。*/
		ShortcutBadger.removeCount(UIAppStart.this);
		
		initDevUniqueID();
		
		/* 闪屏延时1.5秒显示下一个界面*/
		Handler mHandler = new Handler() ;
		// The Runnable runs on the main thread after 1500 ms, once onCreate has already returned.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				redirectTo();
			}
		}, 1500);
		
		// Without mounted storage only a toast is shown and no folders are made; the delayed
		// redirect still happens.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Tools.showToast(this, getString(R.string.sdcard_tips));
		}else{
			
			/* 创建下载封面，pic缓存等目录 */
			String[] file = { AppConfig.SDCARD_FOLDER,AppConfig.RAISE_LIMIT_PIC_FOLDER,AppConfig.CCPB_CACHE_FOLDER,AppConfig.CACHE_FOLDER,AppConfig.SAVEPATH,AppConfig.PIC_FOLDER };
			for (int i = 0; i < file.length; i++) {
				createDirs(file[i]);
			}
		}
	}

	/* 闪屏页需要跳转的页面 */
	private void redirectTo(){
		
		LefuLogger.error("UIAppStart====isLoginStatus+"+AppContext.isLoginStatus());
		
		// First start takes priority over the login state.
		if(AppContext.isFirstStart()){
			startActivity(new Intent(this,UIIntroduction.class));
		}else if (AppContext.isLoginStatus()){
			m_Turn_mcc = AppContext.getMCC();
			// For example, "999..." opens UINavi, any other non-empty value opens MeUINavi, and
			// null or "" also falls back to UINavi.
			if (m_Turn_mcc != null && !("").equals(m_Turn_mcc)) {
				if (m_Turn_mcc.startsWith("999")) {
					startActivity(new Intent(this,UINavi.class));
				}else{
					startActivity(new Intent(this, MeUINavi.class)); //商户版
				}
			}else{
				startActivity(new Intent(this,UINavi.class));
			}
		}else{
			startActivity(new Intent(this,UILogin.class));			
	    }
		// Finishing removes the splash screen, so pressing back from the next screen does not
		// return here.
		finish();
	}
	
	/** 初始化设备唯一ID，屏幕宽高 */
	private void initDevUniqueID() {
		String devUniqueID = AppContext.getDevUniqueID();
		// The ID is generated only when the stored one is empty; if generation throws, the error
		// is logged, nothing is stored, and the next launch tries again.
		if("".equals(devUniqueID)) {
			try {
				GenerateDeviceUniqueID uid = new GenerateDeviceUniqueID();
				devUniqueID = uid.uniqueId(this);
				AppContext.setDevUniqueID(UIAppStart.this, devUniqueID);
			} catch (Exception e) {
				LefuLogger.error("appStart--initDevUniqueID--err===" + e);
			}
		}
		// If either stored dimension is 0, both are measured and saved again.
		if (AppContext.getDisplayWidth() == 0 || AppContext.getDisplayHeight() == 0) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			
			AppContext.setDisplayWidth(UIAppStart.this, displayMetrics.widthPixels);
			AppContext.setDisplayHeight(UIAppStart.this, displayMetrics.heightPixels);
		}
	}
	
	/* 创建目录 */
	private void createDirs(String fileName){
		File f = new File(fileName);
		// mkdirs also creates missing parent folders, and its result is ignored.
		if (!f.exists()) {
			f.mkdirs();
		}
	}
	
	@Override
	protected void onResume() {
		// The JPush onResume and onPause calls mirror the activity lifecycle.
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}
	
}
