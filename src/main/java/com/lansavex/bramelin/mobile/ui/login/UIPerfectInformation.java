/*
 * Collects a user's name, ID card number, bank card number, three photos, opening bank, province
 * and city, and branch, then sends them with the photo files in one perfectInformation request.
 * Values come from typing, from two popup pickers and from two child activities. Each picked part
 * sets an isFinish flag, and checkisEmpty combines these flags with the three text fields to
 * enable the finish button. Server checks of the ID card, bank card and area run separately, and
 * each callback sets its own isCheck flag; the finish tap submits only once all three flags are
 * set. All entered state is copied into a MePerfectInfoBean on pause and stored through
 * AppContext, and initViews reads it back so the form reopens where it was left.
 */
package com.lansavex.bramelin.mobile.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.dornenex.mobile.Entity.BankInfoBean;
import com.lansavex.lefu.mobile.Entity.BankInfoEntity;
import com.dornenex.mobile.Entity.BankName;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.extra.AreaBean;
import com.lansavex.bramelin.mobile.model.CustomerAppModel;
import com.lansavex.bramelin.mobile.model.MobileExtraserverModel;
import com.lansavex.bramelin.mobile.model.MobilelrModel;
import com.lansavex.bramelin.mobile.service.BindCustomerService;
import com.lansavex.bramelin.mobile.ui.UISearchBranch;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.widget.DoubleSpinner;
import com.lansavex.bramelin.mobile.widget.ExpandableEditText;
import com.lansavex.bramelin.mobile.widget.ScrollerObjectPicker;
import com.lansavex.bramelin.mobile.widget.SingleSpinner;
import com.lansavex.bramelin.okhttp.callback.GenericsCallback2;
import com.lansavex.bramelin.okhttp.responseBean.City;
import com.lansavex.bramelin.okhttp.responseBean.JSONEntity;
import com.lansavex.bramelin.okhttp.responseBean.MePerfectInfoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UIPerfectInformation extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener, TextWatcher {
	MobilelrModel mMobilelrModel;
	private MobileExtraserverModel model;
	private final int NET_CONN_FAILED = 1;

	/**
	 * Saved form state. initViews reads it from AppContext, or uses a fresh bean if none is
	 * stored; the pickers update it, and onPause writes it back.
	 */
	private MePerfectInfoBean info;
	private ExpandableEditText mEtName;
	private ExpandableEditText mEtIdCard;
	private ExpandableEditText mEtBankCard;
	private SingleSpinner mSinglechooser;
	private ScrollerObjectPicker mSinglePicker;
	private TextView mTvBranch;
	private TextView mTvOpenBank;
	private TextView mTvPhoto;
	private TextView mTvOpenProvince;
	private TextView mBtFinish;
	private PopupWindow mSingleWindow;
	private PopupWindow mDoubleWindow;
	private DoubleSpinner mDoubleChooser;
	private ScrollerObjectPicker mSubPicker;
	private ScrollerObjectPicker mParentPicker;
	/**
	 * Filled once in initPopWindow from the province name and code arrays. Its indexes match the
	 * parent picker's positions, so provinceCode indexes it.
	 */
	private ArrayList<AreaBean> provinceList = new ArrayList<AreaBean>();
	/**
	 * Replaced whole by the bank list response. The single picker's selected index is used
	 * directly as an index into it.
	 */
	private ArrayList<BankName> banklist = new ArrayList<BankName>();

	/**
	 * These hold picker positions, not codes: provinceCode and cityCode index provinceList and
	 * cityByCode, and bankId indexes banklist. They are saved so the pickers can be reset to them.
	 */
	private int provinceCode;
	private int bankId;
	private int cityCode;
	/**
	 * bankCode and areaCode identify the chosen bank and city and are passed to the branch search.
	 * branchesBank and cnapsNo come back from that search, and clearBranch empties them whenever
	 * either code changes.
	 */
	private String bankCode;
	private String cnapsNo;
	private String areaCode;
	private String branchesBank;
	private String mBankName;
	/**
	 * Paths of the three photos returned by the photo activity; each is turned into a File when
	 * the form is submitted.
	 */
	private String compressPath1;
	private String compressPath2;
	private String compressPath3;
	private String mProvince;
	private String mCity;

	/**
	 * Set in onResume so that the first city list loaded afterwards restores the saved city
	 * position; getCity clears it after that one use.
	 */
	private boolean init;
	/**
	 * Completion flags for the picked parts of the form; checkisEmpty needs all four, along with
	 * the three text fields, before it enables the finish button.
	 */
	private boolean isFinishOpenBank;
	private boolean isFinishBranch;
	private boolean isFinishPic;
	private boolean isFinishProvince;
	/**
	 * Server check results. Each is set true only by its callback on a non-null response, and
	 * reset to false when the checked value changes, so a success is dropped once its value is
	 * edited.
	 */
	private boolean isCheckBankCardSuc;
	private boolean isCheckIdCardSuc;
	private boolean isCheckAreaSuc;

	/**
	 * Cities of the province last loaded by getCity; the sub picker shows this list and the city
	 * position indexes it.
	 */
	private List<City.DataBean> cityByCode;
	private CustomerAppModel mModel;

	/**
	 * On a non-null submit response, starts BindCustomerService, sets AppContext.isAuditing, shows
	 * a notice and closes the form; a null response leaves the form open.
	 */
	private GenericsCallback2<JSONEntity<Object>> mPerfectInfoCall = new GenericsCallback2<JSONEntity<Object>>() {

		@Override
		public void onResponse(JSONEntity<Object> response, int arg1) {
			if (response != null) {
				Intent intent = new Intent(UIPerfectInformation.this,BindCustomerService.class);
				startService(intent);
				AppContext.isAuditing = true;
				MeTools.showNotify(UIPerfectInformation.this, "完善用户信息成功");
				finish();
			}
		}

	};

	/**
	 * The three check callbacks only ever set their flag to true; resetting it is left to the code
	 * that edits the value or starts a new check.
	 */
	private GenericsCallback2<JSONEntity<Object>> mcheckIdCardCall = new GenericsCallback2<JSONEntity<Object>>() {

		@Override
		public void onResponse(JSONEntity<Object> response, int arg1) {
			if (response != null) {
				isCheckIdCardSuc = true;
			}
		}

	};

	private GenericsCallback2<JSONEntity<Object>> mcheckBankCardCall = new GenericsCallback2<JSONEntity<Object>>() {

		@Override
		public void onResponse(JSONEntity<Object> response, int arg1) {
			if (response != null) {
				isCheckBankCardSuc = true;
			}
		}

	};

	private GenericsCallback2<JSONEntity<Object>> mcheckAreaCall = new GenericsCallback2<JSONEntity<Object>>() {

		@Override
		public void onResponse(JSONEntity<Object> response, int arg1) {
			if (response != null) {
				isCheckAreaSuc = true;
			}
		}

	};

	/**
	 * Installs the fetched list into the bank picker and restores the saved bank position. Until
	 * this arrives, banklist is empty and the bank popup's finish button does nothing.
	 */
	private GenericsCallback2<JSONEntity<ArrayList<BankName>>> mgetBankListCall = new GenericsCallback2<JSONEntity<ArrayList<BankName>>>() {

		@Override
		public void onResponse(JSONEntity<ArrayList<BankName>> response,
				int arg1) {
			if (response != null) {
				banklist = response.getObject();
				mSinglePicker.setData(banklist);
				mSinglePicker.setDefault(info.getBankCurrentLocation());
			}
		}

	};

	/**
	 * Looks up the bank behind a typed card number. A non-empty agency name fills in the opening
	 * bank, so the user need not pick it, and its provider code is mapped to a bank code with
	 * MeTools.getCodeByBankName.
	 */
	private GenericsCallback2<BankInfoEntity<BankInfoBean>> getBankCardInfoCall = new GenericsCallback2<BankInfoEntity<BankInfoBean>>() {

		@Override
		public void onResponse(BankInfoEntity<BankInfoBean> response, int arg1) {
			if (response != null) {
				BankInfoBean info = response.getBusData();
				if (info.getAgencyName() != null) {
					if (!info.getAgencyName().isEmpty()) {
						mTvOpenBank.setText(info.getAgencyName());
						isFinishOpenBank = true;
						mBankName = info.getAgencyName();
						// 获取code
						String code = MeTools.getCodeByBankName(info
								.getProviderCode());
						// Compared before bankCode is overwritten, because a different bank
						// invalidates the chosen branch. Example: saved code X and the card maps
						// to Y, so the branch is cleared and the button state is recomputed; if
						// the card maps to X again, the branch is kept.
						if (!TextUtils.equals(bankCode, code)) {
							clearBranch();
							checkisEmpty();
						}
						bankCode = code;
						MeA.i("bankCode====" + bankCode);

					}
				}
			}
		}

	};

	/**
	 * Shows msg.obj as a notice for messages whose what is 1122 and ignores all others.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1122:
				MeTools.showNotify(UIPerfectInformation.this, msg.obj.toString());
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_perfect_information);

		// Created before initViews, which wires up the province picker whose listener calls
		// getCity, and getCity uses mModel.
		mModel = new CustomerAppModel(this);
		initViews();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.tv_header_title);
		title.setText(getString(R.string.perfect_infomation_title));
		View left = findViewById(R.id.tv_header_left_btn);
		left.setOnClickListener(this);
		mEtName = (ExpandableEditText) findViewById(R.id.et_prefect_information_name);
		mEtIdCard = (ExpandableEditText) findViewById(R.id.et_prefect_information_idcard);
		mEtBankCard = (ExpandableEditText) findViewById(R.id.et_prefect_information_bank_card_no);
		mEtBankCard.setOnClickListener(this);
		mEtIdCard.setOnClickListener(this);
		mTvBranch = (TextView) findViewById(R.id.tv_prefect_information_choose_branch);
		mTvOpenBank = (TextView) findViewById(R.id.tv_prefect_information_choose_open_bank);
		mTvPhoto = (TextView) findViewById(R.id.tv_prefect_information_choose_photo);
		mTvOpenProvince = (TextView) findViewById(R.id.tv_prefect_information_choose_province);
		mTvBranch.setOnClickListener(this);
		mTvOpenBank.setOnClickListener(this);
		mTvPhoto.setOnClickListener(this);
		mTvOpenProvince.setOnClickListener(this);
		mEtIdCard.addTextChangedListener(this);
		mEtBankCard.addTextChangedListener(this);
		mEtName.addTextChangedListener(this);

		// The finish button is set up before the saved text is restored below, because setText on
		// the watched fields fires onTextChanged, which calls checkisEmpty on this button.
		mBtFinish = (TextView) findViewById(R.id.bt_prefect_information_finish);
		mBtFinish.setOnClickListener(this);
		mBtFinish.setBackgroundResource(R.drawable.shape_bt_gray);
		mBtFinish.setClickable(false);
		info = AppContext.getMePerfectInfo();
		if (info == null) {
			info = new MePerfectInfoBean();
		}
		initPopWindow();
		mEtName.setText(info.getSaveName());
		mEtIdCard.setText(info.getSaveIdCard());
		mEtBankCard.setText(info.getSaveBankCard());
		mTvBranch.setText(info.getSaveBranch());
		mTvOpenBank.setText(info.getSaveOpenBank());
		if (!TextUtils.isEmpty(info.getSaveProvince())
				&& !TextUtils.isEmpty(info.getSaveCity())) {

			mTvOpenProvince.setText(info.getSaveProvince()
					+ info.getSaveCity());
		}
		mTvBranch.setTextColor(getResources().getColor(R.color.title_text));
		mTvOpenBank.setTextColor(getResources().getColor(R.color.title_text));
		mTvOpenProvince.setTextColor(getResources().getColor(
				R.color.title_text));
		// Restored codes and positions; the isFinish flags below are derived from them, so these
		// assignments must come first.
		bankCode = info.getBankCode();
		areaCode = info.getAreaCode();
		branchesBank = info.getSaveBranch();
		compressPath1 = info.getSavePhotopath1();
		compressPath2 = info.getSavePhotopath2();
		compressPath3 = info.getSavePhotopath3();
		mProvince = info.getSaveProvince();
		mCity = info.getSaveCity();
		cnapsNo = info.getSaveCnapsNo();
		bankId = info.getBankCurrentLocation();
		provinceCode = info.getProvinceCurrentLocation();
		cityCode = info.getCityCurrentLocation();

		if (!TextUtils.isEmpty(info.getSavePhotopath1())
				&& !TextUtils.isEmpty(info.getSavePhotopath2())
				&& !TextUtils.isEmpty(info.getSavePhotopath3())) {
			mTvPhoto.setText(getString(R.string.take_photos_finish));
			mTvPhoto.setTextColor(getResources().getColor(R.color.title_text));
			isFinishPic = true;
		}
		// A non-empty saved code or branch counts as already chosen. checkisEmpty is rerun here
		// only when a branch is saved, since without one the button stays disabled anyway.
		if (!"".equals(bankCode)) {
			isFinishOpenBank = true;
		}
		if (!"".equals(areaCode)) {
			isFinishProvince = true;
		}
		if (!"".equals(branchesBank)) {
			isFinishBranch = true;
			checkisEmpty();
		}
		// The models are created only after the saved text is set, and the card lookup watcher is
		// added after that, so restoring the card number does not start a lookup through a model
		// that is still null.
		model = new MobileExtraserverModel(this);
		mMobilelrModel = new MobilelrModel(this);
		model.getBankList(mgetBankListCall);

		// On leaving the ID field with a well-formed number, the flag is reset and a server check
		// started; the callback sets the flag again on success.
		mEtIdCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {
					if ((!"".equals(MeTools.s(mEtIdCard)))
							&& MeTools.isIDCard(MeTools.s(mEtIdCard))) {
						isCheckIdCardSuc = false;
						model.checkIdCard(MeTools.s(mEtIdCard), mcheckIdCardCall);
					}
				}
			}
		});

		// Same check for the bank card on losing focus; the flag was already reset by the text
		// watcher on every edit.
		mEtBankCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (!hasFocus) {

					if ((!"".equals(MeTools.s(mEtBankCard)))
							&& MeTools.checkBankCard((MeTools
									.s(mEtBankCard)))) {
						model.checkBankCard(MeTools.s(mEtBankCard),
								mcheckBankCardCall);
					}
				}
			}
		});

		// A second watcher on the card field, next to the activity's own. Each edit clears the
		// card check and, once the number passes MeTools.checkBankCard, asks for the card's bank
		// with the argument "1".
		mEtBankCard.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				isCheckBankCardSuc = false;
				if ((!"".equals(MeTools.s(mEtBankCard)))
						&& MeTools.checkBankCard(MeTools
								.s(mEtBankCard))) {
					model.getBankCardInfo("1",
							MeTools.s(mEtBankCard),
							getBankCardInfoCall);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Tapping the ID or bank card field makes it focusable again, since the picker cases below
		// turn focus off. It then focuses the field and shows the keyboard.
		case R.id.et_prefect_information_idcard:
			mEtIdCard.setFocusable(true);
			mEtIdCard.setFocusableInTouchMode(true);
			mEtIdCard.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) mEtIdCard
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mEtIdCard, 0);
			break;

		// Request code 1001 identifies the photo result in onActivityResult.
		case R.id.tv_prefect_information_choose_photo:
			Intent choosePhoto = new Intent(UIPerfectInformation.this,
					UITakePhotos.class);
			startActivityForResult(choosePhoto, 1001);
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			break;
		case R.id.bt_prefect_information_finish:
			// checkData covers the local format rules. The first three ifs start every server
			// check that has not yet succeeded. The next three re-send the first still-pending one
			// and return, so the form is sent only on a tap after all three callbacks have set
			// their flags.
			if (checkData()) {
				if (!isCheckIdCardSuc) {
					model.checkIdCard(MeTools.s(mEtIdCard), mcheckIdCardCall);
				}
				if (!isCheckBankCardSuc) {
					model.checkBankCard(MeTools.s(mEtBankCard),
							mcheckBankCardCall);
				}
				if (!isCheckAreaSuc) {
					model.checkArea(areaCode, mcheckAreaCall);
				}
				if (!isCheckIdCardSuc) {
					model.checkIdCard(MeTools.s(mEtIdCard),
							mcheckIdCardCall);
					return;
				}
				if (!isCheckBankCardSuc) {
					model.checkBankCard(MeTools.s(mEtBankCard),
							mcheckBankCardCall);
					return;
				}
				if (!isCheckAreaSuc) {
					model.checkArea(areaCode, mcheckAreaCall);
					return;
				}
				// The name is passed in two argument positions. The three photos go as Files built
				// from the saved compress paths, each paired with "pic1".
				model.perfectInformation(MeTools.s(mEtName),
						MeTools.s(mEtIdCard),
						MeTools.s(mEtName), "", mProvince, mCity,
						areaCode, branchesBank, cnapsNo,
						MeTools.s(mEtBankCard), "_singleFixed",
						bankCode, "pic1", new File(compressPath1),
						"pic1", new File(compressPath2),
						"pic1", new File(compressPath3), mPerfectInfoCall);
				MeTools.showDialog(this);
			}
			break;
		case R.id.tv_header_left_btn:
			finish();
			break;
		case R.id.et_prefect_information_bank_card_no:
			mEtBankCard.setFocusable(true);
			mEtBankCard.setFocusableInTouchMode(true);
			mEtBankCard.requestFocus();
			InputMethodManager inputManager1 = (InputMethodManager) mEtBankCard
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager1.showSoftInput(mEtBankCard, 0);
			break;

		case R.id.tv_prefect_information_choose_open_bank:
			// Focus is switched off on both edit fields, and tapping a field (cases above) turns
			// it back on; the popup toggles between shown and dismissed.
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			if (mSingleWindow != null && mSingleWindow.isShowing()) {
				mSingleWindow.dismiss();
			} else {
				mSingleWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
			}
			break;

		case R.id.tv_prefect_information_choose_province:
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
				mDoubleWindow.dismiss();
			} else {
				mDoubleWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
			}
			break;

		case R.id.tv_prefect_information_choose_branch:
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			// Branches are searched by bank and area, so both must be chosen first; request code
			// 2002 identifies the branch result.
			if (isFinishOpenBank && isFinishProvince) {
				Intent intent = new Intent(UIPerfectInformation.this,
						UISearchBranch.class);
				intent.putExtra("bankCode", bankCode);
				intent.putExtra("areaCode", areaCode);
				startActivityForResult(intent, 2002);
			} else {
				MeTools.showNotify(this,
						getString(R.string.branch_open_hint));
			}
			break;

		case R.id.tv_double_choose_cancel:
			if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
				mDoubleWindow.dismiss();
			}
			break;
		case R.id.tv_double_choose_finish:
			// Confirms only once a non-empty city list is loaded. Example: parent position 3 and
			// sub position 0 show provinceList[3] text plus cityByCode[0] text, and areaCode
			// becomes cityByCode[0].getId(). An id different from before clears the branch, and
			// the area check is reset and run again.
			if (mDoubleWindow != null && mDoubleWindow.isShowing() && cityByCode != null
					&& !cityByCode.isEmpty()) {
				mDoubleWindow.dismiss();
				mTvOpenProvince.setTextColor(getResources().getColor(
						R.color.title_text));
				isFinishProvince = true;
				provinceCode = mParentPicker.getSelected();
				cityCode = mSubPicker.getSelected();
				info.setProvinceCurrentLocation(provinceCode);
				info.setCityCurrentLocation(cityCode);
				mTvOpenProvince.setText(provinceList.get(provinceCode).getText()
						+ cityByCode.get(cityCode).getText());
				if (!TextUtils.equals(areaCode, cityByCode.get(cityCode).getId())) {
					clearBranch();
				}
				areaCode = cityByCode.get(cityCode).getId();
				mProvince = provinceList.get(provinceCode).getText();
				mCity = cityByCode.get(cityCode).getText();
				info.setSaveProvince(mProvince);
				info.setSaveCity(mCity);
				checkisEmpty();
				isCheckAreaSuc = false;
				model.checkArea(areaCode, mcheckAreaCall);
			}
			break;

		case R.id.tv_single_choose_cancel:
			if (mSingleWindow != null && mSingleWindow.isShowing()) {
				mSingleWindow.dismiss();
			}
			break;
		case R.id.tv_single_choose_finish:
			// Confirms only after the bank list has loaded. The label ends up showing the chosen
			// entry's getText(), because it is set last. As with a card lookup, a changed bank id
			// clears the branch.
			if (mSingleWindow != null && mSingleWindow.isShowing() && !banklist.isEmpty()) {
				mSingleWindow.dismiss();
				mTvOpenBank.setTextColor(getResources().getColor(
						R.color.title_text));
				isFinishOpenBank = true;
				bankId = mSinglePicker.getSelected();
				info.setBankCurrentLocation(bankId);
				mTvOpenBank.setText(banklist.get(bankId).getBankName());
				mBankName = banklist.get(bankId).getText();
				if (!TextUtils.equals(bankCode, banklist.get(bankId).getId())) {
					clearBranch();
				}
				bankCode = banklist.get(bankId).getId();
				MeA.i("bankCodebankCode======" + bankCode);
				mTvOpenBank.setText(mBankName);
				checkisEmpty();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are read only on RESULT_OK, so a cancelled photo or branch screen keeps the
		// previous values; on success, data is expected to carry the extras.
		if (resultCode == RESULT_OK) {
			if (1001 == requestCode) {
				compressPath1 = data.getStringExtra("compressPath1");
				compressPath2 = data.getStringExtra("compressPath2");
				compressPath3 = data.getStringExtra("compressPath3");
				mTvPhoto.setText(getString(R.string.take_photos_finish));
				mTvPhoto.setTextColor(getResources()
						.getColor(R.color.title_text));
				isFinishPic = true;
				checkisEmpty();
			} else if (2002 == requestCode) {
				// The new branch number is put into info at once; the remaining fields are saved
				// in onPause.
				branchesBank = data.getStringExtra("branchesBank");
				cnapsNo = data.getStringExtra("cnapsNo");
				info.setSaveCnapsNo(cnapsNo);
				mTvBranch.setText(branchesBank);
				mTvBranch.setTextColor(getResources()
						.getColor(R.color.title_text));
				isFinishBranch = true;
				checkisEmpty();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		init = true;
	}

	/**
	 * Checks the fields in a fixed order, empty fields first and formats after, and shows only the
	 * notice for the first failure. It returns true only when every check passes; the photo, bank,
	 * province and branch parts are judged by their label text.
	 */
	private boolean checkData() {
		boolean isSuc = false;
		if ("".equals(MeTools.s(mEtName))) {
			MeTools.showNotify(this, getString(R.string.error_name_hint));
		} else if ("".equals(MeTools.s(mEtIdCard))) {
			MeTools.showNotify(this, getString(R.string.error_idcard_hint));
		} else if ("".equals(MeTools.s(mEtBankCard))) {
			MeTools.showNotify(this, getString(R.string.error_bankcard_hint));
		} else if ("".equals(MeTools.s(mTvPhoto))) {
			MeTools.showNotify(this, getString(R.string.error_photo_hint));
		} else if ("".equals(MeTools.s(mTvOpenBank))) {
			MeTools.showNotify(this, getString(R.string.error_open_bank_hint));
		} else if ("".equals(MeTools.s(mTvOpenProvince))) {
			MeTools.showNotify(this, getString(R.string.error_province_hint));
		} else if ("".equals(MeTools.s(mTvBranch))) {
			MeTools.showNotify(this, getString(R.string.error_branch_hint));
		} else if (!MeTools.checkNameChese(MeTools.s(mEtName))) {
			MeTools.showNotify(this, getString(R.string.error_name_hint1));
		} else if (!MeTools.isIDCard(MeTools.s(mEtIdCard))) {
			MeTools.showNotify(this, getString(R.string.regist_id_card_rules));
		} else if (!MeTools.checkBankCard(MeTools
				.s(mEtBankCard))) {
			MeTools.showNotify(this, getString(R.string.regist_bank_card_rules));
		}
		else {
			isSuc = true;
		}
		return isSuc;
	}

	/**
	 * Enables and colors the finish button only when the three edit fields are non-empty and all
	 * four isFinish flags are set; otherwise it grays the button and makes it unclickable. The
	 * server check flags play no part here, because the finish tap enforces them.
	 */
	private void checkisEmpty() {
		if (!"".equals(MeTools.s(mEtName))
				&& !"".equals(MeTools.s(mEtIdCard))
				&& !"".equals(MeTools.s(mEtBankCard)) && isFinishPic
				&& isFinishOpenBank && isFinishProvince && isFinishBranch) {
			mBtFinish
					.setBackgroundResource(R.drawable.selector_button_manage_bg);
			mBtFinish.setClickable(true);
		} else {
			mBtFinish.setBackgroundResource(R.drawable.shape_bt_gray);
			mBtFinish.setClickable(false);
		}

	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {

	}

	/**
	 * A branch belongs to one bank and area, so it is dropped when either of them changes.
	 */
	private void clearBranch() {
		branchesBank = "";
		cnapsNo = "";
		mTvBranch.setText("");
		isFinishBranch = false;
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Copies all form state, picker positions included, into info and stores it through
		// AppContext for initViews to read back; the branch and opening bank are saved as their
		// label text.
		info.setSaveName(MeTools
				.s(mEtName));
		info.setSaveIdCard(MeTools
				.s(mEtIdCard));
		info.setSavePhotopath1(compressPath1);
		info.setSavePhotopath2(compressPath2);
		info.setSavePhotopath3(compressPath3);
		info.setSaveBankCard(MeTools.s(mEtBankCard));
		info.setSaveOpenBank(MeTools.s(mTvOpenBank));
		info.setSaveProvince(mProvince);
		info.setSaveCity(mCity);
		info.setSaveBranch(MeTools.s(mTvBranch));
		info.setSaveCnapsNo(cnapsNo);
		info.setBankCode(bankCode);
		info.setAreaCode(areaCode);

		info.setBankCurrentLocation(bankId);
		info.setProvinceCurrentLocation(provinceCode);
		info.setCityCurrentLocation(cityCode);
		AppContext.setMePerfectInfo(this, info);

	}

	public void initPopWindow() {
		// Builds the bank popup and the province/city popup once. Both fill the screen, are not
		// focusable and close on outside touches, and their finish and cancel buttons share this
		// activity's onClick.
		View sigleView = LayoutInflater.from(this).inflate(
				R.layout.me_dialog_single_choose, null);
		mSingleWindow = new PopupWindow(sigleView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		mSingleWindow.setOutsideTouchable(true);

		sigleView.findViewById(R.id.tv_single_choose_finish)
				.setOnClickListener(this);
		sigleView
				.findViewById(R.id.tv_single_choose_cancel)
				.setOnClickListener(this);

		TextView title = (TextView) sigleView
				.findViewById(R.id.tv_single_choose_title);

		title.setText("请选择开户行");

		mSinglechooser = (SingleSpinner) sigleView
				.findViewById(R.id.dp_date_picker);
		mSinglePicker = mSinglechooser.getChooser();

		View doubleView = LayoutInflater.from(this).inflate(
				R.layout.me_dialog_double_choose, null);
		mDoubleWindow = new PopupWindow(doubleView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		mDoubleWindow.setOutsideTouchable(true);

		doubleView.findViewById(R.id.tv_double_choose_finish)
				.setOnClickListener(this);
		doubleView.findViewById(R.id.tv_double_choose_cancel)
				.setOnClickListener(this);

		TextView doubletitle = (TextView) doubleView
				.findViewById(R.id.tv_double_choose_title);

		doubletitle.setText("请选择开户省市");

		mDoubleChooser = (DoubleSpinner) doubleView
				.findViewById(R.id.dp_date_picker);
		mParentPicker = mDoubleChooser.getParentPicker();
		mSubPicker = mDoubleChooser.getSubPicker();
		String[] provinceNames = this.getResources().getStringArray(R.array.province_array);

		String[] provinceCodes = this.getResources().getStringArray(R.array.province_code);

		// Names and codes are paired by index, so the code array needs at least as many entries as
		// the name array.
		for (int i = 0; i < provinceNames.length; i++) {
			provinceList.add(new AreaBean(provinceNames[i], provinceCodes[i]));
		}
		mParentPicker.setData(provinceList);
		// When a scroll ends on the province picker, that province's cities are loaded by its
		// text. The sub and bank pickers have empty listeners, because their positions are read
		// when the finish button is pressed.
		mParentPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {

			@Override
			public void endSelect(int id, String text, String code) {
				getCity(text);
			}

			@Override
			public void selecting(int id, String text, String code) {

			}
		});

		mSubPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {


			@Override
			public void selecting(int id, String text, String code) {

			}

			@Override
			public void endSelect(int id, String text, String code) {

			}
		});

		mSinglePicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {

			@Override
			public void selecting(int id, String text, String code) {

			}

			@Override
			public void endSelect(int id, String text, String code) {

			}
		});
		// Restores the saved province position after the list is set.
		mParentPicker.setDefault(info.getProvinceCurrentLocation());
	}

	private void getCity(String provinceSelect) {
		AppContext.mPool.execute(new Runnable() {

			@Override
			public void run() {
				// This runs on the pool thread. cityByCode, which the finish handler indexes, is
				// replaced on the UI thread. An empty result leaves the city picker showing the
				// previous province's cities, and the finish handler then takes no city.
				final List<City.DataBean> cities = mModel.getCityByCode(provinceSelect);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						cityByCode = cities;
						if (!cities.isEmpty()) {
							mSubPicker.setData(cityByCode);
							// While init is set, the first load after onResume restores the saved
							// city position; later province changes start at the first city.
							if (init) {
								init = false;
								mSubPicker.setDefault(info.getCityCurrentLocation());
							} else {

								mSubPicker.setDefault(0);
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	/**
	 * Shared by the name, ID and bank card fields, so the ID check is reset only while the ID
	 * field has focus; every edit refreshes the finish button.
	 */
	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		if (mEtIdCard.hasFocus()) {
			isCheckIdCardSuc = false;
		}
		checkisEmpty();
		
	}
}
