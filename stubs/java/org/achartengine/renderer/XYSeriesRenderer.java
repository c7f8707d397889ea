package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves. How one series is drawn: colour, line width and point markers. Bounding points and highlighting change
 * nothing here.
 */
public class XYSeriesRenderer {

    public int color;
    public float lineWidth = 1f;
    public PointStyle pointStyle;
    public boolean fillPoints;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public void setDisplayBoundingPoints(boolean display) {
    }

    public void setHighlighted(boolean highlighted) {
    }
}
