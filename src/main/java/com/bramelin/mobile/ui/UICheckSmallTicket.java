/*
 * Shows a receipt image stored under a fixed file name and lets the user copy it into the device
 * gallery. initViews loads the image from the path Tools.getqrPath gives and wires up the header
 * buttons. The right-hand header text calls insert, which adds the file to the media store under a
 * name with a random prefix and then asks the media scanner to pick the file up.
 */
package com.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.utils.Tools;

import java.io.File;
import java.util.UUID;

@SuppressLint("NewApi")
public class UICheckSmallTicket extends Activity implements View.OnClickListener{

    private TextView mainHeadRightText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_small_ticket);
        initViews();
    }


    private void initViews() {
        ((TextView)findViewById(R.id.main_head_title)).setText("小票详情");
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);

        mainHeadRightText = ((TextView)findViewById(R.id.main_head_right_text));
        mainHeadRightText.setVisibility(View.VISIBLE);
        mainHeadRightText.setText("保存小票");
        mainHeadRightText.setOnClickListener(this);

        // decodeFile returns null when the file is missing or cannot be decoded, and the image
        // view is then left empty.
        Bitmap bitmap = BitmapFactory.
                decodeFile(Tools.getqrPath(UICheckSmallTicket.this, "xiaopiao.png"));
        ImageView imageView = (ImageView) findViewById(R.id.shar_layout_qr_ima);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                finish();
                break;

            case R.id.main_head_right_text:
                insert();
                break;

            default:
                break;
        }
    }

    /**
     * Any exception from reading the file or writing to the media store ends in the failure toast.
     */
    private void insert() {

        try {
            File file = new File(Tools.getqrPath(UICheckSmallTicket.this, "xiaopiao.png"));
            //通过insertImage 添加到媒体库。
            MediaStore.Images.Media.insertImage(getContentResolver(),
                    file.getAbsolutePath(), getUUID() + "xiaopiao.png", null);
            // 最后通知图库更新
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            // The scan broadcast names the source file so gallery apps notice it; it is sent only
            // if insertImage did not throw.
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            sendBroadcast(intent);
            Tools.showToast(UICheckSmallTicket.this, "保存成功");
        } catch (Exception e) {
            Tools.showToast(UICheckSmallTicket.this, "保存失败");
        }

    }
    /**
     * Builds a random 12-character prefix for saved names. A UUID string has 36 characters, and
     * dropping its 4 hyphens leaves 32; that is more than 13, so the first 12 characters are kept.
     */
    public static String getUUID() {
        UUID uuid = UUID.randomUUID();
        String uuidStr = uuid.toString();
        // 去掉"-"符号
        String temp = uuidStr.replace("-", "");
        return temp.length() > 13 ? temp.substring(0, 12) : temp;
    }
}
