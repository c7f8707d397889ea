/*
 * Splash screen: it registers itself with the activity manager, clears push notifications and the
 * launcher badge, makes sure a device ID and the screen size are stored in AppContext, and 1.5
 * seconds later routes to the introduction, navigation or login screen and finishes. While it
 * waits, it creates the app's storage folders if external storage is mounted, or shows a toast if
 * it is not.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UIIntroduction;
import com.lansavex.lefu.mobile.shortcutbadger.ShortcutBadger;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.utils.GenerateDeviceUniqueID;
import com.lansavex.bramelin.mobile.utils.MeTools;

import java.io.File;

/**
 * 启动界面
 * 
 */
public class UIAppStart extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_start);
		AppManager.getInstance().putActivity(this);//Activity统一管理

		//清除所有通知和角标
        JPushInterface.clearAllNotifications(this);
        ShortcutBadger.removeCount(this);
		
		// 设备唯一码校验
		initDevUniqueID();
		// The redirect is posted, not called, so the splash layout stays on screen for 1500 ms;
		// initDevUniqueID has already run by then, so the next screen finds the ID and display
		// size stored.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				redirectTo();
			}
		}, 1500);

		// 创建缓存目录
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// SDCard不可用
			MeTools.showToast(this,getString(R.string.sdcard_tips));
		} else {
			// 创建文件夹
			String RAISE_LIMIT_PIC_FOLDER  = AppConfig.RAISE_LIMIT_PIC_FOLDER;
			String CACHE_FOLDER            = AppConfig.CACHE_FOLDER;
			String SD_APK_FILE          = AppConfig.SAVEPATH;
			String SDCARD_FOLDER        = AppConfig.SDCARD_FOLDER;
			String PIC_FOLDER=AppConfig.PIC_FOLDER;
			// Each path goes through createDirs, and mkdirs builds any missing parents, so a
			// nested folder is still created even if its parent appears later in the array.
			String[] fileArray          = {SDCARD_FOLDER,RAISE_LIMIT_PIC_FOLDER,AppConfig.CCPB_CACHE_FOLDER,CACHE_FOLDER,SD_APK_FILE,PIC_FOLDER};
			for(int i=0;i<fileArray.length;i++){
				createDirs(fileArray[i]);
			}
		}
	
	}

	/**
	 * 闪屏导航
	 */
	private void redirectTo() {
		MeA.e("UIAppStart====isLoginStatus+"+AppContext.isLoginStatus());
		// The first-start check comes before the login check, so a first launch goes to the
		// introduction even when a login is stored.
		if (AppContext.isFirstStart()) {// 第一次使用应用
			Intent introductionIntent = new Intent(UIAppStart.this,UIIntroduction.class);
			startActivity(introductionIntent);
		} else if(AppContext.isLoginStatus()){// 已登录，进入导航页
			Intent NaviIntent = new Intent(UIAppStart.this, MeUINavi.class);
			startActivity(NaviIntent);
		}else{
			Intent loginIntent = new Intent(UIAppStart.this, com.bramelin.mobile.ui.UILogin.class);
			startActivity(loginIntent);
		}
		// Finishing removes the splash from the back stack, so Back on the next screen does not
		// return here.
		finish();
	}

	/**
	 * 获取设备唯一码
	 */
	private void initDevUniqueID() {
		String devUniqueID = AppContext.getDevUniqueID();
		// 找不到就重新获取并保存到状态树
		if ("".equals(devUniqueID)) {
			try {
				GenerateDeviceUniqueID gdu = new GenerateDeviceUniqueID();
				devUniqueID = gdu.uniqueId(this);
				AppContext.setDevUniqueID(this,devUniqueID);
			} catch (Exception e) {
				MeA.e("appStart--initDevUniqueID--err==="+ e);
			}
		}
		// Zero in either dimension counts as not yet measured, and then both width and height are
		// measured and saved again.
		if (AppContext.getDisplayWidth() == 0 || AppContext.getDisplayHeight() == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			AppContext.setDisplayWidth(this,dm.widthPixels);
			AppContext.setDisplayHeight(this,dm.heightPixels);
		}
	}
	
	/**
	 * 创建文件存放路径
	 * @param fileName
	 */
	private void createDirs(String fileName){
		File file;
		file = new File(fileName);
		if (!file.exists()) {// 判断文件夹是否存在
			file.mkdirs();
		}
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}
}
