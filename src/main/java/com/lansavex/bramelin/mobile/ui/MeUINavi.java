/*
 * Hosts four bottom tabs (main, search, tools, merchant), each an embedded activity, and keeps a
 * RadioGroup in step with the TabHost. Checking a radio button runs onCheckedChanged, which stores
 * the page in AppContext.mEWhichPage and switches the tab by its tag; onResume checks the button
 * again for the stored page. A receiver for MESSAGE_RECEIVED_ACTION broadcasts opens the payment
 * screen, and notification extras can preselect a tab at launch. On Back, the connected device is
 * closed by type before the app exits through AppManager.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.dornenex.mobile.dialog.CommonDialog;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.addsection.repair.MainPg;
import com.lansavex.bramelin.mobile.ui.login.UIPerfectInformation;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;
import com.newland.controller.Listener.CloseDeviceListener;

import java.io.File;

/**
 * 主导航栏
 */
public class MeUINavi extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	private Intent mAIntent;// 第一个tab
	private Intent mBIntent;// 第二个tab
	private Intent mCIntent;// 第三个tab
	private Intent mDIntent;// 第四个tab

	/**
	 * Static, so the TabHost and RadioGroup can be reached from other classes; both are assigned
	 * during onCreate, and mainRadio again in onNewIntent.
	 */
	public static TabHost mTabHost;
	public static RadioGroup mainRadio;

	/**
	 * True between onResume and onPause.
	 */
	public static boolean isForeground = false;
	private boolean isNotification;//是否是来自通知栏
	private boolean isJiaoyi;
	private boolean isLicai;
	
	 //for receive customer msg from jpush server
    private MessageReceiver mMessageReceiver;
    public static final String MESSAGE_RECEIVED_ACTION = "com.dornenex.cclient.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_navi_tabs);
		AppManager.getInstance().putActivity(this);
		// Clears the zip folder under the app's private files directory each time the activity is
		// created.
		String des = getFilesDir() + "/zip/";
		MeTools.deleteDir(new File(des));

		MeA.i( "MeUINavi---------------------2");
		mAIntent = new Intent(this, UISubMain.class);
		mBIntent = new Intent(this, UISubSearch.class);
		mCIntent = new Intent(this, MainPg.class);
		mDIntent = new Intent(this, UISubMerchant.class);

		((RadioButton) findViewById(R.id.tab1_main))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.tab2_search))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.tab3_tools))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.tab4_merchant))
				.setOnCheckedChangeListener(this);
		mainRadio = (RadioGroup) findViewById(R.id.main_radio);
		// The tab intents must exist before setupIntent, which uses them as tab content. Tab
		// indexes follow the order the tabs are added: 0 main, 1 search, 2 tools, 3 merchant.
		setupIntent();
		registerMessageReceiver();
		
		AppContext.initMeDevice(this, AppContext.getMeCurrDevizeType());
		
		Intent intent = getIntent();
		isNotification = intent.getBooleanExtra("isNotification", false);
		isLicai = intent.getBooleanExtra("isLicai", false);
		isJiaoyi = intent.getBooleanExtra("isJiaoyi", false);
		// From a notification, isLicai opens index 2 (tools), otherwise isJiaoyi opens index 1
		// (search). performClick also checks the matching radio button, so the tab and the radio
		// stay in step.
		if(isNotification) {
			if(isLicai) {
				mTabHost.setCurrentTab(2);
				mainRadio.getChildAt(2).performClick();
			} else if(isJiaoyi) {
				mTabHost.setCurrentTab(1);
				mainRadio.getChildAt(1).performClick();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		MeA.i("compare value--------"+MeNaviPage.TOOL.compareTo(AppContext.mEWhichPage));
		// Enum compareTo returns 0 only for the same constant, so this checks the radio button for
		// the stored page. check fires onCheckedChanged, which switches the tab; if the stored
		// page matches none of the four, the radio is left as it is.
		if(MeNaviPage.MAIN.compareTo(AppContext.mEWhichPage) == 0){
			mainRadio.check(R.id.tab1_main);
		}else if(MeNaviPage.SEARCH.compareTo(AppContext.mEWhichPage) == 0){
			mainRadio.check(R.id.tab2_search);
		}else if(MeNaviPage.TOOL.compareTo(AppContext.mEWhichPage) == 0){
			mainRadio.check(R.id.tab3_tools);
		}else if(MeNaviPage.MERCHANT.compareTo(AppContext.mEWhichPage) == 0){
			mainRadio.check(R.id.tab4_merchant);
		}
		
		// For the N38 device, onResume enables the check dialog unless an update check is running,
		// and onPause disables it.
		if(!AppContext.isCheckingUpdate && AppContext.getMeCurrDevizeType() == MeDevizeType.N38){
			AppContext.isMeEnableCheckDialog(true, MeUINavi.this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking events are ignored, so each switch runs once, for the newly checked button.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.tab1_main:
				AppContext.mEWhichPage = MeNaviPage.MAIN;
				mTabHost.setCurrentTabByTag(MeNaviPage.MAIN.toString());
				break;
			case R.id.tab2_search:
				// A VISITOR operator is not taken to the search tab: the dialog offers to open
				// UIPerfectInformation instead, and mEWhichPage keeps its old value.
				if("VISITOR".equals(AppContext.getOperatorType())){
					showDialog();
				}else{
					AppContext.mEWhichPage = MeNaviPage.SEARCH;
					mTabHost.setCurrentTabByTag(MeNaviPage.SEARCH.toString());
				}
				break;

			case R.id.tab3_tools:
					AppContext.mEWhichPage = MeNaviPage.TOOL;
					mTabHost.setCurrentTabByTag(MeNaviPage.TOOL.toString());
				break;

			case R.id.tab4_merchant:
				AppContext.mEWhichPage = MeNaviPage.MERCHANT;
				mTabHost.setCurrentTabByTag(MeNaviPage.MERCHANT.toString());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 添加底部view
	 */
	private void setupIntent() {
		// The tags are the MeNaviPage names that onCheckedChanged passes to setCurrentTabByTag, so
		// both places must use the same strings.
		this.mTabHost = getTabHost();
		mTabHost.addTab(buildTabSpec(MeNaviPage.MAIN.toString(),
				R.drawable.tab_main_page_style, mAIntent));
		mTabHost.addTab(buildTabSpec(MeNaviPage.SEARCH.toString(),
				R.drawable.tab_trans_page_style, mBIntent));
		mTabHost.addTab(buildTabSpec(MeNaviPage.TOOL.toString(),
				R.drawable.tab_pay_page_style, mCIntent));
		mTabHost.addTab(buildTabSpec(MeNaviPage.MERCHANT.toString(),
				R.drawable.tab_merchant_page_style, mDIntent));
	}

	/**
	 * 构建View
	 * 
	 * @param tag
	 * @param resIcon
	 * @param content
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resIcon, Intent content) {
		// The indicator has an empty label and shows only the icon drawable.
		return this.mTabHost
				.newTabSpec(tag)
				.setIndicator("",
						getResources().getDrawable(resIcon))
				.setContent(content);
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Pairs with registerMessageReceiver, which runs in onCreate.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	//for receive customer msg from jpush server
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority 1000 and a single action, so only MESSAGE_RECEIVED_ACTION broadcasts reach this
		// receiver.
		filter.setPriority(1000);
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
	
	private void showCustomPage(Intent intent){
		if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            // With no extras nothing happens. With any extras the payment screen opens; whether
            // the extra string is empty only decides what gets logged.
            if (bundle != null) {
                String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
                String content = bundle.getString(JPushInterface.EXTRA_ALERT);
                String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
                if (!TextUtils.isEmpty(extra)) {
                    MeA.i("title:" + title + ",content:" + content);
                    MeA.i("extra data :" + extra);

                    String messageString = "title : " + title + "\n";
                    String extraString = "extra data : " + extra + "\n";

                    MeA.i(messageString + extraString);
                }
            
	            Intent tgt = new Intent(this,UIPayment.class);
	            this.startActivity(tgt);
            }
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
		if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38){
			AppContext.isMeEnableCheckDialog(false, MeUINavi.this);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key down and consumed, except when the app exits from the tools tab.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mTabHost.getCurrentTab();

			// On the tools tab, a visible back image in the embedded activity means it shows an
			// inner page, so Back clicks that image instead of leaving. Otherwise the app exits
			// and false is returned.
			if (mTabHost.getCurrentTab() == 2) {
				ImageView img = (ImageView) this.getCurrentActivity()
						.findViewById(R.id.main_head_back);
				if (img.getVisibility() == View.VISIBLE)
					img.performClick();
				else {
					AppManager.getInstance().exit();
					return false;
				}
			} else {
				// Before exiting, the connected device is shut down by type. M35, or LD18 with an
				// M35 Bluetooth link, closes the landi device while a dialog is shown, and the app
				// exits only from closeSucc.
				if ((AppContext.getMeCurrDevizeType() == MeDevizeType.M35 && AppContext.landiMPOS != null) || (AppContext.getMeCurrDevizeType() == MeDevizeType.LD18 && AppContext.landiMPOS != null && MeTools.checkBtLink(MeDevizeType.M35))) {
					MeTools.showDialog(this);
					final long time = System.currentTimeMillis();
					AppContext.landiMPOS
							.closeDevice(new BasicReaderListeners.CloseDeviceListener() {

								@Override
								public void closeSucc() {
									MeA.i("close the M35 bluetooth ....use time" + (System.currentTimeMillis() - time));
									MeTools.closeDialog();
									AppManager.getInstance().exit();
								}
							});  
				}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.C821 && AppContext.controller != null && MeTools.checkBtLink(MeDevizeType.C821)){
					MeA.i("controller.stop....");
					AppContext.controller.stop();
					MeA.i("controller.stop88888");
					AppManager.getInstance().exit();
				}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.ME30 && AppContext.newLandPos != null && AppContext.posExist){
					MeTools.showDialog(this);
					final long time = System.currentTimeMillis();
					AppContext.newLandPos.closeDevice(new CloseDeviceListener(){

			            @Override
			            public void result(int eventId) {
			                // ME30 exits only when closeDevice reports eventId 0. Any other id is
			                // logged through mEMsgCodeMap, the dialog closes and the app stays
			                // open.
			                if(0 == eventId){
				                MeA.i(
				                        "close the ME30 bluetooth ....use time" + (System.currentTimeMillis() - time));
			                    MeTools.closeDialog();
			                    AppManager.getInstance().exit();
			                }else {
			                    MeA.i(
					                    "close the ME30 bluetooth failed eventId:" + AppContext.mEMsgCodeMap.getByCode(eventId, CodeType.NL));
			                    MeTools.closeDialog();
			                }
			            }
			        });
				}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M188){
					// M188 drops its Bluetooth link only when it is connected, then exits in
					// either case.
					if(AppContext.mEBTbbposCaller != null && AppContext.btBbposConnectState){//断开蓝牙连接
						AppContext.mEBTbbposCaller.disconnectBTv2();
					}
					AppManager.getInstance().exit();
				}else{
					AppManager.getInstance().exit();
				}
			}

			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		mainRadio = (RadioGroup) findViewById(R.id.main_radio);
		final String toolIndex = intent.getStringExtra("tool");
		final String searchIndex = intent.getStringExtra("search");
		// A "tool" extra equal to "tool" checks the tools radio, and a "search" extra equal to
		// "search" checks search; search runs second, so it wins when both are set. Checking fires
		// onCheckedChanged, so the visitor rule still applies.
		if (toolIndex != null && !TextUtils.isEmpty(toolIndex) && toolIndex.equals("tool")) {
			// 直接刷新当前的界面要执行的操作写到这里
			mainRadio.check(R.id.tab3_tools);
		}
		
		if (searchIndex != null && !TextUtils.isEmpty(searchIndex) && searchIndex.equals("search")) {
			// 直接刷新当前的界面要执行的操作写到这里
			mainRadio.check(R.id.tab2_search);
		}
	}
	
	private void showDialog(){
		new CommonDialog.Builder(this)
		.setTitle(getString(R.string.warm_hint))
		.setMessage(R.string.unperfecttioninfo_hint)
		.setPositiveButton(null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.kjsk_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(MeUINavi.this,UIPerfectInformation.class);
				startActivity(intent);
			}
		})
		.create()
		.show();
	}
}
