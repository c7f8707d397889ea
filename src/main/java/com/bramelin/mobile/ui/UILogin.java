/*
 * Android login screen that checks a mobile number, password and chosen merchant, sends a login
 * request and, on success, stores the returned keys and session data in AppContext, then opens a
 * navigation screen chosen by the stored MCC. The merchant list is fetched by phone number through
 * CustomerAppModel. Its callback fills four maps keyed by merchant number, then either takes the
 * only merchant or shows a choice dialog, which sets customer_num, bind_flag and device_types for
 * the later login. Login goes through MobilelrModel with mLoginCallback, and isSending blocks a
 * second request until that callback runs. When opened after a password reset, onCreate fills the
 * fields from Intent extras and logs in on its own.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.model.CustomerAppModel;
import com.bramelin.mobile.model.MobilelrModel;
import com.bramelin.mobile.service.DevStatcSrvc;
import com.bramelin.mobile.ui.login.UIForgotPassword;
import com.bramelin.mobile.ui.login.UIRegiste;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.LoginBean;
import com.lansavex.bramelin.mobile.ui.MeUINavi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

/**
 * 登入界面
 */
public class UILogin extends Activity implements View.OnClickListener {

	/**
	 * Codes carried in msg.what to handler; A.HANDLE_ERR is also handled there and carries a
	 * WSError in msg.obj.
	 */
	private static final int GET_INFO_FAILED = 1;// 获取信息失败
	private static final int GET_MERCHANT_INFO_FAIL = -10;// 获取商户信息出错

	private static final int SERVER_ERR = -2;// 服务器出错

	private static final int LOGIN_FAILED_UPDATE = -6;// 登录失败，更新

	protected static final int LOAD_FAIL = -8;
	protected static final int LOAD_SUCCESS = -7;

	private static final int LOGIN_FAILED_USER_OR_PWD_NO_EXIST = -1;// 用户名或密码不存在

	private static final int NO_NET_WORK = -3;// 没有网络连接
	private static final int TIME_OUT = -200;// 请求超时
	private static final int LOGIN_FAILED = -9;// 登陆失败

	/** 用户名或者手机号 */
	private EditText userName;
	/** 密码 */
	private EditText pwd;
	/** 所选的商户号 */
	private TextView mTvCustNo;

	/** 管理类 */
	private MobilelrModel mMobileModel;
	private CustomerAppModel mAppModel;

	private boolean isSending;// 是否正在发送
	private AlertDialog.Builder mDialog;
	/** 商户选择对话框是否正在显示 */
	private boolean isShow;

	/** 取出的商户名称 */
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * bfmap, ptlmap and mccmap use the same keys as map (the merchant numbers later used as
	 * customer_num) and hold each merchant's bf, ptl and mcc values, while map holds its full
	 * name.
	 */
	private Map<String, String> bfmap = new HashMap<String, String>();
	private Map<String, String> ptlmap = new HashMap<String, String>();
	private Map<String, String> mccmap = new HashMap<String, String>();
	/**
	 * 找回密码后传入的参数值 username2：用户名（手机号） userpass：密码 usercustno：商户号
	 * */
	private String username2, userpass, usercustno;
	private String userNameParam;// 手机号
	private String pwdParam;// 密码
	private String choose;// 选择的商户名
	private String customer_num;// 对应的商户号
	private String bind_flag;// 注册设备状态

	private String device_types;// 设备类型判断

	private String m_Turn_mcc;

	/**
	 * Every message closes the wait dialog first, so a sender can rely on it to dismiss the dialog
	 * opened by getSogoPhone or goLogin.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Tools.closeDialog();
			switch (msg.what) {
			case SERVER_ERR:// 服务器出错
				Tools.showNotify(UILogin.this,
						getString(R.string.error_final_server));
				break;

			case LOGIN_FAILED_UPDATE:// 登入失败，更新状态
				Tools.showNotify(UILogin.this,
						getString(R.string.login_failed_update));
				break;

			case LOGIN_FAILED_USER_OR_PWD_NO_EXIST:// 登入失败，用户名或密码不存在
				Tools.showNotify(UILogin.this,
						getString(R.string.login_failed_user_no_exist));

				break;
			case GET_INFO_FAILED: // 获取信息失败
				Tools.showNotify(UILogin.this,
						getString(R.string.error_final_server));
				break;
			case GET_MERCHANT_INFO_FAIL:// 获取商户信息出错
				Tools.showNotify(UILogin.this, "未获取到您的商户");
				break;
			case LOAD_SUCCESS:
				Intent loadSuccess = new Intent(UILogin.this, UIFindPwd.class);
				startActivity(loadSuccess);
				break;
			case NO_NET_WORK:// 没有网络连接
				Tools.toastNetTimeOut(UILogin.this);
				break;
			case TIME_OUT:// 请求超时
				Tools.showNotify(UILogin.this,
						getString(R.string.error_operator_timeout,
								UILogin.this.getString(R.string.error_net)));
				break;
			case A.HANDLE_ERR:// 客户端错误
				WSError err = (WSError) msg.obj;
				if (err != null) {
					// Code 1097 goes to UIHelper.commErrProcess; any other code goes to
					// Tools.showCommonErr, and only when that returns false is the raw error
					// message shown.
					if (err.getErrCode() == 1097) {
						// 如果返回码为1097
						UIHelper.commErrProcess(UILogin.this, err);
					} else {
						if (!Tools.showCommonErr(UILogin.this, err)) {
							Tools.showNotify(UILogin.this, err.getMessage());
						}
					}
				}
				break;
			}
		}

	};
	/** 登陆回调 */
	private GenericsCallback2<LoginBean> mLoginCallback = new GenericsCallback2<LoginBean>() {

		@Override
		public void onError(Call call, Exception e, int id) {
			// Clearing isSending lets the user retry; without it every later goLogin call would
			// return early.
			isSending = false;
			Tools.closeDialog();// 关闭等待框
			Tools.showNotify(UILogin.this,
					getString(R.string.error_final_server));
		}

		@Override
		public void onResponse(LoginBean response, int id) {
			isSending = false;
			if (response != null) {
				if ("00"// 登录成功
						.equals(response.resultCode)) {
					Tools.showNotify(UILogin.this,
							getString(R.string.login_success));

					/**
					 * 隐藏软键盘
					 */
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					// loginSuccess starts the next screen and finishes this activity, so the
					// closeDialog below runs after navigation has begun.
					loginSuccess(response);
				} else {
					Tools.showNotify(UILogin.this, response.resultMsg);
				}
				Tools.closeDialog();// 关闭等待框
			}
		}
	};

	/** 获取商户信息 */
	private GenericsCallback2<Map<String, Map<String, String>>> mGetCustomerCallback = new GenericsCallback2<Map<String, Map<String, String>>>() {
		@Override
		public void onResponse(Map<String, Map<String, String>> response,
				int arg1) {
			try {
				if (response != null) {
					Set<String> keys = response.keySet();
					// An empty result is sent through handler, which closes the wait dialog and
					// shows the notice; the return skips the closeDialog further down.
					if (keys.size() == 0) {// 未获取到商户
						UIHelper.sendMsgToHandler(handler,
								UILogin.GET_MERCHANT_INFO_FAIL);
						return;
					}
					for (String key : keys) {
						Map<String, String> merchant = response.get(key);
						String ptl = merchant.get("ptl");
						String bf = merchant.get("bf");
						String fullName = merchant.get("fullName");
						String shno = merchant.get("shno");
						String mcc = merchant.get("mcc");
						A.i("MCC==========" + mcc);
						// The store code is written once per merchant, so with several merchants
						// the last non-empty shno in iteration order is the one kept.
						if (!TextUtils.isEmpty(shno)) {
							A.i("store code" + shno);
							AppContext.setStoreCode(UILogin.this, shno);
						}
						map.put(key, fullName);
						bfmap.put(key, bf);
						ptlmap.put(key, ptl);
						mccmap.put(key, mcc);
					}

					A.i(map.size() + "---map.size()");
					// Example: a single key "X" shows its name, sets customer_num to "X" and takes
					// bind_flag, device_types and MCC from the other maps. The maps are then
					// cleared so a later query starts empty. With two or more keys the choice is
					// left to the dialog.
					if (map.size() == 1) {// 当商户只有一个的时候
						for (Map.Entry<String, String> ma_size : map.entrySet()) {
							String value = ma_size.getKey();
							mTvCustNo.setText(map.get(value));
							AppContext.setCustomerName(UILogin.this,
									map.get(value));
							customer_num = value;
							bind_flag = bfmap.get(value);
							device_types = ptlmap.get(value);
							A.i(value
									+ "--map.key---map.value--"
									+ customer_num);

							A.i("MCC==========="
									+ mccmap.get(customer_num));
							AppContext.setMCC(UILogin.this,
									mccmap.get(customer_num));

							/**
							 * 只要是一键更换了商户，map、bfmap、ptlmap一定要清空
							 * 
							 * */
							map.clear();
							bfmap.clear();
							ptlmap.clear();
						}
					} else {// 当商户多余一个的时候让用户去选择
						dailog_sogo();
					}
					Tools.closeDialog();
				}
			} catch (Exception e) {
				// Any exception while reading the response, such as a null merchant entry, ends
				// here with a network notice instead of a crash.
				Tools.showNotify(UILogin.this, "网络异常请检查后重试！");
			}

		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login);
		mMobileModel = new MobilelrModel(this);
		mAppModel = new CustomerAppModel(this);
		AppManager.getInstance().putActivity(this);

		setViews();
		// Auto-login runs only when AppContext.FIND_SET_PSW holds exactly the literal compared
		// here.
		if (!TextUtils.isEmpty(AppContext.FIND_SET_PSW)
				&& "123".equals(AppContext.FIND_SET_PSW)) {
			getSetPwsCode();
		}
	}

	/**
	 * 找回密码，自动重新登陆
	 */
	private void getSetPwsCode() {
		A.i("找回密码重新登录！");
		String setpws = getIntent().getStringExtra("setpws");
		userpass = getIntent().getStringExtra("userpass");
		username2 = getIntent().getStringExtra("username");
		usercustno = getIntent().getStringExtra("usercustno");

		userName.setText("");
		userName.setText(username2);

		/**
		 * 显示重新设置好的密码在编辑框
		 */
		pwd.setText(userpass);

		A.i("----Login-----setPws--" + setpws
				+ "---username--" + username2 + "---usercustno--"
				+ usercustno);
		// Login starts only when all three extras are present; otherwise the fields are just
		// prefilled. The extras also act as fallbacks in checkLogin and onClick.
		if (!TextUtils.isEmpty(username2) && !TextUtils.isEmpty(userpass)
				&& !TextUtils.isEmpty(usercustno)) {

			A.i("---username--"
					+ username2 + "---usercustno--" + usercustno);
			// The device ID goes into goLogin's third parameter, which the login request receives
			// as phone.
			goLogin(username2, userpass, AppContext.getDevUniqueID(), usercustno);
		}
	}

	private void setViews() {
		this.userName = (EditText) this.findViewById(R.id.login_username_et_001);
		/** 获取用户名 */
		userName.setText(AppContext.getUserName());
		// Puts the caret after the saved user name.
		userName.setSelection(AppContext.getUserName().length());
		this.pwd = (EditText) this.findViewById(R.id.login_pwd_et_001);
		mTvCustNo = (TextView) findViewById(R.id.tv_login_sh_001);
		this.findViewById(R.id.ly_sh).setOnClickListener(this);
		this.findViewById(R.id.login_btn_001).setOnClickListener(this);
		this.findViewById(R.id.find_pwd_001).setOnClickListener(this);
		this.findViewById(R.id.find_usrname_001).setOnClickListener(this);
		findViewById(R.id.login_regiest).setOnClickListener(this);
		userName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				A.i(s + "----CharSequence1");
				// Below 11 characters only the shown merchant name is cleared; customer_num and
				// the maps keep their values, but checkLogin then rejects the empty merchant text
				// unless usercustno is set.
				if (s.length() < 11) {
					mTvCustNo.setText("");
					mTvCustNo.setHint(R.string.sogo_num);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
	}

	/**
	 * 登录成功
	 */
	private void loginSuccess(LoginBean mLoginBean) {
		AppContext.setUerName(this, userNameParam);

		/** 设置是否需要再登录效验 */
		if (AppContext.needRelogin) {
			AppContext.needRelogin = false;
		}
		AppContext.setCustomerNo(this, mLoginBean.cn);
		A.i(mLoginBean.cn + "商户号");

		AppContext.setLtLoginKey(this, mLoginBean.ilk);

		AppContext.setLoginKey(this, mLoginBean.llk);

		AppContext.setMacKey(this, mLoginBean.mk);

		AppContext.setPKey(this, mLoginBean.pk);

		AppContext.setOperatorType(this, mLoginBean.ot);
		A.i(mLoginBean.ot + "客户类型");

		/** 设置已经登陆 */
		AppContext.setLoginStatus(this, true);

		/** 判断商户号是否相同，如果相同则按照旧的走，否则删除相应的信息 */
		if (!TextUtils.isEmpty(AppContext.getOperatorCode())) {
			if (!AppContext.getOperatorCode().equals(mLoginBean.oc)) {
				resetOC(mLoginBean);
			}
		} else {
			resetOC(mLoginBean);
		}

		/** 设置是否是绑定的设备 */
		if (!TextUtils.isEmpty(bind_flag)) {
			AppContext.setDeviceIsBind(this, "Y".equals(bind_flag));
		}

		/** 如果商户号不为空，启动获取设备维护状态的服务 */
		if (!TextUtils.isEmpty(mLoginBean.cn)) {
			// Device type defaults to "N" when the chosen merchant had no ptl value. This block
			// and the next each start a different DevStatcSrvc class.
			AppContext.setUserDevizeType(this,
					TextUtils.isEmpty(device_types) ? "N" : device_types);
			Intent intent = new Intent(this, DevStatcSrvc.class);
			startService(intent);
		}

		/** 如果商户号不为空，启动获取设备维护状态的服务 */
		if (!TextUtils.isEmpty(mLoginBean.cn)) {
			AppContext.setUserDevizeType(this,
					TextUtils.isEmpty(device_types) ? "N" : device_types);
			Intent intent = new Intent(this,
					com.lansavex.bramelin.mobile.service.DevStatcSrvc.class);
			startService(intent);
		}
		/** 所有的过程都走完的时候才关闭界面 */

		m_Turn_mcc = AppContext.getMCC();
		A.i("m_Turn_mcc" + m_Turn_mcc);
		// Example: MCC "999123" opens UINavi, "5812" opens MeUINavi, and a null or empty MCC also
		// opens UINavi. The MCC comes from the merchant chosen before login.
		if (m_Turn_mcc != null && !"".equals(m_Turn_mcc)) {
			if (m_Turn_mcc.startsWith("999")) {
				Intent intent = new Intent(this, UINavi.class);
				this.startActivity(intent);
			} else {
				Intent intent = new Intent(this, MeUINavi.class);
				this.startActivity(intent);
			}
		} else {
			Intent intent = new Intent(this, UINavi.class);
			this.startActivity(intent);
		}
		// Finishing removes the login screen, so Back from the navigation screen does not return
		// here.
		finish();
	}

	/**
	 * Marks init and argument update as not done, saves the new operator code and deletes all
	 * stored devices.
	 */
	private void resetOC(LoginBean mLoginBean) {
		AppContext.setInitSuccess(this, false);
		AppContext.setUpdateArgsSucc(this, false);
		AppContext.setOperatorCode(this, mLoginBean.oc);

		/** 删除所有的设备 */
		AppContext.delAllDev(this);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ly_sh:// 选择商户
			String username = userName.getText().toString();

			if (!TextUtils.isEmpty(username)) {

				// The merchant lookup is only sent for text that Tools.isMobileNo accepts.
				if (Tools.isMobileNo(username)) {
					// 不为空并且是手机号的情况下才能获取商户
					getSogoPhone(username);
				} else {
					Tools.showNotify(this,
							getString(R.string.login_usname_invalid_hint));
				}
			} else {
				Tools.showNotify(this, "请输入您的手机号码");
			}
			break;
		case R.id.login_btn_001:
			userNameParam = userName.getText().toString();
			pwdParam = pwd.getText().toString();

			// When no merchant was picked in this session, the merchant number from the
			// password-reset extras is used instead.
			goLogin(userNameParam, pwdParam, AppContext.getDevUniqueID(),
					TextUtils.isEmpty(customer_num) ? usercustno : customer_num);
			A.i("userNameParam-A-" + userNameParam
					+ "--customer_num--" + customer_num);

			break;
		case R.id.login_regiest:// 注册
			Intent intent = new Intent(this, UIRegiste.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.activity_down_in,
					R.anim.activity_down_out);
			break;
		case R.id.find_pwd_001:
			/**
			 * 跳转到找回密码的第一个界面
			 * */
			Intent mIntent = new Intent(this, UIForgotPassword.class);
			startActivity(mIntent);
			break;
		case R.id.find_usrname_001:
			Intent i = new Intent(this, UIFindUserName.class);
			startActivity(i);
			break;
		}
	}

	/**
	 * 获取商户信息
	 */
	public void getSogoPhone(String phone) {
		// Without a network no request is made and no wait dialog is shown.
		if (!Tools.isNetAvail(this)) {
			Tools.showNotify(this, getString(R.string.no_net_conn));
			return;
		}
		mAppModel.getCustomerByUsername(phone, mGetCustomerCallback);
		Tools.showDialog(this);
	}

	/**
	 * 登录流程
	 */
	public void goLogin(String userName, String pwd, String phone,
			String merchantNo) {

		// Validation runs before isSending is set, so input that fails validation never locks out
		// later attempts.
		if (!checkLogin()) {
			return;
		}

		if (!isSending) {
			// Set here and cleared only by mLoginCallback, so taps during a running request are
			// ignored.
			isSending = true;
		} else {
			return;
		}
		mMobileModel.login(userName, pwd, phone, merchantNo, mLoginCallback);
		Tools.showDialog(this);

	}

	/**
	 * 登陆验证
	 */
	private boolean checkLogin() {
		boolean isOk = true;
		userNameParam = userName.getText().toString();
		// Each check passes if either the field or the matching reset value is non-empty, but the
		// mobile-number check below always uses the field text.
		if (TextUtils.isEmpty(userNameParam.trim())
				&& TextUtils.isEmpty(username2)) {
			Tools.showNotify(this, getString(R.string.login_usname_hint));

			isOk = false;
			return isOk;
		}

		if (!Tools.isMobileNo(userNameParam)) {
			Tools.showNotify(this, getString(R.string.login_usname_invalid_hint));
			isOk = false;
			return isOk;
		}

		pwdParam = pwd.getText().toString();
		if (TextUtils.isEmpty(pwdParam.trim())
				&& TextUtils.isEmpty(userpass)) {
			Tools.showNotify(this, getString(R.string.login_pwd_hint));
			isOk = false;
			return isOk;
		}

		choose = mTvCustNo.getText().toString();
		if (TextUtils.isEmpty(choose.trim())
				&& TextUtils.isEmpty(usercustno)) {
			Tools.showNotify(this, getString(R.string.login_find_sogo));
			isOk = false;
			return isOk;
		}
		return isOk;
	}

	/**
	 * 商户对话框
	 */
	private void dailog_sogo() {
		// isShow stops a second dialog from stacking. The dialog cannot be cancelled, so only
		// picking an item resets it.
		if (!isShow) {
			String[] str = new String[map.size()];
			// The values fit str exactly, so toArray fills and returns str itself, and arrayValue
			// and str are the same array.
			final String[] arrayValue = map.values().toArray(str);

			mDialog = new AlertDialog.Builder(UILogin.this);
			mDialog.setCancelable(false);
			mDialog.setTitle("请选择您的商户");

			mDialog.setItems(arrayValue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isShow = false;
					A.i("arg1------ :" + which);
					// choose must be read before keySet().toArray(str) below overwrites that
					// shared array with keys. keySet and values of an unchanged HashMap iterate in
					// the same order, so index which gives the matching key.
					choose = arrayValue[which];
					mTvCustNo.setText(choose);
					AppContext.setCustomerName(UILogin.this, choose);
					customer_num = map.keySet().toArray(str)[which];
					bind_flag = bfmap.get(customer_num);
					device_types = ptlmap.get(customer_num);
					A.i("MCC==========="
							+ mccmap.get(customer_num));
					AppContext.setMCC(UILogin.this, mccmap.get(customer_num));
					// The maps are cleared after each choice so the next lookup does not mix with
					// old merchants.
					map.clear();
					bfmap.clear();
					ptlmap.clear();

				}
			});
			isShow = true;
			mDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		Tools.closeDialog();
		// Pending messages are removed before the handler is dropped, so none are delivered to the
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		map = null;
		super.onDestroy();
	}
}
