/*
 * Collects three photos for a user profile, one per tappable slot, and returns their cropped file
 * paths to the caller. Tapping a slot records it in EnterFlag and, unless a capture is already
 * running, starts TakePicture, which launches the camera to write into a fixed file. A successful
 * capture posts PROCESS_PIC to mHandler, which opens UICutPic with that file. The crop result is
 * decoded into the slot, marked as taken, recompressed on a background thread and stored in
 * perfectInfo. Slots are restored from perfectInfo in initViews, onPause writes it back to
 * AppContext, and leaving with all three slots filled sets RESULT_OK with the paths.
 */
package com.lansavex.bramelin.mobile.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.ui.UICutPic;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.widget.RoundImageView;
import com.lansavex.bramelin.okhttp.responseBean.MePerfectInfoBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class UITakePhotos extends Activity implements View.OnClickListener {
	public final static int REQ_FLAG_FROM_CAMERA = 11; // 拍照获取图
	public final static int REQ_FLAG_FROM_PHOTO = 12; // 从相册获取图
	/**
	 * The what value posted by onActivityResult after a successful capture; mHandler then opens
	 * the cropper.
	 */
	public static final int PROCESS_PIC = 5;
	/**
	 * Sent by compressPicture once the compressed file is written; mHandler has no case for it, so
	 * only closeDialog runs.
	 */
	public static final int PROCESS_PIC_FINISH = 6;
	public static final int NET_CONN_FAILED = 9;
	private RoundImageView mIvPicOne;
	private RoundImageView mIvPicTwo;
	private RoundImageView mIvPicThree;
	private Bitmap mBitmap;
	/**
	 * Camera output file path, set by TakePicture and copied into currPicPath.
	 */
	String filePath;
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy－MM－dd HH:mm:ss");
	private String SDCARD_FOLDER = Environment.getExternalStorageDirectory() + "/lefu_tong";
	private String OPEN_USER_PIC_FOLDER = SDCARD_FOLDER + "/open/";
	/**
	 * Square draw size, clamped to the screen width in initViews when the screen is narrower than
	 * 350.
	 */
	private int drawWidth = 350;
	private int drawHeight = 350;
	/**
	 * Size bounds passed to MeTools.compressBmpToFile for the recompressed copy.
	 */
	public static final int DES_PIC_MIN_SIZE = 50;
	public static final int DES_PIC_MAX_SIZE = 200;
	/**
	 * Bounds passed to MeTools.compressImgResize before compression.
	 */
	public static final int DES_PIC_WIDTH = 1024;
	public static final int DES_PIC_HEIGHT = 768;
	/**
	 * 临时存储路径 temporary storage path
	 */
	private String mPhotoPath;

	/**
	 * 临时存储裁剪路径 temporary storage cropping path
	 */
	private String cropfilePath;

	/**
	 * 裁剪图片路径 cropping picture path
	 */
	private String cropfilePath1;
	/**
	 * Crop paths for slots two and three; together with cropfilePath1, these are what the result
	 * intent carries under the compressPath keys.
	 */
	private String cropfilePath2;
	private String cropfilePath3;
	/**
	 * Camera file waiting to be cropped; onActivityResult clears it on a non-OK result, so
	 * PROCESS_PIC then opens no cropper.
	 */
	private String currPicPath;
	private LinearLayout mLlPart1;
	private ScrollView mSlPart2;
	private TextView mTvRight;
	/**
	 * Set when a slot has an image, either from a restored path or a finished crop; checkIsEmpty
	 * reads these flags.
	 */
	private boolean isUpLoadOne;
	private boolean isUpLoadTwo;
	private boolean isUpLoadThree;
	/**
	 * The slot (1, 2 or 3) tapped last; it is sent to UICutPic and decides which slot the crop
	 * result fills.
	 */
	private int EnterFlag;
	/**
	 * Shared profile data from AppContext; its stored paths restore the slots here, and onPause
	 * saves it back.
	 */
	private MePerfectInfoBean perfectInfo;
	private Bitmap mBitmaptemp;
	/**
	 * Static, so it is shared by every instance. It is set when a photo slot is tapped and cleared
	 * in onActivityResult whatever the result, which blocks a second launch in between.
	 */
	private static boolean isTakePhotoing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_activity_take_photos);
		initViews();
	}

	private void initViews() {
		Display display = this.getWindowManager().getDefaultDisplay();
		// Clamps the square draw size; for example, a screen 320 pixels wide gives 320x320 instead
		// of 350x350.
		int screenwidth = display.getWidth();
		if (screenwidth < drawWidth) {
			drawWidth = screenwidth;
			drawHeight = screenwidth;
		}

		TextView textView = (TextView) findViewById(R.id.tv_header_title);
		textView.setText(R.string.take_photos_title);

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

		perfectInfo = AppContext.getMePerfectInfo();

		// A stored non-empty path marks the slot as taken and is reused as its crop path without a
		// new capture. A null path fails the second test, since "".equals(null) is false.
		if (!"".equals(perfectInfo.getSavePhotopath1()) && perfectInfo.getSavePhotopath1() != null) {
			mIvPicOne.setImageBitmap(BitmapFactory.decodeFile(perfectInfo.getSavePhotopath1()));
			isUpLoadOne = true;
			cropfilePath1 = perfectInfo.getSavePhotopath1();
		}

		if (!"".equals(perfectInfo.getSavePhotopath2()) && perfectInfo.getSavePhotopath2() != null) {
			mIvPicTwo.setImageBitmap(BitmapFactory.decodeFile(perfectInfo.getSavePhotopath2()));
			isUpLoadTwo = true;
			cropfilePath2 = perfectInfo.getSavePhotopath2();

		}

		if (!"".equals(perfectInfo.getSavePhotopath3()) && perfectInfo.getSavePhotopath3() != null) {
			mIvPicThree.setImageBitmap(BitmapFactory.decodeFile(perfectInfo.getSavePhotopath3()));
			isUpLoadThree = true;
			cropfilePath3 = perfectInfo.getSavePhotopath3();

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_header_left_btn:
			// With all three slots filled, the crop paths go back as RESULT_OK. Otherwise
			// checkIsEmpty names the missing slot and the screen closes without setting a result
			// here.
			if (checkIsEmpty()) {
				Intent data = getIntent();
				data.putExtra("compressPath1", cropfilePath1);
				data.putExtra("compressPath2", cropfilePath2);
				data.putExtra("compressPath3", cropfilePath3);
				this.setResult(RESULT_OK, data);
				finish();
			} else {
				finish();
			}
			break;
		case R.id.iv_take_photos_one:
			EnterFlag = 1;
			// The static flag lets only one capture start until onActivityResult clears it;
			// EnterFlag is still updated even when the tap is ignored.
			if (!isTakePhotoing) {
				isTakePhotoing = true;
				new TakePicture().start();
			}

			break;
		case R.id.iv_take_photos_two:
			EnterFlag = 2;
			if (!isTakePhotoing) {
				isTakePhotoing = true;
				new TakePicture().start();
			}
			break;
		case R.id.iv_take_photos_three:
			EnterFlag = 3;
			if (!isTakePhotoing) {
				isTakePhotoing = true;
				new TakePicture().start();
			}
			break;
		case R.id.tv_header_right_btn:
			// Unlike the left button, the finish button keeps the screen open when a slot is
			// missing.
			if (checkIsEmpty()) {
				Intent data = getIntent();
				data.putExtra("compressPath1", cropfilePath1);
				data.putExtra("compressPath2", cropfilePath2);
				data.putExtra("compressPath3", cropfilePath3);
				this.setResult(RESULT_OK, data);
				finish();
			}
			break;
		default:
			break;
		}
	}

	private class TakePicture extends Thread {
		@Override
		public void run() {
				// Every capture targets the same 321.jpg, so each new photo overwrites the last
				// camera file; the cropped copy from UICutPic is what the slot keeps.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("android.intent.extra.title", "TakePhoto");
				File dir = new File(OPEN_USER_PIC_FOLDER);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				filePath = OPEN_USER_PIC_FOLDER + "321.jpg";
				File file = new File(filePath);
				if(!file.exists()){
					try {
						file.createNewFile();
					} catch (IOException e) {
					}
				}
				currPicPath = filePath;
				intent.putExtra("mime_type", "image/jpeg");
				intent.putExtra("output", Uri.fromFile(file));
				// The result returns to onActivityResult as REQ_FLAG_FROM_CAMERA.
				startActivityForResult(intent, REQ_FLAG_FROM_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
			if (REQ_FLAG_FROM_CAMERA == requestCode) {
				// The cropper is opened through mHandler rather than directly here.
				mHandler.sendEmptyMessage(PROCESS_PIC);
			} else if (requestCode == 1001) {

				// 1001 is the request code mHandler uses for UICutPic. EnterFlag picks the slot
				// whose path, image and flag are updated, and each branch also sets cropfilePath,
				// which compressPicture reads from its thread.
				switch (EnterFlag) {
				case 1:
					cropfilePath = cropfilePath1 = data.getStringExtra("cropImagePath");

					try {
						FileInputStream istr6 = new FileInputStream(cropfilePath1);
						mBitmap = BitmapFactory.decodeStream(istr6);
						istr6.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// If the file cannot be opened, mBitmap keeps its previous value and that
					// image is shown.
					mIvPicOne.setImageBitmap(mBitmap);
					isUpLoadOne = true;
					// The tag names the compressed file: front.jpg for slot one, behind.jpg for
					// slot two and hold.jpg for slot three.
					compressPicture("front");
					perfectInfo.setSavePhotopath1(cropfilePath1);
					break;
				case 2:
					cropfilePath = cropfilePath2 = data.getStringExtra("cropImagePath");

					try {
						FileInputStream istr5 = new FileInputStream(cropfilePath2);
						mBitmap = BitmapFactory.decodeStream(istr5);
						istr5.close();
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

					try {
						FileInputStream istr4 = new FileInputStream(cropfilePath3);
						mBitmap = BitmapFactory.decodeStream(istr4);
						istr4.close();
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
			// Cleared so that a stale camera path is never cropped.
			currPicPath = "";
		}
		// Cleared for every result, including a cancel, so the slots can be tapped again.
		isTakePhotoing = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the slot paths whenever the screen pauses, including while the camera or cropper
		// is in front.
		AppContext.setMePerfectInfo(this, perfectInfo);
	}

	/**
	 * Returns true only when all three slots are taken. Otherwise it names the first missing slot,
	 * checking in the order one, two, three, and returns false.
	 */
	private boolean checkIsEmpty() {
		// 判断照片是否已经上传
		if (!isUpLoadOne) {
			MeTools.showNotify(this, getString(R.string.take_photos_one));
		} else if (!isUpLoadTwo) {
			MeTools.showNotify(this, getString(R.string.take_photos_two));
		} else if (!isUpLoadThree) {
			MeTools.showNotify(this, getString(R.string.take_photos_three));
		} else {
			return true;
		}
		return false;
	}

	private void compressPicture(final String tag) {
		new Thread() {
			@Override
			public void run() {
				// Reads the latest crop path and scales it to fit 1024x768. It then writes the
				// result under the app's external pictures folder with the size bounds 50 and 200
				// and reports the path to mHandler.
				Bitmap bm = MeTools.compressImgResize(cropfilePath, DES_PIC_WIDTH, DES_PIC_HEIGHT);
				mPhotoPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + tag + ".jpg";
				MeTools.compressBmpToFile(bm, DES_PIC_MIN_SIZE, DES_PIC_MAX_SIZE, mPhotoPath);
				UIHelper.sendMsgToHandler(mHandler, PROCESS_PIC_FINISH, mPhotoPath);
			}
		}.start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message, handled or not, closes the MeTools dialog first.
			MeTools.closeDialog();
			switch (msg.what) {
			case PROCESS_PIC: {
				// Skips the cropper when onActivityResult has cleared the path.
				if (!TextUtils.isEmpty(currPicPath)) {
					Intent intent = new Intent(UITakePhotos.this, UICutPic.class);
					intent.putExtra("mPhotoPath", currPicPath);
					intent.putExtra("EnterFlag", EnterFlag);
					startActivityForResult(intent, 1001);

				}
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back behaves like the left header button and returns false once handled; other keys
			// go to the default handling.
			if (checkIsEmpty()) {
				Intent data = getIntent();
				data.putExtra("compressPath1", cropfilePath1);
				data.putExtra("compressPath2", cropfilePath2);
				data.putExtra("compressPath3", cropfilePath3);
				this.setResult(RESULT_OK, data);
				finish();
			} else {
				finish();
			}
		} else
			return super.onKeyDown(keyCode, event);
		return false;
	}
}
