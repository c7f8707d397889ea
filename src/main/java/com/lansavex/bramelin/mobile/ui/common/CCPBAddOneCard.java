/*
 * Lets the user type or swipe a credit card number for repayment, asks a server whether the card's
 * bank is supported, and opens the amount screen when it is. The number moves through static
 * AppContext fields: the next button stores it in creditCardNoField48, a failed bank lookup clears
 * it, and onResume copies it back into the input field. Swiping depends on the current reader
 * type. N38 readers are driven directly through AppContext.deviceDao on a worker thread; the other
 * types open their own swipe activity, going through a Bluetooth search activity first when no
 * link is up. A progress dialog opened before a lookup or an N38 swipe is closed by the callbacks,
 * by posStandBy or by onPause.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseCardInfoBean;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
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
import com.lansavex.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.lansavex.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.lansavex.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
import com.lansavex.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;
import com.lansavex.bramelin.okhttp.JsonGenericsSerializator;
import com.lansavex.bramelin.okhttp.OkHttpUtils;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback;
import com.lansavex.bramelin.okhttp.responseBean.CardInfo;

import okhttp3.Call;

public class CCPBAddOneCard extends Activity {
    /**
     * Holds the typed card number; onResume replaces its text with AppContext.creditCardNoField48
     * each time the screen comes forward.
     */
    private EditText ccnoInputEt;
    private ImageButton ccreqswipBt;
    private Button nextBt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_ccpb_consume_layout1);
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.tool_xykhk_title);
        ccnoInputEt = (EditText) findViewById(R.id.ccno_input_et);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.main_head_back))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The device reset is handed to AppContext.mPool so it runs off the UI
                        // thread, and finish below runs at once without waiting for it;
                        // cancelOperate then also opens CCPBMain and calls finish again.
                        AppContext.mPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                cancelOperate();
                            }
                        });

                        finish();
                    }
                });
        ccreqswipBt = (ImageButton) findViewById(R.id.ccreqswip_bt);
        ccreqswipBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // N38 must be present and initialised before a swipe; the dialog shown here is
                // closed by posStandBy or by swipe states 0, -2 and -4.
                if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
                    if (AppContext.posExist) {
                        if (AppContext.isInitSuccess()) {
                            MeTools.showDialog(CCPBAddOneCard.this);
                            startSwip();
                        } else {
                            MeTools.toastDeviceNotInit(CCPBAddOneCard.this);
                        }
                    } else {
                        MeTools.showToast(CCPBAddOneCard.this, getString(R.string.connect_device_tips));
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                    if (MeTools.checkBtLink(MeDevizeType.M35)) {
                        startSwip();
                    } else {
                        // With no Bluetooth link, the search screen is opened for result with
                        // request code 200, and onActivityResult calls startSwip when it comes
                        // back with RESULT_OK; the branches below follow the same pattern for
                        // their own device types.
                        Intent i = new Intent(CCPBAddOneCard.this, BtSearchLandi.class);
                        i.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(i, 200);
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                    if (MeTools.checkBtLink(MeDevizeType.C821)) {
                        startSwip();
                    } else {
                        Intent i = new Intent(CCPBAddOneCard.this, BtSearchDralero.class);
                        i.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(i, 200);
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                    if (MeTools.checkBtLink(MeDevizeType.ME30)) {
                        startSwip();
                    } else {
                        Intent i = new Intent(CCPBAddOneCard.this, BtSearchNewLand.class);
                        i.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(i, 200);
                    }
                } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                    if (MeTools.checkBtLink(MeDevizeType.TY)) {
                        startSwip();
                    } else {
                        Intent i = new Intent(CCPBAddOneCard.this, BtSearchTy.class);
                        i.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(i, 200);
                    }
                }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                    if (MeTools.checkBtLink(MeDevizeType.Qpos)) {
                        startSwip();
                    } else {
                        Intent i = new Intent(CCPBAddOneCard.this, QPBtSearchQpos.class);
                        i.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(i, 200);
                    }
                }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                    if (MeTools.checkBtLink(MeDevizeType.IC)) {
                        startSwip();
                    } else {
                        Intent i = new Intent(CCPBAddOneCard.this, BtSearchIC.class);
                        i.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(i, 200);
                    }
                }else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                    if (MeTools.checkBtLink(MeDevizeType.DL)) {
                        startSwip();
                    } else {
                        Intent i = new Intent(CCPBAddOneCard.this, BtSearchDL.class);
                        i.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(i, 200);
                    }
                }
            }
        });

        nextBt = (Button) findViewById(R.id.next_bt);
        nextBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: an empty field shows the enter-card-number toast, a
                // number failing MeTools.checkCreditCard shows the error-code-14 toast, and only a
                // number passing both reaches the server lookup.
                String creditCardNo = ccnoInputEt.getText().toString();
                if (!TextUtils.isEmpty(creditCardNo)) {
                    if (MeTools.checkCreditCard(creditCardNo)) {
                        // The raw number goes to creditCardNoField48 for the request, and the
                        // masked form from hideCardNo goes to creditCardNoForShow for display on
                        // later screens.
                        AppContext.creditCardNoField48 = creditCardNo;
                        AppContext.creditCardNoForShow = MeTools.hideCardNo(creditCardNo);
                        sendSupportCard(AppContext.creditCardNoField48);
                    } else {
                        MeTools.showToast(CCPBAddOneCard.this,
                                getString(R.string.ccpb_error_code_14));
                    }
                } else {
                    MeTools.showToast(CCPBAddOneCard.this,
                            getString(R.string.req_inputf_cardno));
                }
            }
        });

        // These run on every create, so a number or bank name left from an earlier visit is
        // neither shown by onResume nor sent. needUpdatePayBackBindCardList is also set true each
        // time this screen is created.
        AppContext.creditCardNoField48 = "";
        AppContext.bankName = "";
        AppContext.needUpdatePayBackBindCardList = true;
    }

    /**
     * Shows the progress dialog only when the network is available; otherwise it toasts and sends
     * nothing. The completeInfoOfBank callbacks close the dialog again.
     */
    protected void sendSupportCard(String creditNo) {
        if (MeTools.isNetAvail(CCPBAddOneCard.this)) {
            MeTools.showDialog(CCPBAddOneCard.this);
            // The card number goes in the first parameter slot and "0" in the second, which
            // matters because of how completeInfoOfBank maps its parameters to request fields.
            completeInfoOfBank(creditNo, "0");
        } else {
            MeTools.showToast(CCPBAddOneCard.this,
                    getString(R.string.network_not_connected));
        }
    }


    /**
     * Posts the two values to the bank card info endpoint and acts on the reply. A supported card
     * stores the bank name and opens CCPBInputAmount. Every failed reply clears
     * creditCardNoField48 and bankName, so the field is empty when the screen resumes.
     */
    public void completeInfoOfBank(String businessType, String bankCardNo) {
        // If either value is empty the request is not sent. The dialog is closed and a fixed
        // failure toast is shown, but the stored card number is not cleared here.
        if (TextUtils.isEmpty(businessType) || TextUtils.isEmpty(bankCardNo)) {
            MeTools.closeDialog();
            MeTools.showToast(CCPBAddOneCard.this, "获取数据失败");
        } else {
            String url = "https://api.example" + "/mes/bankcard/bankCardInfo";
            // The values are crossed: the request field businessType takes the bankCardNo argument
            // and bankCardNo takes businessType. With the call from sendSupportCard, the server
            // therefore gets businessType "0" and bankCardNo set to the card number.
            OkHttpUtils.post().url(url)
                    .addParams("businessType", bankCardNo)
                    .addParams("bankCardNo", businessType)
                    .build()
                    .execute(new GenericsCallback<CardInfo>(new JsonGenericsSerializator()) {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            MeTools.closeDialog();
                            if (e instanceof TimeOutException) {
                                AppContext.creditCardNoField48 = "";
                                AppContext.bankName = "";
                                MeTools.toastNetTimeOut(CCPBAddOneCard.this);
                            } else {
                                AppContext.creditCardNoField48 = "";
                                AppContext.bankName = "";
                                MeTools.showToast(
                                        CCPBAddOneCard.this,
                                        getString(R.string.get_card_error) + "E1");
                            }
                        }

                        @Override
                        public void onResponse(CardInfo response, int id) {
                            MeTools.closeDialog();
                            if (TextUtils.isEmpty(response.errCode)
                                    && TextUtils.isEmpty(response.errMsg)) {
                                if (!TextUtils.isEmpty(response.success)
                                        && response.success.equals("true")) {
                                    ResponseCardInfoBean responseCardInfoBean = new ResponseCardInfoBean();
                                    // busData is "result|bankNo|bankName"
                                    String[] result = response.busData.split("\\|");
                                    responseCardInfoBean.result = result[0];
                                    responseCardInfoBean.bankNo = result.length > 1 ? result[1] : "";
                                    responseCardInfoBean.bankName = result.length > 2 ? result[2] : "";
                                    // "Y" and "YB" both lead to the amount screen and differ only
                                    // in isBigBankCCPB (false or true). "D" asks the user to swipe
                                    // the card. Any other result, including an empty one, is
                                    // reported as a bank that is not supported.
                                    if ("Y".equals(responseCardInfoBean.result)) {
                                        AppContext.isBigBankCCPB = false;
                                        AppContext.bankName = responseCardInfoBean.bankName;
                                        startActivity(new Intent(CCPBAddOneCard.this,
                                                CCPBInputAmount.class));
                                    } else if ("YB".equals(responseCardInfoBean.result)) {
                                        AppContext.isBigBankCCPB = true;
                                        AppContext.bankName = responseCardInfoBean.bankName;
                                        startActivity(new Intent(CCPBAddOneCard.this,
                                                CCPBInputAmount.class));
                                    } else if ("D".equals(responseCardInfoBean.result)) {
                                        AppContext.creditCardNoField48 = "";
                                        AppContext.bankName = "";
                                        MeTools.showToast(CCPBAddOneCard.this,
                                                getString(R.string.please_swip_creditcard));
                                    } else {
                                        AppContext.creditCardNoField48 = "";
                                        AppContext.bankName = "";
                                        MeTools.showToast(
                                                CCPBAddOneCard.this,
                                                getString(R.string.not_support_bank));
                                    }
                                } else {
                                    // When success is not "true", the server's reason is toasted,
                                    // and an empty string is toasted when the reason is missing.
                                    AppContext.creditCardNoField48 = "";
                                    AppContext.bankName = "";
                                    String reason = "";
                                    if (!TextUtils.isEmpty(response.reason)) {
                                        reason = response.reason;
                                    }
                                    MeTools.showToast(CCPBAddOneCard.this,
                                            reason);
                                }
                            } else {
                                // A fixed fallback text is used when errCode is set but errMsg is
                                // empty. This branch uses a long Toast directly instead of
                                // MeTools.showToast.
                                AppContext.creditCardNoField48 = "";
                                AppContext.bankName = "";
                                String s = "系统异常!";
                                if (!TextUtils.isEmpty(response.errMsg)) {
                                    s = response.errMsg;
                                }
                                Toast.makeText(CCPBAddOneCard.this, s, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }

    }

    @Override
    protected void onResume() {
        // This restores whatever creditCardNoField48 holds when the screen returns. After onCreate
        // that is the empty string, and after a failed lookup it has been cleared again.
        ccnoInputEt.setText(AppContext.creditCardNoField48);
        super.onResume();
    }

    /**
     * Closes the dialog, resets the current reader type through MeTools, then leaves for CCPBMain.
     * When started from the header back button this runs on a pool thread.
     */
    protected void cancelOperate() {
        MeTools.closeDialog();
        MeTools.resetDevice(AppContext.getMeCurrDevizeType());
        Intent i = new Intent(CCPBAddOneCard.this, CCPBMain.class);
        startActivity(i);
        finish();
    }

    /**
     * N38 readers are handled here through reqSwip. Every other type opens its own swipe-and-PIN
     * activity, passing businessType 51, the "flag" extra and the flags value 12345.
     */
    private void startSwip() {
        if (AppContext.getMeCurrDevizeType() == MeDevizeType.N38) {
            reqSwip();
        } else {
            Intent intent = null;
            if (AppContext.getMeCurrDevizeType() == MeDevizeType.M35 || AppContext.getMeCurrDevizeType() == MeDevizeType.LD18) {
                intent = new Intent(CCPBAddOneCard.this,
                        LDSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.C821) {
                intent = new Intent(CCPBAddOneCard.this,
                        STSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.ME30) {
                intent = new Intent(CCPBAddOneCard.this,
                        NLSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.TY) {
                intent = new Intent(CCPBAddOneCard.this,
                        TYSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.Qpos) {
                intent = new Intent(CCPBAddOneCard.this,
                        QPSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.IC) {
                intent = new Intent(CCPBAddOneCard.this,
                        ICSwipAndPIN.class);
            } else if (AppContext.getMeCurrDevizeType() == MeDevizeType.DL) {
                intent = new Intent(CCPBAddOneCard.this,
                        DLSwipAndPIN.class);
            }
            // Every non-N38 swipe activity gets the same businessType and flag extras, and the 12345 flags.
            intent.putExtra("businessType", 51);
            intent.putExtra("flag", "12345");
            intent.setFlags(12345);
            startActivity(intent);
        }
    }

    protected void reqSwip() {
        // configDevice and the device calls after it run on a new thread for each tap, so their
        // blocking work stays off the UI thread.
        Thread reqSwipThread = new Thread() {
            @Override
            public void run() {
                configDevice("123456", "123");
            }
        };
        reqSwipThread.start();
    }

    /**
     * The first time, it writes the reader configuration and requests the swipe only from the
     * writeConfigs callback. Once AppContext reports the device configured, it goes straight to
     * communicateWithPOS. A timeout reported to either listener ends in posStandBy.
     */
    protected void configDevice(final String orderId, final String orderInfo) {
        if (!AppContext.isDeviceIsConfiged()) {
            AppContext.deviceDao.setOperationTimeoutListener(
                    240,
                    new EventListener.OperationTimeOutListener() {
                        @Override
                        public void setOperationTimeout(boolean arg0) {

                        }

                        @Override
                        public void isTimeout(boolean flag) {
                            if (flag) {
                                posStandBy();
                            }
                        }
                    });
            // The swipe request waits for this callback, so if the write never completes and no
            // timeout is reported, no swipe is requested.
            AppContext.deviceDao.writeConfigs(0, new short[]{
                    1,
            }, new EventListener.PosWriteConfigs() {

                @Override
                public void writeConfigs(int arg0) {
                    // Stored before the swipe request, so later taps skip the configuration write.
                    AppContext.setDeviceIsConfiged(CCPBAddOneCard.this, true);
                    communicateWithPOS(orderId, orderInfo);
                }

                @Override
                public void isTimeout(boolean flag) {
                    if (flag) {
                        posStandBy();
                    }
                }
            });
        } else {
            communicateWithPOS(orderId, orderInfo);
        }
    }

    /**
     * Closes the progress dialog and tells the user the reader went to standby. Both timeout
     * listeners and the swipe listener call it when they report true.
     */
    protected void posStandBy() {
        MeTools.closeDialog();
        MeTools.showToast(CCPBAddOneCard.this,
                getString(R.string.pos_standby));
    }

    /**
     * Registers a swipe listener with deviceDao. Only states 0, -2 and -4 change the screen. Any
     * other state leaves the progress dialog open until a timeout or onPause closes it.
     */
    private void communicateWithPOS(final String orderId, final String orderInfo) {
        AppContext.deviceDao.reqSwipeCardListener(orderId, "", orderInfo,
                2, 3, new EventListener.SwiperCardListener() {

                    @Override
                    public void swipeCard(int state) {
                        // State 0 opens the N38 swipe-and-PIN screen, state -2 toasts that the
                        // device is not active, and state -4 toasts a key error.
                        switch (state) {
                            case 0: {
                                MeTools.closeDialog();
                                Intent intent = null;
                                intent = new Intent(CCPBAddOneCard.this,
                                        N38SwipAndPIN.class);
                                // Like the other swipe screens, this sets businessType 51 and
                                // flags 12345, but it adds no "flag" extra.
                                intent.putExtra("businessType", 51);
                                intent.setFlags(12345);
                                startActivity(intent);
                            }
                            break;
                            case -2:
                                MeTools.closeDialog();
                                MeTools.showToast(CCPBAddOneCard.this,
                                        getString(R.string.device_not_active));
                                break;
                            case -4:
                                MeTools.closeDialog();
                                MeTools.showToast(CCPBAddOneCard.this,
                                        getString(R.string.keys_error));
                                break;
                            default:
                                break;
                        }

                    }

                    @Override
                    public void isTimeout(boolean flag) {
                        if (flag) {
                            posStandBy();
                        }
                    }
                });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and return true, so they do nothing on this screen.
        if (KeyEvent.KEYCODE_VOLUME_UP == keyCode
                || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
            return true;
        } else {
            // 4 is KeyEvent.KEYCODE_BACK. Back opens CCPBMain and finishes without the device
            // reset done by the header back button, then still passes the event to super.
            if (4 == keyCode) {
                Intent i = new Intent(CCPBAddOneCard.this, CCPBMain.class);
                startActivity(i);
                finish();
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        // Closes any open progress dialog when another activity comes forward, such as a swipe
        // screen or the amount screen.
        MeTools.closeDialog();

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from a Bluetooth search started with request code 200 leads to
        // startSwip. A cancelled search leaves the screen as it was.
        if(resultCode == RESULT_OK && requestCode == 200){
            startSwip();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
