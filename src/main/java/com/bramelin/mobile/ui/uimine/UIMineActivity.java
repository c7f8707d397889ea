/*
 * Drives the account page. On every resume it requests the bound-device list and, when online, the
 * user profile. Their callbacks store results in AppContext and post EventBus Message codes
 * (900/-900 for the profile, 1900 for devices), which onMessage turns into view updates on the
 * main thread. Logout is a chain: the logout click unregisters push, the observer posts 700 either
 * way, logOutProcess calls the server on a pool thread, and its 800 or -800 reply leads to exit,
 * directly or after processOut closes the reader. Messages are only received between onStart and
 * onStop, so a reply that arrives while the page is stopped is lost.
 */
package com.bramelin.mobile.ui.uimine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.machines.UIBindList;
import com.bramelin.mobile.activity.machines.UIDeviceList;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.model.MobilelrModel;
import com.bramelin.mobile.ui.UIChgPwd;
import com.bramelin.mobile.ui.UIFeedBack;
import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.ui.login.UIPerfectInformation;
import com.bramelin.mobile.ui.setting.UIMyRights;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeInfo;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.DeviceInfoListBean;
import com.bramelin.okhttp.responseBean.FindDeviceInfoBean;
import com.bramelin.okhttp.responseBean.MinePageDataBean;
import com.bramelin.okhttp.responseBean.MsgCenterBaseResponseBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;
import com.newland.controller.Listener.CloseDeviceListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observer;

public class UIMineActivity extends BaseActivity implements View.OnClickListener {

	@BindView(R.id.tv_nick_name)
	TextView mNickName;
	@BindView(R.id.tv_user_number)
	TextView mTvUserNumber;
	@BindView(R.id.sv_header_img)
	SimpleDraweeView mHeaderImg;
	@BindView(R.id.tv_exit_login)
	TextView mTvExitLogin;
	@BindView(R.id.tv_header_title)
	TextView mHeaderTitle;

	@BindView(R.id.rl_user_info)
	RelativeLayout mUserinfo;
	@BindView(R.id.rl_settle_info)
	RelativeLayout mSettleInfo;
	@BindView(R.id.rl_my_ishua)
	RelativeLayout mIshua;
	@BindView(R.id.rl_robot_service)
	RelativeLayout mRobotService;
	@BindView(R.id.rl_feed_back)
	RelativeLayout mFeedBack;
	@BindView(R.id.rl_about_ishua)
	RelativeLayout mAboutIshua;
	@BindView(R.id.tv_nick_arrow)
	ImageView mNickArrow;
	@BindView(R.id.rl_promote_limit)
	RelativeLayout mPromoteLimit;

	@BindView(R.id.iv_user_info)
	ImageView mIvUserInfo;
	@BindView(R.id.rl_trade_manage)
	RelativeLayout mTradeManage;
	@BindView(R.id.ll_user_number)
	LinearLayout mUserNumber;
	@BindView(R.id.ll_complete_info)
	LinearLayout mCompleteInfo;
	@BindView(R.id.rl_modify_password)
	RelativeLayout mModifyPassword;

	/**
	 * Used as the event name in every Tools.dataCount call in onClick, so all menu taps are
	 * counted under one event with the item label as its value.
	 */
	private String event_id = "mine_page";

	private MobileExtraserverModel mMesModel;
	private MobilelrModel mModel;
	private MinePageDataBean mInfoBean;
	/**
	 * Set in logOutProcess and never cleared in this class, so a second logout attempt on the same
	 * instance is ignored even after a failure.
	 */
	private boolean isSending;
	/**
	 * Profile callback for mMesModel.loadData. Only returnCode "0000" counts as success: it stores
	 * the issuer flag, the isFormal flag and a card label in AppContext, keeps the bean for the
	 * user-info screen and posts 900. Any other non-empty code posts -900 with returnMsg. A null
	 * response or an empty code only closes the dialog and posts nothing.
	 */
	private GenericsCallback2<MinePageDataBean> mGetDataCall = new GenericsCallback2<MinePageDataBean>() {

		@Override
		public void onResponse(MinePageDataBean response, int id) {
			Tools.closeDialog();
			A.e("获取信息返回");
			if (response != null) {
				if (!TextUtils.isEmpty(response.returnCode)) {
					if (TextUtils.equals(response.returnCode, "0000")) {
						isGetDataSucc = true;
						AppContext.setSettleCareFlag(UIMineActivity.this, response.getIssuer());
						AppContext.setIsFormal(UIMineActivity.this, response.getIsFormal());
						if (!TextUtils.isEmpty(response.getCardNo())) {
							// The label is the bank name plus the card's last four characters,
							// e.g. card "6222001234" gives "Bank(1234)". This requires cardNo to
							// have at least four characters.
							AppContext.setSettleCareName(UIMineActivity.this, response.getBankName() + "(" + response.getCardNo().substring(response.getCardNo().length() - 4, response.getCardNo().length()) + ")");
						}
						A.e("AppContext.setSettleCareFlag--------" + AppContext.getSettleCareFlag());
						A.e("AppContext.setSettleCareName--------" + AppContext.getSettleCareName());
						A.e("AppContext.setIsFormal--------" + AppContext.getIsFormal() + "---" + response.getIsFormal());
						mInfoBean = response;
						A.i(" success");
						EventBus.getDefault().post(UIHelper.obtainMsg(900));
					} else {
						A.e("fail");
						isGetDataSucc = false;
						EventBus.getDefault().post(UIHelper.obtainMsg(-900, response.returnMsg));
					}
				}
			}
		}
	};
	/**
	 * Read by the user-info click: a stored bean from an earlier success is not enough if the
	 * latest load failed.
	 */
	private boolean isGetDataSucc;
	/**
	 * Push-unregister result for the logout chain. Both onError and onNext post 700, so logout
	 * continues whether or not the unregister succeeded; the result only decides the toast and the
	 * log line.
	 */
	private Observer<MsgCenterBaseResponseBean> unBindJpushObserver = new Observer<MsgCenterBaseResponseBean>() {

		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable e) {
			Tools.closeDialog();
			if (!TextUtils.isEmpty(e.toString())) {
				Tools.showToast(UIMineActivity.this, e.toString());
			}
			A.e("msg center register,failed:", e);
			EventBus.getDefault().post(UIHelper.obtainMsg(700));
		}

		@Override
		public void onNext(MsgCenterBaseResponseBean response) {
			Tools.closeDialog();
			if (response != null) {
				if (!TextUtils.isEmpty(response.code)) {
					if (TextUtils.equals(response.code, "0000")) {
						A.i("msg center unregister Jpush success");
					} else {
						A.e("msg center unregister Jpush fail");
					}
				}
			}
			EventBus.getDefault().post(UIHelper.obtainMsg(700));
		}
	};
	/**
	 * Filled from the last successful device query and handed to UIBindList as the "mList" extra.
	 */
	private ArrayList<FindDeviceInfoBean> mDeviceList;
	/**
	 * 0 means no bound device, 1 means a usable device with a MAC was found or stored, and -1
	 * means the scan found no entry with a MAC.
	 */
	private int isHasDevice = 0;
	DevizeInfo devizeInfo;
	/**
	 * Device-query observer. Only errCode "00" changes state. An empty list marks the user unbound
	 * and clears the init and activity flags. A non-empty list marks the user bound, then either
	 * rebuilds the device from the list or reuses the stored one. 1900 is posted in every case.
	 */
	private SimpleObserver<DeviceInfoListBean> mFindObserver = new SimpleObserver<DeviceInfoListBean>() {

		@Override
		public void onNext(DeviceInfoListBean response) {
			Tools.closeDialog();
			A.e("---有活动机具1---");
			if ("00".equals(response.errCode)) {
				if (response.getPosList() == null || response.getPosList().isEmpty()) {
					A.e("设置成未绑定机具");
					AppContext.setDeviceIsBind(UIMineActivity.this, false);

					isHasDevice = 0;
					AppContext.setInitSuccess(UIMineActivity.this, false);
					AppContext.setActivityDevice(UIMineActivity.this, false);
				} else {
					AppContext.setDeviceIsBind(UIMineActivity.this, true);
					mDeviceList = response.getPosList();
					A.e("mDevicelist========" + mDeviceList.size());
					// The list is scanned only when any of the stored serial, MAC, name or type is
					// missing. Otherwise the locally stored device is kept.
					if (TextUtils.isEmpty(AppContext.getSn()) || TextUtils.isEmpty(AppContext.getMachineUniqueID()) || TextUtils.isEmpty(AppContext.getDevName()) || AppContext.getCurrDevizeType() == DevizeType.NULL) {
						// Each scanned entry overwrites the stored serial and type until the first
						// one with a MAC. That entry also sets the MAC, the name and the
						// DeviceInfo, and the loop stops there. Example: for [A without MAC, B
						// with MAC], the stored serial and type come from B and isHasDevice is 1.
						// If neither has a MAC, the last entry's serial and type stay stored and
						// isHasDevice is -1.
						for (FindDeviceInfoBean bean : mDeviceList) {
							// The activity flag only gets set to true here, never back to false,
							// and only for entries reached before the break.
							if ("Y".equals(bean.getIsActivitySn())) {
								AppContext.setActivityDevice(UIMineActivity.this, true);

							}

							AppContext.setSn(UIMineActivity.this, bean.getPosSn());
							AppContext.setCurrDevizeType(UIMineActivity.this, DevizeType.getDevizeTypeFromName(bean.getType()));
							A.e("bean.getUuid()======" + bean.getPosMac());
							A.e("bean.getPosName()=======" + bean.getPosName());
							if (TextUtils.isEmpty(bean.getPosMac())) {
								isHasDevice = -1;
							} else {
								AppContext.setMachineUniqueID(UIMineActivity.this, bean.getPosMac());
								AppContext.setDevName(UIMineActivity.this, bean.getPosName());
								devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
								devizeInfo.setName(AppContext.getDevName());
								devizeInfo.setId(AppContext.getMachineUniqueID());
								AppContext.setDeviceInfo(false, devizeInfo, UIMineActivity.this);
								isHasDevice = 1;
								break;
							}

						}
						A.e("getSn()＝＝＝＝＝＝＝" + AppContext.getSn() + " MachineUniqueID: " + AppContext.getMachineUniqueID() + " DevName:" + AppContext.getDevName() + " CurrDevizeType: " + AppContext.getCurrDevizeType());
					} else {
						A.e("使用本地存储的设备信息");
						A.e("AppContext.getSn()＝＝＝＝＝＝＝" + AppContext.getSn());
						A.e("AppContext.getMachineUniqueID()＝＝＝＝＝＝＝" + AppContext.getMachineUniqueID());
						A.e("AppContext.getDevName()＝＝＝＝＝＝＝" + AppContext.getDevName());
						A.e("AppContext.getCurrDevizeType()＝＝＝＝＝＝＝" + AppContext.getCurrDevizeType());
						isHasDevice = 1;
						devizeInfo = new DevizeInfo(AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH);
						devizeInfo.setName(AppContext.getDevName());
						devizeInfo.setId(AppContext.getMachineUniqueID());
						AppContext.setDeviceInfo(false, devizeInfo, UIMineActivity.this);
					}

				}
			}
			// Posted even when errCode is not "00", so the badges then show whatever bind and
			// activity flags were stored before.
			EventBus.getDefault().post(UIHelper.obtainMsg(1900));
		}
	};
	@BindView(R.id.iv_huodong)
	ImageView mHuoDong;
	@BindView(R.id.tv_unbind)
	TextView mUbind;

	@Override
	public int layoutResId() {
		return R.layout.mine_layout;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration here pairs with the unregister in onStop. Results from callbacks that
		// finish while stopped are not delivered to this page.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void initViews() {
		mHeaderTitle.setText("我的");
		mTvExitLogin.setVisibility(View.VISIBLE);
		mTvExitLogin.setText("退出登录");

		mMesModel = new MobileExtraserverModel(this);
		mModel = new MobilelrModel(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
		// Sent before the network check, so the device query is issued even offline. Only the
		// profile request is gated.
		mMesModel.findDeviceInfo(AppContext.getCustomerNo(), mFindObserver);
		if (!Tools.isNetAvail(UIMineActivity.this)) {
			Tools.showNotify(UIMineActivity.this, UIMineActivity.this.getResources().getString(R.string.no_net));
		} else {
			if (AppContext.getCustomerNo() != null) {
				Tools.showDialog(this);
				// The dialog shown here is closed by mGetDataCall.
				mMesModel.loadData(mGetDataCall);
				A.e("请求用户数据");
			} else {
				Tools.showNotify(UIMineActivity.this, "用户编号为空");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}

	@Override
	@OnClick({R.id.tv_exit_login, R.id.rl_user_info, R.id.rl_settle_info, R.id.rl_trade_manage, R.id.rl_promote_limit, R.id.rl_my_ishua, R.id.rl_modify_password, R.id.rl_robot_service, R.id.rl_feed_back, R.id.rl_about_ishua})
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_exit_login:
				Tools.dataCount(UIMineActivity.this, event_id, "mine", "退出登录");
				if (!Tools.isNetAvail(UIMineActivity.this)) {
					Tools.showNotify(UIMineActivity.this, UIMineActivity.this.getResources().getString(R.string.no_net));
				} else {
					unBindMsgCenterJpush("LFT");
				}
				break;
			case R.id.rl_user_info:
				Tools.dataCount(UIMineActivity.this, event_id, "mine", "个人信息");
				// Ignored until a profile has loaded at least once.
				if (mInfoBean != null) {
					if ("N".equals(AppContext.getIsFormal())) {
						UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UIPerfectInformation.class));
					} else {
						if (isGetDataSucc) {
							Intent intent = new Intent(UIMineActivity.this, UIUserInfoActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("mInfoBean", mInfoBean);
							intent.putExtras(bundle);
							UIMineActivity.this.startActivity(intent);
						} else {
							// Posts -900 with no obj, so onMessage shows the generic network error
							// text.
							EventBus.getDefault().post(UIHelper.obtainMsg(-900));
						}

					}

				}

				break;
			case R.id.rl_trade_manage:
				Tools.dataCount(UIMineActivity.this, event_id, "mine", "交易管理");
				if ("Y".equals(AppContext.getIsFormal())) {
					UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UITradeManageActivity.class));
				} else if ("N".equals(AppContext.getIsFormal())) {
					Tools.showNotify(UIMineActivity.this, "请先完善个人信息");
					UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UIPerfectInformation.class));
				}
				break;
			case R.id.rl_promote_limit:
				Tools.dataCount(UIMineActivity.this, event_id, "mine", "我的权益");
				if ("Y".equals(AppContext.getIsFormal())) {
					UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UIMyRights.class));
				} else if ("N".equals(AppContext.getIsFormal())) {
					Tools.showNotify(UIMineActivity.this, "请先完善个人信息");
					UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UIPerfectInformation.class));
				}

				break;
			case R.id.rl_settle_info:
				Tools.dataCount(UIMineActivity.this, event_id, "mine", "结算信息");
				if ("Y".equals(AppContext.getIsFormal())) {
					UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UISettlementInfo.class));
				} else if ("N".equals(AppContext.getIsFormal())) {
					Tools.showNotify(UIMineActivity.this, "请先完善个人信息");
					UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UIPerfectInformation.class));
				}

				break;
			case R.id.rl_my_ishua:
				Tools.dataCount(UIMineActivity.this, event_id, "mine", "我的i刷");
				A.e("绑定标记---" + isHasDevice);
				if ("Y".equals(AppContext.getIsFormal())) {
					// When initDevice returns false it has already opened UIDeviceList itself.
					// Otherwise isHasDevice 0 opens the device list, and both 1 and -1 open the
					// bind list with the cached entries.
					if (initDevice()) {
						Intent intent = new Intent();
						if (isHasDevice == 0) {
							//没有绑定机器
							AppContext.setDeviceIsBind(UIMineActivity.this, false);
							intent.setClass(UIMineActivity.this, UIDeviceList.class);
						} else {
							intent.putExtra("mList", mDeviceList);
							intent.setClass(UIMineActivity.this, UIBindList.class);
						}
						UIMineActivity.this.startActivity(intent);
					}

				} else if ("N".equals(AppContext.getIsFormal())) {
					UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UIPerfectInformation.class));
				}

				break;
			case R.id.rl_modify_password:
				Tools.dataCount(UIMineActivity.this, event_id, "mine", "修改密码");
				UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UIChgPwd.class));
				break;
			case R.id.rl_robot_service:
				Tools.dataCount(UIMineActivity.this, event_id, "mine", "i刷说明书");
				UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UIIntroduction.class));
				break;
			case R.id.rl_feed_back:
				Tools.dataCount(UIMineActivity.this, event_id, "mine", "意见反馈");
				UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UIFeedBack.class));
				break;
			case R.id.rl_about_ishua:
				Tools.dataCount(UIMineActivity.this, event_id, "mine", "关于示例支付");
				UIMineActivity.this.startActivity(new Intent(UIMineActivity.this, UIAboutLFT.class));
				break;
			default:
				break;
		}
	}

	/**
	 * First step of logout. It re-checks the network and customer number, then hands off to
	 * unBindJpushObserver, which continues the chain with 700.
	 */
	private void unBindMsgCenterJpush(String appName) {
		A.e("极光id" + AppContext.getJpushRegistionId());
		if (!Tools.isNetAvail(UIMineActivity.this)) {
			Tools.showNotify(UIMineActivity.this, UIMineActivity.this.getResources().getString(R.string.no_net));
		} else {
			if (AppContext.getCustomerNo() != null) {
				Tools.showDialog(this);
				mMesModel.unBindMsgCenterJpush(appName, unBindJpushObserver);
			} else {
				Tools.showNotify(UIMineActivity.this, "用户编号为空");
			}
		}
	}

	/**
	 * Runs logout on AppContext.mPool because Caller.doPost1 returns the response synchronously.
	 * The result comes back to the main thread as an EventBus message.
	 */
	protected void logOutProcess() {
		if (isSending) {
			return;
		}

		isSending = true;
		Tools.showDialog(this);
		AppContext.mPool.execute(new Runnable() {
			@Override
			public void run() {
				logout();
			}
		});
	}

	/**
	 * 用户登出服务
	 */
	private void logout() {
		// The login key is sent both as a form parameter and as the second doPost1 argument.
		Map<String, String> params = new HashMap<String, String>();
		params.put("operatorCode", AppContext.getOperatorCode());
		params.put("lefutongLoginKey", AppContext.getLtLoginKey());
		A.e("operatorCode--->" + AppContext.getOperatorCode() + "customerNo--->" + AppContext.getCustomerNo());
		try {

			String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://v.payment.example/mobilelr/logout.json");

			// 800 leads straight to exit. A WSError posts -800 instead, which makes onMessage
			// close the reader first in processOut. Exceptions other than WSError are not caught
			// here.
			EventBus.getDefault().post(UIHelper.obtainMsg(800));

			A.i(rev);
		} catch (WSError e) {

			e.printStackTrace();
			EventBus.getDefault().post(UIHelper.obtainMsg(-800));
		}
	}

	// 关闭设备
	protected void processOut() {
		// M35 and LD18 enter this branch only with a non-null landiMPOS, LD18 also only with a
		// passing link check made with the M35 type.
		if (AppContext.landiMPOS != null && (AppContext.getCurrDevizeType() == DevizeType.M35 || (AppContext.getCurrDevizeType() == DevizeType.LD18 && Tools.checkBtLink(DevizeType.M35)))) {
			AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
				@Override
				public void closeSucc() {
					exit();
				}
			});
		} else if (AppContext.getCurrDevizeType() == DevizeType.C821 && AppContext.controller != null && Tools.checkBtLink(DevizeType.C821)) {
			AppContext.controller.stop();
			exit();
		} else if (AppContext.getCurrDevizeType() == DevizeType.ME30 && AppContext.newLandPos != null && AppContext.posExist) {

			AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
				@Override
				public void result(int eventId) {
					if (eventId == 0) {
						exit();
					} else {
						A.i("close the ME30 bluetooth failed" + " eventId:" + AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
					}
				}
			});
		} else if (AppContext.getCurrDevizeType() == DevizeType.M188 && AppContext.bTbbposCaller != null && AppContext.btBbposConnectState) {
			AppContext.bTbbposCaller.disconnectBTv2();
			exit();
		} else if (AppContext.getCurrDevizeType() == DevizeType.TY && AppContext.lfMposApi != null
				&& AppContext.lfMposApi.TYMposIsConnected()) {
			AppContext.lfMposApi.TYMposCloseDevice(new com.whty.lfmposlib.listener.CloseDeviceListener() {

				@Override
				public void onError(int arg0, String arg1) {

				}

				@Override
				public void closeSucc() {
					exit();
				}
			});
		} else if (AppContext.getCurrDevizeType() == DevizeType.Qpos && AppContext.qpos != null && Tools.checkBtLink(DevizeType.Qpos)) {
			AppContext.qpos.disconnectBT();
			exit();
		} else if (AppContext.getCurrDevizeType() == DevizeType.IC && AppContext.AcApi != null && Tools.checkBtLink(DevizeType.IC)) {
			AppContext.AcApi.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {
				@Override
				public void closeSucc() {
					exit();
				}
			});
		} else if (AppContext.getCurrDevizeType() == DevizeType.DL && AppContext.dlController != null && Tools.checkBtLink(DevizeType.DL)){
			AppContext.dlController.closeDevice(new com.zaldalia.p27.lib.lefu.CloseDeviceListener() {
				@Override
				public void closeSucc() {
					exit();
				}
			});
		}else {
			// With no connected reader to close, the stored type is reset before exiting.
			AppContext.setCurrDevizeType(this, DevizeType.NULL);
			exit();
		}
	}


	/**
	 * 退出登录
	 */
	private void exit() {
		AppContext.logout(this);
		A.i("退出登录成功");
		this.startActivity(new Intent(this, UILogin.class));
		AppManager.getInstance().exit();
	}

	/**
	 * Returns false and opens UIDeviceList itself when the user is not bound or the user device
	 * type is "N". Otherwise it splits the comma-separated type list: "X" sets isBindOneDevice,
	 * while "X,Y" leaves the flag as it was, since it is never cleared here.
	 */
	private boolean initDevice() {
		boolean hasDevice = true;
		A.e("AppContext.getUserDevizeType()======" + AppContext.getUserDevizeType());
		if (!AppContext.isDeviceIsBind() || "N".equals(AppContext.getUserDevizeType())) {
			hasDevice = false;
			A.e("未绑定机具");
			this.startActivity(new Intent(this, UIDeviceList.class));
		} else {
			String[] deviceTypes = AppContext.getUserDevizeType().split(",");
			if (deviceTypes.length == 1) {
				A.i("only one device:" + deviceTypes[0]);
				AppContext.isBindOneDevice = true;
			}
		}

		return hasDevice;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(Message msg) {
		switch (msg.what) {
			case -800:
				A.i("退出登录失败强制关闭设备");
				processOut();
				break;
			case 800:
				exit();

				break;
			case 700:
				// 700 comes from the push-unregister observer and starts the server logout.
				logOutProcess();
				break;
			case 900:

				// Safe to read mInfoBean in this case because 900 is only posted after
				// mGetDataCall has assigned it.
				if ("N".equals(AppContext.getIsFormal())) {
					mCompleteInfo.setVisibility(View.VISIBLE);
					mNickName.setText(getResources().getString(R.string.complete_userinfo));
					mNickName.setTextColor(getResources().getColor(R.color._999999));
					mNickName.setTextSize(14);
					mNickArrow.setVisibility(View.VISIBLE);
				} else if ("Y".equals(AppContext.getIsFormal())) {
					mCompleteInfo.setVisibility(View.VISIBLE);
					mUserNumber.setVisibility(View.VISIBLE);
					mIvUserInfo.setVisibility(View.VISIBLE);
					// A new header image is loaded after clearing Fresco's caches, and the flag is
					// then reset so later resumes reuse the cached image.
					if (AppContext.hasNewHeaderImg) {
						setHeaderImg();
						AppContext.hasNewHeaderImg = false;
					} else {
						setCacheHImg();
					}
					mTvUserNumber.setText("商户编号：" + AppContext.getCustomerNo());
					mNickName.setText(mInfoBean.getName());
					mNickName.setTextColor(getResources().getColor(R.color._333333));
					mNickName.setTextSize(14);
					mNickArrow.setVisibility(View.GONE);
				}
				if ("Y".equals(AppContext.getIsFormal())) {
					// "BASE" and "REGISTER" get the ordinary badge and "SENIOR" the credit-card
					// badge. Any other power value leaves the icon as it was.
					if ("BASE".equals(mInfoBean.getPower()) || "REGISTER".equals(mInfoBean.getPower())) {
						A.e(mInfoBean.toString());
						mIvUserInfo.setVisibility(View.VISIBLE);
						mIvUserInfo.setImageResource(R.drawable.icon_putong);
					} else if ("SENIOR".equals(mInfoBean.getPower())) {
						mIvUserInfo.setVisibility(View.VISIBLE);
						mIvUserInfo.setImageResource(R.drawable.icon_xinyongka);
					}
				}
				break;
			case 1900:
				A.e("是否绑定---" + AppContext.isDeviceIsBind());
				A.e("是否活动机具---" + AppContext.isActivityDevice());
				// The unbound label and the activity badge mirror the AppContext flags set by
				// mFindObserver.
				if (!AppContext.isDeviceIsBind()) {
					mUbind.setVisibility(View.VISIBLE);
				} else {
					mUbind.setVisibility(View.GONE);
				}

				if (AppContext.isActivityDevice()) {
					mHuoDong.setVisibility(View.VISIBLE);
				} else {
					mHuoDong.setVisibility(View.GONE);
				}

				break;

			case -900:
				A.i("请求数据失败");
				// obj is the server's returnMsg from mGetDataCall, or null when posted by the
				// user-info click.
				String reason = (String) msg.obj;
				if (reason == null) {
					Tools.showNotify(UIMineActivity.this, "网络请求错误，请稍后重试");
				} else {
					Tools.showNotify(UIMineActivity.this, "网络请求错误，请稍后重试:" + reason);
				}

				break;
		}
	}

	@Override
	public void destroy() {

	}

	/**
	 * Uses the same download URL as setCacheHImg, built from login key, customer number and user
	 * name through ServerAddress.url. Because the URI does not change, clearing the pipeline
	 * caches is the only thing that forces a fresh download.
	 */
	private void setHeaderImg() {
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		imagePipeline.clearCaches();
		String imageUrl = "https://v.payment.example/mes/user/downloadHeadImg?loginKey=" + AppContext.getLoginKey() + "&customerNo=" + AppContext.getCustomerNo() + "&phoneNo=" + AppContext.getUserName();
		mHeaderImg.setImageURI(Uri.parse(ServerAddress.url(imageUrl)));
	}

	/**
	 * Loads through Fresco with its caches intact, so an image cached earlier for this same URI
	 * can be shown without a new download.
	 */
	private void setCacheHImg() {
		String imageUrl = "https://v.payment.example/mes/user/downloadHeadImg?loginKey=" + AppContext.getLoginKey() + "&customerNo=" + AppContext.getCustomerNo() + "&phoneNo=" + AppContext.getUserName();
		mHeaderImg.setImageURI(Uri.parse(ServerAddress.url(imageUrl)));

	}

}
