/*
 * Shows the merchant settings screen: a list of function entries whose taps open other screens,
 * query credit-limit progress or ask for a password, plus a logout button. refreshData builds the
 * entries from AppContext's function list and a fixed set of local items. The click listener
 * dispatches on each entry's busType. Network work runs on background threads and returns through
 * the handler by message code (1110, HANDLE_ERR, 789, 0). The handler clears the isSending and
 * isRzing flags on every message. Logout unregisters push, posts the logout request, then
 * processOut closes the connected card reader by device type before going back to the login
 * screen.
 */
package com.lansavex.bramelin.mobile.ui;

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
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.lefu.mobile.dialog.HandlerPasswdDialog;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.adptr.MerchantFuncAdapter;
import com.bramelin.mobile.client.bean.ishua.T0ProgressData;
import com.bramelin.mobile.client.bean.lefut.MerchantFuncVO;
import com.bramelin.mobile.client.bean.lefut.MerchantFuncResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.ui.setting.UIMyRights;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.ISettingsView;
import com.bramelin.mobile.widget.PstSetting;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.MsgCenterBaseResponseBean;
import com.newland.controller.Listener.CloseDeviceListener;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Activity on top of ISettingsView. It is the click listener for the logout button and both
 * password-dialog buttons, and the pull-to-refresh listener. It also overrides checkPwdSuccess and
 * onCheckedChanged from its parent.
 */
@SuppressWarnings("deprecation")
public class UISubMerchant extends ISettingsView implements View.OnClickListener , SwipeRefreshLayout.OnRefreshListener{

	protected static final int CHECK_UPDATE_LOG = 1;

	/**
	 * The same list instance is handed to the adapter, and the item-click handler indexes it by
	 * position, so the two must stay in step.
	 */
	private List<MerchantFuncVO> funcList;
	private SwipeRefreshLayout mSwipeLayout;
	private MerchantFuncAdapter adapter;
	private ListView lvFucns;
	/**
	 * Set by logOutProcess so a second logout tap cannot start another request; cleared by every
	 * handler message.
	 */
	private boolean isSending;
	/**
	 * Set when the credit-progress query starts and cleared by every handler message.
	 */
	private boolean isRzing;
	/**
	 * Message code 0. logout() sends it when the logout request throws WSError; the handler then
	 * still closes the reader and logs out locally.
	 */
	private static final int LOGOUT_SUCCESS = 0;
	/**
	 * Event id passed to TCAgent.onEvent when the credit-limit entry is tapped.
	 */
	private String talkingDataHomeEvenTId = "商户";
	/**
	 * Receives the text typed into the password dialog through passwdCheck.
	 */
	private PstSetting mPstSetting;
	private HandlerPasswdDialog mDialog;
	private Button mPositive;
	private Button mNegative;
	private EditText mEtPasswd;

	/**
	 * Set true when entry 115 opens the password dialog.
	 */
	private boolean isModify;

	/**
	 * Read in checkPwdSuccess; entry 115 sets it false so a correct password leads to gesture
	 * setup.
	 */
	private boolean isOpenHandler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// setContentView must run before initViews, because initViews finds its views in this
		// layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sub_merchant);
		mPstSetting = new PstSetting(this);
		initViews();
		initDialog();
	}
	
	private void initViews() 
	{
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_title_merchant);	
		findViewById(R.id.logout_btn_001).setOnClickListener(this);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_ly_002);
		mSwipeLayout.setOnRefreshListener(this);
		// The four refresh-spinner colours alternate gray and white.
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white,
			R.color.gray_bg,R.color.white);
		// The adapter shows this list in the order refreshData builds it.
		funcList = refreshData(AppContext.getMEFuncList());
	    adapter = new MerchantFuncAdapter(this, funcList,R.layout.me_sub_merchant_listitem);
	    lvFucns = (ListView) findViewById(R.id.merchant_funcs_list_listview);
	    lvFucns.setAdapter(adapter);
	    lvFucns.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// Position maps straight to funcList, which is the adapter's list.
				MerchantFuncVO func = funcList.get(position);
				if(func!=null)
				{
					MeA.i("func.title:"+func.title);
					// Entries 2, 3, 4 and 113 first pass checkIsBindCustomer, so visitor accounts
					// only get a notice. Types without a case, including 5 and 6 from refreshData,
					// fall to default and do nothing.
					switch(func.busType)
					{
					    /**修改登录支付密码*/
						case 1:
							startActivity(new Intent(UISubMerchant.this, UIChgPwd.class));
						break;
						/**结算卡设置*/
						case 2:
							if (checkIsBindCustomer()) {
								startActivity(new Intent(UISubMerchant.this, UISettleCard.class));
							}
						break;
						/**绑定自营设备*/
						case 3:
							if (checkIsBindCustomer()) {
								startActivity(new Intent(UISubMerchant.this, UIOwnDev.class));
							}
						break;
						case 4:
							if (checkIsBindCustomer()) {
							startActivity(new Intent(UISubMerchant.this, UIDroider.class));
							}
						break;
						/**关于我们*/
						case 7:
							startActivity(new Intent(UISubMerchant.this, UIAboutUs.class));
						break;
						/**商家权益*/
						case 8:
							startActivity(new Intent(UISubMerchant.this,UIMyRights.class));
							break;
						case 113:
							TCAgent.onEvent(UISubMerchant.this,talkingDataHomeEvenTId, "信用卡认证提额");
							if (checkIsBindCustomer()) {
								getCreditData();
							}
							break;
						case 115:
							// Opens the password dialog; a correct password reaches
							// checkPwdSuccess, which opens gesture setup because isOpenHandler is
							// false.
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
	 * Builds the display list. Remote entries with funcId "FP" become a finance item (busType 6),
	 * and "OCS" becomes an online-service item (busType 5). Other funcIds add nothing. The fixed
	 * items follow in this order: password, rights (conditional), settle card, T0 limit, own
	 * device, the busType 4 item and the busType 7 item. Example: remote [OCS, X] gives [online
	 * service, password, …]. A null remote list gives only the fixed items.
	 */
	private List<MerchantFuncVO> refreshData(List<MerchantFuncVO> remoteList) 
	{
		List<MerchantFuncVO> list = new ArrayList<MerchantFuncVO>();
		
		if(remoteList!=null)
		{
			for(MerchantFuncVO mm : remoteList)
			{
				if("FP".equals(mm.funcId))
				{
					MerchantFuncVO financeProducts = new MerchantFuncVO();
					financeProducts.busType = 6;
					financeProducts.iconId = R.drawable.icon_finance_products;
					financeProducts.title = getString(R.string.sc_finance_product);
					list.add(financeProducts);
				}
				else if ("OCS".equals(mm.funcId))
				{
					MerchantFuncVO onlineService = new MerchantFuncVO();
					onlineService.busType = 5;
					onlineService.iconId = R.drawable.icon_online_customer_service;
					onlineService.title = getString(R.string.sc_online_service);
					list.add(onlineService);
				}
				else
				{
					MerchantFuncVO newFunc = new MerchantFuncVO();
					newFunc.busType = 39321;
				}
			}
		}
		/******************************修改密码********************************/
		MerchantFuncVO pwd = new MerchantFuncVO();
		pwd.busType = 1;
		pwd.iconId = R.drawable.icon_reset_pwd;
		pwd.title = getString(R.string.sc_change_pwd);
		/********************************************************************/
		/*******************************商家权益******************************/
		MerchantFuncVO rights = new MerchantFuncVO();
		rights.busType = 8;
		rights.iconId = R.drawable.icon_merchants_right;
		rights.title = getString(R.string.sc_my_rights);
		/********************************************************************/
		/******************************结算卡设置*****************************/
		MerchantFuncVO settleCard = new MerchantFuncVO();
		settleCard.busType = 2;
		settleCard.iconId = R.drawable.icon_settle_card;
		settleCard.title = getString(R.string.sc_settle_card);
		/********************************************************************/
		MerchantFuncVO myT0Limit = new MerchantFuncVO();
		myT0Limit.busType = 113;
		myT0Limit.iconId = R.drawable.icon_t0_limit;
		myT0Limit.title = getString(R.string.my_to_limit);
		/********************************************************************/
		/*******************************绑定自营设备***************************/
		MerchantFuncVO ownDevice = new MerchantFuncVO();
		ownDevice.busType = 3;
		ownDevice.iconId = R.drawable.icon_owned_pos;
		ownDevice.title = getString(R.string.sc_owned_device);
		
		/******************************其他********************************/
		MerchantFuncVO droid = new MerchantFuncVO();
		// Same icon and title as the online-service item, but busType 4 opens UIDroider when
		// tapped.
		droid.busType = 4;
		droid.iconId = R.drawable.icon_online_customer_service;
		droid.title = getString(R.string.sc_online_service);
		
		MerchantFuncVO update = new MerchantFuncVO();
		// Tapping busType 7 opens UIAboutUs.
		update.busType = 7;
		update.iconId = R.drawable.icon_app_update;
		update.title = getString(R.string.app_update_my_men);
		
		/*******************************end******************************/
		list.add(pwd);
		// Rights is added only when MCC is non-null and is empty or starts with "999": "9991234"
		// adds it, while "5411" or null skips it.
		if(AppContext.getMCC() != null && ("".equals(AppContext.getMCC()) || AppContext.getMCC().startsWith("999")))
			list.add(rights);
		
		list.add(settleCard);
		list.add(myT0Limit);
		list.add(ownDevice);
		
        list.add(droid);
		/*******************************版本更新********************************/
		list.add(update);
		/*******************************end*******************************/
		return list;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
	}
	
	/**
	 * Validates the customer number and network, shows the progress dialog, then posts on a worker
	 * thread. The parsed result comes back as message 1110, which calls processData. The handler
	 * closes the dialog on every reply.
	 */
	private void getCreditData()
	{
		if (checkParam() == false) {
			return;
		}
		if(!MeTools.isNetAvail(this))
		{
			MeTools.showToast(this, getString(R.string.no_net_conn));
			return;
		}
		else
		{
			isRzing = true;
			MeTools.showDialog(UISubMerchant.this);//显示进度条
			new Thread()
			{
				public void run()
				{
					try
					{
						Map<String,String> params = new HashMap<String,String>();
						params.put("customerNo", AppContext.getCustomerNo());

						// Runs off the UI thread; the result reaches the UI only through handler
						// messages 1110 or HANDLE_ERR.
						String rev = Caller.doPost1(params, null, "https://v.merchantapp.example/customerapp//getCurrentProcess");
						T0ProgressData t0ProgressData = LefuTMsgParser.parseT0ProcessData(rev);
						UIHelper.sendMsgToHandler(handler, 1110, t0ProgressData);
					}
					catch(WSError e)
					{
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
					}
					catch(Exception e)
					{
						MeA.e("final err,", e);
						// Any non-WSError failure is wrapped as WSError code FINAL_ERR, so the HANDLE_ERR
						// branch sees one error type.
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
					}
				}
			}.start();
			
		}
		
	}
	
	/**
	 * Returns false after a toast when the customer number is empty, which stops getCreditData
	 * before any request.
	 */
	private boolean checkParam() {
		boolean canNext = true;
		if (TextUtils.isEmpty(AppContext.getCustomerNo())) {
			MeTools.showToast(UISubMerchant.this,getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
			return !canNext;
		}
		return canNext;
	}
	
	/**
	 * Code "00" with an empty posType means the user cannot use the limit-raise flow. A non-empty
	 * posType hands posType and resultCode to MeTools.T0SkipProcess. Any other code shows the
	 * server's msg.
	 */
	protected void processData(T0ProgressData t0ProgressData) {
		if (TextUtils.equals(t0ProgressData.code,"00")) {
			
			String posType = t0ProgressData.posType;
			if (TextUtils.isEmpty(posType)) {
				MeTools.showToast(UISubMerchant.this, "本用户不支持认证提额");
			}else {
				String resultCode = t0ProgressData.resultCode;
				MeTools.T0SkipProcess(UISubMerchant.this,posType,resultCode);// 前往认证流程
			}

		}else {
			MeTools.showToast(UISubMerchant.this, t0ProgressData.msg);
			
		}
	}
	
	
	
	/**
	 * Created with the activity on the main thread, so background threads reach the UI only
	 * through it. Each message first clears both busy flags and closes the progress dialog,
	 * whatever its code.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			isSending = false;
			isRzing = false;
			MeTools.closeDialog();
			switch(msg.what)
			{
			  case MeA.HANDLE_ERR:
			  {
				  WSError err = (WSError)msg.obj;
				  // Error 790 shows the mapped message, logs out locally, opens login and exits
				  // the app. Error 784 goes to UIHelper.commErrProcess. Other errors show
				  // showCommonErr's text, or the raw message if that returns false.
				  if(err.getErrCode() == 790)
				  {			
					MeTools.showToast(UISubMerchant.this, AppContext.mEMsgCodeMap.getByCode(err.getMessage(),CodeType.LT));	
					AppContext.logout(UISubMerchant.this);
					startActivity(new Intent(UISubMerchant.this, com.bramelin.mobile.ui.UILogin.class));
					AppManager.getInstance().exit();
				  }
				  else if(err.getErrCode() == 784)
				  {
					  UIHelper.commErrProcess(UISubMerchant.this, err);
				  }
				  else
				  {
					  if(!MeTools.showCommonErr(UISubMerchant.this, err))
					  {
						  MeTools.showToast(UISubMerchant.this, err.getMessage());
					  }
				  }
				  // Stops the pull-to-refresh spinner after any error.
				  mSwipeLayout.setRefreshing(false);
			  }
			
			 break;
			 case 1110:
				T0ProgressData t0ProgressData = (T0ProgressData) msg.obj;
				processData(t0ProgressData);
				break;
				
			case 777:
				{
					MerchantFuncResult result = (MerchantFuncResult) msg.obj;
					refreshData(result.funcList);
					mSwipeLayout.setRefreshing(false);
				}
				break;
			// The logout request failed, yet logout still goes ahead through processOut, which
			// closes the reader first.
			case LOGOUT_SUCCESS:
			    MeA.i("退出登录失败强制关闭设备");
				logoutProcess();
				break;
			// The server logout succeeded. This path logs out and exits without calling
			// processOut, so no reader is closed here.
			case 789:
			    
			    AppContext.logout(UISubMerchant.this);
			    MeA.i("退出登录成功");
			    startActivity(new Intent(UISubMerchant.this, com.bramelin.mobile.ui.UILogin.class));
			    AppManager.getInstance().exit();
			break;
			default:
				break;
		}
	    }
	};

	/**
	 * Pulling to refresh only hides the spinner again; the list is not reloaded.
	 */
	@Override
	public void onRefresh() 
	{
		 mSwipeLayout.setRefreshing(false);
		
	}

	@Override
	public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_handler_passwd_positive:
					// The dialog stays open here; checkPwdSuccess dismisses it once the password
					// is accepted.
					mPstSetting.passwdCheck(MeTools.s(mEtPasswd));
					mEtPasswd.setText("");
					break;
				case R.id.dialog_handler_passwd_negative:
					mEtPasswd.setText("");
					mDialog.dismiss();
					break;
				case R.id.logout_btn_001:
					// Logout needs network. unBindMsgCenterJpush continues to logOutProcess in
					// every outcome.
					if(!MeTools.isNetAvail(UISubMerchant.this ))
					{
						MeTools.showToast(UISubMerchant.this, getString(R.string.no_net_conn));
					}
					else
					{
						unBindMsgCenterJpush();
					}
					break;
				default:
					break;
				}
	}

	/**
	 * Sends a GET with the customer number, push registration id and login key in the query.
	 * onError, onResponse and a thrown exception all call logOutProcess, so a failed unregister
	 * never blocks logout. Code "0000" is only logged as success.
	 */
	private void unBindMsgCenterJpush(){
		try{
			OkHttpUtils.get().url("https://v.merchantapp.example/customerapp/mc/unregister?user_no="+AppContext.getCustomerNo()+"&app=LFT&push_id="+AppContext.getJpushRegistionId()+"&loginKey="+AppContext.getLoginKey()).build()
					.execute(new GenericsCallback<MsgCenterBaseResponseBean>(new JsonGenericsSerializator()){

						@Override
						public void onError(Call call, Exception e, int id) {

							if(!TextUtils.isEmpty(e.toString())) {
								MeTools.showToast(UISubMerchant.this, e.toString());
							}
							MeA.e("msg center register,failed:",e);
							logOutProcess();
						}

						@Override
						public void onResponse(MsgCenterBaseResponseBean response, int id) {
							if(response!=null&&!TextUtils.isEmpty(response.code)){
								if(TextUtils.equals(response.code,"0000")){
									MeA.i("msg center unregister Jpush success");
								}else{
									MeA.e("msg center unregister Jpush fail");
								}
							}
							logOutProcess();
						}
					});
		}catch(Exception e){
			MeA.e("msg center unregister Jpush exception"+e);
			logOutProcess();
		}
	}


	/**
	 * The isSending guard makes repeat calls no-ops until a handler message resets it. The thread
	 * started here calls logout(), which starts its own thread for the request.
	 */
	protected void logOutProcess() {
		//显示Dialog
		if(!isSending)
		{
			isSending = true;
			MeTools.showDialog(UISubMerchant.this);//显示进度条
			new Thread()
			{
				public void run()
				{
					logout();
				}
				
			}.start();
		}
	}

	/**
	 * The params are built on the calling thread and captured by the request thread. A normal
	 * return from doPost1 sends 789 whatever the response says; a WSError sends 0. Other
	 * exceptions send nothing, so the progress dialog stays up.
	 */
	private void logout()
	{
		final Map<String,String> params = new HashMap<String,String>();
		params.put("operatorCode",AppContext.getOperatorCode());
		params.put("lefutongLoginKey",AppContext.getLtLoginKey());
		MeA.e("operatorCode--->"+AppContext.getOperatorCode()+"customerNo--->"+AppContext.getCustomerNo());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
				String rev = Caller.doPost1(params,AppContext.getLtLoginKey(),"https://v.merchantapp.example/mobilelr/logout.json");
				handler.sendEmptyMessage(789);
				MeA.i(rev);
				} catch (WSError e) {
					e.printStackTrace();
					handler.sendEmptyMessage(LOGOUT_SUCCESS);
				}
				
			}
		}).start();
	}
	
	/**
	 * Only forwards to processOut, which the LOGOUT_SUCCESS branch uses.
	 */
	private void logoutProcess() 
	{
		  processOut();	
	}
	/**
	 * Picks the reader to close by current device type and link state. The first branch covers
	 * M35, or LD18 with an M35 link, and logs out only in closeSucc. ME30 logs out only when
	 * eventId is 0. The C821 and Qpos branches stop the reader and log out at once. The M188 and
	 * TY branches just disconnect. With no matching live reader, the fallback logs out and also
	 * resets the device type to NULL.
	 */
	protected void processOut() {
    	if ((AppContext.getMeCurrDevizeType() == MeDevizeType.M35
    			&& AppContext.landiMPOS != null)
    			|| (AppContext.getMeCurrDevizeType() == MeDevizeType.LD18 
    			&&  AppContext.landiMPOS != null 
    			&& MeTools.checkBtLink(MeDevizeType.M35)  )) 
    	{
		       AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() 
		       {
				
				     @Override
				     public void closeSucc() 
				     {
					    AppContext.logout(UISubMerchant.this);
						Intent i = new Intent(UISubMerchant.this, com.bramelin.mobile.ui.UILogin.class);
						startActivity(i);
						AppManager.getInstance().exit();
				     }
		       });
    	} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821
    			&& AppContext.controller != null && MeTools.checkBtLink(MeDevizeType.C821)) {
    			AppContext.controller.stop();
    			AppContext.logout(UISubMerchant.this);
				Intent i = new Intent(UISubMerchant.this, com.bramelin.mobile.ui.UILogin.class);
				startActivity(i);
				AppManager.getInstance().exit();
    	} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30
    			&& AppContext.newLandPos != null && AppContext.posExist) {
    			AppContext.newLandPos.closeDevice(new CloseDeviceListener() {
					
					@Override
					public void result(int eventId) {
						if (eventId == 0) {
							AppContext.logout(UISubMerchant.this);
							Intent i = new Intent(UISubMerchant.this, com.bramelin.mobile.ui.UILogin.class);
							startActivity(i);
							AppManager.getInstance().exit();
						} else {
							MeA.i("close the ME30 bluetooth failed eventId:"+AppContext.mEMsgCodeMap.getByCode(eventId,CodeType.NL));
						}
					}
				});
    	} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188
    			&& AppContext.mEBTbbposCaller != null && AppContext.btBbposConnectState) {
    			// This branch and the TY branch below only disconnect; they do not log out or
    			// navigate here.
    			AppContext.mEBTbbposCaller.disconnectBTv2();
    	} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY
    			&& AppContext.lfMposApi != null
				&& AppContext.lfMposApi.TYMposIsConnected()) {
					AppContext.lfMposApi.TYMposCloseDevice((new com.whty.lfmposlib.listener.CloseDeviceListener() {

						@Override
						public void onError(int errorCode, String errorMsg) {
						}

						@Override
						public void closeSucc() {
						}
					}));
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos
				&& AppContext.qpos != null && MeTools.checkBtLink(MeDevizeType.Qpos)) {
				AppContext.qpos.disconnectBT();
				AppContext.logout(UISubMerchant.this);
				Intent i = new Intent(UISubMerchant.this, com.bramelin.mobile.ui.UILogin.class);
				startActivity(i);
				AppManager.getInstance().exit();
		}  else {
	    	AppContext.logout(UISubMerchant.this);
	    	AppContext.setMeCurrDevizeType(UISubMerchant.this,MeDevizeType.NULL);
	    	Intent i = new Intent(UISubMerchant.this, com.bramelin.mobile.ui.UILogin.class);
	    	startActivity(i);
	    	AppManager.getInstance().exit();
		}
	}

	/**
	 * The dialog cannot be cancelled by back or an outside touch, so only its two buttons close
	 * it; both route to onClick.
	 */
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
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		
	}

	/**
	 * When isOpenHandler is false, a correct password opens UIGestureSet and finishes this screen.
	 * The dialog is dismissed in either case.
	 */
	@Override
	public void checkPwdSuccess() 
	{
		if (!isOpenHandler) {
			Intent intent = new Intent(UISubMerchant.this,UIGestureSet.class);
			startActivity(intent);
			finish();
		}
		mDialog.dismiss();
	}
	/**
	 * Returns false after a notice when the operator type is "VISITOR", so gated entries do
	 * nothing for visitors.
	 */
	private boolean checkIsBindCustomer() {
		boolean canNext = true;
		if ("VISITOR".equals(AppContext.getOperatorType())) {
			MeTools.showNotify(UISubMerchant.this, getString(R.string.unperfecttioninfo_hint1));
			return !canNext;
		}
		return canNext;
	}


}
