/*
 * Collects three photos, each through a camera capture followed by a crop screen, and hands their
 * paths back to the calling activity. A tap on a slot stores the slot in EnterFlag and starts
 * TakePicture, which points the camera at a fixed file saved in currPicPath. The camera result
 * posts PROCESS_PIC to mHandler, which opens UICutPic with request code 1001. The crop result
 * fills the slot chosen by EnterFlag, starts compressPicture and records the path in perfectInfo,
 * which onPause stores through AppContext and initViews reloads. The header buttons and the back
 * key return the three crop paths only when checkIsEmpty finds every slot filled.
 */
package com.bramelin.mobile.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UICutPic;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;
import com.bramelin.mobile.widget.RoundImageView;
import com.bramelin.okhttp.responseBean.PerfectInfoBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class UITakePhotos extends Activity implements View.OnClickListener {

	/**
	 * Handler message that opens the crop screen for currPicPath.
	 */
	public static final int PROCESS_PIC = 5;

	public static final int NET_CONN_FAILED = 9;

	public static final int PROCESS_PIC_FINISH = 6;

	/**
	 * Request code for the camera; the crop screen uses the literal 1001.
	 */
	public static final int REQ_FLAG_FROM_CAMERA = 11;

	public static final int REQ_FLAG_FROM_PHOTO = 12;

	private RoundImageView mIvPicOne, mIvPicTwo, mIvPicThree;
	private LinearLayout mLlPart1;
	private ScrollView mSlPart2;
	private String mPhotoPath, currPicPath;
	private Bitmap mBitmap;
	private TextView mTvRight;
	/**
	 * cropfilePath holds the latest crop and is read by the compressPicture thread; cropfilePath1
	 * to cropfilePath3 hold one slot each and are returned as extras.
	 */
	private String cropfilePath, cropfilePath1, cropfilePath2, cropfilePath3;
	/**
	 * Set when a slot holds a photo, either restored in initViews or cropped in onActivityResult;
	 * checkIsEmpty reads them.
	 */
	private boolean isUpLoadOne, isUpLoadTwo, isUpLoadThree;
	String filePath;
	private Bitmap mBitmaptemp;
	/**
	 * Slot 1–3 of the last tap; it picks which slot a crop result fills and is passed to UICutPic.
	 */
	private int EnterFlag;
	private PerfectInfoBean perfectInfo;
	private int drawWidth = 350;
	private int drawHeight = 350;
	/**
	 * This flag is static, so all instances share it. It is set when a photo slot is tapped and
	 * cleared in onActivityResult whatever the outcome, which blocks a second launch in between.
	 */
	private static boolean isTakePhotoing=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_take_photos);
		initViews();
	}
	private void initViews() {
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// A screen 320 px wide makes both 320; wider screens keep 350.
		if (width < drawWidth) {
			drawWidth = width;
			drawHeight = width;
		}
		((TextView) findViewById(R.id.tv_header_title))
				.setText(R.string.take_photos_title);
		findViewById(R.id.tv_header_left_btn).setOnClickListener(this);
		mTvRight = (TextView) findViewById(R.id.tv_header_right_btn);
		mTvRight.setVisibility(View.VISIBLE);
		mTvRight.setOnClickListener(this);
		mTvRight.setText(R.string.fu_finish);

		mIvPicOne = (RoundImageView) findViewById(R.id.iv_take_photos_one);
		mIvPicTwo = (RoundImageView) findViewById(R.id.iv_take_photos_two);
		mIvPicThree = (RoundImageView) findViewById(R.id.iv_take_photos_three);
		mIvPicOne.setOnClickListener(this);
		mIvPicTwo.setOnClickListener(this);
		mIvPicThree.setOnClickListener(this);
		mLlPart1 = (LinearLayout) findViewById(R.id.ll_part1);
		mSlPart2 = (ScrollView) findViewById(R.id.sl_part2);

		perfectInfo = AppContext.getPerfectInfo();
		if(perfectInfo==null){
			perfectInfo = new PerfectInfoBean();
		}
		if (perfectInfo != null) {
			// A slot is restored only when its saved path is non-empty: the file is decoded into
			// the view, and the slot is marked present and given that path.
			if (!"".equals(perfectInfo.getSavePhotopath1())
					&&perfectInfo.getSavePhotopath1()!=null) {
				mIvPicOne.setImageBitmap(BitmapFactory
						.decodeFile(perfectInfo.getSavePhotopath1()));
				isUpLoadOne = true;
				cropfilePath1 = perfectInfo.getSavePhotopath1();
			}
			if (!"".equals(perfectInfo.getSavePhotopath2())
					&&perfectInfo.getSavePhotopath2()!=null) {
				mIvPicTwo.setImageBitmap(BitmapFactory
						.decodeFile(perfectInfo.getSavePhotopath2()));
				isUpLoadTwo = true;
				cropfilePath2 = perfectInfo.getSavePhotopath2();
			}
			if (!"".equals(perfectInfo.getSavePhotopath3())
					&&perfectInfo.getSavePhotopath3()!=null) {
				mIvPicThree.setImageBitmap(BitmapFactory
						.decodeFile(perfectInfo.getSavePhotopath3()));
				isUpLoadThree = true;
				cropfilePath3 = perfectInfo.getSavePhotopath3();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// With all three photos this returns the paths as RESULT_OK. Otherwise checkIsEmpty shows
		// its notice and the screen closes without setting a result.
		case R.id.tv_header_left_btn:
			if (checkIsEmpty()) {
				Intent intent = getIntent();
				// The compressPath extras carry the crop paths cropfilePath1 to cropfilePath3, not
				// the files written by compressPicture.
				intent.putExtra("compressPath1", cropfilePath1);
				intent.putExtra("compressPath2", cropfilePath2);
				intent.putExtra("compressPath3", cropfilePath3);
				setResult(RESULT_OK, intent);
				finish();

			} else {
				finish();
			}
			break;
		case R.id.iv_take_photos_one:
			// EnterFlag changes even while a capture is running, so the latest tap decides which
			// slot the pending crop fills.
			EnterFlag = 1;
			if(!isTakePhotoing){
				isTakePhotoing = true;
				new TakePicture().start();
			}
			break;
		case R.id.iv_take_photos_two:
			EnterFlag = 2;
			if(!isTakePhotoing){
				isTakePhotoing = true;
				new TakePicture().start();
			}
			break;
		case R.id.iv_take_photos_three:
			EnterFlag = 3;
			if(!isTakePhotoing){
				isTakePhotoing = true;
				new TakePicture().start();
			}
			break;
		// Done closes the screen only when all three photos are present; otherwise it stays open
		// after the notice.
		case R.id.tv_header_right_btn: // 完成
			if (checkIsEmpty()) {
				Intent intent = getIntent();
				intent.putExtra("compressPath1", cropfilePath1);
				intent.putExtra("compressPath2", cropfilePath2);
				intent.putExtra("compressPath3", cropfilePath3);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_FLAG_FROM_CAMERA) {
				// The camera has written into the file at currPicPath; the crop screen is opened
				// through the handler.
				mHandler.sendEmptyMessage(PROCESS_PIC);
			} else if (requestCode == 1001) {
				switch (EnterFlag) {
				case 1:
					// Sets both the shared path that compressPicture reads and the path for this
					// slot.
					cropfilePath = cropfilePath1 = data.getStringExtra("cropImagePath");
					FileInputStream is;
					try {
						is = new FileInputStream(cropfilePath1);
						mBitmap = BitmapFactory.decodeStream(is);
						// If the file cannot be opened, mBitmap keeps its previous value and the
						// slot is still marked present.
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mIvPicOne.setImageBitmap(mBitmap);
					isUpLoadOne = true;
					// The names front, behind and hold choose the compressed file name for slots
					// 1, 2 and 3.
					compressPicture("front");
					perfectInfo.setSavePhotopath1(cropfilePath1);
					break;
				case 2:
					cropfilePath = cropfilePath2 = data.getStringExtra("cropImagePath");
					FileInputStream is1;
					try {
						is1 = new FileInputStream(cropfilePath2);
						mBitmap = BitmapFactory.decodeStream(is1);
						is1.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mIvPicTwo.setImageBitmap(mBitmap);
					isUpLoadTwo = true;
					compressPicture("behind");
					perfectInfo.setSavePhotopath2(cropfilePath2);
					break;
				case 3:
					cropfilePath = cropfilePath3 = data.getStringExtra("cropImagePath");
					FileInputStream is2;
					try {
						is2 = new FileInputStream(cropfilePath3);
						mBitmap = BitmapFactory.decodeStream(is2);
						is2.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mIvPicThree.setImageBitmap(mBitmap);
					isUpLoadThree = true;
					compressPicture("hold");
					perfectInfo.setSavePhotopath3(cropfilePath3);
					break;
				}
			}

		} else {
			// Clearing currPicPath makes any later PROCESS_PIC skip the crop screen.
			currPicPath = "";
		}
		// Cleared after every camera or crop result, successful or not, so the next slot tap can
		// start a capture.
		isTakePhotoing = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes any dialog shown through Tools for every message, before the message type is
			// checked.
			Tools.closeDialog();
			switch (msg.what) {
			case PROCESS_PIC: // 打开裁剪界面
				if (!TextUtils.isEmpty(currPicPath)) {
					Intent intent = new Intent(UITakePhotos.this,
							UICutPic.class);
					intent.putExtra("mPhotoPath", currPicPath);
					intent.putExtra("EnterFlag", EnterFlag);
					startActivityForResult(intent, 1001);
				}
				break;
			}

		}
	};
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy－MM－ddd HH:mm:ss");
	/**
	 * Raw camera shots go to the open subfolder of this folder, under the external storage root.
	 */
	private String SDCARD_FOLDER = Environment.getExternalStorageDirectory()
			+ "/lefu_tong";

	private String OPEN_USER_PIC_FOLDER = SDCARD_FOLDER + "/open/";

	private class TakePicture extends Thread {

		@Override
		public void run() {
			//系统常量， 启动相机的关键
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("android.intent.extra.title", "TakePhoto");
			File folder = new File(OPEN_USER_PIC_FOLDER);
			if (!folder.exists())
				folder.mkdirs();

			// The name is fixed, so each capture for any slot overwrites the same file; the crop
			// step produces the per-slot files.
			filePath = OPEN_USER_PIC_FOLDER +"321.jpg";
			File file = new File(filePath);
			// A failure to create the file is ignored, and the camera is still given its Uri.
			if (!file.exists())
				try {
					file.createNewFile();
				} catch (IOException e) {
				}
			// Set before the camera starts so PROCESS_PIC finds the path when the result arrives.
			currPicPath = filePath;
			intent.putExtra("mime_type", "image/jpeg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, REQ_FLAG_FROM_CAMERA);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the paths recorded in onActivityResult so initViews can restore the slots next
		// time.
		AppContext.setPerfectInfo(this, perfectInfo);
	}
	/**
	 * 检查3张照片是否都已拍摄
	 * 
	 * @return 都已拍摄返回true，否则提示并返回false
	 */
	private boolean checkIsEmpty() {
		// Only the notice for the first missing slot is shown.
		if (!isUpLoadOne) { 
			Tools.showNotify(this, getString(R.string.take_photos_one));
		} else if (!isUpLoadTwo) {
			Tools.showNotify(this, getString(R.string.take_photos_two));
		} else if (!isUpLoadThree) {
			Tools.showNotify(this, getString(R.string.take_photos_three));
		} else {
			return true;
		}
		return false;
	}
	public static final int DES_PIC_WIDTH = 1024;
	public static final int DES_PIC_HEIGHT = 768;
	/**
	 * The width and height go to Tools.compressImgResize, and these two size bounds go to
	 * Tools.compressBmpToFile.
	 */
	public static final int DES_PIC_MAX_SIZE = 200;
	public static final int DES_PIC_MIN_SIZE = 50;

	/**
	 * 在后台线程中压缩图片，保存为 name.jpg
	 */
	private void compressPicture(final String name) {
		new Thread() {
			@Override
			public void run() {
				// Reads the shared cropfilePath when the thread runs, not when it is started.
				Bitmap bitmap = Tools.compressImgResize(cropfilePath,
						DES_PIC_WIDTH, DES_PIC_HEIGHT);
				// Written to the app's Pictures folder under its external files directory; slot 2,
				// for example, gives ".../behind.jpg".
				mPhotoPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
						.getAbsolutePath() + "/" + name + ".jpg";
				Tools.compressBmpToFile(bitmap, DES_PIC_MIN_SIZE,
						DES_PIC_MAX_SIZE, mPhotoPath);
				// mHandler has no case for PROCESS_PIC_FINISH, so this message only triggers
				// Tools.closeDialog.
				UIHelper.sendMsgToHandler(mHandler, PROCESS_PIC_FINISH,
						mPhotoPath);
			}
		}.start();
	}
	/**
	 * 使用返回键的时候判断是否需要返回3张图片
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the left header button and then returns false without calling super;
		// every other key goes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (checkIsEmpty()) {
				Intent intent = getIntent();
				intent.putExtra("compressPath1", cropfilePath1);
				intent.putExtra("compressPath2", cropfilePath2);
				intent.putExtra("compressPath3", cropfilePath3);
				setResult(RESULT_OK, intent);
				finish();

			} else {
				finish();
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
