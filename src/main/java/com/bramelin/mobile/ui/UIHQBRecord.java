/*
 * Shows a three-page ViewPager under three text tabs and keeps the highlighted tab and its
 * coloured bar in step with the visible page. initViews wires the tabs, then intiFragments gives
 * the pager its adapter and page listener, and only after that is the start page read from the
 * intent extra "currentItem". A tab click recolours the tabs directly and moves the pager, while a
 * swipe recolours them through onPageSelected. Both paths use the same red/black text and red/gray
 * bar scheme for positions 0, 1 and 2. The header back button and the hardware back key both close
 * the activity.
 */
package com.bramelin.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bramelin.mobile.R;
import com.bramelin.mobile.adptr.HQBFMAdapter;

public class UIHQBRecord extends FragmentActivity implements View.OnClickListener {

	/**
	 * Tab labels for pages 0, 1 and 2, in that order; onClick and onPageSelected both rely on this
	 * index mapping.
	 */
	private TextView deposit = null;
	private TextView history = null;
	private TextView rollout = null;
	private ViewPager viewPager = null;
	private HQBFMAdapter adapter = null;
	private View show;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_pager);
		initViews();
		loadDate();
	}

	/**
	 * 初始化控件和监听器
	 */
	private void initViews() {
		findViewById(R.id.main_head_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		deposit = ((TextView) findViewById(R.id.huoqibao_pager_deposit));
		history = ((TextView) findViewById(R.id.huoqibao_pager_history));
		rollout = ((TextView) findViewById(R.id.huoqibao_rollout));
		viewPager = (ViewPager) findViewById(R.id.huoqibao_viewpager);
		deposit.setOnClickListener(this);
		history.setOnClickListener(this);
		rollout.setOnClickListener(this);
		// The adapter must be set before setCurrentItem below, because a pager with no adapter
		// ignores the request.
		intiFragments();
		Intent in = getIntent();
		// A missing extra defaults to page 0. A value of 1 or 2 changes the page, so
		// onPageSelected fires and colours that tab; with 0 the page does not change and the tabs
		// keep their layout colours.
		int currentItem = in.getIntExtra("currentItem", 0);
		viewPager.setCurrentItem(currentItem);
	}

	private void loadDate() {
	}

	private void intiFragments() {
		adapter = new HQBFMAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		// A limit of 2 keeps up to two pages on each side of the current one, so all three
		// fragments stay created while swiping.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Only positions 0, 1 and 2 are handled; any other position leaves the colours as
				// they were.
				if (position == 0) {
					deposit.setTextColor(getResources().getColor(R.color.red_text));
					history.setTextColor(getResources().getColor(R.color.black_text));
					rollout.setTextColor(getResources().getColor(R.color.black_text));
					// The bar views hqb_pager_123, _124 and _125 follow the tab index: red for the
					// selected one, gray for the rest.
					findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.red_text);
					findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
					findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
				} else if (position == 1) {
					deposit.setTextColor(getResources().getColor(R.color.black_text));
					history.setTextColor(getResources().getColor(R.color.red_text));
					rollout.setTextColor(getResources().getColor(R.color.black_text));
					findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
					findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.red_text);
					findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
				} else if (position == 2) {
					deposit.setTextColor(getResources().getColor(R.color.black_text));
					history.setTextColor(getResources().getColor(R.color.black_text));
					rollout.setTextColor(getResources().getColor(R.color.red_text));
					findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
					findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
					findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.red_text);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each tab case repeats the onPageSelected colouring and then moves the pager. When the
		// page really changes, the listener colours the tabs again, so the two blocks must stay
		// identical.
		switch (v.getId()) {
		case R.id.huoqibao_pager_deposit:
			deposit.setTextColor(getResources().getColor(R.color.red_text));
			history.setTextColor(getResources().getColor(R.color.black_text));
			rollout.setTextColor(getResources().getColor(R.color.black_text));
			findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.red_text);
			findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.gray_deliver);
			viewPager.setCurrentItem(0);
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
		case R.id.huoqibao_rollout:
			deposit.setTextColor(getResources().getColor(R.color.black_text));
			history.setTextColor(getResources().getColor(R.color.black_text));
			rollout.setTextColor(getResources().getColor(R.color.red_text));
			findViewById(R.id.hqb_pager_123).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_124).setBackgroundResource(R.color.gray_deliver);
			findViewById(R.id.hqb_pager_125).setBackgroundResource(R.color.red_text);
			viewPager.setCurrentItem(2);
			break;
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press closes the activity, and that event is consumed; repeats of a
		// held key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
