/*
 * Shows the app version and runs an update check on demand. checkUpdate sends the installed
 * version, the page version and a fresh random key from a worker thread, and isCheckUpdate keeps a
 * second check from starting meanwhile. Results return to a main-thread handler as message codes.
 * On success, processUpdateResult checks the reply's key against a value derived from the sent
 * key, then opens UIAppUpdate or reports that no update is needed, depending on the update type.
 * Failures appear as notices or toasts, and one server error code logs the user out and exits.
 */
package com.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.okhttp.responseBean.AppUpdate;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UIAboutUs extends Activity implements View.OnClickListener {

	private RelativeLayout safe_about_check,safe_center_changepwd;
	private ImageView main_head_back;
	private TextView main_head_title,safe_about_tittl2;
	/**
	 * Message codes read by handler; the worker posts TIME_OUT only when it catches a
	 * TimeOutException.
	 */
	private static final int GET_INFO_FAILED = 0X01;
	private static final int CHECK_UPDATE_SUCC = 0X5001;
	private static final int CHECK_UPDATE_FAIL = 0X5002;
	
	private static final int TIME_OUT = -200;
	
	/**
	 * Key sent with the latest request; processUpdateResult validates the reply against it, so it
	 * must not change while that request is pending.
	 */
	private String uuKey;
	
	/**
	 * Set when a request starts and cleared on every exit path of the worker thread, so repeat
	 * taps get a wait notice instead of a second request.
	 */
	private boolean isCheckUpdate = false;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Every message closes the dialog first, whatever its code.
			Tools.closeDialog();
			switch (msg.what) {
			case CHECK_UPDATE_SUCC:
				A.i("更新检测成功 ！！");
				AppUpdate appUpdate = (AppUpdate) msg.obj;
				A.i("appUpdate----->"+appUpdate);
				processUpdateResult(appUpdate);
				break;
			case CHECK_UPDATE_FAIL:
				Tools.showNotify(UIAboutUs.this, "检查更新出错");
				break;
			case GET_INFO_FAILED:
				Tools.showToast(UIAboutUs.this,getString(R.string.error_final_server));
				break;
			case A.HANDLE_ERR:
				WSError err = (WSError)msg.obj;
				// Code 790 toasts the mapped message, logs out, opens the login screen and exits
				// through AppManager. Code 784 goes to the shared error routine. Other codes use
				// the common display, falling back to a toast.
				if(err.getErrCode() == 790){
					Tools.showToast(UIAboutUs.this, AppContext.msgCodeMap.getByCode(err.getMessage(), CodeType.LT));
					AppContext.logout(UIAboutUs.this);
					startActivity(new Intent(UIAboutUs.this, UILogin.class));//跳转到登录页
                    AppManager.getInstance().exit();
				} else if (err.getErrCode() == 784) {
					UIHelper.commErrProcess(UIAboutUs.this, err);
				} else {
					if (!Tools.showCommonErr(UIAboutUs.this, err)) {
						Tools.showToast(UIAboutUs.this, err.getMessage());
					}
				}
				break;
			case TIME_OUT:
				Tools.showToast(UIAboutUs.this,
						getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uiaboutus);
		initView();
	}

	private void initView() {
		safe_about_check = (RelativeLayout)findViewById(R.id.safe_about_check);
		safe_center_changepwd = (RelativeLayout)findViewById(R.id.safe_center_changepwd);
		safe_about_tittl2 = (TextView)findViewById(R.id.safe_about_tittl2);
		
		main_head_title = (TextView)findViewById(R.id.main_head_title);
		main_head_back = (ImageView)findViewById(R.id.main_head_back);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_title.setText("我的");
		
		// The label shows AppContext.versionName, while the update check reads the version from
		// PackageManager.
		safe_about_tittl2.setText("V "+ AppContext.versionName);
		
		safe_about_check.setOnClickListener(this);
		safe_center_changepwd.setOnClickListener(this);
		main_head_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.safe_about_check:
			checkUpdate();
			break;
		case R.id.main_head_back:
			finish();
			break;
		}
	}
	/**应用更新入口，成功则进入更新服务否则以Toast显示异常信息
	 * 
	 */
	public void checkUpdate() {
		// With no network no request is made and isCheckUpdate is left as it was.
		if(!Tools.isNetAvail(UIAboutUs.this)){
			Tools.showNotify(UIAboutUs.this, "请检查网络连接");
		}else {
			if(isCheckUpdate){
				Tools.showNotify(UIAboutUs.this, "正在请求，请稍等");
			}else {
				isCheckUpdate = true;
			
			
			final String appVer = loadAppVersion();//获取当前软件版本
			final String pageVer = AppContext.getPageVersion();
			A.e("url--https://v.payserver.example/mes/res/update"+"--osType--ANDROID--resName--LEFUTONG--appVer--"+appVer+"--pageVer--"+pageVer);
			// Both versions must be non-empty. loadAppVersion returns "NULL" rather than an empty
			// string when the lookup fails, so that failure alone does not stop the request.
			if(!TextUtils.isEmpty(appVer) && !TextUtils.isEmpty(pageVer)){
				//生成一个交易的随机的唯一标识，作为本次调用的唯一流水，并保存
				UUID uuid = java.util.UUID.randomUUID();
				// A new key for each request; its reply is accepted only when the reply's key
				// matches the value derived from this one.
				uuKey = uuid.toString();
				A.i("uuid------>"+uuKey);
				
				 new Thread(new Runnable() {	
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("osType", "ANDROID");
							params.put("resName", "LEFUTONG");
							params.put("appVer", appVer);
							params.put("pageVer", pageVer);
							params.put("key", uuKey);
							String rev = Caller.doPost1(params,AppContext.getLoginKey(), "https://v.payserver.example/mes/res/update");
							
							// An empty body is reported as a failed check.
							if(!TextUtils.isEmpty(rev)){
								AppUpdate response = LefuTMsgParser.parseAppUpdateRev(rev);
								// A reply that parses to null ends the check with the flag cleared
								// and no message posted to the handler.
								if(response == null)
								{
									isCheckUpdate = false;
									return;
								}
								A.e("检测更新——————————————————response-----"+response.toString());
								// A reply is used only when errCode and errMsg are both empty;
								// success must then read "true" after trimming, or the check is
								// reported as failed.
								if(TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg))
								{
									if(!TextUtils.isEmpty(response.success) && response.success.trim().equals("true"))
									{
										UIHelper.sendMsgToHandler(handler,CHECK_UPDATE_SUCC, response);
									}else {
										UIHelper.sendMsgToHandler(handler,CHECK_UPDATE_FAIL);
									}
								}else{
									String errText = "系统异常!";
									if(!TextUtils.isEmpty(response.errMsg))
									{
										errText = response.errMsg;
									}
									// Toast只能在主线程中显示
									final String toastText = errText;
									// Server errors bypass the handler and show errMsg directly,
									// or the default text when errMsg is empty.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(UIAboutUs.this, toastText, Toast.LENGTH_LONG).show();
										}
									});
								}
								
								
							} else{
								UIHelper.sendMsgToHandler(handler,CHECK_UPDATE_FAIL);
							}
							
							isCheckUpdate = false;
							
						} catch (WSError e) {
							isCheckUpdate = false;
							UIHelper.sendMsgToHandler(handler,A.HANDLE_ERR, e);
						} catch (Exception e) {
							isCheckUpdate = false;
							// Timeouts get their own message; every other exception is reported as
							// a failed check.
							if(e instanceof TimeOutException)
							{
								handler.sendEmptyMessage(TIME_OUT);
							}else {
								UIHelper.sendMsgToHandler(handler,CHECK_UPDATE_FAIL);
							}
							
						}
					}
				}).start();
			}else {
				Tools.showNotify(UIAboutUs.this, "获取数据失败");
			}
			
			}
		}
	}
	/**
	 * Reads the installed package's versionName; if the lookup throws, it logs the error and
	 * returns the literal "NULL".
	 */
	private String loadAppVersion() {
		PackageManager manager;
		PackageInfo info = null;
		String version = "NULL";
		try {
			manager = this.getPackageManager();
			info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			A.e("AppServiceUpdate-5", e);
		}
		return version;
	}
	
	/**
	 * 应用更新返回结果
	 * @param appUpdate
	 */
	private void processUpdateResult(AppUpdate appUpdate)
	{
		Tools.closeDialog();
		if(appUpdate != null && !TextUtils.isEmpty(this.uuKey)){
			// The stored key is converted by ISO8583Utile, and the reply's key must equal the
			// result exactly. A null reply, an empty key or a mismatch all produce the same
			// data-error notice.
			byte[] xorByte = ISO8583Utile.hexStringToByte(this.uuKey);
			
			String xorString = ISO8583Utile.getXorString(xorByte);
			A.i("xorString------>"+xorString);
			if(!TextUtils.isEmpty(appUpdate.key) && TextUtils.equals(xorString, appUpdate.key)){
				// F resets the stored update time to 0 and opens UIAppUpdate as forced. O opens it
				// as optional. N shows a no-update toast. Any other type does nothing.
				if("F".equals(appUpdate.appUpdateType)){//F强制更新 O可选 N不需要更新
					AppContext.setAppUpdateTime(UIAboutUs.this, 0l);
					Intent intent = new Intent();
					intent.putExtra("URL", appUpdate.appUpdateURL);
					intent.putExtra("isForce", true);
					intent.putExtra("appMD5", appUpdate.appMD5);
					// Both launches set NEW_TASK and pass the extras URL, isForce and appMD5 to
					// UIAppUpdate.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(UIAboutUs.this, UIAppUpdate.class);
					startActivity(intent);
				}else if("O".equals(appUpdate.appUpdateType)){
					Intent intent = new Intent();
					intent.putExtra("URL", appUpdate.appUpdateURL);
					intent.putExtra("isForce", false);
					intent.putExtra("appMD5", appUpdate.appMD5);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(UIAboutUs.this, UIAppUpdate.class);
					startActivity(intent);
				}else if("N".equals(appUpdate.appUpdateType)){//不需要更新
					Tools.showToast(this, getString(R.string.app_update_no_update));
				}
			}else{//数据发生了异常
				Tools.showNotify(UIAboutUs.this, "更新校验数据异常");
			}
		}else{//数据发生了异常
			Tools.showNotify(UIAboutUs.this, "更新校验数据异常");
		}
		
	}
	
	

}
