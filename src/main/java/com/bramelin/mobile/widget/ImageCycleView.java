package com.bramelin.mobile.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告图片轮播：每3秒翻到下一张，底部圆点指示当前位置
 *
 * The caller's listener loads each picture (displayImage) and handles a tap (onImageClick).
 */
public class ImageCycleView extends FrameLayout {

	/**
	 * 轮播回调
	 */
	public interface ImageCycleViewListener {
		public void displayImage(String imageURL, ImageView imageView);

		public void onImageClick(ADInfo info, int position, View imageView);
	}

	/**
	 * 加载与点击图片，供setImageResources转交给调用方的监听
	 */
	protected interface ImageHandler {
		public void displayImage(String imageURL, ImageView imageView);

		public void onImageClick(int position, View imageView);
	}

	private static final long CYCLE_DELAY = 3000;

	private ViewPager mPager;
	private LinearLayout mIndicators;
	private int mCount;
	private Handler mHandler = new Handler();
	private Runnable mCycle = new Runnable() {
		@Override
		public void run() {
			if (mCount > 1) {
				mPager.setCurrentItem((mPager.getCurrentItem() + 1) % mCount);
				mHandler.postDelayed(this, CYCLE_DELAY);
			}
		}
	};

	public ImageCycleView(Context context) {
		super(context);
		init(context);
	}

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mPager = new ViewPager(context);
		addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mIndicators = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		lp.bottomMargin = dp(8);
		addView(mIndicators, lp);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectIndicator(position);
			}
		});
	}

	/**
	 * 设置轮播的广告并开始轮播
	 */
	public void setImageResources(final ArrayList<ADInfo> infoList, final ImageCycleViewListener listener) {
		List<String> urls = new ArrayList<String>();
		for (ADInfo info : infoList) {
			urls.add(info.getUrl());
		}
		setImages(urls, new ImageHandler() {
			@Override
			public void displayImage(String imageURL, ImageView imageView) {
				listener.displayImage(imageURL, imageView);
			}

			@Override
			public void onImageClick(int position, View imageView) {
				listener.onImageClick(infoList.get(position), position, imageView);
			}
		});
	}

	protected void setImages(List<String> urls, final ImageHandler handler) {
		final List<ImageView> views = new ArrayList<ImageView>();
		mIndicators.removeAllViews();
		for (int i = 0; i < urls.size(); i++) {
			final int position = i;
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.onImageClick(position, v);
				}
			});
			handler.displayImage(urls.get(i), imageView);
			views.add(imageView);
			View dot = new View(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
			lp.leftMargin = lp.rightMargin = dp(3);
			mIndicators.addView(dot, lp);
		}
		mCount = views.size();
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		selectIndicator(0);
		mHandler.removeCallbacks(mCycle);
		mHandler.postDelayed(mCycle, CYCLE_DELAY);
	}

	private void selectIndicator(int position) {
		for (int i = 0; i < mIndicators.getChildCount(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == position ? Color.WHITE : 0x80FFFFFF);
			mIndicators.getChildAt(i).setBackgroundDrawable(dot);
		}
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// 停止轮播
		mHandler.removeCallbacks(mCycle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 恢复轮播
		mHandler.removeCallbacks(mCycle);
		mHandler.postDelayed(mCycle, CYCLE_DELAY);
	}
}
