package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves. How a chart is drawn: colours, margins, grid, labels, the y axis maximum and click selection. The chart
 * here neither pans nor zooms and draws no legend or axis titles, so those settings change nothing.
 */
public class XYMultipleSeriesRenderer {

    public boolean applyBackgroundColor;
    public int backgroundColor = Color.BLACK;
    public int axesColor = Color.LTGRAY;
    public int gridColor = Color.argb(75, 200, 200, 200);
    public int marginsColor;
    public int xLabelsColor = Color.LTGRAY;
    public int yLabelsColor = Color.LTGRAY;
    public float labelsTextSize = 10f;
    public float pointSize = 3f;
    /** top, left, bottom, right, in pixels */
    public int[] margins = { 20, 30, 10, 20 };
    public int xLabels = 5;
    public int yLabels = 5;
    public boolean showGrid;
    public double yAxisMax = Double.NaN;
    public boolean clickEnabled;
    public int selectableBuffer = 15;
    public final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColor = color;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setXLabelsAlign(Paint.Align align) {
    }

    public void setYLabelsAlign(Paint.Align align) {
    }

    public void setPanEnabled(boolean x, boolean y) {
    }

    public void setPanLimits(double[] limits) {
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }
}
