/*
 * Runs one mobile-recharge payment on its own screen. onCreate checks the network and whether a
 * reader is present, then starts a 60-second countdown and a background thread that builds an 8583
 * request, sends it and decodes the reply. Every outcome from the worker thread, the reader MAC
 * listener or the countdown is posted to the handler. The handler clears isSending, cancels the
 * countdown and switches to the success or failure view. The encoder and decoder receive this
 * activity as its InteractWithPos, whose generateMacWithPos blocks the calling thread while
 * polling fields that the reader's listener fills.
 */
package com.lansavex.bramelin.mobile.ui.n38;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.EventListener;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.request.RequestTransBean;
import com.lansavex.bramelin.mobile.client.bean.response.ResponseTransBean;
import com.lansavex.bramelin.mobile.client.business.BusinessMRImpl;
import com.lansavex.bramelin.mobile.client.core.TimeOutException;
import com.lansavex.bramelin.mobile.iso8583.ExtendPayBean;
import com.lansavex.bramelin.mobile.iso8583.InteractWithPos;
import com.lansavex.bramelin.mobile.iso8583.PosMessageDecoder;
import com.lansavex.bramelin.mobile.iso8583.PosMessageEncoder;
import com.lansavex.bramelin.mobile.iso8583.UnionPayBean;
import com.lansavex.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.iso8583.utils.TransType;
import com.lansavex.bramelin.mobile.ui.common.MobileRechargeScreen;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;
import com.lansavex.bramelin.mobile.utils.vo.CodeType;
import com.lansavex.bramelin.mobile.utils.vo.MeDevizeType;

/**
 * 手机充值
 *
 * 发送充值消息，返回成功或者失败
 */
public class N38MRTrading extends Activity implements View.OnClickListener, InteractWithPos {

	private RelativeLayout sjczSendingLayout;	//充值中
	private RelativeLayout sjczResultLayout;	//充值结果
	private RelativeLayout rl_sjcz;
	private TextView countDown;				//倒计时
	private ImageView imv_sjcz;
	private TextView tv_state;
	private TextView sendingResult;			//充值结果

	private ResponseTransBean responseTransBean;	//交易响应
	/**
	 * These are used as msg.what; a failure carries its display text in msg.obj, which may be
	 * null.
	 */
	private static final int TRADE_SUCCESS = 0;
	private static final int TRADE_FAILED = -1;


	private String mac = null; //generateMacWithPos 返回的mac值
	/**
	 * Written by the reader's MAC listener and copied into mac by the polling loop in
	 * generateMacWithPos.
	 */
	private String oldMac = null;//用于最新获取的mac值
	/**
	 * Volatile because the listener sets it while the worker thread reads it in its loop and catch
	 * blocks; nothing in this class resets it, so once set it stays true for this screen.
	 */
	private volatile boolean macTimeout;//读卡器获取mac超时

	//是否正在交易中
	private boolean isSending;
	/**
	 * isSending is set only in startMRTrading and cleared by the handler or tradeFailedStatusCZZ;
	 * it blocks a second start and the back key.
	 */
	private MyCountDown mc;													//倒计时

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sjcz_sending_layout);
		setupView();
		// Failures found before the trade starts are also posted to the handler, so the failure
		// view appears after onCreate returns and no countdown is started.
		MRTrading();
	}

	//视图操作
	private void setupView() {
		sjczSendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		sjczResultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		rl_sjcz = (RelativeLayout) findViewById(R.id.rl_sjcz);
		countDown = (TextView) findViewById(R.id.second_change);
		sendingResult = (TextView) findViewById(R.id.sjcz_result_001);
		tv_state = (TextView) findViewById(R.id.tv_state);
		imv_sjcz = (ImageView) findViewById(R.id.imv_sjcz);

		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	//判断网络状态
	private void MRTrading(){
		if (MeTools.isNetAvail(this)) {   //网络连接正常
			if(AppContext.posExist) {
				startMRTrading();
			}else {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
			}
		}else{
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.network_not_connected));
		}
	}

	/***
	 * 开始交易：启动倒计时，并在后台线程中发送充值交易
	 */
	private void startMRTrading(){
		if(!isSending) {
			// 60000 ms with 1000 ms ticks: onTick updates the seconds shown, then onFinish runs
			// once unless a handler message cancels it first.
			mc = new MyCountDown(60000,1000);
			mc.start();
			isSending = true;
			// The network send and the MAC polling both block, so they run off the main thread;
			// anything escaping trading's own catch blocks is reported as ":N17".
			new Thread() {
				@Override
				public void run() {
					try {
						trading();
					} catch (Exception e) {
						UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":N17");	//外层其他异常
					}
				}

			}.start();
		}
	}



	/***
	 * 交易流程：组装8583报文并发送充值交易
	 */
	private void trading() {
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			// An exact match on this pin block literal selects entry mode "022" and leaves out the
			// PIN fields; any other value selects "021" with the PIN block and security control
			// info.
			if ("2020202020202020".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2600000000000000");
			}

			//组装成8583数据
			unionPayBean.setAmount(AppContext.amount);                                  //交易金额
			unionPayBean.setSystemsTraceAuditNumber(AppContext.systemTrackingNumber);   //系统跟踪号
			unionPayBean.setPosConditionCode("00");										//服务码
			unionPayBean.setTrack2(AppContext.track2Data);								//二磁轨数据
			unionPayBean.setRetrievalReferenceNumber(AppContext.rechargeId);	//检索参考号 充值单号
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());		//终端号
			unionPayBean.setCardAcceptorId(AppContext.getStoreCode());					//商户号
			unionPayBean.setAdditionalData48(AppContext.phonenumber);                   //额外数据
			unionPayBean.setCurrencyCode("156");										//货币代码
			unionPayBean.setProcessCode("003000");										//处理码
			unionPayBean.setMsgTypeCode("22");											//消息类型码
			unionPayBean.setBatchNo(AppContext.batchNo);								//批次号

			ExtendPayBean epb = new ExtendPayBean();
			epb.setUnionPayBean(unionPayBean);
			epb.setTransType(TransType.MOBILE_CHARGE);

			byte[] sendData = PosMessageEncoder.encoding(epb, this);		//返回8583数据

			MeA.i("sendData length:" + sendData.length);
			//报文通讯
			RequestTransBean requestTransBean = new RequestTransBean();

			//请求bean添加必填信息
			requestTransBean.field5 = AppContext.getDevUniqueID();                //设备ID
			requestTransBean.loginKey = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			requestTransBean.setData(sendData);//添加业务数据

			MeA.i("ccpb trading send..");
			//发送组装好的8583message数据
			BusinessMRImpl busAIA = new BusinessMRImpl();
			// Kept in a field because the countdown's onFinish later checks whether any response
			// arrived.
			responseTransBean = busAIA.send(requestTransBean);

			//返回数据
			MeA.i("mobile recharge trading receive,responseTransBean.responseCode:" + responseTransBean.responseCode);
			// Two levels of checking: the outer transport code must be "00" before the 8583 reply
			// is decoded, and its own response code is then mapped through mEMsgCodeMap with
			// CodeType.RCG when it is not "00". Outer codes "01" and "02" show the phone MAC
			// error, "10" shows the timeout, and anything else shows the generic text.
			if("00".equals(responseTransBean.responseCode)){  //请求成功

				UnionPayBean resUnionBean = PosMessageDecoder.decoding(responseTransBean.msg8583, this);
				if("00".equals(resUnionBean.responseCode)){
					//交易成功
					UIHelper.sendMsgToHandler(handler, TRADE_SUCCESS);
				}else{
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, AppContext.mEMsgCodeMap.getByCode(resUnionBean.getResponseCode(), CodeType.RCG));
				}
			}else if("01".equals(responseTransBean.responseCode) || "02".equals(responseTransBean.responseCode)){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			}else if("10".equals(responseTransBean.responseCode)){	//交易超时
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_trade_time_out));
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_other_code));
			}
		}catch (TimeOutException e1) {
			UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_net));
		} catch (MacCheckException e) {
			// After a reader MAC timeout its failure is already shown.
			if (macTimeout) {
				return;
			}
			// errorType 1 shows the phone MAC message; every other type shows the 8583 MAC
			// message.
			if(1 == e.errorType){
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_phone_mac));
			}else{
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			MeA.e("fatal err:", e);
			// Skips a second failure message when the reader timeout has already posted one.
			if (!macTimeout) {
				UIHelper.sendMsgToHandler(handler, TRADE_FAILED,":N18");	//外层其他异常
			}
		}
	}

	/**
	 * Created on the main thread, so the views are updated there. Every message ends the trade,
	 * whatever its result. A later message still redraws the result view, so the last message
	 * posted decides what the user sees.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			isSending = false;
			if(mc!=null){
				mc.cancel();
			}
			switch (msg.what) {
				case TRADE_SUCCESS:
					tradeSuccessStatus();
					break;
				case TRADE_FAILED:
					String result = (String)msg.obj;
					// A null text becomes "", which is still formatted into the failure string.
					if(result == null) result="";
					tradeFailedStatus(result);
					break;
			}
		}
	};

	private void tradeSuccessStatus(){
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		tv_state.setText("预计10分钟到账，充值高峰可能会有延迟");
		tv_state.setVisibility(View.VISIBLE);
		imv_sjcz.setBackgroundResource(R.drawable.suc);
		sendingResult.setText(R.string.sjcz_pay_result_ok);
		sendingResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	private void tradeFailedStatus(String errCode){
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		// The error text is substituted into the cz_result_failed format, for example ":N18" from
		// the worker's catch-all.
		String result =  getString(R.string.cz_result_failed, errCode);
		imv_sjcz.setBackgroundResource(R.drawable.wrong);
		sendingResult.setText(result);
		tv_state.setVisibility(View.INVISIBLE);
		sendingResult.setTextColor(getResources().getColor(R.color.black));
		rl_sjcz.setBackgroundResource(R.drawable.check_blank_bg);
	}


    /**
     * Called only from the countdown's onFinish. It bypasses the handler, so it clears isSending
     * and cancels the timer itself. Despite its name, it shows the orange success text, hides the
     * icon and puts the given note in tv_state.
     */
    private void  tradeFailedStatusCZZ(String errCode){
		AppContext.DisplayDev("充值中...");
		isSending = false;
		if(mc!=null){
			mc.cancel();
		}
		sjczSendingLayout.setVisibility(View.INVISIBLE);
		sjczResultLayout.setVisibility(View.VISIBLE);
		String result =  "";
		if(!TextUtils.isEmpty(errCode)){
			result =  errCode;
		}
		sendingResult.setText(R.string.sjcz_pay_result_ok);
		imv_sjcz.setVisibility(View.GONE);
		tv_state.setText(result);
		sendingResult.setTextColor(getResources().getColor(R.color.login_orange));
		rl_sjcz.setBackgroundResource(R.drawable.traded_success_bg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 继续刷卡，回到手机充值界面
			case R.id.swipe_continue:
				// Opens the recharge screen, resets the N38 reader, then closes this one.
				Intent intent = new Intent(N38MRTrading.this, MobileRechargeScreen.class);
				startActivity(intent);
				//恢复设备
				cancelOperate();
				finish();
				break;
			case R.id.result_back:
				finish();
				break;
		}
	}

	//恢复设备
	private void cancelOperate() {
		// The reset result is only logged; a failed reset does not stop the screen from closing.
		boolean flag = MeTools.resetDevice(MeDevizeType.N38);
		MeA.i("CCPBTrading device reset:"+flag);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Volume keys are consumed and do nothing; Back only shows a toast while a trade is in
		// progress.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;
			case KeyEvent.KEYCODE_BACK: {
				if(isSending) {
					MeTools.showToast(N38MRTrading.this,getString(R.string.trading));
				}else {
					finish();
				}
			}
			break;
			default:
				flag = super.onKeyDown(keyCode, event);
				break;
		}
		return flag;
	}

	//通过设备生成MAC值，轮询等待回调结果
	@Override
	public String generateMacWithPos(String mattA) {
		oldMac = null;
		mac = null;
		// The listener runs separately from this polling thread. A timeout sets macTimeout, which
		// ends the loop below with mac still null, and posts the reader failure.
		AppContext.deviceDao.getMACValue(mattA, 3,  new EventListener.MacListener() {
			@Override
			public void isTimeout(boolean isTimeout) {
				// Reports the failure and ends the polling loop below.
				if (isTimeout) {
					macTimeout = true;
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.error_device_out));
				}
			}
			@Override
			public void getMacValue(String mac) {
				oldMac = mac;
				MeA.i("call back oldMac"+oldMac);
			}
		});

		// Polls every 200 ms for at most 101 rounds, about 20.2 s. Both fields are cleared at the
		// start, so only this call's MAC counts. If nothing arrives, null is returned.
		int i = 0;
		while (i <= 100 && !macTimeout) {
			try {
				Thread.sleep(200);
				MeA.i("sleep oldMac"+oldMac+",mac:"+mac);
				if (oldMac != null) {
					mac = oldMac;
					break;
				}
				// An InterruptedException skips this increment, so an interrupted round is not
				// counted toward the 101.
				i++;
			} catch (InterruptedException e) {
			}
		}
		MeA.i("generate mac: "+mac);
		return mac;
	}

	@Override
	protected void onDestroy() {
		if(mc!=null){
			mc.cancel();
		}
		// After this, late posts from the worker thread, the listener or the timer pass a null
		// handler to UIHelper.sendMsgToHandler.
		handler = null;
		super.onDestroy();
	}

	//自定义计时器
	class MyCountDown extends CountDownTimer{

		public MyCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Reached only when 60 s pass with no handler message. If a response with a code has
			// arrived, the note view is shown; otherwise the sending layout stays on screen.
			countDown.setText("0");
			if(mc!=null){
				mc.cancel();
			}
			if(responseTransBean != null && !TextUtils.isEmpty(responseTransBean.responseCode)){
				tradeFailedStatusCZZ("请致电客服查询最终状态");
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long time = millisUntilFinished / 1000;
			countDown.setText(""+time);
			// Each tick re-checks reader presence for the N38 type and posts a failure when it is
			// gone; the handler then cancels the timer.
			if(AppContext.getMeCurrDevizeType() == MeDevizeType.N38){
				if(!AppContext.posExist){
					UIHelper.sendMsgToHandler(handler, TRADE_FAILED, getString(R.string.device_out));
				}
			}
		}
	}
}
