/*
 * Drives an account registration screen with phone, verification code and password fields. Every
 * text change in the three fields re-runs checkisEmpty, which grays and disables the register
 * button while any field is blank. The get-code button asks the model to send a code. Once a
 * non-null response arrives, mHandler runs a once-per-second countdown on mCount and re-enables
 * that button at the end. The register button validates input through checkData and checkPwd
 * before calling the model, and a non-null response closes the screen. onDestroy drops pending
 * handler messages so the countdown stops with the activity.
 */
package com.lansavex.bramelin.mobile.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.model.MobileExtraserverModel;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.widget.ExpandableEditText;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;
import com.tendcloud.tenddata.TCAgent;

public class UIRegiste extends Activity implements View.OnClickListener, TextWatcher {

    private ImageView mRight;
    private ExpandableEditText mEtPhone;
    private ExpandableEditText mEtAuthCode;
    private ExpandableEditText mEtPassWord;
    private TextView mTvGetAuthCode;
    private ImageView mIsVisible;
    private Button mBtRegist;
    /**
     * Created in init and used for both network requests; mSendCodeCall and mRegisteCall receive
     * the results.
     */
    private MobileExtraserverModel model;
    /**
     * Seconds left in the resend countdown; only mHandler changes it, and it is set back to 60
     * when the countdown ends.
     */
    private int mCount = 60;
    /**
     * The what value of the countdown message and the only case mHandler handles.
     */
    private static final int COUNT_DOWN = 1;


    /** talkingData */
    private String talkingDataHomeEvenTId = "注册";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_activity_register);
        init();
    }

    @Override
    protected void onDestroy() {
        // Removes the queued countdown message; otherwise the self-rescheduling chain would keep
        // updating views of a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void init() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_header_title);
        tvTitle.setText(R.string.regist_btn);
        findViewById(R.id.tv_header_left_btn).setVisibility(View.GONE);
        // The right header button becomes a close icon, and its click finishes the screen the same
        // way the back key does.
        mRight =  (ImageView) findViewById(R.id.iv_header_right_btn);
        mRight.setVisibility(View.VISIBLE);
        mRight.setImageResource(R.drawable.icon_registered_close);
        mRight.setOnClickListener(this);
        mEtPhone =  (ExpandableEditText) findViewById(R.id.et_register_phone);
        mEtAuthCode = (ExpandableEditText) findViewById(R.id.et_register_auth_code);
        mEtPassWord = (ExpandableEditText)findViewById(R.id.et_register_password);
        mTvGetAuthCode = (TextView) findViewById(R.id.tv_register_get_auth_code);
        mBtRegist = (Button)findViewById(R.id.bt_register_regist);
        mTvGetAuthCode.setOnClickListener(this);
        mBtRegist.setOnClickListener(this);
        // The button starts out clickable but gray, and checkisEmpty only takes over on the first
        // text change, so checkData still guards a tap made before any typing.
        mBtRegist.setClickable(true);
        mBtRegist.setBackgroundResource(R.drawable.shape_bt_gray);
        mEtPhone.addTextChangedListener(this);
        mEtAuthCode.addTextChangedListener(this);
        mEtPassWord.addTextChangedListener(this);
        mIsVisible = (ImageView) findViewById(R.id.iv_register_password_state);
        mIsVisible.setOnClickListener(this);
        mIsVisible.setImageResource(R.drawable.icon_pwd_hidden);
        model = new MobileExtraserverModel(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register_get_auth_code:
                // The code request validates the number with MeTools.isPhone, while checkData uses
                // MeTools.isMobileNo, so the two buttons use different helpers.
                String phone = MeTools.s(mEtPhone);
                //发送验证码
                if (MeTools.isPhone(phone)) {
                    model.regSendIdencode(MeTools.s(mEtPhone), mSendCodeCall);
                } else {
                    MeTools.showNotify(this, getString(R.string.forgot_phone_error));
                }
                break;
            case R.id.iv_register_password_state:
                //密码状态显示
                if (mEtPassWord.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    mEtPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mIsVisible.setImageResource(R.drawable.icon_pwd_show);
                    // Moves the cursor to the end of the text after the input type change, so
                    // typing continues after the last character.
                    mEtPassWord.setSelection(mEtPassWord.getText().length());
                } else {
                    mEtPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mIsVisible.setImageResource(R.drawable.icon_pwd_hidden);
                    mEtPassWord.setSelection(mEtPassWord.getText().length());
                }
                break;
            case R.id.bt_register_regist:
                //注册
                if(checkData()) {

                    //talkingData
                    TCAgent.onEvent(UIRegiste.this,talkingDataHomeEvenTId,"提交注册");
                    // Sent only after checkData passes; mRegisteCall handles the reply.
                    model.registe(MeTools.s(mEtPhone), MeTools.s(mEtPassWord), MeTools.s(mEtAuthCode), mRegisteCall);
                }
                break;
            case R.id.iv_header_right_btn:
                //退出
                finish();
                // The same exit animation as the back key and a successful registration.
                overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
                break;
        }
    }

    //判断信息是否输入正确
    private boolean checkData() {
        // The checks run in order and stop at the first failure, showing its message: blank phone,
        // malformed phone, blank code, blank password, then checkPwd's length result 0, then its
        // content result -100. Only when all of them pass does the method return true.
        if("".equals(MeTools.s(mEtPhone))) {
            MeTools.showNotify(this, getString(R.string.login_usname_hint));
        } else if(!MeTools.isMobileNo(MeTools.s(mEtPhone))) {
            MeTools.showNotify(this, getString(R.string.fu_new_phone_err_tips));
        } else if("".equals(MeTools.s(mEtAuthCode))) {
            MeTools.showNotify(this, getString(R.string.fu_veri_code_hint));
        } else if ("".equals(MeTools.s(mEtPassWord))) {
            MeTools.showNotify(this, getString(R.string.plz_enter_pin));
        } else if(checkPwd(MeTools.s(mEtPassWord)) == 0) {
            MeTools.showNotify(this, getString(R.string.input_8_16));
        } else if(checkPwd(MeTools.s(mEtPassWord)) == -100) {
            MeTools.showNotify(this, getString(R.string.input_num_letter));
        }else {
            return true;
        }
        return false;
    }

    /**
     * Starts the countdown only for a non-null response. removeMessages runs first so that a
     * second chain cannot run beside one already queued, which would make the count drop twice per
     * second.
     */
    private GenericsCallback2<JSONEntity<Object>> mSendCodeCall =  new GenericsCallback2<JSONEntity<Object>>() {

        @Override
        public void onResponse(JSONEntity<Object> response, int id) {
            if(response != null){

                MeTools.showNotify(UIRegiste.this, getString(R.string.forgot_code_sent));
                // Locks the code button until mHandler counts down to 0.
                mTvGetAuthCode.setClickable(false);
                mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_back);
                mHandler.removeMessages(COUNT_DOWN);
                mHandler.sendEmptyMessage(COUNT_DOWN);
            }
        }
    };

    /**
     * On a non-null reply, shows the success message and closes the screen with the usual exit
     * animation; a null reply leaves the form as it is.
     */
    private GenericsCallback2<JSONEntity<Object>> mRegisteCall = new GenericsCallback2<JSONEntity<Object>>() {

        @Override
        public void onResponse(JSONEntity<Object> response, int id) {
            if (response != null) {
                MeTools.showNotify(UIRegiste.this, getString(R.string.regist_result_1));
                finish();
                overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
            }
        }
    };

    //判断密码合法性
    private int checkPwd(String sPassword) {
        // Returns 0 when the length is outside 8..16, -100 when the password lacks an ASCII digit
        // or an ASCII letter, and 100 otherwise. For example, "a1" gives 0, "abcdefgh" gives -100
        // and "abc12345" gives 100. Other characters, such as symbols, are allowed and do not
        // affect the result.
        boolean bPwd = false;
        if (sPassword.length() < 8 || sPassword.length() > 16) {
            bPwd = false;
        } else {
            bPwd = true;
        }
        if (true == bPwd) {
            boolean IsNUM = false;
            boolean IsEN = false;
            // Scans every character, setting IsNUM for 0-9 and IsEN for A-Z or a-z; letters
            // outside ASCII do not count.
            for (int m = 0; m < sPassword.length(); m++) {
                char charAt = sPassword.charAt(m);
                if (charAt >= '0' && charAt <= '9') {
                    IsNUM = true;
                }
                if (charAt >= 'A' && charAt <= 'Z') {
                    IsEN = true;
                }
                if (charAt >= 'a' && charAt <= 'z') {
                    IsEN = true;
                }
            }
            if (IsNUM && IsEN) {
                return 100;
            } else {
                return -100;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
       // An edit in any of the three fields re-evaluates the register button state.
       checkisEmpty();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case COUNT_DOWN:
                    // Trace: mCount starts at 60, and the first message shows 59. Each later
                    // message, one second apart, shows one less. The message after the one that
                    // showed 0 resets mCount to 60 and unlocks the button, about 60 seconds after
                    // the start.
                    if (mCount == 0) {
                        mCount = 60;
                        mTvGetAuthCode.setClickable(true);
                        mTvGetAuthCode.setBackgroundResource(R.drawable.shape_bt_authcode_can_use);
                        mTvGetAuthCode.setText(getString(R.string.t0_int_qp_get));
                        break;
                    }
                    mCount--;
                    mTvGetAuthCode.setText(mCount + getString(R.string.t0_int_qp_rsend));
                    // Re-posts itself to tick again after 1000 ms; onDestroy cancels this chain.
                    mHandler.sendEmptyMessageDelayed(COUNT_DOWN, 1000);
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the exit animation, and false is returned for every key,
        // including back.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
        }
        return false;
    }

    //控制按钮是否可以使用
    private void checkisEmpty() {
        String phone = MeTools.s(mEtPhone);
        String authCode = MeTools.s(mEtAuthCode);
        String password = MeTools.s(mEtPassWord);
        // Any blank field grays and disables the button; once all three are filled, it gets the
        // normal background and becomes clickable.
        if("".equals(phone) || "".equals(authCode) || "".equals(password)){
            mBtRegist.setBackgroundResource(R.drawable.shape_bt_gray);
            mBtRegist.setClickable(false);
        }else {
            mBtRegist.setBackgroundResource(R.drawable.selector_button_manage_bg);
            mBtRegist.setClickable(true);
        }
    }
}
