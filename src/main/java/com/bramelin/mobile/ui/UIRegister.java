/*
 * Runs a registration screen that collects identity, contact, password and payout-bank details and
 * posts them as one form. Picking a province fetches its cities into the city spinner and replaces
 * the shared stateInfo; typing in the branch field fetches matching branches for the chosen bank
 * and city and replaces subBankInfo. The SMS button requests a code, keeps the returned code and
 * the number it went to, and runs a 120-second button countdown through handler messages.
 * Registering runs verifyData, which needs both lookups and that SMS code, builds RegistData from
 * spinner positions and lookups, then sendRegister posts it.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.ishua.RegistData;
import com.bramelin.mobile.client.bean.ishua.StateInfo;
import com.bramelin.mobile.client.bean.ishua.SubBankInfo;
import com.bramelin.mobile.client.bean.response.ResponseStateInfoBean;
import com.bramelin.mobile.client.bean.response.ResponseSubBankInfoBean;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.VerifyIdCard;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.BankInfo;
import com.bramelin.okhttp.responseBean.BaseResponseBean;
import com.bramelin.okhttp.responseBean.BusinesssCodeBean;
import com.bramelin.okhttp.responseBean.City;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;

/**
 * Activity that is also the click listener for the back, SMS-code and register buttons; dialogs,
 * toasts and request callbacks all use this instance as their context.
 */
public class UIRegister extends Activity implements View.OnClickListener {
    /**
     * Form inputs, all bound in setupViews; every validation and submit step reads their current
     * text, so none may be used before onCreate has run setupViews.
     */
    private EditText usrName;
    private EditText phoneNum;
    private EditText yourPwd;
    private EditText checkPwd;
    private EditText idCard;
    /**
     * The only business-scope option read here; when it is checked, typeNo is set to rate.
     */
    private CheckBox rb_rate;
    private Spinner bankSelect;
    private Spinner provinceSelect;
    private Spinner stateSelect;
    private AutoCompleteTextView bankSubAutoComplete;
    private EditText bankAccountName;
    private EditText bankCardNum;
    private EditText smsCode;
    private EditText checkBankCardNum;
    private EditText idCardAddress;

    private Button registBtn;
    private Button smsCodeBtn;

    /**
     * Message what codes for the handler; the SMS countdown uses the literal codes 99 for a tick
     * and 98 for stopping instead.
     */
    private final static int GET_STATE_LIST = 0;
    private final static int GET_BANK_AUTO_COMPLETE = 1;

    /**
     * Raw text of the phone field at the last SMS request, null until the first one. verifyData
     * requires the field to still equal it, so editing the number after requesting a code forces a
     * new request.
     */
    private String phoneNumText = null;
    /**
     * Code returned by a successful SMS request; verifyData compares the typed code with it, so
     * registration cannot pass before one request has succeeded.
     */
    private String receivedSMSCode;
    /**
     * Compared with 03, 04 and null when deciding whether the SMS button may send again.
     */
    private String smsSendResponseCode = null;
    /**
     * Wall-clock milliseconds of the last SMS request; starting at 0 makes the two-minute test
     * pass on the first tap.
     */
    private long time = 0;
    /**
     * Set just before the register request is sent and cleared on every outcome of sendRegister,
     * so further taps meanwhile only show a toast.
     */
    private boolean isRegisting = false;

    // 省份
    public static Map<Integer, String> provinceMap = new HashMap<>();

    /**
     * Maps bank spinner positions 1 to 17 to the three-digit bankCode sent on submit and in branch
     * lookups; position 0 has no entry, and verifyData rejects it.
     */
    public static Map<Integer, String> bankMap;

    /**
     * Last selected positions, written when a spinner selection changes; they are indexes, and the
     * province, city and bank ones become codes through provinceMap, stateInfo and bankMap.
     */
    private int provinceSelectPosition;
    private int stateSelectPosition;
    private int businessScopeSelectPosition;
    private int bankSelectPosition;
    /**
     * City list from the latest successful getCity response, replaced in getSpinnerData; read to
     * turn a city position into a code and a name.
     */
    private StateInfo stateInfo;
    /**
     * Branch list from the latest successful branch lookup, null until then, and verifyData
     * refuses to pass while it is null. Its nameToSubCode supplies cnapsNo for the typed branch
     * name.
     */
    private SubBankInfo subBankInfo;

    static {
        // Keys are province spinner positions 1 to 31 and values the two-digit strings sent as
        // province and as the city lookup's provinceCode; position 0 has no entry, so it triggers
        // no lookup and submits no province.
        provinceMap.put(1, "11");
        provinceMap.put(2, "12");
        provinceMap.put(3, "13");
        provinceMap.put(4, "14");
        provinceMap.put(5, "15");
        provinceMap.put(6, "21");
        provinceMap.put(7, "22");
        provinceMap.put(8, "23");
        provinceMap.put(9, "31");
        provinceMap.put(10, "32");
        provinceMap.put(11, "33");
        provinceMap.put(12, "34");
        provinceMap.put(13, "35");
        provinceMap.put(14, "36");
        provinceMap.put(15, "37");
        provinceMap.put(16, "41");
        provinceMap.put(17, "42");
        provinceMap.put(18, "43");
        provinceMap.put(19, "44");
        provinceMap.put(20, "45");
        provinceMap.put(21, "46");
        provinceMap.put(22, "50");
        provinceMap.put(23, "51");
        provinceMap.put(24, "52");
        provinceMap.put(25, "53");
        provinceMap.put(26, "54");
        provinceMap.put(27, "61");
        provinceMap.put(28, "62");
        provinceMap.put(29, "63");
        provinceMap.put(30, "64");
        provinceMap.put(31, "65");
    }

    static {
        bankMap = new HashMap<>();
        bankMap.put(1, "102");
        bankMap.put(2, "103");
        bankMap.put(3, "104");
        bankMap.put(4, "105");
        bankMap.put(5, "203");
        bankMap.put(6, "301");
        bankMap.put(7, "302");
        bankMap.put(8, "303");
        bankMap.put(9, "304");
        bankMap.put(10, "305");
        bankMap.put(11, "306");
        bankMap.put(12, "307");
        bankMap.put(13, "308");
        bankMap.put(14, "309");
        bankMap.put(15, "310");
        bankMap.put(16, "403");// 中国邮政
        bankMap.put(17, "999");// 未知银行
    }

    /**
     * Public static list filled once at class load with three-digit prefix strings.
     */
    public static List<String> phoneList;

    static {
        phoneList = new ArrayList<>();
        phoneList.add("130");
        phoneList.add("131");
        phoneList.add("132");
        phoneList.add("133");
        phoneList.add("134");
        phoneList.add("135");
        phoneList.add("136");
        phoneList.add("137");
        phoneList.add("138");
        phoneList.add("139");
        phoneList.add("145");
        phoneList.add("147");
        phoneList.add("150");
        phoneList.add("151");
        phoneList.add("152");
        phoneList.add("153");
        phoneList.add("155");
        phoneList.add("156");
        phoneList.add("157");
        phoneList.add("158");
        phoneList.add("159");
        phoneList.add("171");
        phoneList.add("172");
        phoneList.add("173");
        phoneList.add("174");
        phoneList.add("175");
        phoneList.add("176");
        phoneList.add("177");
        phoneList.add("178");
        phoneList.add("179");
        phoneList.add("180");
        phoneList.add("181");
        phoneList.add("182");
        phoneList.add("183");
        phoneList.add("184");
        phoneList.add("185");
        phoneList.add("186");
        phoneList.add("187");
        phoneList.add("188");
        phoneList.add("189");
    }

    /**
     * Called with the province spinner position. The city spinner is reset to StateInfo.initArray
     * first, so no city list from a previous province stays selectable while the new request is in
     * flight; cities are then requested only for positions that provinceMap knows, so position 0
     * just resets the list.
     */
    private void clickProvinceForState(int provinceCode) {

        this.provinceSelectPosition = provinceCode;
        ArrayAdapter stateAdapter = new ArrayAdapter(UIRegister.this, android.R.layout.simple_spinner_item, StateInfo.initArray);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSelect.setAdapter(stateAdapter);

        String cityCode = provinceMap.get(provinceCode);
        if (cityCode != null) {
            getCity(cityCode);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_layout);
        // Registers this activity with the shared AppManager instance before any view is wired.
        AppManager.getInstance().putActivity(this);
        // setupViews must run after setContentView, since it looks up every view in regist_layout.
        setupViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                exitThis();
                break;
            case R.id.get_sms_code:
                // The SMS button first checks the trimmed number with Tools.isMobileNo; an invalid
                // number only shows the rules toast and sends nothing.
                if (!Tools.isMobileNo(phoneNum.getText().toString().trim())) {
                    Tools.showToast(UIRegister.this, getString(R.string.regist_phone_num_rules));
                } else {
                    // 没有获取到手机号码时(用户第一次发送短信)，
                    boolean tag1 = phoneNumText == null;
                    // 正在发送短信的情况下(第一次发送后用户修改了手机号码)，
                    boolean tag2 = phoneNumText != null && !phoneNum.getText().toString().equals(phoneNumText);

                    // A previous response code of 03 or 04 also allows an immediate resend.
                    boolean tag3 = "04".equals(smsSendResponseCode) || "03".equals(smsSendResponseCode);
                    // 超过两分钟可以重新发送
                    boolean tag4 = 120 < (System.currentTimeMillis() - time) / 1000;

                    // Any one condition is enough. Example: on the first tap phoneNumText is null,
                    // so a request is sent; on a second tap 30 s later for the same number, 30000
                    // / 1000 = 30 is not above 120, so tag1, tag2 and tag4 are false and only tag3
                    // or the null test can allow it.
                    if (tag3 || tag4 || tag1 || tag2 || smsSendResponseCode == null) {
                        phoneSmsCode();
                        // The button is disabled at once; every countdown tick above 0 keeps it
                        // disabled until the tick with 0 enables it.
                        smsCodeBtn.setClickable(false);
                        Message msg = new Message();
                        msg.what = 99;
                        msg.arg1 = 120;
                        // Removing pending ticks first leaves a single countdown restarting at 120
                        // instead of two countdowns interleaving on the button.
                        handler.removeMessages(99);
                        handler.sendMessage(msg);
                        // Number and time are recorded once the request has been started, whatever
                        // its outcome; the recorded number is the untrimmed field text that
                        // verifyData later compares.
                        phoneNumText = phoneNum.getText().toString();
                        time = System.currentTimeMillis();
                    }
                }

                break;
            case R.id.regist_ok:
                // Registration needs a network connection; without one only a toast is shown and
                // no validation runs.
                if (Tools.isNetAvail(UIRegister.this)) {
                    sendRegist();
                } else {
                    Tools.toastNoNetWork(UIRegister.this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records the chosen position in businessScopeSelectPosition.
     */
    class BusinessScopeListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            businessScopeSelectPosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Passes the position straight to clickProvinceForState, which uses it as a provinceMap key.
     */
    class ProvinceSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            clickProvinceForState(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }

    /**
     * Keeps the city position that sendRegist and the branch lookup turn into a code through
     * stateInfo.
     */
    class StateSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            stateSelectPosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }

    /**
     * Keeps the bank position used as the bankMap key on submit and in branch lookups.
     */
    class BankSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            bankSelectPosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Created without a Looper, so it is bound to the thread constructing the activity, the main
     * thread, and its messages may update views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_STATE_LIST:
                    // GET_STATE_LIST expects msg.obj to be a String[] of city names and installs
                    // it as the city spinner adapter; any other type would throw
                    // ClassCastException.
                    String stateList[] = (String[]) msg.obj;
                    LefuLogger.i("市区" + stateList);
                    ArrayAdapter stateAdapter = new ArrayAdapter(UIRegister.this, android.R.layout.simple_spinner_item, stateList);
                    stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    stateSelect.setAdapter(stateAdapter);
                    break;
                case GET_BANK_AUTO_COMPLETE:
                    try {
                        // GET_BANK_AUTO_COMPLETE expects msg.obj to be a String[] of branch names;
                        // a missing or empty array shows the no-branch toast, and any failure
                        // during the update is logged rather than thrown.
                        if (msg.obj != null) {
                            String str[] = (String[]) msg.obj;
                            if (str != null && str.length > 0) {
                                String str1 = str[0];
                                if (("null".equals(str1.trim()) && TextUtils.isEmpty(str1))) {
                                    Tools.showToast(UIRegister.this, "没有对应支行");
                                } else {
                                    ArrayAdapter aAdapter = new ArrayAdapter(UIRegister.this, R.layout.auto_complete_item, str);
                                    bankSubAutoComplete.setAdapter(aAdapter);
                                    aAdapter.notifyDataSetChanged();
                                }
                            } else {
                                Tools.showToast(UIRegister.this, "没有对应支行");
                            }
                        } else {
                            Tools.showToast(UIRegister.this, "没有对应支行");
                        }
                    } catch (Exception e) {
                        LefuLogger.e("银行支行" + e.getMessage());
                    }

                    break;
                // Countdown tick: arg1 holds the seconds left and is shown on the button. Example:
                // the tick with 120 shows 120秒 and schedules 119, so roughly 120 s later the tick
                // with 0 restores the label and clickability.
                case 99:
                    smsCodeBtn.setText(msg.arg1 + "秒");
                    if (msg.arg1 > 0) {
                        smsCodeBtn.setClickable(false);
                        // A fresh Message is needed because the looper recycles msg once
                        // handleMessage returns, so it cannot be sent again.
                        Message m = new Message();
                        m.arg1 = msg.arg1 - 1;
                        msg.arg2 = 0;
                        m.what = 99;
                        // 每秒倒计时一次
                        handler.sendMessageDelayed(m, 1000);
                    } else {
                        smsCodeBtn.setText(R.string.regist_sms_code_s);
                        smsCodeBtn.setClickable(true);
                    }
                    break;
                // Stops the countdown: the label is restored and queued ticks are dropped, but the
                // button is not made clickable again here.
                case 98:
                    smsCodeBtn.setText(R.string.regist_sms_code_s);
                    try {
                        handler.removeMessages(99);
                    } catch (Exception e) {

                    }

                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * 验证码
     */
    private void phoneSmsCode() {
        // An empty field after trimming shows a toast and sends nothing; otherwise the untrimmed
        // number is posted as phone.
        if (TextUtils.isEmpty(phoneNum.getText().toString().trim())) {
            Tools.showToast(UIRegister.this, "获取数据失败");
        } else {
            try {
                String url = "http://api.register.example/mes/verifycode";
                OkHttpUtils
                        .post()
                        .url(url)
                        .addParams("phone", phoneNum.getText().toString())
                        .build()
                        .execute(new GenericsCallback<BusinesssCodeBean>(new JsonGenericsSerializator()) {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // Transport or parse failures show the exception text and log it;
                                // the countdown started by the caller keeps running.
                                if (!TextUtils.isEmpty(e.toString())){
                                    Tools.showToast(UIRegister.this,e.toString());
                                }
                                LefuLogger.e("StateInfo,failed:", e);
                            }

                            @Override
                            public void onResponse(BusinesssCodeBean response, int id) {
                                // A response counts only when errCode and errMsg are both empty;
                                // then success must read true after trimming for data to become
                                // receivedSMSCode. Any other success value shows reason, if
                                // present, and leaves the previous code in place.
                                if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                    //success与data  true code
                                    if (response.success.trim().equals("true")) {
                                        receivedSMSCode = response.data;
                                        Tools.showToast(UIRegister.this, "验证码发送成功");
                                    } else {
                                        if (!TextUtils.isEmpty(response.reason)) {
                                            Tools.showToast(UIRegister.this, response.reason);
                                        }
                                        LefuLogger.e("StateInfo,failed:");
                                    }
                                } else {
                                    // With an error field set, errMsg is shown, or a generic
                                    // system-error text when only errCode is present.
                                    String errorMsg = !TextUtils.isEmpty(response.errMsg) ? response.errMsg : "系统异常!";
                                    Toast.makeText(UIRegister.this, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            } catch (Exception e) {
                // Failures while building or starting the request are only logged; the caller
                // still starts the countdown afterwards.
                LefuLogger.e("verifycode---error-" + e);
            }
        }
    }

    /**
     * 注册信息
     */
    private void sendRegist() {
        // Nothing is built or sent unless verifyData passes; verifyData shows its own toast for
        // the first failing field.
        if (verifyData()) {
            final RegistData registData = new RegistData();
            // 收款人姓名
            registData.setAccountName(bankAccountName.getText().toString());
            // 银行卡号
            registData.setBankCardNo(bankCardNum.getText().toString());
            // 银行编码
            registData.setBankCode(bankMap.get(bankSelectPosition));
            // 开户支行
            registData.setBranchesBank(bankSubAutoComplete.getText().toString());
            // The city code is read from stateInfo by city spinner position and then named through
            // stateCodeNameMap; stateInfo is assigned only in getSpinnerData, after a successful
            // city lookup.
            String cityNum = stateInfo.stateCodeMap.get(stateSelectPosition);
            // 城市
            registData.setCity(stateInfo.stateCodeNameMap
                    .get(cityNum));
            // 城市代码取地区代码
            registData.setCityCode(cityNum);
            // 联行号
            if (!TextUtils.isEmpty(subBankInfo.nameToSubCode.get(bankSubAutoComplete.getText().toString()))) {
                registData.setCnapsNo(subBankInfo.nameToSubCode.get(bankSubAutoComplete.getText().toString()));
            }
            // 身份证号码
            registData.setIdNo(idCard.getText().toString());
            // 登陆密码
            registData.setLoginPwd(yourPwd.getText().toString());
            // 联系方式
            registData.setPhone(phoneNum.getText().toString());
            // 省份编码
            registData.setProvince(provinceMap.get(provinceSelectPosition));
            // 店铺名称
            registData.setShopName("个体户" + usrName.getText().toString());
            // 经营范围
            if (rb_rate.isChecked()) {
                // verifyData already required the box to be checked, so whenever this point is
                // reached typeNo becomes rate.
                registData.setTypeNo("rate");
            } else {
                Tools.showToast(UIRegister.this, "请选择经营范围");
            }
            registData.setIdCardAddress(idCardAddress.getText().toString());
            // isRegisting blocks a second submit while the first is in flight; sendRegister clears
            // it on each outcome, including its own early rejections.
            if (!isRegisting) {
                isRegisting = true;
                // send
                sendRegister(registData);
            } else {
                Tools.showToast(UIRegister.this, getString(R.string.regist_ing_msg));
            }
        } else {
            LefuLogger.e("校验不通过");
        }
    }

    // 校验数据
    private boolean verifyData() {
        // Checks run in a fixed order and stop at the first failure, which shows its own toast;
        // true is returned only at the innermost step after every check passes, and all other
        // paths fall through to false.
        boolean checkOK = false;
        // 店铺名称
        if (commonCheckTips(usrName.getText().toString(),
                R.string.regist_input_usr_name_hint)) {
            // Name length counts UTF-16 chars and must be 2 to 10: 张三, with 2, passes and an
            // 11-char name fails.
            int len = usrName.getText().toString().length();
            if (len < 2 || len > 10) {
                Tools.showToast(UIRegister.this, getString(R.string.regist_input_store_name_rules));
            } else
                // 身份证号码
                if (commonCheckTips(idCard.getText().toString(),
                        R.string.regist_id_card_hint)) {
                    // VerifyIdCard.verify decides whether the ID number's format is accepted.
                    if (!VerifyIdCard.verify(idCard.getText().toString())) {
                        Tools.showToast(UIRegister.this, getString(R.string.regist_id_card_rules));
                    } else
                        // 身份证地址
                        if (commonCheckTips(idCardAddress.getText().toString(),
                                R.string.regist_id_card_address_hint)) {
                            // 经营范围
                            if (!rb_rate.isChecked()) {
                                Tools.showToast(UIRegister.this, "请选择经营范围");
                            } else
                                // 手机号
                                if (!TextUtils.equals(phoneNum.getText().toString(), phoneNumText)) {
                                    Tools.showToast(UIRegister.this, getString(R.string.regist_phone_num_rules1));
                                } else
                                    // 短信验证码
                                    if (commonCheckTips(smsCode.getText().toString(),
                                            R.string.regist_sms_code_hint)) {
                                        // The code must be 6 chars and equal receivedSMSCode;
                                        // before any successful SMS response that field is null,
                                        // and TextUtils.equals of null and a 6-char text is false,
                                        // so this cannot pass.
                                        if (smsCode.getText().toString().length() != 6) {
                                            Tools.showToast(UIRegister.this, getString(R.string.regist_sms_code_not_match));
                                        } else if (!TextUtils.equals(receivedSMSCode,
                                                smsCode.getText().toString())) {
                                            Tools.showToast(UIRegister.this, getString(R.string.regist_sms_code_not_match));
                                        } else if (commonCheckTips(yourPwd.getText().toString(),
                                                R.string.regist_pwd_hint)) {
                                            // checkOK now only says the confirmation is non-empty;
                                            // it is reused for the later branch and card steps.
                                            checkOK = commonCheckTips(checkPwd.getText()
                                                    .toString(), R.string.regist_check_pwd_tips);
                                            if (checkOK) {
                                                // 确认密码
                                                if (processCheckPwd(yourPwd.getText().toString(),
                                                        checkPwd.getText().toString())) {
                                                    // Bank, province and city spinners at position 0 are
                                                    // rejected; position 0 has no bankMap or provinceMap
                                                    // entry.
                                                    if (bankSelect.getSelectedItemPosition() == 0) {
                                                        Tools.showToast(UIRegister.this, getString(R.string.regist_bank_owner_tips));
                                                    } else {
                                                        if ((provinceSelect.getSelectedItemPosition() == 0)
                                                                || (stateSelect.getSelectedItemPosition() == 0)) {
                                                            Tools.showToast(UIRegister.this, getString(R.string.regist_bank_district_state_rules));
                                                        } else {
                                                            // subBankInfo is set only by a successful branch
                                                            // lookup, so the branch field must have produced
                                                            // suggestions at least once.
                                                            if (subBankInfo != null && subBankInfo.nameToSubCode != null) {
                                                                // 开户支行
                                                                if (bankSubAutoComplete != null) {
                                                                    // An empty branch field returns false directly,
                                                                    // after its own toast.
                                                                    if (TextUtils.isEmpty(bankSubAutoComplete.getText().toString())) {
                                                                        Tools.showToast(UIRegister.this, "请在下拉列表选择开户行分行");
                                                                        return false;
                                                                    }
                                                                    checkOK = commonCheckTips(bankSubAutoComplete.getText().toString(),
                                                                            R.string.regist_bank_owner_sub_hint);
                                                                }// 银行账号
                                                                if (checkOK) {
                                                                    if (commonCheckTips(bankCardNum.getText().toString(),
                                                                            R.string.regist_bank_card_hint)) {
                                                                        // The card number must pass the Luhn check in
                                                                        // checkBankCard and then match the confirmation
                                                                        // field exactly.
                                                                        if (!checkBankCard(bankCardNum.getText().toString())) {
                                                                            Tools.showToast(UIRegister.this, getString(R.string.regist_bank_card_rules));
                                                                        } else {
                                                                            checkOK = commonCheckTips(checkBankCardNum.getText().toString(),
                                                                                    R.string.regist_bank_card_check_hint);
                                                                            if (checkOK) {
                                                                                // 确认银行卡号
                                                                                if (!TextUtils.equals(bankCardNum.getText().toString(),
                                                                                        checkBankCardNum.getText().toString())) {
                                                                                    Tools.showToast(UIRegister.this, getString(R.string.regist_bank_card_check_tips));
                                                                                } else {
                                                                                    return true;
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                Tools.showToast(UIRegister.this, "请在下拉列表选择开户行分行");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                        }
                }
        }
        return false;

    }

    /**
     * 判断手机号码
     *
     * @return
     */
    private boolean checkPhoneNum() {
        // Empty input shows the phone tip; each later branch that does not reach the final
        // all-digits match shows the rules toast and returns false.
        boolean checkOK = commonCheckTips(phoneNum.getText().toString(),
                R.string.regist_phone_num_tips);
        if (checkOK) {
            String phone = phoneNum.getText().toString();
            if (phone.length() != 11) {
                Tools.showToast(UIRegister.this, getString(R.string.regist_phone_num_rules));
            } else if (Tools.isMobileNo(phone)) {
                Tools.showToast(UIRegister.this, getString(R.string.regist_phone_num_rules));
            } else {
                Pattern p = Pattern.compile("[0-9]*");
                return p.matcher(phone).matches();
            }
        }
        return false;
    }

    /**
     * 校验银行卡卡号
     */
    public static boolean checkBankCard(String cardId) {
        // Splits off the last char as the check digit, computes the expected one from the rest and
        // compares. Example: 125 gives the payload 12, whose check digit is 5, so it passes and
        // 126 fails; a one-char number leaves an empty payload, so N and false.
        char bit = getBankCardCheckCode(cardId.substring(0, cardId.length() - 1));
        if (bit == 'N') {
            return false;
        }
        return cardId.charAt(cardId.length() - 1) == bit;
    }

    /**
     * 从不含校验位的银行卡卡号采用 Luhm 校验算法获得校验位
     *
     * @param nonCheckCodeCardId
     * @return
     */
    public static char getBankCardCheckCode(String nonCheckCodeCardId) {
        // Null, blank or any non-digit payload returns N, including one with surrounding spaces,
        // since matches runs before trim.
        if (nonCheckCodeCardId == null || nonCheckCodeCardId.trim().length() == 0
                || !nonCheckCodeCardId.matches("\\d+")) {
            // 如果传的不是数据返回N
            return 'N';
        }
        char[] chs = nonCheckCodeCardId.trim().toCharArray();
        int luhmSum = 0;
        // j counts from the rightmost payload digit; even j positions are doubled because
        // appending the check digit shifts them into the doubled positions. Example for 12: j=0
        // doubles 2 to 4, j=1 adds 1, sum 5.
        for (int i = chs.length - 1, j = 0; i >= 0; i--, j++) {
            int k = chs[i] - '0';
            if (j % 2 == 0) {
                k *= 2;
                // A doubled digit above 9 is replaced by its digit sum: 8 doubles to 16, then 1 +
                // 6 = 7.
                k = k / 10 + k % 10;
            }
            luhmSum += k;
        }
        // The check digit brings the total to a multiple of 10: a sum of 5 gives 10 - 5 = 5, a sum
        // of 67 gives 3, and a sum already divisible by 10 gives 0.
        return (luhmSum % 10 == 0) ? '0' : (char) ((10 - luhmSum % 10) + '0');
    }

    /**
     * All three checks run, so a mismatched and too short password shows two toasts; any failure
     * gives false. Length and character rules are tested on the first password only.
     */
    private boolean processCheckPwd(String newPWDString, String newPWDAgainString) {

        boolean isOk = true;
        if (!newPWDString.equals(newPWDAgainString)) {
            Tools.showToast(UIRegister.this, getString(R.string.input_not_equal));
            isOk = false;
        }
        // checkPwd is called twice with the same input; both calls return the same code.
        if (checkPwd(newPWDString) == 0) {
            Tools.showToast(UIRegister.this, getString(R.string.input_8_16));
            isOk = false;
        }
        if (checkPwd(newPWDString) == -100) {
            Tools.showToast(UIRegister.this, getString(R.string.input_num_letter));
            isOk = false;
        }
        return isOk;
    }

    /**
     * 密码是否在8~16位之间且同时包含数字和字母
     *
     * @param pwd
     * @return
     */
    private int checkPwd(String pwd) {
        // Returns 0 for a length outside 8 to 16, 100 when at least one ASCII digit and one ASCII
        // letter occur, otherwise -100. Examples: abc1 gives 0, abcdefgh gives -100, abcd1234
        // gives 100. Other characters are allowed but count toward nothing, and either letter case
        // meets the letter rule.
        boolean num = false;
        boolean upper = false;
        boolean lower = false;
        if (pwd.length() < 8 || pwd.length() > 16) {
            return 0;
        }
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            if (c >= '0' && c <= '9') {
                num = true;
            }
            if (c >= 'A' && c <= 'Z') {
                upper = true;
            }
            if (c >= 'a' && c <= 'z') {
                lower = true;
            }
        }
        if (num && (lower || upper)) {
            return 100;
        }
        return -100;

    }

    /**
     * Used by the branch field's focus listener; verifyData repeats the same test inline.
     */
    private boolean checkBank() {
        if (bankSelect.getSelectedItemPosition() == 0) {
            Tools.showToast(UIRegister.this, getString(R.string.regist_bank_owner_tips));
            return false;
        }
        return true;
    }

    /**
     * Tests the selected item id rather than the position; with an adapter whose ids equal
     * positions, as ArrayAdapter's do, id 0 is the first entry.
     */
    private boolean checkProvince() {
        if (provinceSelect.getSelectedItemId() == 0) {
            Tools.showToast(UIRegister.this, getString(R.string.regist_bank_district_tips));
            return false;
        }
        return true;
    }

    /**
     * Every adapter set on the city spinner here is an ArrayAdapter, so id 0 is its first entry.
     */
    private boolean checkState() {
        if (stateSelect.getSelectedItemId() == 0) {
            Tools.showToast(UIRegister.this, getString(R.string.regist_bank_district_state_tips));
            return false;
        }
        return true;
    }

    /**
     * Null or empty text shows the given string resource as a toast and returns false;
     * whitespace-only text passes.
     */
    private boolean commonCheckTips(String contentText, int rules) {
        boolean checkOK = true;
        if (TextUtils.isEmpty(contentText)) {
            Tools.showToast(UIRegister.this, getString(rules));
            checkOK = false;
        }
        return checkOK;
    }

    /**
     * Starts a branch lookup on each change the user types into the branch field.
     */
    private class MyTextWatcher implements TextWatcher {

        /**
         * Kept between calls: if stateInfo or its map is missing, the code from the previous
         * change, or null, is sent.
         */
        String areaCode;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Skipped while the view fills in a chosen suggestion, so picking a branch does not
            // start another lookup for the full name.
            if (!bankSubAutoComplete.isPerformingCompletion()) {
                String bankName = charSequence.toString();
                String bankCode = bankMap.get(bankSelectPosition);
                if (stateInfo != null && stateInfo.stateCodeMap != null) {
                    areaCode = stateInfo.stateCodeMap.get(stateSelectPosition);
                }
                // Every keystroke starts a request; a missing bank or area code only shows a toast
                // inside completeInfoOfBank.
                completeInfoOfBank(bankName, bankCode, areaCode);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * When the name field loses focus, the account-name field is overwritten with the name,
     * replacing anything typed there.
     */
    class UsrNameFocusChange implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                bankAccountName.setText(usrName.getText().toString());
            }
        }
    }

    class AutoCompleteFocusChange implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // On focus the checks run only for their toasts; && stops at the first failing
                // one, so at most one of bank, province or city is reported, and the branch taken
                // does nothing else.
                if (checkBank() && checkProvince() && !checkState()) {
                }
            }
        }
    }

    /**
     * 获取城市列表
     *
     * @param provinceCode
     */
    public void getCity(String provinceCode) {
        // An empty code shows a failure toast and sends no request. On success the city spinner
        // gets a new adapter from getSpinnerData, which also replaces stateInfo; failures are only
        // logged, leaving the initArray list set by clickProvinceForState.
        if (TextUtils.isEmpty(provinceCode)) {
            Tools.showToast(UIRegister.this, "获取数据失败");
        } else {
            String url = "http://api.register.example/mes/checkCity/findCitysByCode";
            OkHttpUtils
                    .post()
                    .url(url)
                    .addParams("provinceCode", provinceCode)
                    .build()
                    .execute(new GenericsCallback<City>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            LefuLogger.e("StateInfo,failed:", e);
                        }

                        @Override
                        public void onResponse(City response, int id) {

                            // errCode and errMsg both empty, plus success reading true after
                            // trimming, is the only path that fills the city list.
                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                if (!TextUtils.isEmpty(response.success)) {
                                    //success与data  true code
                                    if (response.success.trim().equals("true")) {
                                        ArrayAdapter stateAdapter = new ArrayAdapter(UIRegister.this, android.R.layout.simple_spinner_item, getSpinnerData(response));
                                        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        stateSelect.setAdapter(stateAdapter);
                                    } else {
                                        LefuLogger.e("StateInfo,failed:");
                                    }
                                } else {
                                    LefuLogger.e("StateInfo,failed:");
                                }
                            } else {
                                // A set errCode or errMsg shows errMsg, or a generic system-error
                                // text when only errCode is set.
                                String errorMsg = !TextUtils.isEmpty(response.errMsg) ? response.errMsg : "系统异常!";
                                Toast.makeText(UIRegister.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Builds a code-to-name map from response.data, with a later duplicate code replacing an
     * earlier one, stores it in a new StateInfo and makes that the shared stateInfo before
     * returning its spinner labels. ResponseStateInfoBean here serves only as a holder and is then
     * dropped.
     */
    public String[] getSpinnerData(City response) {
        ResponseStateInfoBean responseStateInfoBean = new ResponseStateInfoBean();
        StateInfo newStateInfo = new StateInfo(null);
        responseStateInfoBean.stateInfo = newStateInfo;
        HashMap<String, String> stateCodeNameMap = new HashMap<String, String>();

        for (int i = 0; i < response.data.size(); i++) {
            stateCodeNameMap.put(response.data.get(i).code, response.data.get(i).name);
        }
        responseStateInfoBean.stateInfo.stateCodeNameMap = stateCodeNameMap;

        stateInfo = responseStateInfoBean.stateInfo;
        return stateInfo.getSpinnerData();
    }

    /**
     * 发送注册信息
     *
     * @param registData
     */
    public void sendRegister(final RegistData registData) {
        // The progress dialog is shown first; every exit below closes it and clears isRegisting,
        // so a failed attempt can be retried.
        Tools.showDialog(UIRegister.this);
        String url = "https://api.register.example/customerapp/register/submitRegister";
        // Required fields are checked again before posting, shopName not among them; any empty one
        // ends with a generic failure toast.
        if (TextUtils.isEmpty(registData.getPhone()) ||
                TextUtils.isEmpty(registData.getPhone()) ||
                TextUtils.isEmpty(registData.getLoginPwd()) ||
                TextUtils.isEmpty(registData.getAccountName()) ||
                TextUtils.isEmpty(registData.getIdNo()) ||
                TextUtils.isEmpty(registData.getProvince()) ||
                TextUtils.isEmpty(registData.getCity()) ||
                TextUtils.isEmpty(registData.getCityCode()) ||
                TextUtils.isEmpty(registData.getBankCode()) ||
                TextUtils.isEmpty(registData.getBranchesBank()) ||
                TextUtils.isEmpty(registData.getBankCardNo()) ||
                TextUtils.isEmpty(registData.getTypeNo()) ||
                TextUtils.isEmpty(registData.getIdCardAddress())) {
            Tools.closeDialog();
            Tools.showToast(UIRegister.this, "获取数据失败");
            isRegisting = false;
        } else if (TextUtils.isEmpty(registData.getCnapsNo())) {
            Tools.closeDialog();
            Tools.showToast(UIRegister.this, "请选择正确的分行信息");
            isRegisting = false;
        } else {
            // All fields go as form parameters of one POST, under the names given here.
            OkHttpUtils.post()
                    .url(url)
                    .addParams("phone", registData.getPhone())
                    .addParams("shopName", registData.getShopName())
                    .addParams("loginPwd", registData.getLoginPwd())
                    .addParams("accountName", registData.getAccountName())
                    .addParams("idNo", registData.getIdNo())
                    .addParams("province", registData.getProvince())
                    .addParams("city", registData.getCity())
                    .addParams("cityCode", registData.getCityCode())
                    .addParams("bankCode", registData.getBankCode())
                    .addParams("branchesBank", registData.getBranchesBank())
                    .addParams("cnapsNo", registData.getCnapsNo())
                    .addParams("bankCardNo", registData.getBankCardNo())
                    .addParams("typeNo", registData.getTypeNo())
                    .addParams("idCardAddress", registData.getIdCardAddress())
                    .build()
                    .execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            isRegisting = false;
                            Tools.closeDialog();
                            // A TimeOutException gets the network-timeout toast; any other error
                            // shows the server-error text formatted into regist_result_5.
                            if (e instanceof TimeOutException) {
                                Tools.toastNetTimeOut(UIRegister.this);
                            } else {
                                String errorInfo = getString(R.string.error_final_server);
                                Tools.showToast(UIRegister.this, getString(R.string.regist_result_5, errorInfo));
                            }
                        }

                        @Override
                        public void onResponse(BaseResponseBean response, int id) {
                            Tools.closeDialog();
                            isRegisting = false;
                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                //success与data  true code
                                if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
                                    // On success the toast, the switch to UILogin and finish wait
                                    // one second on the handler; onDestroy drops this runnable if
                                    // the activity goes away first.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Tools.showToast(UIRegister.this, "账号注册成功,注册手机号将作为您的登录账号!");
                                            startActivity(new Intent(UIRegister.this, UILogin.class));
                                            finish();
                                        }
                                    }, 1000);
                                } else {
                                    // A refused registration shows reason when present, otherwise
                                    // a generic failure text.
                                    if (!TextUtils.isEmpty(response.reason)) {
                                        Tools.showToast(UIRegister.this, response.reason);
                                    } else {
                                        Tools.showToast(UIRegister.this, "注册失败！");
                                    }
                                }
                            } else {
                                String errorMsg = !TextUtils.isEmpty(response.errMsg) ? response.errMsg : "系统异常!";
                                Toast.makeText(UIRegister.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }

    }

    /**
     * 获取开户行
     *
     * @param bankName 支行名称
     * @param bankCode 总行编号
     * @param areaCode 地区编号
     */
    public void completeInfoOfBank(String bankName, String bankCode, String areaCode) {
        // Bank code and area code must both be present before the branch keyword is checked;
        // either failure only shows a toast and sends nothing.
        String url = "http://api.register.example/customerapp/bankcard/bankAutoComplete";

        if (TextUtils.isEmpty(bankCode) || TextUtils.isEmpty(areaCode)) {
            Tools.showToast(UIRegister.this, "请选择开户行");
        } else if (TextUtils.isEmpty(bankName)) {
            Tools.showToast(UIRegister.this, "请输入支行关键字");
        } else {
            OkHttpUtils.post()
                    .url(url)
                    .addParams("bankName", bankName)
                    .addParams("bankCode", bankCode)
                    .addParams("areaCode", areaCode)
                    .build()
                    .execute(new GenericsCallback<BankInfo>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Failures show a toast and print the exception; subBankInfo keeps its
                            // previous value.
                            Tools.showToast(UIRegister.this, "获取支行信息失败");
                            System.out.println(e.toString());
                        }

                        @Override
                        public void onResponse(BankInfo response, int id) {
                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
                                    ResponseSubBankInfoBean responseSubBankInfoBean = new ResponseSubBankInfoBean();
                                    SubBankInfo newSubBankInfo = new SubBankInfo();
                                    HashMap<String, String> subBankCodeNameMap = new HashMap<String, String>();
                                    // Builds cnapsNo to branch name, with a later duplicate
                                    // cnapsNo replacing an earlier one, and gives it to a new
                                    // SubBankInfo that becomes the shared subBankInfo read by
                                    // verifyData and sendRegist.
                                    for (int i = 0; i < response.data.size(); i++) {
                                        subBankCodeNameMap.put(response.data.get(i).cnapsNo, response.data.get(i).bankName);
                                    }
                                    newSubBankInfo.input(subBankCodeNameMap);
                                    responseSubBankInfoBean.subBankInfo = newSubBankInfo;
                                    subBankInfo = responseSubBankInfoBean.subBankInfo;
                                    String[] str = subBankInfo.getSpinnerData();

                                    try {
                                        if (str != null) {
                                            if (str != null && str.length > 0) {
                                                String str1 = str[0];
                                                // If the first label is empty or the text null, the
                                                // list counts as having no branches and the
                                                // suggestion adapter is not replaced.
                                                if (TextUtils.isEmpty(str1) || "null".equals(str1.trim())) {
                                                    Tools.showToast(UIRegister.this, "没有对应支行");
                                                } else {
                                                    // Installing the new adapter makes these names the
                                                    // dropdown suggestions.
                                                    ArrayAdapter aAdapter = new ArrayAdapter(UIRegister.this, R.layout.auto_complete_item, str);
                                                    bankSubAutoComplete.setAdapter(aAdapter);
                                                    aAdapter.notifyDataSetChanged();
                                                }
                                            } else {
                                                Tools.showToast(UIRegister.this, "没有对应支行");
                                            }
                                        } else {
                                            Tools.showToast(UIRegister.this, "没有对应支行");
                                        }
                                    } catch (Exception e) {
                                        LefuLogger.e("银行支行" + e.getMessage());
                                    }
                                } else {
                                    Tools.showToast(UIRegister.this, "没有对应支行");
                                }
                            } else {
                                String errorMsg = !TextUtils.isEmpty(response.errMsg) ? response.errMsg : "系统异常!";
                                Toast.makeText(UIRegister.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Binds every view and listener once, in the order the callbacks need; the city spinner starts
     * with StateInfo.initArray so its positions are valid before any province is chosen.
     */
    private void setupViews() {
        // Touching the scroll view clears focus from the SMS-code field; returning false leaves
        // the touch to the scroll view so scrolling still works.
        findViewById(R.id.regist_scrollview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                smsCode.clearFocus();
                return false;
            }
        });
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.regist_title_one);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(UIRegister.this);
        registBtn = (Button) findViewById(R.id.regist_ok);
        registBtn.setOnClickListener(UIRegister.this);
        smsCodeBtn = (Button) findViewById(R.id.get_sms_code);
        smsCodeBtn.setOnClickListener(UIRegister.this);
        // check pwd
        checkPwd = (EditText) findViewById(R.id.check_pwd);

        smsCode = (EditText) findViewById(R.id.sms_code);
        // bank account name
        bankAccountName = (EditText) findViewById(R.id.bank_regist_account_name);
        // bank card num，长按被消费，禁止复制粘贴
        bankCardNum = (EditText) findViewById(R.id.bank_card_num);
        bankCardNum.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // check bank card num
        checkBankCardNum = (EditText) findViewById(R.id.bank_card_check_num);
        // The confirmation field gets the same long-click handler, so a card number cannot be
        // pasted into it and has to be typed twice.
        checkBankCardNum.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // user name
        usrName = (EditText) findViewById(R.id.input_usr_name);
        // The focus listener copies the name into the account-name field when focus leaves.
        usrName.setOnFocusChangeListener(new UsrNameFocusChange());
        // phone num
        phoneNum = (EditText) findViewById(R.id.phone_num);
        // your pwd
        yourPwd = (EditText) findViewById(R.id.your_pwd);
        // id card
        idCard = (EditText) findViewById(R.id.id_card);
        // rb_rate
        rb_rate = (CheckBox) findViewById(R.id.rb_rate);

        // bank select
        bankSelect = (Spinner) findViewById(R.id.bank_select);
        bankSelect.setOnItemSelectedListener(new BankSelectListener());
        // AutoCompleteTextView
        bankSubAutoComplete = (AutoCompleteTextView) findViewById(R.id.bank_sub_auto_complete);
        // Text changes drive branch lookups; the focus listener only reports a missing bank,
        // province or city.
        bankSubAutoComplete.addTextChangedListener(new MyTextWatcher());
        bankSubAutoComplete.setOnFocusChangeListener(new AutoCompleteFocusChange());

        // province select
        provinceSelect = (Spinner) findViewById(R.id.province_select);
        provinceSelect.setOnItemSelectedListener(new ProvinceSelectListener());
        // state select
        stateSelect = (Spinner) findViewById(R.id.state_select);
        ArrayAdapter stateAdapter = new ArrayAdapter(UIRegister.this, android.R.layout.simple_spinner_item, StateInfo.initArray);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSelect.setAdapter(stateAdapter);
        // The listener is attached after the initial adapter; later adapters set by getCity keep
        // it.
        stateSelect.setOnItemSelectedListener(new StateSelectListener());
        // id card address,商户地址
        idCardAddress = (EditText) findViewById(R.id.id_card_address);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Volume keys are consumed, so they do not change the volume on this screen.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Back asks for confirmation through exitThis instead of finishing at once; result
            // stays true, so the key counts as handled.
            exitThis();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void exitThis() {
        // Cancel has no listener and only dismisses; the positive button alone finishes the
        // activity.
        new AlertDialog.Builder(UIRegister.this)
                .setTitle(R.string.regist_title_exit_title)
                .setMessage(R.string.regist_title_exit_msg)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UIRegister.this.finish();
                    }
                }).create().show();
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog so it does not outlive the visible screen; sendRegister's
        // callbacks also close it.
        Tools.closeDialog();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes queued countdown ticks and the delayed success runnable, so none runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
