/*
 * Collects a user's name, ID card number, bank card number, three photos, opening bank, province
 * and city, and bank branch, then uploads them with the photos through
 * mMexModel.perfectInformation. The draft lives in a PerfectInfoBean taken from AppContext,
 * restored in initViews and saved back in onPause. Bank and province/city are chosen in two popup
 * pickers; the branch comes from UISearchBranch and the photos from UITakePhotos through
 * onActivityResult, and changing bank or area drops the branch. The finish button is enabled only
 * by checkisEmpty, and submission waits until server checks of ID card, bank card and area have
 * each set their flag. After a reply, BindCustomerService is started, and a VISITOR operator's
 * user info is fetched before the screen closes.
 */
package com.bramelin.mobile.ui.login;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dornenex.mobile.Entity.BankInfoBean;
import com.dornenex.mobile.Entity.BankInfoEntity;
import com.dornenex.mobile.Entity.BankName;
import com.dornenex.mobile.Entity.ReturnEntity;
import com.bramelin.mobile.AppLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.extra.AreaBean;
import com.bramelin.mobile.model.CustomerAppModel;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.model.MobilelrModel;
import com.bramelin.mobile.service.BindCustomerService;
import com.bramelin.mobile.ui.UISearchBranch;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.widget.DoubleSpinner;
import com.bramelin.mobile.widget.ExpandableEditText;
import com.bramelin.mobile.widget.ScrollerObjectPicker;
import com.bramelin.mobile.widget.SingleSpinner;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.City;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.PerfectInfoBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UIPerfectInformation extends Activity implements View.OnClickListener,
		DialogInterface.OnClickListener, TextWatcher {

	private final int NET_CONN_FAILED = 1;

	private CustomerAppModel mModel;
	private MobileExtraserverModel mMexModel;
	MobilelrModel mMobilelrModel;

	private TextView mTvBranch;

	private TextView mTvOpenBank;
	private TextView mTvOpenProvince;

	private ExpandableEditText mEtName;
	private ExpandableEditText mEtIdCard;
	private ExpandableEditText mEtBankCard;
	private TextView mBtFinish;
	private TextView mTvPhoto;

	private PopupWindow mDoubleWindow;
	private PopupWindow mSingleWindow;

	private ScrollerObjectPicker mParentPicker;// 省
	private ScrollerObjectPicker mSubPicker;// 市

	private ScrollerObjectPicker mSinglePicker;
	
	private DoubleSpinner mDoubleChooser;
	private SingleSpinner mSinglechooser;
	/**
	 * Cities of the province chosen last, indexed by mSubPicker's position; mFindCityObserver
	 * refills this same list object, while getCity replaces it.
	 */
	private List<City.DataBean> cityByCode = new ArrayList<City.DataBean>();
	/**
	 * Built once in initPopWindow from two parallel resource arrays; an mParentPicker position
	 * indexes straight into it.
	 */
	private ArrayList<AreaBean> provinceList = new ArrayList<AreaBean>();
	/**
	 * Replaced by the server's bank list; positions in mSinglePicker index into it.
	 */
	private ArrayList<BankName> banklist = new ArrayList<BankName>();

	/**
	 * Picker position inside banklist, not a bank code; it is saved into info so the bank picker
	 * reopens on the same row.
	 */
	private int bankId;

	/**
	 * Picker positions into provinceList and cityByCode, restored from info and saved back in
	 * onPause.
	 */
	private int provinceCode;
	private int cityCode;

	/**
	 * File paths returned by UITakePhotos; each is wrapped in a File on submit.
	 */
	private String compressPath1;
	private String compressPath2;
	private String compressPath3;
	/**
	 * Branch number returned by UISearchBranch; cleared together with the branch name by
	 * clearBranch.
	 */
	private String cnapsNo;

	/**
	 * Id of the chosen bank; compared on each new bank choice to decide whether the branch must be
	 * cleared, and sent to UISearchBranch.
	 */
	private String bankCode;
	private String branchesBank;
	
	private String mBankName;

	/**
	 * Id of the chosen city, used for the area check, the branch search and the upload.
	 */
	private String areaCode;
	/**
	 * Set in onResume; the first city list that arrives afterwards restores the saved city
	 * position, and later lists start at the first city.
	 */
	private boolean init;
	/**
	 * Completion flags for the pick steps; checkisEmpty needs all four, and the branch search
	 * needs bank and province.
	 */
	private boolean isFinishOpenBank;
	private boolean isFinishProvince;
	private boolean isFinishPic;
	private boolean isFinishBranch;

	private PerfectInfoBean info;
	/**
	 * Server check results, set only by their callbacks on a non-null reply and reset when the
	 * matching input changes; submission needs all three true.
	 */
	private boolean isCheckIdCardSuc;
	private boolean isCheckBankCardSuc;
	private boolean isCheckAreaSuc;

	/**
	 * Display names of the chosen province and city, uploaded with the form and saved into info.
	 */
	private String mProvince;
	private String mCity;

	/*
	 * 完善个人信息接口回调
	 */
	private GenericsCallback2<JSONEntity<Object>> mPerfectInfoCall = new GenericsCallback2<JSONEntity<Object>>() {

		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			// A null reply does nothing. For operator types other than VISITOR no user info is
			// fetched, so this callback does not close the screen.
			if (response != null) {
				
				Intent intent = new Intent(UIPerfectInformation.this, BindCustomerService.class);
				startService(intent);
				
				AppContext.isAuditing = true;

				
				if("VISITOR".equals(AppContext.getOperatorType())){
					mMobilelrModel.getUserInfo(AppContext.getUserName(), AppContext.getDevUniqueID(),
							AppContext.getLoginKey(), AppContext.getnfcPK(), getUserInfoCall);
				}
			}
		}
	};

	/*
	 * 提交完信息后根据登录账号获取当前用户客户号
	 */
	private GenericsCallback2<ReturnEntity> getUserInfoCall = new GenericsCallback2<ReturnEntity>() {

		@Override
		public void onResponse(ReturnEntity response, int id) {
			AppLogger.error("getUserInfoCall-----");

			// Both branches pause half a second, show the same notice and close the screen; only
			// the "0000" branch also stores the returned customer number, operator code and type
			// and clears the auditing flag.
			if ("0000".equals(response.getResultCode())) {
				AppContext.setCustomerNo(UIPerfectInformation.this, response.getCn());//设置当前用户登录的客户号
				AppLogger.info("完善个人信息后获取用户信息成功" + response.getCn());
				AppContext.setOperatorCode(UIPerfectInformation.this, response.getOc());
				AppContext.setOperatorType(UIPerfectInformation.this, response.getOt());
				// 设置当前用户是否正在审核中
				
				AppContext.isAuditing = false;
				try {
					Thread.sleep(500);
					Tools.showNotify(UIPerfectInformation.this, "完善用户信息成功");
					finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(500);
					Tools.showNotify(UIPerfectInformation.this, "完善用户信息成功");
					finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/*
	 * 校验身份证
	 */
	private GenericsCallback2<JSONEntity<Object>> mcheckIdCardCall = new GenericsCallback2<JSONEntity<Object>>() {

		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			// A non-null reply counts as a pass; a null one leaves the flag as it was, so the next
			// finish tap requests the check again.
			if (response != null) {
				//身份证校验成功
				isCheckIdCardSuc = true;
			}

		}
	};

	/*
	 * 校验银行卡
	 */
	private GenericsCallback2<JSONEntity<Object>> mcheckBankCardCall = new GenericsCallback2<JSONEntity<Object>>() {

		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			if (response != null) {
				//银行卡校验成功
				isCheckBankCardSuc = true;
			}
		}
	};

	/*
	 * 校验地区ID
	 */
	private GenericsCallback2<JSONEntity<Object>> mcheckAreaCall = new GenericsCallback2<JSONEntity<Object>>() {

		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			if (response != null) {
				//地区ID校验成功
				isCheckAreaSuc = true;
			}
		}
	};
	/*
	 * 获取总行列表
	 */
	private GenericsCallback2<JSONEntity<ArrayList<BankName>>> mgetBankListCall = new GenericsCallback2<JSONEntity<ArrayList<BankName>>>() {

		@Override
		public void onResponse(JSONEntity<ArrayList<BankName>> response, int id) {
			if (response != null) {
				// The picker is moved to the saved bank position from info, so a restored draft
				// shows its earlier bank row.
				banklist = response.getObject();

				mSinglePicker.setData(banklist);
				mSinglePicker.setDefault(info.getBankCurrentLocation());

			}
		}
	};

	private GenericsCallback2<BankInfoEntity<BankInfoBean>> getBankCardInfoCall = new GenericsCallback2<BankInfoEntity<BankInfoBean>>() {

		@Override
		public void onResponse(BankInfoEntity<BankInfoBean> response, int id) {
			if (response != null) {
				// This local info is the card lookup result and shadows the draft field of the
				// same name.
				BankInfoBean info = response.getBusData();
				// Only a non-empty agency name fills the opening bank; otherwise the current
				// choice stays.
				if (info.getAgencyName() != null && !info.getAgencyName().isEmpty()){
					mTvOpenBank.setText(info.getAgencyName());
					isFinishOpenBank = true;
					mBankName = info.getAgencyName();
					// The provider code is mapped to a bank code; if it differs from the current
					// one, the branch no longer fits and is cleared, and the finish button is
					// rechecked.
					String code = Tools.getCodeByBankName(info.getProviderCode());
					if (!TextUtils.equals(bankCode, code)) {
						clearBranch();
						checkisEmpty();
					}
					bankCode = code;
					AppLogger.info("bankCode====" + bankCode);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfect_information);
		mModel = new CustomerAppModel(getApplicationContext());
		mMexModel = new MobileExtraserverModel(getApplicationContext());
		initViews();
	}

	/**
	 * Binds the views, restores the saved draft and its flags, requests the bank list and installs
	 * the focus and text listeners that start server checks.
	 */
	private void initViews() {
		// 页面头部UI设置
		TextView tv_header = (TextView) findViewById(R.id.tv_header_title);
		tv_header.setText(this.getString(R.string.perfect_infomation_title));
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);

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

		mBtFinish = (TextView) findViewById(R.id.bt_prefect_information_finish);
		mBtFinish.setOnClickListener(this);
		// The button starts gray and unclickable; checkisEmpty is what enables it.
		mBtFinish.setBackgroundResource(R.drawable.shape_bt_gray);
		mBtFinish.setClickable(false);

		// A missing draft is replaced by an empty bean, so later reads of info need no null
		// checks.
		info = AppContext.getPerfectInfo();
		if (info == null) {
			info = new PerfectInfoBean();
		}
		// initPopWindow reads info for the default province position, so it must run after info is
		// assigned.
		initPopWindow();
		// These setText calls fire this activity's TextWatcher, but the bank card lookup watcher
		// is added only at the end, so restoring the card number does not request card info.
		mEtName.setText(info.getSaveName());
		mEtIdCard.setText(info.getSaveIdCard());
		mEtBankCard.setText(info.getSaveBankCard());
		mTvBranch.setText(info.getSaveBranch());
		mTvOpenBank.setText(info.getSaveOpenBank());
		
		// The combined province and city text is shown only when both names were saved.
		if(!TextUtils.isEmpty(info.getSaveProvince()) && !TextUtils.isEmpty(info.getSaveCity())){
			mTvOpenProvince.setText(info.getSaveProvince() + info.getSaveCity());
		}
	
		mTvBranch.setTextColor(getResources().getColor(R.color.title_text));
		mTvOpenBank.setTextColor(getResources().getColor(R.color.title_text));
		mTvOpenProvince.setTextColor(getResources().getColor(R.color.title_text));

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
		
		// Photos count as done only when all three saved paths are non-empty.
		if (!TextUtils.isEmpty(info.getSavePhotopath1())
				&& !TextUtils.isEmpty(info.getSavePhotopath2())
				&& !TextUtils.isEmpty(info.getSavePhotopath3())) {
			mTvPhoto.setText(getString(R.string.take_photos_finish));
			mTvPhoto.setTextColor(getResources().getColor(R.color.title_text));
			isFinishPic = true;
		}
		// A restored selection counts as done when its saved value is not the empty string; only a
		// saved branch triggers a recheck of the finish button here.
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
		mMexModel = new MobileExtraserverModel(this);
		mMobilelrModel = new MobilelrModel(this);
		// The reply fills banklist and mSinglePicker through mgetBankListCall.
		mMexModel.getBankList(mgetBankListCall);

		mEtIdCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 失去焦点时
				if (!hasFocus && !"".equals(Tools.s(mEtIdCard))
						&& Tools.isIDCard(Tools.s(mEtIdCard))) {
					isCheckIdCardSuc = false;
					mMexModel.checkIdCard(Tools.s(mEtIdCard), mcheckIdCardCall);
				}
			}
		});

		// This focus listener does not reset the bank card flag; the text watcher below resets it
		// on every edit.
		mEtBankCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 失去焦点时
				if (!hasFocus && !"".equals(Tools.s(mEtBankCard))
						&& Tools.checkBankCard(Tools.s(mEtBankCard))) {
					mMexModel.checkBankCard(Tools.s(mEtBankCard), mcheckBankCardCall);
				}
			}
		});
		
		
		// Each edit clears the bank card check, and once the number passes the local format test
		// its card info is requested to fill in the opening bank.
		mEtBankCard.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isCheckBankCardSuc = false;
				if (!"".equals(Tools.s(mEtBankCard)) && Tools.checkBankCard(Tools.s(mEtBankCard))) {
					mMexModel.getBankCardInfo("1", Tools.s(mEtBankCard), getBankCardInfoCall);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_prefect_information_idcard:
			// Other actions turn focus off for the two edit fields, so tapping makes the field
			// focusable again and opens the keyboard.
			mEtIdCard.setFocusable(true);
			mEtIdCard.setFocusableInTouchMode(true);
			mEtIdCard.requestFocus();

			// 显示软键盘
			InputMethodManager inputManager0 = (InputMethodManager) mEtIdCard
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputManager0.showSoftInput(mEtIdCard, 0);
			break;
		case R.id.tv_prefect_information_choose_photo:
			// The photo result comes back under request code 1001; focus is taken from both edit
			// fields.
			Intent choosePhoto = new Intent(UIPerfectInformation.this,
					UITakePhotos.class);
			startActivityForResult(choosePhoto, 1001);

			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);

			break;
		case R.id.bt_prefect_information_finish:

			// After local validation, each check not yet passed is requested. The if/else chain
			// then requests the first one still failing, so the form goes out only when all three
			// flags were already true when the finish button was tapped.
			if (checkData()) {

				if (!isCheckIdCardSuc) {
					mMexModel.checkIdCard(Tools.s(mEtIdCard), mcheckIdCardCall);// 校验身份证
				}

				if (!isCheckBankCardSuc) {
					mMexModel.checkBankCard(Tools.s(mEtBankCard), mcheckBankCardCall);// 校验银行卡
				}

				if (!isCheckAreaSuc) {
					mMexModel.checkArea(areaCode, mcheckAreaCall);// 校验地区ID
				}

				if (!isCheckIdCardSuc) {
					mMexModel.checkIdCard(Tools.s(mEtIdCard), mcheckIdCardCall);// 校验身份证
				} else if (!isCheckBankCardSuc) {
					mMexModel.checkBankCard(Tools.s(mEtBankCard), mcheckBankCardCall);// 校验银行卡
				} else if (!isCheckAreaSuc) {
					mMexModel.checkArea(areaCode, mcheckAreaCall);// 校验地区ID
				} else {
					// Arguments follow the model's parameter order: the name text fills two
					// positions, and each photo path is wrapped in a File after its label.
					mMexModel.perfectInformation(
							Tools.s(mEtName), Tools.s(mEtIdCard), Tools.s(mEtName), "",
							mProvince, mCity, areaCode, 
							branchesBank, cnapsNo, 
							Tools.s(mEtBankCard), "_singleFixed", bankCode, "pic1", 
							new File(compressPath1),"pic2", new File(compressPath2),
							"pic3", new File(compressPath3), mPerfectInfoCall);
					
					Tools.showDialog(this);
				}
			}
			break;
		case R.id.tv_header_left_btn:
			finish();
			break;
		case R.id.et_prefect_information_bank_card_no:
			mEtBankCard.setFocusable(true);
			mEtBankCard.setFocusableInTouchMode(true);
			mEtBankCard.requestFocus();
			// 显示软键盘
			InputMethodManager inputManager = (InputMethodManager) mEtBankCard
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);

			inputManager.showSoftInput(mEtBankCard, 0);

			break;
		case R.id.tv_prefect_information_choose_open_bank:
			
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			// A second tap while the bank popup is showing dismisses it and returns.
			if (mSingleWindow != null && mSingleWindow.isShowing()) {
				mSingleWindow.dismiss();
				return;
			} else {
				mSingleWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			}
			
			break;

		case R.id.tv_prefect_information_choose_province:
			
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			
			if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
				mDoubleWindow.dismiss();
				return;
			} else {
				mDoubleWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
				
			}
			
			break;

		case R.id.tv_prefect_information_choose_branch:
			mEtIdCard.setFocusable(false);
			mEtBankCard.setFocusable(false);
			// The branch search needs a bank and an area because it receives both codes; its
			// result returns under request code 2002.
			if (isFinishOpenBank && isFinishProvince) {
				Intent intent = new Intent(UIPerfectInformation.this,
						UISearchBranch.class);
				intent.putExtra("bankCode", bankCode);
				intent.putExtra("areaCode", areaCode);
				startActivityForResult(intent, 2002);

			} else {
				Tools.showNotify(this, getString(R.string.branch_open_hint));
			}
			break;

		case R.id.tv_double_choose_cancel:
			if (mDoubleWindow != null && mDoubleWindow.isShowing()) {
				mDoubleWindow.dismiss();
			}
			break;

		case R.id.tv_double_choose_finish:
			// Confirming needs a loaded city list, since both picker positions index into the
			// lists. For example, positions 3 and 0 show province 3's name followed by the first
			// city's name, and that city's id becomes areaCode, clearing the branch if the id
			// changed.
			if (mDoubleWindow != null && mDoubleWindow.isShowing() && !cityByCode.isEmpty()) {
				mDoubleWindow.dismiss();
				mTvOpenProvince.setTextColor(getResources().getColor(R.color.title_text));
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
				
				// A new area invalidates the earlier area check, so it is reset and requested
				// again at once.
				isCheckAreaSuc = false;
				mMexModel.checkArea(areaCode, mcheckAreaCall);// 校验地区ID
			}
			break;

		case R.id.tv_single_choose_cancel:
			if (mSingleWindow != null && mSingleWindow.isShowing()) {
				mSingleWindow.dismiss();
			}
			break;

		case R.id.tv_single_choose_finish:
			// Confirming needs a loaded bank list because the picker position indexes banklist;
			// the final text shown is the entry's getText value, set after the bank name.
			if (mSingleWindow != null && mSingleWindow.isShowing() && !banklist.isEmpty()) {
				mSingleWindow.dismiss();
				mTvOpenBank.setTextColor(getResources().getColor(R.color.title_text));
				isFinishOpenBank = true;
				bankId = mSinglePicker.getSelected();
				info.setBankCurrentLocation(bankId);
				mTvOpenBank.setText(banklist.get(bankId).getBankName());
				mBankName = banklist.get(bankId).getText();
				// A different bank id means the saved branch belongs to another bank, so it is
				// cleared.
				if (!TextUtils.equals(bankCode, banklist.get(bankId).getId())) {
					clearBranch();
				}
				bankCode = banklist.get(bankId).getId();
				AppLogger.info("bankCodebankCode======" + bankCode);
				mTvOpenBank.setText(mBankName);
				checkisEmpty();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK replies are read; the code reads data from them without a null check.
		if (resultCode == RESULT_OK) {
			if (1001 == requestCode) {
				compressPath1 = data.getStringExtra("compressPath1");
				compressPath2 = data.getStringExtra("compressPath2");
				compressPath3 = data.getStringExtra("compressPath3");
				mTvPhoto.setText(getString(R.string.take_photos_finish));
				mTvPhoto.setTextColor(getResources().getColor(R.color.title_text));
				isFinishPic = true;
				checkisEmpty();
			} else if (2002 == requestCode) {
				// The branch number goes into info at once; the branch name is saved only in
				// onPause.
				branchesBank = data.getStringExtra("branchesBank");
				cnapsNo = data.getStringExtra("cnapsNo");
				info.setSaveCnapsNo(cnapsNo);
				mTvBranch.setText(branchesBank);
				mTvBranch.setTextColor(getResources().getColor(R.color.title_text));
				isFinishBranch = true;
				checkisEmpty();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		init = true;// 滑动到默认的位置标识
	}

	/**
	 * 校验输入数据
	 */
	private boolean checkData() {
		// Empty fields are checked first, in screen order, then the format of name, ID card and
		// bank card; the first failure shows its message and returns false. The photo step is
		// judged by the label text of mTvPhoto.
		if ("".equals(Tools.s(mEtName))) {
			Tools.showNotify(this, getString(R.string.error_name_hint));
		} else if ("".equals(Tools.s(mEtIdCard))) {
			Tools.showNotify(this, getString(R.string.error_idcard_hint));
		} else if ("".equals(Tools.s(mEtBankCard))) {
			Tools.showNotify(this, getString(R.string.error_bankcard_hint));
		} else if ("".equals(Tools.s(mTvPhoto))) {
			Tools.showNotify(this, getString(R.string.error_photo_hint));
		} else if ("".equals(Tools.s(mTvOpenBank))) {
			Tools.showNotify(this, getString(R.string.error_open_bank_hint));
		} else if ("".equals(Tools.s(mTvOpenProvince))) {
			Tools.showNotify(this, getString(R.string.error_province_hint));
		} else if ("".equals(Tools.s(mTvBranch))) {
			Tools.showNotify(this, getString(R.string.error_branch_hint));
		} else if (!Tools.checkNameChese(Tools.s(mEtName))) { // 姓名
			Tools.showNotify(this, getString(R.string.error_name_hint1));
		} else if (!Tools.isIDCard(Tools.s(mEtIdCard))) {
			Tools.showNotify(this, getString(R.string.regist_id_card_rules));
		} else if (!Tools.checkBankCard(Tools.s(mEtBankCard))) {
			Tools.showNotify(this, getString(R.string.regist_bank_card_rules));
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 检查输入框内容是否为空，是否填写完毕
	 */
	private void checkisEmpty() {
		// The three text fields must be non-empty and all four pick flags set; any other state
		// turns the button back to gray and unclickable.
		if (!"".equals(Tools.s(mEtName)) && !"".equals(Tools.s(mEtIdCard))
				&& !"".equals(Tools.s(mEtBankCard)) && isFinishPic
				&& isFinishOpenBank && isFinishProvince && isFinishBranch) {
			mBtFinish.setBackgroundResource(R.drawable.selector_button_manage_bg);
			mBtFinish.setClickable(true);
		} else {
			mBtFinish.setBackgroundResource(R.drawable.shape_bt_gray);
			mBtFinish.setClickable(false);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	/**
	 * A branch belongs to one bank and area, so it is dropped when either of them changes.
	 */
	private void clearBranch() {
		// Clearing isFinishBranch makes the next checkisEmpty disable the finish button until a
		// new branch is picked.
		branchesBank = "";
		cnapsNo = "";
		mTvBranch.setText("");
		isFinishBranch = false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Shared by all three text fields: the ID card pass is dropped only while the ID field has
		// focus, and every edit re-evaluates the finish button.
		if (mEtIdCard.hasFocus()) {
			isCheckIdCardSuc = false;
		}
		checkisEmpty();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The draft is saved on every pause, so leaving for the photo or branch screens and
		// returning keeps the entries through initViews.
		info.setSaveName(Tools.s(mEtName));
		info.setSaveIdCard(Tools.s(mEtIdCard));
		info.setSavePhotopath1(compressPath1);
		info.setSavePhotopath2(compressPath2);
		info.setSavePhotopath3(compressPath3);
		info.setSaveBankCard(Tools.s(mEtBankCard));
		info.setSaveOpenBank(Tools.s(mTvOpenBank));
		
		info.setSaveProvince(mProvince);
		info.setSaveCity(mCity);
		
		info.setSaveBranch(Tools.s(mTvBranch));
		info.setSaveCnapsNo(cnapsNo);

		info.setBankCode(bankCode);
		info.setAreaCode(areaCode);

		info.setBankCurrentLocation(bankId);
		info.setProvinceCurrentLocation(provinceCode);
		info.setCityCurrentLocation(cityCode);

		AppContext.setPerfectInfo(this, info);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message 1122 is handled; its obj is shown as a notice.
			switch (msg.what) {
			case 1122:
				Tools.showNotify(UIPerfectInformation.this, msg.obj.toString());
				break;
			}
		}
	};

	/**
	 * Builds full-screen popups for the bank and province/city pickers; each layout holds its
	 * picker under the same view id, so lookups are scoped to their own inflated view.
	 */
	public void initPopWindow() {

		View sigleView = LayoutInflater.from(this).inflate(
				R.layout.dialog_single_choose, null);
		mSingleWindow = new PopupWindow(sigleView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, false);
		mSingleWindow.setOutsideTouchable(true);

		sigleView.findViewById(R.id.tv_single_choose_finish)
				.setOnClickListener(this);
		sigleView.findViewById(R.id.tv_single_choose_cancel)
				.setOnClickListener(this);
		((TextView) sigleView.findViewById(R.id.tv_single_choose_title))
				.setText("请选择开户行");

		mSinglechooser = (SingleSpinner) sigleView
				.findViewById(R.id.dp_date_picker);

		mSinglePicker = mSinglechooser.getChooser();

		

		View doubleView = LayoutInflater.from(this).inflate(
				R.layout.dialog_double_choose, null);
		mDoubleWindow = new PopupWindow(doubleView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, false);
		mDoubleWindow.setOutsideTouchable(true);

		doubleView.findViewById(R.id.tv_double_choose_finish)
				.setOnClickListener(this);
		doubleView.findViewById(R.id.tv_double_choose_cancel)
				.setOnClickListener(this);
		((TextView) doubleView.findViewById(R.id.tv_double_choose_title))
				.setText("请选择开户省市");

		mDoubleChooser = (DoubleSpinner) doubleView
				.findViewById(R.id.dp_date_picker);

		mParentPicker = mDoubleChooser.getParentPicker();
		mSubPicker = mDoubleChooser.getSubPicker();

		// The two arrays are paired by index, name with code; the code array needs at least as
		// many entries as the name array.
		String[] arr1 = this.getResources()
				.getStringArray(R.array.province_array);
		String[] arr2 = this.getResources()
				.getStringArray(R.array.province_code);

		for (int i = 0; i < arr1.length; i++) {
			provinceList.add(new AreaBean(arr1[i], arr2[i]));
		}

		mParentPicker.setData(UIPerfectInformation.this.provinceList);

		mParentPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {

			@Override
			public void selecting(int id, String id2, String text) {

			}

			@Override
			public void endSelect(int id, String id2, String text) {
				// When scrolling stops, the province's code is used to fetch its cities, which
				// arrive in mFindCityObserver.
				mMexModel.findCitysByCode(id2, mFindCityObserver);

			}
		});

		mSubPicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {

			@Override
			public void selecting(int id, String id2, String text) {

			}

			@Override
			public void endSelect(int id, String id2, String text) {
				
			}
		});
		
		mSinglePicker.setOnSelectListener(new ScrollerObjectPicker.OnSelectListener() {
			
			@Override
			public void selecting(int id, String id2, String text) {
				
			}
			
			@Override
			public void endSelect(int id, String id2, String text) {
				
			}
		});

		// Positions the province picker at the saved province, after its data is set.
		mParentPicker.setDefault(info.getProvinceCurrentLocation());// 设置默认的位置
		
	}

	private void getCity(final String provinceCode) {
		// The city list is loaded on the pool thread and handed to the picker on the UI thread; an
		// empty list leaves the picker unchanged.
		AppContext.mPool.execute(new Runnable() {
			
			@Override
			public void run() {
				cityByCode = mModel.getCityByCode(provinceCode);
				if (!cityByCode.isEmpty()) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mSubPicker.setData(cityByCode);
							if (init) {
								init = false;
								mSubPicker.setDefault(info.getCityCurrentLocation()); // 城市默认位置
							} else {
								mSubPicker.setDefault(0);
							}
						}
					});
				};
			}
		});
		
	}
	
	
	private SimpleObserver<City> mFindCityObserver = new SimpleObserver<City>(){

		@Override
		public void onNext(City city) {
			// A null or empty reply keeps the previous cities. For example, with init true the
			// first list is placed at the saved city position and init is cleared; a later
			// province change starts at position 0.
			if (city.data != null && !city.data.isEmpty()) {
				cityByCode.clear();
				cityByCode.addAll(city.data);
				
				mSubPicker.setData(city.data);
				if (init) {
					init = false;
					mSubPicker.setDefault(info.getCityCurrentLocation()); // 城市默认位置
				} else {
					mSubPicker.setDefault(0);
				}
			}
		}
		
	};
}
