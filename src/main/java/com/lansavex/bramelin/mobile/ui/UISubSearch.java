/*
 * Shows a merchant's account summary with four image tabs above a ViewPager of fragments. onCreate
 * wires the views, attaches the fragment adapter, then calls loadData, which posts the customer
 * number to the server on a worker thread. The handler gets the parsed result or a WSError back on
 * the UI thread and either fills the balance fields or reports the error. Tapping a tab image
 * swaps the tab icons and moves the pager, and selecting a page clicks the matching child of the
 * hori_ll layout. The isSending flag, shared by loadData and the handler, lets only one request
 * run at a time.
 */
package com.lansavex.bramelin.mobile.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.adptr.TransFMAdapter;
import com.bramelin.mobile.client.bean.lefut.MainScreenResult;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class UISubSearch extends FragmentActivity implements OnClickListener{

	private TextView customerShortName;
	
	private TextView merchantNo;
	
	private TextView accountBalance;
	
	private TextView hqbBalance;
	
	private TextView lingshouxu;
	
	private LinearLayout lingshouxu_layout;
	
	private TextView lingshouxu_title;
	
	private TransFMAdapter adapter;
	
	private ImageView jyhz, jylb, fklb,xyk;

	private ViewPager viewPager = null;

	/**
	 * Set true just before the request thread starts and cleared by handleMessage on any message;
	 * while it is true, loadData starts nothing new.
	 */
	private boolean isSending = false;
	
	private HorizontalScrollView hv;
	
	private LinearLayout linearLayout;
	
	/**
	 * Filled in by GetLinesAsyncTask from the jylb icon's geometry; transImage updates endMid and
	 * startMid.
	 */
	private int offset, startMid, endMid;
	
	private int screenWidth;

	private static final int CHECK_UPDATE_LOG = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_sub_trans);

		// Order matters: initViews assigns viewPager, and intiFragments calls setAdapter on it
		// right away.
		initViews();
		intiFragments();
		loadData();
	}
	private void initViews() {

		customerShortName = (TextView) findViewById(R.id.sub_trans_main_customerShortName);
		merchantNo = (TextView) findViewById(R.id.sub_trans_main_merchantNo);
		accountBalance = (TextView) findViewById(R.id.sub_trans_main_accountBalance);
		
		hqbBalance = (TextView) findViewById(R.id.sub_trans_main_hqbBalance);

		lingshouxu = (TextView) findViewById(R.id.sub_trans_lingshouxu);
		lingshouxu_layout = (LinearLayout) findViewById(R.id.sub_trans_lingshouxu_layout);
		lingshouxu_title = (TextView) findViewById(R.id.sub_trans_lingshouxu_title);
		
		findViewById(R.id.sub_trans_refresh).setOnClickListener(this);
		
		// Width in pixels; transImage compares icon right edges against it.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				

		findViewById(R.id.main_head_title).setVisibility(View.VISIBLE);
		 ((TextView) findViewById(R.id.main_head_title)).setText("交易");
		 
		jyhz = (ImageView) findViewById(R.id.sub_trans_item_jjhz);
		jylb = (ImageView) findViewById(R.id.sub_trans_item_jjlb);
		xyk = (ImageView) findViewById(R.id.sub_trans_item_xyk);
		fklb = (ImageView) findViewById(R.id.sub_trans_item_fklb);

		jyhz.setOnClickListener(this);
		jylb.setOnClickListener(this);
		xyk.setOnClickListener(this);
		fklb.setOnClickListener(this);
		 
		findViewById(R.id.sub_trans_refresh).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				loadData();
			}
		});

		// Plug users are moved to tab 2 of MeUINavi, with its radio button clicked as well; all
		// other users get UIHQBProfit opened with the extra "from" set to true.
		findViewById(R.id.sub_trans_golxb).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(AppContext.getIsPlugUser()){
					MeUINavi.mTabHost.setCurrentTab(2);
					MeUINavi.mainRadio.getChildAt(2).performClick();
				}else{
					Intent ii = new Intent(UISubSearch.this,UIHQBProfit.class);
					ii.putExtra("from", true);
					startActivity(ii);
				}
			}
		});
		
		// onClick casts each tapped image's tag to Position to pick icons and the pager page, so
		// every ImageView using this listener needs a tag like these.
		Position position0 = new Position();
		position0.position = 0;
		jyhz.setTag(position0);

		Position position1 = new Position();
		position1.position = 1;
		jylb.setTag(position1);

		Position position2 = new Position();
		position2.position = 2;
		fklb.setTag(position2);
		
		Position position3 = new Position();
		position3.position = 3;
		xyk.setTag(position3);
		
		 // doInBackground returns at once, so the task only defers reading jylb's size and
		 // position to onPostExecute on the UI thread, after onCreate has returned.
		 new GetLinesAsyncTask(jylb).execute();
		linearLayout = (LinearLayout) findViewById(R.id.hori_ll);
		viewPager = (ViewPager) findViewById(R.id.sub_trans_vp);

	}
	
	private void intiFragments() {
		adapter = new TransFMAdapter(this, getSupportFragmentManager());

		viewPager.setAdapter(adapter);
		// With four pages and a limit of 3 on each side, every page stays loaded once created.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {  
  			@Override
  			public void onPageSelected(int arg) {
  				
  				
  					MeA.e("arg-----------"+arg);
  					// The null checks make a page index with no matching child in the layout do
  					// nothing.
  					if(linearLayout != null && linearLayout.getChildAt(arg) != null)
  						linearLayout.getChildAt(arg).performClick();
  					
  			}
  

  
  			@Override
  			public void onPageScrolled(int arg0, float arg1, int arg2) {
  			}
  
  			@Override
  			public void onPageScrollStateChanged(int arg0) {
  			}
  		});
		
	}
	/**
	 * 获取信息
	 */
	private void loadData() {
		// isSending is left unchanged here, so a later refresh tap can still retry once the
		// network is back.
		if (!MeTools.isNetAvail(this)) {
			MeTools.showToast(this, getString(R.string.no_net_conn));
			return;
		} else if (!isSending) {// 是否正在发送交易请求
			MeTools.showDialog(this);
			isSending = true;
			new Thread() {

				@Override
				public void run() {
					
					try {
						Map<String, String> parms = new HashMap<String, String>();
						
						MeA.i(AppContext.getCustomerNo()+"=customerNo_search");							
						MeA.e("AppContext.getJpushRegistionId()---------->"+AppContext.getJpushRegistionId());						
						parms.put("customerNo", AppContext.getCustomerNo());
						parms.put("osType", "ANDROID");
						// pushId is sent only when a registration id exists.
						if(!TextUtils.isEmpty(AppContext.getJpushRegistionId()))
						parms.put("pushId", AppContext.getJpushRegistionId());
						
						MeA.i("loginKey=subsearch");
						// Blocking network call, made here because this runs off the UI thread; a
						// WSError from the call or the parser lands in the first catch.
						String rev = Caller.doPost1(parms,AppContext.getLtLoginKey(), "https://v.merchant.example/customerapp/user/getindexinfo");
						MeA.i("查询加载=="+rev);
						MainScreenResult result = LefuTMsgParser.parseMainScreenData(rev);
						
						// 773 carries a parsed result and HANDLE_ERR carries a WSError; handleMessage
						// relies on exactly this pairing when it casts msg.obj.
						UIHelper.sendMsgToHandler(handler, 773, result);
					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, e);
					} catch (Exception e) {
						MeA.e("final err,", e);
						// Any other failure is wrapped as WSError(FINAL_ERR), so the HANDLE_ERR branch always
						// receives a WSError.
						UIHelper.sendMsgToHandler(handler, MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));
					}
				}

			}.start();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// The flag is reset and the dialog closed before the switch, so this happens for every
			// message, even one whose what matches no case.
			isSending = false;
			MeTools.closeDialog();
			switch (msg.what) {
			case MeA.HANDLE_ERR:
				WSError err = (WSError) msg.obj;
				MeA.i(err.getErrCode()+"----errcode");
				// Code 786 goes to the shared handler in UIHelper; for other codes, when
				// showCommonErr returns false, the error's own message is shown as a toast.
				if (err.getErrCode() == 786) {
					
					UIHelper.commErrProcess(UISubSearch.this, err);
				} else {
					boolean isEcho = MeTools.showCommonErr(UISubSearch.this, err);
					if (!isEcho) {
						MeTools.showToast(UISubSearch.this, err.getMessage());
					}
				}
				break;
				
			case 773:
				MainScreenResult result = (MainScreenResult)msg.obj;
				renderScreen(result);
				break;
			
			}
		}
	};
	private void renderScreen(MainScreenResult result) {
		
		// The amount strings are placed into the R.string.yuan format as they arrive, with no
		// parsing.
		hqbBalance.setText(getString(R.string.yuan, result.totalAmount));
		
		// A non-empty name is saved in AppContext for later screens; an empty one falls back to
		// the saved name, which is also written into result so both agree.
		if(!TextUtils.isEmpty(result.customerShortName)){
		    AppContext.setMerchantName(UISubSearch.this, result.customerShortName);
		    customerShortName.setText(result.customerShortName);
		}else{
		    result.customerShortName = AppContext.getMerchantName();
		    customerShortName.setText(AppContext.getMerchantName());
		}
		
		merchantNo.setText(result.customerNo);
		
		accountBalance.setText(getString(R.string.yuan, result.unsettledAmount));
		
		// The fee row is hidden only when lsyFeeAmount equals "N001"; calling equals on the
		// literal keeps a null value from throwing, and null shows the row.
		if(!"N001".equals(result.lsyFeeAmount)){
			lingshouxu_layout.setVisibility(View.VISIBLE);
			lingshouxu.setText(getString(R.string.yuan, result.lsyFeeAmount));
		}else{			
			lingshouxu_layout.setVisibility(View.GONE);					
		}
		
	}
	@Override
	public void onClick(View v) {
		if(v instanceof ImageView){

			MeA.i(((Position)v.getTag()).position+"----");
				// Example: tapping jylb (tag 1) gives jylb its _action drawable, sets jyhz and xyk
				// to plain, and then moves the pager to page 1.
				if(((Position) v.getTag()).position == 0){	
					jyhz.setImageResource(R.drawable.jiaoyihuizong_action);
					jylb.setImageResource(R.drawable.jiaoyiliebiao);
					fklb.setImageResource(R.drawable.jiesuanliebiao_action);
					xyk.setImageResource(R.drawable.xinyongka);
				}else if(((Position) v.getTag()).position == 1){
					jyhz.setImageResource(R.drawable.jiaoyihuizong);
					jylb.setImageResource(R.drawable.jiaoyiliebiao_action);
					fklb.setImageResource(R.drawable.jiesuanliebiao_action);
					xyk.setImageResource(R.drawable.xinyongka);
				}else if(((Position) v.getTag()).position == 2){
					jyhz.setImageResource(R.drawable.jiaoyihuizong);
					jylb.setImageResource(R.drawable.jiaoyiliebiao);
					fklb.setImageResource(R.drawable.jiesuanliebiao);
					xyk.setImageResource(R.drawable.xinyongka);
				}else if(((Position) v.getTag()).position == 3){
					jyhz.setImageResource(R.drawable.jiaoyihuizong);
					jylb.setImageResource(R.drawable.jiaoyiliebiao);
					fklb.setImageResource(R.drawable.jiesuanliebiao_action);
					xyk.setImageResource(R.drawable.xinyongka_action);
				}
		// The tag index doubles as the adapter page index, so the images map to pages 0 to 3.
		viewPager.setCurrentItem(((Position) v.getTag()).position);
		}
	}
	/**
	 * Holds the tab index stored as each tab image's view tag.
	 */
	class Position {
		int position;
	}

	class GetLinesAsyncTask extends AsyncTask<Void, Void, Void> {
		ImageView tv_content;

		public GetLinesAsyncTask(ImageView tv_content) {
			this.tv_content = tv_content;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Example: width 120 and left 200 give startMid 60 and endMid 260; offset is the
			// icon's x on screen, such as 20.
			int width = tv_content.getWidth();
			startMid = width / 2;
			endMid = tv_content.getLeft() + tv_content.getWidth() / 2;
			int[] location = new int[2];
			tv_content.getLocationOnScreen(location);
			offset = location[0];
		}
	}
	
	/**
	 * Scrolls hv so the icon is visible. With offset 20: a screen x of 10 scrolls to left minus
	 * 20. With screen x 600, width 120 and screenWidth 700, the right edge 720 passes the screen,
	 * so it scrolls by 720 + 20 − 700 = 40. Otherwise it scrolls to the current x and does not
	 * move.
	 */
	private void transImage(ImageView tv) {
		endMid = tv.getLeft() + tv.getWidth()/2;
		int[] location = new int[2]; 
		tv.getLocationOnScreen(location); 
		if (location[0] - offset <0) {
			hv.smoothScrollTo(tv.getLeft() - offset, 0);
			
		} else {
			if (location[0] + tv.getWidth() > screenWidth) {
				hv.smoothScrollBy(location[0] + tv.getWidth() + offset - screenWidth, 0);
			} else {
				hv.smoothScrollTo(hv.getScrollX(), 0);
			}
			
		}
		
		// The next call measures from this icon's center.
		startMid = endMid;
		
	}
}
