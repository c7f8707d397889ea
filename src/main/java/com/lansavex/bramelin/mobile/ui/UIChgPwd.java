/*
 * Lets the customer change their login password. A tap on the confirm button runs checkParam,
 * which validates the three fields and replaces the old and new values with MD5 digests. doSend
 * then posts these from a background thread. The thread reports to the main-thread handler with
 * 791 for success, or with MeA.HANDLE_ERR carrying a WSError. The handler clears isSending, closes
 * the progress dialog, and either finishes the screen or shows the error.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * @description  修改密码
 * 
 */
public class UIChgPwd extends Activity implements View.OnClickListener {
    private EditText oldPwdET, newPwdET,againPwdET;
    /**
     * Filled by checkParam; once validation passes, oldPwdParam and newPwdParam hold MD5 digests,
     * which doSend sends.
     */
    private String oldPwdParam,newPwdParam,againPwdParam ;
    private boolean isSending = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Every reply ends the pending state and dismisses the dialog shown by doSend.
            isSending = false;
            MeTools.closeDialog();
            switch (msg.what) {
            case MeA.HANDLE_ERR:
                WSError err = (WSError) msg.obj;
                // Error code 792 goes to UIHelper.commErrProcess instead of the toast path.
                if (err.getErrCode() == 792) {
                    UIHelper.commErrProcess(UIChgPwd.this, err);
                    return;
                }
                // Falls back to the raw error message when showCommonErr does not handle this
                // error.
                if (!MeTools.showCommonErr(UIChgPwd.this, err)) {
                    MeTools.showToast(UIChgPwd.this, err.getMessage());
                }
                break;
            // 791 is the code the worker thread sends after parseChgPwd returns without throwing.
            case 791:
                MeTools.showToast(UIChgPwd.this, getString(R.string.chg_success));
                UIHelper.hideInputMethod(UIChgPwd.this);
                UIChgPwd.this.finish();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_change_pwd_1);
        setViews();
    }

    private void setViews() {
        ((TextView)findViewById(R.id.main_head_title)).setText(R.string.chg_pwd_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        
        oldPwdET = (EditText) findViewById(R.id.chg_old_pwd_001);
        newPwdET = (EditText) findViewById(R.id.chg_new_pwd_001);
        againPwdET = (EditText) findViewById(R.id.chg_again_pwd_001);
        findViewById(R.id.chg_ok_001).setOnClickListener(this);
    }

    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chg_ok_001:
                // Ignores taps while a request is running.
                if (!isSending)
                    doSend();
                break;
            case R.id.main_head_back:
                finish();
                break;
        }
    }

    private void doSend() {     
        if (!checkParam()) {
            return;
        }
        
        if (!MeTools.isNetAvail(this)) {
            MeTools.showToast(this, getString(R.string.no_net_conn));
            return;
        }
        // Set only after validation and the network check pass, so those early returns leave the
        // button usable.
        isSending = true;
        MeTools.showDialog(this);

        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("customerNo", AppContext.getCustomerNo());
                    params.put("oldPassword", oldPwdParam);
                    params.put("newPassword", newPwdParam);
                    // Posts the customer number and the two digests with the login key. A WSError
                    // thrown by the call or by the parser is forwarded as HANDLE_ERR.
                    String rev = Caller.doPost1(params, AppContext.getLtLoginKey(), "https://api.example/customerapp//user/resetpassword");
                    LefuTMsgParser.parseChgPwd(rev);
                    UIHelper.sendMsgToHandler(handler, 791);
                } catch (WSError e) {
                    UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
                } catch (Exception e) {
                    MeA.e("final err,", e);
                    UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
                }
            }
        }.start();
    }

    private boolean checkParam() {
        //旧密码
        oldPwdParam = oldPwdET.getText().toString();
        if (TextUtils.isEmpty(oldPwdParam.trim())) {
            MeTools.showToast(this, getString(R.string.chg_old_pwd_hint));
            return false;
        }
        //新密码
        newPwdParam = newPwdET.getText().toString();
        if (TextUtils.isEmpty(newPwdParam.trim())) {
            MeTools.showToast(this, getString(R.string.chg_new_pwd_hint));
            return false;
        }
        //确认密码
        againPwdParam = againPwdET.getText().toString();
        if (TextUtils.isEmpty(againPwdParam.trim())) {
            MeTools.showToast(this, getString(R.string.chg_again_pwd_hint));
            return false;
        }
        if (!processCheckPwd(newPwdParam,againPwdParam)) 
            return false;
        
        // The digests are computed only after every check passes, so the length and character
        // checks see the plain text.
        newPwdParam = MeTools.md5(newPwdParam);
        oldPwdParam = MeTools.md5(oldPwdParam);
        return true;
    }
    
    /**
     * 验证密码
     * @param newPWDString
     * @param newPWDAgainString
     * @return 通过:true 未通过 false 
     */
    private boolean processCheckPwd (String newPWDString,String newPWDAgainString){
        // Each failing check shows its own toast. For example, mismatched entries of length 5
        // produce both the mismatch message and the 8-16 message.
        boolean isOk = true;
        if (!newPWDString.equals(newPWDAgainString)) {
            MeTools.showToast(this, getString(R.string.chg_not_equal_pwd_hint));
            isOk = false;
        }
        if (checkPwd(newPWDString) == 0) {
            MeTools.showToast(this, getString(R.string.chg_input_8_16));
            isOk = false;
        }
        if (checkPwd(newPWDString) == -100) {
            MeTools.showToast(this, getString(R.string.chg_input_num_letter));
            isOk = false;
        }
        return isOk;
    }
    
    /**
     * 验证密码的格式 长度 大写字母 小写字母
     * @param pwd
     * @return  0 ---8-16
     *         100 ---正确的
     *         -100 --不包含数字和字母
     */
    private int checkPwd(String pwd) {
        // Beyond the javadoc, only ASCII digits and ASCII letters count. For example, "abcdefgh"
        // gives -100, "abc12345" gives 100, and a 17-character entry gives 0.
        int result = 100;

        if (pwd.length() < 8 || pwd.length() > 16)
            return 0;

        char[] cs = pwd.toCharArray();

        boolean isNum = false;
        boolean isCharater = false;
        // Symbols and non-ASCII characters are allowed, but they count toward neither class.
        for (int i = 0; i < cs.length; i++) {
            char c = cs[i];
            if (c >= '0' && c <= '9')
                isNum = true;
            if (c >= 'A' && c <= 'Z')
                isCharater = true;
            if (c >= 'a' && c <= 'z')
                isCharater = true;
        }

        if (!(isNum && isCharater))
            result = -100;

        return result;
    }

    
    
}
