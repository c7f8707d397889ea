package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves. The series that one chart draws.
 */
public class XYMultipleSeriesDataset {

    private final List<TimeSeries> series = new ArrayList<TimeSeries>();

    public synchronized void addSeries(TimeSeries s) {
        series.add(s);
    }

    public synchronized TimeSeries getSeriesAt(int index) {
        return series.get(index);
    }

    public synchronized int getSeriesCount() {
        return series.size();
    }
}
