package org.achartengine.model;

/**
 * Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves. The point that a click selected.
 */
public class SeriesSelection {

    private final double xValue;
    private final double value;

    public SeriesSelection(double xValue, double value) {
        this.xValue = xValue;
        this.value = value;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}
