/*
 * Shows a lock screen where the user must redraw a saved gesture pattern to get in. The expected
 * pattern comes from the "gesture" extra or from the saved value in AppContext, and the stored try
 * count is set as the mismatch boundary. Each attempt comes back through onGestureEvent, which
 * saves the remaining tries and colours the hint grid. A miss shakes the notice and, at zero
 * tries, shows a non-cancelable dialog that leads to static password login. A match resets tries
 * to 5, clears the need-gesture flag and opens MeUINavi. The forgot-password dialog passes the
 * typed password to PstGestureLock.
 */
package com.lansavex.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.lefu.mobile.dialog.HandlerPasswdDialog;
import com.lansavex.lefu.mobile.dialog.Style2Btn1Dialog;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.utils.AnimUtil;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.GestureLockViewGroup;
import com.lansavex.bramelin.mobile.widget.IGestureLockView;
import com.lansavex.bramelin.mobile.widget.PstGestureLock;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class UIGestureLock extends IGestureLockView {

    private TextView mTvPhone;
    private TextView mTvNotify;
    private GestureLockViewGroup mGlv;
    private GridLayout mGlHint;

    private HandlerPasswdDialog mDialog;
    private EditText mEtPasswd;
    private Button mNegative;
    private Button mPositive;
    /**
     * Created in onCreate before initViews, so click and gesture callbacks find it set.
     */
    private PstGestureLock mPstGestureLock;
    /**
     * Result of the latest onGestureEvent; onPause reads it to decide whether the gesture is still
     * required.
     */
    private boolean isMatched;
    private Style2Btn1Dialog mLoginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_meactivity_gesture_lock);
        mPstGestureLock = new PstGestureLock(this);
        initViews();
    }

    protected void initViews() {
        String gesture = getIntent().getStringExtra("gesture");
        MeA.e("gesture传---->" + gesture);
        // A null or empty extra falls back to the saved gesture.
        if (TextUtils.isEmpty(gesture)) {// 未传入时使用本地保存的手势
            gesture = AppContext.getGesture();
            MeA.e("gesture本地---->" + gesture);
        }
        // 静态密码登录
        findViewById(R.id.tv_hand_static_pwd_login).setOnClickListener(this);
        // 忘记手势
        findViewById(R.id.tv_hand_forgot_pwd).setOnClickListener(this);
        mGlv = (GestureLockViewGroup) findViewById(R.id.glv_handler_view);
        mGlHint = (GridLayout) findViewById(R.id.gl_hand_hint);
        mTvPhone = (TextView) findViewById(R.id.tv_hand_phone);
        mTvNotify = (TextView) findViewById(R.id.tv_hand_notify_label);
        // 首先设置答案
        if (!TextUtils.isEmpty(gesture)) {
            ArrayList<Integer> answer = new ArrayList<Integer>();
            for (int i = 0; i < gesture.length(); i++) {
                // Each character is parsed as one decimal digit, so "0143" becomes [0, 1, 4, 3]; a
                // non-digit character throws NumberFormatException.
                answer.add(Integer.parseInt("" + gesture.charAt(i)));
            }
            mGlv.setAnswer(answer);
        }
        int tryTime = AppContext.getTryTime();
        // A negative stored count is clamped to 0 before it becomes the boundary.
        if (tryTime < 0) tryTime = 0;
        mGlv.setUnMatchExceedBoundary(tryTime);
        mGlv.setOnGestureLockViewListener(this);
        initDialog(); // 初始化忘记密码弹出框
        // Paints every hint cell grey before the first attempt.
        rest();
        mTvPhone.setText(AppContext.getCustomerName());
        // Reads the stored count again rather than the clamped local; zero or below shows the
        // lock-out dialog as soon as the screen opens.
        if (AppContext.getTryTime() <= 0 && mLoginDialog != null) mLoginDialog.show();
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        switch (v.getId()) {
            case R.id.tv_hand_forgot_pwd: // 显示忘记密码弹出框
                if (mDialog != null) mDialog.show();
                break;
            // No break here: after the dialog is dismissed, control falls through into the
            // static-login case.
            case R.id.dialog_style2_btn_positive: // 确定点击事件
                if (mLoginDialog != null && mLoginDialog.isShowing()) mLoginDialog.dismiss();
            case R.id.tv_hand_static_pwd_login: // 跳转到静态密码登录界面
                // Logs out and clears the device type before starting UILogin with isComeGesture
                // set, then calls AppManager exit.
                AppContext.logout(this);
                AppContext.setMeCurrDevizeType(this, MeDevizeType.NULL);
                i = new Intent(this, com.bramelin.mobile.ui.UILogin.class);
                i.putExtra("isComeGesture", true);
                startActivity(i);
                AppManager.getInstance().exit();
                break;
            case R.id.dialog_handler_passwd_positive: // 忘记密码弹出框确定
                // The activity finishes right after the password is handed over, whatever the
                // check leads to.
                mPstGestureLock.passwdCheck(MeTools.s(mEtPasswd));
                finish();
                break;
            case R.id.dialog_handler_passwd_negative:// 忘记密码弹出框取消
                if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 打开设置手势的界面，并且不会记录当前是否需要手势验证
     */
    @Override
    public void checkSuccess() {
        // Opens UIGestureSet and closes the forgot-password dialog if it is showing.
        startActivity(new Intent(this, UIGestureSet.class));
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
    }

    public void initDialog() {
        // Builds both dialogs; every button is wired to this activity's onClick and told apart by
        // its id.
        mDialog = new HandlerPasswdDialog(this);
        mPositive = mDialog.getPositive();
        mNegative = mDialog.getNegative();
        mEtPasswd = mDialog.getPasswd();
        mPositive.setText(R.string.confirm);
        mNegative.setText(R.string.cancel);
        mPositive.setOnClickListener(this);
        mNegative.setOnClickListener(this);
        // 如果错误次数为0，则弹出框提示手势登录错误，跳转到静态密码登录界面
        mLoginDialog = new Style2Btn1Dialog(this);
        mLoginDialog.getContent().setText(R.string.hand_hand_error);
        Button positive = mLoginDialog.getPositive();
        positive.setText(R.string.hand_static_pwd_label1);
        positive.setOnClickListener(this);
        // Not cancelable, so the only way out is its button, which takes the static-login path.
        mLoginDialog.setCancelable(false);
    }

    @Override
    public void onBlockSelected(int cId) {
    }

    @Override
    public void onGestureEvent(boolean matched, int tryTimes) {
        isMatched = matched;
        initHint(matched);
        // Stores the remaining count as received; a match overwrites it with 5 below.
        AppContext.setTryTime(this, tryTimes); // 存储错误次数
        if (!isMatched) {
            mTvNotify.setText(getString(R.string.hand_input_times_label, tryTimes));
            mTvNotify.setTextColor(getResources().getColor(R.color.mFingerOnColor));
            AnimUtil.viewShake(getApplicationContext(), mTvNotify);
            mPstGestureLock.reset();
            // When no tries remain, the lock-out dialog replaces further drawing.
            if (tryTimes <= 0 && mLoginDialog != null) mLoginDialog.show();
        } else {
            // Both branches reset tries, clear the need-gesture flag and open MeUINavi; the first
            // also clears the isfirst flag.
            if (AppContext.isfirst) {
                AppContext.isfirst = false;
                AppContext.setTryTime(this, 5);
                AppContext.setNeedGuesture(this, false);
                startActivity(new Intent(this, MeUINavi.class));
                finish();
            } else {
                AppContext.setTryTime(this, 5);// 重新赋值可使用次数
                AppContext.setNeedGuesture(this, false);
                startActivity(new Intent(this, MeUINavi.class));
                finish();
            }
        }
    }

    /**
     * 初始化选中的位置
     *
     * @param matched
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressLint("NewApi")
    private void initHint(boolean matched) {
        // Cells are greyed first so only the answer cells get colour; each answer value is used as
        // a child index in mGlHint, so it must be below its child count.
        rest();
        List<Integer> answer = mGlv.getAnswer();
        for (int i = 0; i < answer.size(); i++) {
            Integer integer = answer.get(i);
            if (integer != null) {
                ImageView v = (ImageView) mGlHint.getChildAt(integer);
                GradientDrawable background = (GradientDrawable) v.getBackground();
                if (matched) {
                    background.setColor(getResources().getColor(R.color.mFingerOnColor));
                } else {
                    background.setColor(getResources().getColor(R.color.mFingerErrorColor));
                }
            }
        }
    }

    private void rest() {
        // Paints every hint cell with the _999999 colour; each child must be an ImageView with a
        // GradientDrawable background.
        for (int i = 0, ii = mGlHint.getChildCount(); i < ii; i++) {
            ImageView v = (ImageView) mGlHint.getChildAt(i);
            GradientDrawable background = (GradientDrawable) v.getBackground();
            background.setColor(getResources().getColor(R.color._999999));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving without a match sets the need-gesture flag so the lock is required again.
        if (!isMatched) {
            AppContext.setNeedGuesture(this, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        // super is always called; the result is false for the back key and true for every other
        // key.
        return keyCode != KeyEvent.KEYCODE_BACK;
    }

    @Override
    public GestureLockViewGroup getGlvView() {
        return mGlv;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Showing dialogs are dismissed, then both references are dropped so later null checks
        // skip them.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        mDialog = null;
        if (mLoginDialog != null && mLoginDialog.isShowing()) mLoginDialog.dismiss();
        mLoginDialog = null;
    }

}
