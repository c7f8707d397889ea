/*
 * Animates a view's height to expand or collapse it, and plays a shake animation loaded from a
 * resource. Opening and closing both turn a dp height into pixels and pass the start and end
 * values to a shared ValueAnimator that rewrites the view's layout height on every frame. Opening
 * makes the view visible before it grows; closing sets it to GONE only after the shrink ends.
 */
package com.lansavex.bramelin.mobile.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.bramelin.mobile.R;

/**
 * 动画Utils
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AnimUtil {
    @SuppressLint("NewApi")
    public static void AnimatorOpen(final View view, int h) {
	DisplayMetrics dm = view.getResources().getDisplayMetrics();
	// Converts dp to pixels, rounding to nearest: h=40 at density 2.75 gives 110.5, truncated to
	// 110.
	int height = (int) (h * dm.density + 0.5);
	// Made visible first so the height growth from 0 is actually drawn.
	view.setVisibility(View.VISIBLE);
	ValueAnimator animator = createDropAnimator(view, 0, height);
	animator.start();
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void AnimatorClose(final View view, int h) {
	DisplayMetrics dm = view.getResources().getDisplayMetrics();
	int height = (int) (h * dm.density + 0.5);
	ValueAnimator animator = createDropAnimator(view, height, 0);
	animator.addListener(new AnimatorListenerAdapter() {
	    @SuppressLint("NewApi")
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    @Override
	    public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		// Runs after the last frame, so the full shrink is seen before the view stops taking
		// space.
		view.setVisibility(View.GONE);
	    }
	});
	animator.start();
    }

    @SuppressLint("NewApi")
    private static ValueAnimator createDropAnimator(final View view, int start, int end) {
	ValueAnimator animator = ValueAnimator.ofFloat(start, end);
	animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    @Override
	    public void onAnimationUpdate(ValueAnimator animation) {
		// The value is a Float because the animator was built with ofFloat; it is rounded to whole
		// pixels.
		int value = Math.round(((Float) animation.getAnimatedValue()).floatValue());
		// Expects the view to already have layout params; changing the height and setting them
		// back triggers a new layout.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = value;
		view.setLayoutParams(layoutParams);
	    }
	});
	return animator;
    }

    // 晃动动画
    public static void viewShake(Context context, View tvShake) {
	// The cast assumes the resource's root is a translate animation; any other type throws
	// ClassCastException.
	TranslateAnimation shakeAnimation = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.text_shake);
	tvShake.startAnimation(shakeAnimation);
    }

}
