/*
 * Collects three identity-card photos (front, back and one held by the user) for a limit-raise
 * application and uploads them as one multipart post. Tapping a slot sets currentPic and opens a
 * camera-or-gallery dialog. The picker result stores a path for that slot, then the handler
 * compresses the image on a worker thread and shows a thumbnail when it finishes. Submitting needs
 * all three paths and posts them on a background thread. The handler turns the outcome into a
 * toast, or on "00" deletes the files and opens the result page in its auditing state. Every step
 * from picker result to thumbnail acts on whichever slot currentPic names at that moment.
 */
package com.bramelin.mobile.ui.common;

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
import android.widget.TextView;

import com.bramelin.mobile.AppConfig;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.R;
import com.bramelin.mobile.http.facade.UploadTool;
import com.bramelin.mobile.utils.PicTools;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.vo.NaviPage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 提额请求页
 */
public class RaiseLimitRequest extends Activity implements View.OnClickListener{

	/**
	 * Values 0 and 1 are handler messages that open the camera or the gallery, while 2 to 4 are
	 * only ever stored in currentPic to name the slot being filled.
	 */
	private static final int GET_PIC_FROM_PHONTO = 1;
	private static final int START_TAKE_PICTURE = 0;
	private static final int ID_CARD_POSITIVE_PIC = 2;						//正面
	private static final int ID_CARD_CONTRARY_PIC = 3;						//反面
	private static final int ID_CARD_HOLD_PIC = 4;							//手持照
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * camera results from gallery results.
	 */
	public static final int REQ_FLAG_FROM_CAMERA = 201498;
	public static final int REQ_FLAG_FROM_PHOTO = 201499;
	public static final int PROCESS_PIC = 5;
	public static final int PROCESS_PIC_FINISH = 6;
	
	/**
	 * Values of the "whichStep" extra: REFUSED_PAGE shows the refusal reason and a resubmit label,
	 * and any other value hides the refusal area.
	 */
	public static final int BEGIN_PAGE = 100;								//开始页
	public static final int REFUSED_PAGE = 101;								//被拒页
	/**
	 * Handler messages posted by the upload thread, plus RETURN_TO, which is posted with a delay
	 * after a successful submit.
	 */
	public static final int RAISE_LIMIT_RETURN_SUCCESS = 7;
	public static final int RAISE_LIMIT_RETURN_FAILED = 8;
	public static final int NET_CONN_FAILED = 9;							//连接失败
	public static final int RETURN_TO = 10;
	
	private int currentPic = ID_CARD_POSITIVE_PIC;
	/**
	 * Static, so one flag is shared by every instance of this activity in the process.
	 */
	private static boolean isTakePhotoing = false;
	
	private TextView positiveTv, contraryTv, holdTv;
	private ImageView positiveIV, contraryIV, holdIV;
	/**
	 * Latest thumbnail, written by the compression thread and read on the UI thread by
	 * processPicture after PROCESS_PIC_FINISH arrives.
	 */
	private Bitmap bitmap = null;
	private String idCardPositivePicPath;									//正面照
	private String idCardContraryPicPath;									//反面照
	private String idCardHoldPicPath;										//手持照
	/**
	 * Path of the file created for the camera to write into, copied into the current slot only
	 * when the camera returns RESULT_OK.
	 */
	private String cameraPicPath;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raise_limit_request_layout);
		setupView();
	}
	
	/**
	 * 压缩图片
	 */
	private void compressPicture(){
		// The loading dialog shown here is closed by the handler, which calls Tools.closeDialog
		// when PROCESS_PIC_FINISH arrives.
		Tools.showDialog(this);
		new Thread(){
			public void run() {
				
				// Square thumbnail side is a sixth of the display height; for example, a
				// 1920-pixel-high screen gives 320 by 320.
				int size = AppContext.getDisplayHeight() / 6;
				if(currentPic == ID_CARD_POSITIVE_PIC){
					// Each branch reads the slot's source image at a reduced size, writes a
					// re-encoded copy named with the current millis and "_c.jpg", then points the
					// slot at that copy, so the upload and delTempFile both use the copy.
					Bitmap bit = PicTools.compressImgResize(idCardPositivePicPath, 1024, 768);
					bitmap = ThumbnailUtils.extractThumbnail(bit, size, size);
					String imgPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
					PicTools.compressBmpToFile(bit, 50, 200, imgPath);
					RaiseLimitRequest.this.idCardPositivePicPath = imgPath;
				}else if(currentPic == ID_CARD_CONTRARY_PIC){
					Bitmap bit = PicTools.compressImgResize(idCardContraryPicPath, 1024, 768);
					bitmap = ThumbnailUtils.extractThumbnail(bit, size, size);
					String imgPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
					PicTools.compressBmpToFile(bit, 50, 200, imgPath);
					RaiseLimitRequest.this.idCardContraryPicPath = imgPath;
				}else if(currentPic == ID_CARD_HOLD_PIC){
					Bitmap bit = PicTools.compressImgResize(idCardHoldPicPath, 1024, 768);
					bitmap = ThumbnailUtils.extractThumbnail(bit, size, size);
					String imgPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + "_c.jpg";
					PicTools.compressBmpToFile(bit, 50, 200, imgPath);
					RaiseLimitRequest.this.idCardHoldPicPath = imgPath;
				}
				// Sent even if no branch ran, so the dialog is still closed.
				RaiseLimitRequest.this.handler.sendEmptyMessage(PROCESS_PIC_FINISH);
			}
		}.start();
	}
	
	/**
	 * 处理图片
	 */
	private void processPicture(){
		// Runs on the UI thread; hides the current slot's prompt text and shows the thumbnail made
		// by compressPicture.
		if(currentPic == ID_CARD_POSITIVE_PIC){
			positiveTv.setVisibility(View.INVISIBLE);
			positiveIV.setImageBitmap(bitmap);
		}else if(currentPic == ID_CARD_CONTRARY_PIC){
			contraryTv.setVisibility(View.INVISIBLE);
			contraryIV.setImageBitmap(bitmap);
		}else if(currentPic == ID_CARD_HOLD_PIC){
			holdTv.setVisibility(View.INVISIBLE);
			holdIV.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Created in a field initializer, so it is bound to the main thread's looper and every case
	 * below runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so a dialog opened by compressPicture or by the submit path
			// is closed by whichever message comes next.
			Tools.closeDialog();
			switch (msg.what) {
			case START_TAKE_PICTURE:
				// A second picker is not opened while one is pending. The flag is set before
				// launching and cleared in onActivityResult.
				if(!isTakePhotoing){
					isTakePhotoing = true;
					new TakePicture().start();
				}
				break;
			case GET_PIC_FROM_PHONTO:
				if(!isTakePhotoing){
					isTakePhotoing = true;
					new OpenPhoto().start();
				}
				break;
			case PROCESS_PIC:
				compressPicture();
				break;
			case PROCESS_PIC_FINISH:
				processPicture();
				break;
			case RAISE_LIMIT_RETURN_SUCCESS:
				// msg.obj is the whole response body, which is compared directly with the return
				// codes.
				processReturn((String) msg.obj);
				break;
			case RAISE_LIMIT_RETURN_FAILED:
				//未获取到返回应该也属于失败
				Tools.showToast(RaiseLimitRequest.this, getString(R.string.error_final_server));
				break;
			case NET_CONN_FAILED:
				Tools.showToast(RaiseLimitRequest.this, getString(R.string.error_net));
				break;
			// Reached one second after a "00" response; opens the result page in its auditing
			// state and closes this page.
			case RETURN_TO:
				Intent intent = new Intent(RaiseLimitRequest.this, RaiseLimitResult.class);
				intent.putExtra("progress", RaiseLimitResult.AUDITING_PAGE);
				startActivity(intent);
				finish();
				break;
			}
		}
	};
	
	/**
	 * 处理返回
	 */
	private void processReturn(String returnCode){
		
		
		// The response body must equal a code exactly. For example, a body of "E2" shows the
		// not-complete toast, while "E9" or "00 " is logged and shows the generic server error.
		if("00".equals(returnCode)){
			delTempFile();
			Tools.showToast(this, getString(R.string.raise_limit_sended_ok_tips));
			handler.sendEmptyMessageDelayed(RETURN_TO, 1000);
		}else if("E0".equals(returnCode)){
			Tools.showToast(this, getString(R.string.error_phone_mac));
		}else if("E2".equals(returnCode)){
			Tools.showToast(this, getString(R.string.raise_limit_not_complete));
		}else if("E3".equals(returnCode)){
			Tools.showToast(this, getString(R.string.raise_limit_e3));
		}else if("E4".equals(returnCode)){
			Tools.showToast(this, getString(R.string.raise_limit_e4));
		}else if("E5".equals(returnCode)){
			Tools.showToast(this, getString(R.string.raise_limit_e5));
		}else if("E6".equals(returnCode)){
			Tools.showToast(this, getString(R.string.raise_limit_e6));
		}else if("E7".equals(returnCode)){
			Tools.showToast(this, getString(R.string.raise_limit_e7));
		}else if("E8".equals(returnCode)){
			Tools.showToast(this, getString(R.string.raise_limit_e8));
		}else{
			LefuLogger.e("process returnCode error:"+ returnCode);
			Tools.showToast(this, getString(R.string.error_final_server));
		}
	}
	
	/**
	 * 删除临时文件
	 */
	private void delTempFile(){
		// Runs only after "00". By then each slot path normally names the compressed copy written
		// by compressPicture, so these are the copies that get deleted.
		File tmp1 = new File(idCardPositivePicPath);
		if(tmp1.exists()){
			tmp1.delete();
		}
		File tmp2 = new File(idCardContraryPicPath);
		if(tmp2.exists()){
			tmp2.delete();
		}
		File tmp3 = new File(idCardHoldPicPath);
		if(tmp3.exists()){
			tmp3.delete();
		}
	}
	
	private void setupView() {
		
		Intent intent = getIntent();
		// The whichStep extra defaults to BEGIN_PAGE when it is absent, which hides the refusal
		// area.
		int whichPage = intent.getIntExtra("whichStep", BEGIN_PAGE);
		LefuLogger.i("whichPage:" + whichPage);
		if(whichPage == REFUSED_PAGE){
			String reason = intent.getStringExtra("reason");
			((TextView)findViewById(R.id.refused_reason)).setText(getString(R.string.common_reason, reason));
			((Button)findViewById(R.id.submit_apply)).setText(R.string.raise_limit_submit_again);
		}else{
			findViewById(R.id.raise_limit_refused_rl).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.raise_limit_title);
		findViewById(R.id.submit_apply).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.pic_positive_rl).setOnClickListener(this);
		findViewById(R.id.pic_contrary_rl).setOnClickListener(this);
		findViewById(R.id.pic_cardholder_rl).setOnClickListener(this);
		
		//初始化图标
		positiveTv = (TextView)findViewById(R.id.please_positive_tv);
		contraryTv = (TextView)findViewById(R.id.please_contrary_tv);
		holdTv = (TextView)findViewById(R.id.please_hold_tv);
		positiveIV = (ImageView) findViewById(R.id.positive_pic);
		contraryIV = (ImageView) findViewById(R.id.contrary_pic);
		holdIV = (ImageView) findViewById(R.id.hold_pic);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// The header back button also sets the global navigation page before closing; the
			// hardware back key does not.
			AppContext.whichPage = NaviPage.MERCHANT;
			finish();
			break;
		case R.id.pic_positive_rl:
			// currentPic is set before the dialog opens, so the picker's result and its
			// compression land in this slot.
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
			// All three slots must hold a path, and the network is checked before the loading
			// dialog opens; the handler closes that dialog when the upload thread reports back.
			if(!TextUtils.isEmpty(idCardPositivePicPath) && !TextUtils.isEmpty(idCardContraryPicPath) && !TextUtils.isEmpty(idCardHoldPicPath)){
				if(Tools.isNetAvail(this)){
					Tools.showDialog(this);
					startSend();
				}else{
					Tools.toastNoNetWork(this);
				}
			}else{
				Tools.showToast(this, getString(R.string.raise_limit_not_complete));
			}
			break;
		}
	}
	
	private void selectPhtoto() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.make_choice);
		// -1 leaves no item preselected. Index 0 opens the camera and any other index opens the
		// gallery.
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
	 * 启动请求
	 */
	private void startSend(){
		new Thread(){
			public void run() {
				// Posts operator code, login key and device ID as text fields, and the three slot
				// files under cardFront, cardBack and cardHolder.
				UploadTool uploadUtils = new UploadTool("https://v.example/customerapp/rlc/rl", "android");
				Map<String, String> textParams = new HashMap<String, String>();
				textParams.put("operatorCode", AppContext.getOperatorCode());						//操作员
				textParams.put("loginKey", AppContext.getLoginKey());
				textParams.put("phoneMAC", AppContext.getDevUniqueID());
				uploadUtils.putParams(textParams);
				
				Map<String, String> fileParams = new HashMap<String, String>();
				fileParams.put("cardFront", idCardPositivePicPath);									//正面照
				fileParams.put("cardBack", idCardContraryPicPath);									//反面照
				fileParams.put("cardHolder", idCardHoldPicPath);									//手持照
				uploadUtils.putFormFiles(fileParams);
				UploadTool.ResponseBody body = uploadUtils.post();
				// A 200 response still counts as failed if its body is null or contains "html". A
				// 504 is reported as a connection failure, and any other status as a server
				// failure.
				if(200 == body.responseCode){
					if (body.responseMsg == null) {
						RaiseLimitRequest.this.handler.sendEmptyMessage(RAISE_LIMIT_RETURN_FAILED);
					}else{
						if(body.responseMsg.contains("html")){
							LefuLogger.e("beginRaiseLimit, error,return :"+ body.responseMsg);
							RaiseLimitRequest.this.handler.sendEmptyMessage(RAISE_LIMIT_RETURN_FAILED);
						}else{
							LefuLogger.i("beginRaiseLimit, return :"+ body.responseMsg);
							Message msg = new Message();
							msg.what = RAISE_LIMIT_RETURN_SUCCESS;
							msg.obj = body.responseMsg;
							RaiseLimitRequest.this.handler.sendMessage(msg);
						}
					}
				}else if(504 == body.responseCode){
					RaiseLimitRequest.this.handler.sendEmptyMessage(NET_CONN_FAILED);
				}else{
					RaiseLimitRequest.this.handler.sendEmptyMessage(RAISE_LIMIT_RETURN_FAILED);
				}
			};
		}.start();
	}
	
	/**
	 * 打开相册
	 *
	 */
	private class OpenPhoto extends Thread{
		@Override
		public void run() {
			// Picks from the external image store; the result comes back under
			// REQ_FLAG_FROM_PHOTO.
			Intent fromAlbumIntent = new Intent(Intent.ACTION_PICK, null);  
			fromAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
			RaiseLimitRequest.this.startActivityForResult(fromAlbumIntent, REQ_FLAG_FROM_PHOTO);
		}
	}
	
	
	/**
	 * 拍照
	 *
	 */
	private class TakePicture extends Thread{
		@Override
		public void run() {
			// Creates the picture folder first if it does not exist, so the empty output file
			// below can be made inside it.
			Intent takePhotoIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePhotoIntent.putExtra("android.intent.extra.title", "TakePhoto");
			File f1 = new File(AppConfig.RAISE_LIMIT_PIC_FOLDER);
			if(!f1.exists()){
				f1.mkdirs();
			}
			// The file is created and its path is kept before the camera starts. On success it is
			// stored for the current slot, and PROCESS_PIC then reads the same path the camera
			// writes to through EXTRA_OUTPUT.
			String picPath = AppConfig.RAISE_LIMIT_PIC_FOLDER + System.currentTimeMillis() + ".jpg";
			File file = new File(picPath);
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					
				}
			}
			cameraPicPath = picPath;
			takePhotoIntent.putExtra("mime_type", "image/jpeg");  
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			RaiseLimitRequest.this.startActivityForResult(takePhotoIntent, REQ_FLAG_FROM_CAMERA);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On any other result code no slot changes and no compression starts.
		if(resultCode == RESULT_OK){
			// A camera result carries no data to read, because the output path was already kept
			// in TakePicture.
			if (requestCode == REQ_FLAG_FROM_CAMERA) {
				if(currentPic == ID_CARD_POSITIVE_PIC){
					idCardPositivePicPath = cameraPicPath;
				}else if(currentPic == ID_CARD_CONTRARY_PIC){
					idCardContraryPicPath = cameraPicPath;
				}else if(currentPic == ID_CARD_HOLD_PIC){
					idCardHoldPicPath = cameraPicPath;
				}
				handler.sendEmptyMessage(PROCESS_PIC);
			}else if(requestCode == REQ_FLAG_FROM_PHOTO){
				// Turns the returned content URI into a file path through the DATA column, since
				// compressPicture reads from a file path.
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// If the cursor has no row or no path, the slot keeps its previous path and nothing
				// is processed.
				if(cursor.getCount() > 0 && cursor.moveToFirst()){
					String path = cursor.getString(column_index);
					if(path != null){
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
		// Cleared for every result, including a cancel, so the next tap can open a picker again.
		isTakePhotoing = false;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes the page, then still passes the key on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// Closes any loading dialog when the page leaves the foreground.
		Tools.closeDialog();
		super.onPause();
	}
}
