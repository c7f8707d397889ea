/*
 * Draws a line chart of daily transaction totals for the last DEFAULT_LIST_SIZE days.
 * onActivityCreated first builds the chart in initChart, with placeholder zero points for today
 * and the six days before, and then starts loadData. loadData fetches the totals on a background
 * thread, stores them in sumListForChart and sends message 806 to the main-thread handler. The
 * handler then calls refershChartData to replace the points and rescale the Y axis. initChart must
 * run before any redraw, because refershChartData uses mChartView and the single series at index 0
 * of mDataset.
 */
package com.lansavex.bramelin.mobile.ui;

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

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.MeA;
import com.bramelin.mobile.client.bean.lefut.TransSumVO;
import com.lansavex.bramelin.mobile.client.message.LefuTMsgParser;
import com.lansavex.bramelin.mobile.http.facade.Caller;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.lansavex.bramelin.mobile.utils.MeTools;
import com.lansavex.bramelin.mobile.utils.UIHelper;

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
	 * Number of rows requested from the server, and the minimum refershChartData needs before it
	 * draws.
	 */
	public static final int DEFAULT_LIST_SIZE = 7;
	/**
	 * Number of placeholder points and of X axis labels.
	 */
	public static final int DEFAULT_X_SIZE = 7;
	/**
	 * Number of Y axis labels.
	 */
	public static final int DEFAULT_Y_SIZE = 5;
	
	private Activity activity;
    private GraphicalView mChartView;  
    /**
     * Holds one time series, added in initChart and read back at index 0 on every redraw.
     */
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();  
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	/**
	 * Written by the fetch thread just before message 806 is sent and read by refershChartData on
	 * the main thread.
	 */
	private List<TransSumVO> sumListForChart = new ArrayList<>();
	/**
	 * Set while a fetch runs and cleared by the handler on any message.
	 */
	private boolean isSending = false;
	
	/**
	 * Only message 806 redraws the chart. A HANDLE_ERR error keeps the placeholder chart and shows the
	 * error.
	 */
	private Handler handler = new Handler(){
	 	 public void handleMessage(Message msg) {
	 		// Cleared first so a later loadData can start whatever the outcome.
	 		isSending = false;
	    	 if(msg.what == 806)
	    		 refershChartData();
	    	 else if(msg.what == MeA.HANDLE_ERR){
	    		 WSError err = (WSError) msg.obj;
	    		 // Error code 788 goes to UIHelper.commErrProcess; others try
	    		 // MeTools.showCommonErr and fall back to a toast of the message when that returns
	    		 // false.
	    		 if(err.getErrCode() == 788){
	    			 UIHelper.commErrProcess(activity, err);
	    		 }else if(!MeTools.showCommonErr(activity, err)){
	    			 MeTools.showToast(activity, err.getMessage());
	    		 }
	    	 }
		 }
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){			
			return inflater.inflate(R.layout.me_trans_sum, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = this.getActivity();
		// The chart comes first because the handler's redraw relies on mChartView and the series
		// that initChart creates.
		initChart();
		loadData();
	}
	

	private void initChart(){
		 // A second call only repaints, so the renderer never gets a second series renderer and
		 // the dataset never gets a second series.
		 if (mChartView == null) {  
	                mRenderer.setApplyBackgroundColor(true);  
	                mRenderer.setAxesColor(Color.GRAY);  
	                mRenderer.setGridColor(Color.LTGRAY);  
	                // Alpha 0 makes the margin area transparent.
	                mRenderer.setMarginsColor(Color.argb(0x00, 0xe5, 0xfa, 0xff));  
	                // Panning works along X only, and zoom is turned off further down.
	                mRenderer.setPanEnabled(true, false);
	                mRenderer.setXLabelsColor(Color.GRAY);  
	                mRenderer.setYLabelsColor(0, Color.GRAY);
	                mRenderer.setBackgroundColor(Color.argb(0xff, 0xff, 0xff, 0xff));
	                mRenderer.setAxisTitleTextSize(MeTools.dpToPxInt(activity, 10));  
	                mRenderer.setLabelsTextSize(MeTools.dpToPxInt(activity, 11));  
	                // Sizes are given in dp and converted to pixels so that text and points scale
	                // with screen density.
	                mRenderer.setPointSize(MeTools.dpToPx(activity, 5));                	
	                mRenderer.setShowLegend(false);
	                // The wide second margin leaves room for the Y labels, which are right-aligned
	                // against the axis.
	                mRenderer.setMargins(new int[]{
	                		MeTools.dpToPxInt(activity, 20),
	                		MeTools.dpToPxInt(activity, 40),
	                		MeTools.dpToPxInt(activity, 2),
	                		MeTools.dpToPxInt(activity, 5)
	                	});

	                // One renderer for the one series: a thick line with filled circular points
	                // that are highlighted.
	                XYSeriesRenderer r = new XYSeriesRenderer();  
	                r.setColor(Color.argb(0xc8, 0xff, 0xc1, 0x25));  
	                r.setDisplayBoundingPoints(true);  
	                r.setHighlighted(true);  
	                r.setLineWidth(3);  
	                r.setPointStyle(PointStyle.CIRCLE);  
	                r.setFillPoints(true);  
	                mRenderer.addSeriesRenderer(r);  
	                mRenderer.setXLabels(DEFAULT_X_SIZE);  
	                mRenderer.setYLabels(DEFAULT_Y_SIZE);  
	                mRenderer.setShowGrid(true);
	                mRenderer.setXLabelsAlign(Paint.Align.CENTER);
	                mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
	                mRenderer.setZoomButtonsVisible(false);
	                mRenderer.setPanLimits(new double[]{1, 31, 0, 100000});
	                mRenderer.setZoomEnabled(false,false);
	                TimeSeries series = new TimeSeries(getString(R.string.tsm_sum_chart_title));
	                // Placeholder of one zero point per day, from today back six days, so the axes
	                // show before data arrives.
	                for(int i=0;i<DEFAULT_X_SIZE;i++){                	
	                	Calendar today = Calendar.getInstance();
	                	today.add(Calendar.DATE, -i);
	                	// Rebuilding the date from year, month and day drops the time of day, so
	                	// each point sits at midnight; this Date constructor takes the year minus
	                	// 1900 and a 0-based month, which Calendar.MONTH already is.
	                	Date date = new Date(today.get(Calendar.YEAR) - 1900,today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH));
	                	series.add(date, (double)(0));
	                }
	                mDataset.addSeries(series);                
	                RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.tsm_chart);
	                // "M/d" formats the X labels, so a point on March 5 is labelled 3/5.
	                mChartView = ChartFactory.getTimeChartView(activity, mDataset, mRenderer,"M/d");
	                mRenderer.setClickEnabled(true);
	        		// The selectable buffer widens the area around each point that counts as a
	        		// click on it.
	        		mRenderer.setSelectableBuffer(10);
	                mChartView.setOnClickListener(new View.OnClickListener() {  
	                    @Override  
	                    public void onClick(View v) {  
	                        // Null when the click lands near no point, in which case nothing is
	                        // shown.
	                        SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
	                        if (seriesSelection != null) {
	                        	Date date = new Date((long)seriesSelection.getXValue());
	                        	SimpleDateFormat sdf = new SimpleDateFormat("M/d");
	                        	// The toast shows the date as M/d and the amount to two decimals:
	                        	// a point of 1234.5 on March 5 shows 3/5 and 1234.50.
	                        	String msg = sdf.format(date) + ",共交易："
	                                    + String.format("%.2f",seriesSelection.getValue()) + "元";
	                        	MeTools.showToast(activity, msg);
	                        }
	                    }  
	                });
	                layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  
	                        ViewGroup.LayoutParams.MATCH_PARENT 
	                        ));   
	                mChartView.repaint();
	        } else   
	            mChartView.repaint();
	}

	private void refershChartData() {
		// With fewer than DEFAULT_LIST_SIZE rows the current chart stays as it is; rows beyond
		// that count are ignored.
		if(sumListForChart.size() < DEFAULT_LIST_SIZE)
			return;
		
		TimeSeries series = (TimeSeries)mDataset.getSeriesAt(0);
		// Points are rebuilt from scratch on each call, in the order the rows arrive.
		series.clear();
		 //日期格式
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		 Date date;
		 boolean dateFromateIsRight = false;
		 double maxY = 0;
		 int i;
     	for(i=0;i<DEFAULT_LIST_SIZE;i++){
     		String day = sumListForChart.get(i).orderTime;
             // The first orderTime not in yyyy-MM-dd form stops the loop and sends the chart back
             // to the placeholder below.
             try {
            	 date = sdf.parse(day);                     
             } catch (Exception e) {
            	 MeA.e("date format error", e);
            	 dateFromateIsRight = false;
            	 break;
             } 
             // Reached only after a successful parse, so the flag ends true only when all seven
             // dates parsed.
             dateFromateIsRight = true;
             double y = Double.parseDouble(sumListForChart.get(i).transAmount);
         	series.add(date, y);
         	if(maxY<y)
         		maxY = y;
     	}
     	// Any parse failure discards the points already added and redraws seven zero points with a
     	// Y maximum of 1.
     	if(!dateFromateIsRight){
     		series.clear();
     		for(i=0;i<DEFAULT_X_SIZE;i++){                	
            	Calendar today = Calendar.getInstance();
            	today.add(Calendar.DATE, -i);
            	date = new Date(today.get(Calendar.YEAR) - 1900,today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH));
            	series.add(date, (double)(0));
     		}
     		mRenderer.setYAxisMax(1);
     	}else{
     		// Ten percent of headroom above the largest amount: a maximum of 500 puts the axis top
     		// at 550.
     		mRenderer.setYAxisMax(maxY+(maxY/10));
     	}
     	mChartView.repaint();
	}
	private void refershChartData2() {
		TimeSeries series = (TimeSeries)mDataset.getSeriesAt(0);
		series.clear();
    	 Date[] xs = new Date[]{new Date(14,0,1),new Date(95,3,1),new Date(95,6,1),new Date(95,9,1),new Date(96,0,1),new Date(96,3,1),new Date(96,6,1)};
         double[] ys = new double[]{
        		1.00232001E+6,
        		12.1,3,0.47,50,
        		56789321.98,
        		598,8,9,10,11,12};
         double maxY = 0;
         for(int i=0;i<7;i++){
         		series.add(xs[i], ys[i]);
         		if(maxY<ys[i])
         			maxY = ys[i];
         }         
         mRenderer.setYAxisMax(maxY+(maxY/10));
         mChartView.repaint();
	}

	private void loadData() {
		// Only one fetch at a time; the handler clears the flag.
		if(!isSending){
			isSending = true;
			new Thread() {
				@Override
				public void run() {
					try {
						// The result is handed to the main thread through message 806 so the chart
						// is redrawn there. Failures arrive as HANDLE_ERR carrying a WSError.
						sumListForChart = fetchOrdersData();
						UIHelper.sendMsgToHandler(handler,806,sumListForChart);
					} catch (WSError wsErr) {
						UIHelper.sendMsgToHandler(handler,MeA.HANDLE_ERR, wsErr);
					} catch (Exception e) {
						MeA.e("final err,", e);
						// Any other exception is logged and reported as MeA.FINAL_ERR, so the
						// handler's cast to WSError holds.
						UIHelper.sendMsgToHandler(handler,MeA.HANDLE_ERR, new WSError(MeA.FINAL_ERR));						
					}
				}
			}.start();
		}
	}

	/**
	 * Throws NET_UNAVAILABLE when the network is unavailable. Requests exactly DEFAULT_LIST_SIZE rows, which
	 * is the count refershChartData requires.
	 */
	private List<TransSumVO> fetchOrdersData() throws WSError {
		if(!MeTools.isNetAvail(activity))
    		throw new WSError(MeA.NET_UNAVAILABLE);
		
    	Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", AppContext.getCustomerNo());
        params.put("length", String.valueOf(DEFAULT_LIST_SIZE));
    	// The request carries the login key from AppContext, and only sumList is taken from the
    	// parsed reply.
    	String rev = Caller.doPost1(params,
				    			AppContext.getLtLoginKey(),
								"https://api.merchant.example/customerapp//order/gettradecollectlist");
    	return LefuTMsgParser.parseTransSumData(rev).sumList;
    }	
}
