package org.achartengine;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves. A plain time chart: the series as lines with point markers over a grid, date labels below and values at
 * the left; a touch selects the point within the renderer's selectable buffer.
 */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final SimpleDateFormat format;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX = -1, touchY = -1;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.format = new SimpleDateFormat(format);
    }

    public void repaint() {
        postInvalidate();
    }

    /** The point nearest the last touch, if it lies within the selectable buffer; else null. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (!renderer.clickEnabled || touchX < 0) {
            return null;
        }
        double[] range = range();
        SeriesSelection best = null;
        float bestDistance = renderer.selectableBuffer;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                float d = Math.max(Math.abs(screenX(series.getX(i), range) - touchX),
                        Math.abs(screenY(series.getY(i), range) - touchY));
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = new SeriesSelection(series.getX(i), series.getY(i));
                }
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /** minX, maxX, minY, maxY of all points; maxY is the renderer's y axis maximum when it is set. */
    private double[] range() {
        double[] r = { Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0 };
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                r[0] = Math.min(r[0], series.getX(i));
                r[1] = Math.max(r[1], series.getX(i));
                r[3] = Math.max(r[3], series.getY(i));
            }
        }
        if (!Double.isNaN(renderer.yAxisMax)) {
            r[3] = renderer.yAxisMax;
        }
        if (r[0] > r[1]) {
            r[0] = 0;
            r[1] = 1;
        }
        if (r[3] <= r[2]) {
            r[3] = r[2] + 1;
        }
        return r;
    }

    private float screenX(double x, double[] r) {
        int[] m = renderer.margins;
        float width = getWidth() - m[1] - m[3];
        return m[1] + (r[1] == r[0] ? width / 2 : (float) ((x - r[0]) / (r[1] - r[0]) * width));
    }

    private float screenY(double y, double[] r) {
        int[] m = renderer.margins;
        float height = getHeight() - m[0] - m[2];
        return getHeight() - m[2] - (float) ((y - r[2]) / (r[3] - r[2]) * height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.margins;
        int w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.marginsColor);
        canvas.drawRect(0, 0, w, h, paint);
        if (renderer.applyBackgroundColor) {
            paint.setColor(renderer.backgroundColor);
            canvas.drawRect(m[1], m[0], w - m[3], h - m[2], paint);
        }
        double[] r = range();
        paint.setTextSize(renderer.labelsTextSize);
        paint.setStrokeWidth(1f);
        for (int i = 0; i <= renderer.yLabels; i++) {
            double y = r[2] + (r[3] - r[2]) * i / Math.max(1, renderer.yLabels);
            float sy = screenY(y, r);
            if (renderer.showGrid) {
                paint.setColor(renderer.gridColor);
                canvas.drawLine(m[1], sy, w - m[3], sy, paint);
            }
            paint.setColor(renderer.yLabelsColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.format("%.0f", y), m[1] - 4, sy, paint);
        }
        for (int i = 0; i <= renderer.xLabels; i++) {
            double x = r[0] + (r[1] - r[0]) * i / Math.max(1, renderer.xLabels);
            float sx = screenX(x, r);
            if (renderer.showGrid) {
                paint.setColor(renderer.gridColor);
                canvas.drawLine(sx, m[0], sx, h - m[2], paint);
            }
            paint.setColor(renderer.xLabelsColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(format.format(new Date((long) x)), sx, h - m[2] + renderer.labelsTextSize + 2, paint);
        }
        paint.setColor(renderer.axesColor);
        canvas.drawLine(m[1], h - m[2], w - m[3], h - m[2], paint);
        canvas.drawLine(m[1], m[0], m[1], h - m[2], paint);
        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.seriesRenderers.size(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer sr = renderer.seriesRenderers.get(s);
            paint.setColor(sr.color);
            paint.setStrokeWidth(sr.lineWidth);
            for (int i = 0; i < series.getItemCount(); i++) {
                float sx = screenX(series.getX(i), r), sy = screenY(series.getY(i), r);
                if (i > 0) {
                    canvas.drawLine(screenX(series.getX(i - 1), r), screenY(series.getY(i - 1), r), sx, sy, paint);
                }
                if (sr.pointStyle != null) {
                    paint.setStyle(sr.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(sx, sy, renderer.pointSize, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
        }
    }
}
