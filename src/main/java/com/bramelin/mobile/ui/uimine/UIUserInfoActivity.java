/*
 * Shows the logged-in user's profile and lets the user replace the avatar. initViews fills the
 * views from the MinePageDataBean passed in the intent. It loads the avatar from a URL built from
 * AppContext's login key, customer number and user name. Tapping the avatar starts
 * UITakePictureActivity for a result; onActivityResult uploads the returned file through
 * MobileExtraserverModel, and the upload callback sets AppContext.hasNewHeaderImg and reloads the
 * avatar. onResume reloads the avatar on each return, clearing Fresco's caches first whenever that
 * flag is set.
 */
package com.bramelin.mobile.ui.uimine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.base.BaseActivity;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.model.MobileExtraserverModel;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.okhttp.callback.GenericsCallback2;
import com.bramelin.okhttp.responseBean.JSONEntity;
import com.bramelin.okhttp.responseBean.MinePageDataBean;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 用户信息
 */
public class UIUserInfoActivity extends BaseActivity implements View.OnClickListener {
	@BindView(R.id.tv_header_title)
	TextView mHeaderTitle;
	@BindView(R.id.iv_header_left_btn)
	ImageView mHeaderLeftBtn;
	@BindView(R.id.sv_user_image)
	SimpleDraweeView mUserImage;
	@BindView(R.id.tv_user_name)
	TextView mUserName;
	@BindView(R.id.tv_user_phone)
	TextView mUserPhone;
	@BindView(R.id.tv_user_id)
	TextView mUserId;
	@BindView(R.id.rl_user_card)
	RelativeLayout mRlUserCard;
	@BindView(R.id.tv_user_card)
	TextView mTvUserCard;

	/**
	 * Profile data read from the intent extra "mInfoBean"; when it is absent, the name, phone, ID
	 * and card views keep their layout text.
	 */
	private MinePageDataBean mInfoBean;
	private MobileExtraserverModel mModel;
	/**
	 * Cleared when the picture screen is launched and set again in onActivityResult, so repeated
	 * taps on the avatar cannot start a second picture screen while one is open.
	 */
	private boolean isClickable = true;
	private String event_id = "user_info_page";
	private Bitmap bitmap;

	/**
	 * Closes the progress dialog shown before the upload. Only for a non-null response does it
	 * mark a new avatar in AppContext, so later resumes also bypass the image cache, and reload
	 * the avatar now.
	 */
	private GenericsCallback2<JSONEntity<Object>> mUploadHeadeImgCall = new GenericsCallback2<JSONEntity<Object>>() {
		@Override
		public void onResponse(JSONEntity<Object> response, int id) {
			Tools.closeDialog();
			A.e("图片上传返回");
			if (response != null) {
				Tools.showNotify(UIUserInfoActivity.this, "头像上传成功");
				AppContext.hasNewHeaderImg = true;
				setHeaderImg();
			}
		}
	};



	@Override
	public int layoutResId() {
		return R.layout.userinfo_layout ;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void initViews() {
		mHeaderTitle.setText("我的资料");
		mHeaderLeftBtn.setVisibility(View.VISIBLE);

		mInfoBean = (MinePageDataBean) getIntent().getSerializableExtra("mInfoBean");
		if (mInfoBean != null) {
			String imageUrl = "http://v.headimg.example/mes/user/downloadHeadImg?loginKey="+ AppContext.getLoginKey()+"&customerNo="+AppContext.getCustomerNo()+
					"&phoneNo="+AppContext.getUserName();
			mUserImage.setImageURI(Uri.parse(ServerAddress.url(imageUrl)));
			mUserName.setText(mInfoBean.getName());
			mUserPhone.setText(Tools.hidePhoneNoWithPodint(mInfoBean.getPhone()));
			mUserId.setText(Tools.hideIdNoWithPoint(mInfoBean.getCertNo()));
			// Shows the bank name, the first four card digits, a fixed masked middle and
			// Tools.showLastFour of the number; a non-empty card number must have at least four
			// characters or substring throws.
			if(!TextUtils.isEmpty(mInfoBean.getCardNo()))
				 mTvUserCard.setText(mInfoBean.getBankName()+" "+mInfoBean.getCardNo().substring(0, 4)+" ···· ···· "+
						Tools.showLastFour(mInfoBean.getCardNo()));
		}
		mModel = new MobileExtraserverModel(this);
	}

	@OnClick({R.id.iv_header_left_btn,R.id.sv_user_image,R.id.rl_user_card})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_header_left_btn:
			Tools.dataCount(UIUserInfoActivity.this, event_id, "user_info", "返回");
			this.finish();
			break;
		case R.id.sv_user_image: // 上传拍照
			Tools.dataCount(UIUserInfoActivity.this, event_id, "user_info", "修改头像");
			if (isClickable) {
				isClickable = false;
				Intent intent = new Intent(UIUserInfoActivity.this,
						UITakePictureActivity.class);
				// Request code 0 is never checked in onActivityResult, which treats any OK result
				// carrying data as a photo.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.activity_down_in,
						R.anim.activity_down_out);
			}
			break;
		case R.id.rl_user_card:
			Tools.dataCount(UIUserInfoActivity.this, event_id, "user_info", "结算卡");
			if(Tools.checkIsBindCustomer(this)){
				Intent intent = new Intent(UIUserInfoActivity.this,UISettleCard.class);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reset before any check, so a cancelled or failed picture screen still re-enables the
		// avatar tap.
		isClickable = true;
		A.e("onActivityResult---photo_path---resultCode---"+resultCode);
		if (data != null && resultCode == RESULT_OK) {

			String picPath = data.getStringExtra("photo_path");
			if (TextUtils.isEmpty(picPath)) {
				Toast.makeText(this, "图片上传路径出错", Toast.LENGTH_SHORT).show();
				return;
			} else {
				A.e("图片路径---" + picPath);
				bitmap = BitmapFactory.decodeFile(picPath);
				File file = new File(picPath);
				A.e("文件大小"+file.length());
				// Without network the user is notified and nothing is uploaded; the chosen file is
				// dropped.
				if (!Tools.isNetAvail(UIUserInfoActivity.this)) {
					Tools.showNotify(UIUserInfoActivity.this, getResources().getString(R.string.no_net));
					return;
				} else {
					// The dialog shown here is closed in mUploadHeadeImgCall, so it stays up until
					// the upload responds.
					if (AppContext.getCustomerNo()!=null) {
						Tools.showDialog(UIUserInfoActivity.this);
						A.e("customerNo---"+AppContext.getCustomerNo()+"---phone---"+AppContext.getUserName());
						mModel.upLoadHeadImage(file,mUploadHeadeImgCall);
					} else {
						Tools.showNotify(UIUserInfoActivity.this, "用户编号为空");
					}
				}
			}
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
		// While hasNewHeaderImg is set, each resume clears the caches; otherwise the avatar may
		// come from Fresco's cache.
		if(AppContext.hasNewHeaderImg){

			setHeaderImg();
		}else{
			setCacheHImg();
		}
	}


	private void setHeaderImg(){
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		// The avatar URL is the same before and after an upload, so Fresco's memory and disk
		// caches are cleared to make it fetch the newly uploaded picture instead of the cached
		// one.
		imagePipeline.clearCaches();
		String imageUrl = "http://v.headimg.example/mes/user/downloadHeadImg?loginKey="+ AppContext.getLoginKey()+"&customerNo="+AppContext.getCustomerNo()+
				"&phoneNo="+AppContext.getUserName();
		mUserImage.setImageURI(Uri.parse(ServerAddress.url(imageUrl)));
	}
	private void setCacheHImg(){
		String imageUrl = "http://v.headimg.example/mes/user/downloadHeadImg?loginKey="+ AppContext.getLoginKey()+"&customerNo="+AppContext.getCustomerNo()+
				"&phoneNo="+AppContext.getUserName();
		mUserImage.setImageURI(Uri.parse(ServerAddress.url(imageUrl)));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}
}
