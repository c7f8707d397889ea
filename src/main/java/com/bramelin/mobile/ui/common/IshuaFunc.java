/*
 * Tool menu that lists device actions and routes each tap to the screen for the card reader type
 * currently stored in AppContext. makeFunctionList builds the rows from AppContext state,
 * TitleAdapter shows them, and OnItemListClickListener dispatches on the business type held by the
 * tapped row's view holder. beginRaiseLimit posts the operator's credentials to a server on a
 * worker thread. The reply goes through handler to processRaiseLimitReturn, which opens a result
 * or request screen according to the return code. For N38 devices, onResume and onPause switch
 * AppContext's check dialog on and off.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.ishua.TitleAdapter;
import com.bramelin.mobile.bbpos.InitializationBBPOS_BT;
import com.bramelin.mobile.http.facade.UploadTool;
import com.bramelin.mobile.qpos.QPInitializationQpos;
import com.bramelin.mobile.ui.dralero.InitializationDralero;
import com.bramelin.mobile.ui.dralero.KeyTestDralero;
import com.bramelin.mobile.ui.dl.InitializationDL;
import com.bramelin.mobile.ui.ic.InitializationIC;
import com.bramelin.mobile.ui.landi.InitializationLandi;
import com.bramelin.mobile.ui.landi.KeyTestLandi;
import com.bramelin.mobile.ui.mf.InitializationMF;
import com.bramelin.mobile.ui.n38.InitializationN38;
import com.bramelin.mobile.ui.newland.InitializationNewLand;
import com.bramelin.mobile.ui.newland.KeyTestNewLand;
import com.bramelin.mobile.ui.ty.InitializationTy;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.lansavex.bramelin.mobile.utils.vo.TitleItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IshuaFunc extends Activity implements View.OnClickListener {

	private TitleAdapter adapter;
	private ListView mListView							= null;
	/**
	 * Message codes from the raise-limit worker; only RAISE_LIMIT_SEARCH_SUCCESS carries the
	 * response text, in msg.obj.
	 */
	private static final int	RAISE_LIMIT_SEARCH_SUCCESS 				= 1;
	private static final int	RAISE_LIMIT_SEARCH_FAILED				= 2;
	private static final int	NET_CONN_FAILED											= 3;
	
	/**
	 * Bound to the main thread at construction; it closes the dialog opened by beginRaiseLimit
	 * before acting on the result.
	 */
	private	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Tools.closeDialog();
			
            switch (msg.what) {
            
            case RAISE_LIMIT_SEARCH_SUCCESS:
            	processRaiseLimitReturn((String)msg.obj);
            	break;
            	
            case RAISE_LIMIT_SEARCH_FAILED:
            	Tools.showToast(IshuaFunc.this, getString(R.string.error_final_server));
            	break;
            	
            case NET_CONN_FAILED:
            	Tools.showToast(IshuaFunc.this, getString(R.string.error_net));	
            	break;
            }
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ishua_layout);
		
		TextView headerTitle = (TextView)findViewById(R.id.main_head_title);
		headerTitle.setText(R.string.tool_title_my_ishua);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		mListView = (ListView)findViewById(R.id.list1);
		mListView.setOnItemClickListener(new OnItemListClickListener());
		adapter = new TitleAdapter(this);
		adapter.setShowData(makeFunctionList());
		mListView.setAdapter(adapter);
		
	}
	
	/**
	 * The initialization row is always added, the bind row only while no device is bound, and the
	 * change-device row only when the user has several device types.
	 */
	public List<TitleItemInfo> makeFunctionList(){
		List<TitleItemInfo> list = new ArrayList<TitleItemInfo>();
		TitleItemInfo initial = new TitleItemInfo(3, 1);
		initial.drawableLeftId = R.drawable.initialization;
		TitleItemInfo bind = null;
		if(!AppContext.isDeviceIsBind()) {
			bind = new TitleItemInfo(7, 2);
			bind.drawableLeftId = R.drawable.bind_device_drawable;
		}
		TitleItemInfo changeDevice = new TitleItemInfo(10, 5);
		changeDevice.drawableLeftId = R.drawable.switch_pos;
		list.add(initial);
		if(null != bind)
			list.add(bind);
		// The device type string is split on commas: "N38,ME30" gives two entries and adds the
		// change-device row, while "N38" or an empty string gives one entry and does not.
		String []devTypes = AppContext.getUserDevizeType().split(",");
		if(devTypes.length > 1)	{
			list.add(changeDevice);
		}
		return list;
	}
	
	/*
	 * 开始我要提额
	 */
	public void beginRaiseLimit()
	{
		// Without a network only a toast is shown and no thread is started.
		if(!Tools.isNetAvail(this)) {
			Tools.toastNoNetWork(this);
		} else {
			Tools.showDialog(this);
			new Thread(){
				
				@Override
				public void run() {
					// Sends operator code, login key and device id as form parameters, then blocks
					// this worker thread on the post.
					UploadTool uploadUtils = new UploadTool("https://pay.example/customerapp/rlc/as", "android");
					Map<String, String> params = new HashMap<String, String>();
					params.put("operatorCode", AppContext.getOperatorCode());
					params.put("loginKey", AppContext.getLoginKey());
					params.put("phoneMAC", AppContext.getDevUniqueID());
					uploadUtils.putParams(params);
					UploadTool.ResponseBody responseBody = uploadUtils.post();
					
					 // A 200 reply with a null body, or with a body containing "html", counts as a
					 // server failure; any other body becomes the return code. Status 504 is
					 // reported as a network error, and any other status as a server error.
					 if(200 == responseBody.responseCode){
						 if(null == responseBody.responseMsg) {
							 IshuaFunc.this.handler.sendEmptyMessage(RAISE_LIMIT_SEARCH_FAILED);
						 } else if(	responseBody.responseMsg.contains("html")) {
							 LefuLogger.e("beginRaiseLimit, error,return :" + responseBody.responseMsg);
							 IshuaFunc.this.handler.sendEmptyMessage(RAISE_LIMIT_SEARCH_FAILED);
						 } else {
							 LefuLogger.i("beginRaiseLimit, return :" + responseBody.responseMsg);
							 Message msg = new Message();
							 msg.what = RAISE_LIMIT_SEARCH_SUCCESS;
							 msg.obj = responseBody.responseMsg;
							 IshuaFunc.this.handler.sendMessage(msg);
						 }
					 }
					 else if(504 == responseBody.responseCode){
						 IshuaFunc.this.handler.sendEmptyMessage(NET_CONN_FAILED);
					 }
					 else{
						 IshuaFunc.this.handler.sendEmptyMessage(RAISE_LIMIT_SEARCH_FAILED);
					 }
				}
				
			}.start();
		}
	}
	
	
	/**
	 * "00" opens RaiseLimitResult with progress 201, "01" opens it with 200, and "03" opens
	 * RaiseLimitRequest with whichStep 100.
	 */
	private void processRaiseLimitReturn(String returnCode) {
		if("00".equals(returnCode)) {
			Intent intent = new Intent(this, RaiseLimitResult.class);
			intent.putExtra("progress", 201);
			startActivity(intent);
		} else if("01".equals(returnCode)) {
			Intent intent = new Intent(this, RaiseLimitResult.class);
			intent.putExtra("progress", 200);
			startActivity(intent);
		} else if(null != returnCode && returnCode.contains("02")) {
			Intent intent = new Intent(this, RaiseLimitRequest.class);
			String[] res = returnCode.split(":");
			if(null != res && res.length > 1) {
				intent.putExtra("whichStep", 101);
				intent.putExtra("reason", res[1]);
				startActivity(intent);
			} else {
				Tools.showToast(this, getString(R.string.error_final_server));
			}
		} else if("03".equals(returnCode)) {
			Intent intent = new Intent(this, RaiseLimitRequest.class);
			intent.putExtra("whichStep", 100);
			startActivity(intent);
		} else if("E0".equals(returnCode)) {
			Tools.showToast(this, getString(R.string.error_phone_mac));
		} else if("E2".equals(returnCode)) {
			Tools.showToast(this, getString(R.string.raise_limit_not_complete));
		}else {
			LefuLogger.e("process returnCode error:" + returnCode);
			Tools.showToast(this, getString(R.string.error_final_server));
		}
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
		// Only for N38: the check dialog is enabled while this screen is in the foreground and
		// disabled again in onPause.
		if(AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.isEnableCheckDialog(true, this);
		}
	}
	
	@Override
	protected void onPause()
	{
		Tools.closeDialog();
		super.onPause();
		if(AppContext.getCurrDevizeType() == DevizeType.N38) {
			AppContext.isEnableCheckDialog(false, this);
		}
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.main_head_back:
				finish();
				break;
			default:
				break;
		}
	}
	
	class OnItemListClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long rowId) {
			// The row's business type is read from the tag that the adapter set on the row view.
			TitleAdapter.ViewHolder holder = (TitleAdapter.ViewHolder)view.getTag();

			switch (holder.businessType) {
			// The dialog is closed again at the end of this branch, because startActivity returns
			// at once. An unbound device shows only the bind tip. N38 also needs
			// AppContext.posExist. Any type not listed here starts nothing.
			case 1: // initialization
				/*用N38*/
				Tools.showDialog(IshuaFunc.this);
				if (!AppContext.isDeviceIsBind()) {
					Tools.showToast(IshuaFunc.this, getString(R.string.bind_one_device_tip));
				} else {
					LefuLogger.e("AppContext.getCurrDevizeType()---------->" + AppContext.getCurrDevizeType());
					if (AppContext.getCurrDevizeType() == DevizeType.N38) {
						if (AppContext.posExist) {
							startActivity(new Intent(IshuaFunc.this, InitializationN38.class));
						} else {
							Tools.showToast(IshuaFunc.this, getString(R.string.connect_device_tips));
						}
					} else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
						startActivity(new Intent(IshuaFunc.this, InitializationLandi.class));
					} else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
						startActivity(new Intent(IshuaFunc.this, InitializationDralero.class));
					} else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
						startActivity(new Intent(IshuaFunc.this, InitializationNewLand.class));
					} else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
						startActivity(new Intent(IshuaFunc.this, InitializationBBPOS_BT.class));
					} else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
						startActivity(new Intent(IshuaFunc.this, InitializationTy.class));
					} else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
						startActivity(new Intent(IshuaFunc.this, InitializationMF.class));
					} else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {
						startActivity(new Intent(IshuaFunc.this, QPInitializationQpos.class));
					} else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
						startActivity(new Intent(IshuaFunc.this, InitializationIC.class));
					} else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
						startActivity(new Intent(IshuaFunc.this, InitializationDL.class));
					}
				}
				Tools.closeDialog();
				break;
			// Finishes this menu after opening BindDevice, so its rows are rebuilt only when it is
			// opened again.
			case 2: // bind device
				startActivity(new Intent(IshuaFunc.this,
						BindDevice.class));
				finish();
				break;
			case 5: // change device
				String devTypes = AppContext.getUserDevizeType();
				LefuLogger.i("商户下的机器devTypes----------->" + devTypes);
				// The full comma-separated list of device types is passed to ChoseDevice as a
				// CharSequence array under "deviceTypes".
				CharSequence [] deviceTypes =  devTypes.split(",");
				Intent intentTo = new Intent(IshuaFunc.this,ChoseDevice.class);
				intentTo.putExtra("deviceTypes", deviceTypes);
				startActivity(intentTo);
				break;
			case 4: // key test
				// Key test screens exist only for M35 or LD18, C821 and ME30; for other types the
				// tap does nothing.
				if(AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
					startActivity(new Intent(IshuaFunc.this, KeyTestLandi.class));
				} else if(AppContext.getCurrDevizeType() == DevizeType.C821) {
					startActivity(new Intent(IshuaFunc.this, KeyTestDralero.class));
				} else if(AppContext.getCurrDevizeType() == DevizeType.ME30) {
					startActivity(new Intent(IshuaFunc.this, KeyTestNewLand.class));
				}
				break;
			default:
				break;
			}
		}
	
	}
}
