package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient), which no registry serves.
 * There is no location service here: the position reported is the one a run sets with the system property
 * {@code bramelin.location} ("latitude,longitude" in degrees, e.g. "31.23040,121.47370"); without it every fix is
 * 0, 0, as the SDK reports when it has no fix. start() delivers a fix on the main thread to every registered
 * listener, then again every scan span (1000 ms or more) until stop().
 */
public class LocationClient {

    public static final String POSITION_PROPERTY = "bramelin.location";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = currentPosition();
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                l.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(fix);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(fix);
    }

    public boolean isStarted() {
        return started;
    }

    private static BDLocation currentPosition() {
        String value = System.getProperty(POSITION_PROPERTY, "");
        String[] parts = value.split(",");
        if (parts.length == 2) {
            try {
                return new BDLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
            } catch (NumberFormatException e) {
                // no fix
            }
        }
        return new BDLocation(0, 0);
    }
}
