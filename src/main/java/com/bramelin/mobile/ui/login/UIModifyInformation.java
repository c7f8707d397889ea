/*
 * Lets the user complete a profile with a name, an ID number and three photos, then uploads the
 * photos. The name and ID are filled from loadUserInfo when the screen opens. The photo paths come
 * back from UITakePhotos through onActivityResult. checkisEmpty runs after every text change and
 * after the photo result, and it makes the finish view clickable only when both texts are
 * non-empty and the photos have returned. Tapping finish sends the three files with the customer
 * number through reUploadCardImg, and a non-null reply closes the screen.
 */
package com.bramelin.mobile.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.widget.ExpandableEditText;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.UserInfoBean;
import com.bramelin.okhttp.retrofit.SimpleObserver;

import java.io.File;

/**
 * 完善信息
 *
 */
public class UIModifyInformation extends Activity implements View.OnClickListener{

	private TextView mEtName;
	private ExpandableEditText mEtIdCard;
	private TextView mTvPhoto;
	private TextView mBtFinish;
	private MobileExtraserverModel mMesModel;
	/**
	 * These paths come from the UITakePhotos result extras and are read only when finish is
	 * tapped.
	 */
	private String compressPath1;
	private String compressPath2;
	private String compressPath3;
	/**
	 * Set once a RESULT_OK photo result arrives; nothing here sets it back to false.
	 */
	private boolean isFinishPic;
	private final int NET_CONN_FAILED=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_information);
		initViews();
	}

	private void initViews() {
		((TextView)findViewById(R.id.tv_header_title)).setText(getString(R.string.perfect_infomation_title));
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		mEtName=(TextView)findViewById(R.id.et_prefect_information_name);
		mEtIdCard=(ExpandableEditText)findViewById(R.id.et_prefect_information_idcard);
		mTvPhoto=(TextView)findViewById(R.id.tv_prefect_information_choose_photo);
		mTvPhoto.setOnClickListener(this);
		mBtFinish=(TextView)findViewById(R.id.bt_prefect_information_finish);
		mBtFinish.setOnClickListener(this);
		// The finish view starts gray and unclickable; it is switched with setClickable rather
		// than setEnabled.
		mBtFinish.setBackgroundResource(R.drawable.shape_bt_gray);
		mBtFinish.setClickable(false);
		mEtName.addTextChangedListener(mInputWatcher);
		mEtIdCard.addTextChangedListener(mInputWatcher);
		mMesModel=new MobileExtraserverModel(this);
		Tools.showDialog(this);
		// The progress dialog opened here is closed in onNext of loadUserInfoCall.
		mMesModel.loadUserInfo(AppContext.getCustomerNo(), loadUserInfoCall);
	}

	/**
	 * Only afterTextChanged does work: it re-runs checkisEmpty on every edit to either field.
	 */
	private final TextWatcher mInputWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			checkisEmpty();
		}
	};

	private SimpleObserver<JSONEntity<UserInfoBean>> loadUserInfoCall = new SimpleObserver<JSONEntity<UserInfoBean>>() {
		@Override
		public void onNext(final JSONEntity<UserInfoBean> userInfoBeanJSONEntity) {
			Tools.closeDialog();
			// Fills the name and ID number from the server. checkisEmpty runs through the text
			// watchers; the button stays disabled until the photos return.
			mEtIdCard.setText(userInfoBeanJSONEntity.getObject().getIdNo());
			mEtName.setText(userInfoBeanJSONEntity.getObject().getAccountName());
		}
	};

	private GenericsCallback2<JSONEntity> mPerfectInfoCall=new GenericsCallback2<JSONEntity>() {
		@Override
		public void onResponse(JSONEntity response, int id) {
			// On a non-null response this closes the dialog, shows a success notice and finishes
			// the screen.
			if (response != null) {
				Tools.closeDialog();
				Tools.showNotify(UIModifyInformation.this,"提交成功");
				finish();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tv_prefect_information_choose_photo:
				// The request code 1001 must match the value checked in onActivityResult.
				final Intent choosePhoto = new Intent(this,UITakePhotos.class);
				startActivityForResult(choosePhoto, 1001);
				break;

			case R.id.bt_prefect_information_finish:
				Tools.showDialog(UIModifyInformation.this);
				// This view is clickable only after isFinishPic is true, so by then the three
				// paths have been set from the photo result.
				mMesModel.reUploadCardImg(AppContext.getCustomerNo(),
						"pic1", new File(this.compressPath1),
						"pic2", new File(this.compressPath2),
						"pic3", new File(this.compressPath3),
						mPerfectInfoCall);
				break;

			case R.id.tv_header_left_btn:
				finish();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result or another request code leaves the paths, the label and the flag
		// unchanged.
		if(resultCode==RESULT_OK&&1001==requestCode){
			this.compressPath1=data.getStringExtra("compressPath1");
			this.compressPath2=data.getStringExtra("compressPath2");
			this.compressPath3=data.getStringExtra("compressPath3");
			mTvPhoto.setText(this.getString(R.string.take_photos_finish));
			mTvPhoto.setTextColor(this.getResources().getColor(R.color.title_text));
			isFinishPic=true;
			// Photo completion is one of the three conditions, so the button state is checked
			// again here.
			checkisEmpty();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * 检查全部完成才能点击
	 */
	private void checkisEmpty(){
		// Example: if the name and ID are filled but isFinishPic is still false, the view stays
		// gray and unclickable.
		if("".equals(Tools.s(this.mEtName))||"".equals(Tools.s(this.mEtIdCard))||!isFinishPic){
			mBtFinish.setBackgroundResource(R.drawable.shape_bt_gray);
			mBtFinish.setClickable(false);
		}else{
			mBtFinish.setBackgroundResource(R.drawable.selector_button_manage_bg);
			mBtFinish.setClickable(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
