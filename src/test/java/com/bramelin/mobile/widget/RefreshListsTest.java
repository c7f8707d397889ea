package com.bramelin.mobile.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The record lists: AutoRefreshListView and PullToRefreshView call their listeners for a pull
 * down, for the end of the list and for a pull up, and stop asking for pages once a short or
 * failed page is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshListsTest {

	private Activity activity;
	private List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private ArrayAdapter<String> rows(int n) {
		List<String> data = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			data.add("row " + i);
		}
		return new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, data);
	}

	private void show(View view) {
		activity.setContentView(view, new ViewGroup.LayoutParams(400, 600));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void scrollTo(ListView list, int position) {
		list.setSelection(position);
		// A layout pass moves the list and reports the scroll.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 600);
	}

	@Test
	public void autoRefreshListRefreshesOnPullAndLoadsMoreAtTheEnd() {
		final AutoRefreshListView list = new AutoRefreshListView(activity);
		list.setAdapter(rows(30));
		list.enablePullLoad(true);
		list.setPageSize(10);
		list.setAutoListListener(new AutoRefreshListView.IAutoListListener() {
			@Override
			public void onRefresh() {
				calls.add("refresh");
			}

			@Override
			public void onLoadMore() {
				calls.add("more");
			}
		});
		show(list);

		// The screens' first load; a second request waits until stopRefresh.
		list.startRefresh(false);
		list.startRefresh(false);
		list.setResultSize(10);
		list.stopRefresh();
		drag(list, 50, 400);
		list.stopRefresh();
		assertEquals("[refresh, refresh]", calls.toString());

		// A full page leaves more to load: reaching the end asks for it.
		scrollTo(list, list.getCount() - 2);
		assertEquals("[refresh, refresh, more]", calls.toString());
		// A short page means no more: the end no longer loads.
		list.setResultSize(3);
		list.stopLoadMore();
		scrollTo(list, 0);
		scrollTo(list, list.getCount() - 2);
		assertEquals(3, calls.size());
		// After a failed page a tap on the footer asks again.
		list.setResultSize(-1);
		list.getChildAt(list.getChildCount() - 1).performClick();
		assertEquals("[refresh, refresh, more, more]", calls.toString());
	}

	@Test
	public void pullToRefreshViewCallsHeaderAndFooterListeners() {
		final PullToRefreshView view = new PullToRefreshView(activity);
		ListView content = new ListView(activity);
		content.setAdapter(rows(3));
		view.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
		view.onFinishInflate();
		view.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView v) {
				calls.add("header");
			}
		});
		view.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView v) {
				calls.add("footer");
			}
		});
		show(view);

		drag(view, 100, 400);
		// While refreshing, further pulls are ignored.
		drag(view, 100, 400);
		view.onHeaderRefreshComplete("2024-01-01");
		drag(view, 500, 100);
		view.onFooterRefreshComplete();
		// A short pull is no refresh.
		drag(view, 100, 130);
		view.setAllowFooter(false);
		drag(view, 500, 100);
		assertEquals("[header, footer]", calls.toString());
	}
}
