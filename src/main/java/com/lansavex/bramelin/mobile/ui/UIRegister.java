/*
 * Registers a merchant account through one form screen. It checks the fields, requests an SMS code
 * and then posts the collected data to a registration endpoint. The province spinner loads the
 * city list from the server. Typing in the branch field queries matching bank branches, and the
 * returned data is kept in the stateInfo and subBankInfo fields. sendRegist later uses those
 * fields to turn spinner positions and the typed branch name into codes. A main-thread Handler
 * runs the 120-second SMS button countdown and shows results as toasts. The isRegisting flag
 * allows only one registration request to be in flight at a time.
 */
package com.lansavex.bramelin.mobile.ui;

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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.ishua.RegistData;
import com.lansavex.bramelin.mobile.client.bean.ishua.StateInfo;
import com.lansavex.bramelin.mobile.client.bean.ishua.SubBankInfo;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseStateInfoBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseSubBankInfoBean;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.VerifyIdCard;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.BankInfo;
import com.lansavex.bramelin.okhttp.responseBean.BaseResponseBean;
import com.lansavex.bramelin.okhttp.responseBean.BusinesssCodeBean;
import com.lansavex.bramelin.okhttp.responseBean.City;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;

/**
 * Listens for clicks on the back button, the SMS-code button and the submit button. The views are
 * found and the listeners attached in setupViews, which onCreate calls right after setContentView,
 * so no view field is usable before that.
 */
public class UIRegister extends Activity implements View.OnClickListener {

    private EditText usrName;
    private EditText phoneNum;
    private EditText yourPwd;
    private EditText idCard;
    private EditText checkPwd;
    private EditText bankCardNum;
    private EditText checkBankCardNum;
    private EditText bankAccountName;
    private Spinner bankSelect;
    private Spinner provinceSelect;
    private Spinner stateSelect;
    private AutoCompleteTextView bankSubAutoComplete;

    private Button registBtn;
    private Button smsCodeBtn;
    private EditText smsCode;
    private EditText idCardAddress;

    /**
     * The phone number the last SMS request was sent for, or null before any request. verifyData
     * rejects the form unless the current phone field text equals this value exactly.
     */
    private String phoneNumText = null;
    /**
     * The code returned in the data field of a successful SMS response. verifyData compares the
     * typed code against it, so it stays null until a send succeeds and any typed code fails the
     * match until then.
     */
    private String receivedSMSCode;
    /**
     * Response code checked by the resend rule in onClick. The values "03" and "04", and null,
     * each allow an immediate resend.
     */
    private String smsSendResponseCode = null;
    /**
     * Time in milliseconds of the last SMS send. It starts at 0, so the first elapsed-time check
     * measures from the epoch and passes.
     */
    private long time = 0;

    /**
     * Maps a province spinner position (1 to 31) to the code string sent to the server. Position 0
     * has no entry, so choosing it yields null and clickProvinceForState skips the city request.
     */
    public static Map<Integer, String> provinceMap = new HashMap<Integer, String>();
    /**
     * Maps a bank spinner position (1 to 17) to the bank code sent with the branch lookup and the
     * registration. Position 0 has no entry and gives null, which completeInfoOfBank rejects with
     * a prompt.
     */
    public static Map<Integer, String> bankMap;
    /**
     * Three-digit phone number prefixes, filled once in the static block below.
     */
    public static List<String> phoneList;
    /**
     * City data from the latest province response, replaced each time getSpinnerData runs.
     * sendRegist and MyTextWatcher read it by city spinner position, so it must match the list the
     * spinner currently shows.
     */
    private StateInfo stateInfo;
    /**
     * Branch data from the latest successful branch lookup. Its nameToSubCode map turns the branch
     * name in the text box back into the cnapsNo that sendRegister requires.
     */
    private SubBankInfo subBankInfo;

    /**
     * Last province position passed to clickProvinceForState, used to look up the province code in
     * sendRegist.
     */
    private int provinceSelectPosition;
    /**
     * Last bank spinner position, the key into bankMap for both the branch query and the
     * registration.
     */
    private int bankSelectPosition;
    /**
     * Last city spinner position, the key into stateInfo.stateCodeMap for the city code.
     */
    private int stateSelectPosition;
    private int businessScopeSelectPosition;

    static {
        // 初始化省市、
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

        // 初始化银行信息
        bankMap = new HashMap<Integer, String>();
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
        bankMap.put(16, "403");
        bankMap.put(17, "999");

        // 初始化手机号首位
        phoneList = new ArrayList<String>();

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
     * Message kinds for the handler. Each expects msg.obj to be a String[] of display rows.
     */
    private static final int GET_STATE_LIST = 0;
    private static final int GET_BANK_AUTO_COMPLETE = 1;

    /**
     * Set just before sendRegister is called and cleared on each of its exits: the early
     * validation failures and both network callbacks. While it is set, a second tap on submit only
     * shows a toast.
     */
    private boolean isRegisting = false;
    private CheckBox rb_rate;

    // 消息处理
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // The handler is created on the main thread with the activity, so every case here may
            // touch views directly.
            switch (msg.what) {
                case GET_STATE_LIST:
                    // The sender must put a String[] in obj; any other type throws
                    // ClassCastException here, because this case has no try block.
                    String[] stateData = (String[]) msg.obj;
                    MeA.i("市区" + stateData);
                    // 创建ArrayAdapter
                    ArrayAdapter stateAdapter = new ArrayAdapter<String>(UIRegister.this,
                            android.R.layout.simple_spinner_item, stateData);
                    // 设置为可选风格
                    stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // 将adapter 添加到控件
                    stateSelect.setAdapter(stateAdapter);
                    break;
                case GET_BANK_AUTO_COMPLETE:
                    try {
                        if (msg.obj != null) {
                            String[] subBankData = (String[]) msg.obj;
                            if (subBankData != null && subBankData.length > 0) {
                                // The first row is checked as a whole-list signal: a literal
                                // "null" or an empty string means the server had no branches, and
                                // the toast is shown instead of an adapter.
                                String sub = subBankData[0];
                                if ("null".equals(sub.trim()) || TextUtils.isEmpty(sub)) {
                                    MeTools.showToast(UIRegister.this, "没有对应支行");
                                } else {
                                    // 创建ArrayAdapter
                                    ArrayAdapter aAdapter = new ArrayAdapter(UIRegister.this,
                                            R.layout.me_auto_complete_item, subBankData);
                                    // 将adapter 添加到控件
                                    bankSubAutoComplete.setAdapter(aAdapter);
                                    aAdapter.notifyDataSetChanged();
                                }

                            } else {
                                MeTools.showToast(UIRegister.this, "没有对应支行");
                            }

                        } else {
                            MeTools.showToast(UIRegister.this, "没有对应支行");

                        }
                    } catch (Exception e) {
                        MeA.e("银行支行" + e.getMessage());
                    }


                    break;

                // Ends a countdown at once: restores the button label and drops any pending tick
                // so the chain stops.
                case 98:
                    smsCodeBtn.setText(R.string.regist_sms_code_s);
                    try {
                        handler.removeMessages(99);
                    } catch (Exception e) {
                    }
                    break;
                case 99: // 发送验证码的时候显示时间

                    // arg1 holds the seconds left. Each tick shows them, then queues the next tick
                    // one second later with arg1 reduced by one. From 120 this gives 121 ticks,
                    // and the button becomes clickable again when the value reaches 0.
                    smsCodeBtn.setText(msg.arg1 + "秒");
                    if (msg.arg1 <= 0) {
                        smsCodeBtn.setText(R.string.regist_sms_code_s);
                        smsCodeBtn.setClickable(true);
                    } else {
                        smsCodeBtn.setClickable(false);
                        // A new Message is created for each tick because a Message that has
                        // already been handled cannot be queued again.
                        Message msg1 = new Message();
                        msg1.arg1 = msg.arg1 - 1;
                        msg.arg2 = 0x0;
                        msg1.what = 99;
                        handler.sendMessageDelayed(msg1, 1000);
                    }
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_regist_layout);
        // Registers this activity with the app-wide activity stack kept by AppManager.
        AppManager.getInstance().putActivity(this);//压入Activity栈
        // Must run after setContentView, since setupViews looks up every view by id in this
        // layout.
        setupViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                exitThis();
                break;
            case R.id.get_sms_code: // 发送短信验证码

                // The format check uses the trimmed field, but the later comparison and the stored
                // number use the untrimmed text.
                if (MeTools.isMobileNo(phoneNum.getText().toString().trim())) {
                    boolean firstSend = false;
                    if (phoneNumText == null) {
                        firstSend = true;
                    }
                    boolean changeNumber = false;
                    if (phoneNumText != null && !phoneNum.getText().toString().equals(phoneNumText)) {
                        changeNumber = true;
                    }
                    boolean isGetted = false;
                    if ("04".equals(smsSendResponseCode) || "03".equals(smsSendResponseCode)) {
                        isGetted = true;
                    }
                    // A send is allowed when more than 120 whole seconds have passed, or on the
                    // first send, or after a number change, or when the response code is null,
                    // "03" or "04". Example: after a send at T, a tap at T+60s gives 60, which is
                    // not above 120, so only the other conditions can allow it.
                    if (120 < (System.currentTimeMillis() - time) / 1000 || isGetted || firstSend || changeNumber || smsSendResponseCode == null) {

                        // Starts the request without waiting. The countdown and the stored number
                        // below are set before any response arrives, so a failed send still locks
                        // the button for 120 seconds.
                        phoneSmsCode();//发送验证码

                        smsCodeBtn.setClickable(false);
                        Message msg = new Message();
                        msg.what = 99;
                        msg.arg1 = 120;
                        // Removing pending ticks first means a new countdown never runs beside an
                        // old one, which would make the seconds drop twice as fast.
                        handler.removeMessages(99);
                        handler.sendMessage(msg);

                        // The number recorded here is what verifyData requires the phone field to
                        // still contain at submit time.
                        phoneNumText = phoneNum.getText().toString();
                        time = System.currentTimeMillis();
                    }
                } else {
                    MeTools.showToast(this, getString(R.string.regist_phone_num_rules));

                }
                break;
            case R.id.regist_ok: // 注册确定
                // With no network only a toast is shown and nothing is validated.
                if (MeTools.isNetAvail(this)) {
                    sendRegist();
                } else {
                    MeTools.toastNoNetWork(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts the phone number to the verify-code endpoint. A successful response stores the
     * returned code for verifyData. A response carrying errCode or errMsg is shown as a long
     * toast, and a response with success not "true" shows its reason.
     */
    private void phoneSmsCode() {
        if (TextUtils.isEmpty(phoneNum.getText().toString().trim())) {
            MeTools.showToast(UIRegister.this, "获取数据失败");
        } else {
            try {
                String url = "http://v.merchant.example/mes/verifycode";
                OkHttpUtils.post().url(url)
                        .addParams("phone", phoneNum.getText().toString())
                        .build()
                        .execute(new GenericsCallback<BusinesssCodeBean>(new JsonGenericsSerializator()) {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                if (!TextUtils.isEmpty(e.toString())) {
                                    MeTools.showToast(UIRegister.this, e.toString());
                                }
                                MeA.e("StateInfo,failed:", e);
                            }

                            @Override
                            public void onResponse(BusinesssCodeBean response, int id) {
                                // A response counts as a normal reply only when both errCode and
                                // errMsg are empty; otherwise the else branch shows errMsg, or a
                                // generic system error text if errMsg is empty.
                                if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                    // success is trimmed before comparison, so a value such as "
                                    // true" also counts as success.
                                    if (response.success.trim().equals("true")) {
                                        receivedSMSCode = response.data;

                                        MeTools.showToast(UIRegister.this, "验证码发送成功");

                                    } else {
                                        if (!TextUtils.isEmpty(response.reason)) {
                                            MeTools.showToast(UIRegister.this, response.reason);

                                        }
                                        MeA.e("StateInfo,failed:");

                                    }
                                } else {
                                    String s;
                                    if (!TextUtils.isEmpty(response.errMsg)) {
                                        s = response.errMsg;
                                    } else {
                                        s = "系统异常!";
                                    }
                                    Toast.makeText(UIRegister.this, s, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
            } catch (Exception e) {
                MeA.e("verifycode---error-" + e);
            }
        }
    }

    /**
     * Runs only after verifyData passes. It then builds a RegistData by turning each spinner
     * position and the branch text into the codes and names the server expects.
     */
    private void sendRegist() {
        if (verifyData()) {
            RegistData registData = new RegistData();
            registData.setAccountName(bankAccountName.getText().toString());//账户名称
            registData.setBankCardNo(bankCardNum.getText().toString());//银行账号
            registData.setBankCode(bankMap.get(bankSelectPosition));//开户银行code
            registData.setBranchesBank(bankSubAutoComplete.getText().toString());//支行
            // The city spinner position gives a city code through stateInfo.stateCodeMap, and that
            // code gives the city name through stateCodeNameMap. Both must come from the same
            // StateInfo, or the name and code will not match.
            String cityCode = stateInfo.stateCodeMap.get(stateSelectPosition);
            registData.setCity(stateInfo.stateCodeNameMap.get(cityCode));//市区
            registData.setCityCode(cityCode);//地级市code
            // The typed branch text must exactly equal a branch name from the last lookup.
            // Otherwise no cnapsNo is set, and sendRegister stops with the branch prompt instead
            // of posting.
            if (!TextUtils.isEmpty(subBankInfo.nameToSubCode.get(bankSubAutoComplete.getText().toString())))
                registData.setCnapsNo(subBankInfo.nameToSubCode.get(bankSubAutoComplete.getText().toString()));//开户行cnapsNo
            registData.setIdNo(idCard.getText().toString());//身份证号
            registData.setLoginPwd(yourPwd.getText().toString());// 登陆密码
            registData.setPhone(phoneNum.getText().toString());// 手机号
            registData.setProvince(provinceMap.get(provinceSelectPosition));//省
            // The fixed prefix "个体户" is put before the entered name to form the shop name.
            registData.setShopName("个体户" + usrName.getText().toString());//商户名称
            if (rb_rate.isChecked()) {
                registData.setTypeNo("rate");//商家经营类型编号（ty_id）
            } else {
                MeTools.showToast(UIRegister.this, "请选择经营范围");
            }
            registData.setIdCardAddress(idCardAddress.getText().toString());//地址
            // The isRegisting check comes after all validation, so a double tap still runs the
            // checks twice but sends only one request.
            if (!isRegisting) {
                isRegisting = true;
                sendRegister(registData);
            } else {
                MeTools.showToast(this, getString(R.string.regist_ing_msg));
            }
        } else {
            MeA.e("校验不通过");
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, usually showing one toast
     * for it. isOk starts false and only becomes true in the password step, so every failure
     * before that returns false. After that each later check overwrites isOk, and the last one
     * reached decides the result.
     */
    private boolean verifyData() {
        boolean isOk = false;// 校验标示
        if (commonCheckTips(usrName.getText().toString(), R.string.regist_input_usr_name_hint)) {// 检查是否输入
            int length1 = usrName.getText().toString().length();
            // The name must be 2 to 10 characters long, counted as Java chars.
            if (length1 >= 2 && length1 <= 10) {
                if (commonCheckTips(idCard.getText().toString(), R.string.regist_id_card_hint)) {// 检查是否输入
                    if (!VerifyIdCard.verify(idCard.getText().toString())) {
                        MeTools.showToast(this, getString(R.string.regist_id_card_rules));
                    } else if (commonCheckTips(idCardAddress.getText().toString(), R.string.regist_id_card_address_hint)) {// 检查是否输入
                        if (rb_rate.isChecked()) {// 检查是否选择

                            // The phone field must still hold exactly the number the code was sent
                            // to. Editing it after requesting a code fails here even if the new
                            // number is valid.
                            if (TextUtils.equals(phoneNum.getText().toString(),
                                    phoneNumText)) {// 校验发送验证的号码是否正确

                                if (commonCheckTips(smsCode.getText().toString(), R.string.regist_sms_code_hint)) {
                                    // Any length other than 6 gets the same mismatch toast as a
                                    // wrong code.
                                    if (smsCode.getText().toString().length() != 6) {
                                        // 验证码不匹配
                                        MeTools.showToast(this, getString(R.string.regist_sms_code_not_match));

                                    } else {

                                        // TextUtils.equals accepts null, so if no code has been
                                        // received the comparison just fails and shows the
                                        // mismatch toast.
                                        if (TextUtils.equals(receivedSMSCode, smsCode.getText().toString())) {
                                            if (commonCheckTips(yourPwd.getText().toString(), R.string.regist_pwd_hint)) {// 检查是否输入
                                                isOk = commonCheckTips(checkPwd.getText().toString(),
                                                        R.string.regist_check_pwd_tips);// 检查是否输入
                                                if (isOk) {
                                                    // Runs only when the confirmation field is not
                                                    // empty. processCheckPwd may show more than one
                                                    // toast, for example when the two fields differ and
                                                    // the password is also too short.
                                                    isOk = processCheckPwd(yourPwd.getText().toString(),
                                                            checkPwd.getText().toString());

                                                }
                                                if (isOk) {
                                                    // Position 0 of each spinner is treated as "nothing
                                                    // chosen", so the bank, province and city must each
                                                    // be at 1 or above.
                                                    if (!(bankSelect.getSelectedItemPosition() == 0)) {// 检查银行户主是否选择

                                                        if (!(provinceSelect.getSelectedItemPosition() == 0)) {// 检查是否选择

                                                            if (!(stateSelect.getSelectedItemPosition() == 0)) {// 检查是否选择

                                                                // A branch lookup must have succeeded at least once.
                                                                // Without one there is no map to resolve the branch
                                                                // name, so the user is told to pick from the
                                                                // dropdown.
                                                                if (subBankInfo != null && subBankInfo.nameToSubCode != null) {
                                                                    if (bankSubAutoComplete != null) {
                                                                        if (!TextUtils
                                                                                .isEmpty(bankSubAutoComplete.getText().toString())) {
                                                                            isOk = commonCheckTips(bankSubAutoComplete.getText().toString(),
                                                                                    R.string.regist_bank_owner_sub_hint);
                                                                        } else {
                                                                            MeTools.showToast(this,
                                                                                    "请在下拉列表选择开户行分行");
                                                                            // Returns at once, skipping the card checks below.
                                                                            return false;
                                                                        }
                                                                    }
                                                                    if (isOk) {// 检查银行户主分行是否选择
                                                                        isOk = commonCheckTips(bankCardNum.getText().toString(),
                                                                                R.string.regist_bank_card_hint);
                                                                        if (isOk) {// 检查银行账号是否输入

                                                                            // 校验银行卡号的准确性
                                                                            isOk = checkBankCard(bankCardNum.getText().toString());

                                                                            if (!isOk) {
                                                                                MeTools.showToast(this,
                                                                                        getString(R.string.regist_bank_card_rules));
                                                                            } else {

                                                                                isOk = commonCheckTips(
                                                                                        checkBankCardNum.getText().toString(),
                                                                                        R.string.regist_bank_card_check_hint);

                                                                                if (isOk) {// 检查重复银行卡号是否输入
                                                                                    // The two card fields must match exactly, character
                                                                                    // by character.
                                                                                    isOk = TextUtils.equals(bankCardNum.getText().toString(),
                                                                                            checkBankCardNum.getText().toString());

                                                                                    if (!isOk) {
                                                                                        MeTools.showToast(this,
                                                                                                getString(R.string.regist_bank_card_check_tips));
                                                                                    }
                                                                                }

                                                                            }

                                                                        }
                                                                    }
                                                                } else {
                                                                    MeTools.showToast(this, "请在下拉列表选择开户行分行");
                                                                    isOk = false;
                                                                }
                                                            } else {
                                                                MeTools.showToast(this, getString(R.string.regist_bank_district_state_rules));
                                                                isOk = false;
                                                            }
                                                        } else {
                                                            MeTools.showToast(this, getString(R.string.regist_bank_district_state_rules));
                                                            isOk = false;
                                                        }
                                                    } else {
                                                        MeTools.showToast(this, getString(R.string.regist_bank_owner_tips));
                                                        isOk = false;
                                                    }
                                                }


                                            }
                                        } else {
                                            // 验证码不匹配
                                            MeTools.showToast(this, getString(R.string.regist_sms_code_not_match));
                                        }
                                    }
                                }
                            } else {
                                MeTools.showToast(this, getString(R.string.regist_phone_num_rules1));
                            }
                        } else {
                            MeTools.showToast(this, "请选择经营范围");
                        }
                    }
                }
            } else {
                MeTools.showToast(this, getString(R.string.regist_input_store_name_rules));
            }

        }
        return isOk;
    }

    /**
     * Checks the phone field with commonCheckTips, then looks at its length and format, showing
     * the phone rule toast on failure.
     */
    private boolean checkPhoneNum() {// 验证手机号码

        boolean isOk = commonCheckTips(phoneNum.getText().toString(), R.string.regist_phone_num_tips);

        if (isOk) {
            String phone = phoneNum.getText().toString();
            if (phone.length() != 11) {
                MeTools.showToast(this, getString(R.string.regist_phone_num_rules));
                isOk = false;
            } else if (MeTools.isMobileNo(phone)) {
                MeTools.showToast(this, getString(R.string.regist_phone_num_rules));
                isOk = false;
            } else {
                Pattern pattern = Pattern.compile("[0-9]*");
                isOk = pattern.matcher(phone).matches();
            }
        }
        return isOk;
    }

    /**
     * Recomputes the check digit from every digit except the last and compares it with the last
     * digit. Example: for 79927398713 the first ten digits give check digit 3, which matches the
     * last digit, so the result is true. The caller must pass at least one character, because an
     * empty string makes substring throw.
     */
    public static boolean checkBankCard(String cardId) {
        char bit = getBankCardCheckCode(cardId.substring(0, cardId.length() - 1));
        // 'N' means the prefix was empty or not all digits, so the card fails. A one-digit card
        // gives an empty prefix and fails here too.
        if (bit == 'N') {
            return false;
        }
        return cardId.charAt(cardId.length() - 1) == bit;
    }

    /**
     * 从不含校验位的银行卡卡号采用 Luhm 校验算法获得校验位
     */
    public static char getBankCardCheckCode(String nonCheckCodeCardId) {
        if (nonCheckCodeCardId == null || nonCheckCodeCardId.trim().length() == 0
                || !nonCheckCodeCardId.matches("\\d+")) {
            // 如果传的不是数据返回N
            return 'N';
        }
        char[] chs = nonCheckCodeCardId.trim().toCharArray();
        int luhmSum = 0;
        // i walks from the last digit to the first, and j counts the positions from the right, so
        // j even marks the digits to double.
        for (int i = chs.length - 1, j = 0; i >= 0; i--, j++) {
            int k = chs[i] - '0';
            if (j % 2 == 0) {
                k *= 2;
                // For a two-digit product, k/10 + k%10 adds its digits, for example 8*2=16 gives
                // 1+6=7. For a one-digit product it leaves the value unchanged.
                k = k / 10 + k % 10;
            }
            luhmSum += k;
        }
        // Returns the digit that brings the sum up to the next multiple of ten. Example: a sum of
        // 67 gives 10-7=3, and a sum of 70 gives '0'.
        return (luhmSum % 10 == 0) ? '0' : (char) ((10 - luhmSum % 10) + '0');
    }

    /**
     * Each of the three checks runs on its own and can each show a toast. The result is true only
     * if the two entries match and checkPwd returns 100.
     */
    private boolean processCheckPwd(String newPWDString, String newPWDAgainString) {
        boolean isOk = true;
        if (!newPWDString.equals(newPWDAgainString)) {
            MeTools.showToast(this, getString(R.string.input_not_equal));
            isOk = false;
        }

        // checkPwd is called twice on the same input. Only its 0 and -100 results produce a toast.
        if (checkPwd(newPWDString) == 0) {
            MeTools.showToast(this, getString(R.string.input_8_16));
            isOk = false;
        }
        if (checkPwd(newPWDString) == -100) {
            MeTools.showToast(this, getString(R.string.input_num_letter));
            isOk = false;
        }
        return isOk;
    }

    /**
     * Returns 0 when the length is outside 8 to 16. Otherwise it returns 100 when there is at
     * least one ASCII digit and at least one ASCII letter, upper or lower case, and -100 when
     * either is missing. Example: "abc12345" gives 100 and "abcdefgh" gives -100. Other characters
     * are allowed and have no effect.
     */
    private int checkPwd(String pwd) {

        int result = 0;
        if (pwd.length() < 8 || pwd.length() > 16) {
            result = 0;
        } else {
            boolean isNumber = false;
            boolean isUp = false;
            boolean isDown = false;
            for (int i = 0; i < pwd.length(); i++) {
                char c = pwd.charAt(i);
                // The three ranges are the ASCII codes for '0' to '9', 'A' to 'Z' and 'a' to 'z'.
                if (c >= 0x30 && c <= 0x39) {
                    isNumber = true;
                }
                if (c >= 0x41 && c <= 0x5A) {
                    isUp = true;
                }
                if (c >= 0x61 && c <= 0x7A) {
                    isDown = true;
                }
            }
            if ((isNumber && (isUp || isDown)) == true) {
                result = 100;
            } else {
                result = -100;
            }
        }
        return result;
    }

    /**
     * Fails with the bank prompt while the bank spinner is still at position 0.
     */
    private boolean checkBank() {
        boolean ok = true;
        if (bankSelect.getSelectedItemPosition() == 0) {
            MeTools.showToast(this, getString(R.string.regist_bank_owner_tips));
            ok = false;
        }
        return ok;
    }

    private boolean checkProvince() {
        boolean ok = true;
        // ArrayAdapter uses the position as the item id, so this tests the same "position 0 means
        // nothing chosen" rule as the other checks.
        if (provinceSelect.getSelectedItemId() == 0) {
            MeTools.showToast(this, getString(R.string.regist_bank_district_tips));
            ok = false;
        }

        return ok;
    }

    private boolean checkState() {
        boolean ok = true;
        if (stateSelect.getSelectedItemId() == 0) {
            MeTools.showToast(this, getString(R.string.regist_bank_district_state_tips));
            ok = false;
        }
        return ok;
    }

    /**
     * Shared empty-field check for the form. It shows the string resource tipId as a toast when
     * text is empty and returns whether text was non-empty. Whitespace-only text passes.
     */
    private boolean commonCheckTips(String text, int tipId) {
        boolean isOk = true;

        if (TextUtils.isEmpty(text)) {
            MeTools.showToast(this, getString(tipId));
            isOk = false;
        }
        return isOk;
    }

    /**
     * Runs for each province selection. The city spinner is first reset to the placeholder list so
     * that cities from the previous province cannot be chosen while the new request is pending.
     */
    private void clickProvinceForState(int position) {
        provinceSelectPosition = position;

        // 创建ArrayAdapter
        ArrayAdapter stateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                StateInfo.initArray);
        // 设置为可选风格
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 将adapter 添加到控件
        stateSelect.setAdapter(stateAdapter);
        // Position 0, or any position without a code, leaves only the placeholder list and sends
        // no request.
        String code = provinceMap.get(position);
        if (code != null)
            getCity(code);


    }

    /**
     * Posts the province code to the city endpoint. A successful response fills the city spinner
     * through getSpinnerData, which also replaces the stateInfo field. A failed request is only
     * logged.
     */
    public void getCity(String provinceCode) {
        if (TextUtils.isEmpty(provinceCode)) {
            MeTools.showToast(UIRegister.this, "获取数据失败");
        } else {
            String url = "http://v.merchant.example/mes/checkCity/findCitysByCode";
            OkHttpUtils.post().url(url)
                    .addParams("provinceCode", provinceCode)
                    .build()
                    .execute(new GenericsCallback<City>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MeA.e("StateInfo,failed:", e);
                        }

                        @Override
                        public void onResponse(City response, int id) {
                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                // Both the success flag and an empty errCode and errMsg are
                                // required before the city spinner is replaced. Otherwise it keeps
                                // the placeholder list set by clickProvinceForState.
                                if (!TextUtils.isEmpty(response.success) && response.success.trim().equals("true")) {
                                    ArrayAdapter stateAdapter = new ArrayAdapter<String>(UIRegister.this, android.R.layout.simple_spinner_item,
                                            getSpinnerData(response));
                                    stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    stateSelect.setAdapter(stateAdapter);

                                } else {
                                    MeA.e("StateInfo,failed:");
                                }
                            } else {
                                String s;
                                if (!TextUtils.isEmpty(response.errMsg)) {
                                    s = response.errMsg;
                                } else {
                                    s = "系统异常!";
                                }
                                Toast.makeText(UIRegister.this, s, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Builds a code-to-name map from the response rows. A repeated code keeps the name of its last
     * row. The map is wrapped in a new StateInfo, which is stored in the stateInfo field as a side
     * effect, and that StateInfo turns it into the spinner rows. Because of this, a call replaces
     * the data the city positions are resolved against.
     */
    public String[] getSpinnerData(City response) {
        ResponseStateInfoBean responseStateInfoBean = new ResponseStateInfoBean();
        StateInfo n = new StateInfo(null);
        responseStateInfoBean.stateInfo = n;
        HashMap<String, String> stateCodeNameMap = new HashMap<String, String>();
        for (int i = 0; i < response.data.size(); i++) {
            stateCodeNameMap.put(response.data.get(i).code, response.data.get(i).name);
        }
        responseStateInfoBean.stateInfo.stateCodeNameMap = stateCodeNameMap;
        stateInfo = responseStateInfoBean.stateInfo;
        return stateInfo.getSpinnerData();
    }

    /**
     * Shows the progress dialog before validating. Each exit path closes the dialog and clears
     * isRegisting, so the submit button works again after any failure.
     */
    public void sendRegister(RegistData registData) {

        MeTools.showDialog(this);
        String url = "https://v.merchant.example/mes/register/submitRegister";
        if (TextUtils.isEmpty(registData.getPhone()) || TextUtils.isEmpty(registData.getPhone())
                || TextUtils.isEmpty(registData.getLoginPwd()) || TextUtils.isEmpty(registData.getAccountName())
                || TextUtils.isEmpty(registData.getIdNo()) || TextUtils.isEmpty(registData.getProvince())
                || TextUtils.isEmpty(registData.getCity()) || TextUtils.isEmpty(registData.getCityCode())
                || TextUtils.isEmpty(registData.getBankCode()) || TextUtils.isEmpty(registData.getBranchesBank())
                || TextUtils.isEmpty(registData.getBankCardNo()) || TextUtils.isEmpty(registData.getTypeNo())
                || TextUtils.isEmpty(registData.getIdCardAddress())) {

            MeTools.closeDialog();
            MeTools.showToast(UIRegister.this, "获取数据失败");
            isRegisting = false;
        } else if (TextUtils.isEmpty(registData.getCnapsNo())) {
            MeTools.closeDialog();
            MeTools.showToast(UIRegister.this, "请选择正确的分行信息");
            isRegisting = false;
        } else {
            OkHttpUtils.post().url(url)
                    .addParams("phone", registData.getPhone())// 登陆手机号（手机号货者商家编号二选一人
                    .addParams("shopName", registData.getShopName())// 商家名称
                    .addParams("loginPwd", registData.getLoginPwd())// 登陆密码
                    .addParams("accountName", registData.getAccountName())// 结算银行对应的开户人名，即账户名称
                    .addParams("idNo", registData.getIdNo())// 身份证号
                    .addParams("province", registData.getProvince())// 省
                    .addParams("city", registData.getCity())// 地级市
                    .addParams("cityCode", registData.getCityCode())// 地级市编号
                    .addParams("bankCode", registData.getBankCode())
                    .addParams("branchesBank", registData.getBranchesBank())// 开户支行
                    .addParams("cnapsNo", registData.getCnapsNo())
                    .addParams("bankCardNo", registData.getBankCardNo())// 结算卡号
                    .addParams("typeNo", registData.getTypeNo())// 商家经营类型编号（ty_id）
                    .addParams("idCardAddress", registData.getIdCardAddress())// 商家身份证对应的地址
                    .build()
                    .execute(new GenericsCallback<BaseResponseBean>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            isRegisting = false;
                            MeTools.closeDialog();

                            // A TimeOutException gets the network time-out toast; any other
                            // failure gets the generic server error inside the registration result
                            // message.
                            if (e instanceof TimeOutException) {
                                MeTools.toastNetTimeOut(UIRegister.this);
                            } else {
                                String reason = getString(R.string.error_final_server);
                                MeTools.showToast(UIRegister.this, getString(R.string.regist_result_5, reason));
                            }
                        }

                        @Override
                        public void onResponse(BaseResponseBean response, int id) {
                            MeTools.closeDialog();
                            isRegisting = false;
                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {

                                    // The delay is posted to the handler, so onDestroy's
                                    // removeCallbacksAndMessages cancels it if the activity is
                                    // destroyed within that second, and then no login screen is
                                    // started.
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            MeTools.showToast(UIRegister.this, "账号注册成功,注册手机号将作为您的登录账号!");
                                            // Opens the login screen and finishes this one, so
                                            // Back from login does not return to the filled form.
                                            Intent intent = new Intent(UIRegister.this, com.bramelin.mobile.ui.UILogin.class);
                                            startActivity(intent);
                                            finish();
                                        }

                                    }, 1000);
                                } else {
                                    if (!TextUtils.isEmpty(response.reason)) {
                                        MeTools.showToast(UIRegister.this, response.reason);
                                    } else {
                                        MeTools.showToast(UIRegister.this, "注册失败！");
                                    }

                                }
                            } else {
                                String s;
                                if (!TextUtils.isEmpty(response.errMsg)) {
                                    s = response.errMsg;
                                } else {
                                    s = "系统异常!";
                                }
                                Toast.makeText(UIRegister.this, s, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }


    /**
     * Looks up branches whose names match bankName for the chosen bank and city. A successful
     * non-empty result replaces both the suggestion list and the subBankInfo field that sendRegist
     * uses to find the branch's cnapsNo.
     */
    public void completeInfoOfBank(String bankName, String bankCode, String areaCode) {
        String url = "http://v.merchant.example/mes/bankcard/bankAutoComplete";
        // bankCode or areaCode is null while the bank or city spinner is still at position 0, or
        // before any city list has loaded, so the user is asked to choose the bank first.
        if (TextUtils.isEmpty(bankCode) || TextUtils.isEmpty(areaCode)) {
            MeTools.showToast(UIRegister.this, "请选择开户行");
        } else if (TextUtils.isEmpty(bankName)) {
            MeTools.showToast(UIRegister.this, "请输入支行关键字");
        } else {
            OkHttpUtils.post().url(url)
                    .addParams("bankName", bankName)
                    .addParams("bankCode", bankCode)
                    .addParams("areaCode", areaCode)
                    .build()
                    .execute(new GenericsCallback<BankInfo>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MeTools.showToast(UIRegister.this, "获取支行信息失败");
                            System.out.println(e.toString());
                        }

                        @Override
                        public void onResponse(BankInfo response, int id) {
                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                if (!TextUtils.isEmpty(response.success) && response.success.equals("true")) {
                                    ResponseSubBankInfoBean responseSubBankInfoBean = new ResponseSubBankInfoBean();

                                    SubBankInfo n = new SubBankInfo();
                                    HashMap<String, String> subBankCodeNameMap = new HashMap<String, String>();
                                    // The map is keyed by cnapsNo, so a repeated cnapsNo keeps
                                    // only the name from its last row.
                                    for (int i = 0; i < response.data.size(); i++) {
                                        subBankCodeNameMap.put(response.data.get(i).cnapsNo, response.data.get(i).bankName);
                                    }
                                    // SubBankInfo builds the display rows and the name-to-cnapsNo
                                    // lookup from this map.
                                    n.input(subBankCodeNameMap);
                                    responseSubBankInfoBean.subBankInfo = n;
                                    subBankInfo = responseSubBankInfoBean.subBankInfo;

                                    String[] subBankData = subBankInfo.getSpinnerData();
                                    try {
                                        if (subBankData != null) {
                                            if (subBankData != null && subBankData.length > 0) {
                                                String sub = subBankData[0];
                                                // Uses the same whole-list rule as the handler's
                                                // branch case: a first row that is "null" or empty
                                                // means no branches were found.
                                                if ("null".equals(sub.trim()) || TextUtils.isEmpty(sub)) {
                                                    MeTools.showToast(UIRegister.this, "没有对应支行");
                                                } else {
                                                    // 创建ArrayAdapter
                                                    ArrayAdapter aAdapter = new ArrayAdapter(UIRegister.this,
                                                            R.layout.me_auto_complete_item, subBankData);
                                                    // 将adapter 添加到控件
                                                    bankSubAutoComplete.setAdapter(aAdapter);
                                                    aAdapter.notifyDataSetChanged();
                                                }

                                            } else {
                                                MeTools.showToast(UIRegister.this, "没有对应支行");
                                            }

                                        } else {
                                            MeTools.showToast(UIRegister.this, "没有对应支行");

                                        }
                                    } catch (Exception e) {
                                        MeA.e("银行支行" + e.getMessage());
                                    }
                                } else {
                                    MeTools.showToast(UIRegister.this, "没有对应支行");
                                }
                            } else {
                                String s;
                                if (!TextUtils.isEmpty(response.errMsg)) {
                                    s = response.errMsg;
                                } else {
                                    s = "系统异常!";
                                }
                                Toast.makeText(UIRegister.this, s, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

        }
    }

    /**
     * Finds each view, attaches its listener and fills the city spinner with the placeholder list.
     * Call it only after setContentView.
     */
    private void setupViews() {
        ((ScrollView) findViewById(R.id.regist_scrollview)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the scroll area clears focus from the SMS code field. Returning false
                // lets the scroll view still handle the touch, so scrolling keeps working.
                smsCode.clearFocus();
                return false;
            }
        });
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.regist_title_one);

        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);// 显示返回按钮
        findViewById(R.id.main_head_back).setOnClickListener(this);

        registBtn = ((Button) findViewById(R.id.regist_ok));
        registBtn.setOnClickListener(this);

        smsCodeBtn = (Button) findViewById(R.id.get_sms_code);
        smsCodeBtn.setOnClickListener(this);

        checkPwd = (EditText) findViewById(R.id.check_pwd);

        smsCode = (EditText) findViewById(R.id.sms_code);

        bankAccountName = (EditText) findViewById(R.id.bank_regist_account_name);


        bankCardNum = (EditText) findViewById(R.id.bank_card_num);
        // Returning true consumes the long press, so the field's default long-press handling (text
        // selection and the paste menu) does not run.
        bankCardNum.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });

        checkBankCardNum = (EditText) findViewById(R.id.bank_card_check_num);
        // The confirmation card field has the same long-press consumer as the first card field.
        checkBankCardNum.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });

        usrName = (EditText) findViewById(R.id.input_usr_name);
        // Leaving the name field copies its text into the account name field.
        usrName.setOnFocusChangeListener(new UsrNameFocusChange());

        phoneNum = (EditText) findViewById(R.id.phone_num);

        yourPwd = (EditText) findViewById(R.id.your_pwd);

        idCard = (EditText) findViewById(R.id.id_card);

        rb_rate = (CheckBox) findViewById(R.id.rb_rate);

        bankSelect = (Spinner) findViewById(R.id.bank_select);
        bankSelect.setOnItemSelectedListener(new BankSelectListener());

        bankSubAutoComplete = (AutoCompleteTextView) findViewById(R.id.bank_sub_auto_complete);
        // Every edit of the branch text that does not come from picking a suggestion starts a new
        // branch lookup.
        bankSubAutoComplete.addTextChangedListener(new MyTextWatcher());
        // Focusing the branch field checks in order that a bank, province and city are chosen and
        // shows the prompt for the first one missing.
        bankSubAutoComplete.setOnFocusChangeListener(new AutoCompleteFocusChange());

        provinceSelect = (Spinner) findViewById(R.id.province_select);
        provinceSelect.setOnItemSelectedListener(new ProvinceSelectListener());

        stateSelect = (Spinner) findViewById(R.id.state_select);
        // 创建ArrayAdapter
        ArrayAdapter stateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                StateInfo.initArray);
        // 设置为可选风格
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 将adapter 添加到控件
        stateSelect.setAdapter(stateAdapter);
        // The listener records the city position that sendRegist and MyTextWatcher use with
        // stateInfo.stateCodeMap.
        stateSelect.setOnItemSelectedListener(new StateSelectListener());

        idCardAddress = (EditText) findViewById(R.id.id_card_address);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;
        // Volume keys return true without calling super, so this screen consumes them. Back opens
        // the exit confirmation instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // 音量键直接消费
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            exitThis();
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    /**
     * Asks for confirmation before leaving. The cancel button has no listener, so it only closes
     * the dialog, and OK finishes the activity and drops the form data.
     */
    private void exitThis() {
        new AlertDialog.Builder(this).setTitle(R.string.regist_title_exit_title)
                .setMessage(R.string.regist_title_exit_msg).setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog still showing from a registration request when the screen
        // goes to the background.
        MeTools.closeDialog();
        super.onPause();
    }

    /**
     * 市
     */
    class StateSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores the city position used later to look up the city code.
            stateSelectPosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * 经营范围
     */
    class BusinessScopeListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores the chosen business-scope position.
            businessScopeSelectPosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * 省
     */
    class ProvinceSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Each selection, including position 0, resets the city list and, when the position
            // has a code, requests its cities.
            clickProvinceForState(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * 银行分行
     */
    class AutoCompleteFocusChange implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // The checks run only when the field gains focus. Each one shows its own prompt, and
            // the chain stops at the first check that fails.
            if (hasFocus) {
                if (checkBank()) {
                    if (checkProvince()) {
                        if (!checkState()) {
                        }

                    }
                }
            }
        }
    }

    /**
     * 银行
     */
    class BankSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stores the bank position that bankMap turns into a bank code.
            bankSelectPosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * 监听输入的变化， 处理自动补全功能
     */
    private class MyTextWatcher implements TextWatcher {
        /**
         * Kept between calls, so when stateInfo is null the last area code found is reused, and it
         * stays null until a city list has loaded.
         */
        String areaCode;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // isPerformingCompletion is true while the view writes a chosen suggestion into
            // itself, so picking a suggestion does not start another lookup.
            if (!bankSubAutoComplete.isPerformingCompletion()) { // 此处不做处理
                String bankName = charSequence.toString();
                String bankCode = bankMap.get(bankSelectPosition);
                if (stateInfo != null && stateInfo.stateCodeMap != null)
                    areaCode = stateInfo.stateCodeMap.get(stateSelectPosition);
                completeInfoOfBank(bankName, bankCode, areaCode);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    class UsrNameFocusChange implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                // Overwrites the account name with the entered name each time the name field loses
                // focus, replacing any text typed there.
                bankAccountName.setText(usrName.getText().toString());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null removes all pending messages and runnables, which stops the SMS countdown
        // and the delayed success step so they cannot reach views after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
