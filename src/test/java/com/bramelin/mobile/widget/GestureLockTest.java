package com.bramelin.mobile.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The gesture lock: the grid of GestureLockView cells accepts the pattern set as the answer and
 * refuses another, counting down the tries left.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {

	private GestureLockViewGroup glv;
	private List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		glv = new GestureLockViewGroup(activity, null);
		glv.setColumnCount(3);
		activity.setContentView(glv, new ViewGroup.LayoutParams(900, 900));
		shadowOf(Looper.getMainLooper()).idle();
		// The cells are added during the first measure; lay them out.
		glv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		glv.layout(0, 0, 900, 900);
		glv.setOnGestureLockViewListener(new GestureLockViewGroup.OnGestureLockViewListener() {
			@Override
			public void onBlockSelected(int cId) {
			}

			@Override
			public void onGestureEvent(boolean matched, int maxUnmatchedTimes) {
				events.add(matched + "/" + maxUnmatchedTimes);
			}
		});
		glv.setAnswer(Arrays.asList(0, 1, 2, 5, 8));
	}

	/** Drags a finger through the centres of the given cells. */
	private void draw(int... cells) {
		long t = SystemClock.uptimeMillis();
		float[] first = centre(cells[0]);
		glv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, first[0], first[1], 0));
		for (int cell : cells) {
			float[] c = centre(cell);
			glv.dispatchTouchEvent(MotionEvent.obtain(t, ++t, MotionEvent.ACTION_MOVE, c[0], c[1], 0));
		}
		float[] last = centre(cells[cells.length - 1]);
		glv.dispatchTouchEvent(MotionEvent.obtain(t, ++t, MotionEvent.ACTION_UP, last[0], last[1], 0));
	}

	private float[] centre(int cell) {
		View v = glv.getChildAt(cell);
		return new float[] { (v.getLeft() + v.getRight()) / 2f, (v.getTop() + v.getBottom()) / 2f };
	}

	@Test
	public void acceptsTheSetPatternAndRefusesAnother() {
		assertEquals(9, glv.getChildCount());
		draw(0, 1, 2, 5, 8);
		draw(0, 3, 6, 7, 8);
		// The same cells in another order are another pattern.
		draw(8, 5, 2, 1, 0);
		assertEquals(Arrays.asList("true/4", "false/3", "false/2"), events);
		assertEquals(Arrays.asList(8, 5, 2, 1, 0), glv.getAnswer());
	}
}
