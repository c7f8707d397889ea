/*
 * Screen for topping up a quick-charge account by card. A text watcher keeps the typed amount to
 * at most two decimals and shows a fee of 0.5%, capped at 15, next to the amount left after the
 * fee. On confirm, the amount goes into AppContext and the code branches on the current device
 * type. N38 requests a swipe at once. Every other type must first be bound, then either connects
 * over Bluetooth or, if already linked, opens its own swipe-and-PIN screen with businessType 71.
 * Device results arrive as EventBus messages only between onStart and onStop.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.activity.machines.UIDeviceList;
import com.bramelin.mobile.qpos.QPSwipAndPIN;
import com.bramelin.mobile.qpos.QpsTools;
import com.bramelin.mobile.ui.dralero.CenterBtTools;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.dl.DongLianTools;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.ic.IcTools;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.landi.LandiTools;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFTools;
import com.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.bramelin.mobile.ui.newland.NewLandTools;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.ui.ty.TyTools;
import com.bramelin.mobile.utils.AmountUtil;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeMode;
import com.bramelin.mobile.utils.vo.DevizeType;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 快充账户充值
 */
public class UIKcAccount extends Activity implements View.OnClickListener {

    /**
     * Shows the agreement notice built by getClickableSpan, whose tail opens the agreement screen.
     */
    private TextView warm;

    private EditText money;
    /**
     * getClickableSpan makes the last seven characters clickable, which here are the agreement
     * title and the closing full stop, so edits to this text must keep that title at the end with
     * the same length.
     */
    private String mather = "点击确认进行账户充值操作将视为您同意《快充协议》。";

    /**
     * AmountTextWatcher fills sxfTextview with the computed fee and dzjeTextview with the amount
     * remaining after that fee.
     */
    private TextView sxfTextview, dzjeTextview;

    /**
     * Last input that matched the amount pattern; the watcher writes it back when an edit fails
     * the pattern. It starts empty, so an invalid first character clears the field.
     */
    private String amount = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kc_account);
        initViews();
    }


    /**
     * Sets up the header's back and history buttons to go through onClick. LinkMovementMethod is
     * needed, or the span on the notice would not react to taps.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.kc_account));
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.main_head_right_text)).setText(R.string.hqb_head_histoty);
        findViewById(R.id.main_head_right_text).setOnClickListener(this);

        sxfTextview = (TextView) findViewById(R.id.kc_sxf);
        warm = (TextView) findViewById(R.id.kc_account_warm);
        warm.setText(getClickableSpan());
        warm.setMovementMethod(LinkMovementMethod.getInstance());

        money = (EditText) findViewById(R.id.kc_amount);

        // The watcher holds the EditText so that it can rewrite rejected input in place.
        money.addTextChangedListener(new AmountTextWatcher(money));

        dzjeTextview = (TextView) findViewById(R.id.kc_dzje);

        findViewById(R.id.kc_acconut_btn).setOnClickListener(this);
    }

    //初始化设备
    private boolean initDevice() {
        // Initialises the current device type first. It then returns false and opens the device
        // list when nothing is bound or the bound-type string is "N". With exactly one
        // comma-separated type it sets isBindOneDevice, which onMessage uses to choose a detailed
        // failure message over the generic one.
        AppContext.initDevice(this, AppContext.getCurrDevizeType());
        LefuLogger.e("AppContext.getUserDevizeType()======" + AppContext.getUserDevizeType());
        if (!AppContext.isDeviceIsBind() || "N".equals(AppContext.getUserDevizeType())) {
            LefuLogger.e("未绑定机具");
            Intent intent = new Intent(this, UIDeviceList.class);
            startActivity(intent);
            return false;
        }
        // For example "A" splits into one entry and sets the flag, while "A,B" gives two and
        // leaves the flag as it was.
        String[] devices = AppContext.getUserDevizeType().split(",");
        if (devices.length == 1) {
            LefuLogger.i("only one device:" + devices[0]);
            AppContext.isBindOneDevice = true;
        }
        return true;
    }

    /**
     * 账户充值处理
     */
    private void processSJCZ() {
        // Without a network only a toast is shown and no device work starts.
        if (!Tools.isNetAvail(this)) {
            Tools.toastNoNetWork(this);
        } else {
            // N38 skips initDevice and the bind check. It needs posExist to be true and then asks
            // for a swipe directly through reqSwipe.
            if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                if (AppContext.posExist == false) {
                    Tools.showToast(this, getString(R.string.connect_device_tips));
                    return;
                }
                reqSwipe();
                return;
            }
            boolean b = initDevice();
            if (!b) {
                return;
            }
            // Each branch below follows the same pattern. If Tools.checkBtLink reports no link, it
            // builds that vendor's tools from the Bluetooth device info and calls connect with
            // delay 0 before a successful init or 200 after one. Otherwise it opens the matching
            // swipe screen. M35 and LD18 share the Landi tools and both test the link as M35.
            if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                if (!Tools.checkBtLink(DevizeType.M35)) {
                    /*Landi设备*/
                    LandiTools datongPos = new LandiTools(UIKcAccount.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    //判断设备是否已经初始化成功
                    if (!AppContext.isInitSuccess()) {
                        datongPos.connect(true, 0);        //初始化加连接
                    } else {
                        datongPos.connect(true, 200);    //设备已经初始化成功，只连接
                    }
                } else {
                    /*已连接，执行刷卡支付*/
                    Intent intent = new Intent(UIKcAccount.this, LDSwipAndPIN.class);
                    // Every swipe screen started from this activity gets businessType 71.
                    intent.putExtra("businessType", 71);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                if (!Tools.checkBtLink(DevizeType.C821)) {
                    /*Centerm设备*/
                    CenterBtTools centPos = new CenterBtTools(UIKcAccount.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    //判断设备是否已经初始化成功
                    if (!AppContext.isInitSuccess()) {
                        centPos.connect(true, 0);        //初始化加连接
                    } else {
                        centPos.connect(true, 200);    //设备已经初始化成功，只连接
                    }

                } else {
                    /*已连接，执行刷卡支付*/
                    Intent intent = new Intent(UIKcAccount.this, STSwipAndPIN.class);
                    intent.putExtra("businessType", 71);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                if (!Tools.checkBtLink(DevizeType.ME30)) {
                    /*新大陆设备*/
                    NewLandTools newlandPos = new NewLandTools(UIKcAccount.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    //判断设备是否已经初始化成功
                    if (!AppContext.isInitSuccess()) {
                        newlandPos.connect(true, 0);        //初始化加连接
                    } else {
                        newlandPos.connect(true, 200);    //设备已经初始化成功，只连接
                    }
                } else {
                    /*已连接，执行刷卡支付*/
                    Intent intent = new Intent(UIKcAccount.this, NLSwipAndPIN.class);
                    intent.putExtra("businessType", 71);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.M188) {
                // M188 only shows the kc_warm_zhcz notice and starts no connection or payment.
                Tools.showNotify(this, getString(R.string.kc_warm_zhcz));
            } else if (AppContext.getCurrDevizeType() == DevizeType.Qpos) {

                if (!Tools.checkBtLink(DevizeType.Qpos)) {
                    /*QPOS设备*/
                    QpsTools qPos = new QpsTools(UIKcAccount.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    //判断设备是否已经初始化成功
                    if (!AppContext.isInitSuccess()) {
                        qPos.connect(true, 0);        //初始化加连接
                    } else {
                        qPos.connect(true, 200);    //设备已经初始化成功，只连接
                    }
                } else {
                    /*已连接，执行刷卡支付*/
                    Intent intent = new Intent(UIKcAccount.this, QPSwipAndPIN.class);
                    intent.putExtra("businessType", 71);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.TY) {
                if (!Tools.checkBtLink(DevizeType.TY)) {
                    /*TY设备*/
                    TyTools tyTools = new TyTools(UIKcAccount.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    //判断设备是否已经初始化成功
                    if (!AppContext.isInitSuccess()) {
                        tyTools.connect(true, 0);        //初始化加连接
                    } else {
                        tyTools.connect(true, 200);    //设备已经初始化成功，只连接
                    }
                } else {
                    /*已连接，执行刷卡支付*/
                    Intent intent = new Intent(UIKcAccount.this, TYSwipAndPIN.class);
                    intent.putExtra("businessType", 71);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.IC) {
                if (!Tools.checkBtLink(DevizeType.IC)) {
                    /*IC设备*/
                    IcTools Ictools = new IcTools(UIKcAccount.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    //判断设备是否已经初始化成功
                    if (!AppContext.isInitSuccess()) {
                        Ictools.connect(true, 0);        //初始化加连接
                    } else {
                        Ictools.connect(true, 200);    //设备已经初始化成功，只连接
                    }
                } else {
                    /*已连接，执行刷卡支付*/
                    Intent intent = new Intent(UIKcAccount.this, ICSwipAndPIN.class);
                    intent.putExtra("businessType", 71);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.DL) {
                if (!Tools.checkBtLink(DevizeType.DL)) {
                    /*东联设备*/
                    DongLianTools dlTools = new DongLianTools(UIKcAccount.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    //判断设备是否已经初始化成功
                    if (!AppContext.isInitSuccess()) {
                        dlTools.connect(true, 0);        //初始化加连接
                    } else {
                        dlTools.connect(true, 200);    //设备已经初始化成功，只连接
                    }
                } else {
                    /*已连接，执行刷卡支付*/
                    Intent intent = new Intent(UIKcAccount.this, DLSwipAndPIN.class);
                    intent.putExtra("businessType", 71);
                    startActivity(intent);
                }
            } else if (AppContext.getCurrDevizeType() == DevizeType.MF) {
                if (!Tools.checkBtLink(DevizeType.MF)) {
                    /*MF设备*/
                    MFTools mfTools = new MFTools(UIKcAccount.this, AppContext.getDevizeInfo(this, AppContext.getCurrDevizeType(), DevizeMode.BLUETOOTH));
                    //判断设备是否已经初始化成功
                    if (!AppContext.isInitSuccess()) {
                        mfTools.connect(true, 0);        //初始化加连接
                    } else {
                        mfTools.connect(true, 200);    //设备已经初始化成功，只连接
                    }
                } else {
                    /*已连接，执行刷卡支付*/
                    Intent intent = new Intent(UIKcAccount.this, MFSwipAndPIN.class);
                    intent.putExtra("businessType", 71);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Asks the N38 device through AppContext.deviceDao to get ready for a swipe. It passes a fixed
     * amount and trace, choice 2 and timeout 3, not the typed amount. The typed amount is already
     * in AppContext from onClick.
     */
    public void reqSwipe() {
        String amount = "123456";
        String tipStr = "";
        String sysTrace = "123";
        int timeOut = 3;
        int choice = 2;
        AppContext.deviceDao.reqSwipeCardListener(amount, tipStr, sysTrace, choice, timeOut, new EventListener.SwiperCardListener() {
            @Override
            public void isTimeout(boolean b) {
                // A toast appears only when the timeout flag is true.
                if (b) Tools.showToast(UIKcAccount.this, getString(R.string.pos_standby));
            }

            @Override
            public void swipeCard(int i) {
                // Result 0 opens the N38 swipe screen, -2, -3 and -4 each show their own toast,
                // and any other code is ignored.
                switch (i) {
                    case 0:
                        Intent intent = new Intent(UIKcAccount.this, N38SwipAndPIN.class);
                        intent.putExtra("businessType", 71);
                        startActivity(intent);
                        break;

                    case -2:
                        Tools.showToast(UIKcAccount.this, getString(R.string.device_not_active));
                        break;

                    case -3:
                        Tools.showToast(UIKcAccount.this, getString(R.string.error_amount_too_large));
                        break;

                    case -4:
                        Tools.showToast(UIKcAccount.this, getString(R.string.keys_error));
                        break;
                }

            }

        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirm needs non-empty text. The raw text is stored as amountForShow and the
            // Tools.formatAmount version as amount before processSJCZ runs, so both are set before
            // any swipe screen starts.
            case R.id.kc_acconut_btn:
                if (!TextUtils.isEmpty(money.getText().toString())) {
                    AppContext.amountForShow = money.getText().toString();
                    AppContext.amount = Tools.formatAmount(AppContext.amountForShow);
                    processSJCZ();
                } else {
                    Tools.showToast(this, getString(R.string.kc_toos_01));
                }
                break;
            case R.id.main_head_back:
                finish();
                break;
            case R.id.main_head_right_text: {
                Intent intent = new Intent(UIKcAccount.this, UIKcAccRecorder.class);
                startActivity(intent);
            }
            break;

        }
    }


    /**
     * Filters the amount field on each edit and recomputes the fee and remaining amount after it.
     */
    private class AmountTextWatcher implements TextWatcher {
        /**
         * Accepts digits, optionally followed by a lone dot or a dot and one or two digits. "12",
         * "12." and "12.34" match; "12.345", ".5" and "1.2.3" do not.
         */
        private static final String regEx = "^[0-9]+([" + "." + "]{1}|[.]{1}[0-9]{1,2})?$";

        private EditText et;

        private Pattern pat = Pattern.compile(regEx);

        public AmountTextWatcher(EditText et) {
            this.et = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (!TextUtils.isEmpty(charSequence)) {
                // A valid text becomes the new last-good amount. An invalid one is replaced by the
                // last-good value with the cursor moved to its end.
                if (pat.matcher(charSequence.toString()).find()) {
                    amount = charSequence.toString();
                } else if ("0.00".equals(charSequence.toString())) {
                    et.setText("0.0");
                    et.setSelection(3);
                } else {
                    // setText calls this watcher again. The restored value either matches or is
                    // empty, so that second pass changes nothing further.
                    et.setText(amount);
                    et.setSelection(amount.length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            // An empty field resets both the fee and the remaining amount to 0.00.
            if (TextUtils.isEmpty(s.toString())) {
                sxfTextview.setText("0.00");
                dzjeTextview.setText("0.00");
            } else {
                // The fee is the amount times 0.005, rounded to two places, and becomes a flat
                // 15.00 once the unrounded fee reaches 15. For 1000 the fee is 5 (shown "5.0") and
                // the remainder 995.00. For 5000 it is 25, so the fee is 15.00 and the remainder
                // 4,985.00. Text such as "12." parses as 12.0. Any parse failure is only logged
                // and leaves both views as they were.
                try {
                    double main = Double.parseDouble("15");
                    double a1 = Double.parseDouble(s.toString());
                    double a2 = AmountUtil.mul(a1, Double.parseDouble("0.005"));
                    double a3 = AmountUtil.round(a2, 2);

                    if (a2 >= main) {
                        sxfTextview.setText("15.00");

                        double b1 = AmountUtil.sub(a1, Double.parseDouble("15"));
                        // The pattern groups thousands, keeps two decimals and adds a trailing
                        // space, so 4985 becomes "4,985.00 ".
                        DecimalFormat df = new DecimalFormat("#,##0.00 ");
                        String value = df.format(b1);

                        dzjeTextview.setText(value);

                    } else {
                        sxfTextview.setText(String.valueOf(a3));

                        double b2 = AmountUtil.sub(a1, a3);
                        DecimalFormat df = new DecimalFormat("#,##0.00 ");
                        String value = df.format(b2);

                        dzjeTextview.setText(value);

                    }
                } catch (Exception e) {
                    LefuLogger.e("praseDOU err  " + e);
                }


            }


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Builds the notice text with a Clickable over its tail. The listener given to it opens UIKcXy
     * with flag "xy_show".
     */
    private SpannableString getClickableSpan() {
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(UIKcAccount.this, UIKcXy.class);
                intent2.putExtra("flag", "xy_show");
                startActivity(intent2);
            }
        };
        SpannableString spanableInfo = new SpannableString(mather);
        // With a length of n the span covers characters n-7 to n. This depends on the agreement
        // title staying the last seven characters of mather.
        int start = spanableInfo.length() - 7;
        int end = spanableInfo.length();
        Clickable clickableInfo = new Clickable(l);
        spanableInfo.setSpan(clickableInfo, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);// 设置部分文字点击事件
        return spanableInfo;
    }


    @Override
    protected void onStart() {
        // Registering here and unregistering in onStop means onMessage only receives device events
        // while the screen is visible. EventBus rejects a second register, so the pair must stay
        // balanced.
        super.onStart();
        //注册订阅者
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //取消注册
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final android.os.Message msg) {
        switch (msg.what) {

            case -300: {//设备打开失败
                String openrason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备打开失败，原因：" + openrason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            }

            case -100: {//初始化失败
                // Clearing the init flag makes the next confirm call connect with delay 0, the
                // branch taken when init has not succeeded.
                AppContext.setInitSuccess(this, false);
                String initfailereason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "设备初始化失败，原因：" + initfailereason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            }

            case -2: {//签到失败
                AppContext.setInitSuccess(this, false);
                String signfailereason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "签到失败原因" + signfailereason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            }

            case 100:
                Tools.showSuc(this);
                break;

            case 818: {//连接失败消息
                String failrason = (String) msg.obj;
                if (AppContext.isBindOneDevice) {
                    Tools.showFailed(this, "蓝牙连接失败，原因：" + failrason);
                } else {
                    Tools.showFailedMultiple(this);
                }
                break;
            }
        }
    }
}
