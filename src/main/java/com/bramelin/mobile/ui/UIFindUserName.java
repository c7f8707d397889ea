/*
 * Runs a multi-screen account-name recovery flow in one activity by showing one of four layouts at
 * a time. It starts with identity details, asks for a device serial only when the server answers
 * "MULT", then takes a phone number and verification code, and ends with a new password. Each
 * request is a form post made on its own worker thread, and the parsed result is sent to the
 * handler. The handler switches layouts, shows toasts and runs the resend countdown on the
 * activity's thread. A checkKey returned by step 1 or 2 is sent with the code request, step 3 and
 * the final password step, so those calls depend on an earlier "TRUE" answer.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.FindUsrNameResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.RegularUtil;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for every button it wires in setViews, so onClick dispatches on the
 * view id.
 */
public class UIFindUserName extends Activity implements View.OnClickListener {
	
	/**
	 * check key
	 */
	private String checkKey;
	private LinearLayout step1Layout;
	private EditText legalName;
	/**
	 * Each *Txt field holds raw, untrimmed text copied from its EditText by a check method on the
	 * UI thread, and the worker threads read it when building request parameters.
	 */
	private String legalNameTxt;
	private EditText certiNo;
	private String certiNoTxt;
	private EditText cardNo;
	private String cardNoTxt;
	private EditText goso;
	private String gosoTxt;
	
	private Button step1;
	private LinearLayout step2Layout;
	private EditText devSN;
	private String devSNTxt;
	private Button step2;
	private LinearLayout step3Layout;
	private EditText phoneNo;
	private String phoneNoTxt;
	private EditText veriCode;
	private String veriCodeTxt;
	private Button sendVeriCode;
	private Button step3;
	
	private LinearLayout stepFinishLayout;
	private EditText newPwd;
	private String newPwdTxt;

	private EditText newPwdAgain;
	private String newPwdAgainTxt;
	
	private Button stepFinish;
	
	/**
	 * Set to true just before a request thread starts and cleared by the handler for any message
	 * except 265 and 272. While it is true, the step buttons ignore clicks, but the
	 * verification-code button does not check it.
	 */
	private boolean isSending = false;
	
	/**
	 * Time in epoch milliseconds of the last accepted code request. 0 lets the next request
	 * through at once, and message 272 resets it to 0 so a resend is allowed as soon as the
	 * countdown ends.
	 */
	private long veriSendTime = 0l;
	
	/**
	 * Created as a field initializer, so it is bound to the thread that constructs the activity,
	 * and worker results are handled there.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// 265 and 272 are timer messages rather than request results, so they must not close
			// the progress dialog or release isSending while a request is still running.
			if(msg.what != 265 && msg.what != 272){
				isSending = false;
				Tools.closeDialog();
			}
			switch (msg.what) {
			case A.FIND_USRNAME_SUCCESS_STEP01: // step 1 result
				FindUsrNameResult step1Resp = (FindUsrNameResult) msg.obj;
				if("TRUE".equals(step1Resp.resultCode)){
					// On success, resultMsg carries the key for later steps rather than text to
					// display, and the flow skips the device-serial screen.
					checkKey = step1Resp.resultMsg;
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.GONE);
					step3Layout.setVisibility(View.VISIBLE);
					stepFinishLayout.setVisibility(View.GONE);
				}else if("MULT".equals(step1Resp.resultCode)){
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.VISIBLE);
					step3Layout.setVisibility(View.GONE);
					stepFinishLayout.setVisibility(View.GONE);
				}else if("FALSE".equals(step1Resp.resultCode)){
					Tools.showToast(UIFindUserName.this, step1Resp.resultMsg);
				}
				break;
			case A.FIND_USRNAME_SUCCESS_STEP02: // step 2 result
				FindUsrNameResult step2Resp = (FindUsrNameResult) msg.obj;
				if("TRUE".equals(step2Resp.resultCode)){
					checkKey = step2Resp.resultMsg;
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.GONE);
					step3Layout.setVisibility(View.VISIBLE);
					stepFinishLayout.setVisibility(View.GONE);
				}else{
					Tools.showToast(UIFindUserName.this, step2Resp.resultMsg);
				}
				break;
			case A.FIND_USRNAME_SUCCESS_STEP03: // step 3 result
				FindUsrNameResult step3Resp = (FindUsrNameResult) msg.obj;
				if("TRUE".equals(step3Resp.resultCode)){
					step1Layout.setVisibility(View.GONE);
					step2Layout.setVisibility(View.GONE);
					step3Layout.setVisibility(View.GONE);
					stepFinishLayout.setVisibility(View.VISIBLE);
				}else{
					Tools.showToast(UIFindUserName.this, step3Resp.resultMsg);
					// A failed code check ends the countdown so the user can request a new code at
					// once.
					UIHelper.sendMsgToHandler(handler, 272);
				}
				break;
			case 265: // verification code countdown tick
				// Drops any other pending tick before scheduling the next one, so only one
				// countdown chain runs at a time.
				handler.removeMessages(265);
				int ticker = msg.arg1;
				// Trace: the click posts arg1=60, which shows 60 and schedules 59 one second
				// later, and so on down to 1. The tick with 0 then posts 272, which restores the
				// button about 60 seconds after the click.
				if(ticker <= 0){
					UIHelper.sendMsgToHandler(handler, 272);
				}else{
					A.i("ticker..." + ticker);
					sendVeriCode.setText("    " + getString(R.string.fu_veri_minute,ticker) + "    ");
					UIHelper.sendMsgToHandler(handler, 265,ticker-1,1000L);
				}
				break;
			case 272: // verification code countdown end
				veriSendTime = 0l;
				sendVeriCode.setText(getString(R.string.fu_veri_code_btn_hint));
				handler.removeMessages(265);
				break;
			case A.FIND_USRNAME_SUCCESS_STEP04: // step 4 result
				FindUsrNameResult step4Resp = (FindUsrNameResult) msg.obj;
				if("TRUE".equals(step4Resp.resultCode)){
					Tools.showToast(UIFindUserName.this, getString(R.string.fu_finish_tip));
					// The activity closes one second after the success toast, through the same
					// handler.
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							finish();
						}}, 1000L);
				}else{
					Tools.showToast(UIFindUserName.this, step4Resp.resultMsg);
				}
				break;
			case A.FIND_USRNAME_VERIFYCODE_SUCCESS: // verification code send result
				FindUsrNameResult stepVeriResp = (FindUsrNameResult) msg.obj;
				if("TRUE".equals(stepVeriResp.resultCode)){
					Tools.showToast(UIFindUserName.this, getString(R.string.fu_veri_code_succ_tip));
				}else{
					Tools.showToast(UIFindUserName.this, stepVeriResp.resultMsg);
					// The code was not sent, so the countdown started in onClick is stopped and
					// the send gate is reopened.
					UIHelper.sendMsgToHandler(handler, 272);
				}
				break;
			case A.HANDLE_ERR: // request error
				WSError e = (WSError) msg.obj;
				// For error code 823 the exception message is treated as a code and looked up in
				// AppContext.msgCodeMap under CodeType.LT. For other codes the raw message is
				// shown only when Tools.showCommonErr returns false.
				if (e.getErrCode() == 823) {
					Tools.showToast(UIFindUserName.this, AppContext.msgCodeMap.getByCode(e.getMessage(), CodeType.LT));
				} else if (!Tools.showCommonErr(UIFindUserName.this, e)) {
					Tools.showToast(UIFindUserName.this, e.getMessage());
				}
				break;
			default:
				break;
			}

		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_usrname);
		
		setViews();
		
	}
	
	@Override
	protected void onDestroy() {
		// Removes pending countdown ticks so none reach sendVeriCode after the activity is
		// destroyed.
		handler.removeMessages(265);
		super.onDestroy();
	}
	
	
	/**
	 * Must run after setContentView, since every lookup relies on the inflated find_usrname
	 * layout. The four step layouts found here are the ones the handler toggles.
	 */
	private void setViews(){
		TextView tvTitle = (TextView) findViewById(R.id.main_head_title);
		tvTitle.setText(R.string.login_find_username);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		step1Layout = (LinearLayout) findViewById(R.id.step_01_layout);
		legalName = (EditText) findViewById(R.id.fu_name_et_001);
		certiNo = (EditText) findViewById(R.id.fu_certi_et_001);
		cardNo = (EditText) findViewById(R.id.fu_card_et_001);
		goso = (EditText) findViewById(R.id.fu_goso_et_001);
		step1 = (Button) findViewById(R.id.next_btn_001);
		step1.setOnClickListener(this);
		
		step2Layout = (LinearLayout) findViewById(R.id.step_02_layout);
		devSN = (EditText) findViewById(R.id.fu_sn_et_001);
		step2 = (Button) findViewById(R.id.next_btn_002);
		step2.setOnClickListener(this);
		
		step3Layout = (LinearLayout) findViewById(R.id.step_03_layout);
		phoneNo = (EditText) findViewById(R.id.fu_phoneno_et_001);
		veriCode = (EditText) findViewById(R.id.fu_veri_code_et_001);
		sendVeriCode = (Button) findViewById(R.id.fu_veri_code_btn_001);
		sendVeriCode.setOnClickListener(this);
		step3 = (Button) findViewById(R.id.next_btn_003);
		step3.setOnClickListener(this);
		
	  	stepFinishLayout = (LinearLayout) findViewById(R.id.step_04_layout);
	  	newPwd = (EditText) findViewById(R.id.fu_pwd_et_001);
		newPwdAgain = (EditText) findViewById(R.id.fu_pwd_again_et_001);
	  	stepFinish = (Button) findViewById(R.id.next_btn_004);
	  	stepFinish.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.next_btn_001:
			if(!isSending){
				doSendStep1();
			}
			break;
		case R.id.next_btn_002:
			if(!isSending){
				doSendStep2();
			}
			break;
		case R.id.next_btn_004:
			if(!isSending){
				doSendStep4();
			}
			break;
		case R.id.fu_veri_code_btn_001:
			if(isAllowSendVeriCode()){
				// The countdown is started before the request is sent. Every failure path in
				// doSendVeriCode, and the failure branch of its result, posts 272 to undo it.
				UIHelper.sendMsgToHandler(handler, 265,60);
				doSendVeriCode();
			}
			break;
		case R.id.next_btn_003:
			if(!isSending){
				doSendStep3();
			}
			break;
		case R.id.main_head_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	
	private void doSendStep1(){
		if(checkParam1()){
			// With no network only a toast is shown; isSending stays false and no dialog opens, so
			// the user can retry.
			if(!Tools.isNetAvail(this)){
				Tools.showToast(this, this.getString(R.string.no_net_conn));
			}else{
				isSending = true;
				Tools.showDialog(this);
				new Thread(){
					public void run(){
						try {
			    			// The parameters come from fields that checkParam1 filled on the UI
			    			// thread before this thread started.
			    			Map<String,String> params= new HashMap<String,String>();
			    			params.put("legalPerson", legalNameTxt);
			    			params.put("customerIdentityNo", certiNoTxt);
			    			params.put("bankAccountNo", cardNoTxt);
			    			params.put("customerNo", gosoTxt);
			    			
			    			String rev =  Caller.doPost1(params, null, "https://v.merchant.example/mes/findusernamestep1");
			    			// Any WSError goes to the handler unchanged, and any other exception
			    			// is replaced by a new WSError built from A.FINAL_ERR.
			    			FindUsrNameResult resultMsg = LefuTMsgParser.parseFindUsrName(rev);
			    			UIHelper.sendMsgToHandler(handler,A.FIND_USRNAME_SUCCESS_STEP01, resultMsg);
		    			} catch (WSError e) {
		    				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
		    			} catch (Exception e) {
		    				A.e("final err,", e);
		    				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
		    			}
						
					}
				}.start();
			}
		}
	}
	
	private void doSendStep2(){
		if(checkParam2()){
			if(!Tools.isNetAvail(this)){
				Tools.showToast(this, this.getString(R.string.no_net_conn));
			}else{
				isSending = true;
				Tools.showDialog(this);
				new Thread(){
					public void run(){
						try {
			    			Map<String,String> params= new HashMap<String,String>();
			    			params.put("legalPerson", legalNameTxt);
			    			params.put("customerIdentityNo", certiNoTxt);
			    			params.put("bankAccountNo", cardNoTxt);
			    			// Step 2 reuses the name, ID and card number stored by checkParam1 and
			    			// sends the device serial in place of the customer number.
			    			params.put("posSn", devSNTxt);
			    			
			    			String rev =  Caller.doPost1(params, null, "https://v.merchant.example/mes/findusernamestep1");
			    			FindUsrNameResult resultMsg = LefuTMsgParser.parseFindUsrName(rev);
			    			UIHelper.sendMsgToHandler(handler,A.FIND_USRNAME_SUCCESS_STEP02, resultMsg);
		    			} catch (WSError e) {
		    				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
		    			} catch (Exception e) {
		    				A.e("final err,", e);
		    				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
		    			}
						
					}
				}.start();
			}
		}
	}
	
	/**
	 * Does no input check of its own, because onClick calls it only after isAllowSendVeriCode has
	 * validated and stored phoneNoTxt.
	 */
	private void doSendVeriCode(){
		if(!Tools.isNetAvail(this)){
			Tools.showToast(this, this.getString(R.string.no_net_conn));
			// Without a network the countdown already started in onClick is cancelled at once.
			UIHelper.sendMsgToHandler(handler, 272);
		}else{
			isSending = true;
			Tools.showDialog(this);
			new Thread(){
				public void run(){
					try {
		    			Map<String,String> params= new HashMap<String,String>();
		    			params.put("tel", phoneNoTxt);
		    			// checkKey is whatever step 1 or step 2 stored; it is null if neither
		    			// returned "TRUE".
		    			params.put("checkKey", checkKey);
		    			String rev =  Caller.doPost1(params, null, "https://v.merchant.example/mes/findusernamestep2");
		    			FindUsrNameResult resultMsg = LefuTMsgParser.parseFindUsrName(rev);
		    			UIHelper.sendMsgToHandler(handler,A.FIND_USRNAME_VERIFYCODE_SUCCESS, resultMsg);
	    			} catch (WSError e) {
	    				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
	    				// HANDLE_ERR is posted before 272, so the error toast appears and then the
	    				// send button and gate are reset.
	    				UIHelper.sendMsgToHandler(handler, 272);
	    			} catch (Exception e) {
	    				A.e("final err,", e);
	    				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
	    				UIHelper.sendMsgToHandler(handler, 272);
	    			}
					
				}
			}.start();
		}
	}
	
	private void doSendStep3(){
		if(checkParam3()){
			if(!Tools.isNetAvail(this)){
				Tools.showToast(this, this.getString(R.string.no_net_conn));
			}else{
				isSending = true;
				Tools.showDialog(this);
				new Thread(){
					public void run(){
						try {
			    			Map<String,String> params= new HashMap<String,String>();
			    			params.put("tel", phoneNoTxt);
			    			params.put("code", veriCodeTxt);
			    			// The same checkKey links the verification check to the earlier
			    			// identity step.
			    			params.put("checkKey", checkKey);
			    			String rev =  Caller.doPost1(params, null, "https://v.merchant.example/mes/findusernamestep3");
			    			FindUsrNameResult resultMsg = LefuTMsgParser.parseFindUsrName(rev);
			    			UIHelper.sendMsgToHandler(handler,A.FIND_USRNAME_SUCCESS_STEP03, resultMsg);
		    			} catch (WSError e) {
		    				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
		    			} catch (Exception e) {
		    				A.e("final err,", e);
		    				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
		    			}
						
					}
				}.start();
			}
		}
	}
	
	
	/**
	 * Sends only the hashed password and checkKey; the phone and code from step 3 are not sent
	 * again.
	 */
	private void doSendStep4(){
		if(checkParam4()){
			if(!Tools.isNetAvail(this)){
				Tools.showToast(this, this.getString(R.string.no_net_conn));
			}else{
				isSending = true;
				Tools.showDialog(this);
				new Thread(){
					public void run(){
						try {
			    			Map<String,String> params= new HashMap<String,String>();
			    			params.put("password", newPwdTxt);
			    			params.put("checkKey", checkKey);
			    			String rev =  Caller.doPost1(params, null, "https://v.merchant.example/mes/findusernamestep4");
			    			FindUsrNameResult resultMsg = LefuTMsgParser.parseFindUsrName(rev);
			    			UIHelper.sendMsgToHandler(handler,A.FIND_USRNAME_SUCCESS_STEP04, resultMsg);
		    			} catch (WSError e) {
		    				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
		    			} catch (Exception e) {
		    				A.e("final err,", e);
		    				UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(A.FINAL_ERR));
		    			}
						
					}
				}.start();
			}
		}
	}
	
	/**
	 * Fields are checked in screen order and only the first failure is toasted. A field after the
	 * failing one keeps its previous text, and the ID number is format-checked only after
	 * trimming.
	 */
	private boolean checkParam1(){
		boolean isRet = false;
		legalNameTxt = legalName.getText().toString();
		if(TextUtils.isEmpty(legalNameTxt.trim())){
			Tools.showToast(this, getString(R.string.fu_name_hint));
		}else{
			certiNoTxt = certiNo.getText().toString();
			if(TextUtils.isEmpty(certiNoTxt.trim())){
				Tools.showToast(this, getString(R.string.fu_certi_hint));
			}else if(!RegularUtil.isIDCard(certiNoTxt.trim())){
				Tools.showToast(this, "您输入的证件号码有误请重新输入");
			}else{
				cardNoTxt = cardNo.getText().toString();
				if(TextUtils.isEmpty(cardNoTxt.trim())){
					Tools.showToast(this, getString(R.string.fu_card_hint));
				}else{
					gosoTxt = goso.getText().toString();
					if(TextUtils.isEmpty(gosoTxt.trim())){
						Tools.showToast(this, getString(R.string.fu_sogo_hint));
					}else{
						isRet = true;
					}
				}
			}
		}
		return isRet;
	}
	
	private boolean checkParam2(){
		boolean isRet = false;
		devSNTxt = devSN.getText().toString();
		if(TextUtils.isEmpty(devSNTxt.trim())){
			Tools.showToast(this, getString(R.string.fu_sn_hint));
		}else{
			isRet = true;
		}
		return isRet;
	}
	
	/**
	 * Trace: with veriSendTime at 0, the first valid click passes and stores the current time. A
	 * click 30 s later gives a difference of 30000, which is not over 60000, so it returns false
	 * with no toast. The time is stored only on success.
	 */
	private boolean isAllowSendVeriCode(){
		boolean isCanSend = false;
		phoneNoTxt = phoneNo.getText().toString();
		if(TextUtils.isEmpty(phoneNoTxt.trim())){
			Tools.showToast(this, getString(R.string.fu_new_phone_hint));
		} else if(!Tools.isMobileNo(phoneNoTxt)){
			Tools.showToast(this, getString(R.string.fu_new_phone_err_tips));
		} else{
			Long currTime = new Date().getTime();
			if(currTime - veriSendTime > 60 * 1000){
				isCanSend = true;
			}
			if(isCanSend){
				veriSendTime = currTime;
			}
		}       
		return isCanSend;
	}
	
	private boolean checkParam3(){
		boolean isRet = false;
		
		// Re-reads the phone number, so a number edited after the code was sent is the one
		// submitted with the code.
		phoneNoTxt = phoneNo.getText().toString();
		if(TextUtils.isEmpty(phoneNoTxt.trim())){
			Tools.showToast(this, getString(R.string.fu_new_phone_hint));
		} else if(!Tools.isMobileNo(phoneNoTxt)){
			Tools.showToast(this, getString(R.string.fu_new_phone_err_tips));
		} else{
			veriCodeTxt = veriCode.getText().toString();
			if(TextUtils.isEmpty(veriCodeTxt.trim())){
				Tools.showToast(this, getString(R.string.fu_veri_code_hint));
			}else{
				isRet = true;
			}
		}
		
		return isRet;
	}
	
	private boolean checkParam4(){
		boolean isRet = false;
		newPwdTxt = newPwd.getText().toString();
		if(TextUtils.isEmpty(newPwdTxt.trim())){
			Tools.showToast(this, getString(R.string.fu_pwd_hint));
		}else{
			newPwdAgainTxt = newPwdAgain.getText().toString();
			if(TextUtils.isEmpty(newPwdAgainTxt.trim())){
				Tools.showToast(this, getString(R.string.fu_pwd_again_hint));
			}else{
				if(processCheckPwd(newPwdTxt,newPwdAgainTxt)){
					// Hashing happens only after all checks pass, so from here newPwdTxt holds the
					// hash, not the typed text.
					newPwdTxt = Tools.md5(newPwdTxt);
					isRet = true;
				}
			}
		}
		return isRet;
	}
	
	/**
	 * Runs every check without stopping early, so one input can raise several toasts. For example,
	 * "abc" against "abd" fails both the match check and the length check. Only the first string
	 * is checked against the content rules.
	 */
	private boolean processCheckPwd(String newPWDString,String newPWDAgainString){
		boolean isSuccess = true;
    	  if(!newPWDString.equals(newPWDAgainString)){
    		  isSuccess = false;
    		  Tools.showToast(this, getString(R.string.chg_not_equal_pwd_hint));
         }
         // checkPwd is called again below; each call recomputes the same result from the same
         // string.
         if(checkPwd(newPWDString) == 0){
        	 isSuccess = false;
        	 Tools.showToast(this, getString(R.string.chg_input_8_16));
         }
         if(checkPwd(newPWDString) == -100){
        	 isSuccess = false;
        	 Tools.showToast(this, getString(R.string.chg_input_num_letter));
         }
         return isSuccess;
	}
	/**
	 * Returns 0 when the length is outside 8..16 characters, 100 when there is at least one ASCII
	 * digit and one ASCII letter, and -100 otherwise. Other characters are allowed and ignored.
	 * For example, "abcd1234" gives 100, "abcdefgh" gives -100 and "ab1" gives 0.
	 */
	private int checkPwd(String pwd){
		
		int result = 0;
		if(pwd.length()<8||pwd.length()>16){
			result = 0;    //长度不对
		}else {
			boolean digitFlag=false;   //是否有数字
			boolean letterFlag=false;   //是否字母
			for (int i = 0; i < pwd.length(); i++) {
				char c=pwd.charAt(i);
				if(c>='0'&&c<='9')
					digitFlag=true;
				if(c>='A'&&c<='Z')
					letterFlag=true;
				if(c>='a'&&c<='z')
					letterFlag=true;
			}
			if(digitFlag&&letterFlag){
				result = 100; //通过
			}else{
				result = -100; // 必须是数字加字母
			}
		}
		return result;
	}
}
