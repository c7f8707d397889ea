/*
 * Runs the forgot-password screen. Once the phone field holds 11 characters it looks up the
 * merchants bound to that number and fills in the merchant name and customer number, either
 * directly or through a choice dialog. The code button checks the phone and a 60-second window,
 * starts a countdown and requests an SMS code. The next button validates ID card, phone, merchant,
 * code and bank card and posts them. Each network call runs on its own thread and reports back to
 * the handler by message code; on success the activity passes checkey, customer number and phone
 * to UIFindSetPws and finishes.
 */
package com.lansavex.bramelin.mobile.ui;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.FindUsrNameResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.RegularUtil;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIFindPwd extends Activity implements View.OnClickListener{
	
	private EditText certiNo, phoneNo, fu_veri_code_et_001, fd_code_et_001;
	private Button okBtn, btn_seccode;
	private String phoneNoParam ,veri_code , code , phoneNoText, phoneNoUser;
	private String certiNoParam, sogo, sogo_et;
	private String checkey;
	/**
	 * Time of the last allowed code request in epoch milliseconds; 0 means no limit, so the first
	 * request always passes, and message 272 resets it to 0.
	 */
	private long veriSendTime = 0;
	/**
	 * Set while a request is in flight so the next button is ignored; the handler clears it on
	 * every message except the countdown codes 265 and 272.
	 */
	private boolean isSending = false;
	private TextView fd_sogo_et_001;
	private String choose;
	/**
	 * Merchant full name to customer number from the last lookup; it is emptied once a name has
	 * been picked.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * customer_num comes from the merchant lookup and is sent with both the code request and the
	 * password request.
	 */
	private String customer_num, chekkey;
	private Thread threadd;
	private volatile boolean isRuning;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_find_pwd);
		setViews();
		Intent in = getIntent();
		chekkey = in.getStringExtra("chekKey");
	}
	
	private void setViews() {
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.login_find_pwd);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		btn_seccode = (Button) findViewById(R.id.btn_seccode);
		certiNo = (EditText) findViewById(R.id.fd_certi_et_001);
		phoneNo = (EditText) findViewById(R.id.fd_phone_et_001);
		fd_code_et_001 = (EditText) findViewById(R.id.fd_code_et_001);
		fd_sogo_et_001 = (TextView) findViewById(R.id.fd_sogo_et_001);
		fu_veri_code_et_001 = (EditText) findViewById(R.id.fu_veri_code_et_001);
		okBtn = (Button)findViewById(R.id.next_btn_001);
		okBtn.setOnClickListener(this);
		btn_seccode.setOnClickListener(this);
		phoneNo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					// Only a length of exactly 11 starts a lookup, and lengths above 11 do
					// nothing. Nulling threadd and clearing isSending first means a fresh lookup
					// thread starts even if an earlier one has not answered.
					if (s.length() ==11) {
						MeA.i("输入满11位"+s);
						threadd = null;
						isSending = false;
						getSogoPwd();
						MeA.i("请求进来了 。......"+s.length()+"---1---"+start+ "--2--"+before+"---3--" +count);
					}else if (s.length() <11) {
						// A single space keeps the merchant field non-empty as text but empty
						// after trim, so checkParam rejects it until a lookup fills in a name.
						fd_sogo_et_001.setText(" ");
						fd_sogo_et_001.setVisibility(View.GONE);
						isSending=false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void getSogoPwd() {
		phoneNoUser = phoneNo.getText().toString().trim();
		if (! MeTools.isNetAvail(UIFindPwd.this)) {
			MeTools.showToast(UIFindPwd.this, getString(R.string.no_net_conn));
		}else {
			if (!isSending ) {
				isSending = true;
				MeTools.showDialog(this);
				MeA.i("thread----"+(threadd==null?"null":"bu null"));
				if (threadd == null) {
					threadd = new Thread(new Runnable() {		
						@Override
						public void run() {
							try {
								// The phone number is URL-encoded so any characters typed into the
								// field cannot break the query string.
								String Sogo_num =  Caller.doGet1("1", "https://api.merchant.example/customerapp/findCustomerByUsername?username="+URLEncoder.encode(phoneNoUser, "UTF-8"));
								MeA.i("sogo_num====="+Sogo_num);
								// The raw reply is kept in sogo because the handler tests it for
								// "" or "[]" to tell that no merchant is bound.
								sogo = Sogo_num;
								try {
									JSONArray array = new JSONArray(Sogo_num);
									Map<String, String> found = new HashMap<String, String>();
									for ( int i=0; i<array.length();i++) {
										JSONObject opt = (JSONObject) array.opt(i);
										String fullName = opt.optString("fullName");
										MeA.i(fullName+"---商户名");
										String customerNo = opt.optString("customerNo");
										MeA.i(customerNo+"----商户号");
										// Keyed by fullName, so two merchants with the same name
										// collapse into one entry, and the later customerNo wins.
										found.put(fullName, customerNo);
										MeA.i(found.size()+"size");
										MeA.i("--key1 ----"+found.get(fullName));
									}
									UIHelper.sendMsgToHandler(handler, SOGO_SUCCESS, found);
									MeTools.closeDialog();
								} catch (JSONException e) {
									// A reply that is not a JSON array is reported as an unbound
									// user, not as a network error.
									UIHelper.sendMsgToHandler(handler, SOGO_FAIL_NULL);
									e.printStackTrace();
								}
							} catch (WSError e) {
								UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
							} catch (Exception e) {
								MeA.e( "--+---getDataInfo---ERR--" + e);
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
			if (isAllowSendVeriCode()) {
				// Starts the 60-step button countdown before the request goes out; if the send fails
				// or cannot go out, 272 stops it.
				UIHelper.sendMsgToHandler(handler, 265, 60);
				doSendVeriCode();
			}
			break;
		case R.id.next_btn_001:
			// A lookup, code request or password request still pending blocks this button until
			// the handler clears isSending.
			if (!isSending) {
				doSend();
			}
			break;
		case R.id.main_head_back:
			finish();
			break;

		default:
			break;
		}
	}

	private void doSend() {
		if (checkParam()) {
			if (! MeTools.isNetAvail(UIFindPwd.this)) {
				MeTools.showToast(UIFindPwd.this, getString(R.string.no_net_conn));
			}else {
				isSending = true;
				MeTools.showDialog(UIFindPwd.this);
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
								MeA.i("customer_num==-pws-----"+customer_num);
								MeA.i("customer==-找回密码-----"+params.keySet());
								String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://api.merchant.example/customerapp/findnewpassword");
								MeA.i( "--- 密码找回：---"+rev.toString().length());
								JSONObject object = new JSONObject(rev);
								String SCC = object.optString("msg");
								checkey = object.optString("checkKey");
								String errMsg = object.optString("errMsg");
								MeA.i("checkey11111:---"+!TextUtils.isEmpty(checkey));
								object.optString("errCode");
								// Only a msg of exactly "SUCCESS" moves on. Any other value sends
								// LOAD_FAIL, which just clears the busy state in the handler, and
								// errMsg is shown.
								if ( SCC.equals("SUCCESS")) {
									UIHelper.sendMsgToHandler(handler, 771);
								}else {
									UIHelper.sendMsgToHandler(handler, LOAD_FAIL);
									MeTools.showToast(UIFindPwd.this, errMsg);
								}
							} catch (WSError e) {
								UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
							} catch (Exception e) {
								MeA.e("final err,", e);
								// Parse failures and other errors are reported as WSError FINAL_ERR.
								UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
							}
						}
					}.start();
				}
		}
	}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Request replies clear isSending and close the progress dialog; countdown ticks
			// (265, 272) leave both alone.
			if (msg.what != 265 && msg.what != 272) {
				isSending = false;	
				MeTools.closeDialog();
			}
			switch (msg.what) {
			case 771:
				// checkey was stored by the password request's worker thread before 771 was
				// posted, so it is read here after the reply.
				Intent intent = new Intent(UIFindPwd.this, UIFindSetPws.class);
				intent.putExtra("checkey", checkey);
				intent.putExtra("customer_num",customer_num);
				intent.putExtra("phoneNoParam",phoneNoParam);
				MeA.i("checkey-----"+!TextUtils.isEmpty(checkey));
				startActivity(intent);
				finish();
				break;
			case SOGO_SUCCESS:
				map = (Map<String, String>) msg.obj;
				MeA.i("----sogo----"+sogo);
				// An empty array reply produces an empty map, so the raw string is checked first
				// to show the unbound-merchant message.
				if ("".equals(sogo) || "[]".equals(sogo)) {
					MeTools.showToast(UIFindPwd.this, "该用户未绑定商户");
				}else {
					MeA.i(map.size()+"---map.size()");
					fd_sogo_et_001.setVisibility(View.VISIBLE);
					// With one merchant its name and number are filled in directly; with several
					// the user picks one in dailog_sogo.
					if (map.size()==1) {
						for (Map.Entry<String, String> ma_size:map.entrySet()) {
							String value = ma_size.getKey();
							fd_sogo_et_001.setText(value);
							customer_num = map.get(value);
							MeA.i(value+"--map.key1--map.size--1"+"map.value--"+customer_num);
							map.clear();
						}
					}else {
						dailog_sogo();
					}
				}
				break;
			case SOGO_FAIL:
				MeTools.showToast(UIFindPwd.this, "网络异常请检查后重试！");
				break;
			case SOGO_FAIL_NULL:
				MeTools.showToast(UIFindPwd.this, "该用户未绑定商户");
				break;
			case LOAD_SUCCESS:
				MeA.i("checkkey拿到了~~~");
				break;
			case 821:
				FindUsrNameResult resultV = (FindUsrNameResult)msg.obj;
				// Any resultCode other than "TRUE" shows the server message and stops the
				// countdown, so the user can ask again at once.
				if ("TRUE".equals(resultV.resultCode)) {
					MeTools.showToast(UIFindPwd.this, getString(R.string.fu_veri_code_succ_tip));
				}else{
					MeTools.showToast(UIFindPwd.this, resultV.resultMsg);  
					UIHelper.sendMsgToHandler(handler, 272);
				}
				break;
			case MeA.HANDLE_ERR:
				WSError err = (WSError)msg.obj;
				// For error code 772 the error message is used as a key into the message-code map;
				// other errors go to the shared handler first, then fall back to the raw message.
				if (err.getErrCode() == 772) {
					MeTools.showToast(UIFindPwd.this, AppContext.mEMsgCodeMap.getByCode(err.getMessage(), CodeType.LT));
				}else {
					if (!MeTools.showCommonErr(UIFindPwd.this, err)) {
						MeTools.showToast(UIFindPwd.this, err.getMessage());
					}
				}
				break;
			case 265:
				// Removing pending ticks first keeps a single countdown chain even if 265 is
				// posted again.
				handler.removeMessages(265);
				int ticker = msg.arg1;
				// Trace from 60: the button shows 60 at once, then each tick 1000 ms later shows
				// one less down to 1; the tick carrying 0 posts 272. That is about 60 seconds in
				// all.
				if (ticker <=0) {
					UIHelper.sendMsgToHandler(handler, 272);
				}else {
					MeA.i("ticker..."+ticker);
					btn_seccode.setText("    "+getString(R.string.fu_veri_minute, ticker)+" ");
					UIHelper.sendMsgToHandler(handler, 265, --ticker, 1000L);
				}
				break;
			case 272:
				// Zeroing veriSendTime lifts the 60-second limit in isAllowSendVeriCode, so a
				// failed or finished countdown allows an immediate retry.
				veriSendTime = 0;
				btn_seccode.setText(getString(R.string.fu_veri_code_btn_hint));
				handler.removeMessages(265);
				break;
			default:
				break;
			}
		};
	}; 
	
	/**
	 * Checks the fields in screen order and shows the toast for the first failure only. It also
	 * fills the fields doSend posts: certiNoParam, phoneNoParam and veri_code untrimmed, code
	 * trimmed.
	 */
	private boolean checkParam() {
		boolean valid = false;
		certiNoParam = certiNo.getText().toString();
		if (TextUtils.isEmpty(certiNoParam.trim())) {
			MeTools.showToast(UIFindPwd.this, getString(R.string.fu_certi_hint));
		} else if(!RegularUtil.isIDCard(certiNoParam.trim())) {
			MeTools.showToast(UIFindPwd.this, "您输入的证件号码有误请重新输入");
		}else {
			phoneNoParam = phoneNo.getText().toString();
			if (TextUtils.isEmpty(phoneNoParam.trim())) {
				MeTools.showToast(UIFindPwd.this, getString(R.string.login_phone_hint));
			} else {
				sogo_et = fd_sogo_et_001.getText().toString();
				if (TextUtils.isEmpty(sogo_et.trim())) {
					MeTools.showToast(UIFindPwd.this, getString(R.string.login_sogo_hint));
				}else {
					veri_code = fu_veri_code_et_001.getText().toString();
					if (TextUtils.isEmpty(veri_code.trim())) {
						MeTools.showToast(UIFindPwd.this, getString(R.string.login_veri_code));
					}else {
						code= fd_code_et_001.getText().toString().trim();
						if (TextUtils.isEmpty(code.trim())) {
							MeTools.showToast(UIFindPwd.this, getString(R.string.login_bank_code));
						}else {
							valid = true;
						}
					}
				}
			}
		}
		return valid;
	}
	private void dailog_sogo() {
		// Item labels are the merchant names; the chosen index is mapped back to its customer
		// number through the same map.
		String[] keys = new String[map.size()];
		final String[] array = map.keySet().toArray(keys);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);//创建一个Dialog
		builder.setTitle("请选择您的商户");//设置Dialog的title标题
		builder.setItems(array, new DialogInterface.OnClickListener() { //创建选项
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MeA.i("arg1------ :"+which);
				choose = array[which];
				fd_sogo_et_001.setText(choose);
				customer_num = map.get(choose);
				MeA.i(choose+"--key--dialog--"+customer_num+"-value");
				map.clear();
			}
		});
		builder.show();//显示AlertDialog
		// show() returns before the user picks, so this logs the customer number from before the
		// choice. Dismissing the dialog without a pick leaves that earlier value.
		MeA.i(customer_num+"---cust---loadata---customer_num");
	}
	
	/**
	 * Lookup results use 0 to 4. The other message codes (the literals 265, 272, 771, 821 and MeA.HANDLE_ERR)
	 * must stay distinct from these.
	 */
	protected static final int SOGO_SUCCESS = 0;
	protected static final int SOGO_FAIL = 1;
	protected static final int SOGO_FAIL_NULL = 2;
	protected static final int LOAD_SUCCESS = 3;
	protected static final int LOAD_FAIL = 4;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled, and returning true keeps the default back handling
		// from also running; key repeats fall through to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			MeTools.closeDialog();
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
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Example: with a code requested at time t, a press at t+30 s gives 30000, which is not over
	 * 60000, so nothing is sent and no toast appears. veriSendTime moves only when a request is
	 * allowed.
	 */
	private boolean isAllowSendVeriCode() {
		boolean can = false;
		phoneNoText = phoneNo.getText().toString();
		if (TextUtils.isEmpty(phoneNoText.trim())) {
			MeTools.showToast(UIFindPwd.this, getString(R.string.fu_new_phone_hint));
		} else if (!MeTools.isMobileNo(phoneNoText)) {
			MeTools.showToast(UIFindPwd.this, getString(R.string.fu_new_phone_err_tips));
		} else {
			Long currTime = new Date().getTime();
			if ((currTime - veriSendTime) > 60 * 1000) {
				can = true;
			}
			if (can) {
				veriSendTime = currTime;
			}
		}
		return can;
	}
	
	private void doSendVeriCode() {
		if (!MeTools.isNetAvail(UIFindPwd.this)) {
			MeTools.showToast(UIFindPwd.this, getString(R.string.no_net_conn));
			// Posting 272 stops the countdown that onClick already started, since no request goes
			// out.
			UIHelper.sendMsgToHandler(handler, 272);
		} else {
			isSending = true;
				MeTools.showDialog(UIFindPwd.this);
			new Thread() {
				public void run() {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("tel", phoneNoText);
						params.put("customerNo", customer_num);
						MeA.i("params====验证码===="+params);
						String rev = Caller.doPost1(params, null, "https://api.merchant.example/customerapp/getvalidno");
						MeA.i("rev====验证码===="+rev);
						FindUsrNameResult result = LefuTMsgParser.parseFindUsrName(rev);
						UIHelper.sendMsgToHandler(handler, 821, result);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						// Both the error and 272 are posted, so the error is shown and the
						// countdown stops, letting the user retry.
						UIHelper.sendMsgToHandler(handler, 272);
					} catch (Exception e) {
						MeA.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
						UIHelper.sendMsgToHandler(handler, 272);
					}
				}
			}.start();
		}

	}
}
