/*
 * Lets the user type or read a credit card number, then asks a server whether the card's bank is
 * supported before moving on to CCPBInputAmount. A typed number goes from nextBt through
 * sendSupportCard to completeInfoOfBank. The callback there parses the reply and writes the card
 * number, bank name and big-bank flag into static AppContext fields that other screens share. The
 * read-card button branches on AppContext.getCurrDevizeType(): N38 is driven through deviceDao on
 * a worker thread. The Bluetooth types first make sure a link exists, opening a search screen for
 * result code 200 if not, and then launch that type's swipe-and-PIN activity. Every failed or
 * rejected server lookup blanks creditCardNoField48 and bankName.
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.response.ResponseCardInfoBean;
import com.bramelin.mobile.client.core1.TimeOutException;
import com.bramelin.mobile.qpos.QPBtSearchQpos;
import com.bramelin.mobile.qpos.QPSwipAndPIN;
import com.bramelin.mobile.ui.dralero.BtSearchDralero;
import com.bramelin.mobile.ui.dralero.STSwipAndPIN;
import com.bramelin.mobile.ui.dl.BtSearchDL;
import com.bramelin.mobile.ui.dl.DLSwipAndPIN;
import com.bramelin.mobile.ui.ic.BtSearchIC;
import com.bramelin.mobile.ui.ic.ICSwipAndPIN;
import com.bramelin.mobile.ui.landi.BtSearchLandi;
import com.bramelin.mobile.ui.landi.LDSwipAndPIN;
import com.bramelin.mobile.ui.mf.MFSwipAndPIN;
import com.bramelin.mobile.ui.n38.N38SwipAndPIN;
import com.bramelin.mobile.ui.newland.BtSearchNewLand;
import com.bramelin.mobile.ui.newland.NLSwipAndPIN;
import com.bramelin.mobile.ui.ty.BtSearchTy;
import com.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.DevizeType;
import com.bramelin.okhttp.JsonGenericsSerializator;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.GenericsCallback;
import com.bramelin.okhttp.responseBean.CardInfo;

import okhttp3.Call;

/**
 * @ClassName: CCPBAddOneCard
 * @Description: 添加新卡
 */
public class CCPBAddOneCard extends Activity {
    /**
     * Button that starts reading a card from the connected device; its click handler picks the
     * path by device type.
     */
    private ImageButton ccreqswipBt;
    private Button nextBt;
    /**
     * Card number box; onResume refills it from AppContext.creditCardNoField48, so it mirrors that
     * shared field each time the screen returns to the front.
     */
    private EditText ccnoInputEt;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ccpb_consume_layout1);
        ((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_xykhk_title);
        ccnoInputEt = (EditText) findViewById(R.id.ccno_input_et);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancelOperate runs on the AppContext.mPool executor, and finish() is called
                // right away without waiting for it; cancelOperate also opens CCPBMain and
                // finishes this activity.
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

                // N38 is driven directly over deviceDao, so it needs both AppContext.posExist and
                // a successful init before the progress dialog is shown and the read starts; if
                // either is missing, the user only gets a toast.
                if (AppContext.getCurrDevizeType() == DevizeType.N38) {
                    if (AppContext.posExist) {
                        if (AppContext.isInitSuccess()) {
                            Tools.showDialog(CCPBAddOneCard.this);
                            startSwip();
                        } else {
                            Tools.toastDeviceNotInit(CCPBAddOneCard.this);
                        }
                    } else {
                        Tools.showToast(CCPBAddOneCard.this, getString(R.string.connect_device_tips));
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                    if (Tools.checkBtLink(DevizeType.M35)) {
                        startSwip();
                    } else {
                        // With no Bluetooth link, the search screen is opened for result with code
                        // 200; onActivityResult calls startSwip again only when it comes back with
                        // RESULT_OK and that code, so a cancelled search leaves this screen idle.
                        Intent intent = new Intent(CCPBAddOneCard.this,
                                BtSearchLandi.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                    if (Tools.checkBtLink(DevizeType.C821)) {
                        startSwip();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this,
                                BtSearchDralero.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                    if (Tools.checkBtLink(DevizeType.ME30)) {
                        startSwip();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this,
                                BtSearchNewLand.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                } else if(AppContext.getCurrDevizeType()==DevizeType.TY){
                    if (Tools.checkBtLink(DevizeType.TY)) {
                        startSwip();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this,
                                BtSearchTy.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                } else if(AppContext.getCurrDevizeType()==DevizeType.Qpos){
                    if (Tools.checkBtLink(DevizeType.Qpos)) {
                        startSwip();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this,
                                QPBtSearchQpos.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }else if(AppContext.getCurrDevizeType()==DevizeType.IC){
                    if (Tools.checkBtLink(DevizeType.IC)) {
                        startSwip();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this,
                                BtSearchIC.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }else if(AppContext.getCurrDevizeType()==DevizeType.DL){
                    if (Tools.checkBtLink(DevizeType.DL)) {
                        startSwip();
                    } else {
                        Intent intent = new Intent(CCPBAddOneCard.this,
                                BtSearchDL.class);
                        intent.putExtra("REQUEST_CODE", 200);
                        startActivityForResult(intent, 200);
                    }
                }
            }
        });

        nextBt = (Button) findViewById(R.id.next_bt);
        nextBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String creditCardNo = ccnoInputEt.getText().toString();
                // An empty box and a number that fails Tools.checkCreditCard each stop here with a
                // toast, so sendSupportCard only receives a non-empty number that has passed that
                // check.
                if (!TextUtils.isEmpty(creditCardNo)) {
                    if (Tools.checkCreditCard(creditCardNo)) {
                        // The full number goes into the shared creditCardNoField48 for later
                        // screens, while creditCardNoForShow holds the Tools.hideCardNo form used
                        // for display.
                        AppContext.creditCardNoField48 = creditCardNo;
                        AppContext.creditCardNoForShow = Tools.hideCardNo(creditCardNo);
                        sendSupportCard(AppContext.creditCardNoField48);
                    } else {
                        Tools.showToast(CCPBAddOneCard.this, getString(R.string.ccpb_error_code_14));
                    }
                } else {
                    Tools.showToast(CCPBAddOneCard.this, getString(R.string.req_inputf_cardno));
                }
            }
        });
        // These resets run at the end of onCreate, before the first onResume, so a new screen
        // opens with an empty box and no bank name left from an earlier card;
        // needUpdatePayBackBindCardList is raised each time this screen is created.
        AppContext.creditCardNoField48 = "";
        AppContext.bankName = "";
        AppContext.needUpdatePayBackBindCardList = true;
    }

    /**
     * The progress dialog is shown only when the network check passes; it is later closed by
     * whichever completeInfoOfBank callback fires, or by that method's empty-input branch.
     */
    protected void sendSupportCard(final String creditNo) {
        if (Tools.isNetAvail(CCPBAddOneCard.this)) {
            Tools.showDialog(CCPBAddOneCard.this);
            // The card number goes in the first slot and "0" in the second, so the request carries
            // bankCardNo set to the card number and businessType set to "0".
            completeInfoOfBank(creditNo, "0");
        } else {
            Tools.showToast(CCPBAddOneCard.this, getString(R.string.network_not_connected));
        }

    }


    /**
     * Posts the lookup asynchronously and returns at once; all result handling, screen changes and
     * AppContext updates happen in the callback.
     */
    public void completeInfoOfBank(String businessType, String bankCardNo) {
        // Because sendSupportCard passes "0" as the second argument, only an empty card number
        // reaches the else branch, which closes the dialog and shows a load-failure toast.
        if (!TextUtils.isEmpty(businessType) && !TextUtils.isEmpty(bankCardNo)) {
            String url = "https://v.payservice.example/customerapp/bankcard/bankCardInfo";
            // The parameters are passed crosswise: the card number arrives as businessType
            OkHttpUtils.post()
                    .url(url)
                    .addParams("businessType", bankCardNo)
                    .addParams("bankCardNo", businessType)
                    .build()
                    .execute(new GenericsCallback<CardInfo>(new JsonGenericsSerializator()) {

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Transport failures and timeouts both clear the stored card number
                            // and bank name; only the toast differs, and non-timeout errors are
                            // tagged "E1".
                            Tools.closeDialog();
                            if (e instanceof TimeOutException) {
                                AppContext.creditCardNoField48 = "";
                                AppContext.bankName = "";
                                Tools.toastNetTimeOut(CCPBAddOneCard.this);
                            } else {
                                AppContext.creditCardNoField48 = "";
                                AppContext.bankName = "";
                                Tools.showToast(CCPBAddOneCard.this, getString(R.string.get_card_error) + "E1");
                            }
                        }

                        @Override
                        public void onResponse(CardInfo response, int id) {
                            Tools.closeDialog();
                            // A reply counts as a business answer only when errCode and errMsg are
                            // both empty; otherwise the final else shows errMsg as a long toast,
                            // or a fixed system-error text when errMsg is empty.
                            if (TextUtils.isEmpty(response.errCode) && TextUtils.isEmpty(response.errMsg)) {
                                // success must be exactly the string "true"; a missing value or
                                // any other text takes the rejection branch below.
                                if (!TextUtils.isEmpty(response.success)
                                        && response.success.equals("true")) {
                                    ResponseCardInfoBean responseCardInfoBean = new ResponseCardInfoBean();
                                    // busData format: result|bankNo|bankName
                                    String[] result = response.busData.split("\\|");
                                    responseCardInfoBean.result = result[0];
                                    responseCardInfoBean.bankNo = result.length > 1 ? result[1] : "";
                                    responseCardInfoBean.bankName = result.length > 2 ? result[2] : "";
                                    // "Y" and "YB" both accept the card and open CCPBInputAmount,
                                    // differing only in AppContext.isBigBankCCPB; "D" asks the
                                    // user to swipe a credit card instead, and any other result is
                                    // treated as an unsupported bank.
                                    if ("Y".equals(responseCardInfoBean.result)) {
                                        AppContext.isBigBankCCPB = false;
                                        AppContext.bankName = responseCardInfoBean.bankName;
                                        startActivity(new Intent(CCPBAddOneCard.this, CCPBInputAmount.class));
                                    } else if ("YB".equals(responseCardInfoBean.result)) {
                                        AppContext.isBigBankCCPB = true;
                                        AppContext.bankName = responseCardInfoBean.bankName;
                                        startActivity(new Intent(CCPBAddOneCard.this, CCPBInputAmount.class));
                                    } else if ("D".equals(responseCardInfoBean.result)) {
                                        AppContext.creditCardNoField48 = "";
                                        AppContext.bankName = "";
                                        Tools.showToast(CCPBAddOneCard.this, getString(R.string.please_swip_creditcard));
                                    } else {
                                        AppContext.creditCardNoField48 = "";
                                        AppContext.bankName = "";
                                        Tools.showToast(CCPBAddOneCard.this, getString(R.string.not_support_bank));
                                    }
                                } else {
                                    // In this rejection branch the toast text is response.reason,
                                    // or an empty string when reason is empty.
                                    AppContext.creditCardNoField48 = "";
                                    AppContext.bankName = "";
                                    String errMsg = "";
                                    if (!TextUtils.isEmpty(response.reason)) errMsg += response.reason;

                                    Tools.showToast(CCPBAddOneCard.this, errMsg);
                                }
                            } else {
                                AppContext.creditCardNoField48 = "";
                                AppContext.bankName = "";
                                String errMsg = "系统异常!";
                                if (!TextUtils.isEmpty(response.errMsg)) errMsg = response.errMsg;
                                Toast.makeText(CCPBAddOneCard.this, errMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            Tools.closeDialog();
            Tools.showToast(this, "获取数据失败");
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so any value another screen stored in creditCardNoField48
        // while this one was in the background shows up in the box on return.
        ccnoInputEt.setText(AppContext.creditCardNoField48);
        super.onResume();
    }

    /**
     * Closes the dialog, resets the current device type, then returns to CCPBMain and ends this
     * activity.
     */
    protected void cancelOperate() {
        Tools.closeDialog();
        Tools.resetDevice(AppContext.getCurrDevizeType());
        Intent intent = new Intent(CCPBAddOneCard.this, CCPBMain.class);
        startActivity(intent);
        finish();
    }

    /**
     * N38 is read in-process by reqSwip; each other listed type, MF included, maps to its own
     * swipe-and-PIN activity, which is launched with the extras below.
     */
    private void startSwip() {
        if (AppContext.getCurrDevizeType() == DevizeType.N38) {
            reqSwip();
        } else {
            Intent intent = null;
            if (AppContext.getCurrDevizeType() == DevizeType.M35 || AppContext.getCurrDevizeType() == DevizeType.LD18) {
                intent = new Intent(CCPBAddOneCard.this, LDSwipAndPIN.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.C821) {
                intent = new Intent(CCPBAddOneCard.this, STSwipAndPIN.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.ME30) {
                intent = new Intent(CCPBAddOneCard.this, NLSwipAndPIN.class);
            } else if (AppContext.getCurrDevizeType() == DevizeType.TY){
                intent= new Intent(CCPBAddOneCard.this,TYSwipAndPIN.class);
            }else if(AppContext.getCurrDevizeType()==DevizeType.Qpos){
                intent = new Intent(CCPBAddOneCard.this, QPSwipAndPIN.class);
            }else if(AppContext.getCurrDevizeType()==DevizeType.IC){
                intent = new Intent(CCPBAddOneCard.this, ICSwipAndPIN.class);
            }else if(AppContext.getCurrDevizeType()==DevizeType.DL){
                intent = new Intent(CCPBAddOneCard.this, DLSwipAndPIN.class);
            } else if(AppContext.getCurrDevizeType()==DevizeType.MF){
                intent = new Intent(CCPBAddOneCard.this, MFSwipAndPIN.class);
            }
            // All these swipe activities receive the same businessType and flag extras, and the 12345 flags.
            intent.putExtra("businessType", 51);
            intent.putExtra("flag", "12345");
            intent.setFlags(12345);
            startActivity(intent);
        }
    }

    /**
     * Starts a plain thread so the device calls in configDevice stay off the UI thread; the two
     * strings pass unchanged through to reqSwipeCardListener as order id and order info.
     */
    protected void reqSwip() {
        new Thread() {
            @Override
            public void run() {
                configDevice("123456", "123");
            }
        }.start();

    }


    /**
     * Configuration is written only while AppContext.isDeviceIsConfiged is false. The first call
     * registers a timeout listener with 240, writes configs, marks the device configured and
     * starts the card read from inside the writeConfigs callback. Later calls go straight to
     * communicateWithPOS.
     */
    protected void configDevice(final String orderId, final String orderInfo) {
        if (!AppContext.isDeviceIsConfiged()) {
            AppContext.deviceDao.setOperationTimeoutListener(240, new EventListener.OperationTimeOutListener() {

                @Override
                public void setOperationTimeout(boolean boo) {

                }

                @Override
                public void isTimeout(boolean timedOut) {
                    if (timedOut) {
                        posStandBy();
                    }
                }

            });
            AppContext.deviceDao.writeConfigs(0, new short[]{1},
                    new EventListener.PosWriteConfigs() {

                        @Override
                        public void writeConfigs(int result) {
                            // The flag is set whatever result writeConfigs reports, so the next
                            // read skips configuration.
                            AppContext.setDeviceIsConfiged(CCPBAddOneCard.this, true);
                            communicateWithPOS(orderId, orderInfo);
                        }

                        @Override
                        public void isTimeout(boolean timedOut) {
                            if (timedOut) {
                                posStandBy();
                            }
                        }

                    });
        } else {
            communicateWithPOS(orderId, orderInfo);
        }
    }

    /**
     * Shared timeout handler for config writes and card reads; it only closes the dialog and shows
     * the standby toast.
     */
    protected void posStandBy() {
        Tools.closeDialog();
        Tools.showToast(CCPBAddOneCard.this, getString(R.string.pos_standby));
    }

    private void communicateWithPOS(String orderId, String orderInfo) {
        // Asks deviceDao to wait for a card, passing 2 and 3 as given; the state delivered to
        // swipeCard decides the next step.
        AppContext.deviceDao.reqSwipeCardListener(orderId, "", orderInfo,
                2, 3, new EventListener.SwiperCardListener() {

                    @Override
                    public void swipeCard(int state) {
                        // State 0 opens N38SwipAndPIN with businessType 51; -2 and -4 close the
                        // dialog with a specific toast; any other state gets no action here.
                        switch (state) {
                            // swipe succeeded
                            case 0:
                                Tools.closeDialog();
                                Intent intent = new Intent(
                                        CCPBAddOneCard.this,
                                        N38SwipAndPIN.class);
                                intent.putExtra("businessType", 51);
                                intent.setFlags(12345);
                                startActivity(intent);
                                break;
                            // device not activated
                            case -2:
                                Tools.closeDialog();
                                Tools.showToast(CCPBAddOneCard.this, getString(R.string.device_not_active));
                                break;
                            // key error
                            case -4:
                                Tools.closeDialog();
                                Tools.showToast(CCPBAddOneCard.this, getString(R.string.keys_error));
                                break;
                        }

                    }

                    @Override
                    public void isTimeout(boolean timedOut) {
                        if (timedOut) {
                            posStandBy();
                        }
                    }

                });

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys leave flag true, so they are consumed without changing the volume.
        boolean flag = true;
        if(keyCode ==KeyEvent.KEYCODE_VOLUME_UP || keyCode ==KeyEvent.KEYCODE_VOLUME_DOWN){
            // volume keys are consumed here
        }else {
            // Back opens CCPBMain and finishes this activity, and the key is still passed to the
            // superclass afterwards.
            if (KeyEvent.KEYCODE_BACK == keyCode){
                Intent intent = new Intent(CCPBAddOneCard.this, CCPBMain.class);
                startActivity(intent);
                finish();
            }
            flag =  super.onKeyDown(keyCode, event);
        }
        return  flag;
    }

    @Override
    protected void onPause() {
        // Closes any progress dialog when the screen loses focus, for example when a swipe or
        // search activity starts on top.
        Tools.closeDialog();
        super.onPause();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from one of the Bluetooth search screens, request code 200,
        // repeats startSwip.
        if(resultCode == RESULT_OK){
            if(requestCode==200){
                startSwip();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
