/*
 * Shows the signed-in user's rights tiers. Each time the screen resumes it fetches rights data,
 * turns it into two pager pages (basic and senior), and fills in the customer name, the
 * extra-amount text and a credit-certification row whose text, colour and tap action depend on
 * checkStatus. Tapping that row can start a background request for the current certification
 * progress. The result is posted to a main-thread Handler, which either routes the error or passes
 * the data to processData to open the next certification step through Tools.T0SkipProcess.
 */
package com.bramelin.mobile.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornenex.mobile.dialog.RigntsHintDialog;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.login.AdptTypePager;
import com.bramelin.mobile.client.bean.ishua.T0ProgressData;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.model.CustomerAppModel;
import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.ui.login.UIModifyInformation;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.MyRightsBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的权益 界面
 *
 */
public class UIMyRights extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/* variable area */
	private CustomerAppModel mModel;
	/**
	 * Latest rights payload, replaced on every successful response; null when the response carries
	 * no object.
	 */
	private MyRightsBean myRightsBean;
	/**
	 * Both flags are cleared by the handler on every message; isRzing is set only when a progress
	 * request is actually submitted.
	 */
	public boolean isSending;
	public boolean isRzing;

	/* UI area */
	private List<MyRightsBean.MyRights> mDataList = new ArrayList<MyRightsBean.MyRights>();
	private PagerAdapter mAdapter;
	private ViewPager mVpPager;
	/**
	 * Each of these two-element arrays uses index 0 for the basic tier and index 1 for the senior
	 * tier, matching pager pages 0 and 1.
	 */
	private ImageView[] mIvTriangle = new ImageView[2];
	private ImageView[] mIvLine = new ImageView[2];
	private ImageView[] mIvState = new ImageView[2];
	private TextView[] mTvLabel = new TextView[2];
	private TextView mTvDesc, mTvAuth, mTvCustName, mTvCustType, mTvEdu;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_rights);
		mModel = new CustomerAppModel(this);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tools.showDialog(this);
		// Requesting here rather than in onCreate refreshes the page every time the user comes
		// back, for example from UIModifyInformation or a certification screen.
		mModel.myRights(AppContext.getUserName(), mGetMyRights);
	}

	private void initViews() {
		this.findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		this.findViewById(R.id.rl_pro1_container).setOnClickListener(this);
		this.findViewById(R.id.rl_pro3_container).setOnClickListener(this);
		mTvEdu = (TextView) this.findViewById(R.id.tv_grow_strategy);
		this.findViewById(R.id.ll_introduce).setOnClickListener(this);
		mIvTriangle[0] = (ImageView) this.findViewById(R.id.iv_triangle1);
		mIvTriangle[1] = (ImageView) this.findViewById(R.id.iv_triangle3);
		mIvLine[0] = (ImageView) this.findViewById(R.id.iv_pro_state_line1);
		mIvLine[1] = (ImageView) this.findViewById(R.id.iv_pro_state_line4);
		mIvState[0] = (ImageView) this.findViewById(R.id.iv_pro_state1);
		mIvState[1] = (ImageView) this.findViewById(R.id.iv_pro_state3);
		mTvLabel[0] = (TextView) this.findViewById(R.id.tv_level_label1);
		mTvLabel[1] = (TextView) this.findViewById(R.id.tv_level_label3);
		mTvDesc = (TextView) this.findViewById(R.id.tv_type_desc);
		mTvAuth = (TextView) this.findViewById(R.id.tv_credit_auth);
		mTvCustName = (TextView) this.findViewById(R.id.tv_custom_name);
		mTvCustType = (TextView) this.findViewById(R.id.tv_custom_type);
		// The adapter starts with an empty list and gets pages only after the first successful
		// response calls notifyDataSetChanged.
		mAdapter = new AdptTypePager(this.getSupportFragmentManager(), this.getApplicationContext(), mDataList);
		mVpPager = (ViewPager) this.findViewById(R.id.vp_type_page);
		// Swipes and header taps both end up in onPageSelected, which keeps the tier triangles in
		// step with the current page.
		mVpPager.addOnPageChangeListener(this);
		mVpPager.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_header_left_btn:
				this.finish();
				break;
			case R.id.ll_introduce:
				RigntsHintDialog dialog = new RigntsHintDialog(this);
				dialog.show();
				break;
			case R.id.rl_pro1_container:
				// The pager only moves here; the triangle indicator follows through
				// onPageSelected.
				mVpPager.setCurrentItem(0);
				break;
			case R.id.rl_pro3_container:
				mVpPager.setCurrentItem(1);
				break;

			default:
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Only the triangle whose index equals the page stays visible; position 1 shows
		// mIvTriangle[1] and hides mIvTriangle[0].
		for (int i = 0; i < mIvTriangle.length; i++) {
			if (position == i) {
				mIvTriangle[i].setVisibility(View.VISIBLE);
			} else {
				mIvTriangle[i].setVisibility(View.GONE);
			}
		}
	}
	/** 接口区域 */

	private SimpleObserver<JSONEntity<MyRightsBean>> mGetMyRights = new SimpleObserver<JSONEntity<MyRightsBean>>() {
		@Override
		public void onNext(JSONEntity<MyRightsBean> response) {
			// Only code "0000" counts as success; any other code shows the server message as a
			// notification.
			if (response != null && "0000".equals(response.getCode())) {
				myRightsBean = response.getObject();
				mDataList.clear();
				if (myRightsBean != null) {
					// MyRights is an inner class, so each instance must be created through the
					// enclosing bean.
					MyRightsBean.MyRights s1 = myRightsBean.new MyRights();
					s1.setLabel(getString(R.string.rights_normal1));
					s1.setContent(getString(R.string.rights_normal_content, myRightsBean.getBaseAmount()));
					mDataList.add(s1);

					MyRightsBean.MyRights s2 = myRightsBean.new MyRights();
					s2.setLabel(getString(R.string.rights_height1));
					// The senior amount must hold exactly two comma-separated values, e.g.
					// "5000,20000" gives "5000" and "20000"; any other count leaves the page
					// without content, but the page is still added.
					String[] split = myRightsBean.getSeniorAmount().split(",");
					if (split.length == 2) {
						s2.setContent(getString(R.string.rights_height_content, split[0], split[1]));
					}
					mDataList.add(s2);
					mTvEdu.setText(getString(R.string.rights_edu, myRightsBean.getExtraAmount()));
					// Falls back to the sale name only when the user name is null; an empty user
					// name is still shown.
					String name = "";
					if (myRightsBean.getUserName() != null) {
						name = myRightsBean.getUserName();
					} else {
						name = myRightsBean.getSaleName();
					}
					mTvCustName.setText(name);

					String checkStatus = myRightsBean.getCheckStatus();
					String authenticStatus = myRightsBean.getAuthenticStatus();
					A.e("checkStatus--" + checkStatus + "--authenticStatus--" + authenticStatus);
						// IS_CHECK shows the notice text with no tap action; breaking lines after
						// each full-width period puts every sentence on its own line.
						if ("IS_CHECK".equals(checkStatus)) {
							mTvAuth.setText(R.string.rights_credit_auth3);
							mTvAuth.setTextColor(getResources().getColor(R.color.red_text1));
							mTvDesc.setText(myRightsBean.getNoticeMsg().replaceAll("。", "。\n"));
							// Clearing the listener removes any tap action left by an earlier
							// response, because the views persist across onResume refreshes.
							mTvAuth.setOnClickListener(null);
						} else if ("NO_PASS".equals(checkStatus)) {
							// NO_PASS shows the refusal message and sends the user to
							// UIModifyInformation to correct their details.
							mTvAuth.setText(R.string.rights_credit_auth2);
							mTvDesc.setText(myRightsBean.getRefuseMsg());
							mTvAuth.setTextColor(getResources().getColor(R.color.red_text));
							mTvAuth.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									startActivity(new Intent(UIMyRights.this, UIModifyInformation.class));
								}
							});
						} else if ("WAIT_CHECK".equals(checkStatus) || "PASS".equals(checkStatus)) {
							// For WAIT_CHECK or PASS, the row offers certification unless
							// authenticStatus is IC_YES, in which case the row is hidden.
							if (!"IC_YES".equals(authenticStatus)) {
								mTvAuth.setText(R.string.rights_credit_auth1);
								mTvAuth.setTextColor(getResources().getColor(R.color.red_text));
								mTvAuth.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										getCreditData();
									}
								});
							} else {
								mTvDesc.setVisibility(View.GONE);
								mTvAuth.setVisibility(View.GONE);
							}
						} else {
							// Any other or null checkStatus hides both the description and the
							// link.
							mTvDesc.setVisibility(View.GONE);
							mTvAuth.setVisibility(View.GONE);

						}
				}
				// Called even when the bean is null, so the pager drops pages left over from an
				// earlier response.
				mAdapter.notifyDataSetChanged();
				// A null bean or edition BASE selects the basic tier; any other edition selects
				// the senior tier.
				if (myRightsBean == null || "BASE".equals(myRightsBean.getEdition())) {
					initState(0);
				} else {
					initState(1);
				}


			} else {
				Tools.showNotify(getApplicationContext(), response.getMsg());
			}
		}
	};

	/**
	 * Case 0 only moves the pager and sets the label; case 1 also lights both progress nodes and
	 * the line before moving to page 1.
	 */
	private void initState(int index) {
		switch (index) {
			case 0:
				mVpPager.setCurrentItem(0);
				mTvCustType.setText(R.string.rights_normal2);
				break;
			case 1:
				setState(0, 1);
				setLine(0, 1);
				mVpPager.setCurrentItem(1);
				mTvCustType.setText(R.string.rights_height2);
				break;
		}
	}

	/**
	 * The argument values are ignored and only their count matters: setState(0, 1) styles entries
	 * 0 and 1.
	 */
	private void setState(int... id) {
		for (int i = 0; i < id.length; i++) {
			mTvLabel[i].setTextColor(getResources().getColor(R.color.white));
			mIvState[i].setBackgroundResource(R.drawable.icon_progress_arrive);
		}
	}

	/**
	 * As with setState, only the number of arguments counts; each of the first id.length lines
	 * gets the reached drawable.
	 */
	private void setLine(int... id) {
		for (int i = 0; i < id.length; i++) {
			mIvLine[i].setBackgroundResource(R.drawable.line_arrive);
		}
	}

	/**
	 * 获取当前认证进度
	 */

	private void getCreditData() {
		/* 效验入参 */
		if (!checkParam()) {
			// checkParam has already shown a toast, so the method just returns with no request
			// sent.
			return;
		}
		/* 判断网络是否连接 */
		else if (!Tools.isNetAvail(UIMyRights.this)) {
			// Without a network connection no request is sent and isRzing stays false.
			Tools.showToast(this,getString(R.string.no_net_conn));
		} else {
			// Set before submitting and cleared by the handler once a result or error message
			// arrives.
			isRzing = true;
			/* 开始请求 */
			Tools.showDialog(UIMyRights.this);
			// The network call runs on the pool thread. Results come back to the handler as T0_PROGRESS_DATA_SUCCESS
			// on success or HANDLE_ERR on error.
			Runnable task = new Runnable() {
				@Override
				public void run() {
					T0ProgressData t0ProgressData = null;
					String url = "https://app.example/customerapp//getCurrentProcess";
					try {
						HashMap<String, String> params = new HashMap<>();
						params.put("customerNo", AppContext.getCustomerNo());
						String rev = Caller.doPost1(params, null, url);
						// Parsing happens inside the try, so a parse failure also reaches the
						// handler, as FINAL_ERR.
						t0ProgressData = LefuTMsgParser.parseT0ProcessData(rev);
						// The handler was created on the main thread with that thread's Looper, so
						// processData runs on the UI thread even though this code runs on the
						// pool.
						UIHelper.sendMsgToHandler(UIMyRights.this.handler, A.T0_PROGRESS_DATA_SUCCESS, t0ProgressData);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(UIMyRights.this.handler, A.HANDLE_ERR, e);
					} catch (Exception e) {
						A.e("final err,", e);
						// Any failure that is not a WSError reaches the handler as WSError code
						// FINAL_ERR.
						UIHelper.sendMsgToHandler(UIMyRights.this.handler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
					}
				}
			};
			// The task runs on the shared pool thread; this method returns at once, leaving the
			// loading dialog open.
			AppContext.mPool.execute(task);
		}
	}

	private boolean checkParam() {
		boolean isValid = true;

		/* 效验用户编号 */
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			Tools.showToast(this, this.getResources()
					.getString(R.string.xinyong_card_rz_customer_no_empty));
			isValid = false;
		}
		return isValid;
	}

	/**
	 * 开启对应的认证流程
	 *
	 * @param t0ProgressData 对应的账号信息
	 */
	protected void processData(T0ProgressData t0ProgressData) {
		// Only code "00" means success; otherwise the message from the result is shown.
		if (TextUtils.equals(t0ProgressData.code, "00")) {
			// 当前账户的认证阶段
			String posType = t0ProgressData.posType;
			// An empty posType means the account has no certification stage to continue, so only a
			// toast appears.
			if (TextUtils.isEmpty(posType)) {
				Tools.showToast(this, "本用户不支持认证提额");
			} else {
				String resultCode = t0ProgressData.resultCode;
				// Tools.T0SkipProcess receives posType and resultCode and chooses the next
				// certification screen.
				Tools.T0SkipProcess(this, posType, resultCode);
			}
		} else {
			Tools.showToast(this, t0ProgressData.msg);
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message, success or error, first resets both flags and closes the loading
			// dialog.
			isSending = false;
			isRzing = false;
			Tools.closeDialog();
			switch (msg.what) {
				/* 异常 */
				case A.HANDLE_ERR:
					final WSError err = (WSError) msg.obj;

					// Code 790 shows the mapped message, logs the user out, opens the login screen
					// and exits through AppManager.
					if (err.getErrCode() == 790) {
						Tools.showToast(UIMyRights.this,AppContext.msgCodeMap.getByCode(err.getMessage(), CodeType.LT));
						AppContext.logout(UIMyRights.this);
						UIMyRights.this
								.startActivity(new Intent(UIMyRights.this, UILogin.class));
						AppManager.getInstance().exit();
					} else if (err.getErrCode() == 784) {
						// Code 784 is handed to UIHelper.commErrProcess; other codes try
						// Tools.showCommonErr before falling back to the raw message.
						UIHelper.commErrProcess(UIMyRights.this, err);
					} else if (Tools.showCommonErr(UIMyRights.this,err)){
						// common errors are already shown
					} else {
						Tools.showToast(UIMyRights.this, err.getMessage());
					}
					break;
				case A.T0_PROGRESS_DATA_SUCCESS:
					// The cast relies on the worker sending T0ProgressData with exactly this
					// message code.
					T0ProgressData t0ProgressData = (T0ProgressData) msg.obj;
					processData(t0ProgressData);
					break;
			}
		}
	};

}
