package com.bramelin.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelin.mobile.AppManager;
import com.bramelin.mobile.R;

/**
 * 首次启动的引导页：左右滑动浏览三页引导，最后一页点击“立即体验”进入登录界面。
 */
public class UIIntroduction extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/** 引导图 */
	private static final int[] GUIDE_PICS = { R.drawable.guide_one, R.drawable.guide_two, R.drawable.guide_three };
	/** 引导语 */
	private static final String[] GUIDE_TEXTS = { "刷卡收款，方便快捷", "交易记录，随时查看", "资金结算，安全到账" };

	private View mBtnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		AppManager.getInstance().putActivity(this);

		ViewPager pager = (ViewPager) findViewById(R.id.vp_guide);
		pager.setAdapter(new GuideAdapter());
		pager.addOnPageChangeListener(this);
		mBtnStart = findViewById(R.id.tv_guide_start);
		mBtnStart.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_guide_start:
			startActivity(new Intent(this, UILogin.class));
			finish();
			break;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// 只在最后一页显示进入按钮
		mBtnStart.setVisibility(position == GUIDE_PICS.length - 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return GUIDE_PICS.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TextView page = new TextView(UIIntroduction.this);
			page.setBackgroundResource(GUIDE_PICS[position]);
			page.setGravity(Gravity.CENTER);
			page.setTextColor(Color.WHITE);
			page.setTextSize(22);
			page.setText(GUIDE_TEXTS[position]);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
