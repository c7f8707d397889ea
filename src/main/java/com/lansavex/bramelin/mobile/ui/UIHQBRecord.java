/*
 * Shows three transaction-record pages in a ViewPager whose fragments come from HQBFMAdapter, with
 * a row of three text tabs above them. Each tab is paired with a bar view: the selected tab's text
 * and bar turn red, and the others turn black and gray. Tapping a tab and swiping a page apply the
 * same colors. The starting page comes from the "currentItem" intent extra and defaults to 0.
 */
package com.lansavex.bramelin.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.adptr.HQBFMAdapter;

/**
 * 功能：活期宝历史交易记录活期宝界面
 */
public class UIHQBRecord extends FragmentActivity implements View.OnClickListener  {
	//变量声名
	private TextView deposit = null;
	private TextView history = null;
	private TextView rollout = null;
	private View show;
	private ViewPager viewPager = null;
	private HQBFMAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_hqb_pager);
		initViews();
		loadDate();
	}

	/**
	 * 方法说明：初始化控件，实现交易记录滑动切换功能
	 */
	private void initViews() {
		
		findViewById(R.id.main_head_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb);
		((ImageView)findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.main_head_back)).setOnClickListener(this);
		// Index 0 is deposit, 1 is history and 2 is rollout. The pager pages and the bars
		// hqb_pager_123, 124 and 125 follow the same order.
		deposit = (TextView) findViewById(R.id.huoqibao_pager_deposit);
		history = (TextView) findViewById(R.id.huoqibao_pager_history);
		rollout = (TextView) findViewById(R.id.huoqibao_rollout);
		viewPager = (ViewPager) findViewById(R.id.huoqibao_viewpager);
		
		deposit.setOnClickListener(this);
		history.setOnClickListener(this);
		rollout.setOnClickListener(this);
		//实例化数据的fragment
		intiFragments();
		//根据传入的currentItem选择页面
		Intent in = getIntent();
		// This runs after intiFragments has set the adapter, which is why the requested page can
		// be selected here. A missing extra gives page 0.
		viewPager.setCurrentItem(in.getIntExtra("currentItem", 0));
    }
	
	private void loadDate() {
		
	}
	
	/**
	 * 方法说明：实例化viewPage中的数据源界面管理
	 */
	private void intiFragments() {
		// The adapter gets the support fragment manager, so this activity owns the fragments'
		// lifecycle.
		adapter = new HQBFMAdapter(UIHQBRecord.this,getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		//设置可预加载的Fragment数量。当前实现可存储三个。
		viewPager.setOffscreenPageLimit(2);
		//viewPagerd的滑动实现的监听
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Positions other than 0, 1 and 2 leave the colors unchanged. For example, swiping
				// to position 1 turns "history" and bar 124 red, and the other two tabs and bars
				// black and gray.
				if(position == 0){
					deposit.setTextColor(getResources().getColor(R.color.red_text));
					history.setTextColor(getResources().getColor(R.color.black_text));
					rollout.setTextColor(getResources().getColor(R.color.black_text));
					findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.red_text);
					findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
					findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
				}else if(position == 1){
					deposit.setTextColor(getResources().getColor(R.color.black_text));
					history.setTextColor(getResources().getColor(R.color.red_text));
					rollout.setTextColor(getResources().getColor(R.color.black_text));
					findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
					findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.red_text);
					findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
				}else if(position == 2){
					deposit.setTextColor(getResources().getColor(R.color.black_text));
					history.setTextColor(getResources().getColor(R.color.black_text));
					rollout.setTextColor(getResources().getColor(R.color.red_text));
					findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
					findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
					findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.red_text);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int position) {
				
			}
			
		});
	}

	/**
	 * 方法说明：点击事件监听
	 */
	@Override
	public void onClick(View v) {
		// Each tab recolors at once and then moves the pager. When the page actually changes,
		// onPageSelected applies the same colors again, so both paths end in the same state.
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.huoqibao_pager_history:
			deposit.setTextColor(getResources().getColor(R.color.black_text));
			history.setTextColor(getResources().getColor(R.color.red_text));
			rollout.setTextColor(getResources().getColor(R.color.black_text));
			findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.red_text);
			findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
			viewPager.setCurrentItem(1);
			break;

		case R.id.huoqibao_pager_deposit:
			deposit.setTextColor(getResources().getColor(R.color.red_text));
			history.setTextColor(getResources().getColor(R.color.black_text));
			rollout.setTextColor(getResources().getColor(R.color.black_text));
			findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.red_text);
			findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
			viewPager.setCurrentItem(0);
			break;
			
		case R.id.huoqibao_rollout:
			deposit.setTextColor(getResources().getColor(R.color.black_text));
			history.setTextColor(getResources().getColor(R.color.black_text));
			rollout.setTextColor(getResources().getColor(R.color.red_text));
			findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.red_text);
			viewPager.setCurrentItem(2);
			break;
		}
	}
	
    /**
     * 方法说明：页面返回键监听事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled;
        // Only the first back-key event closes the screen. Repeated events and all other keys go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK 
        		&& event.getRepeatCount() == 0) {
        	finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
