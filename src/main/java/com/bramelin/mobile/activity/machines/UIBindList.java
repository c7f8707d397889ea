/*
 * Shows the devices bound to the current customer and the agent's phone number, and reports device
 * events. initViews wires the RecyclerView adapter to mDataList and requests the agent phone. Only
 * when the launching intent sets IsVip does it also fetch the card rate through a separate
 * Retrofit request. onResume shows a progress dialog and reloads the device list every time the
 * screen returns, and the list observer closes that dialog on either outcome. The activity
 * subscribes to EventBus only between onStart and onStop, and destroy closes the bind dialog and
 * cancels a pending rate request.
 */
package com.bramelin.mobile.activity.machines;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.adapter.AdptBindList;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.model.CustomerAppModel;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.okhttp.responseBean.DeviceInfoListBean;
import com.bramelin.okhttp.responseBean.FindDeviceInfoBean;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.SwipInfoShowBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class UIBindList extends BaseActivity {
	/*
	 * 显示已绑定的设备列表
	 */
	@BindView(R.id.tv_agent_phone)
	TextView mTvPhone;
	@BindView(R.id.tv_notice_info)
	TextView mTvNoticeInfo;
	@BindView(R.id.rv_list_view)
	RecyclerView mRcListView;

	private MobileExtraserverModel mMesModel;/* 手机应用接口管理 */
	private AdptBindList mAdapter;
	/**
	 * Owned here and shared with the adapter. It is cleared and refilled in place so the adapter
	 * keeps a valid reference.
	 */
	private List<FindDeviceInfoBean> mDataList = new ArrayList<>();
	private boolean IsVip;
	/**
	 * The pending rate request, kept so that destroy can cancel it.
	 */
	private Call<SwipInfoShowBean> call;
	private CustomerAppModel mCustomerAppModel;

	@Override
	public int layoutResId() {
		return R.layout.activity_bind_list;
	}

	/** 初始化控件 */
	@Override
	public void initViews() {
		mMesModel = new MobileExtraserverModel(this);
		mCustomerAppModel = new CustomerAppModel(this);
		setTitle(R.string.tool_title_my_ishua);
		mAdapter = new AdptBindList(this, mDataList);
		mRcListView.setLayoutManager(new LinearLayoutManager(this));
		mRcListView.setAdapter(mAdapter);
		mMesModel.getAgentPhone(AppContext.getCustomerNo(), mPhoneObserver);
		IsVip = getIntent().getBooleanExtra("IsVip", false);
		if (IsVip) {
			getSwipCardData(AppContext.getProductType(),
					AppContext.getCustomerNo());// 取费率
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This dialog is closed by both callbacks of mFindObserver.
		Tools.showDialog(this);
		mMesModel.findDeviceInfo(AppContext.getCustomerNo(), mFindObserver);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@OnClick({ R.id.tv_agent_phone })
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_agent_phone:
			// The tag holds the raw number and is set only after a number long enough to format
			// arrives, so clicks before then do nothing.
			if (mTvPhone.getTag() != null) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ mTvPhone.getTag().toString())));
			}
			break;
		default:
			break;
		}
	}

	private SimpleObserver<JSONEntity<Map<String, String>>> mPhoneObserver = new SimpleObserver<JSONEntity<Map<String, String>>>() {
		@Override
		public void onError(Throwable e) {
			Tools.showNotify(UIBindList.this, getString(R.string.device_service_phone_error));
		}

		@Override
		public void onNext(JSONEntity<Map<String, String>> entity) {
			if (entity != null && entity.getObject() != null) {
				Map<String, String> data = entity.getObject();
				String phoneNo = data.get("phoneNo");
				// Numbers of seven or fewer characters leave the view untouched. Longer numbers
				// are split 3-4-rest, so the eleven characters abcdefghijk display as
				// abc-defg-hijk, while the tag keeps the raw form for dialing.
				if (phoneNo.length() > 7) {
					StringBuffer sb = new StringBuffer(phoneNo.substring(0, 3));
					sb.append("-").append(phoneNo.substring(3, 7)).append("-")
							.append(phoneNo.substring(7));
					mTvPhone.setTag(phoneNo);
					mTvPhone.setText(sb.toString());
					mTvPhone.setEnabled(true);
				}
			}
		}

	};

	private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {

		@Override
		public void onError(Throwable e) {
			Tools.closeDialog();
			Tools.showNotify(UIBindList.this, getString(R.string.device_get_device_error));
		}

		@Override
		public void onNext(DeviceInfoListBean response) {
			Tools.closeDialog();
			// Only errCode "00" refreshes the list. A null position list keeps the previous rows
			// but still notifies, and any other code changes nothing on screen.
			if ("00".equals(response.errCode)) {
				if (response.getPosList() != null) {
					mDataList.clear();
					mDataList.addAll(response.getPosList());
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Runs on the main thread whatever thread posted the message, and casts the failure reason in
	 * msg.obj to a String.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message msg) {
		switch (msg.what) {
		// Codes -100 and -2 also mark initialisation as failed, while -300 and 818 only report.
		// With isBindOneDevice set, the dialog shows the reason text; otherwise it shows one
		// generic multiple-device failure.
		case -100:
			// 初始化失败
			AppContext.setInitSuccess(this, false);
			String initfailereason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "设备初始化失败，原因：" + initfailereason);
			} else {
				Tools.showFailedMultiple(this);
			}

			break;
		case 100:
			// 初始化成功
			Tools.showSuc(this);
			break;
		case -2:
			// 签到失败
			AppContext.setInitSuccess(this, false);
			String signfailereason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "签到失败原因" + signfailereason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
		case -300:
			// 设备打开失败
			String openrason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "设备打开失败，原因：" + openrason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
		case 818:
			// 蓝牙连接失败
			String failrason = (String) msg.obj;
			if (AppContext.isBindOneDevice) {
				Tools.showFailed(this, "蓝牙连接失败，原因：" + failrason);
			} else {
				Tools.showFailedMultiple(this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Cancelling the stored call makes its onFailure return early, so no notice appears after the
	 * screen is gone.
	 */
	@Override
	public void destroy() {
		Tools.closeBindMachinesDialog();
		if (call != null) {
			call.cancel();
		}
	}

	/**
	 * 取刷卡费率
	 * 
	 * @param protype 产品类型
	 * @param cuno 客户号
	 */
	private void getSwipCardData(final String protype, String cuno) {
		// 1.检查网络
		if (!Tools.isNetAvail(this)) {
			Tools.showNotify(this, "请检查网络");
			return;
		}
		// 2.提交数据
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ServerAddress.url("https://api.example/customerapp/"))
				.addConverterFactory(GsonConverterFactory.create()).build();
		RequestSwipDataService service = retrofit
				.create(RequestSwipDataService.class);
		String productType = protype;
		// The network, product type and login key checks each show a notice and return before any
		// request is sent. The Retrofit instance is rebuilt on every call.
		if (TextUtils.isEmpty(productType)) {
			Tools.showNotify(this, "首页数据校验失败");

			return;
		}

		String loginKey = AppContext.getLoginKey();
		if (TextUtils.isEmpty(loginKey)) {
			Tools.showNotify(this, "首页数据校验失败");
			return;
		}
		// The call is stored before enqueueing so destroy can cancel it. Retrofit on Android
		// delivers these callbacks on the main thread, which lets them show notices directly.
		call = service.loadRepo(cuno, productType, loginKey);
		call.enqueue(new Callback<SwipInfoShowBean>() {
			@Override
			public void onResponse(Call<SwipInfoShowBean> call,
					Response<SwipInfoShowBean> response) {
				try {
					if (response != null) {
						SwipInfoShowBean body = response.body();
						if (body != null) {
							// Only returnCode "0000" with a non-null object saves the card rate
							// and shows bind success. "0000" without an object does nothing, and
							// any other code shows returnMsg or fallback text.
							if (TextUtils.equals(body.returnCode, "0000")) {
								if (body.object != null) {
									SwipInfoShowBean.Obj object = body.object;
									AppLogger.info("swip data"
											+ object.cardRate);
									AppContext.setRate(UIBindList.this,
											object.cardRate);
									Tools.showBindSuc(UIBindList.this);
								}

							} else {
								String s;
								if (TextUtils.isEmpty(body.returnMsg)) {
									s = "获取数据失败";
								} else {
									s = body.returnMsg;
								}

								Tools.showNotify(UIBindList.this, s);
							}

						} else {
							Tools.showNotify(UIBindList.this, "提交数据失败！");
							// The error body is read only for logging. Reading it can throw
							// IOException, which the surrounding catch logs.
							ResponseBody error = response.errorBody();
							if (error != null) {
								String e = error.string();
								AppLogger.error("get swip data error" + e);
							}

						}
					} else {
						Tools.showNotify(UIBindList.this, "提交数据失败！");
					}
				} catch (Exception e) {
					AppLogger.error("get swip data exception" + e);
				}

			}

			@Override
			public void onFailure(Call<SwipInfoShowBean> call, Throwable t) {
				if (call.isCanceled()) {
					return;
				}
				Tools.showNotify(UIBindList.this, "提交数据失败！");
			}
		});
	}

	/**
	 * A form-encoded POST to getCustomerFeeInfo, relative to the base URL built in
	 * getSwipCardData, sending customerNo, productType and loginKey.
	 */
	public interface RequestSwipDataService {
		@FormUrlEncoded
		@POST("getCustomerFeeInfo")
		Call<SwipInfoShowBean> loadRepo(
				@Field("customerNo") String customerNo,
				@Field("productType") String productType,
				@retrofit2.http.Field("loginKey") String loginKey);
	}
}
