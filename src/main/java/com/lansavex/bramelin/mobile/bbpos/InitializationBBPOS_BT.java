/*
 * Initializes a BBPOS Bluetooth terminal with the server before it can be used. If a device is
 * already connected and a serial is stored, onCreate starts right away. Otherwise it opens
 * BtSearchBTbbpos for a result and starts when that screen returns with a connection. A worker
 * thread posts the terminal parameters, parses the reply and passes it to the handler. On the main
 * thread the handler stores the shop and terminal codes, marks the device as initialized and swaps
 * in the result layout. The initing flag gates startInit and is cleared by any result, by the back
 * key or by the back button.
 */
package com.lansavex.bramelin.mobile.bbpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UILogin;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.BBPOSInitializationResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

import java.util.HashMap;
import java.util.Map;

public class InitializationBBPOS_BT extends Activity{
	/**
	 * Used both as the startActivityForResult code and as an extra for the search screen, so
	 * onActivityResult can tell its return apart.
	 */
	public static final int REQUEST_CODE = 83474;
	private static final int OPERATE_SUCCESS = 100;
	private static final int OPERATE_FAILED = -100;
	private static final int DEVICE_NOT_CONNCT = -200;
	
    private Button backBtn;
    private TextView initLabel;
    private String ksn;
    /**
     * startInit does nothing while this is false, so once a result has been shown or the user has
     * backed out, a later return from the search screen sends no new request.
     */
    private boolean initing = true;
    /**
     * Created with the activity on the main thread, so messages posted from the worker thread are
     * handled where the views may be touched.
     */
    private Handler handler = new Handler(){
		@Override
    	public void handleMessage(Message msg) {
			switch(msg.what){
			case OPERATE_SUCCESS:
				BBPOSInitializationResult result = (BBPOSInitializationResult)msg.obj;
				MeA.i("-初始化成功返回resultCode--OPERATE_SUCCESS---"+result.resultCode);
               // 00:初始化成功
				if("00".equals(result.resultCode)) {
					AppContext.setStoreCode(InitializationBBPOS_BT.this, result.shopNo);
					AppContext.setTerminalCode(InitializationBBPOS_BT.this, result.posCati);
					initResultStatus(true, getString(R.string.init_success));
					AppContext.setInitSuccess(InitializationBBPOS_BT.this, true);
					AppContext.updateOrders = true;
					AppContext.setMeCurrDevizeType(InitializationBBPOS_BT.this, MeDevizeType.M188);
					initing = false;
				} else {
					String error = result.resultMsg;
					initResultStatus(false, getString(R.string.init_failed, error));
					AppContext.setInitSuccess(InitializationBBPOS_BT.this, false);
					initing = false;
				}
				break;
			// Posted when the request or parse throws something other than WSError, or when no
			// serial is stored; initResultStatus also clears initing here.
			case OPERATE_FAILED:
				MeTools.showToast(InitializationBBPOS_BT.this, "请求失败");
				initResultStatus(false, getString(R.string.init_failed, "请求失败"));
				break;
			case DEVICE_NOT_CONNCT:
				String error = (String)msg.obj;
                initResultStatus(false, getString(R.string.init_failed, error));
				AppContext.setInitSuccess(InitializationBBPOS_BT.this, false);
				initing = false;
				break;
			// Carries the WSError thrown by the caller. Code 1106 with message "123" opens the
			// login screen, any other 1106 goes to UIHelper.commErrProcess, and the rest try
			// showCommonErr and fall back to a toast of the error message.
			case MeA.HANDLE_ERR: {
	    		WSError err = (WSError) msg.obj;
	    		MeA.i("bbpos初始化错误------" + err.getErrCode());
	    		if (err != null) { 
	    			if (1106 == err.getErrCode()) {
	    				if ("123".equals(err.getMessage())) {
	    					Intent intent = new Intent(InitializationBBPOS_BT.this,UILogin.class);
							InitializationBBPOS_BT.this.startActivity(intent);
	    				} else {
	        				UIHelper.commErrProcess(InitializationBBPOS_BT.this, err);
	    				}
					} else {
		    			if (!MeTools.showCommonErr(InitializationBBPOS_BT.this, err)) {
		    				MeTools.showToast(InitializationBBPOS_BT.this, err.getMessage());
		    			}	
					}
				} else {
					MeTools.showToast(InitializationBBPOS_BT.this, "后台服务异常");
				}
			}
				break;
			}
    	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_initialization_layout);
        setupViews();
        // Both a live Bluetooth connection and a non-empty serial are needed to start at once;
        // otherwise the user first picks a device on the search screen.
        if (AppContext.btBbposConnectState 
        		&&!"".equals(AppContext.getSn())) {
        	startInit();
        } else {
        	    MeA.i("! AppContext.btBbposConnectState ||.equals(AppContext.getSn()");
            	Intent intent = new Intent(this, BtSearchBTbbpos.class);
				intent.putExtra("REQUEST_CODE", REQUEST_CODE);
				startActivityForResult(intent, REQUEST_CODE);
        }
    }

    private void setupViews(){
    	((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.dev_m188);
        initLabel = (TextView)findViewById(R.id.initialing_label);
    	backBtn = (Button)findViewById(R.id.back);
    	backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				initing = false;
				finish();
			}
    	});
    }

   /**
    * Replaces the whole content view, so the title image, label and back button must be looked up
    * again from the new layout; this back button only finishes.
    */
   private void initResultStatus(boolean isSuccess, String msg) {
      initing = false;
      setContentView(R.layout.me_initialization_result_layout);
      ((ImageView)findViewById(R.id.title)).setImageResource(R.drawable.dev_m188);
      backBtn = (Button)findViewById(R.id.back);
      initLabel = (TextView)findViewById(R.id.initialing_label);
      initLabel.setText(msg);
      backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
    	});
      }
    
    
    /**
     * 开始初始化
     */
    private void startInit(){
		// If there is no connection, a DEVICE_NOT_CONNCT failure is shown. If connected without a
		// serial, an OPERATE_FAILED tip is shown. In both cases the screen closes after a delay.
		if(AppContext.btBbposConnectState){
		if( initing ){
				 if(!TextUtils.isEmpty(AppContext.getSn())){
					 initialise();
				  } else {
					UIHelper.sendMsgToHandler(handler, OPERATE_FAILED, getString(R.string.connect_device_tips));
					closeThisDelay();
				  }
		   }
		} else {
			UIHelper.sendMsgToHandler(handler, DEVICE_NOT_CONNCT, getString(R.string.connect_device_tips));
			closeThisDelay();
		  }
    }
    
    /**
     * Closes after 1000 ms so the failure text posted just before can be seen.
     */
    private void closeThisDelay(){
    	handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				finish();
			}
		}, 1000);
    }
   
  /**
   * 终端初始化,参数更新
   */
    private void initialise() {
	     // The HTTP call runs off the main thread; every outcome reaches the UI only as a handler
	     // message.
	     new Thread(){
	     public void run() {
		   try {
	          Map<String,String> params = new HashMap<String, String>();
	          params.put("s", AppContext.getSn());
	          params.put("c", AppContext.getCustomerNo());
	          params.put("oc", AppContext.getOperatorCode());
	          params.put("pm",AppContext.getDevUniqueID());
		      params.put("lk", AppContext.getLoginKey());
	          // WSError is caught first and forwarded with its payload; any other exception sends
	          // OPERATE_FAILED with no payload.
	          String rev = Caller.doPost1(params, "", "https://api.merchant.example/mes/bb/si");
		      MeA.i("--BBpos参数更新初始化--" +rev);
		      BBPOSInitializationResult result = LefuTMsgParser.parseBBPOSInitializationResult(rev);
		      UIHelper.sendMsgToHandler(handler, OPERATE_SUCCESS, result);
		    } catch (WSError e) {
			  UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
		    } catch (Exception e) {
			  UIHelper.sendMsgToHandler(handler, OPERATE_FAILED);
	       }
	  }
	}.start();
     }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns with another result code skip this block and leave the first layout in place.
		if (requestCode == REQUEST_CODE && resultCode == BtSearchBTbbpos.RESULT_CODE) {
			MeA.i("data:"+data);
			// No data shows the failure and closes after a delay. Data with no connection shows
			// the failure but stays open. The returned sn is only logged, because startInit reads
			// the serial from AppContext.
			if (data == null) {
				initing = false;
				initResultStatus(false, getString(R.string.conn_bt_divice_tips));
				closeThisDelay();
			} else {
					if(AppContext.btBbposConnectState){
						String sn = data.getStringExtra("sn");
						MeA.i("onActivityResult...from BtSearchDralero, sn:" + sn);
						startInit();
					} else {
						initResultStatus(false, getString(R.string.conn_bt_divice_tips));
					}
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // Only the flag reset depends on the back key; the return below runs for every key, so
	   // default key handling always applies.
	   if (android.view.KeyEvent.KEYCODE_BACK == keyCode)
      				initing = false;
      				return super.onKeyDown(keyCode, event);
           }

   @Override
	  protected void onDestroy() {
	   handler = null;
	   super.onDestroy();
           }

}
