/*
 * A bottom-bar home screen that hosts three child activities (card payment, applications, the
 * user's own page) as tabs in a TabHost and keeps the bar's icons and title colours in step with
 * the selected tab. AppContext.whichPage holds the selected page: clicks and changeTab write it,
 * and every onResume reads it back through changeTab, so returning to this screen restores the
 * last tab. A broadcast receiver registered in onCreate and removed in onDestroy opens the payment
 * screen when a push message arrives. The back key closes whichever card reader is active, by
 * device type, and then exits the whole app.
 */
package com.bramelin.mobile.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.dornenex.mobile.dialog.CommonDialog;
import com.bramelin.mobile.AppLog;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.login.UIPerfectInformation;
import com.bramelin.mobile.ui.uimine.UIMineActivity;
import com.bramelin.mobile.utils.Tools;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.mobile.utils.vo.NaviPage;
import com.newland.controller.Listener.CloseDeviceListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class UINavi extends TabActivity implements View.OnClickListener {

	private ImageView payCard, application, mine;
	private TextView payCardTitle, applicationTitle, mineTitle;
	/**
	 * 理财产品
	 */
	RadioButton financialProducts;// 理财产品
	/**
	 * Id of the bar item whose tab is showing; onClick ignores clicks on this id, and changeTab
	 * sets it to View.NO_ID when a visitor is refused the application tab.
	 */
	private int mCurTabId = R.id.pay_card_ll;
	
	public static String TAB_TAG_PAY_CARD = "pay_card";
	public static String TAB_TAG_INTEREST = "interest";
	public static String TAB_TAG_APPLICATION = "application";
	public static String TAB_TAB_MINE = "mine";
	/**
	 * Static and assigned in setupIntent, so it holds the most recently created instance's host.
	 */
	public static TabHost mTabHost;
	public static RelativeLayout applicationLL;

	private Intent payCardIntent, applicationIntent, mineIntent;

	/**
	 * Colour for the selected item's title; COLOR1 below is for unselected titles.
	 */
	static final int COLOR2 = Color.parseColor("#FF323C");
	static final int COLOR1 = Color.parseColor("#666666");
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean isForeground = false;
	private boolean isLicai = false;
	private boolean isJiaoyi = false;
	private boolean isNotification = false;
	private String event_id = "navi_page";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_bottom);
		AppManager.getInstance().putActivity(this);
		//清除生成的文件
		String des = this.getFilesDir()+"/zip/";
		// Deletes the zip folder under the app's files directory on every launch, so files left by
		// an earlier run are removed.
		Tools.deleteDir(new File(des));
		AppLog.i("UINavi---------------------2");
		// Must run before the tab selection below, because setupIntent inside it assigns mTabHost.
		initView();
		// 注册推送消息接受者
		registerMessageReceiver();
		// 初始化当前的使用的设备类型
		AppContext.initDevice(this, AppContext.getCurrDevizeType());
		Intent mIntent =this.getIntent();
		isNotification = mIntent.getBooleanExtra("isNotification",false);
		isLicai = mIntent.getBooleanExtra("isLicai",false);
		isJiaoyi = mIntent.getBooleanExtra("isJiaoyi",false);
		// onResume runs after onCreate and calls changeTab from AppContext.whichPage, which sets
		// the current tab again.
		if(isNotification && isLicai){
			mTabHost.setCurrentTabByTag(TAB_TAG_INTEREST);
		}else if(isNotification && isJiaoyi){
			mTabHost.setCurrentTabByTag(TAB_TAG_PAY_CARD);
			payCard.setImageResource(R.drawable.pay_selected);
			payCardTitle.setTextColor(COLOR2);
		}
		/**
		 * 友盟数据分析配置
		 * */
		MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(UINavi.this, "YOUR_UMENG_APP_KEY", "", MobclickAgent.EScenarioType.E_UM_ANALYTICS_OEM, true);
		MobclickAgent.startWithConfigure(config);
	}

	/**
	 * flag 0 selects the payment tab, 1 the application tab and 2 the mine tab; any other value
	 * matches no case and leaves all three items unhighlighted.
	 */
	private void changeTab(int flag) {
		// Every icon and title is reset first, so exactly one item is highlighted afterwards, or
		// none if the flag matches no case.
		payCard.setImageResource(R.drawable.pay_unselected);
		application.setImageResource(R.drawable.icon_application);
		mine.setImageResource(R.drawable.mine_unselected);
		payCardTitle.setTextColor(COLOR1);
		applicationTitle.setTextColor(COLOR1);
		mineTitle.setTextColor(COLOR1);
		int checkedId = flag;
		switch (checkedId) {
		case 0:
			Tools.dataCount(UINavi.this,event_id,"navi","刷卡");
			AppContext.whichPage = NaviPage.MAIN;
			mTabHost.setCurrentTabByTag(TAB_TAG_PAY_CARD);
			payCard.setImageResource(R.drawable.pay_selected);
			payCardTitle.setTextColor(COLOR2);
			break;
		case 1:
			Tools.dataCount(UINavi.this,event_id,"navi","应用");
			// Visitors get the complete-your-info prompt instead, and the highlight stays cleared.
			if("VISITOR".equals(AppContext.getOperatorType())){
				showDialog();
			}else{
				AppContext.whichPage = NaviPage.TOOL;
				mTabHost.setCurrentTabByTag(TAB_TAG_APPLICATION);
				application.setImageResource(R.drawable.icon_application_selected);
				applicationTitle.setTextColor(COLOR2);
			}
			break;
		case 2:
			Tools.dataCount(UINavi.this,event_id,"navi","我的");
			AppContext.whichPage = NaviPage.MERCHANT;
			mTabHost.setCurrentTabByTag(TAB_TAB_MINE);
			mine.setImageResource(R.drawable.mine_selected);
			mineTitle.setTextColor(COLOR2);
			break;
		}
		// Example: flag 1 from a visitor gives View.NO_ID, so the next click on any item, the
		// payment item included, passes onClick's same-tab check.
		mCurTabId = checkedId == 0 ? R.id.pay_card_ll
				: checkedId == 2 ? R.id.mine_ll
				: (checkedId == 1 && !"VISITOR".equals(AppContext.getOperatorType())) ? R.id.application_ll
				: View.NO_ID;
	}

	private void initView() { 
		
		payCard = (ImageView) findViewById(R.id.pay_card);
		application = (ImageView) findViewById(R.id.application);
		mine = (ImageView) findViewById(R.id.mine);

		payCardTitle = (TextView) findViewById(R.id.pay_card_title);
		applicationTitle = (TextView) findViewById(R.id.application_title);
		mineTitle = (TextView) findViewById(R.id.mine_title);

		findViewById(R.id.pay_card_ll).setOnClickListener(this);
		// Kept in a static field, unlike the other two bar items.
		applicationLL =(RelativeLayout) findViewById(R.id.application_ll);
		applicationLL.setOnClickListener(this);
		findViewById(R.id.mine_ll).setOnClickListener(this);
		prepareAnim();
		// Must run before setupIntent, because buildTabSpec hands these intents to the tabs as
		// their content.
		prepareIntent();
		setupIntent();
	}

	private void prepareAnim() {
	}

	private void setupIntent() {
		this.mTabHost = getTabHost();
		// Tabs are added in the order payment, application, mine; the first one added becomes the
		// current tab, which matches mCurTabId's initial value.
		mTabHost.addTab(buildTabSpec(TAB_TAG_PAY_CARD, R.string.tab_pay_card,
				R.drawable.pay_selected, payCardIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAG_APPLICATION,
				R.string.tab_application, R.drawable.icon_application,
				applicationIntent));
		mTabHost.addTab(buildTabSpec(TAB_TAB_MINE, R.string.tab_mine,
				R.drawable.mine_unselected, mineIntent));
	}

	/**
	 * Builds a tab from a tag, a label resource, an icon resource and the intent of the activity
	 * to show in it.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return this.mTabHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon)).setContent(content);
	}

	private void prepareIntent() {
		this.payCardIntent = new Intent(this, UISubMain.class);
		this.applicationIntent = new Intent(this, UIApplication.class);
		this.mineIntent = new Intent(this, UIMineActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
		isForeground = true;
		// compareTo on an enum returns the difference of the two ordinals.
		AppLog.i("compare value-------->>"+NaviPage.MAIN.compareTo(AppContext.whichPage));
		AppLog.i("which page-------->>"+AppContext.whichPage);
		// whichPage's ordinal minus MAIN's gives the flag: MAIN gives 0 and the payment tab, and
		// other pages reach case 1 or 2 according to where the enum declares them.
		changeTab(AppContext.whichPage.compareTo(NaviPage.MAIN));
		// The N38 check dialog is enabled here only when no update check is running; onPause
		// disables it again.
		if (!AppContext.isCheckingUpdate
				&& AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.isEnableCheckDialog(true, this);
		}
	}
	
	@Override
	protected void onDestroy() {
		// 注销推送广播
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	
	public static final String MESSAGE_RECEIVED_ACTION = "com.dornenex.cclient.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	private MessageReceiver mMessageReceiver;
	// 注册推送
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority only affects ordered broadcasts, where it places this receiver ahead of
		// lower-priority ones.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}
	
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				showCustomPage(intent);
			}
		}
	}

	/**
	 * A broadcast without extras does nothing. With extras, the title and extra fields are only
	 * logged, and the payment screen opens whether or not extra is empty.
	 */
	private void showCustomPage(Intent intent) {
		if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			if (null != bundle) {
				String title = bundle
						.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);// 通知栏标题
				String content = bundle.getString(JPushInterface.EXTRA_ALERT); // 消息内容
				String extra = bundle
						.getString(JPushInterface.EXTRA_EXTRA); // extra字段中的值
				if (!TextUtils.isEmpty(extra)) {
					AppLog.i("title:" + title + ",content:" + content);
					AppLog.i("extra data :" + extra);
					StringBuilder showMsg = new StringBuilder();
					showMsg.append("title : " + title + "\n");
					showMsg.append("extra data : " + extra + "\n");
					AppLog.i(showMsg.toString());
				}
				Intent mIntent = new Intent(UINavi.this,
						UIPayment.class);
				this.startActivity(mIntent);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 友盟
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
		isForeground = false;
		if (AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.isEnableCheckDialog(false, this);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// Only ACTION_DOWN is acted on here; other events and unhandled keys go on to super.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return super.dispatchKeyEvent(event);
		// Every back press is marked handled, so the activity's default finish never runs and the
		// app leaves only through AppManager.exit.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
				// An M35 device always takes this branch; an LD18 takes it only with a reader
				// object and a live Bluetooth link.
				if (AppContext.getCurrDevizeType() == DevizeType.M35 ||
						(AppContext.getCurrDevizeType() == DevizeType.LD18
						&& AppContext.landiMPOS != null
						&& Tools.checkBtLink(DevizeType.M35))) {
					// With a reader, the progress dialog stays up until closeSucc; the app exits
					// from that callback, not right after closeDevice.
					Tools.showDialog(UINavi.this);
					// Start time, used only to log how many milliseconds the close took.
					final long time = System.currentTimeMillis();
					if (AppContext.landiMPOS != null)
						AppContext.landiMPOS.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
							@Override
							public void closeSucc() {
								AppLog.i("close the M35 bluetooth ....use time"+(System.currentTimeMillis() - time));
								Tools.closeDialog();
								AppManager.getInstance().exit();
							}
						});
					else {
						Tools.closeDialog();
						AppManager.getInstance().exit();
					}
				} else if (AppContext.getCurrDevizeType() == DevizeType.C821
						&& AppContext.controller != null
						&& Tools.checkBtLink(DevizeType.C821)) {
					AppLog.i("controller.stop....");
					AppContext.controller.stop();
					AppLog.i("controller.stop88888");
					AppManager.getInstance().exit();
				} else if(AppContext.getCurrDevizeType() == DevizeType.ME30
							&& AppContext.newLandPos != null && AppContext.posExist){
					Tools.showDialog(UINavi.this);
					final long time = System.currentTimeMillis();
						// The app exits inside the callback, after the reader reports back, not
						// right after this call.
						AppContext.newLandPos.closeDevice( new CloseDeviceListener() {
							@Override
							public void result(int eventId) {
								// Only eventId 0 exits; any other code closes the dialog and
								// logs, and the app stays open.
								if(eventId == 0){
									AppLog.i("close the ME30 bluetooth ....use time"+( System.currentTimeMillis() - time));
									Tools.closeDialog();
									AppManager.getInstance().exit();
								}else{
									AppLog.i("close the ME30 bluetooth failed eventId:"+AppContext.msgCodeMap.getByCode(eventId, CodeType.NL));
									Tools.closeDialog();
								}
							}
						});
				}else if(AppContext.getCurrDevizeType() == DevizeType.M188){
						// Disconnects only when a reader exists and is marked connected; the app
						// exits in either case.
						if(AppContext.bTbbposCaller !=null && AppContext.btBbposConnectState){
							AppContext.bTbbposCaller.disconnectBTv2();
						}
						AppManager.getInstance().exit();
				}else if(AppContext.getCurrDevizeType() == DevizeType.TY){
					//调用TY the bt mpos close device;
					if(AppContext.lfMposApi != null){
						// The close runs on the pool thread while exit below runs at once, so the
						// app does not wait for closeSucc.
						AppContext.mPool.execute(new Runnable() {

							@Override
							public void run() {
								AppContext.lfMposApi.TYMposCloseDevice(new  com.whty.lfmposlib.listener.CloseDeviceListener() {
									
									@Override
									public void onError(int arg0, String arg1) { }
									
									@Override
									public void closeSucc() {
										AppLog.i("close the TY bluetooth .");
									}
								});
							}
						});
					}
					AppManager.getInstance().exit();
				}else if(AppContext.getCurrDevizeType() == DevizeType.Qpos && AppContext.qpos != null){
					AppContext.qpos.disconnectBT();
					AppContext.qpos.closeDevice();
					AppLog.i("close the qpos device");
					AppManager.getInstance().exit();
				}else if(AppContext.getCurrDevizeType() == DevizeType.IC){
					// As with DL and MF below, the close is started and the app exits right away;
					// the callback only logs.
					AppContext.AcApi.acI21bCloseDevice(new com.dornenex.pos.listener.CloseDeviceListener() {
						@Override
						public void closeSucc() {
							AppLog.i("close the IC bluetooth .");
						}
					});
					AppManager.getInstance().exit();
				}else if(AppContext.getCurrDevizeType() == DevizeType.DL){
					AppLog.e("关闭动联机具");
					AppContext.dlController.closeDevice(new com.zaldalia.p27.lib.lefu.CloseDeviceListener() {
						
						@Override
						public void closeSucc() { 
							AppLog.i("close the DL bluetooth .");
						}
						
					});
					AppManager.getInstance().exit();
				}else if(AppContext.getCurrDevizeType() == DevizeType.MF){
					AppContext.mfapi.MfcloseDevice(new com.mf.mpos.lefu.CloseDeviceListener() {
						@Override
						public void onError(int arg0, String arg1) { }
						
						@Override
						public void closeSucc() {
							AppLog.i("close the MF bluetooth suc.");
						}
					});
					AppManager.getInstance().exit();
				}else {
					// Other device types have nothing to close, so the app just exits.
					AppManager.getInstance().exit();
				}
			handled = true;
			break;
		}
		// Keys other than back, and every non-down event, go to the default dispatch.
		return handled || super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		String tool = intent.getStringExtra("tool");
		String search = intent.getStringExtra("search");
		// A "tool" extra equal to "tool" selects the mine tab (flag 2), and a "search" extra equal
		// to "search" selects the application tab (flag 1). If both are present, the search check
		// runs second and its tab ends up selected.
		if(tool != null && !"".equals(tool) && "tool".equals(tool)){
			changeTab(2);
		}
		if(search != null && !"".equals(search) && "search".equals(search)){
			changeTab(1);
		}
	}

	
	/**
	 * The positive button only closes the prompt; the other button also opens the screen for
	 * completing the operator's information.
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
								startActivity(new Intent(UINavi.this,UIPerfectInformation.class));
							}
						}).create().show();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.application_ll
				&& "VISITOR".equals(AppContext.getOperatorType())) {
			showDialog();
		} else if (mCurTabId != v.getId()) {
			payCard.setImageResource(R.drawable.pay_unselected);
			application.setImageResource(R.drawable.icon_application);
			mine.setImageResource(R.drawable.mine_unselected);
			payCardTitle.setTextColor(COLOR1);
			applicationTitle.setTextColor(COLOR1);
			mineTitle.setTextColor(COLOR1);

			switch (v.getId()) {
			case R.id.pay_card_ll:
				AppContext.whichPage = NaviPage.MAIN;
				mTabHost.setCurrentTabByTag(TAB_TAG_PAY_CARD);
				payCard.setImageResource(R.drawable.pay_selected);
				payCardTitle.setTextColor(COLOR2);
				break;
			case R.id.application_ll:
				// Visitors never get here: their click is answered above with the prompt.
				AppContext.whichPage = NaviPage.TOOL;
				mTabHost.setCurrentTabByTag(TAB_TAG_APPLICATION);
				application.setImageResource(R.drawable.icon_application_selected);
				applicationTitle.setTextColor(COLOR2);
				break;
			case R.id.mine_ll:
				AppContext.whichPage = NaviPage.MERCHANT;
				mTabHost.setCurrentTabByTag(TAB_TAB_MINE);
				mine.setImageResource(R.drawable.mine_selected);
				mineTitle.setTextColor(COLOR2);
				break;
			}
			// Recorded only after a switch, so the next click on the same item is ignored.
			mCurTabId = v.getId();
		}
	}
}
