/*
 * Verifies an operator password before an order revoke and then moves on to the card-reading
 * screen for the current device type. onCreate reads the order extras and builds the form. Tapping
 * the confirm button posts the operator code and password to the revoke-check endpoint. A
 * successful reply sends CHECK_SUCCESS to the handler, which either starts a swipe request (N38)
 * or opens the matching SwipAndPIN activity with businessType 31. The back button and the hardware
 * back key both return to MeOrderScreen.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.qpos.QPSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.lansavex.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.RepealCheckBean;

import okhttp3.Call;

/**
 * 撤销验密
 */
public class RepealCheck extends Activity implements View.OnClickListener {

    private ImageView backBtn;
    private Button checkBtn;
    private EditText passwordEt;
    private String orderId;// 订单id
    private String orderInfo;// 订单信息
    private String amount;// 金额
    private boolean isRepealCheck = false;
    private static final int CHECK_SUCCESS = 0;
    /**
     * Created while the activity is being built, so it binds to that thread's Looper. Every
     * message closes the progress dialog before it is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {
                case CHECK_SUCCESS:// 验密成功
                    // Only the N38 branch uses the order extras, passing them to reqSwipe. Each
                    // other listed device type gets its own SwipAndPIN activity with businessType
                    // 31, and this screen finishes. For an unlisted type nothing happens: the
                    // dialog is already closed and the user stays on this screen.
                    if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                        // This screen stays open here; it only finishes later, when the swipe
                        // callback reports 0.
                        reqSwipe(orderId, amount, orderInfo);
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                        Intent intent = new Intent(RepealCheck.this, LDSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                        Intent intent = new Intent(RepealCheck.this, STSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                        Intent intent = new Intent(RepealCheck.this, NLSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
                        Intent intent = new Intent(RepealCheck.this, BTbbposSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                        Intent intent = new Intent(RepealCheck.this, TYSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
                        Intent intent = new Intent(RepealCheck.this, MFSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }

                    else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                        Intent intent = new Intent(RepealCheck.this, QPSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }
                    else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                        Intent intent = new Intent(RepealCheck.this, ICSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                    }
                    else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                        Intent intent = new Intent(RepealCheck.this, DLSwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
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
        // Any extra that is missing reads as null; the values are only passed on in the N38 path.
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");// 订单id
        orderInfo = intent.getStringExtra("orderInfo");// 订单信息
        amount = intent.getStringExtra("amount");// 金额
        setContentView(R.layout.me_repeal_check_layout);
        setupViews();
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.repeal_check);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);

        backBtn = (ImageView) findViewById(R.id.main_head_back);
        checkBtn = (Button) findViewById(R.id.check_sure);
        passwordEt = (EditText) findViewById(R.id.repeal_check_password);

        backBtn.setOnClickListener(this);
        checkBtn.setOnClickListener(this);
        passwordEt.setOnClickListener(this);
        passwordEt.requestFocus();
        // The 300 ms delay lets the window take focus before the keyboard is requested for
        // passwordEt. toggleSoftInput with SHOW_FORCED is called as well as showSoftInput.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(passwordEt, 0);
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            }

        }, 300);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                startActivity(new Intent(this, MeOrderScreen.class));
                finish();
                break;
            case R.id.check_sure:
                String pwd = passwordEt.getText().toString();
                // Only an exact empty string is rejected; a password made only of spaces is still
                // sent.
                if ("".equals(pwd)) {
                    MeTools.showToast(RepealCheck.this, getString(R.string.repeal_check_input));
                } else {
                    if (MeTools.isNetAvail(RepealCheck.this)) {
                        MeTools.showDialog(RepealCheck.this);
                        isRepealCheck = true;
                        try {
                            String url = "https://v.merchant.example/mes/revokeCheck";
                            // The password is sent as a form parameter together with the current
                            // operator code. The dialog opened above is closed in onError, in
                            // onResponse or in the catch block.
                            OkHttpUtils.post().url(url).addParams("operatorCode", AppContext.getOperatorCode()).addParams("pwd", pwd).build()
                                    .execute(new GenericsCallback<RepealCheckBean>(new JsonGenericsSerializator()) {

                                        @Override
                                        public void onError(Call call, Exception e, int id) {
                                            isRepealCheck = false;
                                            MeTools.closeDialog();
                                            // TimeOutException gets its own network-timeout toast;
                                            // every other failure shows the generic request_failed
                                            // string.
                                            if (e instanceof TimeOutException) {
                                                MeTools.toastNetTimeOut(RepealCheck.this);
                                            } else {
                                                MeTools.showToast(RepealCheck.this, getString(R.string.request_failed));
                                            }
                                        }

                                        @Override
                                        public void onResponse(RepealCheckBean response, int id) {
                                            MeTools.closeDialog();
                                            isRepealCheck = false;
                                            // A reply with both errCode and errMsg empty is a
                                            // business reply, judged by success. For example,
                                            // success "true" leads to CHECK_SUCCESS; success "04"
                                            // gives the wrong-password toast; otherwise reason is
                                            // shown if present, else the revoke-failed text.
                                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                                if ((!TextUtils.isEmpty(response.success)) && response.success.equals("true")) {
                                                    handler.sendEmptyMessage(CHECK_SUCCESS);
                                                } else if ("04".equals(response.success)) {
                                                    MeTools.showToast(RepealCheck.this, "密码错误！");
                                                } else if (!TextUtils.isEmpty(response.reason)) {
                                                    MeTools.showToast(RepealCheck.this, response.reason);
                                                } else {
                                                    MeTools.showToast(RepealCheck.this, "撤销失败！");
                                                }
                                            } else {
                                                // Example: errCode "E1" with an empty errMsg still
                                                // takes this branch and shows the system-error text.
                                                String s = (!TextUtils.isEmpty(response.errMsg)) ? response.errMsg : "系统异常!";
                                                MeTools.showToast(RepealCheck.this, s);
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            // Covers only exceptions thrown while building or sending the request.
                            // The error is logged and the dialog closed, but no toast is shown.
                            MeA.e("RepealCheck-1", e);
                            MeTools.closeDialog();
                        }
                    } else {
                        MeTools.toastNoNetWork(RepealCheck.this);

                    }
                }
                break;
            default:
                break;
        }
    }

    public void reqSwipe(String orderId, final String amount, String orderInfo) {
        // Asks the device layer to prepare a swipe for this order; the extra arguments 2 and 3 are
        // passed through unchanged. Results come back through swipeCard codes and isTimeout.
        AppContext.deviceDao.reqSwipeCardListener(orderId, amount, orderInfo, 2, 3, new EventListener.SwiperCardListener() {
            @Override
            public void swipeCard(int msg) {
                // Negative codes show a toast and leave the user on this screen. Any code not
                // listed is ignored.
                switch (msg) {
                    case -4:// 密钥不一致
                        MeTools.showToast(RepealCheck.this, getString(R.string.keys_error));
                        break;
                    case -3:
                        MeTools.showToast(RepealCheck.this, getString(R.string.error_amount_too_large));
                        break;
                    case -2:// pos未激活
                        MeTools.showToast(RepealCheck.this, getString(R.string.device_not_active));
                        break;
                    case 0:
                        // 读写pos
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard opened in setupViews is hidden before N38SwipAndPIN is
                        // started with businessType 31.
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        Intent intent = new Intent(RepealCheck.this, N38SwipAndPIN.class);
                        intent.putExtra("businessType", 31);
                        startActivity(intent);
                        finish();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void isTimeout(boolean isTimeout) {
                // Only a true timeout shows the pos_standby toast; false is ignored.
                if (isTimeout) {
                    MeTools.showToast(RepealCheck.this, getString(R.string.pos_standby));

                }
            }
        });
    }


    @Override
    protected void onPause() {
        // Closing the dialog here stops it from staying on screen after this activity leaves the
        // foreground, for example after finish() or another startActivity.
        MeTools.closeDialog();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Volume keys return true without reaching super. Back goes to MeOrderScreen and finishes
        // this screen. All other keys use the default handling.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                startActivity(new Intent(this, MeOrderScreen.class));
                finish();
            } else {
                flag = super.onKeyDown(keyCode, event);
            }
        }
        return flag;
    }
}
