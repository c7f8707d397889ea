/*
 * An Activity that binds a card-reader device to the logged-in merchant. On creation it opens
 * ChoseDevice and then routes by the device type stored in AppContext. prepareForBind either
 * starts a type-specific Bluetooth search screen, or for N38 registers CheckDeviceNoti to wait for
 * a broadcast. The serial number that comes back lands in receiveSN and is posted to the handler,
 * which shows it and reveals the bind button. Pressing that button checks the connection and calls
 * startBind, whose server reply marks the device bound and, 3000 ms later, opens IshuaFunc.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.lansavex.bramelin.mobile.qpos.QPBtSearchQpos;
import com.lansavex.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.lansavex.bramelin.mobile.ui.dl.BtSearchDL;
import com.lansavex.bramelin.mobile.ui.ic.BtSearchIC;
import com.lansavex.bramelin.mobile.ui.landi.BtSearchLandi;
import com.lansavex.bramelin.mobile.ui.mf.BtSearchMF;
import com.lansavex.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.BaseResponseBean;

import okhttp3.Call;

/**
 * 设备绑定界面
 *
 */
public class BindDevice extends Activity implements View.OnClickListener {
	//绑定结果代码
	private static final int BIND_FAILED = -1;
	/**
	 * Together with BIND_FAILED these are the what codes the handler switches on; the length of
	 * the BACK_DELAY_1000 delay is not set here but comes from sendMessageDelayed, which uses 3000
	 * ms.
	 */
	private static final int BIND_SUCCESS = 0;
	private static final int READ_SN_SUCCESS = 1;
	private static final int BACK_DELAY_1000 = 100;
	private Button bindBtn;
	private TextView bindText;
	private TextView bindText2;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
	 * chooser's reply from a search screen's reply.
	 */
	public  static final int BT_SEARCH_REQUEST_CODE = 90483;
	public  static final int BT_CHOOSE_REQUEST_CODE = 90755;
	/**
	 * Serial number last read from the device; it is set by onActivityResult, by CheckDeviceNoti,
	 * or from AppContext.getSn in the IC/DL fallback, and bind sends it to the server.
	 */
	private String receiveSN;
	/**
	 * Registered only on the N38 path in prepareForBind; otherwise it stays null, which onDestroy
	 * checks before unregistering.
	 */
	private CheckDeviceNoti  checkDeviceNoti;

	/**
	 * 消息处理
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) { 
			// Every message first dismisses any progress dialog shown by MeTools, whatever the
			// message type.
			MeTools.closeDialog();
			switch(msg.what){
			case BIND_SUCCESS://绑定成功
				MeTools.showToast(BindDevice.this, getString(R.string.bind_device_tips_2));
				bindText.setText(R.string.bind_device_tips_2);
				bindText2.setVisibility(View.VISIBLE);
				// The order is: mark bound, persist the chosen type's name, then initialise the
				// device for that type. These are the same steps as the success branch of
				// onResponse in bind.
				AppContext.setDeviceIsBind(BindDevice.this, true);//设置机器已绑定
				AppContext.setUserDevizeType(BindDevice.this, AppContext.getMeCurrDevizeType().toString());
				AppContext.initMeDevice(BindDevice.this, AppContext.getMeCurrDevizeType());
				//延迟跳转
				Message messg = new Message();
				messg.what = BACK_DELAY_1000;
				handler.sendMessageDelayed(messg, 3000);
				break;
			case BIND_FAILED://绑定失败
				bindText2.setVisibility(View.INVISIBLE);
				// When a device is already bound, the only-one-device text is shown and the
				// feedback label is left unchanged.
				if(AppContext.isDeviceIsBind()){//只允许绑定一台设备
					MeTools.showToast(BindDevice.this,getString(R.string.bind_only_one_device,(String)msg.obj));
				}else{
					MeTools.showToast(BindDevice.this,getString(R.string.bind_device_tips_1,(String)msg.obj));
					bindText.setText(getString(R.string.bind_device_tips_1, (String)msg.obj));
				}
				break;
				
			case READ_SN_SUCCESS://读取SN成功
				// The SN is persisted before being shown; making bindBtn visible overrides the
				// GONE set in setupViews for already-bound users.
				AppContext.setSn(BindDevice.this,receiveSN);
				MeTools.showToast(BindDevice.this,getString(R.string.bind_device_tips_0));
				bindText.setText(receiveSN);
				bindBtn.setVisibility(View.VISIBLE);
				break;
				
			case BACK_DELAY_1000:        //延迟后跳转到功能页
        		// Reached only through the delayed message, so the success text stays on screen
        		// for 3 seconds before this page is replaced.
        		Intent intent = new Intent(BindDevice.this,IshuaFunc.class);
				startActivity(intent);
				finish();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_bind_device_layout);
		setupViews();
			// The device names offered by the chooser; onActivityResult accepts exactly these ten
			// strings and calls prepareForBind for any of them.
			CharSequence[] mDevices = {"N38","M35","C821","ME30","M188","TY633","A19","LD18","IC","DL"};
			Intent intentTo = new Intent(BindDevice.this, ChoseDevice.class);
			// Set to false so the chooser returns here rather than going on to device
			// initialisation.
			intentTo.putExtra("needInitDev", false); //绑定页面无需进入设备初始化页
			intentTo.putExtra("deviceTypes", mDevices);
			startActivityForResult(intentTo, BT_CHOOSE_REQUEST_CODE);
	}
	
	private void prepareForBind() {
		// prepareForBind reads the current type from AppContext on each branch. Each Bluetooth
		// type opens its own search screen with BT_SEARCH_REQUEST_CODE, passed both as an extra
		// and as the request code. A type matching no branch does nothing. M35 and LD18 share the
		// Landi search screen.
		if(AppContext.getMeCurrDevizeType()==MeDevizeType.M35||AppContext.getMeCurrDevizeType()==MeDevizeType.LD18){
			Intent intent = new Intent(BindDevice.this,BtSearchLandi.class);
			intent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(intent, BT_SEARCH_REQUEST_CODE);
		}else if(AppContext.getMeCurrDevizeType()==MeDevizeType.C821){
			Intent intent = new Intent(BindDevice.this,BtSearchDralero.class);
			intent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(intent, BT_SEARCH_REQUEST_CODE);
		}else if(AppContext.getMeCurrDevizeType()==MeDevizeType.ME30){
			Intent intent = new Intent(BindDevice.this,BtSearchNewLand.class);
			intent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(intent, BT_SEARCH_REQUEST_CODE);
		}else if(AppContext.getMeCurrDevizeType()==MeDevizeType.N38){
			// N38 gets no search screen. Instead the check dialog and isBinding flag are switched
			// on, and the SN arrives later as a "check_ok_action" broadcast.
			AppContext.isMeEnableCheckDialog(true,BindDevice.this);
			AppContext.isBinding=true;
	        IntentFilter mReceiverFilter = new IntentFilter();
	        mReceiverFilter.addAction("check_ok_action");
	        checkDeviceNoti = new CheckDeviceNoti();
	        // From Android 13 a receiver must declare its export state; RECEIVER_NOT_EXPORTED
	        // keeps other apps out, and the permission string further limits senders on both
	        // paths.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        	registerReceiver(checkDeviceNoti, mReceiverFilter, "com.bramelin.mobile.permission.CHECK_DEVICE", null, Context.RECEIVER_NOT_EXPORTED);
	        } else {
	        	registerReceiver(checkDeviceNoti, mReceiverFilter, "com.bramelin.mobile.permission.CHECK_DEVICE", null);
	        }
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
			Intent intent = new Intent(BindDevice.this,
					BtSearchBTbbpos.class);
			intent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(intent, BT_SEARCH_REQUEST_CODE);
		} else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
			Intent intent = new Intent(BindDevice.this, BtSearchTy.class);
			intent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(intent, BT_SEARCH_REQUEST_CODE);
		}
		else if(AppContext.getMeCurrDevizeType()==MeDevizeType.Qpos){
			Intent intent = new Intent(BindDevice.this,QPBtSearchQpos.class);
			intent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(intent, BT_SEARCH_REQUEST_CODE);
		}
		else if(AppContext.getMeCurrDevizeType()==MeDevizeType.MF){
			Intent intent = new Intent(BindDevice.this,BtSearchMF.class);
			intent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(intent, BT_SEARCH_REQUEST_CODE);
		}
		else if(AppContext.getMeCurrDevizeType()== MeDevizeType.IC){
			Intent intent = new Intent(BindDevice.this,BtSearchIC.class);
			intent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(intent, BT_SEARCH_REQUEST_CODE);
		}
		else if(AppContext.getMeCurrDevizeType()== MeDevizeType.DL){
			Intent intent = new Intent(BindDevice.this,BtSearchDL.class);
			intent.putExtra("REQUEST_CODE", BT_SEARCH_REQUEST_CODE);
			startActivityForResult(intent, BT_SEARCH_REQUEST_CODE);
		}
	}
	
	
	protected void onPause(){
		MeTools.closeDialog();
		// Undoes the N38 check-dialog and isBinding state set in prepareForBind; the receiver
		// itself stays registered until onDestroy.
		if(AppContext.getMeCurrDevizeType()==MeDevizeType.N38)
		{
			AppContext.isMeEnableCheckDialog(false, BindDevice.this);
			AppContext.isBinding=false;
		}
		super.onPause();
	}

	private void setupViews(){
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.bind_device_title);
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		bindBtn = (Button) findViewById(R.id.bind_sure);
		bindBtn.setOnClickListener(this);
		
		bindText = (TextView)findViewById(R.id.bind_feedback_tip);
		bindText2 = (TextView)findViewById(R.id.bind_feedback_tip02);
		// An already-bound user sees the already-bound text with the bind button hidden, until a
		// new SN is read.
		if(AppContext.isDeviceIsBind()){
			bindText.setText(R.string.bind_device_already);
			bindBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 按键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyRet = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys are consumed by returning true, so pressing them does nothing on this
			// screen.
			keyRet = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back behaves like the header back button: it sets the navigation page to MERCHANT,
			// then finishes.
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			BindDevice.this.finish();
			keyRet = true;
			break;
		default:
			keyRet = super.onKeyDown(keyCode, event);
		}
		return keyRet;
	}
			
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back://返回
			AppContext.mEWhichPage = MeNaviPage.MERCHANT;
			BindDevice.this.finish();
			break;
		case R.id.bind_sure://确定绑定
			// N38 is checked through AppContext.posExist rather than a Bluetooth link test.
			if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
				if (AppContext.posExist) {
					startBind();
				} else {
					MeTools.showToast(BindDevice.this,getString(R.string.connect_device_tips));
				}
			} else
			// 蓝牙
			if(AppContext.getMeCurrDevizeType()==MeDevizeType.M35||AppContext.getMeCurrDevizeType()==MeDevizeType.LD18){
				// LD18 is checked with the M35 link type, matching its shared search screen in
				// prepareForBind.
				if(MeTools.checkBtLink(MeDevizeType.M35)){
					startBind();
				}else {
					MeTools.showToast(BindDevice.this,getString(R.string.connect_device_tips));
				}
			}else if(AppContext.getMeCurrDevizeType()==MeDevizeType.C821){
				if(MeTools.checkBtLink(MeDevizeType.C821)){
					startBind();
				}else {
					MeTools.showToast(BindDevice.this,getString(R.string.connect_device_tips));
				}
			}else if(AppContext.getMeCurrDevizeType()==MeDevizeType.ME30){
				if(MeTools.checkBtLink(MeDevizeType.ME30)){
					startBind();
				}else {
					MeTools.showToast(BindDevice.this,getString(R.string.connect_device_tips));
				}
			}else if(AppContext.getMeCurrDevizeType() == MeDevizeType.M188){//蓝牙回调，是否连接握手
                if(AppContext.btBbposConnectState){
                	startBind();
				}else{
					MeTools.showToast(BindDevice.this,getString(R.string.connect_device_tips));
				}
			} 
			else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
				if (MeTools.checkBtLink(MeDevizeType.TY)) {
					startBind();
				} else {
					MeTools.showToast(BindDevice.this,
							getString(R.string.connect_device_tips));
				}
			}
			else if(AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos){
				if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
					startBind();
				} else {
					MeTools.showToast(BindDevice.this,getString(R.string.connect_device_tips));
				}
			}
			else if(AppContext.getMeCurrDevizeType() == MeDevizeType.MF){
				if (MeTools.checkBtLink(MeDevizeType.MF)) {
					startBind();
				} else {
					MeTools.showToast(BindDevice.this,getString(R.string.connect_device_tips));
				}
			}
			else if(AppContext.getMeCurrDevizeType() == MeDevizeType.IC){
				if (MeTools.checkBtLink(MeDevizeType.IC)) {
					startBind();
				} else if(!TextUtils.isEmpty(AppContext.getSn())){
					receiveSN = AppContext.getSn();
					startBind();
				}else{
					MeTools.showToast(BindDevice.this, getString(R.string.connect_device_tips));
				}
			}
			else if(AppContext.getMeCurrDevizeType() == MeDevizeType.DL){
				if (MeTools.checkBtLink(MeDevizeType.DL)) {
					startBind();
				} else if(!TextUtils.isEmpty(AppContext.getSn())){
					receiveSN = AppContext.getSn();
					startBind();
				}else{
					MeTools.showToast(BindDevice.this,getString(R.string.connect_device_tips));
				}
			}

			break;
		}
	}
	
	/**
	 * 绑定商户与机器
	 */
	private void startBind(){
			// Without a network only a toast is shown. With a network the dialog is shown and the
			// button hidden to block repeated taps; the bind callbacks show the button again on
			// failure.
			if(MeTools.isNetAvail(this)){
				MeTools.showDialog(this);
				bindBtn.setVisibility(View.GONE);
				bind(receiveSN,AppContext.getCustomerNo());
			}else{
				MeTools.toastNoNetWork(this);
			}
	}
	
	public void bind(String sn, String merchantCode) {
		String url = "https://v.merchant.example/mes/machineBind/bindding";
		// An empty SN or merchant code ends here: no request is made, and the dialog opened by
		// startBind is closed.
		if( TextUtils.isEmpty(sn) || TextUtils.isEmpty(merchantCode)){
			MeTools.closeDialog();
			MeTools.showToast(this,"获取数据失败");
			return;
		}
		// Posts sn and merchantCode as form parameters; the reply is parsed into BaseResponseBean
		// by JsonGenericsSerializator before onResponse runs.
		OkHttpUtils.post().url(url)
				.addParams("sn", sn)
				.addParams("merchantCode", merchantCode)
				.build()
				.execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator())
				{
					@Override
					public void onError(Call call, Exception e, int id) {
						// Covers network or parsing failure; the button is restored so the user
						// can try again.
						MeTools.closeDialog();
						bindBtn.setVisibility(View.VISIBLE);
						if(AppContext.isDeviceIsBind()){//只允许绑定一台设备
							MeTools.showToast(BindDevice.this,getString(R.string.bind_only_one_device));
						}else{
							MeTools.showToast(BindDevice.this,getString(R.string.bind_device_tips_1,getString(R.string.error_final_server)));
							bindText.setText(getString(R.string.bind_device_tips_1,getString(R.string.error_final_server)));
						}
					}

					@Override
					public void onResponse(BaseResponseBean response, int id) {
						MeTools.closeDialog();
						// Success needs errCode and errMsg both empty and success exactly "true".
						// For example, "TRUE" or "1" falls to the failure branch, because equals
						// is case-sensitive.
						if( TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg) ){
							if( !TextUtils.isEmpty(response.success) && response.success.equals("true") ){
								//绑定成功
								MeTools.showToast(BindDevice.this,getString(R.string.bind_device_tips_2));
								bindText.setText(R.string.bind_device_tips_2);
								bindText2.setVisibility(View.VISIBLE);
								AppContext.setDeviceIsBind(BindDevice.this, true);//设置机器已绑定
								AppContext.setUserDevizeType(BindDevice.this, AppContext.getMeCurrDevizeType().toString());
								AppContext.initMeDevice(BindDevice.this, AppContext.getMeCurrDevizeType());
								//延迟跳转
								Message messg = new Message();
								messg.what = BACK_DELAY_1000;
								handler.sendMessageDelayed(messg, 3000);
							}else{
								//绑定失败
								bindBtn.setVisibility(View.VISIBLE);
								bindText2.setVisibility(View.INVISIBLE);
								// The reason defaults to an empty string, so the formatted failure
								// text still builds when the server sends none.
								String reason = "";
								if( !TextUtils.isEmpty(response.reason)){
									reason = response.reason;
								}

								if(AppContext.isDeviceIsBind()){//只允许绑定一台设备
									MeTools.showToast(BindDevice.this,getString(R.string.bind_only_one_device,reason));
								}else{
									MeTools.showToast(BindDevice.this,reason);
									bindText.setText(getString(R.string.bind_device_tips_1, reason));
								}
							}
						}else{
							// A non-empty errCode or errMsg means a server-side error; errMsg is
							// shown if present, otherwise the default message.
							String s = "系统异常!";
							if( !TextUtils.isEmpty(response.errMsg) ){
								s = response.errMsg;
							}
							Toast.makeText(BindDevice.this, s, Toast.LENGTH_LONG).show();
							bindBtn.setVisibility(View.VISIBLE);
						}
					}
				});
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending delayed message stops IshuaFunc from being started after this
		// Activity is gone.
		handler.removeMessages(BACK_DELAY_1000);
		if(AppContext.getMeCurrDevizeType()==MeDevizeType.N38)
		{
			try{
				// The try/catch absorbs an unregister failure, for example when the receiver was
				// never registered.
				if(checkDeviceNoti!=null)
				{
					unregisterReceiver(checkDeviceNoti);
				}
			}catch(Exception e){
				MeA.e("unregisterReceiver ",e);
			}
		}
		super.onDestroy();
	}	
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only the chooser's reply with result code 807631 is handled; "NULL" as the chosen value
		// means nothing was picked, so the user is prompted to choose.
		if(requestCode == BT_CHOOSE_REQUEST_CODE && resultCode == 807631){
			String dev = data.getStringExtra("chooseDev");
			MeA.i("choose deviceType:"+dev);
			if("LD18".equals(dev)||"M35".equals(dev)||"C821".equals(dev)||"N38".equals(dev)||"ME30".equals(dev)||"M188".equals(dev)||"TY633".equals(dev) || "A19".equals(dev) ||"IC".equals(dev) || "DL".equals(dev)){
				prepareForBind();
			}else if("NULL".equals(dev)){
				MeTools.showToast(BindDevice.this, getString(R.string.chose_divice_title) );
			}else{
				MeTools.showToast(BindDevice.this, "unknown device:"+dev );
			}
		}else if(requestCode == BT_SEARCH_REQUEST_CODE && 
				(resultCode==904831||resultCode==904352||resultCode==904363||resultCode==904833||resultCode == 904831|| resultCode == 906666)){
			MeA.i("data:"+data);
			if(data == null) MeTools.showToast(BindDevice.this, getString(R.string.conn_bt_divice_tips));
			else{
				String sn = data.getStringExtra("sn");
				MeA.i("onActivityResult...from BtSearch, sn:"+sn);
				Message msg = new Message();
				msg.what = READ_SN_SUCCESS;
				// receiveSN is set before the message is sent, so the handler's READ_SN_SUCCESS
				// case reads the new value.
				receiveSN = sn;
				handler.sendMessage(msg);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public class CheckDeviceNoti extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String receiveAction=intent.getAction();
			// The N38 flow delivers the serial number under the extra key "g-s".
			String sn = intent.getStringExtra("g-s");
			MeA.i("接受广播sn"+sn);
			// Only "check_ok_action" is acted on; it feeds the same READ_SN_SUCCESS path as the
			// Bluetooth search result.
			if(receiveAction.equals("check_ok_action")){
				Message msg = new Message();
				msg.what = READ_SN_SUCCESS;
				receiveSN=sn;
				handler.sendMessage(msg);						
			}
		}
		
	}
}
