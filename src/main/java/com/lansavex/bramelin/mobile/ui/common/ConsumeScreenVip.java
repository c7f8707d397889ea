/*
 * A screen where the merchant types a sale amount and is sent on to the card-swipe and PIN screen
 * for the selected reader. The OK button checks that GPS is on, then startConsume runs checkMoney,
 * the network check, the binding check and a per-reader connection check. If the reader is already
 * linked, REQ_SUCCESS goes to the handler; if not, a Bluetooth search screen opens and
 * onActivityResult sends the same message when it returns RESULT_OK. The handler calls processSucc
 * and then beginLoc, which fetches at most one position every 30 minutes through the shared
 * AppContext.locClient. AmountTextWatcher keeps the field in money format by restoring the last
 * accepted text, and the VIP area is styled from AppContext.getVipFlag.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.bbpos.BTbbposSwipAndPIN;
import com.lansavex.bramelin.mobile.bbpos.BtSearchBTbbpos;
import com.lansavex.bramelin.mobile.qpos.QPBtSearchQpos;
import com.lansavex.bramelin.mobile.qpos.QPSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.lansavex.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.dl.BtSearchDL;
import com.lansavex.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ic.BtSearchIC;
import com.lansavex.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.landi.BtSearchLandi;
import com.lansavex.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.listener.NoDoubleClickListener;
import com.lansavex.bramelin.mobile.ui.mf.BtSearchMF;
import com.lansavex.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.lansavex.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.lansavex.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
import com.lansavex.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.mobile.widget.VipDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsumeScreenVip extends Activity implements View.OnClickListener {
    /**
     * Message codes for the handler; a REQ_FIALED message carries its error text in msg.obj.
     */
    private static final int REQ_FIALED = -100;
    private static final int REQ_SUCCESS = 100;
    private EditText inputAmount;
    private VipDialog vipDialog;
    private RelativeLayout vipLayout;
    private Button vipBtn;
    /**
     * The last field text that AmountTextWatcher accepted; the field is reset to it whenever an
     * edit breaks the amount pattern, so it starts empty.
     */
    private String amount = "";
    /**
     * Body text for the VIP dialog, read from the launching intent's "content" extra in
     * setupViews.
     */
    private String vipContent;
    private int selectPisition = 0;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_consume_layout_vip);
        setupViews();
    }


    /**
     * The Handler is created while the activity is constructed, so it binds to that thread's
     * looper and its messages run on the UI thread. Any progress dialog is closed before the
     * result is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {
                case REQ_SUCCESS:
                    // The swipe screen is started first; location is then requested, and its
                    // listener stores the result in AppContext once the SDK reports a position.
                    processSucc();
                    // 发起定位
                    beginLoc();
                    break;
                case REQ_FIALED:
                    // A failure message with no obj shows an empty toast instead of throwing on
                    // the cast.
                    String errInfo = msg.obj == null ? "" : (String) msg.obj;
                    MeTools.showToast(ConsumeScreenVip.this, errInfo);
                    break;
            }
        }
    };

    /**
     * Chooses the swipe/PIN screen by the current reader type, and each screen gets businessType
     * 21. M35 and LD18 share LDSwipAndPIN, and a type not listed here starts nothing.
     */
    private void processSucc() {
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            Intent intent = new Intent(this, N38SwipAndPIN.class);
            intent.putExtra("businessType", 21);
            startActivity(intent);
        }
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
            Intent intent = new Intent(this, LDSwipAndPIN.class);
            intent.putExtra("businessType", 21);
            startActivity(intent);
        }
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
            Intent intent = new Intent(this, STSwipAndPIN.class);
            intent.putExtra("businessType", 21);
            startActivity(intent);
        }
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
            Intent intent = new Intent(this, NLSwipAndPIN.class);
            intent.putExtra("businessType", 21);
            startActivity(intent);
        }
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
            Intent intent = new Intent(this, BTbbposSwipAndPIN.class);
            intent.putExtra("businessType", 21);
            startActivity(intent);
        }
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
            Intent intent = new Intent(this, TYSwipAndPIN.class);
            intent.putExtra("businessType", 21);
            startActivity(intent);
        }
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
            Intent intent = new Intent(this, MFSwipAndPIN.class);
            intent.putExtra("businessType", 21);
            startActivity(intent);
        }
        else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
            Intent intent = new Intent(this, QPSwipAndPIN.class);
            intent.putExtra("businessType", 21);
            startActivity(intent);
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
            Intent intent = new Intent(this, ICSwipAndPIN.class);
            intent.putExtra("businessType", 21);
            startActivity(intent);
        }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
            Intent intent = new Intent(this, DLSwipAndPIN.class);
            intent.putExtra("businessType", 21);
            startActivity(intent);
        }
        //后续如果添加新设备，请在这加

    }

    @SuppressLint("NewApi")
    private void setupViews() {
        MeA.i("普通交易输入交易金额界面");
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.tool_consume_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.vip_info).setOnClickListener(this);
        vipBtn = ((Button) findViewById(R.id.vip_click));
        vipBtn.setOnClickListener(this);
        vipLayout = ((RelativeLayout) findViewById(R.id.vip_flag));
        // TextUtils.equals accepts null, so a missing flag falls to the last branch. "S" or "Y"
        // gives the VIP background and an enabled button; "N" greys it and disables the button;
        // any other value also hides the info icon.
        if (TextUtils.equals("S",AppContext.getVipFlag()) || TextUtils.equals("Y",AppContext.getVipFlag())) {
            vipLayout.setBackground(getResources().getDrawable(
                    R.drawable.bg_vip));
            findViewById(R.id.vip_image).setVisibility(View.VISIBLE);
            vipBtn.setEnabled(true);
        } else if( TextUtils.equals("N" ,AppContext.getVipFlag())){
            vipLayout.setBackgroundColor(getResources().getColor(
                    R.color.non_vip));
            findViewById(R.id.vip_image).setVisibility(View.GONE);
            vipBtn.setEnabled(false);
        }else{
            vipLayout.setBackgroundColor(getResources().getColor(
                    R.color.non_vip));
            vipBtn.setEnabled(false);
            findViewById(R.id.vip_info).setVisibility(View.INVISIBLE);
            findViewById(R.id.vip_image).setVisibility(View.GONE);
        }
        // Must be read before the first showVipDialog, because the dialog is built once from this
        // text and reused afterwards.
        vipContent = getIntent().getStringExtra("content");
        TextView orderText = (TextView) findViewById(R.id.main_head_right_text);
        orderText.setVisibility(View.VISIBLE);
        orderText.setText(R.string.tool_order_title);
        orderText.setOnClickListener(this);
        // NoDoubleClickListener filters repeated taps, so one press starts at most one consume
        // flow. GPS must be on, because a successful flow asks for a location.
        findViewById(R.id.ok).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                if (MeTools.gpsIsOpen(ConsumeScreenVip.this)) {
                    startConsume();
                } else {
                    MeTools.showOpenGPSDialog(ConsumeScreenVip.this);
                }
            }
        });

        inputAmount = (EditText) findViewById(R.id.consume_input_edit);
        // The watcher is attached before onResume, so the text that onResume restores also passes
        // through the pattern check.
        inputAmount.addTextChangedListener(new AmountTextWatcher(inputAmount));

        ((TextView) findViewById(R.id.consume_to_merchant))
                .setText(AppContext.getCustomerName());
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_right_text:
                startActivity(new Intent(this, MeOrderScreen.class));
                break;
            case R.id.main_head_back:
                ConsumeScreenVip.this.finish();
                break;
            case R.id.vip_click:
            case R.id.vip_info:
                // The callback is empty here, so the positive button only dismisses the dialog.
                showVipDialog(this, new DialogCallBack() {
                    @Override
                    public void onClickPositiveButton() {
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Hook run after the VIP dialog's positive button has dismissed the dialog.
     */
    public interface DialogCallBack {
        void onClickPositiveButton();
    }

    /**
     * 显示VIP说明对话框
     */
    private void showVipDialog(Activity context, final DialogCallBack callBack) {
        // Does nothing if the dialog is already showing. When vipDialog already exists, the new
        // builder is not used and the existing dialog is shown again.
        if (context != null && (vipDialog == null || !vipDialog.isShowing())) {
            VipDialog.Builder builder = new VipDialog.Builder(context);
            builder.setPositiveButton(context.getResources().getString(R.string.vip_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callBack.onClickPositiveButton();
                        }
                    });
            if (vipDialog == null)
                vipDialog = builder.create(vipContent);
            vipDialog.show();
        }
    }

    /**
     * The checks run in this order, and each failure returns with a toast or a shake and no
     * navigation: amount format, network, device binding, then the reader-specific connection.
     */
    private void startConsume() {
        if (checkMoney()) {
            if (!MeTools.isNetAvail(this)) {
                MeTools.toastNoNetWork(this);
                return;
            }

            if (!AppContext.isDeviceIsBind()) {
                MeTools.showToast(this, getString(R.string.bind_one_device_tip));
                return;
            }
            // amountForShow keeps the raw text that onResume puts back into the field; amount
            // holds MeTools.formatAmount of that text for the swipe screens, which read it from
            // AppContext.
            AppContext.amountForShow = inputAmount.getText().toString();
            AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                // N38 is checked through the AppContext.posExist flag and has no search screen; if
                // it is not present, only a toast is shown.
                if (!AppContext.posExist) {
                    MeTools.showToast(this, getString(R.string.connect_device_tips));
                    return;
                }
                AppContext.amountForShow = inputAmount.getText().toString();
                AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
                UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
            }
            else {
                AppContext.amountForShow = inputAmount.getText().toString();
                AppContext.amount = MeTools.formatAmount(AppContext.amountForShow);
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                    // M35 and LD18 are both tested with the M35 link state and both searched with
                    // BtSearchLandi.
                    if (!MeTools.checkBtLink(MeDevizeType.M35)) {
                        Intent intent = new Intent(this, BtSearchLandi.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        // 200 is both the extra and the request code, but onActivityResult looks
                        // only at resultCode.
                        startActivityForResult(intent, 200);
                    }
                    else {
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    }
                }
                else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                    if (!MeTools.checkBtLink(MeDevizeType.C821)) {
                        Intent intent = new Intent(this, BtSearchDralero.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                    else {
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    }
                }
                else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                    if (!MeTools.checkBtLink(MeDevizeType.ME30)) {
                        Intent intent = new Intent(this, BtSearchNewLand.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                    else {
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    }
                }
                else if  (AppContext.getMeCurrDevizeType() == MeDevizeType.M188) {
                    // M188 uses the AppContext.btBbposConnectState flag instead of
                    // MeTools.checkBtLink.
                    if (!AppContext.btBbposConnectState) {
                        Intent intent = new Intent(this, BtSearchBTbbpos.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                    else {
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    }
                }
                else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                    if (!MeTools.checkBtLink(MeDevizeType.TY)) {
                        Intent intent = new Intent(this, BtSearchTy.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                    else {
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    }
                }
                else if (AppContext.getMeCurrDevizeType() == MeDevizeType.MF) {
                    if (!MeTools.checkBtLink(MeDevizeType.MF)) {
                        Intent intent = new Intent(this, BtSearchMF.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                    else {
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    }
                }
                else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                    if (!MeTools.checkBtLink(MeDevizeType.Qpos)) {
                        Intent intent = new Intent(this, QPBtSearchQpos.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                    else {
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    }
                }
                else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                    if (!MeTools.checkBtLink(MeDevizeType.DL)) {
                        Intent intent = new Intent(this, BtSearchDL.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                    else {
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    }
                }
                else if (AppContext.getMeCurrDevizeType()== MeDevizeType.IC) {
                    if (!MeTools.checkBtLink(MeDevizeType.IC)) {
                        Intent intent = new Intent(this, BtSearchIC.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                    else {
                        UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
                    }
                }
                //后续如果添加新设备，请在这加

            }
        }
    }

    /**
     * Shakes the field and returns false for: empty text, a trailing "." such as "12.", a value
     * that parses to zero such as "0.0", or a leading zero not followed by "." such as "05".
     * Example: "0.50" passes, and "012" fails the last test.
     */
    private boolean checkMoney(){
        boolean isLegal = false;
        if (TextUtils.isEmpty(inputAmount.getText().toString())) {
            Animation shakeAnimation = AnimationUtils.loadAnimation(
                    this, R.anim.shake);
            inputAmount.startAnimation(shakeAnimation);
        } else if (inputAmount.getText().toString().endsWith(".")){
            Animation shakeAnimation = AnimationUtils.loadAnimation(
                    this, R.anim.shake);
            inputAmount.startAnimation(shakeAnimation);
        } else if (0D == Double.parseDouble(inputAmount.getText().toString())) {
            Animation shakeAnimation = AnimationUtils.loadAnimation(
                    this, R.anim.shake);
            inputAmount.startAnimation(shakeAnimation);
        } else if (inputAmount.getText().toString().startsWith("0")
                && !inputAmount.getText().toString().startsWith("0.")) {
            Animation shakeAnimation = AnimationUtils.loadAnimation(
                    this, R.anim.shake);
            inputAmount.startAnimation(shakeAnimation);
        } else {
            isLegal = true;
        }
        return isLegal;
    }
    @Override
    protected void onResume() {
        super.onResume();

        // The N38 check dialog is enabled only while this screen is in the foreground; onPause
        // disables it again, so the two calls stay paired.
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            AppContext.isMeEnableCheckDialog(true, this);
        }
        // Restores the amount after returning from a search or swipe screen, and puts the cursor
        // at the end so typing continues after the last digit.
        inputAmount.setText(AppContext.amountForShow);
        if (!TextUtils.isEmpty(AppContext.amountForShow))
            inputAmount.setSelection(AppContext.amountForShow.length());
    }

    @Override
    protected void onPause() {
        // Closes any open progress dialog before the activity pauses, so it does not stay attached
        // to a hidden screen.
        MeTools.closeDialog();

        super.onPause();

        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            AppContext.isMeEnableCheckDialog(false, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // -1 is Activity.RESULT_OK: a search screen that connected a reader continues exactly like
        // the already-linked case. Canceled results do nothing.
        if (resultCode == -1) {
            UIHelper.sendMsgToHandler(handler, REQ_SUCCESS);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rejects bad edits by putting back the previous valid text, instead of filtering each typed
     * character.
     */
    private class AmountTextWatcher implements TextWatcher {
        private EditText et;
        private Pattern pat;
        /**
         * One or more digits, optionally followed by a dot and zero to two digits. "12", "12.",
         * "12.3" and "12.34" match; ".5", "12.345" and "1.2.3" do not.
         */
        private static final String regEx="^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$";

        public AmountTextWatcher(EditText et) {
            this.pat = Pattern.compile(regEx);
            this.et = et;
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Empty text is left as is and does not update amount, so a later invalid edit
            // restores the text held before the field was cleared.
            if (!TextUtils.isEmpty(s)) {
                Matcher matcher = pat.matcher(s.toString());
                if (matcher.find()){
                    amount = s.toString();
                } else if("0.00".equals(s.toString())){
                    et.setText("0.0");
                    et.setSelection(3);
                } else{
                    // setText here calls onTextChanged again with the old text, which matches, so
                    // the reset stops after one round. Example: "12.34" plus a typed "5" gives
                    // "12.345", which fails and is put back to "12.34" with the cursor at index 5.
                    et.setText(amount);
                    et.setSelection(amount.length());
                }
            }
        }

        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending REQ_SUCCESS or REQ_FIALED messages, so a swipe screen is not started or a
        // toast shown after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        handler = null;

        super.onDestroy();
    }

    /**
     * 发起定位
     */
    private void beginLoc() {
        // 根据定位参数判断发起定位
        if (needLocate()) {
            locate();
        }
    }

    /**
     * The listener is registered before the options are set and the client is started, so the
     * first reported fix reaches it. Each call adds its own listener, which removes itself after
     * one result.
     */
    private void locate() {
        try {
            if (AppContext.locClient != null) {
                AppContext.locClient.registerLocationListener(new BDLocationListener() {
                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        // A zero latitude or longitude counts as no fix. The stored time and
                        // location data are cleared instead of saving a position.
                        if (location.getLatitude() != 0 && location.getLongitude() != 0) {
                            String lati = String.format(Locale.US, "%.5f", location.getLatitude());
                            String longi = String.format(Locale.US, "%.5f", location.getLongitude());

                            // Locale.US keeps "." as the decimal separator. Example: 31.2345678
                            // and 121.4 give "T31.23457|121.40000".
                            String latilong = "T" + lati + "|" + longi;

                            MeA.i("## latitude,lontitude: " + latilong);

                            AppContext.setLocateData(ConsumeScreenVip.this, latilong);

                            AppContext.setLastLocateTime(ConsumeScreenVip.this);
                        } else {
                            AppContext.clearLastLocateTime(ConsumeScreenVip.this);
                            AppContext.setLocateData(ConsumeScreenVip.this, "");
                        }

                        // The client is stopped after the first reported result, so each locate
                        // call yields at most one stored position. The listener lets go of the
                        // shared client too.
                        AppContext.locClient.unRegisterLocationListener(this);
                        if (AppContext.locClient != null && AppContext.locClient.isStarted()) {
                            MeA.i("## locClient.stop..");
                            AppContext.locClient.stop();
                        }
                    }
                });

                LocationClientOption option = new LocationClientOption();
                // Battery-saving mode, GCJ-02 coordinates, a scan span of 1 and no address lookup
                // are passed to the location SDK before it starts.
                option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
                option.setCoorType("gcj02");
                option.setScanSpan(1);
                option.setIsNeedAddress(false);
                AppContext.locClient.setLocOption(option);
                AppContext.locClient.start();
            }
        } catch (Exception e) {
            // Any location SDK exception is logged and swallowed, so the payment flow that has
            // already started is not affected.
            MeA.e("## locate SDK err", e);
        }
    }

    /**
     * Returns true when no locate time is stored or when 30 or more whole minutes have passed
     * since the time stored in "yyyy-MM-dd HH:mm:ss" form. A time that cannot be parsed returns
     * false, so no location is requested.
     */
    private boolean needLocate() {

        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        String lastTime = AppContext.getLastLocateTime();
        MeA.i("## loc lastTime:" + lastTime);
        if ("".equals(lastTime)) {
            MeA.i("## no send time saved! locating..");
            return true;
        } else {
            try {
                Date dLast = format.parse(lastTime);
                Date dNow = new Date();

                long diff = dNow.getTime() - dLast.getTime();
                // Integer division drops seconds: 29 minutes 59 seconds becomes 29 and is still
                // skipped, while exactly 30 minutes triggers a locate.
                diff = diff / (1000 * 60);

                if (diff < 30) {
                    MeA.i("## minutes < 30! ignore..");
                    return false;
                } else {
                    MeA.i("## minutes >= 30! locating..");
                    return true;
                }
            } catch (ParseException e) {
                MeA.e("calcute locate time err", e);
                return false;
            }
        }
    }
}
