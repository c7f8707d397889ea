/*
 * Lets the user crop a photo, and rotate it in 90-degree steps; the photo's path arrives in the
 * intent extra mPhotoPath. onCreate decodes the photo through BitMapUtils into bitmap and hands it
 * to CropImageView with a square crop size. The rotate button replaces bitmap with a turned copy,
 * and the save button writes the crop through PicCache and returns its path as the cropImagePath
 * result.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.PicCache;
import com.bramelin.mobile.utils.vo.BitMapUtils;
import com.bramelin.mobile.widget.CropImageView;

public class UICutPic extends Activity{
	private CropImageView mCropImage;
	private String mPhotoPath;
	private Drawable drawable;
	private int degrees = 90;
	private PicCache fileCache;
	/**
	 * Crop size in pixels; onCreate shrinks it to the screen width when the screen is narrower.
	 */
	private int drawWidth = 350,drawHeight = 350;
	private Bitmap bitmap=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏，即隐藏顶栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cut_pic);
		fileCache = new PicCache(UICutPic.this);

		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		// For example, a screen 320 pixels wide gives a 320 x 320 crop, while a screen 1080 pixels
		// wide keeps 350 x 350.
		if(width<drawWidth){
			drawWidth = width;
			drawHeight = width;
		}
		mPhotoPath = getIntent().getStringExtra("mPhotoPath");
		//添加压缩图片信息
		bitmap = BitmapFactory.decodeByteArray(BitMapUtils.decodeBitmap(mPhotoPath), 0, BitMapUtils.decodeBitmap(mPhotoPath).length);
		mCropImage = (CropImageView) findViewById(R.id.cv_cut_pic);

		if(3 == getIntent().getIntExtra("EnterFlag", 0)){
			mCropImage.setIsHold(true);
		}

		// drawWidth is passed for both sides, so the crop area is square.
		mCropImage.setDrawable(new BitmapDrawable(getResources(), bitmap), drawWidth, drawWidth);



		cropImage();

	}

	private void cropImage() {

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cropping and writing the file run off the main thread; setResult is called
				// before finish so the caller receives the path.
				new Thread(new Runnable() {

					@Override
					public void run() {
						String pathStr = fileCache.addBitmapToSdCard(mCropImage.getCropImage());
						Intent mIntent = new Intent();  
						mIntent.putExtra("cropImagePath", pathStr);
		                // 设置结果，并进行传送  
		                setResult(RESULT_OK, mIntent);  
						finish();
					}
				}).start();
			}
		});
		
		findViewById(R.id.xuanzhuan).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Matrix matrix = new Matrix();
				matrix.setRotate(90);
				// Each tap rotates the current bitmap rather than the original, so the turns add
				// up; a 400 x 300 image becomes 300 x 400.
				bitmap= Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);  
				mCropImage.setDrawable(new BitmapDrawable(getResources(), bitmap), drawWidth, drawWidth);
				degrees +=90;
			}
		});
	}

	
	
}
