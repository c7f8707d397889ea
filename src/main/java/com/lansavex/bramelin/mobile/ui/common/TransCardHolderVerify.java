/*
 * Collects extra cardholder details and returns them to the activity that started it, using status
 * codes in setResult. The DataContainer extra picks the page. When pageNo is 2, only the
 * check-code entry is shown. On any other page, CVV2, valid date, ID card and phone fields are
 * shown and filled in from the container map. Next runs checkData and then returnBack(256); resend
 * returns 1024 straight away; back, after confirmation, returns 1280.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.VerifyIdCard;
import com.lansavex.bramelin.mobile.utils.vo.DataContainer;

import java.util.HashMap;

/**
 * 刷卡验证持卡人更详细的信息
 */
public class TransCardHolderVerify extends Activity implements
        View.OnClickListener {

    private EditText cvv2ET;
    private EditText validDateET;
    private EditText IDCardET;
    private EditText phoneNoET;
    /**
     * Read from the launching intent's dataContainer extra, which must be present. Its pageNo
     * selects the page and its map supplies prefill values.
     */
    private DataContainer container;
    private EditText checkCodeET;
    private LinearLayout verifyCodeLayout;
    private TextView phoneTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_card_holder_verify_layout);
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.main_head_title))
                .setText(R.string.cv_title);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.next_btn_121).setOnClickListener(this);
        findViewById(R.id.re_check_code_btn_21).setOnClickListener(this);
        cvv2ET = (EditText) findViewById(R.id.cvv2_et_0);
        validDateET = (EditText) findViewById(R.id.card_valid_date_et_21);
        IDCardET = (EditText) findViewById(R.id.card_holder_id_et_01);
        phoneNoET = (EditText) findViewById(R.id.phone_no_et_03);
        checkCodeET = (EditText)findViewById(R.id.check_code_et_6);
        verifyCodeLayout = (LinearLayout)findViewById(R.id.verify_code_layout);
        phoneTip = (TextView)findViewById(R.id.phone_tip);

        // Everything page-specific starts hidden; the pageNo branch below shows only what that
        // page needs.
        cvv2ET.setVisibility(View.GONE);
        validDateET.setVisibility(View.GONE);
        IDCardET.setVisibility(View.GONE);
        phoneNoET.setVisibility(View.GONE);
        verifyCodeLayout.setVisibility(View.GONE);

        container = (DataContainer) getIntent().getSerializableExtra(
                "dataContainer");
        HashMap<String, String> map = container.getMap();
        if (container.pageNo == 2) {
            // On the check-code page the phone tip appears only when the map holds a non-empty
            // phoneNo, formatted into cv_phone_no_t2.
            String phoneNo = map.get("phoneNo");
            if (!TextUtils.isEmpty(phoneNo)) {
                phoneTip.setVisibility(View.VISIBLE);
                phoneTip.setText(getString(R.string.cv_phone_no_t2, phoneNo));
            } else {
                phoneTip.setVisibility(View.GONE);
            }
            verifyCodeLayout.setVisibility(View.VISIBLE);
            // The check code always starts empty, so a value from an earlier visit is not reused.
            checkCodeET.setText("");
        } else {
            cvv2ET.setVisibility(View.VISIBLE);
            validDateET.setVisibility(View.VISIBLE);
            IDCardET.setVisibility(View.VISIBLE);
            phoneNoET.setVisibility(View.VISIBLE);

            // Null or empty map values become an empty field, so a missing key never puts null
            // into setText.
            String cvv2Text = map.get("cvv2");
            if (!TextUtils.isEmpty(cvv2Text)) {
                cvv2ET.setText(cvv2Text);
            } else {
                cvv2ET.setText("");
            }
            String validDateText = map.get("validDate");
            if (!TextUtils.isEmpty(validDateText)) {
                validDateET.setText(validDateText);
            } else {
                validDateET.setText("");
            }
            String idCardText = map.get("IDCardNo");
            if (!TextUtils.isEmpty(idCardText)) {
                IDCardET.setText(idCardText);
            } else {
                IDCardET.setText("");
            }
            String phoneNoText = map.get("phoneNo");
            if (!TextUtils.isEmpty(phoneNoText)) {
                phoneNoET.setText(phoneNoText);
            } else {
                phoneNoET.setText("");
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.re_check_code_btn_21:
                reSendCheckCode();
                break;
            case R.id.next_btn_121:
                if (checkData()) {
                    // All five fields are read on either page; returnBack keeps only the ones that
                    // page uses.
                    String cvv2 = cvv2ET.getText().toString();
                    String validDate = validDateET.getText().toString();
                    String IDCard = IDCardET.getText().toString();
                    String phoneNo = phoneNoET.getText().toString();
                    String checkCode = checkCodeET.getText().toString();
                    returnBack(256, cvv2, validDate, IDCard, phoneNo, checkCode);
                }
                break;
            case R.id.main_head_back:
                cancelNotice();
                break;
            default:
                break;
        }
    }

    /**
     * Checks are not short-circuited. Every failed check shows its own toast and clears isOK, so
     * several toasts can queue from one tap. The check-code page checks only that the code is
     * non-empty.
     */
    private boolean checkData() {
        boolean isOK = true;
        if (container.pageNo == 2) {
            String checkCode = checkCodeET.getText().toString();
            if (TextUtils.isEmpty(checkCode)) {
                MeTools.showToast(this, getString(R.string.cv_input_t5,
                        getString(R.string.cv_check_code_t)));
                isOK = false;
            }
        } else {
            String cvv2 = cvv2ET.getText().toString();
            if (TextUtils.isEmpty(cvv2)) {
                MeTools.showToast(this, getString(R.string.cv_input_t5,
                        getString(R.string.cv_cvv2_t)));
                isOK = false;
            }
            String validDate = validDateET.getText().toString();
            if (TextUtils.isEmpty(validDate)) {
                MeTools.showToast(this, getString(R.string.cv_input_t5,
                        getString(R.string.cv_card_valid_t)));
                isOK = false;
            }
            String IDCardNo = IDCardET.getText().toString();
            if (TextUtils.isEmpty(IDCardNo)) {
                MeTools.showToast(this, getString(R.string.cv_input_t5,
                        getString(R.string.cv_id_card_t)));
                isOK = false;
            }
            // Runs even when the ID field is empty, so an empty value is checked both here and by
            // the empty test above.
            if (!VerifyIdCard.verify(IDCardNo)) {
                MeTools.showToast(this, getString(R.string.regist_id_card_rules));
                isOK = false;
            }
            String phoneNo = phoneNoET.getText().toString();
            if (TextUtils.isEmpty(phoneNo)) {
                MeTools.showToast(this, getString(R.string.cv_input_t5,
                        getString(R.string.cv_phone_no_t)));
                isOK = false;
            }
            // Runs even when the phone field is empty; the format check follows the empty test.
            if (!MeTools.isMobileNo(phoneNo)) {
                MeTools.showToast(this, getString(R.string.wrong_number));
                isOK = false;
            }
        }

        return isOK;
    }

    private void reSendCheckCode() {
        // Only the status is meaningful here. On page 2 the checkCode extra is set to null; on
        // other pages the four detail extras are set to null.
        returnBack(1024, null, null, null, null, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                // Back does not finish at once; the user must confirm in cancelNotice.
                cancelNotice();
            } else {
                flag = super.onKeyDown(keyCode, event);
            }
        }
        return flag;
    }

    private void cancelNotice() {
        // The negative button confirms cancelling and returns 1280. The positive button only
        // dismisses the dialog, so the user stays on this screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.cv_input_t2)
                .setNegativeButton(R.string.cv_input_t3,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                returnBack(1280, null, null, null, null, null);
                            }
                        })
                .setPositiveButton(R.string.cv_input_t4,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * @param status :256 正常返回，1024 重发验证码,1280取消交易
     */
    private void returnBack(int status, String cvv2, String validDate,
            String IDCardNo, String phoneNo, String checkCode) {
        // The launching intent itself is used as the result, so the caller gets back its original
        // extras, including dataContainer, plus the values added here.
        Intent intent = getIntent();
        if (container.pageNo == 2) {
            intent.putExtra("checkCode", checkCode);
        } else {
            intent.putExtra("cvv2", cvv2);
            intent.putExtra("validDate", validDate);
            intent.putExtra("IDCardNo", IDCardNo);
            intent.putExtra("phoneNo", phoneNo);
        }
        // finish() delivers the status and intent to the caller's onActivityResult; the status
        // values are the ones listed in the Javadoc above.
        setResult(status, intent);
        finish();
    }
}
