/*
 * Runs the login screen. The user types a mobile number and taps the merchant row, which fetches
 * the merchants bound to that number. The user picks one, or it is picked automatically when only
 * one comes back, then submits the number, password, device ID and merchant number. The lookup
 * fills four maps keyed by merchant number. Choosing an entry copies its values into fields and
 * AppContext. A successful login stores keys and account data in AppContext, may start
 * DevStatcSrvc, and opens one of two navigation screens depending on the stored MCC. The isSending
 * flag holds back a second login request until the first one answers.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UINavi;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.model.MobilelrModel;
import com.lansavex.bramelin.mobile.service.DevStatcSrvc;
import com.lansavex.bramelin.mobile.ui.login.UIForgotPassword;
import com.lansavex.bramelin.mobile.ui.login.UIRegiste;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;
import com.lansavex.bramelin.okhttp.responseBean.LoginBean;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;

/**
 * 用户登录
 */
public class UILogin extends Activity implements View.OnClickListener {
    private EditText userName;// 用户名输入框
    private EditText pwd;// 密码输入框
    /**
     * Both are re-read from the input boxes by the login button and by checkLogin; userNameParam
     * is the name saved to AppContext after a successful login.
     */
    private String userNameParam;// 用户名参数
    private String pwdParam;// 密码参数
    /**
     * Rebuilt on every call to dailog_sogo rather than reused.
     */
    private AlertDialog.Builder mDialog;
    // 网络超时
    private static final int TIME_OUT = -200;
    // 服务器异常
    private static final int SERVER_ERR = -2;
    // 无网络
    private static final int NO_NET_WORK = -3;
    // 登录密码或用户名错误
    private static final int LOGIN_FAILED_USER_OR_PWD_NO_EXIST = -1;
    // 获取信息失败
    private static final int GET_INFO_FAILED = 1;
    // 登录版本失效,更新版本
    protected static final int LOGIN_FAILED_UPDATE = -6;
    /**
     * LOAD_SUCCESS makes the handler open UIFindPwd; LOAD_FAIL and LOGIN_FAILED have no case there
     * and fall to default.
     */
    protected static final int LOAD_SUCCESS = -7;
    protected static final int LOAD_FAIL = -8;
    private static final int LOGIN_FAILED = -9;
    private static final int GET_MERCHANT_INFO_FAIL = -10;

    // 用户选择的是哪一个商户号
    private String customer_num;
    private TextView mTvCustNo;// 选择的商户名
    /**
     * Set by goLogin before the request and cleared at the start of both login callbacks; while it
     * is true goLogin does nothing.
     */
    private boolean isSending;
    /**
     * userpass, username2 and usercustno come from the launch intent in getSetPwsCode; checkLogin
     * accepts each as a fallback when the matching on-screen value is empty.
     */
    private String userpass, choose;
    private String username2;
    private String usercustno;
    /**
     * Copied from bfmap and ptlmap when a merchant is chosen, and read later by loginSuccess.
     */
    private String bind_flag, device_types;

    private MobilelrModel mMobileModel;
    /**
     * All four maps share the merchant-number keys of one lookup response. A choice clears map,
     * bfmap and ptlmap but not mccmap, so mccmap keeps entries from earlier lookups.
     */
    private Map<String, String> map = new HashMap<String, String>();// 商户名
    private Map<String, String> bfmap = new HashMap<String, String>();
    private Map<String, String> ptlmap = new HashMap<String, String>();
    private Map<String, String> mccmap = new HashMap<String, String>();
    /**
     * Static, so it is shared by every instance and overwritten on each successful login.
     */
    private static String m_Turn_mcc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_login);

        mMobileModel = new MobilelrModel(this);
        // Registers this screen with AppManager, which holds a reference to it.
        AppManager.getInstance().putActivity(this);
        setViews();
        // Must run after setViews, because getSetPwsCode writes into the input views that setViews
        // looks up.
        if (!TextUtils.isEmpty(AppContext.FIND_SET_PSW)) {
            if ("123".equals(AppContext.FIND_SET_PSW)) {
                getSetPwsCode();
            }
        }
    }

    /**
     * Reads the credentials passed in the intent, shows them in the inputs, and logs in straight
     * away only when name, password and merchant number are all non-empty.
     */
    private void getSetPwsCode() {
        MeA.i("找回密码重新登录！");

        String setpws = getIntent().getStringExtra("setpws");
        userpass = getIntent().getStringExtra("userpass");
        username2 = getIntent().getStringExtra("username");
        usercustno = getIntent().getStringExtra("usercustno");

        // Each setText fires the TextWatcher, so setting a name shorter than 11 characters also
        // resets the merchant label.
        userName.setText("");
        userName.setText(username2);
        pwd.setText(userpass);
        MeA.i("----Login-----setPws--" + setpws
                + "---username--" + username2 + "---usercustno--" + usercustno);
        if (!TextUtils.isEmpty(username2) && !TextUtils.isEmpty(userpass)
                && !TextUtils.isEmpty(usercustno)) {
            MeA.i("---username--" + username2
                    + "---usercustno--" + usercustno);
            // The merchant number comes from the intent instead of the picker; checkLogin still
            // runs and lets usercustno stand in for an empty merchant label.
            goLogin(username2, userpass, AppContext.getDevUniqueID(), usercustno);
        }
    }

    private void setViews() {
        userName = (EditText) findViewById(R.id.login_username_et_001);
        userName.setText(AppContext.getUserName());
        // Places the cursor after the stored name by using its length.
        userName.setSelection(AppContext.getUserName().length());
        pwd = ((EditText) findViewById(R.id.login_pwd_et_001));// 密码框
        mTvCustNo = (TextView) findViewById(R.id.tv_login_sh_001);// 显示选择的商户名
        this.findViewById(R.id.ly_sh).setOnClickListener(this);
        this.findViewById(R.id.login_btn_001).setOnClickListener(this);
        this.findViewById(R.id.find_pwd_001).setOnClickListener(this);// 找回密码
        this.findViewById(R.id.find_usrname_001).setOnClickListener(this);// 找回用户名
        findViewById(R.id.login_regiest).setOnClickListener(this);

        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                MeA.i(s + "----CharSequence1");
                // Once the text drops under 11 characters, the shown merchant is wiped and the
                // hint restored. For example, deleting one digit of an 11-digit number does this.
                // customer_num itself is left as it was.
                if (s.length() < 11) {
                    mTvCustNo.setText("");
                    mTvCustNo.setHint(R.string.sogo_num);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
    }

    /**
     * 登录成功后的工作
     */
    private void loginSuccess(LoginBean bean) {
        // userNameParam holds the input text read by checkLogin just before the request.
        AppContext.setUerName(this, userNameParam);

        if (AppContext.needRelogin) {
            AppContext.needRelogin = false;
        }

        AppContext.setCustomerNo(this, bean.cn);
        MeA.i(bean.cn + "商户号");
        AppContext.setLtLoginKey(this, bean.ilk);
        AppContext.setLoginKey(this, bean.llk);
        AppContext.setMacKey(this, bean.mk);
        AppContext.setPKey(this, bean.pk);
        AppContext.setOperatorType(this, bean.ot);
        MeA.i(bean.ot + "客户类型");

        AppContext.setLoginStatus(this, true);

        // When the returned operator code differs from the stored one, initialisation and the
        // parameter update are marked not done and all stored devices are deleted before the new
        // code is saved. The same operator keeps them.
        if (!AppContext.getOperatorCode().equals(bean.oc)) {// 下一个用户登录, 表示签到需要重新做
            AppContext.setInitSuccess(this, false);// 设备需要初始化
            AppContext.setUpdateArgsSucc(this, false);
            AppContext.setOperatorCode(this, bean.oc);
            AppContext.delMeAllDev(this);
        }
        // Overwrites the stored bind state only when a merchant choice supplied a flag: "Y" means
        // bound, and any other non-empty value means unbound.
        if (!TextUtils.isEmpty(bind_flag)) {
            AppContext.setDeviceIsBind(this, "Y".equals(bind_flag));
        }

        // The device type is saved and the service started only when the response carries a
        // merchant number.
        if (!TextUtils.isEmpty(bean.cn)) {
            // 保存设备类型
            AppContext.setUserDevizeType(this, this.device_types);
            // 启动服务
            startService(new Intent(this, DevStatcSrvc.class));
        }

        // The MCC read here was stored when a merchant was chosen. The seven listed codes open
        // UINavi, and any other non-empty value opens MeUINavi.
        m_Turn_mcc = AppContext.getMcc();
        if (m_Turn_mcc != null && !m_Turn_mcc.equals("")) {
            if (m_Turn_mcc.equals("1000") || m_Turn_mcc.equals("9991") || m_Turn_mcc.equals("9992")
                    || m_Turn_mcc.equals("9993") || m_Turn_mcc.equals("9997") || m_Turn_mcc.equals("9998")
                    || m_Turn_mcc.equals("9999")) {// 原来的界面
                startActivity(new Intent(this, UINavi.class));
            } else {
                startActivity(new Intent(this, MeUINavi.class));
            }
        } else {
            // With no stored MCC the method returns before finish, so the login screen stays open
            // even though the login status is already saved.
            return;
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A lookup is sent only when the name is non-empty and passes MeTools.isMobileNo;
            // otherwise a toast explains why.
            case R.id.ly_sh: {
                String username = userName.getText().toString();
                if (!TextUtils.isEmpty(username)) {
                    if (MeTools.isMobileNo(username)) {
                        getSogoPhone(username);
                    } else {
                        MeTools.showToast(this, getString(R.string.login_usname_invalid_hint));
                    }
                } else {
                    MeTools.showToast(this, "请输入您的手机号码");
                }
            }
            break;
            case R.id.login_btn_001:// 登录
                userNameParam = userName.getText().toString();
                pwdParam = pwd.getText().toString();
                // The merchant number picked in the dialog wins; an empty pick falls back to
                // usercustno from the intent.
                goLogin(userNameParam, pwdParam, AppContext.getDevUniqueID(),
                        TextUtils.isEmpty(customer_num) ? usercustno : customer_num);
                MeA.i("userNameParam-A-" + userNameParam
                        + "--customer_num--" + customer_num);
                break;
            case R.id.login_regiest:
                startActivity(new Intent(this, UIRegiste.class));
                overridePendingTransition(R.anim.activity_down_in, R.anim.activity_down_out);
                break;
            case R.id.find_pwd_001:// 找回密码
                Intent intent = new Intent(this, UIForgotPassword.class);
                startActivity(intent);
                break;
            case R.id.find_usrname_001:// 忘记用户名
                startActivity(new Intent(this, UIFindUserName.class));
                break;
            default:
                break;
        }
    }

    /**
     * 获取商户
     */
    public void getSogoPhone(String username) {
        // No request is made while offline; the lookup result arrives in mGetCustomerCallback.
        if (!MeTools.isNetAvail(this)) {
            MeTools.showToast(this, getString(R.string.no_net_conn));
        } else {
            mMobileModel.getCustomerByUsername(username, mGetCustomerCallback);
        }
    }

    /**
     * 登陆
     */
    public void goLogin(String username, String pwd, String phoneMac, String customerNo) {
        if (checkLogin() && !isSending) {//判断用户名、密码、商户号全部不为空，并且未重复提交请求登陆
            isSending = true; //标记登录请求已发送
            // The answer comes back in mLoginCallback, which clears isSending whether it succeeds
            // or fails.
            mMobileModel.login(username, pwd, phoneMac, customerNo, mLoginCallback);
        }
    }

    /**
     * 判断是否为空
     */
    private boolean checkLogin() {
        // Checks run in this order: name present, mobile format, password, merchant. The first
        // failure shows its own toast and returns false. Each presence check passes if either the
        // visible value or its intent fallback is non-empty, while the format check looks only at
        // the input text.
        userNameParam = userName.getText().toString();
        if (TextUtils.isEmpty(userNameParam.trim()) && TextUtils.isEmpty(username2)) {
            MeTools.showToast(this, getString(R.string.login_usname_hint));
        } else if (!MeTools.isMobileNo(userNameParam)) {
            MeTools.showToast(this, getString(R.string.login_usname_invalid_hint));
        } else {
            pwdParam = pwd.getText().toString();
            MeA.i("userpass---LOGIN--" + (TextUtils.isEmpty(userpass) ? "empty" : "set"));
            if (TextUtils.isEmpty(pwdParam.trim()) && TextUtils.isEmpty(userpass)) {
                MeTools.showToast(this, getString(R.string.login_pwd_hint));
            } else {

                // 判断是否绑定商户号
                choose = mTvCustNo.getText().toString();
                if (TextUtils.isEmpty(choose.trim()) && TextUtils.isEmpty(usercustno)) {
                    MeTools.showToast(this, getString(R.string.login_find_sogo));
                } else {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Keeps a second picker from stacking on the first; it is reset only when an item is chosen.
     */
    private boolean isShow;

    private void dailog_sogo() {
        if (!(isShow)) {
            // Sized exactly to the map so toArray fills this array instead of allocating a new
            // one.
            final String[] str = new String[map.size()];
            final String arrayValue[] = map.values().toArray(str);

            mDialog = new AlertDialog.Builder(this);
            // Not cancelable, so choosing an item is the only way to close it, and that is what
            // resets isShow.
            mDialog.setCancelable(false);
            mDialog.setTitle("请选择您的商户");
            mDialog.setItems(arrayValue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int which) {
                    isShow = false;
                    MeA.i("arg1------ :" + which);
                    choose = arrayValue[which];
                    mTvCustNo.setText(choose);
                    AppContext.setCustomerName(UILogin.this, choose);
                    // toArray(str) fills str in place, so arrayValue and str are one array, and
                    // this call overwrites the shown names with keys. choose must be read before
                    // it. The index which matches because an unmodified HashMap iterates keySet and
                    // values in the same order.
                    customer_num = map.keySet().toArray(str)[which];
                    bind_flag = bfmap.get(customer_num);
                    device_types = ptlmap.get(customer_num);
                    String mcc = mccmap.get(customer_num);
                    MeA.i("MCC===========" + mcc);
                    AppContext.setMCC(UILogin.this, mcc);
                    A.i("AppContext getMccs " + AppContext.getMcc());

                    // Clears the per-lookup maps so the next lookup starts empty; mccmap is left
                    // untouched.
                    map.clear();
                    bfmap.clear();
                    ptlmap.clear();
                }
            });
            isShow = true;
            mDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        MeTools.closeDialog();//销毁页面时关闭对话框
        // Drops any queued messages before the reference is cleared, so none of them is handled
        // after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        map = null;
        super.onDestroy();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // 关闭提示框
            MeTools.closeDialog();

            switch (msg.what) {
                case SERVER_ERR:// 服务器出错暂时设定

                    MeTools.showToast(UILogin.this, getString(R.string.error_final_server));
                    break;
                case NO_NET_WORK:
                    MeTools.toastNetTimeOut(UILogin.this);
                    break;
                case TIME_OUT:
                    MeTools.showToast(UILogin.this,
                            getString(R.string.error_operator_timeout, getString(R.string.error_net)));
                    break;
                case GET_INFO_FAILED:// 获取信息失败
                    MeTools.showToast(UILogin.this, getString(R.string.error_final_server));
                    break;
                case LOGIN_FAILED_UPDATE:
                    MeTools.showToast(UILogin.this,
                            getString(R.string.login_failed_update));
                    break;
                case LOAD_SUCCESS:

                    Intent intent = new Intent(UILogin.this, UIFindPwd.class);
                    startActivity(intent);
                    break;

                case LOGIN_FAILED_USER_OR_PWD_NO_EXIST:
                    MeTools.showToast(UILogin.this,
                            getString(R.string.login_failed_user_no_exist));
                    break;

                case GET_MERCHANT_INFO_FAIL:
                    MeTools.showToast(UILogin.this,
                            "未获取到您的商户");
                    break;
                case MeA.HANDLE_ERR:
                    WSError err = (WSError) msg.obj;
                    if (null != err) {
                        // Error code 1097 goes to UIHelper.commErrProcess. Other codes go to
                        // showCommonErr first, and the error's own message is shown only when that
                        // returns false.
                        if (err.getErrCode() == 1097) {
                            UIHelper.commErrProcess(UILogin.this, err);
                        } else {
                            if (!MeTools.showCommonErr(UILogin.this, err)) {
                                MeTools.showToast(UILogin.this, err.getMessage());
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //获取商户回调
    private GenericsCallback2<Map<String, Map<String, String>>> mGetCustomerCallback = new GenericsCallback2<Map<String, Map<String, String>>>() {
        @Override
        public void onResponse(Map<String, Map<String, String>> response, int id) {
            try {
                // A null response does nothing, so no toast appears and the progress dialog is not
                // closed here.
                if (response != null) {
                    String cn_key;
                    Map<String, String> obj;
                    Set<String> keys = response.keySet();
                    // An empty result is posted to the handler, which shows the no-merchant toast.
                    if (keys.size() == 0) {// 获取不到商户
                        UIHelper.sendMsgToHandler(handler, GET_MERCHANT_INFO_FAIL);
                    } else {
                        // The store code is written for each entry with a non-empty shno. With two
                        // such merchants, the one iterated last is the one left in AppContext.
                        for (String key : keys) {
                            obj = response.get(key);
                            String ptl = obj.get("ptl");
                            String bf = obj.get("bf");
                            String fullName = obj.get("fullName");
                            String shno = obj.get("shno");
                            String mcc = obj.get("mcc");
                            MeA.i("MCC==========" + mcc);
                            if (!TextUtils.isEmpty(shno)) {
                                MeA.i("store code" + shno);
                                AppContext.setStoreCode(UILogin.this, shno);
                            }
                            // The outer key is the merchant number that is later sent to login as
                            // customerNo; fullName is what the label and dialog show.
                            map.put(key, fullName);
                            bfmap.put(key, bf);
                            ptlmap.put(key, ptl);
                            mccmap.put(key, mcc);
                        }
                        MeA.i(map.size() + "---map.size()");
                        // With exactly one merchant, the loop runs once and selects it without a
                        // dialog, doing the same work as a dialog choice.
                        if (map.size() == 1) {
                            for (Map.Entry<String, String> ma_size : map.entrySet()) {
                                cn_key = ma_size.getKey();
                                mTvCustNo.setText(map.get(cn_key));
                                if (!TextUtils.isEmpty(map.get(cn_key))) {
                                    AppContext.setCustomerName(UILogin.this, map.get(cn_key));
                                }
                                customer_num = cn_key;
                                bind_flag = bfmap.get(cn_key);
                                device_types = ptlmap.get(cn_key);
                                MeA.i(cn_key + "--map.key---map.value--" + customer_num);
                                String mcc = mccmap.get(customer_num);
                                MeA.i("MCC===========" + mcc);
                                AppContext.setMCC(UILogin.this, mcc);
                                A.i("AppContext getMcc " + AppContext.getMcc());
                                map.clear();
                                bfmap.clear();
                                ptlmap.clear();
                            }

                        } else {
                            dailog_sogo();
                        }
                        MeTools.closeDialog();
                    }
                }
            } catch (Exception e) {
                // Any exception while reading the response, such as an entry without an inner map,
                // ends in this network-error toast.
                MeTools.showToast(UILogin.this, "网络异常请检查后重试！");
            }
        }
    };

    //登陆回调
    private GenericsCallback2<LoginBean> mLoginCallback = new GenericsCallback2<LoginBean>() {


        @Override
        public void onError(Call call, Exception e, int id) {
            // Errors clear the in-flight flag and show a failure notice.
            isSending = false;
            MeTools.showNotify(UILogin.this, getString(R.string.error_final_server));
        }

        @Override
        public void onResponse(LoginBean response, int id) {
            // Cleared before the result is checked, so the user can retry after any outcome,
            // including a null response that shows nothing.
            isSending = false;
            if (response != null) {
                // Only result code "00" counts as success; any other code shows the server's
                // resultMsg.
                if ("00".equals(response.resultCode)) {
                    // 提示登陆成功
                    MeTools.showNotify(UILogin.this, getString(R.string.login_success));

                    // 收起键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard from the focused view before loginSuccess may leave the
                    // screen.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    loginSuccess(response);
                } else {
                    MeTools.showNotify(UILogin.this, response.resultMsg);
                }
            }
        }
    };

}
