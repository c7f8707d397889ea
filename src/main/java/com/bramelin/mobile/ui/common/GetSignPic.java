/*
 * Shows the signature image for the order number passed in the launching Intent, and returns to
 * OrderScreen when the image cannot be obtained. onCreate starts a worker thread that calls
 * requestTrxPurchase, which fills a request bean from AppContext and starts SendMsgThread. That
 * thread first looks in FileCache; otherwise it sends the request, decodes the returned bytes into
 * the shared bitmap field and caches them. It then posts a result code to handler, which closes
 * the progress dialog and either displays the bitmap or leaves through back().
 */
package com.bramelin.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.LefuLogger;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.request.RequestGetSignBean;
import com.bramelin.mobile.client.bean.response.ResponseGetSignBean;
import com.bramelin.mobile.client.business.BusinessGetSignImpl;
import com.bramelin.mobile.utils.FileCache;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.widget.ZoomableImageView;

public class GetSignPic extends Activity {

	/**
	 * Result codes the worker posts to handler; no other value is acted on.
	 */
	private static final int GETSIGN_RETURN_SUCCESS = 1;
	private static final int GETSIGN_RETURN_FAILED = -1;

	private TextView	  header_title; // title
	private ZoomableImageView 	  signpic;	// signPic


	private String			orderNo;
	
	RequestGetSignBean requestGetSignBean = null;
	private Bitmap bitmap;
	/**
	 * Passed to the FileCache constructor, and SendMsgThread sets it to false before every cache
	 * lookup.
	 */
	private boolean isSave;//是否存储bitmap

	/**
	 * Created while the activity is constructed, so it runs on the main thread and the worker can
	 * update views only by posting here.
	 */
	private	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Tools.closeDialog();
			
			switch (msg.what)
			{
			case GETSIGN_RETURN_FAILED:
				signpic.setEnabled(false);
				back();
				break;
			case GETSIGN_RETURN_SUCCESS:
				signpic.setEnabled(true);
				// The worker assigns the bitmap field before posting success, so the image is
				// already set when this runs.
				signpic.setImageBitmap(bitmap);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Used by the header button, the Back key and every failure path; it starts OrderScreen
	 * explicitly and then finishes this screen.
	 */
	private void back(){
		Intent intent = new Intent(this, OrderScreen.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.getsign_layout);

		header_title = (TextView) findViewById(R.id.main_head_title);
		header_title.setText(getString(R.string.getsign));
		signpic = (ZoomableImageView) findViewById(R.id.signpic);
		// The image view stays disabled until a successful load enables it.
		signpic.setEnabled(false);
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		ImageView back_btn = (ImageView) findViewById(R.id.main_head_back);
		back_btn.setVisibility(View.VISIBLE);
		back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		orderNo	= getIntent().getStringExtra("orderNo");
		// With no network, or with a null orderNo, no request is made and the screen stays empty.
		if (!Tools.isNetAvail(this)) {
				Tools.toastNoNetWork(this);
		} else {
			if (null != orderNo) {
				Tools.showDialog(this);
				new Thread() {
					public void run() {
						try {
							requestTrxPurchase(orderNo);
						}  catch (Exception e) {

							Tools.closeDialog();
						}
					}
				}.start();
			}
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Volume keys are consumed so they have no effect here.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			back();
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/**
	 * 显示签购单
	 */
	protected void requestTrxPurchase(String orderNo)
	{
		// Filled with device id and session keys from AppContext, kept in the field and also
		// handed to the sending thread.
		requestGetSignBean = new RequestGetSignBean();

		requestGetSignBean.field5				= AppContext.getDevUniqueID();
		requestGetSignBean.loginKey				= AppContext.getLoginKey();
		requestGetSignBean.macKey				= AppContext.getMacKey();
		requestGetSignBean.operatorCode			= AppContext.getOperatorCode();
		requestGetSignBean.setData(orderNo);
		SendMsgThread sendMsgThread = new SendMsgThread(requestGetSignBean,orderNo);
		sendMsgThread.start();
	}

	/**
	 * 显示签购单
	 */
	private class SendMsgThread extends Thread
	{
		private RequestGetSignBean 	requestGetSignBean;
		private String orderNo;
		
		public SendMsgThread(RequestGetSignBean requestGetSignBean,String ordeNo)
		{
			this.requestGetSignBean = requestGetSignBean;
			this.orderNo		= ordeNo;
		}

		@Override
		public void run()
		{
			ResponseGetSignBean responseGetSignBean = null;
			BusinessGetSignImpl bgi = null;
			
			try {
				isSave = false;
				FileCache fc = new FileCache(isSave);
				// A cache hit skips the network request and goes straight to the success message.
				bitmap = fc.getImage(orderNo);
				if(bitmap == null){
					bgi = new BusinessGetSignImpl();
					responseGetSignBean = bgi.send(requestGetSignBean);
					LefuLogger.i("get signPic resCode:" +responseGetSignBean.responseCode);
					// Code "00" means the image bytes were returned; they are decoded and saved
					// under the order number so a later visit hits the cache.
					if("00".equals(responseGetSignBean.responseCode)){
						LefuLogger.i("get signPic data len:<" +responseGetSignBean.signpic.length+",bytes>,ohh!!!!!!");
						BitmapFactory.Options opts = new BitmapFactory.Options();
						bitmap = getPicFromBytes(responseGetSignBean.signpic, opts);
						fc.saveBitmap(bitmap, orderNo);
					}else if("10".equals(responseGetSignBean.responseCode) || "04".equals(responseGetSignBean.responseCode)){
						Tools.showToast(GetSignPic.this, getString(R.string.getsign_timeout));
						handler.sendEmptyMessageDelayed(GETSIGN_RETURN_FAILED, 1000);
						return;
					}else{
						Tools.showToast(GetSignPic.this, getString(R.string.getsign_error));
						handler.sendEmptyMessage(GETSIGN_RETURN_FAILED);
						return;
					}
				}
				handler.sendEmptyMessage(GETSIGN_RETURN_SUCCESS);
			}
			catch(Exception e) {
				LefuLogger.e("get signPic err:",e);
				Tools.closeDialog();
				
				Tools.showToast(GetSignPic.this, getString(R.string.getsign_error));
				handler.sendEmptyMessage(GETSIGN_RETURN_FAILED);
			}
		}


	}

	/**
	 * 将字节数组转换成Bitmap
	 * @param imagedata	get the picture byte array
	 * @param opts		option for the decodeByteArray , if you don't need to define any	option , just set it to null
	 */
	private Bitmap getPicFromBytes(byte[] imagedata,
			BitmapFactory.Options opts)
	{
		// Null data gives a null bitmap; the only caller passes non-null default options, so it
		// takes the first branch.
		if(imagedata != null){
			if(opts != null){
				return BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length,opts);
			}else{
				return BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
			}
		}else{
			return null;
		}
	}



	@Override
	protected void onPause()
	{		
		// Closes the progress dialog whenever the screen leaves the foreground, so the dialog does
		// not stay up over another screen.
		Tools.closeDialog();
		
		super.onPause();
	}
}
