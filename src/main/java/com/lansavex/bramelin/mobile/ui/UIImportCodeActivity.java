/*
 * Lets the customer enter a receiving bank card number for a card-to-card transfer. Each text
 * change can post the partial number to getListByStr and show matching past cards in lv_history;
 * tapping one fills the field and remembers its bank and receiver names. The next button posts the
 * card to findBankName, and when a bank name comes back it opens UIMoneyActivity with the card and
 * names. Both requests run on worker threads, share the isSending guard and report through one
 * Handler. That Handler dispatches on the message code and ignores messages once destroyed is set.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.AutoCompletBean;
import com.bramelin.mobile.client.bean.lefut.AutoCompletList;
import com.bramelin.mobile.client.bean.lefut.Yhktype;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.ui.NewDThistoryAdapter;

import java.util.HashMap;
import java.util.Map;

public class UIImportCodeActivity extends Activity implements View.OnClickListener {
	private TextView main_head_title;
	private ImageView main_head_back;
	private LinearLayout impart_next;
	private TextView main_head_right_text;
	private EditText et_code_num;
	private ListView lv_history;
	/**
	 * Set only when a history row is tapped, and forwarded as "bname" and "jsname"; they stay null
	 * if the card was typed without picking a row.
	 */
	String BankName;
	String JSName;
	private FrameLayout fl_listview;
	/**
	 * One flag guards both requests, so while an autocomplete request is still in flight a
	 * next-button lookup does nothing until that reply resets the flag.
	 */
	private boolean isSending = false;
	/**
	 * While true, every edit queries autocomplete. DTItemClick clears it before filling the field
	 * so that setText does not start a query, and reaching 14 characters sets it again.
	 */
	private boolean opendata = true;
	private boolean destroyed = false;
	private TextView impart_interduction;
    /**
     * Message codes for the Handler below; MeA.HANDLE_ERR carries a WSError instead.
     */
    protected static final int IMPOART_SUCCESS=1;
    protected static final int IMPOART_FAIL=2;
    protected static final int HISTORY_SUCCESS=3;
    protected static final int KKCATETYPE_SUCCESS=4;
    /**
     * Holds the last autocomplete reply; DTItemClick reads the tapped row's bean from it by list
     * position.
     */
    private AutoCompletList result1;
    UIMoneyBean bean=new UIMoneyBean();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_import);
		initview();
	}
	
	private void getCateInfo(){
		if (!MeTools.isNetAvail(UIImportCodeActivity.this)) {
			MeTools.showToast(UIImportCodeActivity.this,getString(R.string.network_not_connected));
			return ;
		}
		// The dialog is shown before the isSending check, so when a request is already pending it
		// stays up until that request's reply closes it.
		MeTools.showDialog(this);
		if(!isSending){
			isSending = true;
			new Thread(){
				@Override
				public void run() {
					super.run();
					try {
						Map<String,String> params=new HashMap<String,String>();
						params.put("receiverBankCard", et_code_num.getText().toString());
						String rev=Caller.doPost1(params,AppContext.getLtLoginKey(),"https://api.service.example/customerapp/findBankName");
						MeA.i("rev==="+rev);
						Yhktype result=LefuTMsgParser.parseResponseYhktype(rev);
						// An empty name or the literal text "null" counts as an unknown card; that
						// branch resets isSending and closes the dialog itself instead of posting
						// to the Handler.
						if(!TextUtils.isEmpty(result.receiverBankName)&&!result.receiverBankName.equals("null")){
							MeA.i("=="+"不为空进来了"+"=="+result.receiverBankName);
							UIHelper.sendMsgToHandler(handler, IMPOART_SUCCESS, result);
						}else{
							MeA.i("=="+"为空进来了"+"=="+result.receiverBankName);
							isSending=false;
							MeTools.closeDialog();
							MeTools.showToast(UIImportCodeActivity.this,"您输入的银行卡号有误请重新输入");
						}
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);	
					} catch (Exception e) {
						MeA.e("findBankName failed", e);
						// Posting the exception as obj makes the Handler show the failure toast;
						// the autocomplete path posts IMPOART_FAIL without obj and so shows
						// nothing.
						UIHelper.sendMsgToHandler(handler, IMPOART_FAIL, e);
					}
				}
			}.start();
		}
		
	}
    
	private void initview() {
		main_head_title=(TextView) findViewById(R.id.main_head_title);
		main_head_right_text=(TextView) findViewById(R.id.main_head_right_text);
		main_head_back=(ImageView) findViewById(R.id.main_head_back);
		impart_next=(LinearLayout) findViewById(R.id.impart_next);
		et_code_num=(EditText) findViewById(R.id.et_code_num);
		lv_history=(ListView) findViewById(R.id.lv_history);
		fl_listview=(FrameLayout) findViewById(R.id.fl_listview);
		impart_interduction=(TextView) findViewById(R.id.impart_interduction);
		et_code_num.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				if(opendata){
					getAutoCompleteInfo();
				}
				// After a history row is picked, typing queries nothing until the text is 14
				// characters long. If opendata is already true at 14 characters, the second call
				// is dropped by isSending, because the first call has just set it.
				if(s.length()==14){
					opendata=true;
					getAutoCompleteInfo();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		main_head_title.setText("卡卡转账");
		main_head_back.setOnClickListener(this);
		main_head_back.setVisibility(View.VISIBLE);
		impart_next.setOnClickListener(this);
		main_head_right_text.setOnClickListener(this);
		main_head_right_text.setText("历史");
		main_head_right_text.setVisibility(View.VISIBLE);
		impart_interduction.setOnClickListener(this);
		
	}
	
	private void getAutoCompleteInfo(){
		if (!MeTools.isNetAvail(UIImportCodeActivity.this)) {
			MeTools.showToast(UIImportCodeActivity.this,getString(R.string.network_not_connected));
			return ;
		}
		if(!isSending){
			isSending = true;
			new Thread(){
				@Override
				public void run() {
					super.run();
					try {
						Map<String,String> params=new HashMap<String,String>();
						params.put("customerNo", AppContext.getCustomerNo());
						params.put("receiverBankCard", et_code_num.getText().toString());
						MeA.e("AppContext.getCustomerNo()---------->"+AppContext.getCustomerNo());
						String rev=Caller.doPost1(params,AppContext.getLtLoginKey(),"https://api.service.example/customerapp/getListByStr");
						MeA.i("rev==="+rev);
						AutoCompletList result=LefuTMsgParser.AutoComple(rev);
						UIHelper.sendMsgToHandler(handler, HISTORY_SUCCESS, result);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);	
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, IMPOART_FAIL);
					}
				}
			}.start();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.impart_next:
			// An empty field only shows a toast; any non-empty text goes to the lookup, with no
			// length check here.
			if(TextUtils.isEmpty(et_code_num.getText())){
				MeTools.showToast(this, "卡号不能为空");
			}else{
				getCateInfo();
			}
			break;
		// Each navigation target starts its screen and finishes this activity.
		case R.id.impart_interduction:
			Intent inter_intent=new Intent(UIImportCodeActivity.this,UITurnActivity.class);
			startActivity(inter_intent);
			finish();
			break;
		case R.id.main_head_back:
			 Intent intent=new Intent(UIImportCodeActivity.this,MeUINavi.class);
			 startActivity(intent);
			 finish();
			break;
		case R.id.main_head_right_text:
			 Intent history_intent=new Intent(UIImportCodeActivity.this,UIHistoryActivity.class);
			  startActivity(history_intent);
			  finish();
			break;
		default:
		break;
	}

}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // The navigation screen is opened, then super still handles the key for this activity.
	     if(keyCode==KeyEvent.KEYCODE_BACK){
	    	 Intent intent=new Intent(UIImportCodeActivity.this,MeUINavi.class);
			 startActivity(intent);
			 finish();
	     }
		return super.onKeyDown(keyCode, event);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages that arrive after onDestroy, for example from a worker thread that was
			// still running, are ignored.
			if (destroyed) {
				return;
			}
			// Every message closes the dialog and re-enables requests; IMPOART_FAIL with an
			// attached error also shows a failure toast.
			MeTools.closeDialog();
			isSending = false;
			switch (msg.what) {

			case IMPOART_SUCCESS:
				Yhktype result = (Yhktype) msg.obj;
					// The worker posts IMPOART_SUCCESS only with a non-empty name, so the else
					// branch is a second guard.
					if(!TextUtils.isEmpty(result.receiverBankName)){
					Intent intent = new Intent(UIImportCodeActivity.this,UIMoneyActivity.class);
					String code_num = et_code_num.getText().toString();
					intent.putExtra("code_num", code_num);
					intent.putExtra("receiverBankName",result.receiverBankName);
					intent.putExtra("bname", BankName);
					intent.putExtra("jsname", JSName);
					startActivity(intent);
					finish();
					}else{
						MeTools.showToast(UIImportCodeActivity.this,"获取银行信息失败");
						
					}
				break;
			case IMPOART_FAIL:
				if (msg.obj != null) {
					MeTools.showToast(UIImportCodeActivity.this,"获取银行信息失败");
				}
				break;
			case HISTORY_SUCCESS:
				result1 = (AutoCompletList) msg.obj;
				String totalNum= result1.getTotalNum();
				// A null or "0" totalNum hides the list with GONE; otherwise each reply builds a
				// new adapter from its rows.
				if (totalNum != null&&!"0".equals(totalNum)) {
						if(et_code_num!=null){
							fl_listview.setVisibility(View.VISIBLE);
							lv_history.setVisibility(View.VISIBLE);
							NewDThistoryAdapter newDThistoryAdapter = new NewDThistoryAdapter(UIImportCodeActivity.this,result1.autoCompletlist);
							lv_history.setAdapter(newDThistoryAdapter);
							lv_history.setOnItemClickListener( new DTItemClick());
						}else{
							lv_history.setVisibility(View.INVISIBLE);
							fl_listview.setVisibility(View.INVISIBLE);
						}
				} else {
					lv_history.setVisibility(View.GONE);
					fl_listview.setVisibility(View.GONE);
				}
				break;
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				if (err != null) {
					if(err.getErrCode() == 1097){
						UIHelper.commErrProcess(UIImportCodeActivity.this, err);
					}else{
						if (!MeTools.showCommonErr(UIImportCodeActivity.this, err)) {
							MeTools.showToast(UIImportCodeActivity.this, err.getMessage());
						}
					}
				}
				break;
			default:
				break;

			}
		};
	};

	class DTItemClick implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			opendata=false;
			// position indexes result1 directly, so result1 must still be the list this adapter
			// was built from.
			AutoCompletBean autoCompletBean=result1.autoCompletlist.get(position);
			BankName=autoCompletBean.getReceiverBankName();
			JSName=autoCompletBean.getReceiverName();
	    	TextView text=(TextView) view.findViewById(R.id.tvData);
	    	// The card number is read from the row's tvData view rather than from the bean.
	    	String cardNumber=(String) text.getText();
	    	et_code_num.setText(cardNumber);
	    	lv_history.setVisibility(View.INVISIBLE);
	        fl_listview.setVisibility(View.INVISIBLE);
	    }
	}

	@Override
	protected void onDestroy() {
		// removeCallbacksAndMessages drops replies that are already queued; the destroyed flag
		// covers replies posted later by threads still running.
		MeTools.closeDialog();
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
