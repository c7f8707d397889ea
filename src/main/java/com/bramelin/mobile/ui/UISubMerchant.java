/*
 * Shows the merchant "mine" screen: a list of account functions, a logout button and a password
 * dialog for the gesture lock, all in one settings-style screen. refreshData builds the list from
 * AppContext's function codes plus fixed entries, and decides isBigPos from the MCC; item taps
 * switch on each entry's busType. Slow work (the credit-process request and the logout call) runs
 * on background threads and reports back through the handler, which first clears the
 * isSending/isRzing flags and closes the progress dialog. Logout runs in a fixed order: unregister
 * push, post logout, close whichever card reader is connected, then clear the session and return
 * to UILogin.
 */
package com.bramelin.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.dornenex.mobile.dialog.CommonDialog;
import com.dornenex.mobile.dialog.HandlerPasswdDialog;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.MerchantFuncAdapter;
import com.bramelin.mobile.client.bean.ishua.T0ProgressData;
import com.bramelin.mobile.client.bean.lefut.MerchantFuncResult;
import com.bramelin.mobile.client.bean.lefut.MerchantFuncVO;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.model.CustomerAppModel;
import com.bramelin.mobile.ui.login.UIPerfectInformation;
import com.bramelin.mobile.ui.setting.UIMyRights;
import com.bramelin.mobile.ui.uimine.UISettleCard;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.widget.ISettingsView;
import com.bramelin.mobile.widget.PstSetting;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.MsgCenterBaseResponseBean;
import com.bramelin.okhttp.responseBean.MyRightsBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * onClick serves both the logout button and the two buttons of the password dialog, which
 * initDialog wires to this same listener.
 */
public class UISubMerchant extends ISettingsView implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Sent by logout() when the logout request throws WSError; the handler then still closes the
	 * reader and logs out locally through logoutProcess.
	 */
	private static final int LOGOUT_SUCCESS = 0;

	protected static final int CHECK_UPDATE_LOG = 1;

	/**
	 * Filled only by a successful mGetMyRights response; its check status decides whether the
	 * credit flow may start.
	 */
	public MyRightsBean myRightsBean;

	private MerchantFuncAdapter adapter;
	private ListView lvFucns;
	private List<MerchantFuncVO> funcList;

	private Button mPositive;
	private Button mNegative;
	private EditText mEtPasswd;
	private HandlerPasswdDialog mDialog;
	private CustomerAppModel mModel;

	private SwipeRefreshLayout mSwipeLayout;

	private boolean isModify;// 设置修改页面检测密码标记!

	/**
	 * Item 115 sets this to false before showing the password dialog, which makes checkPwdSuccess
	 * open gesture-lock setup.
	 */
	private boolean isOpenHandler;

	private PstSetting mPstSetting;

	/**
	 * Guards logOutProcess so repeated logout taps start one request at a time; the handler clears
	 * it on any message, success or error.
	 */
	private boolean isSending;

	/**
	 * True while the credit-process request started by getCreditData is pending; the handler
	 * resets it.
	 */
	private boolean isRzing;

	/**
	 * Event id passed to TCAgent.onEvent before each credit-authorisation attempt.
	 */
	private String talkingDataHomeEvenTId = "商户";

	/**
	 * Used only for small-POS merchants (isBigPos false) tapping item 113: the rights status must
	 * be checked before the credit flow is offered.
	 */
	private SimpleObserver<JSONEntity<MyRightsBean>> mGetMyRights = new SimpleObserver<JSONEntity<MyRightsBean>>() {

		@Override
		public void onNext(JSONEntity<MyRightsBean> response) {
			Tools.closeDialog();
			// "0000" is the success code; any other code shows the server's message instead.
			if (response != null && "0000".equals(response.getCode())) {
				myRightsBean = response.getObject();

				String status = myRightsBean.getCheckStatus();
				// Both a passed and a pending check allow the credit flow, still subject to the
				// visitor check; every other status only shows the rights_credit_auth4 notice.
				if ("PASS".equals(status) || "WAIT_CHECK".equals(status)) {
					TCAgent.onEvent(UISubMerchant.this,
							talkingDataHomeEvenTId, "信用卡认证提额");
					if (checkIsBindCustomer()) {
						getCreditData();
					}
				} else {
					Tools.showNotify(getApplicationContext(),
							getString(R.string.rights_credit_auth4));
				}
			} else {
				Tools.showNotify(getApplicationContext(), response.getMsg());
			}
		}
	};

	/**
	 * Created as a field, so it is bound to the thread that builds the screen; worker threads post
	 * results here so UI work happens on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// Reset before the switch so every outcome, including unknown message codes,
			// re-enables logout and credit requests and removes the progress dialog.
			isSending = false;
			isRzing = false;
			Tools.closeDialog();

			switch (msg.what) {

			// Reached after a failed logout request: the reader is still closed and the session
			// cleared, so the user always ends up logged out.
			case LOGOUT_SUCCESS:// 退出登录失败强制关闭设备!
				A.i("退出登录失败强制关闭设备");
				logoutProcess();
				break;
			case A.MERCHANT_FUNC_SUCCESS:
				MerchantFuncResult result = (MerchantFuncResult) msg.obj;
				refreshData(result.funcList);
				// Stops the pull-to-refresh spinner once function data has arrived.
				mSwipeLayout.setRefreshing(false);
				break;
			case A.T0_PROGRESS_DATA_SUCCESS:
				T0ProgressData t0ProgressData = (T0ProgressData) msg.obj;
				processData(t0ProgressData);
				break;
			case A.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				// Code 790 forces a local logout, opens the login screen and exits all screens;
				// 784 goes to the shared error handler; for any other code a toast shows the raw
				// message only if showCommonErr did not handle it.
				if (err.getErrCode() == 790) {
					Tools.showToast(UISubMerchant.this, AppContext.msgCodeMap
							.getByCode(err.getMessage(), CodeType.LT));
					AppContext.logout(UISubMerchant.this);
					startActivity(new Intent(UISubMerchant.this, UILogin.class));
					AppManager.getInstance().exit();
				} else if (err.getErrCode() == 784) {
					UIHelper.commErrProcess(UISubMerchant.this, err);
				} else {
					if (!Tools.showCommonErr(UISubMerchant.this, err)) {
						Tools.showToast(UISubMerchant.this, err.getMessage());
					}
				}
				mSwipeLayout.setRefreshing(false);
				break;
			// Sent by logout() after the server accepts the logout; unlike LOGOUT_SUCCESS this
			// path does not go through processOut, so no reader close is attempted.
			case 789:// 退出登录
				AppContext.logout(UISubMerchant.this);
				A.i("退出登录成功");
				startActivity(new Intent(UISubMerchant.this, UILogin.class));
				AppManager.getInstance().exit();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Starts true and is cleared by refreshData for an empty or "999"-prefixed MCC; nothing sets
	 * it back to true, and item 113 uses it to pick a direct credit check or a rights check first.
	 */
	private boolean isBigPos = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_merchant);
		// mPstSetting and mModel are built before the views so the password dialog and item 113
		// have them ready on the first tap.
		mPstSetting = new PstSetting(this);
		mModel = new CustomerAppModel(getApplicationContext());
		initViews();
		initDialog();

	}

	/**
	 * Builds the title, logout button, swipe layout and function list; refreshData runs here, so
	 * isBigPos is settled before any item can be tapped.
	 */
	private void initViews() {

		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.tab_title_merchant);
		findViewById(R.id.logout_btn_001).setOnClickListener(this);

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_002);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout
				.setColorSchemeResources(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);

		funcList = refreshData(AppContext.getFuncList());
		adapter = new MerchantFuncAdapter(this, funcList);

		lvFucns = (ListView) findViewById(R.id.merchant_funcs_list_listview);
		lvFucns.setAdapter(adapter);
		lvFucns.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes funcList, the same list handed to the adapter, so row and
				// entry match.
				MerchantFuncVO func = funcList.get(position);
				if (func != null) {
					A.i("func.title:" + func.title);
					// busType values come from refreshData: 1 password, 2 settle card, 3 owned
					// POS, 4 Android device, 7 about/update, 8 rights, 113 T0 limit, 115 gesture
					// lock; checkIsBindCustomer blocks visitor accounts from the bound-customer
					// entries.
					switch (func.busType) {
					case 1:// 重置密码
						startActivity(new Intent(UISubMerchant.this,
								UIChgPwd.class));
						break;
					case 2:// 设置结算卡
						if (checkIsBindCustomer()) {
							startActivity(new Intent(UISubMerchant.this,
									UISettleCard.class));
						}
						break;
					case 3:// 我的pos
						if (checkIsBindCustomer()) {
							startActivity(new Intent(UISubMerchant.this,
									UIOwnDev.class));
						}
						break;
					case 4:// 我要安卓机
						if (checkIsBindCustomer()) {
							startActivity(new Intent(UISubMerchant.this,
									UIDroider.class));
						}
						break;
					case 113:// 我的T0额度
						if (checkIsBindCustomer()) {
							// Big-POS merchants go straight to the credit-process request;
							// small-POS ones first fetch their rights, and mGetMyRights decides
							// whether to continue.
							if (isBigPos) {
								TCAgent.onEvent(UISubMerchant.this,
										talkingDataHomeEvenTId, "信用卡认证提额");
								getCreditData();
							} else {
								Tools.showDialog(UISubMerchant.this);
								mModel.myRights(AppContext.getUserName(),
										mGetMyRights);
							}
						}
						break;
					case 7:// 关于我们
						startActivity(new Intent(UISubMerchant.this,
								UIAboutUs.class));
						break;
					case 8:// 我的权益
						if (checkIsBindCustomer()) {
							startActivity(new Intent(UISubMerchant.this,
									UIMyRights.class));
						}
						break;

					case 115:// 应用锁--设置手势应用锁
						// The password dialog must be passed first; checkPwdSuccess then opens
						// gesture-lock setup because isOpenHandler is false.
						isModify = true;
						isOpenHandler = false;
						mDialog.show();
						break;

					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Returns a new list: remote codes "FP" and "OCS" become finance-product (busType 6) and
	 * online-service (busType 5) entries first, then fixed entries follow; e.g. remote
	 * ["FP","OCS","X"] with MCC "9990001" gives finance, online service, change password, rights,
	 * settle card, T0 limit, own device, droid, update, nine rows in all.
	 */
	private List<MerchantFuncVO> refreshData(List<MerchantFuncVO> remoteList) {
		List<MerchantFuncVO> list = new ArrayList<MerchantFuncVO>();

		// A null remote list still yields the fixed entries, never an empty list.
		if (remoteList != null) {
			for (MerchantFuncVO mm : remoteList) {
				if ("FP".equals(mm.funcId)) {
					MerchantFuncVO financeProducts = new MerchantFuncVO();
					financeProducts.busType = 6;
					financeProducts.iconId = R.drawable.icon_finance_products;
					financeProducts.title = getString(R.string.sc_finance_product);
					list.add(financeProducts);
				} else if ("OCS".equals(mm.funcId)) {
					MerchantFuncVO onlineService = new MerchantFuncVO();
					onlineService.busType = 5;
					onlineService.iconId = R.drawable.icon_online_customer_service;
					onlineService.title = getString(R.string.sc_online_service);
					list.add(onlineService);
				}else{
					MerchantFuncVO alipayFuncCodeVO = new MerchantFuncVO();
					alipayFuncCodeVO.busType = 39321;
				}
			}
		}

		MerchantFuncVO changePwd = new MerchantFuncVO();
		changePwd.busType = 1;
		changePwd.iconId = R.drawable.icon_reset_pwd;
		changePwd.title = getString(R.string.sc_change_pwd);

		MerchantFuncVO rights = new MerchantFuncVO();
		rights.busType = 8;
		rights.iconId = R.drawable.icon_merchants_right;
		rights.title = getString(R.string.sc_my_rights);

			MerchantFuncVO settleCard = new MerchantFuncVO();
			settleCard.busType = 2;
			settleCard.iconId = R.drawable.icon_settle_card;
			settleCard.title = getString(R.string.sc_settle_card);

		MerchantFuncVO myT0Limit = new MerchantFuncVO();
		myT0Limit.busType = 113;
		myT0Limit.iconId = R.drawable.icon_t0_limit;
		myT0Limit.title = getString(R.string.my_to_limit);

		MerchantFuncVO ownDevice = new MerchantFuncVO();
		ownDevice.busType = 3;
		ownDevice.iconId = R.drawable.icon_owned_pos;
		ownDevice.title = getString(R.string.sc_owned_device);

		MerchantFuncVO droid = new MerchantFuncVO();
		droid.busType = 4;
		droid.iconId = R.drawable.icon_online_customer_service;
		droid.title = getString(R.string.sc_online_service);

		MerchantFuncVO update = new MerchantFuncVO();
		update.busType = 7;
		update.iconId = R.drawable.icon_app_update;
		update.title = getString(R.string.app_update_my_men);

		list.add(changePwd);

		// The rights entry appears, and isBigPos turns false, only when the MCC is non-null and
		// either empty or starting with "999"; e.g. "5812" keeps the big-POS path and hides
		// rights.
		if (AppContext.getMCC() != null) {
			if ("".equals(AppContext.getMCC())
					|| AppContext.getMCC().startsWith("999")) {
				isBigPos = false;// 小pos
				list.add(rights);
			}
		}
		// These five entries are added for every merchant after the optional rights entry, so
		// their order on screen is fixed.
		list.add(settleCard);
		list.add(myT0Limit);
		list.add(ownDevice);
		list.add(droid);
		list.add(update);
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	//信用卡
	private void getCreditData() {
		if(checkParam()){
			if (!Tools.isNetAvail(this)) {
				Tools.showToast(this, getString(R.string.no_net_conn));
				return;
			}

			isRzing = true;
			Tools.showDialog(this);

			// Runs off the main thread. Every outcome returns through the handler as T0_PROGRESS_DATA_SUCCESS with the
			// parsed data or HANDLE_ERR with an error.
			AppContext.mPool.execute(new Runnable() {

				@Override
				public void run() {
					try {
						// 获取流程接口
						Map<String, String> params = new HashMap<String, String>();
						// checkParam has already ensured the customer number is non-empty before
						// this runs.
						params.put("customerNo", AppContext.getCustomerNo());
						String rev = Caller.doPost1(params, null,
								"https://v.merchant.example/customerapp//getCurrentProcess");

						T0ProgressData t0ProgressData = LefuTMsgParser
								.parseT0ProcessData(rev);
						UIHelper.sendMsgToHandler(handler,
								A.T0_PROGRESS_DATA_SUCCESS, t0ProgressData);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
					} catch (Exception e) {
						A.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR,
								new WSError(A.FINAL_ERR));
					}
				}
			});
		}
	}
	
	/**
	 * Fails with a toast when no customer number is stored; the flag variable is never changed, so
	 * a true result means only that the number was present.
	 */
	private boolean checkParam() {
		boolean flag = true;

		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			Tools.showToast(this,
					getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
			return false;
		}
		return flag;
	}
	
	/**
	 * 根据服务器端流程来处理
	 */
	protected void processData(T0ProgressData t0ProgressData) {
		if (TextUtils.equals(t0ProgressData.code, "00")) {
			String posType = t0ProgressData.posType;
			if (TextUtils.isEmpty(posType)) {
				Tools.showToast(this, "本用户不支持认证提额");
				return;
			}
			String resultCode = t0ProgressData.resultCode;
			Tools.T0SkipProcess(this, posType, resultCode);
		} else {
			Tools.showToast(this, t0ProgressData.msg);
		}
	}


	@Override
	public void onRefresh() {
		mSwipeLayout.setRefreshing(false);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// 检测密码
		case R.id.dialog_handler_passwd_positive:
			// The field is cleared right after the check, so a wrong entry leaves the dialog open
			// with an empty field.
			mPstSetting.passwdCheck(Tools.s(mEtPasswd));
			mEtPasswd.setText("");
			break;

		case R.id.dialog_handler_passwd_negative:
			// Clearing before dismissing means the next opening starts with an empty field.
			mEtPasswd.setText("");
			mDialog.dismiss();
			break;
		case R.id.logout_btn_001:// 退出登录
			// Logout needs the network for both the push unregister and the logout call, so it
			// stops here with a toast when offline.
			if (!Tools.isNetAvail(this)) {
				Tools.showToast(this, getString(R.string.no_net_conn));
				return;
			}
			unBindMsgCenterJpush();
			break;
		default:
			break;
		}
	}

	/**
	 * 退出登录
	 */
	private void logout() {
		Map<String, String> params = new HashMap<String, String>();

		params.put("operatorCode", AppContext.getOperatorCode());
		params.put("lefutongLoginKey", AppContext.getLtLoginKey());
		// Logs operator code and customer number for tracing.
		A.e("operatorCode--->" + AppContext.getOperatorCode()
				+ "customerNo--->" + AppContext.getCustomerNo());
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String rev = Caller.doPost1(params,
							AppContext.getLtLoginKey(),
							"https://v.merchant.example/mobilelr/logout.json");
					handler.sendEmptyMessage(789);
					A.i(rev);
				} catch (WSError e) {
					e.printStackTrace();
					handler.sendEmptyMessage(LOGOUT_SUCCESS);
				}
			}
		}).start();
	}

	/**
	 * 退出登录失败 ，强制关闭蓝牙资源
	 */
	private void logoutProcess() {

		processOut();
	}

	// Jpush 解绑
	private void unBindMsgCenterJpush() {
		if (TextUtils.isEmpty(AppContext.getJpushRegistionId())) {
			Tools.showToast(this, "数据校验失败");
		} else {
			try {
				OkHttpUtils
						.get()
						.url("https://v.merchant.example/customerapp/mc/unregister"
								+ "?user_no=" + AppContext.getCustomerNo()
								+ "&app=YOUR_MSG_CENTER_APP_KEY"
								+ "&push_id="
								+ AppContext.getJpushRegistionId()
								+ "&loginKey=" + AppContext.getLoginKey())
						.build()
						.execute(
								new GenericsCallback<MsgCenterBaseResponseBean>(
										new JsonGenericsSerializator()) {
									@Override
									public void onError(Call call, Exception e,
											int id) {
										// The exception text is shown to the user before logout
										// carries on.
										if (!TextUtils.isEmpty(e.toString())) {
											Tools.showToast(
													UISubMerchant.this,
													e.toString());
										}
										A.e(
												"msg center register,failed:", e);
										logOutProcess();
									}

									@Override
									public void onResponse(
											MsgCenterBaseResponseBean response,
											int id) {
										// The response code is only logged; a failed unregister
										// does not block logout.
										if (response != null
												&& !TextUtils
														.isEmpty(response.code)) {
											if (TextUtils.equals(response.code,
													"0000")) {
												A
														.i("msg center unregister Jpush success");
											} else {
												A
														.e("msg center unregister Jpush fail");
											}
										}
										logOutProcess();
									}
								});
			} catch (Exception e) {
				A.e("msg center unregister Jpush exception" + e);
				// Covers exceptions while building or starting the request, so logout still
				// proceeds.
				logOutProcess();
			}
		}
	}

	// 解绑Jpush后退出登录
	protected void logOutProcess() {
		if (!isSending) {
			isSending = true;
			Tools.showDialog(this);
			new Thread() {
				public void run() {
					logout();
				}
			}.start();
		}
	}

	/**
	 * Chooses a branch by the current reader type and whether its controller exists and is linked.
	 * M35/LD18 and ME30 log out only inside the close callback; the other types start the close
	 * and log out at once without waiting for the result.
	 */
	protected void processOut() {
		if ((AppContext.getCurrDevizeType() == DevizeType.M35
				&& AppContext.landiMPOS != null)
				|| (AppContext.getCurrDevizeType() == DevizeType.LD18
						&& AppContext.landiMPOS != null && Tools
						.checkBtLink(DevizeType.M35))) {
			// Session clearing and navigation wait for closeSucc, so if the close never succeeds
			// the user stays on this screen.
			AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {

				@Override
				public void closeSucc() {
					AppContext.logout(UISubMerchant.this);
					Intent i = new Intent(UISubMerchant.this, UILogin.class);
					startActivity(i);
					AppManager.getInstance().exit();
				}
			});
		} else if (AppContext.getCurrDevizeType() == DevizeType.C821
				&& AppContext.controller != null
				&& Tools.checkBtLink(DevizeType.C821)) {

			AppContext.controller.stop();
			AppContext.logout(this);
			Intent i = new Intent(this, UILogin.class);
			startActivity(i);
			AppManager.getInstance().exit();
		} else if (AppContext.getCurrDevizeType() == DevizeType.ME30
				&& AppContext.newLandPos != null
				&& AppContext.posExist) {

			AppContext.newLandPos.closeDevice(new com.newland.controller.Listener.CloseDeviceListener() {

				@Override
				public void result(int eventId) {
					// Only event id 0 counts as a closed device; any other id is logged with its
					// mapped message and the user is not logged out.
					if (eventId == 0) {

						// 执行正常退出流程
						AppContext.logout(UISubMerchant.this);
						Intent i = new Intent(UISubMerchant.this, UILogin.class);
						startActivity(i);
						AppManager.getInstance().exit();
					} else {

						A.i("close the ME30 bluetooth failed eventId:"
								+ AppContext.msgCodeMap.getByCode(eventId,
										CodeType.NL));
					}

				}

			});

		} else if (AppContext.getCurrDevizeType() == DevizeType.M188
				&& AppContext.bTbbposCaller != null
				&& AppContext.btBbposConnectState) {

			AppContext.bTbbposCaller.disconnectBTv2();
			AppContext.logout(this);
			Intent i = new Intent(this, UILogin.class);
			startActivity(i);
			AppManager.getInstance().exit();
		} else if (AppContext.getCurrDevizeType() == DevizeType.TY
				&& AppContext.lfMposApi != null
				&& AppContext.lfMposApi.TYMposIsConnected()) {

			// Both callbacks are empty, so the close result is ignored and logout continues
			// straight after.
			AppContext.lfMposApi
					.TYMposCloseDevice(new com.whty.lfmposlib.listener.CloseDeviceListener() {

						@Override
						public void onError(int code, String msg) {
						}

						@Override
						public void closeSucc() {
						}

					});

			AppContext.logout(this);
			Intent i = new Intent(this, UILogin.class);
			startActivity(i);
			AppManager.getInstance().exit();
		} else if (AppContext.getCurrDevizeType() == DevizeType.Qpos
				&& AppContext.qpos != null
				&& Tools.checkBtLink(DevizeType.Qpos)) {
			AppContext.qpos.disconnectBT();
			AppContext.logout(this);
			Intent i = new Intent(this, UILogin.class);
			startActivity(i);
			AppManager.getInstance().exit();
		} else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
			// Only checks the device type; AcApi itself is not tested for null before the close
			// call.
			AppContext.AcApi
					.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {

						@Override
						public void closeSucc() {
							A.i("close the IC bluetooth .");
						}
					});

			AppContext.logout(this);
			Intent i = new Intent(this, UILogin.class);
			startActivity(i);
			AppManager.getInstance().exit();
		} else if(AppContext.getCurrDevizeType() == DevizeType.DL){
			A.e("关闭动联机具");
			// As with IC, only the device type is checked before dlController is used.
			AppContext.dlController
					.closeDevice(new com.zaldalia.p27.lib.lefu.CloseDeviceListener() {

						@Override
						public void closeSucc() {
							A.i("close the DL bluetooth .");
						}
					});

			AppContext.logout(this);
			Intent i = new Intent(this, UILogin.class);
			startActivity(i);
			AppManager.getInstance().exit();
		}else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
			AppContext.mfapi
					.MfcloseDevice(new com.mf.mpos.lefu.CloseDeviceListener() {

						@Override
						public void onError(int code, String msg) {
						}

						@Override
						public void closeSucc() {
							A.i("close the MF bluetooth suc.");
						}
					});
			AppContext.logout(this);
			Intent i = new Intent(this, UILogin.class);
			startActivity(i);
			AppManager.getInstance().exit();

		} else {
			// Used when no reader branch matched, e.g. no device or a disconnected one; it also
			// resets the stored device type to NULL, which no other branch does.
			AppContext.logout(this);
			AppContext.setCurrDevizeType(this, DevizeType.NULL);
			Intent i = new Intent(this, UILogin.class);
			startActivity(i);
			AppManager.getInstance().exit();
		}
	}

	// 初始化弹出窗口
	public void initDialog() {

		mDialog = new HandlerPasswdDialog(this);
		mPositive = mDialog.getPositive();
		mNegative = mDialog.getNegative();

		mEtPasswd = mDialog.getPasswd();
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		mPositive.setText(R.string.confirm);
		mNegative.setText(R.string.cancel);

		mPositive.setOnClickListener(this);
		mNegative.setOnClickListener(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	@Override
	public void checkPwdSuccess() {

		if (!isOpenHandler) {
			Intent intent = new Intent(this, UIGestureSet.class);
			startActivity(intent);
			finish();
		}

		mDialog.dismiss();
	}

	/**
	 * Visitor accounts get the complete-your-information dialog and a false result, so callers
	 * skip the requested function.
	 */
	private boolean checkIsBindCustomer() {
		boolean flag = true;
		if ("VISITOR".equals(AppContext.getOperatorType())) {
			
			showDialog();
			flag = false;
		}
		return flag;
	}

	/**
	 * The positive button, with no text set, just closes the prompt; the kjsk_ok button closes it
	 * and opens UIPerfectInformation.
	 */
	private void showDialog() {

		new CommonDialog.Builder(this)
				.setTitle(getString(R.string.warm_hint))
				.setMessage(R.string.unperfecttioninfo_hint)
				.setPositiveButton(null,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.kjsk_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(getApplicationContext(),
										UIPerfectInformation.class));
							}
						}).create().show();
	}
	
}
