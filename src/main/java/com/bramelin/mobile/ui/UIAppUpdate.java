/*
 * Shows an update prompt, downloads a new APK and installs it. onCreate reads isForce, URL and
 * appMD5 from the launching intent and shows either a forced or an optional prompt. The update
 * button switches to the progress layout and starts a background thread that writes the APK to
 * AppConfig.SAVEFILENAME. That thread reports progress through mHandler, and the install button is
 * enabled only at 100%. Before installing, the install button checks in turn that the file exists,
 * that its package name matches this app and that its MD5 equals appMD5.
 * AppContext.isCheckingUpdate is true from onCreate until onStop.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UIAppUpdate extends Activity implements View.OnClickListener {
	/* APK下载。*/
	private static final int DOWN_UPDATE = 1;
	/* 强制更新标志。*/
	private boolean isForce = false;
	/* 判断是否显示下载布局。*/
	private boolean isDnldLayout = false;
	/* 停止下载标识。*/
	private boolean interceptFlag = false;
	
	private LinearLayout choseLayout, dnldLayout;
	
	/* 下载百分比。*/
	private TextView percentage;

	/* APK大小。*/
	private TextView fileSize;

	private ProgressBar progressbar;

	private TextView updateTips;

	/**
	 * Parsed on the download thread from at most the first three characters of
	 * Build.VERSION.RELEASE, for example "8.1.0" gives "8.1" and 8.1, and "10" gives 10.0.
	 */
	private double version;

	/* 更新与安装的按钮。*/
	private Button updateBtn, installBtn;

	/* 取消与跳过的按钮。  */
	private Button cancelBtn, nextOrExitBtn; 

	/* 用户是否触摸屏幕。*/
	private boolean userTouched;
	/**
	 * In download, the expression new URL(URL) uses java.net.URL as the type and this String field
	 * as its argument.
	 */
	private String URL;
	/**
	 * Expected digest of the downloaded APK, compared with TextUtils.equals against
	 * Tools.getFileMD5.
	 */
	private String appMD5;
	
	/**
	 * Created on the main thread, so progress sent from the download thread reaches the views
	 * safely. arg1 holds the percent and obj holds the "done/total" MB text.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				progressbar.setProgress(msg.arg1);
				String s = "0M/0M";
				if (msg.obj == null) {
					s = "0M/0M";
				} else {
					s = (String) msg.obj;
				}
				fileSize.setText(s);
				percentage.setText(msg.arg1 + "%");
				// A value of 100 comes either when count reaches a known length or when the stream
				// ends with an unknown length.
				if (msg.arg1 == 100) {
					installBtn.setEnabled(true);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/* 检测源文件是否存在 */
	public boolean checkFile(String aPath) {
		File aFile = new File(aPath);
		if (aFile != null && aFile.exists()) {
			return true;
		} else {
			Tools.showNotify(UIAppUpdate.this, "安装包已被恶意软件删除");
			return false;
		}
	}
	/* 检测下载文件的包名 */
	public boolean checkPagakgeName(String srcNewFile) {
		// getPackageArchiveInfo returns null when the file cannot be read as a package, and that
		// counts as a mismatch.
		PackageInfo dnldPackageInfo = getPackageManager().getPackageArchiveInfo(srcNewFile, PackageManager.GET_ACTIVITIES);
		if (dnldPackageInfo != null) {
			LefuLogger.info("down load package name" + dnldPackageInfo.packageName);
			LefuLogger.info("local package name" + getPackageName());
			return TextUtils.equals(getPackageName(), dnldPackageInfo.packageName);
		} else {
			return false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_update);
		AppContext.isCheckingUpdate = true;
		
		initViews();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The launching intent must carry extras, and getBoolean gives false when "isForce" is
		// missing.
		isForce = extras.getBoolean("isForce");
		URL = extras.getString("URL");
		appMD5 = extras.getString("appMD5");
		
		/* 用户是否触摸该屏幕。*/
		if(isForce) {
			// userTouched starts as true only for forced updates; any touch or the back key also
			// sets it.
			userTouched = true;
		}else {
			userTouched = false;
		}
		
		/* 判断是否需要强制更新，true表示强制更新，否则使用选填更新。*/
		if(isForce) {
			forceUpdate();
		}else {
			optionalUpdate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch that no child view handled.
		userTouched = true;
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private void initViews() {
		/* 漂浮界面的两种状态。  */
		choseLayout = (LinearLayout) findViewById(R.id.layout_choice_01);
		dnldLayout = (LinearLayout) findViewById(R.id.layout_dnld_01);
		
		updateTips = (TextView) findViewById(R.id.updateTips);
		nextOrExitBtn = (Button) findViewById(R.id.nextOrExit_btn);
		updateBtn = (Button) findViewById(R.id.update_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn_98);
		installBtn = (Button) findViewById(R.id.install_btn_75);
		
		nextOrExitBtn.setOnClickListener(this);
		updateBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		installBtn.setOnClickListener(this);
		
		progressbar = (ProgressBar) findViewById(R.id.apk_dlnd_progress);
		fileSize = (TextView) findViewById(R.id.file_size);
		percentage = (TextView) findViewById(R.id.percentage);
	}

	/* 一. 强制更新 */
	private void forceUpdate() {
		LefuLogger.info("强制更新。。。。。。。");

		/* 按钮变成退出。  */
		nextOrExitBtn.setText(R.string.app_update_btn_exit);

		/* 文字变成强制更新。 */
		updateTips.setText(R.string.app_update_force);
		updateTips.setTextColor(Color.RED);
	}

	/* 二. 可选更新 */
	private void optionalUpdate() {
		nextOrExitBtn.setText(R.string.app_update_btn_next);
		updateTips.setText(R.string.app_update_optional);
		updateTips.setTextColor(Color.BLACK);
	}

	private void changeLayoutToDnldBtn() {
		// Tells the back key that a download may be running, so it stops the download and deletes
		// the partial file.
		isDnldLayout = true;
		updateTips.setVisibility(View.GONE);
		
		findViewById(R.id.layout_progress).setVisibility(View.VISIBLE);

		/* 隐藏两个按钮的布局。 */
		choseLayout.setVisibility(View.GONE);

		/* 漂浮界面中显示一个按钮。 */
		dnldLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			userTouched = true;
			// All activities are exited before the file is deleted and nextOrExit runs.
			AppManager.getInstance().exit();
			
			if (isDnldLayout) {
				deleteFile();
			}
			nextOrExit();
			
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/* 点击了更新按钮。	 */
		case R.id.update_btn:
			AppContext.setFirstStart(UIAppUpdate.this, false);
			changeLayoutToDnldBtn();
			download();
			break;
			
		/* 点击了跳过按钮。   */
		case R.id.nextOrExit_btn:
			nextOrExit();
			break;
			
		/* 点击了取消按钮。 */
		case R.id.cancel_btn_98:
			deleteFile();
			nextOrExit();
			break;
			
		/* 点击了安装按钮。*/
		case R.id.install_btn_75:
			// If the file is missing, the install is refused. If the package name does not match,
			// or the MD5 does not match, the file is deleted. In all three failure cases the
			// install button is disabled and the screen finishes.
			if (!checkFile(AppConfig.SAVEFILENAME)) {				
				Tools.showNotify(UIAppUpdate.this, "升级包被恶意软件删除，请重新升级下载安装");
				installBtn.setEnabled(false);
				finish();
			} else {
				if (!checkPagakgeName(AppConfig.SAVEFILENAME)) {				
					Tools.showNotify(UIAppUpdate.this, "升级包被恶意软件篡改，请重新升级下载安装");
					File fileError = new File(AppConfig.SAVEFILENAME);
					fileError.delete();
					installBtn.setEnabled(false);
					finish();
				}else{
					boolean md5Checked = false;
					try {
						File apk = new File(AppConfig.SAVEFILENAME);
						String fileMD5 = Tools.getFileMD5(apk);
						
						LefuLogger.info("down load apk sig"+fileMD5);
						if(!TextUtils.equals(fileMD5, appMD5)){
							Tools.showNotify(UIAppUpdate.this, "升级包被恶意软件篡改，请重新升级下载安装");
							File fileError = new File(AppConfig.SAVEFILENAME);
							fileError.delete();
							installBtn.setEnabled(false);
							finish();
							// Leaves the switch, so the md5Checked branch below never runs after a
							// mismatch.
							break;
						}
						md5Checked = true;
					} catch (Exception e) {
						LefuLogger.error("signatures check exception");
					}
					if (md5Checked) {
						installApk();
					} else {
						Tools.showNotify(UIAppUpdate.this, "升级包被恶意软件篡改，请重新升级下载安装");
						File fileError = new File(AppConfig.SAVEFILENAME);
						fileError.delete();
						installBtn.setEnabled(false);
						finish();
					}
				}
				
				
			}
			break;
		default:
			break;
		}
	}

	/* 判断强制或选填 */
	private void nextOrExit() {
		
		if (isForce) {
			/* 退出应用。 */
			AppManager.getInstance().exit();
		} else {
			// Result code 2 tells the caller that the optional update was skipped or cancelled.
			setResult(2);
			finish();
		}
	}

	/*  
	 * 下载相关代码
	 * 返回下载文件大小，与百分比给主页面，把APK下载到SD卡
	 */
	private void download() {
		new Thread() {
			public void run() {
					FileOutputStream out = null;
					InputStream is = null;
					HttpURLConnection conn;
					URL url;
					// The whole download folder is wiped before each download; createFile creates
					// it again.
					File file = new File(AppConfig.SAVEPATH);
					if (file.exists()) {
						Tools.deleteDir(file);
					}
					try {
						url = new URL(URL);
						conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						// getContentLength returns -1 when the server sends no size.
						final int length = conn.getContentLength(); // 获取文件大小
						
						LefuLogger.info("apk size:" + length);
						/* 转MB */
						String tLength = String.format("%.2f", (double) length / 1048576);
						is = conn.getInputStream();
						/* 获得android版本号*/
						version = Double.parseDouble(android.os.Build.VERSION.RELEASE.substring(0, Math.min(3, android.os.Build.VERSION.RELEASE.length())));
						out = new FileOutputStream(createFile());
						byte[] buf = new byte[1024];
						int numread = 0;
						int count = 0;
						// deleteFile sets interceptFlag from the main thread, and the loop stops
						// before its next read.
						while (interceptFlag == false) {
								numread = is.read(buf);
								/* 读到结尾：未告知大小时即已下载完毕 */
								if (numread < 0) {
									// With an unknown size, progress stayed at 0 until now; the
									// final message shows the byte count as both done and total,
									// at 100%.
									if (length < 0) {
										String pLength = String.format("%.2f", (double) count / 1048576);
										sendMsg(mHandler, DOWN_UPDATE, pLength + "M/" + pLength + "M", 100);
									}
									break;
								}
								count += numread;
								/* 当前进度：未告知大小时为0，读到结尾时为100 */
								int progress = length > 0 ? (int) (count * 100L / length) : 0;
								/* 转MB */
								String pLength = String.format("%.2f", (double) count / 1048576);
								out.write(buf, 0, numread);
								sendMsg(mHandler, DOWN_UPDATE, pLength + "M/" + tLength + "M", progress);
								// Once a known length is reached, the loop stops without another
								// read and reports 100.
								if (count == length) {
									sendMsg(mHandler, DOWN_UPDATE, tLength + "M/" + tLength + "M", 100);
									break;
								}
						}
						out.flush();
						is.close();
						out.close();
					} catch (Exception e) {
						// On any failure the streams are closed quietly, no message is sent, and
						// the progress bar stays where it was.
						try {
							if (is != null) {
								is.close();
							}
							if (out != null) {
								out.close();
							}
						} catch (IOException ie) {
						}
					}
			};
		}.start();
	}

	/*
	 * 安装下载好的APK
	 */
	private void installApk() {
			
		// The user is logged out before the installer opens.
		AppContext.logout(this);
		File apkfiles = new File(AppConfig.SAVEFILENAME);
		if (apkfiles.exists()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The installer starts in its own task, since every activity of this app is closed
			// right after.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + apkfiles.toString()), "application/vnd.android.package-archive");
			startActivity(i);
			AppManager.getInstance().exit();
		}
	}

	/*
	 * 停止下载，删除文件
	 */
	private void deleteFile() {
		// Setting the flag before deleting stops the download loop at its next check.
		interceptFlag = true;
		File file = new File(AppConfig.SAVEFILENAME);
		if (file.exists()) {
			file.delete();
		}
	}

	/* 创建文件并返回文件 */
	private File createFile() {
		File file = new File(AppConfig.SAVEPATH);
		if (!file.exists()) {
			file.mkdirs(); 
		}
		// The returned path is opened by FileOutputStream in download, which creates or truncates
		// the file.
		return new File(AppConfig.SAVEFILENAME); // 文件名
	}

	/* 发送消息到主Handler更新进度 */
	private void sendMsg(Handler handler, int what, Object obj, int arg1) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		msg.arg1 = arg1;
		handler.sendMessage(msg);
	}

	@Override
	protected void onStop() {
		// Pairs with the true value set in onCreate.
		AppContext.isCheckingUpdate = false;
		super.onStop();
	}
}
