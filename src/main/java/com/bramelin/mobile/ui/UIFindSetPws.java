/*
 * Lets the user choose a new password in the final step of account recovery, posts it to the
 * server and, on success, opens the login screen. onCreate reads the check key, customer number
 * and phone number from the launching intent. The button handler validates both fields, hashes the
 * first with md5 and sends the request on a background thread. That thread reports back through
 * the main-thread handler, which clears the sending flag, closes the progress dialog and shows the
 * outcome.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.FindUsrNameResult;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;

import java.util.HashMap;
import java.util.Map;

/**
 * Description:设置新密码
 */
public class UIFindSetPws extends Activity implements View.OnClickListener {


    private String UIFINDSETPWS = "999";
    private String FIND_SET_PWS = "123";
    private EditText fu_pwd_et_001;
    private EditText fu_pwd_again_et_001;
    private Button next_btn_004;
    private String newPwdAgainTxt;
    private String newPwdTxt;

    /**
     * Set to true just before the request thread starts and reset only in handleMessage, so taps
     * during a request are ignored.
     */
    private boolean isSending = false;
    protected static final int FIND_USRNAME_SUCCESS_STEP04 = 0;
    private String checkey, customer_num, phoneNoParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_set_new_psw);
        // Stores this screen's marker in a static field on AppContext, where other screens can
        // read it.
        AppContext.FIND_SET_PSW = FIND_SET_PWS;

        // Any of these extras is null if the caller did not supply it; they are put into the
        // request map without checks.
        checkey = getIntent().getStringExtra("checkey");
        customer_num = getIntent().getStringExtra("customer_num");
        phoneNoParam = getIntent().getStringExtra("phoneNoParam");
        A.i("checkey--set------   : " + checkey);
        A.i("customer_num--set------   : " + customer_num);
        A.i("phoneNoParam--set------   : " + phoneNoParam);

        initView();
    }

    private void initView() {
        fu_pwd_et_001 = (EditText) findViewById(R.id.fu_pwd_et_001);
        fu_pwd_again_et_001 = (EditText) findViewById(R.id.fu_pwd_again_et_001);
        next_btn_004 = (Button) findViewById(R.id.next_btn_004);

        next_btn_004.setOnClickListener(this);
    }


    /**
     * 验证两次输入的新密码，通过后将新密码做md5处理
     */
    private boolean checkParam4() {
        // The checks run in order and stop at the first empty field, so the second field is read
        // only when the first is non-blank. Blank means empty after trimming.
        boolean isOk = false;
        newPwdTxt = fu_pwd_et_001.getText().toString();
        if (TextUtils.isEmpty(newPwdTxt.trim())) {
            Tools.showToast(UIFindSetPws.this, this.getString(R.string.fu_pwd_hint));
        } else {
            newPwdAgainTxt = fu_pwd_again_et_001.getText().toString();
            if (TextUtils.isEmpty(newPwdAgainTxt.trim())) {
                Tools.showToast(UIFindSetPws.this, this.getString(R.string.fu_pwd_again_hint));
            } else {
                isOk = processCheckPwd(newPwdTxt, newPwdAgainTxt);
            }
        }
        if (isOk) {
            // The field is re-read on every call, so a retry hashes the plain text again rather
            // than hashing an existing hash. newPwdAgainTxt keeps the unhashed text.
            newPwdTxt = Tools.md5(newPwdTxt);
        }
        return isOk;
    }


    private boolean processCheckPwd(String newPWDString, String newPWDAgainString) {
        boolean isOk = true;

        // The three checks are not exclusive: a mismatched pair that is also too short shows two
        // toasts in a row. Only the first entry is length-checked, which is enough because a
        // mismatch already fails.
        if (!newPWDString.equals(newPWDAgainString)) {
            Tools.showToast(UIFindSetPws.this, this.getString(R.string.chg_not_equal_pwd_hint));
            isOk = false;
        }
        if (checkPwd(newPWDString) == 0) {
            Tools.showToast(UIFindSetPws.this, this.getString(R.string.chg_input_8_16));
            isOk = false;
        }
        if (checkPwd(newPWDString) == -100) {
            Tools.showToast(this, this.getString(R.string.chg_input_num_letter));
            isOk = false;
        }
        return isOk;
    }

    /**
     * 返回 0：长度不在8~16之间；-100：未同时包含数字和字母；100：合法
     */
    private int checkPwd(String pwd) {
        // The length counts UTF-16 chars, and the bounds 8 and 16 are both allowed. For example,
        // "abc12345" gives 100, "abcdefgh" gives -100 and "abc1" gives 0.
        int result = 100;
        if ((pwd.length() < 8) || (pwd.length() > 16)) {
            result = 0;
        } else {
            boolean isNum = false;
            boolean isChar = false;
            for (int i = 0; i < pwd.length(); i++) {
                char c = pwd.charAt(i);

                // 48–57, 65–90 and 97–122 are the ASCII digits, upper-case letters and lower-case
                // letters. Symbols and non-ASCII characters are allowed but count toward neither
                // requirement.
                if ((c >= 48) && (c <= 57)) {
                    isNum = true;
                }

                if ((c >= 65) && (c <= 90)) {
                    isChar = true;
                }

                if ((c >= 97) && (c <= 122)) {
                    isChar = true;
                }
            }

            if ((isNum) && (isChar)) {
                result = 100;
            } else {
                result = -100;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_btn_004:
                if (!isSending) {
                    doSendStep4();
                }
                break;
        }
    }

    /**
     * 网络发送post请求设置新密码
     */
    private void doSendStep4() {
        if (checkParam4()) {
            if (!Tools.isNetAvail(UIFindSetPws.this)) {
                Tools.showToast(this, this.getString(R.string.no_net_conn));
            } else {
                // The flag is set before the thread starts, so a second tap returns early in
                // onClick until the handler clears it.
                isSending = true;
                Tools.showDialog(this);

                // The network call runs off the main thread. Results come back only as handler
                // messages, so all UI work stays on the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("password", newPwdTxt);
                            map.put("customerNo", customer_num);
                            map.put("checkKey", checkey);
                            A.i("重置密码-------" + map.keySet());
                            // The raw response text is parsed into a FindUsrNameResult, whose
                            // resultCode and resultMsg the handler reads.
                            String rev = Caller.doPost1(map, null, "https://v.payapp.example/mes/setnewpassword");
                            FindUsrNameResult result = LefuTMsgParser.parseFindUsrName(rev);
                            UIHelper.sendMsgToHandler(handler, FIND_USRNAME_SUCCESS_STEP04, result);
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
     * Created during activity construction on the main thread, so handleMessage runs on that
     * thread's looper.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message ends the request, so the flag and the dialog are reset before either
            // branch runs.
            isSending = false;
            Tools.closeDialog();
            switch (msg.what) {
                case FIND_USRNAME_SUCCESS_STEP04:
                    FindUsrNameResult result4 = (FindUsrNameResult) msg.obj;
                    A.i("设置密码———— ：" + result4);
                    A.i("设置密码——msg—— ：" + result4.resultMsg);
                    // Only the exact string "TRUE" counts as success. Any other code shows the
                    // server's resultMsg and leaves the user on this screen to try again.
                    if ("TRUE".equals(result4.resultCode)) {
                        Tools.showToast(UIFindSetPws.this, UIFindSetPws.this.getString(R.string.fu_new_pws));
                        // 成功 结束当前页面
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                A.i("newPwdAgainTxt--重置密码---" + "******");
                                A.i("newPwdAgainTxt--重置密码---" + UIFINDSETPWS);
                                A.i("newPwdAgainTxt--重置密码---" + phoneNoParam);
                                A.i("newPwdAgainTxt--重置密码---" + customer_num);
                                Intent intent = new Intent(UIFindSetPws.this, UILogin.class);
                                // The login screen receives this screen's marker, the phone number
                                // as user name, the second (unhashed) entry as password and the
                                // customer number.
                                intent.putExtra("setpws", UIFINDSETPWS);
                                intent.putExtra("username", phoneNoParam);
                                intent.putExtra("userpass", newPwdAgainTxt);
                                intent.putExtra("usercustno", customer_num);
                                startActivity(intent);
                                finish();
                            }
                        }, 1000);
                    } else {
                        Tools.showToast(UIFindSetPws.this, result4.resultMsg);
                    }
                    break;
                case A.HANDLE_ERR:
                    WSError error = (WSError) msg.obj;
                    // Code 823 is looked up in AppContext.msgCodeMap with the error message as key
                    // under CodeType.LT. Other errors go to showCommonErr first, and the raw
                    // message is shown only when that returns false.
                    if (error.getErrCode() == 823) {
                        Tools.showToast(UIFindSetPws.this, AppContext.msgCodeMap.getByCode(error.getMessage(), CodeType.LT));
                    } else if (!Tools.showCommonErr(
                            UIFindSetPws.this, error)) {
                        Tools.showToast(UIFindSetPws.this, error.getMessage());
                    }
                    break;
            }
        }

    };

}
