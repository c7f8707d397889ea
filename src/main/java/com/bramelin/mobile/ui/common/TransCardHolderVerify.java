/*
 * Collects extra cardholder verification data for a transaction and returns it to the calling
 * activity through setResult. The DataContainer in the "dataContainer" extra sets the mode. With
 * pageNo 2 the screen shows only the check-code input and an optional phone hint; with any other
 * value it shows the CVV2, expiry, ID number and phone fields, prefilled from the container's map.
 * Next runs checkData and returns 256 with the entered values, resend returns 1024, and a
 * confirmed cancel returns 1280. returnBack writes only the extras for the current mode and
 * finishes.
 */
package com.bramelin.mobile.ui.common;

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
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.VerifyIdCard;
import com.bramelin.mobile.utils.vo.DataContainer;

import java.util.HashMap;

public class TransCardHolderVerify extends Activity implements View.OnClickListener {

	private EditText cvv2ET, validDateET, IDCardET, phoneNoET, checkCodeET;
	private TextView phoneTip;
	private LinearLayout verifyCodeLayout;
	private DataContainer container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_holder_verify_layout);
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
		checkCodeET = (EditText) findViewById(R.id.check_code_et_6);
		verifyCodeLayout = (LinearLayout) findViewById(R.id.verify_code_layout);
		phoneTip = (TextView) findViewById(R.id.phone_tip);
		// Every input starts hidden; the branch below shows only the set that the current mode
		// needs.
		cvv2ET.setVisibility(View.GONE);
		validDateET.setVisibility(View.GONE);
		IDCardET.setVisibility(View.GONE);
		phoneNoET.setVisibility(View.GONE);
		verifyCodeLayout.setVisibility(View.GONE);
		// getMap is called on this value right away, so the caller must supply the extra.
		container = (DataContainer) getIntent().getSerializableExtra(
				"dataContainer");

		HashMap<String, String> map = container.getMap();
		String msg;
		if (container.pageNo == 2) {
			String phoneNo = map.get("phoneNo");
			// The hint appears only when the map holds a non-empty phoneNo, which is formatted
			// into cv_phone_no_t2.
			if (!TextUtils.isEmpty(phoneNo)) {
				phoneTip.setVisibility(View.VISIBLE);
				msg = getString(R.string.cv_phone_no_t2, phoneNo);
				phoneTip.setText(msg);
			} else {
				phoneTip.setVisibility(View.GONE);
			}
			verifyCodeLayout.setVisibility(View.VISIBLE);
			// Cleared each time, so the field never shows an earlier code.
			checkCodeET.setText("");
		} else {
			cvv2ET.setVisibility(View.VISIBLE);
			validDateET.setVisibility(View.VISIBLE);
			IDCardET.setVisibility(View.VISIBLE);
			phoneNoET.setVisibility(View.VISIBLE);
			// Each field is filled from its map key (cvv2, validDate, IDCardNo, phoneNo); a null
			// or empty value gives an empty field.
			String save = map.get("cvv2");
			if (!TextUtils.isEmpty(save))
				cvv2ET.setText(save);
			else
				cvv2ET.setText("");
			save = map.get("validDate");
			if (!TextUtils.isEmpty(save))
				validDateET.setText(save);
			else
				validDateET.setText("");
			save = map.get("IDCardNo");
			if (!TextUtils.isEmpty(save))
				IDCardET.setText(save);
			else
				IDCardET.setText("");
			save = map.get("phoneNo");
			if (!TextUtils.isEmpty(save))
				phoneNoET.setText(save);
			else
				phoneNoET.setText("");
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
				// All five fields are read whatever the mode; returnBack keeps only the ones that
				// belong to the current page.
				String cvv2 = cvv2ET.getText().toString(), validDate = validDateET
						.getText().toString(), IDCardNo = IDCardET.getText()
						.toString(), phoneNo = phoneNoET.getText().toString(), checkCode = checkCodeET
						.getText().toString();
				returnBack(256, cvv2, validDate, IDCardNo,
						phoneNo, checkCode);
			}
			break;
		case R.id.main_head_back:
			cancelNotice();
			break;
		}

	}

	/**
	 * Runs every check for the mode without stopping at the first failure, so one tap can show
	 * several toasts. It returns false if any check fails. The ID number and the phone number each
	 * get an emptiness check and a format check, from VerifyIdCard.verify and Tools.isMobileNo.
	 */
	private boolean checkData() {
		boolean isOK = true;
		String tip;
		if (container.pageNo == 2) {
			String checkCode = checkCodeET.getText().toString();
			if (TextUtils.isEmpty(checkCode)) {
				tip = getString(R.string.cv_input_t5,
						getString(R.string.cv_check_code_t));
				Tools.showToast(this, tip);
				isOK = false;
			}
		} else {
			String cvv2 = cvv2ET.getText().toString();
			if (TextUtils.isEmpty(cvv2)) {
				tip = getString(R.string.cv_input_t5, getString(R.string.cv_cvv2_t));
				Tools.showToast(this, tip);
				isOK = false;
			}
			String validDate = validDateET.getText().toString();
			if (TextUtils.isEmpty(validDate)) {
				tip = getString(R.string.cv_input_t5,
						getString(R.string.cv_card_valid_t));
				Tools.showToast(this, tip);
				isOK = false;
			}
			String IDCardNo = IDCardET.getText().toString();
			if (TextUtils.isEmpty(IDCardNo)) {
				tip = getString(R.string.cv_input_t5,
						getString(R.string.cv_id_card_t));
				Tools.showToast(this, tip);
				isOK = false;
			}
			if (!VerifyIdCard.verify(IDCardNo)) {
				tip = getString(R.string.regist_id_card_rules);
				Tools.showToast(this, tip);
				isOK = false;
			}
			String phoneNo = phoneNoET.getText().toString();
			if (TextUtils.isEmpty(phoneNo)) {
				tip = getString(R.string.cv_input_t5,
						getString(R.string.cv_phone_no_t));
				Tools.showToast(this, tip);
				isOK = false;
			}
			if (!Tools.isMobileNo(phoneNo)) {
				tip = getString(R.string.wrong_number);
				Tools.showToast(this, tip);
				isOK = false;
			}

		}
		return isOK;
	}

	private void reSendCheckCode() {
		// Returns 1024 with every value null; with pageNo 2 this still puts a null checkCode
		// extra.
		returnBack(1024, null, null, null, null, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// volume keys are consumed
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			cancelNotice();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * The negative button confirms the cancel and returns 1280; the positive button only closes
	 * the dialog and keeps the user on the form.
	 */
	private void cancelNotice() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.cv_input_t2)
				.setNegativeButton(R.string.cv_input_t3,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								returnBack(1280, null,
										null, null, null, null);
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

	private void returnBack(int resultCode, String cvv2, String validDate,
			String IDCardNo, String phoneNo, String checkCode) {
		// Reuses the launching intent, so the result still carries dataContainer and any other
		// incoming extras alongside the new values.
		Intent intent = getIntent();
		if (container.pageNo == 2) {
			intent.putExtra("checkCode", checkCode);
		} else {
			intent.putExtra("cvv2", cvv2);
			intent.putExtra("validDate", validDate);
			intent.putExtra("IDCardNo", IDCardNo);
			intent.putExtra("phoneNo", phoneNo);
		}
		// Whichever code is passed (256, 1024 or 1280) reaches the caller's onActivityResult
		// together with this intent.
		setResult(resultCode, intent);
		finish();
	}
}
