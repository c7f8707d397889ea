/*
 * Expands and collapses a view by animating its layout height between 0 and a height given in dp,
 * and plays a sideways shake from an animation resource. Both height methods convert dp to pixels
 * the same way and share createDropAnimator, which writes each animated value into the view's
 * LayoutParams.
 */
package com.bramelin.mobile.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.bramelin.mobile.R;

/**
 * 展开、收起及抖动动画工具
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AnimUtil {

	/** 展开动画 */
	@SuppressLint("NewApi")
	public static void AnimatorOpen(final View view, int dp) {
		float scale = view.getResources().getDisplayMetrics().density;
		float height = dp;
		// Adding 0.5 before truncating rounds to the nearest pixel: 45 dp at density 1.5 gives
		// 67.5 + 0.5 = 68 px.
		int dpHeight = (int) (height * scale + 0.5);
		view.setVisibility(View.VISIBLE);
		// 动画效果
		ValueAnimator animator = createDropAnimator(view, 0, dpHeight);
		animator.start();
	}

	/** 关闭动画 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void AnimatorClose(final View view, int dp) {
		float scale = view.getResources().getDisplayMetrics().density;
		float height = dp;
		int dpHeight = (int) (height * scale + 0.5);
		// 动画效果
		ValueAnimator animator = createDropAnimator(view, dpHeight, 0);
		// The view becomes GONE only after the height has reached 0, so it stops taking layout
		// space without a jump.
		animator.addListener(new AnimatorListenerAdapter() {
			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				view.setVisibility(View.GONE);
			}
		});
		animator.start();
	}

	/** 执行动画的操作，获得不同运行状态下的值 */
	@SuppressLint("NewApi")
	private static ValueAnimator createDropAnimator(final View view,
			float... value) {
		ValueAnimator animtor = ValueAnimator.ofFloat(value);
		animtor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Float value = (Float) animation.getAnimatedValue();
				int height = Math.round(value);
				// The view must already have LayoutParams, so it has to sit in a layout; each
				// frame sets the rounded height and reapplies the params to trigger a relayout.
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = height;
				view.setLayoutParams(layoutParams);

			}
		});
		return animtor;
	}

	/**
	 * 左右抖动动画 text_shake
	 */
	public static void viewShake(Context context, View tvShake) {
		// The cast requires text_shake to hold a single translate animation; any other root type
		// makes it throw.
		TranslateAnimation translateAnimation = (TranslateAnimation) AnimationUtils
				.loadAnimation(context, R.anim.text_shake);
		tvShake.startAnimation(translateAnimation);
	}
}
