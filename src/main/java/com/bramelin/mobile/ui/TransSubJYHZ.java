/*
 * Draws a line chart of daily transaction totals with AChartEngine. initChart builds the renderer
 * and a single time series seeded with zero for each of the last seven days, then loadData fetches
 * seven TransSumVO rows on a background thread. The worker stores the rows in sumListForChart and
 * posts to handler, which on the main thread calls refershChartData to replace the points and
 * rescale the Y axis, or shows the error. isSending blocks a second fetch while one is pending,
 * and tapping a point shows its date and amount in a toast.
 */
package com.bramelin.mobile.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bramelin.mobile.A;
import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.TransSumVO;
import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.bramelin.mobile.utils.Tools;
import com.bramelin.mobile.utils.UIHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TransSubJYHZ extends Fragment {

	/**
	 * DEFAULT_LIST_SIZE is both the row count requested and the point count plotted; the X and Y
	 * sizes set how many axis labels are drawn.
	 */
	public static final int DEFAULT_Y_SIZE = 5;
	public static final int DEFAULT_X_SIZE = 7;
	public static final int DEFAULT_LIST_SIZE = 7;

	private Activity activity;

	private GraphicalView mChartView;
	/**
	 * Holds one TimeSeries at index 0, which the refresh methods read back and rewrite.
	 */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();

	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	private List<TransSumVO> sumListForChart = new ArrayList<TransSumVO>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.trans_sum, null);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		// initChart must run before loadData, since refershChartData reads mChartView and series
		// 0.
		initChart();
		loadData();
	}

	private void initChart() {

		// A second call only repaints, so the series and chart view are not added twice.
		if (mChartView == null) {
			mRenderer.setApplyBackgroundColor(true);
			mRenderer.setAxesColor(Color.GRAY);
			mRenderer.setGridColor(Color.LTGRAY);
			// Alpha 0 makes the margin area transparent.
			mRenderer.setMarginsColor(Color.argb(0, 229, 250, 255));
			mRenderer.setPanEnabled(true, false);
			mRenderer.setXLabelsColor(Color.GRAY);
			mRenderer.setYLabelsColor(0, Color.GRAY);
			mRenderer.setBackgroundColor(Color.argb(255, 255, 255, 255));
			// Text sizes, point size and margins are given in dp and converted to pixels for this
			// screen.
			mRenderer.setAxisTitleTextSize(Tools.dpToPxInt(activity, 10f));
			mRenderer.setLabelsTextSize(Tools.dpToPxInt(activity, 11f));
			mRenderer.setPointSize(Tools.dpToPx(activity, 5f));
			mRenderer.setShowLegend(false);
			// AChartEngine reads the margins array as top, left, bottom, right.
			mRenderer.setMargins(new int[] { Tools.dpToPxInt(activity, 20f),
					Tools.dpToPxInt(activity, 40f), Tools.dpToPxInt(activity, 2f),
					Tools.dpToPxInt(activity, 5f) });

			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(Color.argb(200, 255, 193, 37));

			r.setDisplayBoundingPoints(true);
			r.setHighlighted(true);

			r.setLineWidth(3f);
			r.setPointStyle(PointStyle.CIRCLE);

			r.setFillPoints(true);
			mRenderer.addSeriesRenderer(r);

			mRenderer.setXLabels(DEFAULT_X_SIZE);
			mRenderer.setYLabels(DEFAULT_Y_SIZE);

			mRenderer.setShowGrid(true);
			mRenderer.setXLabelsAlign(Paint.Align.CENTER);
			mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

			mRenderer.setZoomButtonsVisible(false);
			// AChartEngine reads pan limits as X minimum, X maximum, Y minimum, Y maximum.
			mRenderer.setPanLimits(new double[] { 1, 31, 0, 100000 });
			mRenderer.setZoomEnabled(false, false);

			TimeSeries series = new TimeSeries(
					getString(R.string.tsm_sum_chart_title));

			// Seeds one zero point per day: i = 0 is today and i = 6 is six days ago. The
			// deprecated Date constructor takes years since 1900 and a 0-based month, as
			// Calendar.MONTH is, and drops the time of day.
			for (int i = 0; i < DEFAULT_LIST_SIZE; i++) {
				Calendar today = Calendar.getInstance();
				today.add(Calendar.DATE, -i);
				Date date = new Date(today.get(Calendar.YEAR) - 1900,
						today.get(Calendar.MONTH), today.get(Calendar.DATE));
				series.add(date, 0);
			}

			mDataset.addSeries(series);

			RelativeLayout layout = (RelativeLayout) getView().findViewById(
					R.id.tsm_chart);

			// "M/d" formats the X-axis labels, for example 3/5.
			mChartView = ChartFactory.getTimeChartView(activity, mDataset,
					mRenderer, "M/d");

			mRenderer.setClickEnabled(true);
			// Taps within this many pixels of a point count as selecting it.
			mRenderer.setSelectableBuffer(10);

			mChartView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Null when the tap is not near any point, in which case nothing is shown.
					SeriesSelection seriesSelection = mChartView
							.getCurrentSeriesAndPoint();
					if (seriesSelection != null) {
						// A time series stores X as milliseconds, so it converts straight back to
						// a Date.
						Date date = new Date((long) seriesSelection.getXValue());
						SimpleDateFormat sdf = new SimpleDateFormat("M/d");
						// For a point of 12.5 on March 5 the toast reads "3/5,共交易：12.50元".
						String msg = (sdf.format(date)
								+ ",共交易："
								+ String.format("%.2f",
										seriesSelection.getValue()) + "元");

						Tools.showToast(activity, msg);
					}
				}

			});

			layout.addView(mChartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			mChartView.repaint();

		} else {
			mChartView.repaint();
		}

	}

	private void refershChartData() {
		
		// With fewer than seven rows the current points, zeros or earlier data, stay as they are.
		if (sumListForChart.size() < DEFAULT_LIST_SIZE) {
			return;
		}
		TimeSeries series = (TimeSeries) mDataset.getSeriesAt(0);
		series.clear();
		
		boolean dateFromateIsRight = true;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		double maxY = 0d,y;
		
		for (int i = 0; i < DEFAULT_LIST_SIZE; i++) {
			// Each orderTime must parse as yyyy-MM-dd; the first failure stops the loop.
			String day = sumListForChart.get(i).orderTime;
			try {
				date = sdf.parse(day);
			} catch (Exception e) {
				A.e("date format error",e);
				dateFromateIsRight = false;
				break;
			}
			
			y=Double.parseDouble(sumListForChart.get(i).transAmount);
			series.add(date, y);
			if (maxY < y) {
				maxY = y;
			}
		}

		// One bad date discards every point already added and falls back to the same seven zero
		// points as initChart.
		if (!dateFromateIsRight) {
			series.clear();
			// 日期格式错误时，显示最近几天的零值
			for (int i = 0; i < DEFAULT_LIST_SIZE; i++) {
				Calendar today = Calendar.getInstance();
				today.add(Calendar.DATE, -i);
				date = new Date(today.get(Calendar.YEAR) - 1900,
						today.get(Calendar.MONTH), today.get(Calendar.DATE));
				series.add(date, 0);
			}
			
			// With only zero points, the Y axis top is fixed at 1.
			mRenderer.setYAxisMax(1);
		} else {
			// Adds ten percent headroom: a largest total of 200 gives an axis top of 220.
			mRenderer.setYAxisMax(maxY / 10 + maxY);
		}
		mChartView.repaint();

	}

	private void refershChartData2() {
		TimeSeries series = (TimeSeries) mDataset.getSeriesAt(0);
		series.clear();

		// for testing
		Date date1914 = new Date(14, 0, 1);
		Date date1995 = new Date(95, 3, 1);
		Date date1995a = new Date(95, 6, 1);
		Date date1995z = new Date(95, 9, 1);
		Date date1996 = new Date(96, 0, 1);
		Date date1996a = new Date(96, 3, 1);
		Date date1996z = new Date(96, 6, 1);
		Date[] dates = { date1914, date1995, date1995a, date1995z, date1996,
				date1996a, date1996z };

		double y1 = 1002320.01;
		double y2 = 12.1;
		double y3 = 3.0;
		double y4 = 0.47;
		double y5 = 50;
		double y6 = 56789321.98;
		double y7 = 598;
		double y8 = 8;
		double y9 = 9;
		double y10 = 10;
		double y11 = 11;
		double y12 = 12;
		double[] ys = { y1, y2, y3, y4, y5, y6, y7, y8, y9, y10, y11, y12 };
		double maxY = 0, y = 0;

		for (int i = 0; i < DEFAULT_LIST_SIZE; i++) {
			Date date = dates[i];
			y = ys[i];
			series.add(date, y);
			if (maxY < y) {
				maxY = y;
			}
		}

		mRenderer.setYAxisMax(maxY / 10 + maxY);

		mChartView.repaint();
	}

	private void loadData() {

		if (!isSending) {
			isSending = true;

			new Thread() {
				@Override
				public void run() {

					try {
						
						// Assigned on the worker thread before posting, and then read by
						// refershChartData on the main thread.
						sumListForChart = fetchOrdersData();

						UIHelper.sendMsgToHandler(handler,
								A.LOAD_TRANS_SUM_SUCCESS, sumListForChart);

					} catch (WSError e) {
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, e);
						
					} catch (Exception e) {
						// 打印未知的异常
						A.e("final err,", e);
						UIHelper.sendMsgToHandler(handler, A.HANDLE_ERR, new WSError(
								A.FINAL_ERR));
					}

				}
			}.start();
		}

	}

	private boolean isSending = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared first so a later loadData can fetch again after either outcome.
			isSending = false;

			if (msg.what == A.LOAD_TRANS_SUM_SUCCESS) {
				refershChartData();
			} else if (msg.what == A.HANDLE_ERR) {
				WSError err = (WSError) msg.obj;
				// Errors with code 788 go to commErrProcess; others to showCommonErr, with a toast
				// only when that returns false.
				if (err.getErrCode() == 788) {
					UIHelper.commErrProcess(activity, err);
				} else if (!Tools.showCommonErr(activity, err)) {
					Tools.showToast(activity, err.getMessage());
				}
			}

		}
	};

	private List<TransSumVO> fetchOrdersData() throws WSError {
		if (!Tools.isNetAvail(activity)) {
			throw new WSError(A.NET_UNAVAILABLE);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("customerNo",
				AppContext.getCustomerNo());
		// Asks for DEFAULT_LIST_SIZE rows, the number refershChartData needs before it plots
		// anything.
		params.put("length",
				String.valueOf(DEFAULT_LIST_SIZE));
		
		String rev = Caller.doPost1(params, AppContext.getLtLoginKey(),
				"https://api.pay.example/mes/order/gettradecollectlist");

		return LefuTMsgParser.parseTransSumData(rev).sumList;
	}

}
