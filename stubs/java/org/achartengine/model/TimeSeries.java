package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for AChartEngine 1.2.0 (org.achartengine), which no registry serves. A titled series of (time, value) points, kept in time order; x is the time in epoch milliseconds.
 */
public class TimeSeries {

    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();

    public TimeSeries(String title) {
        this.title = title;
    }

    public synchronized void add(Date x, double y) {
        double t = x.getTime();
        int i = points.size();
        while (i > 0 && points.get(i - 1)[0] > t) {
            i--;
        }
        points.add(i, new double[] { t, y });
    }

    public synchronized void clear() {
        points.clear();
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    public String getTitle() {
        return title;
    }
}
