/*
 * Runs a password-recovery screen. Typing an 11-character phone number starts a background lookup
 * of the customers bound to it: a single match fills the customer field, and several open a
 * picker. The code button requests a verification code and starts a 60-second countdown. The next
 * button validates five fields and posts them to the recovery service. Worker threads report back
 * by posting message codes to the shared handler, which runs on the UI thread, updates views and
 * clears isSending. On success, the handler forwards checkKey, customer number and phone to
 * UIFindSetPws and closes this screen.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.FindUsrNameResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.RegularUtil;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIFindPwd extends Activity implements View.OnClickListener {
	private String chekkey;
	private String code;
	/**
	 * Guards against overlapping requests. It is set before each request and cleared by the
	 * handler for every message except the countdown codes 265 and 272, and also by the phone
	 * watcher.
	 */
	private boolean isSending = false;
	// 得到验证码的时间,两次发送验证码至少间隔60秒
	private long veriSendTime = 0L;
	private EditText certiNo;
	private EditText phoneNo;
	private TextView fd_sogo_et_001;
	private EditText fd_code_et_001;
	private EditText fu_veri_code_et_001;
	private String certiNoParam;
	private String phoneNoParam;

	private Button btn_seccode;
	private Button okBtn;
	private String sogo;
	private String sogo_et;
	private String veri_code;
	private String checkey;
	private String customer_num;
	/**
	 * Holds the lookup thread. getSogoPwd only creates a new thread while this is null, so the
	 * phone watcher resets it before every lookup.
	 */
	private Thread threadd;
	private String phoneNoUser;
	private volatile boolean isRuning;
	private String choose;
	// 商户名 -> 商户号
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * Phone number captured by isAllowSendVeriCode and later sent by doSendVeriCode.
	 */
	private String phoneNoText;
	/**
	 * Local message codes for the handler; 265 and 272 are the countdown tick and countdown reset.
	 */
	protected static final int SOGO_SUCCESS = 0;
	protected static final int SOGO_FAIL = 1;
	protected static final int SOGO_FAIL_NULL = 2;
	protected static final int LOAD_SUCCESS = 3;
	protected static final int LOAD_FAIL = 4;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Countdown messages are excluded so a running countdown neither clears isSending nor
			// closes the progress dialog of a request still in flight.
			if (msg.what != 265 && msg.what != 272) {
				isSending = false;
				Tools.closeDialog();
			}
			switch (msg.what) {
			case 265:
				// Dropping pending ticks before rescheduling keeps a single tick chain alive.
				handler.removeMessages(265);
				int vtime = msg.arg1;
				// Example: starting at 60, each tick shows its value and reposts itself with arg1
				// one lower after 1000 ms. The tick carrying 0 posts 272 instead, about 60 seconds
				// after the press.
				if (vtime <= 0) {
					// 恢复原来状态
					UIHelper.sendMsgToHandler(handler, 272);
				} else {
					LefuLogger.i("ticker..." + vtime);
					btn_seccode.setText("    "
							+ getString(R.string.fu_veri_minute, vtime)
							+ " ");
					UIHelper.sendMsgToHandler(handler,
							265, vtime - 1, 1000L);
				}
				break;
			case 272:
				// Zeroing veriSendTime lets isAllowSendVeriCode accept the next press at once,
				// which is why request failures also post 272.
				veriSendTime = 0;
				btn_seccode.setText(getString(R.string.fu_veri_code_btn_hint));
				handler.removeMessages(265);
				break;
			case SOGO_SUCCESS:
				// Replaces the field with the name-to-number map built by the lookup thread.
				map = (Map<String, String>) msg.obj;
				LefuLogger.i("----sogo----" + sogo);
				// sogo holds the raw response body; an empty string or an empty JSON array means
				// no customer is bound to the phone.
				if ("".equals(sogo) || "[]".equals(sogo)) {
					Tools.showToast(UIFindPwd.this,
					"该用户未绑定商户");
				} else {
					LefuLogger.i(map.size() + "---map.size()" );
					fd_sogo_et_001.setVisibility(View.VISIBLE);
					// With exactly one entry, its key is shown and its value becomes customer_num
					// without asking; more entries open the picker.
					if (map.size() == 1) {
						for (Map.Entry<String, String> entry : map.entrySet()) {
							String value = entry.getKey();
							fd_sogo_et_001.setText(value);						
							// sogo_num 之值 该用户商户
							customer_num = map.get(value);
							LefuLogger.i(value + "--map.key1--map.size--"
									+ "1" + "map.value--" + customer_num);
							map.clear();
						}
					} else {
						dailog_sogo();
					}
				}
				break;
			case SOGO_FAIL_NULL:
				Tools.showToast(UIFindPwd.this,
						"该用户未绑定商户");
				break;
			case SOGO_FAIL:
				Tools.showToast(UIFindPwd.this,
						"网络异常请检查后重试！");
				break;
			case LOAD_SUCCESS:
				LefuLogger.i("checkkey拿到了~~~");
				break;
			case A.FIND_USRNAME_VERIFYCODE_SUCCESS:
				FindUsrNameResult resultV = (FindUsrNameResult) msg.obj;
				// "TRUE" means the code was sent. Otherwise the server message is shown and the
				// countdown is reset so the user can retry at once.
				if ("TRUE".equals(resultV.resultCode)) {
					Tools.showToast(UIFindPwd.this,
							getString(R.string.fu_veri_code_succ_tip));
				} else {
					Tools.showToast(UIFindPwd.this, resultV.resultMsg);
					UIHelper.sendMsgToHandler(handler, 272);
				}
				break;
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Code 772 carries a message code that is translated through
				// AppContext.msgCodeMap. Other errors go to Tools.showCommonErr first and fall
				// back to the raw message when it returns false.
				if (err.getErrCode() == 772) {
					Tools.showToast(UIFindPwd.this,
							AppContext.msgCodeMap.getByCode(err.getMessage(),
									CodeType.LT));
				} else {
					if (!Tools.showCommonErr(UIFindPwd.this, err)) {
						Tools.showToast(UIFindPwd.this, err.getMessage());
					}
				}
				break;
			case A.FIND_PWD_SUCCESS:
		        // checkey comes from the doSend response and customer_num from the lookup or
		        // picker. Finishing here means going back from the next screen skips this one.
		        Intent intent = new Intent(
				UIFindPwd.this,
				UIFindSetPws.class);
		        intent.putExtra("checkey", checkey);
		        intent.putExtra("customer_num", customer_num);
		        intent.putExtra("phoneNoParam", phoneNoParam);
		        LefuLogger.i("checkey-----" + !TextUtils.isEmpty(checkey));
		        startActivity(intent);
				UIFindPwd.this.finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pwd);
		setViews();
		Intent intent = getIntent();
		// Read from the "chekKey" extra; this is separate from checkey, which the server returns
		// in doSend.
		chekkey = intent.getStringExtra("chekKey");
	}

	private void setViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.login_find_pwd);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		btn_seccode = (Button) findViewById(R.id.btn_seccode);
		certiNo = (EditText) findViewById(R.id.fd_certi_et_001);
		phoneNo = (EditText) findViewById(R.id.fd_phone_et_001);
		fd_code_et_001 = (EditText) findViewById(R.id.fd_code_et_001);
		fd_sogo_et_001 = (TextView) findViewById(R.id.fd_sogo_et_001);
		fu_veri_code_et_001 = (EditText) findViewById(R.id.fu_veri_code_et_001);
		okBtn = (Button) findViewById(R.id.next_btn_001);
		okBtn.setOnClickListener(this);
		btn_seccode.setOnClickListener(this);
		phoneNo.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				try {
					// Reaching exactly 11 characters starts a lookup, with threadd and isSending
					// reset so a new thread starts even if an earlier lookup has not reported.
					// Shorter text blanks and hides the customer field, so checkParam rejects
					// submission until a new lookup fills it.
					if (s.length() == 11) {
						LefuLogger.i("输入满11位" + s);
							threadd = null;
							isSending = false;
							getSogoPwd();
						LefuLogger.i("请求进来了 。......" + s.length() + "---1---" + start + "--2--" + before + "---3--" + count);
					} else if (s.length()<11) {
						fd_sogo_et_001.setText(" ");
						fd_sogo_et_001.setVisibility(View.GONE);
						isSending = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void getSogoPwd() {
		// Captured on the UI thread before the worker reads it.
		phoneNoUser = phoneNo.getText().toString().trim();
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.no_net_conn));
		} else {
			if (!isSending) {
				isSending = true;
				Tools.showDialog(this);
				LefuLogger.i("thread----" + (threadd == null ? "null" : "bu null"));
				if (threadd == null) {
					threadd = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String url = "http://app.example/mes/findCustomerByUsername?username=" + phoneNoUser;
								String Sogo_num = Caller.doGet1("1", url);
								LefuLogger.i("sogo_num=====" + Sogo_num);
								sogo = Sogo_num;
								try {
									// Expects a JSON array of objects with fullName and
									// customerNo. A duplicate name keeps the last number, and
									// missing keys become empty strings through optString. A body
									// that is not a JSON array reports SOGO_FAIL_NULL, WSError
									// goes to HANDLE_ERR, and any other exception (such as a
									// non-object element failing the cast) reports SOGO_FAIL.
									JSONArray jsons = new JSONArray(Sogo_num);
									Map<String, String> found = new HashMap<String, String>();
									for (int i = 0; i < jsons.length(); i++) {
										JSONObject obj = (JSONObject) jsons.opt(i);
										String sogoName = obj.optString("fullName");
										LefuLogger.i(sogoName + "---商户名");
										String sogoNo = obj.optString("customerNo");
										LefuLogger.i(sogoNo + "----商户号");
										found.put(sogoName, sogoNo);
										LefuLogger.i(found.size() + "size");
										LefuLogger.i("--key1 ----"
												+ found.get(sogoName));
									}
									UIHelper.sendMsgToHandler(handler,
											SOGO_SUCCESS, found);
									Tools.closeDialog();
								} catch (JSONException e) {
									UIHelper.sendMsgToHandler(handler, SOGO_FAIL_NULL);
									e.printStackTrace();
								}
							} catch (WSError e) {
								UIHelper.sendMsgToHandler(handler,
										A.HANDLE_ERR, e);
								
							} catch (Exception e) {
								LefuLogger.e("--+---getDataInfo---ERR--"
										+ e);
								UIHelper.sendMsgToHandler(handler, SOGO_FAIL);
							}
						}
					});
					threadd.start();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_seccode:
			//获取验证码
			if (isAllowSendVeriCode()) {
				// The countdown starts before the request so the button label changes at once;
				// every failure path in doSendVeriCode posts 272 to undo it.
				UIHelper.sendMsgToHandler(handler, 265, 60);// 验证码倒计时
				doSendVeriCode();
			}
			break;
		case R.id.next_btn_001:
			// 提交找回密码
			if (!isSending) {
					// Ignored while any request is pending, since isSending is still set.
					doSend();
			}
			break;
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	private void doSend() {
		// Nothing is sent unless every field passes checkParam, which also stores the values read
		// below.
		if (checkParam()) {
			if (!Tools.isNetAvail(this)) {
				Tools.showToast(this, getString(R.string.no_net_conn));
			} else {
				isSending = true;
				Tools.showDialog(this);
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerIdentityNo", certiNoParam);
							params.put("customerTel", phoneNoParam);
							params.put("customerNo", customer_num);
							params.put("bankCardNo", code);
							params.put("code", veri_code);
							LefuLogger.i("customer_num==-pws-----"
									+ customer_num);
							LefuLogger.i("customer==-找回密码-----"
									+ params.keySet());
							
							// Signs the request with AppContext.getLtLoginKey(). checkKey is
							// stored before the msg check so the handler can forward it. A
							// non-SUCCESS reply posts LOAD_FAIL, which has no case of its own but
							// still clears isSending and closes the dialog through the handler's
							// common prefix.
							String rev = Caller.doPost1(params,
									AppContext.getLtLoginKey(),
									"https://app.example/customerapp/findnewpassword");
							LefuLogger.i("--- 密码找回：---" + rev.length());
							JSONObject jobj = new JSONObject(rev);
							String SCC = jobj.optString("msg");
							checkey = jobj.optString("checkKey");
							String errMsg = jobj.optString("errMsg");
							LefuLogger.i("checkey11111:---" + !TextUtils.isEmpty(checkey));
							jobj.optString("errCode");
							if (SCC.equals("SUCCESS")) {
								UIHelper.sendMsgToHandler(handler,
										A.FIND_PWD_SUCCESS);
								} else {
								UIHelper.sendMsgToHandler(handler, LOAD_FAIL);
								Tools.showToast(UIFindPwd.this, errMsg);
							}
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
									e);
						} catch (Exception e) {
							LefuLogger.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
									new WSError(A.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	/**
	 * 检查待提交的参数
	 */
	private boolean checkParam() {
		// Checks run in the order ID number, phone, customer, verification code, bank card, and
		// stop at the first failure with a toast. Each emptiness test trims, so whitespace-only
		// input counts as empty, which is how the blanked customer field is rejected.
		boolean r = false;
		// 身份证
		certiNoParam = certiNo.getText().toString();
		if (TextUtils.isEmpty(certiNoParam.trim())) {
			Tools.showToast(this, getString(R.string.fu_certi_hint));
		} else {
			if (!RegularUtil.isIDCard(certiNoParam.trim())) {
				Tools.showToast(this, "您输入的证件号码有误请重新输入");
			} else {
				// 手机号
				phoneNoParam = phoneNo.getText().toString();
				if (TextUtils.isEmpty(phoneNoParam.trim())) {
					Tools.showToast(this, getString(R.string.login_phone_hint));
				} else {
					// 商户号
					sogo_et = fd_sogo_et_001.getText().toString();
					if (TextUtils.isEmpty(sogo_et.trim())) {
						Tools.showToast(this, getString(R.string.login_sogo_hint));
					} else {
						// 验证码
						veri_code = fu_veri_code_et_001.getText().toString();
						if (TextUtils.isEmpty(veri_code.trim())) {
							Tools.showToast(this, getString(R.string.login_veri_code));
						} else {
							// 银行卡号
							code = fd_code_et_001.getText().toString().trim();
							if (TextUtils.isEmpty(code.trim())) {
								Tools.showToast(this, getString(R.string.login_bank_code));
							} else {
								r = true;
							}
						}
					}
				}
			}
		}
		return r;
	}

	private void dailog_sogo() {
		// The keys are copied into an array so the tapped index maps back to a name. The map is
		// only cleared after a choice, so customer_num is read while entries still exist.
		String[] keyBuffer = new String[map.size()];
		final String[] array = map.keySet().toArray(keyBuffer);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择您的商户");
		builder.setItems(array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LefuLogger.i("arg1------ :" + which);
				choose = array[which];
				fd_sogo_et_001.setText(choose);
				customer_num = map.get(choose);
				LefuLogger.i(choose + "--key--dialog--" + customer_num
						+ "-value");
				map.clear();
			}
		});
		builder.show();
		// show() does not wait for a choice, so this logs the value from before the user picks.
		LefuLogger.i(customer_num + "---cust---loadata---customer_num");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;
		// The first back press closes any progress dialog, finishes the screen and consumes the
		// event; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Tools.closeDialog();
			try {
				if (isRuning) {
					isRuning = false;
					threadd.interrupt();
					threadd.stop();
				}
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}

	/**
	 * 检验是否允许发送验证码
	 * 
	 * @return
	 */
	private boolean isAllowSendVeriCode() {
		boolean r = false;
		phoneNoText = phoneNo.getText()
				.toString();
		if (TextUtils.isEmpty(phoneNoText.trim())) {
			Tools.showToast(this, getString(R.string.fu_new_phone_hint));
		} else {
			if (!Tools.isMobileNo(phoneNoText)) {
				Tools.showToast(this, getString(R.string.fu_new_phone_err_tips));
			} else {
				Long currTime = new Date().getTime();
				// Example: veriSendTime starts at 0, so the first valid press is always allowed.
				// After a press at t, a press at t+30 s returns false without a toast, and one at
				// t+61 s is allowed. The time is recorded only when allowed.
				r = (currTime - veriSendTime) > (60 * 1000L);
				if (r) {
					veriSendTime = currTime;
				}
			}
		}
		return r;
	}

	/**
	 * 发送获取验证码请求
	 */
	private void doSendVeriCode() {
		// The countdown was already started by onClick, so it is reset here as well.
		if (!Tools.isNetAvail(this)) {
			Tools.showToast(this, getString(R.string.no_net_conn));
			UIHelper.sendMsgToHandler(handler, 272);
		} else {
			isSending = true;
			Tools.showDialog(this);
				new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("tel", phoneNoText);
						params.put("customerNo", customer_num);
						LefuLogger.i("params====验证码====" + params);
						String rev = Caller.doPost1(params, null,
								"http://app.example/mes/getvalidno");
						LefuLogger.i("rev====验证码====" + rev);
						// The parsed result goes to the handler, which decides success by its
						// resultCode.
						FindUsrNameResult result = LefuTMsgParser
								.parseFindUsrName(rev);
						UIHelper.sendMsgToHandler(handler,
								A.FIND_USRNAME_VERIFYCODE_SUCCESS, result);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
						UIHelper.sendMsgToHandler(handler, 272);
					} catch (Exception e) {
						LefuLogger.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
								new WSError(A.FINAL_ERR));
						UIHelper.sendMsgToHandler(handler, 272);
					}
				}
			}.start();
		}
	}
}
