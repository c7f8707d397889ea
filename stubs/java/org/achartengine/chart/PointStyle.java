package org.achartengine.chart;

/**
 * Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves. The marker drawn at each point.
 */
public enum PointStyle {
    CIRCLE
}
