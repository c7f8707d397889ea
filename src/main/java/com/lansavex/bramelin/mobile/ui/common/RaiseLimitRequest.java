/*
 * Lets a user fill three identity-card photo slots (front, back and card held in hand), each from
 * the camera or the gallery, shrinks each picture, and posts all three with login fields in one
 * upload. A click sets currentPic to a slot, a choice dialog sends START_TAKE_PICTURE or
 * GET_PIC_FROM_PHONTO to the handler, and onActivityResult stores the returned path in that slot
 * and sends PROCESS_PIC. compressPicture rewrites the file on a worker thread and
 * PROCESS_PIC_FINISH shows the thumbnail. Submit runs startSend on a worker thread whose outcome
 * comes back as a handler message; a "00" reply deletes the photos and opens the result screen.
 */
package com.lansavex.bramelin.mobile.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.http.facade.UploadTool;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.PicTools;
import com.lansavex.bramelin.mobile.utils.vo.MeNaviPage;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 提交提额申请页面
 */
public class RaiseLimitRequest extends Activity implements View.OnClickListener {
    /**
     * Values of the "whichStep" extra read in setupView; a missing extra or any value other than
     * REFUSED_PAGE is treated as a first submission.
     */
    public static final int BEGIN_PAGE = 100, REFUSED_PAGE = 101; // 首次提交；被驳回后再次提交
    /**
     * Slot the next picture belongs to, one of the private slot codes 2 to 4. onClick sets it
     * before the picker opens, and it is read again when the picker result arrives and when
     * compression runs, so it must not change in between. It starts at the front slot.
     */
    private int currentPic = 2;
    private TextView positiveTv, contraryTv, holdTv;
    private ImageView positiveIV, contraryIV, holdIV;

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    public static final int REQ_FLAG_FROM_CAMERA = 201498; // 拍照请求码
    public static final int REQ_FLAG_FROM_PHOTO = 201499; // 从相册选择图片请求码
    /**
     * Picture path for each slot, null until filled. After compression each slot points at the
     * rewritten copy, and submit requires all three to be non-empty.
     */
    private String idCardPositivePicPath, idCardContraryPicPath, idCardHoldPicPath;
    /**
     * File handed to the camera as its output; it is copied into the current slot only when the
     * camera returns RESULT_OK.
     */
    private String cameraPicPath;

    /**
     * Handler message codes used only inside this screen. Values 2 to 4 double as the slot values
     * stored in currentPic.
     */
    private static final int START_TAKE_PICTURE = 0, GET_PIC_FROM_PHONTO = 1,
            ID_CARD_POSITIVE_PIC = 2, ID_CARD_CONTRARY_PIC = 3,
            ID_CARD_HOLD_PIC = 4;
    /**
     * Static, so it is shared by every instance. It is set when a picker is asked for, before it
     * is launched, and cleared in onActivityResult, which stops a second picker from starting
     * meanwhile.
     */
    private static boolean isTakePhotoing = false; // 是否正在拍照

    /**
     * Public handler message codes. Their values 5 to 10 do not overlap the private codes 0 to 4,
     * so all of them share one switch.
     */
    public static final int PROCESS_PIC = 5, PROCESS_PIC_FINISH = 6, RAISE_LIMIT_RETURN_SUCCESS = 7,
            RAISE_LIMIT_RETURN_FAILED = 8, NET_CONN_FAILED = 9, RETURN_TO = 10;
    /**
     * Written by the compression thread and read on the main thread by processPicture, which only
     * runs after that thread posts PROCESS_PIC_FINISH.
     */
    private Bitmap bitmap = null; // 压缩后的缩略图

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_raise_limit_request_layout);
        setupView();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MeTools.closeDialog();
            switch (msg.what) {
                case START_TAKE_PICTURE:
                    // A request is ignored while a picker is still pending; onActivityResult
                    // clears the flag.
                    if (!isTakePhotoing) {
                        isTakePhotoing = true;
                        new TakePicture().start();
                    }
                    break;
                case GET_PIC_FROM_PHONTO:
                    if (!isTakePhotoing) {
                        isTakePhotoing = true;
                        new OpenPhoto().start();
                    }
                    break;
                case PROCESS_PIC: // 1-压缩照片并保存
                    compressPicture();
                    break;
                case PROCESS_PIC_FINISH: // 1-显示到ui
                    processPicture();
                    break;
                case RAISE_LIMIT_RETURN_SUCCESS: // 1-请求提额成功
                    // msg.obj carries the raw response text from startSend, which is treated as a
                    // return code.
                    processReturn((String) msg.obj);
                    break;
                case RAISE_LIMIT_RETURN_FAILED: // 1-请求提额失败
                    MeTools.showToast(RaiseLimitRequest.this, getString(R.string.error_final_server));
                    break;
                case NET_CONN_FAILED: // 1-网络错误
                    MeTools.showToast(RaiseLimitRequest.this, getString(R.string.error_net));
                    break;
                case RETURN_TO: // 1-操作提额成功
                    // Reached one second after a "00" reply. Opens the result screen in its
                    // auditing state and closes this one, so Back does not return to the filled-in
                    // form.
                    Intent intent = new Intent(RaiseLimitRequest.this, RaiseLimitResult.class);
                    intent.putExtra("progress", RaiseLimitResult.AUDITING_PAGE);
                    startActivity(intent);
                    RaiseLimitRequest.this.finish();
                    break;
            }
        }
    };

    /**
     * 拍照后压缩图片并加载
     */
    private void compressPicture() {
        // The handler closes this dialog when PROCESS_PIC_FINISH arrives.
        MeTools.showDialog(RaiseLimitRequest.this);
        new Thread() {
            @Override
            public void run() {
                // The thumbnail side is one sixth of the display height in integer pixels; for
                // example, a 1920 px high display gives a 320 x 320 thumbnail.
                int destRes = AppContext.getDisplayHeight() / 6;
                if (currentPic == ID_CARD_POSITIVE_PIC) {
                    // Loads the picture scaled for 1024 x 768 and keeps a square thumbnail for
                    // display. It then writes the scaled bitmap to a new timestamped "_c.jpg" file
                    // and points the slot at that file, so the upload sends the rewritten copy.
                    Bitmap srcBitmap = PicTools.compressImgResize(idCardPositivePicPath, 1024, 768);
                    bitmap = ThumbnailUtils.extractThumbnail(srcBitmap, destRes, destRes);
                    String newPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
                    PicTools.compressBmpToFile(srcBitmap, 50, 200, newPath);
                    idCardPositivePicPath = newPath;
                } else if (currentPic == ID_CARD_CONTRARY_PIC) {
                    Bitmap srcBitmap = PicTools.compressImgResize(idCardContraryPicPath, 1024, 768);
                    bitmap = ThumbnailUtils.extractThumbnail(srcBitmap, destRes, destRes);
                    String newPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
                    PicTools.compressBmpToFile(srcBitmap, 50, 200, newPath);
                    idCardContraryPicPath = newPath;
                } else if (currentPic == ID_CARD_HOLD_PIC) {
                    Bitmap srcBitmap = PicTools.compressImgResize(idCardHoldPicPath, 1024, 768);
                    bitmap = ThumbnailUtils.extractThumbnail(srcBitmap, destRes, destRes);
                    String newPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
                    PicTools.compressBmpToFile(srcBitmap, 50, 200, newPath);
                    idCardHoldPicPath = newPath;
                }
                // Posted whichever branch ran, so the dialog is closed even when currentPic
                // matched no slot.
                handler.sendEmptyMessage(PROCESS_PIC_FINISH);
            }
        }.start();
    }

    /**
     * pic to ui
     */
    private void processPicture() {
        // Hides the slot's prompt text and shows the thumbnail in the slot's image view.
        if (currentPic == ID_CARD_POSITIVE_PIC) {
            positiveTv.setVisibility(View.INVISIBLE);
            positiveIV.setImageBitmap(bitmap);
        } else if (currentPic == ID_CARD_CONTRARY_PIC) {
            contraryTv.setVisibility(View.INVISIBLE);
            contraryIV.setImageBitmap(bitmap);
        } else if (currentPic == ID_CARD_HOLD_PIC) {
            holdTv.setVisibility(View.INVISIBLE);
            holdIV.setImageBitmap(bitmap);
        }
    }

    /**
     * 处理提额申请结果
     *
     * @param returnCode returnCode
     */
    private void processReturn(String returnCode) {
        // Return codes are compared as exact strings. Only "00" counts as success, each listed "E"
        // code shows its own message, and any other value, including null, is logged and shown as
        // a server error.
        if ("00".equals(returnCode)) {
            // 1-提示成功，1秒后进入结果页面
            delTempFile(); // 清空图
            MeTools.showToast(RaiseLimitRequest.this, getString(R.string.raise_limit_sended_ok_tips));
            // The one-second delay lets the success toast show before RETURN_TO switches screens.
            handler.sendEmptyMessageDelayed(RETURN_TO, 1000);
        } else if ("E0".equals(returnCode)) {
            MeTools.showToast(RaiseLimitRequest.this, getString(R.string.error_phone_mac));
        } else if ("E2".equals(returnCode)) {
            MeTools.showToast(RaiseLimitRequest.this, getString(R.string.raise_limit_not_complete));
        } else if ("E3".equals(returnCode)) {
            MeTools.showToast(RaiseLimitRequest.this, getString(R.string.raise_limit_e3));
        } else if ("E4".equals(returnCode)) {
            MeTools.showToast(RaiseLimitRequest.this, getString(R.string.raise_limit_e4));
        } else if ("E5".equals(returnCode)) {
            MeTools.showToast(RaiseLimitRequest.this, getString(R.string.raise_limit_e5));
        } else if ("E6".equals(returnCode)) {
            MeTools.showToast(RaiseLimitRequest.this, getString(R.string.raise_limit_e6));
        } else if ("E7".equals(returnCode)) {
            MeTools.showToast(RaiseLimitRequest.this, getString(R.string.raise_limit_e7));
        } else if ("E8".equals(returnCode)) {
            MeTools.showToast(RaiseLimitRequest.this, getString(R.string.raise_limit_e8));
        } else {
            MeA.e("process returnCode error:" + returnCode);
            MeTools.showToast(RaiseLimitRequest.this, getString(R.string.error_final_server));
        }
    }

    /**
     * 申请结束后，删除本地照片
     */
    private void delTempFile() {
        // Only reached after submit checked that all three paths are non-empty, so each File gets
        // a real path. A file that is already gone is skipped.
        File file = new File(idCardPositivePicPath);
        if (file.exists()) {
            file.delete();
        }
        file = new File(idCardContraryPicPath);
        if (file.exists()) {
            file.delete();
        }
        file = new File(idCardHoldPicPath);
        if (file.exists()) {
            file.delete();
        }
    }

    private void setupView() {
        Intent intent = getIntent();
        // Decides between a first submission and a resubmission after refusal.
        int whichPage = intent.getIntExtra("whichStep", BEGIN_PAGE);
        MeA.i("whichPage:" + whichPage);

        if (whichPage == REFUSED_PAGE) {
            String refusedPrefix = intent.getStringExtra("reason"); // 可能为空
            TextView refusedTv = (TextView) findViewById(R.id.refused_reason);
            // The reason is formatted into the common_reason string; a missing extra is passed in
            // as null.
            refusedTv.setText(getString(R.string.common_reason,refusedPrefix));

            Button submitButton = (Button) findViewById(R.id.submit_apply);
            // A resubmission gets different button text.
            submitButton.setText(R.string.raise_limit_submit_again);
        } else {
            // 1-第一次
            RelativeLayout refused = (RelativeLayout) findViewById(R.id.raise_limit_refused_rl);
            // On a first submission the refused-reason block is removed from the layout.
            refused.setVisibility(View.GONE);
        }

        TextView headTitle = (TextView) findViewById(R.id.main_head_title);
        headTitle.setText(R.string.raise_limit_title);

        // Every clickable view on the screen is routed to onClick.
        findViewById(R.id.submit_apply).setOnClickListener(this);
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.pic_positive_rl).setOnClickListener(this);
        findViewById(R.id.pic_contrary_rl).setOnClickListener(this);
        findViewById(R.id.pic_cardholder_rl).setOnClickListener(this);

        positiveTv = (TextView) findViewById(R.id.please_positive_tv);
        contraryTv = (TextView) findViewById(R.id.please_contrary_tv);
        holdTv = (TextView) findViewById(R.id.please_hold_tv);

        positiveIV = (ImageView) findViewById(R.id.positive_pic);
        contraryIV = (ImageView) findViewById(R.id.contrary_pic);
        holdIV = (ImageView) findViewById(R.id.hold_pic);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_head_back:
                // Records MeNaviPage.MERCHANT in AppContext before closing the screen.
                AppContext.mEWhichPage = MeNaviPage.MERCHANT;
                finish();
                break;
            case R.id.pic_positive_rl:
                // The slot is set before the dialog opens, so the later picker result lands in
                // this slot.
                currentPic = ID_CARD_POSITIVE_PIC;
                selectPhtoto();
                break;
            case R.id.pic_contrary_rl:
                currentPic = ID_CARD_CONTRARY_PIC;
                selectPhtoto();
                break;
            case R.id.pic_cardholder_rl:
                currentPic = ID_CARD_HOLD_PIC;
                selectPhtoto();
                break;
            case R.id.submit_apply:
                // Submission needs all three slots filled and a network; otherwise a toast
                // explains why and nothing is sent.
                if (TextUtils.isEmpty(idCardPositivePicPath) || TextUtils.isEmpty(idCardContraryPicPath)
                        || TextUtils.isEmpty(idCardHoldPicPath)) {
                    MeTools.showToast(RaiseLimitRequest.this, getString(R.string.raise_limit_not_complete));
                    return;
                }
                if (!MeTools.isNetAvail(RaiseLimitRequest.this)) {
                    MeTools.toastNoNetWork(RaiseLimitRequest.this);
                    return;
                }
                // The handler closes this dialog when the reply message from startSend arrives.
                MeTools.showDialog(RaiseLimitRequest.this);
                startSend();
                break;
            default:
                break;
        }
    }

    /**
     * Offers a single-choice list: index 0 sends START_TAKE_PICTURE and any other index sends
     * GET_PIC_FROM_PHONTO, then the dialog is dismissed. Cancelling sends nothing, so currentPic
     * has changed but every slot keeps its picture.
     */
    private void selectPhtoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.make_choice);
        builder.setSingleChoiceItems(R.array.single_chose_image, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    handler.sendEmptyMessage(START_TAKE_PICTURE);
                } else {
                    handler.sendEmptyMessage(GET_PIC_FROM_PHONTO);
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.create();
        builder.show();
    }

    /**
     * 调用相机拍照，照片存到提额图片目录
     */
    private class TakePicture extends Thread {
        @Override
        public void run() {
            // Asks the camera to write into a new file in the raise-limit folder, creating the
            // folder first if needed. The file name is the current time in milliseconds.
            Intent intentTP = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentTP.putExtra("android.intent.extra.title", "TakePhoto");// imgTitle放在intent的extra字段中

            File logoFolder = new File(AppConfig.RAISE_LIMIT_PIC_FOLDER);
            if (!logoFolder.exists()) {
                logoFolder.mkdirs();
            }
            String logoPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + ".jpg";
            File originLogoFile = new File(logoPath);
            if (!originLogoFile.exists()) {
                try {
                    // An IOException here is ignored, and the path is still handed to the camera.
                    originLogoFile.createNewFile();
                } catch (IOException e) {
                }
            }

            // The path is kept before the camera starts and stored for the current slot only when
            // the camera returns a result.
            cameraPicPath = logoPath;

            intentTP.putExtra("mime_type", "image/jpeg");
            Uri originUri = Uri.fromFile(originLogoFile);
            // With EXTRA_OUTPUT the camera saves the full picture to this file instead of
            // returning a small bitmap in the result intent.
            intentTP.putExtra(MediaStore.EXTRA_OUTPUT, originUri);
            startActivityForResult(intentTP, REQ_FLAG_FROM_CAMERA);
        }
    }

    private class OpenPhoto extends Thread {
        @Override
        public void run() {
            // Opens the system picker for images in external storage. The chosen item's content
            // URI comes back in onActivityResult.
            Intent intentPP = new Intent(Intent.ACTION_PICK, null);
            intentPP.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intentPP, REQ_FLAG_FROM_PHOTO);
        }
    }

    /**
     * 处理拍照或选图返回的结果，随后压缩图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled picker, leaves the slots unchanged,
        // but isTakePhotoing is still cleared below.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_FLAG_FROM_CAMERA) {
                // 1-camera return path
                if (currentPic == ID_CARD_POSITIVE_PIC) {
                    // The path was fixed before the camera started, so only the slot assignment
                    // happens here.
                    idCardPositivePicPath = cameraPicPath;
                } else if (currentPic == ID_CARD_CONTRARY_PIC) {
                    idCardContraryPicPath = cameraPicPath;
                } else if (currentPic == ID_CARD_HOLD_PIC) {
                    idCardHoldPicPath = cameraPicPath;
                }
                handler.sendEmptyMessage(PROCESS_PIC);
            } else if (requestCode == REQ_FLAG_FROM_PHOTO) {
                // 1-phone select return path
                Uri mImageCaptureUri = data.getData();
                // The content URI is resolved to a file path through the MediaStore DATA column,
                // because compressPicture reads from a path.
                String[] proj = { MediaStore.Images.Media.DATA };
                @SuppressWarnings("deprecation")
                Cursor cursor = managedQuery(mImageCaptureUri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty cursor or a null path leaves the slot untouched, and no compression
                // starts.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String path = cursor.getString(column_index);
                    if (path != null) {
                        if(currentPic == ID_CARD_POSITIVE_PIC){
                            idCardPositivePicPath = path;
                        }else if(currentPic == ID_CARD_CONTRARY_PIC){
                            idCardContraryPicPath = path;
                        }else{
                            idCardHoldPicPath = path;
                        }
                        handler.sendEmptyMessage(PROCESS_PIC);
                    }
				}
            }
        }
        // Cleared on every result, after the branches, so the next picker request is accepted.
        isTakePhotoing = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startSend(){
        new Thread(){
            @Override
            public void run() {
                // Sends the operator code, login key and device id as text fields, plus the three
                // slot files, in one multipart post on a worker thread.
                UploadTool uploadUtils = new UploadTool("https://v.payments.example/mes/rlc/rl", "android");

                Map<String, String> srcParams = new HashMap<String, String>();
                srcParams.put("operatorCode", AppContext.getOperatorCode());
                srcParams.put("loginKey", AppContext.getLoginKey());
                srcParams.put("phoneMAC", AppContext.getDevUniqueID());
                uploadUtils.putParams(srcParams);

                Map<String, String> files = new HashMap<String, String>();
                files.put("cardFront", idCardPositivePicPath);
                files.put("cardBack", idCardContraryPicPath);
                files.put("cardHolder", idCardHoldPicPath);
                uploadUtils.putFormFiles(files);

                // HTTP 200 with a null body, or a body containing "html", counts as failure, and
                // any other 200 body is passed on as the return code. A 504 is shown as a network
                // error and every other status as a server error.
                UploadTool.ResponseBody response = uploadUtils.post();
                if (HttpURLConnection.HTTP_OK == response.responseCode) {
                    if (response.responseMsg == null) {
                        handler.sendEmptyMessage(RAISE_LIMIT_RETURN_FAILED);
                    } else if (response.responseMsg.contains("html")) {
                        MeA.e("beginRaiseLimit, error,return :" + response.responseMsg);
                        handler.sendEmptyMessage(RAISE_LIMIT_RETURN_FAILED);
                    }else{
                        MeA.i("beginRaiseLimit, return :" + response.responseMsg);
                        Message msg = new Message();
                        msg.what = RAISE_LIMIT_RETURN_SUCCESS;
                        msg.obj = response.responseMsg;
                        handler.sendMessage(msg);
                    }
                } else if (HttpURLConnection.HTTP_GATEWAY_TIMEOUT == response.responseCode) {
                    handler.sendEmptyMessage(NET_CONN_FAILED);
                } else {
                    handler.sendEmptyMessage(RAISE_LIMIT_RETURN_FAILED);
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Finishes on Back, then still passes the key to the superclass.
                finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Closes any open progress dialog when the screen leaves the foreground, for example while
        // the camera is showing.
        MeTools.closeDialog();
        super.onPause();
    }
}
