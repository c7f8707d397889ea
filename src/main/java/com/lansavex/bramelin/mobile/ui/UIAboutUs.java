/*
 * Activity that shows the installed version and, on a tap, asks the server whether a newer app
 * version exists. checkUpdate POSTs the OS type, resource name, app version and page version
 * through OkHttpUtils. A successful response goes to processUpdateResult, which opens UIAppUpdate
 * as a forced or optional update or shows a no-update toast. Failures are turned into message
 * codes for the handler, which closes the dialog and shows a toast. For an error code of 790, the
 * handler logs out, opens the login screen and exits through AppManager.
 */
package com.lansavex.bramelin.mobile.ui;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.AppUpdate;

import okhttp3.Call;

/**
 * 功能: 检测最新版本
 */
public class UIAboutUs extends Activity implements View.OnClickListener {

	private ImageView main_head_back;

	private TextView main_head_title;

	private RelativeLayout safe_about_check, safe_center_changepwd;
	private TextView safe_about_tittl2;
	/**
	 * Message codes sent from the request callback: TIME_OUT for a TimeOutException,
	 * GET_INFO_FAILED for any other failure or an unsuccessful response.
	 */
	private static final int GET_INFO_FAILED = 1; //获取最新版本失败
	private static final int TIME_OUT = -200;


    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message closes the dialog first, whatever its code.
			MeTools.closeDialog();
			switch (msg.what) {
			case GET_INFO_FAILED:
				MeTools.showToast(UIAboutUs.this, getString(R.string.error_final_server));
			    break;
			case TIME_OUT:
				MeTools.showToast(UIAboutUs.this, getString(R.string.error_operator_timeout, getString(R.string.error_net)));
			    break;
			case MeA.HANDLE_ERR:
				WSError err =(WSError)msg.obj;
				if(err.getErrCode()== 790){ //登录过期：重新登录
					MeTools.showToast(UIAboutUs.this, AppContext.mEMsgCodeMap.getByCode(err.getMessage(), CodeType.LT));
					AppContext.logout(UIAboutUs.this);
					Intent mIntent = new Intent(UIAboutUs.this,
								com.bramelin.mobile.ui.UILogin.class);
					startActivity(mIntent);
					AppManager.getInstance().exit();
				}else if(err.getErrCode()==784){
					UIHelper.commErrProcess(UIAboutUs.this, err);	
				}else if(!MeTools.showCommonErr(UIAboutUs.this, err)){
					MeTools.showToast(UIAboutUs.this, err.getMessage());
				}
				break;

			}
		};
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_uiaboutus);
		initView();
	}

	private void initView() {
		safe_about_check = (RelativeLayout) findViewById(R.id.safe_about_check);
		safe_center_changepwd = (RelativeLayout) findViewById(R.id.safe_center_changepwd);
		safe_about_tittl2 = (TextView) findViewById(R.id.safe_about_tittl2);
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		main_head_back = (ImageView) findViewById(R.id.main_head_back);
		main_head_back.setVisibility(View.VISIBLE);
		main_head_title.setText("我的");
		// The shown version comes from AppContext.versionName, not from loadAppVersion.
		safe_about_tittl2.setText("V " + AppContext.versionName);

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
			this.finish();
			break;
		default:
			break;
		}
	}


	/**
	 * @方法名:checkUpdate
	 * @描述:检测App版本更新
	 * @返回:void
	 */
	public void checkUpdate() {
		String url = "https://v.company.example/mes/res/update";
		String appVer = loadAppVersion();
		String pageVer = AppContext.getPageVersion();
		MeA.e("url--"+url+"--osType--"+ "ANDROID"+"--resName--"+ "LEFUTONG"+"--appVer--"+ appVer+"--pageVer--"+pageVer);

		// Both versions are fetched again here instead of reusing the locals, and an empty value
		// stops the request with a toast. loadAppVersion returns the non-empty text "NULL" when
		// the package lookup throws, so that case still sends a request.
		if (TextUtils.isEmpty(loadAppVersion())||TextUtils.isEmpty(AppContext.getPageVersion())){
				MeTools.showToast(UIAboutUs.this, "获取数据失败");
			return;
		}
		OkHttpUtils
				.post()
				.url(url)
				.addParams("osType", "ANDROID")
				.addParams("resName", "LEFUTONG")
				.addParams("appVer", appVer)
				.addParams("pageVer", pageVer)
				.build()
				.execute(new GenericsCallback<AppUpdate>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {

						// A timeout is told apart by its type, so the user sees the
						// network-timeout text instead of the generic server error.
						if (e instanceof TimeOutException){
							handler.sendEmptyMessage(TIME_OUT);
						}else {


							handler.sendEmptyMessage(GET_INFO_FAILED);
						}
						System.out.println(e.toString());
					}


					@Override
					public void onResponse(AppUpdate response, int id) {
						MeA.e("检测更新——————————————response-----" + response.toString());
						// Success needs both error fields empty and success equal to "true" after
						// trimming: " true " passes, while "TRUE" or an empty value goes to
						// GET_INFO_FAILED.
						if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
							if (!TextUtils.isEmpty(response.success) && response.success.trim().equals("true")) {
								processUpdateResult(response);
							} else {
								MeA.e("StateInfo,failed:");
								handler.sendEmptyMessage(GET_INFO_FAILED);
							}
						} else {
							// When the server reports an error, the toast shows errMsg, or a fixed
							// system-error text if only errCode was set; the handler is not used
							// on this path.
							String errText = null;
							if (!TextUtils.isEmpty(response.errMsg)) {
								errText = response.errMsg;
							} else {
								errText = "系统异常!";
							}
							Toast.makeText(UIAboutUs.this, errText, Toast.LENGTH_LONG).show();
						}
					}

				});


	}


	private String loadAppVersion() {
		String version = "NULL";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			MeA.e("AppServiceUpdate-5", e);
		}
		return version;
	}

	private void processUpdateResult(AppUpdate result){
		MeTools.closeDialog();
		// F means forced: the stored update time is reset to 0, and UIAppUpdate gets isForce true
		// along with the response's URL and MD5.
		if ("F".equals(result.appUpdateType)) {
			AppContext.setAppUpdateTime(UIAboutUs.this, 0L);
			Intent intent = new Intent();
			intent.putExtra("URL", result.appUpdateURL);
			intent.putExtra("isForce", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("appMD5", result.appMD5);
			intent.setClass(this, UIAppUpdate.class);
			startActivity(intent);
		}
		// O means optional: the extras are the same but isForce is false, and the update time is
		// not reset.
		if ("O".equals(result.appUpdateType)) {
			Intent intent = new Intent();
			intent.putExtra("URL", result.appUpdateURL);
			intent.putExtra("isForce", false);
			intent.putExtra("appMD5", result.appMD5);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, UIAppUpdate.class);
			startActivity(intent);
		}
		// N shows a no-update toast; any other type does nothing.
		if ("N".equals(result.appUpdateType)) {
			MeTools.showToast(UIAboutUs.this, getString(R.string.app_update_no_update));
		}
	}
}
