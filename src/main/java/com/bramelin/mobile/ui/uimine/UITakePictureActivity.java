/*
 * Lets the user take or pick a picture, crops it to a 310 by 310 square through the system crop
 * activity, and returns the cropped file's path to the caller. Taking and picking both lead to
 * startPhotoZoom, which directs the crop into a new file under the folder from fileDir and keeps
 * its URI in photoUri. The CROP_PHOTO result then puts that path into the launching intent under
 * KEY_PHOTO_PATH. Leaving the screen without a finished crop returns RESULT_CANCELED.
 */
package com.bramelin.mobile.ui.uimine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bramelin.mobile.A;
import com.bramelin.mobile.R;

import java.io.File;
import java.io.IOException;

public class UITakePictureActivity extends Activity implements View.OnClickListener {
    /**
     * Request codes; onActivityResult dispatches on them.
     */
    public static final int TAKE_PHOTO = 1;//拍照
    public static final int CROP_PHOTO = 2;//切图
    public static final int SELECT_PHOTO = 3;//选取图片
    /**
     * Extra key under which the cropped file's path is returned on the launching intent.
     */
    public static final String KEY_PHOTO_PATH = "photo_path";
    /**
     * Set only if external storage was mounted when fileDir ran.
     */
    private String sdPath;
    /**
     * Crop output size in pixels, passed as outputX and outputY.
     */
    private int picWith = 310;
    private int picHeight = 310;
    /**
     * Target of the current crop; startPhotoZoom reassigns it and the CROP_PHOTO result reads it.
     */
    private Uri photoUri;
    /**
     * File the camera is asked to write into; set before the camera starts.
     */
    private Uri mOutputUri;
    /**
     * The launching intent, reused as the result so the caller's extras come back with the path
     * added.
     */
    private Intent lastIntent;
    private Unbinder unbinder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tack_picture);
        // Binds the three buttons to onClick through @OnClick; onDestroy unbinds them.
        unbinder = ButterKnife.bind(this);
        lastIntent = getIntent();
        initViews();
    }

    public void initViews() {
        fileDir();
    }

    @Override
    @OnClick({R.id.take_picture_btn, R.id.choice_picture_btn, R.id.cancel_btn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.take_picture_btn:
                takePhoto();
                break;
            case R.id.choice_picture_btn:
                pickPhoto();
                break;
            case R.id.cancel_btn:
                finish();
                overridePendingTransition(R.anim.activity_up_in, R.anim.activity_up_out);
                break;
        }
    }

    /**
     * Creates the folder if it is missing; when storage is not mounted, sdPath stays null.
     */
    private void fileDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/payapp/img";
            File file = new File(sdPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    private void takePhoto() {

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Named from the current time in milliseconds, so each capture gets its own file.
            File mOutputFile = new File(sdPath, System.currentTimeMillis() + ".jpg");
            mOutputUri = Uri.fromFile(mOutputFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputUri);
            startActivityForResult(intent, TAKE_PHOTO);
        } else {
            Toast.makeText(UITakePictureActivity.this, "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    private void pickPhoto() {
        photoUri = getImageUri();
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The picker's answer arrives as SELECT_PHOTO, with the chosen image's URI in data.
        startActivityForResult(intent, SELECT_PHOTO);
    }

    /**
     * Creates an empty file named from the current time plus tempImage.jpg and returns its file
     * URI. An existing file of that name is deleted first, and an IOException is only printed, so
     * a URI is returned either way.
     */
    private Uri getImageUri() {
        long nowTime = System.currentTimeMillis();
        File outputImage = new File(sdPath, nowTime + "tempImage.jpg");
        if (outputImage.exists()) {
            outputImage.delete();
        }
        try {
            outputImage.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.fromFile(outputImage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PHOTO:
                A.e("TAKE_PHOTO");
                // With no output URI known, the returned intent is used: its data URI if present,
                // otherwise the thumbnail bitmap from the data extra, inserted into the media
                // store.
                if (mOutputUri == null && data != null) {
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    if (data.getData() != null) {
                        mOutputUri = data.getData();
                    } else {
                        mOutputUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null));
                    }
                    if (mOutputUri != null) {
                        A.e("TAKE_PHOTO-zoom");
                        startPhotoZoom(mOutputUri, picWith, picHeight);
                    } else {
                        return;
                    }
                } else if (mOutputUri != null && resultCode == RESULT_OK) {
                    startPhotoZoom(mOutputUri, picWith, picHeight);
                } else {
                    Toast.makeText(UITakePictureActivity.this, "获取图片失败!", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED, lastIntent);
                    finish();
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
                }

                break;
            case CROP_PHOTO:
                // photoUri is the file that startPhotoZoom told the crop activity to write; its
                // path is what the caller receives.
                if (resultCode == Activity.RESULT_OK) {
                    A.e("photoUri" + photoUri + "----" + photoUri.getPath());
                    lastIntent.putExtra(KEY_PHOTO_PATH, photoUri.getPath());
                    setResult(RESULT_OK, lastIntent);
                    finish();
                } else {
                    Toast.makeText(UITakePictureActivity.this, "取消图片设置!", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED, lastIntent);
                }
                finish();
                overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
                break;
            case SELECT_PHOTO:
                // A cancelled picker gives null data and ends the screen; otherwise the picked
                // image is cropped.
                if (data != null) {
                    startPhotoZoom(data.getData(), picWith, picHeight);
                } else {
                    Toast.makeText(UITakePictureActivity.this, "取消图片设置!", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED, lastIntent);
                    finish();
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startPhotoZoom(Uri uri, int sizeW, int sizeH) {
        // Extras ask for a 1:1 crop scaled to sizeW by sizeH and saved as JPEG into a file, not
        // returned as data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", sizeW);
        intent.putExtra("outputY", sizeH);
        intent.putExtra("scale", true);
        // A new target file per crop; photoUri must be set here because the CROP_PHOTO result
        // reads it.
        photoUri = getImageUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CROP_PHOTO);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the bottom animation and consumes the key; no result is set,
        // so the caller sees RESULT_CANCELED.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }
}
