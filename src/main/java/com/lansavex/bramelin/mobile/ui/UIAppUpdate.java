/*
 * Update screen: it reads isForce, URL and appMD5 from the intent extras and shows forced or
 * optional wording. Update downloads the package on a worker thread, which reports progress to
 * mHandler on the UI thread. Install checks the saved file in order (existence, package name, MD5)
 * and only then opens the system installer and exits the app. Leaving in forced mode exits the
 * whole app; in optional mode it returns result code 2. AppContext.isCheckingUpdate is set in
 * onCreate and cleared in onStop.
 */
package com.lansavex.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class UIAppUpdate extends Activity implements OnClickListener {
	private static final int DOWN_UPDATE = 1;
	private String URL;
	private double version;// 系统版本
	private boolean isForce = false;// 是否强制升级(默认为可选)
	private boolean isDnldLayout = false;// 是否显示下载进度条
	// Set by deleteFile and read on every pass of the download loop, so cancel or Back stops the
	// worker thread after its current read.
	private boolean interceptFlag = false;// 中断下载标志
	private boolean userInteracted;
	private ProgressBar progressbar;// 进度条
	private TextView percentage;// 百分比
	private TextView fileSize;// 文件大小
	private TextView updateTips;
	private Button nextOrExitBtn;
	private Button updateBtn;
	private Button cancelBtn;
	private Button installBtn;// 安装
	private LinearLayout choseLayout;// 选择按钮的布局文件
	private LinearLayout dnldLayout;// 下载按钮的布局文件
	// Expected hash of the package, compared at install time with the MD5 of the downloaded file.
	private String appMD5;

	// 消息机制 用于显示下载进度信息
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				progressbar.setProgress(msg.arg1);
				String s = msg.obj == null ? "0M/0M" : (String) msg.obj;
				fileSize.setText(s);
				percentage.setText(msg.arg1 + "%");
				if (msg.arg1 == 100) {
					installBtn.setEnabled(true);
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.me_app_update);
		AppContext.isCheckingUpdate=true;
		initViews();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		this.isForce = bundle.getBoolean("isForce");
		this.URL = bundle.getString("URL");
		this.appMD5= bundle.getString("appMD5");
		if (this.isForce) {// 强制更新
			this.userInteracted = true;
			forceUpdate();
		} else {
			this.userInteracted = false;
			optionalUpdate();
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach here; returning true marks them as
		// handled.
		this.userInteracted = true;
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private void initViews() {
		// 获取按钮布局和下载布局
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

		progressbar = (ProgressBar) findViewById(R.id.apk_dlnd_progress);// 获取进度条
		fileSize = (TextView) findViewById(R.id.file_size);
		percentage = (TextView) findViewById(R.id.percentage);

	}

	/**
	 * 设置强制更新的UI Layout ****
	 */
	private void forceUpdate() {
		MeA.i("强制更新。。。。。。。");
		nextOrExitBtn.setText(R.string.app_update_btn_exit);
		updateTips.setText(R.string.app_update_force);
		updateTips.setTextColor(Color.RED);
	}

	/**
	 * 设置可选更新的UI Layout ****
	 */
	private void optionalUpdate() {
		nextOrExitBtn.setText(R.string.app_update_btn_next);
		updateTips.setText(R.string.app_update_optional);
		updateTips.setTextColor(Color.BLACK);
	}

	/**
	 * 更改布局显示下载进度
	 */
	private void changeLayoutToDnldBtn() {
		// Records that a download may have begun, so Back also deletes the partial file.
		isDnldLayout = true;
		updateTips.setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.layout_progress)).setVisibility(View.VISIBLE);
		choseLayout.setVisibility(View.GONE);
		dnldLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 返回键控制
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back exits every managed activity through AppManager before nextOrExit runs; any other
		// key gets the default handling.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			userInteracted = true;
			AppManager.getInstance().exit();
			if(isDnldLayout)
				deleteFile();
			nextOrExit();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_btn: {
			// Choosing to update clears the first-start flag before the layout switches and the
			// download starts.
			AppContext.setFirstStart(this, false);
			changeLayoutToDnldBtn();
			download();// 下载程序
			break;
		}
		case R.id.nextOrExit_btn: {
			nextOrExit();
			break;
		}
		case R.id.cancel_btn_98: {
			deleteFile();
			nextOrExit();
			break;
		}
		case R.id.install_btn_75: {
			// Each failed check notifies, disables install and finishes the screen; the
			// package-name and MD5 failures also delete the file so the next attempt starts fresh.
			if(!checkFile(AppConfig.SAVEFILENAME)){
				//警告的提示框
				Tools.showNotify(UIAppUpdate.this,"升级包被恶意软件删除，请重新升级下载安装");
				installBtn.setEnabled(false);
				finish();
				break;
			}
			
			if(!checkPagakgeName(AppConfig.SAVEFILENAME)){
				//警告的提示框
				Tools.showNotify(UIAppUpdate.this,"升级包被恶意软件篡改，请重新升级下载安装");
				//删除安装包
				File fileError = new File(AppConfig.SAVEFILENAME);
				fileError.delete();
				installBtn.setEnabled(false);
				finish();
				break;
			}
			
			//签名检测
			try { 
				File  ff =new File(AppConfig.SAVEFILENAME);
				String fileMD5=Tools.getFileMD5(ff);
				A.i("down load apk sig"+fileMD5);
				// TextUtils.equals returns false when appMD5 is null and the file hash is not, so
				// a missing expected hash is treated as a mismatch; an exception while hashing is
				// handled the same way below.
				if(!TextUtils.equals(fileMD5, appMD5)){
					//警告的提示框
					Tools.showNotify(UIAppUpdate.this,"升级包被恶意软件篡改，请重新升级下载安装");
					//删除安装包
					File fileError = new File(AppConfig.SAVEFILENAME);
					fileError.delete();
					installBtn.setEnabled(false);
					finish();
					break;
				}
			} catch (Exception e) { 
				A.e("signatures check exception");
				//警告的提示框
				Tools.showNotify(UIAppUpdate.this,"升级包被恶意软件篡改，请重新升级下载安装");
				//删除安装包
				File fileError = new File(AppConfig.SAVEFILENAME);
				fileError.delete();
				installBtn.setEnabled(false);
				finish();
				break;
			}
			
			installApk();
			break;
		}
		
		}
	}

	public  boolean checkFile(String path){
		boolean  flag=true;
		File file =new File(path);
		if(!(file!=null && file.exists())){
			//警告的提示框
			Tools.showNotify(UIAppUpdate.this,"安装包已被恶意软件删除");
			return false;
		 }
		return  flag; 
	} 
	
	//检查下载包的包名，防止包名被篡改
	public  boolean checkPagakgeName(String srcNewFile){
		boolean flag = false;
		PackageManager pm   = getPackageManager();
		// getPackageArchiveInfo returns null when the file cannot be parsed as a package, and flag
		// then stays false.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(srcNewFile, PackageManager.GET_ACTIVITIES);
		if(packageInfo != null){
			A.i("down load package name"+packageInfo.packageName);
			A.i("local package name"+this.getPackageName());
			flag= TextUtils.equals(this.getPackageName(), packageInfo.packageName);
		}
		return flag;
	}

	/**
	 * 下次更新或者退出
	 */
	private void nextOrExit() {
		// Forced mode closes all activities; optional mode hands result code 2 back to the caller.
		if (this.isForce){
			AppManager.getInstance().exit();
		}else{
			setResult(2);
			finish();
		}
	}

	/**
	 * Methods for downLoadAPK
	 */

	private void download() {
		// 启动新线程下载软件
		new Thread() {
			@Override
			public void run() {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					// The type here is java.net.URL and the argument is the URL field holding the
					// address from the intent.
					URL url = new URL(URL);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// getContentLength gives -1 when the server sends no length, which the loop
					// below handles; for 5,242,880 bytes totalSize is "5.00".
					int length = conn.getContentLength();
					MeA.i("apk size:" + length);
					String totalSize = String.format("%.2f",(double) length / 1024 / 1024);
					is = conn.getInputStream();
					String release = Build.VERSION.RELEASE;
					// Keeps at most the first three characters of the release, e.g. "8.1.0" gives
					// 8.1 and "9" gives 9.0.
					version = Double.parseDouble(release.substring(0, Math.min(3, release.length())));
					// 定义新文件的保存路径和文件名
					fos = new FileOutputStream(createFile());
					int count = 0;
					byte buf[] = new byte[1024];
					// The loop ends on cancel, on end of stream, or when the byte count reaches
					// the announced length.
					while (!interceptFlag) {
						int numread = is.read(buf);
						// 读到结尾：未告知大小时即已下载完毕
						if (numread < 0) {
							if (length < 0) {
								String cS = String.format("%.2f",(double) count / 1024/ 1024);
								sendMsg(mHandler,DOWN_UPDATE,new StringBuilder().append(cS).append("M/").append(cS).append("M").toString(), 100);
							}
							break;
						}
						count += numread;
						// 通过progressbar显示更新的进度：未告知大小时为0，读到结尾时为100
						int progress = length > 0 ? (int) (count * 100L / length) : 0;
						String cS = String.format("%.2f",(double) count / 1024/ 1024);
						fos.write(buf, 0, numread);
						sendMsg(mHandler,DOWN_UPDATE,new StringBuilder().append(cS).append("M/").append(totalSize).append("M").toString(), progress);
						// 判断是否已经下载完毕
						if (count == length) {
							sendMsg(mHandler,DOWN_UPDATE,new StringBuilder().append(totalSize).append("M/").append(totalSize).append("M").toString(), 100);
							break;
						}
					}
					fos.flush();
					// 下载完了
					is.close();
					fos.close();
				} catch (Exception e) {
					try {
						if (is != null)
							is.close();
						if (fos != null)
							fos.close();
					} catch (IOException e1) {}
				}
			}
		}.start();
	}

	/**
	 * 安装下载的升级包并退出应用
	 */
	private void installApk() {
		// The user is logged out before the installer opens; if the file is missing, nothing else
		// happens.
		AppContext.logout(UIAppUpdate.this);
		File apkfiles = new File(com.lansavex.bramelin.mobile.AppConfig.SAVEFILENAME);
		if (apkfiles.exists()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The activity starts with a new-task flag, and AppManager then exits the app, leaving
			// the installer in front.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + apkfiles.toString()),"application/vnd.android.package-archive");
			startActivity(i);
			AppManager.getInstance().exit();
		}
	}

	/**
	 * 取消下载，删除下载的文件
	 */
	private void deleteFile() {
		// The flag is set before the delete so a running download loop stops on its next pass.
		interceptFlag = true;
		File file = new File(com.lansavex.bramelin.mobile.AppConfig.SAVEFILENAME);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 创建保存目录并返回升级包文件
	 */
	private File createFile() {
		// Only the folder is made here; the FileOutputStream in download creates or truncates the
		// file itself.
		File filepath = new File(com.lansavex.bramelin.mobile.AppConfig.SAVEPATH);
		// 判断原来是否创建过文件夹
		if (!filepath.exists()) {
			filepath.mkdirs();
		}
		// 创建相应的文件
		File myCaptureFile = new File(com.lansavex.bramelin.mobile.AppConfig.SAVEFILENAME);
		return myCaptureFile;
	}

	private void sendMsg(Handler handler, int what, Object obj, int arg) {
		// Lets the worker thread hand progress to the handler, which processes it on the UI
		// thread.
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		msg.arg1 = arg;
		handler.sendMessage(msg);
	}
	
	@Override
	protected void onStop() {
		// Clears the flag set in onCreate once the screen is no longer visible.
		AppContext.isCheckingUpdate=false;
		super.onStop();
	}
}
