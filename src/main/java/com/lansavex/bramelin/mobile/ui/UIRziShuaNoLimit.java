/*
 * Loads the customer's base verification data as soon as the screen is created and fills the name
 * line, product name, two amount fields and a one-group list of supported banks. initData checks
 * the customer number and the network, posts on a background thread, and sends the parsed
 * CreditRzFirstData (message 1109) or a WSError to mHandler. mHandler closes the dialog and calls
 * processData. The start button opens UIRzSwipCardOne with posType "SMALL" only after the handler
 * has stored a non-null result; until then it shows a retry toast. A response code other than "00"
 * shows the server message and closes the screen.
 */
package com.lansavex.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppManager;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.RzLimitAdapter;
import com.lansavex.bramelin.mobile.client.bean.ishua.CreditRzFirstData;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIRziShuaNoLimit extends Activity implements View.OnClickListener
{
	/**
	 * Set on the main thread before the worker starts, and cleared inside the worker on every
	 * outcome before its message is posted.
	 */
	private boolean isRzing = false;
	/**
	 * p6 and p62 are resource strings placed before and after the red customer name in
	 * tv_xinyong_card_p6.
	 */
	private String p6;
	private String p62;
	private TextView tv_xinyong_card_p6;
	private TextView tv_pro_name;
	private TextView tv_magnetic_card;
	private TextView tv_ic_card;
	private ExpandableListView el_list;
	/**
	 * Rebuilt on each successful processData, with generalsTypes as the group titles and generals
	 * as the rows under them.
	 */
	private RzLimitAdapter myRzLimitAdapter;

	/**
	 * 组名称数组
	 */
	private String[] generalsTypes = new String[1];

	/**
	 * 各分组item新
	 */
	private String[][] generals;
	/**
	 * Stored by the handler on message 1109 before processData checks its code; onClick only tests
	 * whether it is null.
	 */
	private CreditRzFirstData creditRzFirstData;

	/**
	 * Unlike UIRzSwipCardOne, this handler closes the dialog in each case and leaves isRzing
	 * alone, because the worker thread clears the flag itself.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MeA.HANDLE_ERR:
					MeTools.closeDialog();
					WSError err = (WSError) msg.obj;
					// Error code 784 goes to UIHelper.commErrProcess; other errors try
					// MeTools.showCommonErr, then fall back to a toast.
					if (err.getErrCode() == 784)
					{
						UIHelper.commErrProcess(UIRziShuaNoLimit.this, err);
					}
					else if (!MeTools.showCommonErr(UIRziShuaNoLimit.this, err))
					{
						MeTools.showToastLong(UIRziShuaNoLimit.this, err.getMessage());
					}
					break;

				// 刚进入认证页面拉取列表
				case 1109:
					MeTools.closeDialog();
					// A null result skips processData but still overwrites the field with null, so
					// the start button then shows its error toast.
					creditRzFirstData = (CreditRzFirstData) msg.obj;
					if (creditRzFirstData != null)
					{
						processData(creditRzFirstData);
					}
					break;
				default:
					break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_rz_limit_no);
		AppManager.getInstance().putAct(this);
		initView();
		// The request starts at once on creation; its result reaches processData through mHandler
		// only after onCreate has returned.
		initData();
	}

	private void initView()
	{
		// The single group title must be in place before processData builds the adapter from
		// generalsTypes.
		generalsTypes[0] = getResources().getString(R.string.xinyong_card_rz_support_bank);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.xinyong_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		p6 = getResources().getString(R.string.xinyong_card_p6);
		p62 = getResources().getString(R.string.xinyong_card_p62);
		findViewById(R.id.btn_start_rz).setOnClickListener(this);
		tv_xinyong_card_p6 = (TextView) findViewById(R.id.tv_xinyong_card_p6);
		tv_pro_name = (TextView) findViewById(R.id.tv_pro_name);
		// The ll_big_info block and its divider are hidden on this screen.
		findViewById(R.id.ll_big_info).setVisibility(View.GONE);
		findViewById(R.id.div).setVisibility(View.GONE);
		tv_magnetic_card = (TextView) findViewById(R.id.tv_magnetic_card);
		tv_ic_card = (TextView) findViewById(R.id.tv_ic_card);
		el_list = (ExpandableListView) findViewById(R.id.el_list);
		// 隐藏前面的箭头
		el_list.setGroupIndicator(null);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.main_head_back:
				finish();
				break;

			case R.id.btn_start_rz:
				if (creditRzFirstData != null)
				{
					Intent intent = new Intent(UIRziShuaNoLimit.this,UIRzSwipCardOne.class);
					intent.putExtra("posType", "SMALL");
					startActivity(intent);
				}
				else
				{
					MeTools.showToastLong(UIRziShuaNoLimit.this, "数据异常，请稍后再试");
				}
				break;
			default:
				break;
		}
	}

	private void initData()
	{
		if (checkParam())
		{
			if (!MeTools.isNetAvail(UIRziShuaNoLimit.this))
			{
				MeTools.showToastLong(UIRziShuaNoLimit.this, getString(R.string.no_net_conn));
			}
			else
			{
				// A repeated call while the flag is set only shows a short toast; as written,
				// initData is called once per onCreate.
				if (!isRzing)
				{
					isRzing = true;
					MeTools.showDialog(UIRziShuaNoLimit.this);
					new Thread()
					{
						public void run()
						{
							try
							{
								Map<String, String> params = new HashMap<String, String>();
								params.put("customerNo", AppContext.getCustomerNo());
								// Blocking HTTP post kept on the worker thread; the reply is
								// parsed into CreditRzFirstData for the handler.
								String rev = Caller.doPost1(params, null, "https://api.payments.example/customerapp//getBaseInfo");
								CreditRzFirstData creditRzFirstData = LefuTMsgParser.parseCreditRzFirstData(rev);
								// The flag is cleared before posting, in each of the three
								// outcomes.
								isRzing = false;
								UIHelper.sendMsgToHandler(mHandler, 1109, creditRzFirstData);

							}
							catch (WSError e)
							{
								isRzing = false;
								UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, e);
							}
							catch (Exception e)
							{
								isRzing = false;
								MeA.e("final err,", e);
								UIHelper.sendMsgToHandler(mHandler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
							}

						}

					}.start();
				}
				else
				{
					MeTools.showToast(UIRziShuaNoLimit.this, "正在处理上一次请求");
				}
			}
		}

	}

	private boolean checkParam()
	{
		if (TextUtils.isEmpty(AppContext.getCustomerNo()))
		{
			MeTools.showToastLong(UIRziShuaNoLimit.this, getResources().getString(R.string.xinyong_card_rz_customer_no_empty));
			return false;
		}
		return true;
	}

	protected void processData(CreditRzFirstData creditRzFirstData)
	{
		// Only code "00" fills the screen; any other code toasts msg and finishes the activity.
		if (TextUtils.equals("00", creditRzFirstData.code))
		{
			// Each field is written only when its view was found and its value is non-empty, so
			// missing values leave the layout's own text.
			if (tv_xinyong_card_p6 != null && !TextUtils.isEmpty(creditRzFirstData.customerName))
			{
				// Html.fromHtml renders the name in red between the two strings; for example, p6
				// "A", name "B" and p62 "C" give A<font color=#ff2a2a>B</font>C.
				String html = p6 + "<font color=#ff2a2a>" + creditRzFirstData.customerName + "</font>" + p62;
				findViewById(R.id.btn_start_rz).setOnClickListener(this);
				tv_xinyong_card_p6.setText(Html.fromHtml(html));
			}
			if (tv_pro_name != null && !TextUtils.isEmpty(creditRzFirstData.expectProName))
			{
				tv_pro_name.setText(creditRzFirstData.expectProName);
			}
			if (tv_magnetic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount1))
			{
				tv_magnetic_card.setText(creditRzFirstData.amount1);
			}
			if (tv_ic_card != null && !TextUtils.isEmpty(creditRzFirstData.amount2))
			{
				tv_ic_card.setText(creditRzFirstData.amount2);
			}

			// An absent or empty supportBank list shows a failure toast and builds no adapter, so
			// the list keeps whatever it showed before.
			if (creditRzFirstData.supportBank != null && creditRzFirstData.supportBank.size() > 0)
			{
				int size = creditRzFirstData.supportBank.size();
				// One row sized to the list, copied in order; for example, 3 banks fill
				// generals[0][0], [0][1] and [0][2].
				generals = new String[1][size];
				List<String> supportBanks = creditRzFirstData.supportBank;
				for (int i = 0; i < size; i++)
				{
					generals[0][i] = supportBanks.get(i);
				}

				if (el_list != null)
				{
					myRzLimitAdapter = new RzLimitAdapter(UIRziShuaNoLimit.this, generalsTypes, generals);
					el_list.setAdapter(myRzLimitAdapter);
				}
			}
			else
			{
				MeTools.showToastLong(UIRziShuaNoLimit.this, "获取支持银行数据失败");
			}
		}
		else
		{
			MeTools.showToastLong(UIRziShuaNoLimit.this, creditRzFirstData.msg);
			finish();
		}

	}

}
