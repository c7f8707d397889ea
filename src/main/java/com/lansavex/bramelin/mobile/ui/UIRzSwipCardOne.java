/*
 * Shows the first card-verification step, where the start button either opens RzScreen or asks the
 * server for the "BIG" result. The "posType" extra read in initView sets both the tip text and
 * what btn_start_swip does. Any other or missing value leaves tv_tip unchanged and makes the
 * button do nothing. For "BIG", queryBigPosRzResult checks the customer number and the network,
 * posts on a background thread, and hands the parsed QueryIsSupportBean or a WSError to mHandler.
 * The isRzing flag is set before the thread starts and cleared in handleMessage, so taps while a
 * query is pending are dropped.
 */
package com.lansavex.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.client.bean.ishua.QueryIsSupportBean;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 信用卡认证 - 第一步
 */
public class UIRzSwipCardOne extends Activity implements View.OnClickListener
{
	/**
	 * 大1刷认证结果
	 */
	private static final int BIG_POS_RZ_RESULT = 290;
	/**
	 * 是否正在认证
	 */
	private boolean isRzing = false;

	/**
	 * Built while the activity is constructed on the main thread, so its messages run on the main
	 * looper, where the dialog and toasts may be touched.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Any message ends the request, so the dialog and the isRzing guard are reset before
			// branching, even for an unknown what.
			MeTools.closeDialog();
			isRzing = false;
			switch (msg.what)
			{
				case MeA.HANDLE_ERR:
					WSError err = (WSError) msg.obj;
					// Error code 784 goes to UIHelper.commErrProcess. Other errors try
					// MeTools.showCommonErr first and fall back to a long toast of the message
					// only when it returns false.
					if (err.getErrCode() == 784)
					{
						UIHelper.commErrProcess(UIRzSwipCardOne.this, err);
					}
					else if (!MeTools.showCommonErr(UIRzSwipCardOne.this, err))
					{
						MeTools.showToastLong(UIRzSwipCardOne.this, err.getMessage());
					}
					break;
				case BIG_POS_RZ_RESULT:
					QueryIsSupportBean queryBigPosResult = (QueryIsSupportBean) msg.obj;
					// A null bean is dropped silently; the dialog has already been closed above.
					if (queryBigPosResult != null)
					{
						processBigPosResult(queryBigPosResult);
					}
					break;	
				default:
					break;
			}	
		};
	};
	/**
	 * 处理大1刷查询结果
	 * 
	 * @param queryBigPosResult
	 */
	protected void processBigPosResult(QueryIsSupportBean queryBigPosResult)
	{
		// Only code "00" counts as success and passes resultCode with the "BIG" tag to
		// MeTools.T0SkipProcess. Any other code, null included, shows the server's msg.
		if (TextUtils.equals(queryBigPosResult.code, "00"))
		{
			MeTools.T0SkipProcess(this, "BIG",queryBigPosResult.resultCode);
		}
		else
		{
			MeTools.showToastLong(this, queryBigPosResult.msg);
		}
	}
	/**
	 * Set once in initView from the launching intent; UIRziShuaNoLimit starts this screen with
	 * "SMALL", and the value is null when the extra is absent.
	 */
	private String posType;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_rz_swip_card_one);
		AppManager.getInstance().putAct(this);
		initView();
	}

	private void initView()
	{
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.btn_start_swip).setOnClickListener(this);
		TextView tv_tip  = (TextView) findViewById(R.id.tv_tip);
		posType = getIntent().getStringExtra("posType");
		if(TextUtils.equals(posType, "BIG"))
		{
			tv_tip.setText(getResources().getString(R.string.xinyong_card_rz_next_step_content_bigpos));
		}
		else if(TextUtils.equals(posType, "SMALL"))
		{
			tv_tip.setText(getResources().getString(R.string.xinyong_card_rz_next_step_content_ishua));
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.main_head_back:
				finish();
				break;
			case R.id.btn_start_swip:
				// Same posType test as initView: "SMALL" opens RzScreen with no network call,
				// while "BIG" first queries the server.
				if(TextUtils.equals(posType, "BIG"))
				{
					queryBigPosRzResult();
				}
				else if(TextUtils.equals(posType, "SMALL"))
				{
					//跳到第2步
					Intent intent = new Intent(UIRzSwipCardOne.this, RzScreen.class);
					startActivity(intent);
				}
				break;
			default:
				break;
		}
	}


	/**
	 * 查询大1刷认证结果
	 * 
	 */
	private void queryBigPosRzResult()
	{
		// The tap is ignored while a query is pending; without a customer number, checkParam shows
		// its own toast and no request is made.
		if (!isRzing && checkParam())
		{
			if (!MeTools.isNetAvail(UIRzSwipCardOne.this))
			{
				MeTools.showToastLong(UIRzSwipCardOne.this, getString(R.string.no_net_conn));
			}
			else
			{
				// The flag and the dialog are set before the thread starts, so a quick second tap
				// already sees isRzing true.
				isRzing = true;
				MeTools.showDialog(UIRzSwipCardOne.this);
				new Thread()
				{
					public void run()
					{
						try
						{
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							// Blocking HTTP post, so it has to stay on this worker thread; the
							// reply text is parsed into the bean that mHandler receives.
							String rev = Caller.doPost1(params, null, "http://api.payments.example/customerapp//validCreditBig");
							QueryIsSupportBean queryBigPosResult = LefuTMsgParser.parseT0IsSupport(rev);
							UIHelper.sendMsgToHandler(mHandler, BIG_POS_RZ_RESULT, queryBigPosResult);

						}
						catch (WSError e)
						{
							UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, e);
						}
						catch (Exception e)
						{
							// Failures other than WSError are logged and wrapped as
							// WSError(MeA.FINAL_ERR), so the handler has a single error path.
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
						}

					}

				}.start();
			}
		}

	}

	private boolean checkParam()
	{
		// Returns false with a toast when AppContext has no customer number, whether null or
		// empty.
		if (TextUtils.isEmpty(AppContext.getCustomerNo()))
		{
			MeTools.showToastLong(UIRzSwipCardOne.this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
			return false;
		}
		return true;
	}

}
