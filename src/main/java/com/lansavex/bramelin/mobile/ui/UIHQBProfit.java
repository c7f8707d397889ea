/*
 * Shows a savings product's earnings summary and opens the transfer-in, transfer-out,
 * auto-transfer settings, record and help screens. Each network call runs on its own worker
 * thread, which posts a form request through Caller.doPost1, parses the reply and sends the result
 * to handler under a numeric code. handler runs on the thread that created the activity. For every
 * message it clears isSending, stops the refresh spinner and closes the wait dialog, then acts on
 * the code. isSending is the shared gate that keeps a second request from starting while one is in
 * flight. The transfer, settings and record buttons get their listeners only after the first
 * summary reply has been rendered.
 */
package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.HqbAutomaticRollinResult;
import com.bramelin.mobile.client.bean.lefut.HqbGetBuyResult;
import com.bramelin.mobile.client.bean.lefut.HqbMainScreenResult;
import com.bramelin.mobile.client.bean.lefut.HqbSellResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：活期宝界面
 */
public class UIHQBProfit extends Activity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener{
	/**检查更新*/
	protected static final int CHECK_UPDATE_LOG = 0;
	/** 累计收益的布局 */
	private TextView accumulateCount = null;// 累计收益
	/** 昨日收益的布局 */
	private TextView yestodayIncome = null;
	/**总计资产的布局*/
	private TextView sum = null;
	/** 万份日收益的布局 */
	private TextView tenThousandToday = null;
	/**本周收益的布局*/
	private TextView incomeThisWeek = null;
	/**本月收益的布局*/
	private TextView incomeThisMonth = null;
	/**和其他页面的区别标记*/
	private boolean isNotification;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Set to true just before each worker thread starts and set back to false at the top of
	 * handleMessage. A refresh or tap that arrives while a request is pending is therefore
	 * dropped.
	 */
	private boolean isSending = false;// 正在提交该功能
	/**设置自动转入*/
	private String autoStatus;
    /**
     * These four values come from the buy-info and sell-info replies and are only passed on as
     * intent extras.
     */
    private String transitBalance = "";//可转入金额
    private String earningsTime;//收益到账时间
    private String investAmount = "";//可赎回金额
    private String accountTime;//赎回到账时间
    /**
     * Written by the worker thread in checkopenstates. The 1047 branch reads it from this field,
     * not from msg.obj.
     */
    private HqbAutomaticRollinResult rtresult;
	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructs the
	 * activity. Every worker thread below reports through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This runs before the switch, so every outcome, errors included, reopens the gate and
			// clears the spinner and dialog.
			UIHQBProfit.this.isSending = false;// 该线程任务执行完毕，可以开始执行新线程任务
			mSwipeLayout.setRefreshing(false);
			MeTools.closeDialog();//关闭等待界面
			switch (msg.what) {
			case MeA.HANDLE_ERR://请求发生错误
			{
				WSError err = (WSError) msg.obj;
				// Error code 838 with the message "123" opens the protocol screen and closes this
				// one. Any other 838 message shows a retry toast and goes to commErrProcess. The
				// return skips the generic toast below.
				if (err.getErrCode() == 838) {
					if("123".equals(err.getMessage())){//返回值为123时跳转到协议界面
						Intent protocolIntent = new Intent(UIHQBProfit.this, UIHqbProtocol.class);
						startActivity(protocolIntent);
						finish();
					}else{
						MeTools.showToast(UIHQBProfit.this, "数据获取失败，请下拉刷新数据");
						UIHelper.commErrProcess(UIHQBProfit.this, err);
					}
					return;
				}
				// The raw server message is shown only when showCommonErr returns false.
				if(!MeTools.showCommonErr(UIHQBProfit.this, err)) {
					MeTools.showToast(UIHQBProfit.this, err.getMessage());
				}
				break;
			}
			// Refresh reply. Listeners are attached before rendering here and after rendering on
			// first load; either way the buttons are live once data has arrived.
			case 837://下拉刷新的数据
			{
				setOnclic();
				HqbMainScreenResult mainScreenResult = (HqbMainScreenResult) msg.obj;
				renderScreen(mainScreenResult);
				break;
			}
			case 1046://首次加载的数据
			{
				HqbMainScreenResult mainScreenResult = (HqbMainScreenResult) msg.obj;
				renderScreen(mainScreenResult);
				setOnclic();
				break;
			}
			// On SUCCESS the settings screen opens with the returned autoStatus. Otherwise the
			// result is logged, and a toast appears only when the result is exactly "ERROR".
			case 1047://自动转入设置状态
				if("SUCCESS".equals(rtresult.result)){
					autoStatus = rtresult.autoStatus;
					Intent rollInSetUpIntent = new Intent(UIHQBProfit.this,UIHqbRollInSetUp.class);
					rollInSetUpIntent.putExtra("autoStatus", autoStatus);
					startActivity(rollInSetUpIntent);
				}else{
					MeA.i(rtresult.result + rtresult.reason);
					if("ERROR".equals(rtresult.result)){
						MeTools.showToast(UIHQBProfit.this, rtresult.reason);
					}
				}
				break;
			// The roll-in screen receives availableTransitBalance under the key "totalAmount",
			// plus the autoStatus cached by the last render.
			case 1073://转入信息
			{
				HqbGetBuyResult hqbGetBuyResult = (HqbGetBuyResult) msg.obj;
				transitBalance = hqbGetBuyResult.availableTransitBalance;
				earningsTime = hqbGetBuyResult.earningsTime;
				Intent rollInIntent = new Intent(UIHQBProfit.this, UIHqbRollIn.class);
				rollInIntent.putExtra("totalAmount", transitBalance);
				rollInIntent.putExtra("earningsTime", earningsTime);
				rollInIntent.putExtra("autoStatus", autoStatus);
				startActivity(rollInIntent);
				break;
			}
			// checRollinAmount sends a WSError under this code instead of HANDLE_ERR, so the user
			// sees a fixed message rather than the server's text.
			case 1074://转入信息获取失败
				MeTools.showToast(UIHQBProfit.this, getString(R.string.hqb_getmsg_failed));
				break;
			case 1075://转出信息
			{
				HqbSellResult hqbSellResult = (HqbSellResult) msg.obj;
				investAmount = hqbSellResult.investAmount;
				accountTime = hqbSellResult.accountTime;
				Intent rollOutIntent = new Intent(UIHQBProfit.this,UIHqbRollOut.class);
				rollOutIntent.putExtra("totalAmount", investAmount);
				rollOutIntent.putExtra("accountTime", accountTime);
				startActivity(rollOutIntent);
				break;
			}
			case 1076://转出信息获取失败
				MeTools.showToast(UIHQBProfit.this, getString(R.string.hqb_getmsg_failed));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run before the first load, because handler touches mSwipeLayout when the
		// reply arrives.
		setContentView(R.layout.me_hqb_fist_1);
		initViews();
		loadDataLxb();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb);
		findViewById(R.id.main_head_right).setVisibility(View.GONE);
		findViewById(R.id.main_head_right).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_right)).setImageResource(R.drawable.hqb_set_up);
		// Only the help button and the back button are wired here. Transfer, settings and record
		// wait for setOnclic.
		findViewById(R.id.main_head_right_text).setOnClickListener(this);
		// 下拉刷新
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.huoqibao_spl);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(R.color.gray_bg, R.color.white, R.color.gray_bg, R.color.white);
		yestodayIncome = (TextView) findViewById(R.id.hqb_ytv_income_1);
		sum = (TextView) findViewById(R.id.hqb_sum_2);
		tenThousandToday = (TextView) findViewById(R.id.hqb_ten_thousnd_count);
		accumulateCount = (TextView) findViewById(R.id.hqb_accumulate_count);
		incomeThisWeek = (TextView) findViewById(R.id.hqb_income_week);
		incomeThisMonth = (TextView) findViewById(R.id.hqb_mounth_income);
		
		findViewById(R.id.hqb_fist_help).setOnClickListener(this);
		//根据from标记显示返回按钮
		View vback = findViewById(R.id.main_head_back);
		// The "from" extra defaults to false, so the back arrow stays in its layout visibility
		// unless a caller asks for it. Its listener is attached either way.
		boolean from = getIntent().getBooleanExtra("from", false);
		if(from) {
			vback.setVisibility(View.VISIBLE);
		}
		vback.setOnClickListener(this);
	}

	private void setOnClickListener(UIHQBProfit uihqbProfit) {
	}
	
	/** 设置按钮点击监听 */
	public void setOnclic() {
		findViewById(R.id.hqb_roll_in).setOnClickListener(this);// 转入
		findViewById(R.id.hqb_roll_out).setOnClickListener(this);// 转出
		findViewById(R.id.main_head_right).setOnClickListener(this);// 设置
		findViewById(R.id.hqb_fist_record).setOnClickListener(this);// 查询
	}

	/**
	 * 监听click事件
	 * @param v 被点击的控件
	 */
	@Override
	public void onClick(View v) {
		// Roll-in and roll-out fetch server data first and open their screens from handler. The
		// other cases open their screens directly.
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.hqb_fist_help:
			Intent productIntent = new Intent(UIHQBProfit.this,UIHqbProduct.class);
			startActivity(productIntent);
			break;
		case R.id.main_head_right:
			Intent setUpIntent = new Intent(UIHQBProfit.this,UIHqbRollInSetUp.class);
			setUpIntent.putExtra("autoStatus", autoStatus);
			startActivity(setUpIntent);
			break;
		case R.id.hqb_fist_record:
			Intent recordIntent = new Intent(UIHQBProfit.this, UIHQBRecord.class);
			startActivity(recordIntent);
			break;
			case R.id.hqb_roll_in:
				checRollinAmount();
				break;
			case R.id.hqb_roll_out:
				checRolloutAmount();
				break;
		}
	}

    /**
     * 渲染屏幕
     */
    private void renderScreen(HqbMainScreenResult mainScreenResult) {
		// Server strings are displayed as-is, with no formatting. autoStatus is cached for the
		// settings and roll-in intents.
		accumulateCount.setText(mainScreenResult.totalInterest);
		yestodayIncome.setText(mainScreenResult.yestodayInterest);
		sum.setText(mainScreenResult.totalAmount);
		tenThousandToday.setText(mainScreenResult.tenThousandToday);
		incomeThisWeek.setText(mainScreenResult.incomeThisWeek);
		incomeThisMonth.setText(mainScreenResult.incomeThisMonth);
		autoStatus = mainScreenResult.autoStatus;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh uses the same summary request as the first load but replies under 837.
        loadData();
    }

    private void loadData(){
        //判断网络状态
        if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
			mSwipeLayout.setRefreshing(false);
        } else {
            // Clearing this flag keeps onResume from reloading again until something sets it back
            // to true.
            AppContext.isNeedLoad = false;//清除需要加载的标记
            // If a request is already pending, this refresh is ignored and the spinner keeps
            // running until that request's reply clears it.
            if(!isSending) {
				//发送http请求,参数类型为map
				MeTools.showDialog(UIHQBProfit.this);//显示等待界面
				isSending = true;//正在发送请求
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							params.put("productCode", AppConfig.productCode);
							String rev = Caller.doPost1(params,AppContext.getLtLoginKey(),"https://fund.example/customerapp/fund/getcustomerinfo");
							HqbMainScreenResult mainScreenResult = LefuTMsgParser.parseHQBMainScreenData(rev);
                            // autoStatus is taken from the reply here on the worker thread, and
                            // renderScreen assigns the same value again on the main thread.
                            autoStatus = mainScreenResult.autoStatus;
							UIHelper.sendMsgToHandler(handler, 837, mainScreenResult);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e){
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
    }

    /**
     * 查询自动转入设置状态
     */
    private void checkopenstates() {
		// Unlike the other requests, this one shows no wait dialog.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			if(!isSending) {
				isSending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo", AppContext.getCustomerNo());
							String rev = Caller.doPost1(params,AppContext.getLtLoginKey(),"https://fund.example/customerapp/fund/getautobuy");
							rtresult = LefuTMsgParser.praseHqbAutomaticRollinResult(rev);
							UIHelper.sendMsgToHandler(handler, 1047, rtresult);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						}  catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Only the first back-key event is handled. With isNotification set, the navigation screen
		// is opened before this one closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(isNotification) {
				Intent navIntent = new Intent(this, MeUINavi.class);
				startActivity(navIntent);
				finish();
			} else {
				finish();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
        // Re-read from the launch intent on every resume.
        isNotification = getIntent().getBooleanExtra("isNotification", false);
    	//判断是否需要加载数据
    	if(AppContext.isNeedLoad) {
    		loadData();
    	}
    }

	/**
	 * 转入
	 */
	private void checRollinAmount(){
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			// The dialog is shown before the isSending check. If a request is already running,
			// that request's reply closes it.
			MeTools.showDialog(UIHQBProfit.this);//显示等待界面
			if(!isSending) {
				isSending = true;
				new Thread() {
					@Override
					public void run() {
						try {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("customerNo",AppContext.getCustomerNo());
                            String rev = Caller.doPost1(params,AppContext.getLtLoginKey(),"https://fund.example/customerapp/fund/getbuyinfo");
                            HqbGetBuyResult hqbGetBuyResult = LefuTMsgParser.parseHQGetBuyResult(rev);
                            UIHelper.sendMsgToHandler(handler, 1073, hqbGetBuyResult);
						}  catch (WSError e) {
							// A WSError goes to code 1074 rather than HANDLE_ERR, so the 838
							// protocol redirect in handler does not apply to this call.
							UIHelper.sendMsgToHandler(handler, 1074, e);
						} catch (Exception e) {
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	/**
	 * 转出
	 */
	private void checRolloutAmount(){
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			MeTools.showDialog(UIHQBProfit.this);//显示等待界面
			if(!isSending) {
				isSending = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Map<String , String> params= new HashMap<String,String>();
							params.put("customerNo",AppContext.getCustomerNo());
							params.put("productCode",AppConfig.productCode);
							String rev= Caller.doPost1(params,AppContext.getLtLoginKey(),"https://fund.example/customerapp/fund/getsellinfo");
							HqbSellResult hqbSellResult =LefuTMsgParser.parseHqbSellResult(rev);
							UIHelper.sendMsgToHandler(handler,1075, hqbSellResult);
						} catch (WSError e) {
							// Same as roll-in: a WSError is reported under 1076 with a fixed
							// failure text.
							UIHelper.sendMsgToHandler(handler, 1076, e);
						} catch (Exception e){
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}

	/**
	 * 首次加载活期宝数据
	 */
	private void loadDataLxb(){
		// First load from onCreate. It uses the same endpoint and parameters as loadData but
		// replies under 1046, and it does not touch AppContext.isNeedLoad.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
		} else {
			if(!isSending) {
				MeTools.showDialog(UIHQBProfit.this);
				isSending = true;
				new Thread(){
					@Override
					public void run(){
						try {
							Map<String , String> params= new HashMap<String,String>();
							params.put("customerNo",AppContext.getCustomerNo());
							params.put("productCode",AppConfig.productCode);
							String rev= Caller.doPost1(params,AppContext.getLtLoginKey(),"https://fund.example/customerapp/fund/getcustomerinfo");
							HqbMainScreenResult mainScreenResult = LefuTMsgParser.parseHQBMainScreenData(rev);
							UIHelper.sendMsgToHandler(handler, 1046, mainScreenResult);
						} catch (WSError e) {
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
						} catch (Exception e){
							MeA.e("final err,", e);
							UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
						}
					}
				}.start();
			}
		}
	}
}
