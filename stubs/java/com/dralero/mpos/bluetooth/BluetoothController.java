package com.dralero.mpos.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dralero.command.Command;

/**
 * Stand-in for the C821 reader SDK's Bluetooth link (the SDK and the reader are not available here).
 * A search finds the tester's reader (stubs.reader.CardReader through Command); connecting succeeds
 * for that reader's address. Listeners are called on the caller's thread.
 */
public class BluetoothController {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECT = 4;

    private static BluetoothController instance;

    private int state = STATE_NONE;

    public interface BluetoothSearchListener {
        void onSearchDevice(MposDevice device);

        void onStopSearch();
    }

    public interface BluetoothStateListener {
        void onStateChange(int state);
    }

    public static synchronized BluetoothController getInstance() {
        if (instance == null) {
            instance = new BluetoothController();
        }
        return instance;
    }

    /** @param tmo search time in seconds; the finds come a second later, on the main thread, as a Bluetooth discovery's do */
    public void discovery(Context context, int tmo, final BluetoothSearchListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            listener.onSearchDevice(new MposDevice(Command.reader().name(), Command.reader().address()));
            listener.onStopSearch();
        }, 1000);
    }

    public void stopDiscovery() {
    }

    public void connect(String address, BluetoothStateListener listener) {
        state = STATE_CONNECTING;
        listener.onStateChange(state);
        state = Command.reader().address().equalsIgnoreCase(address) ? STATE_CONNECTED : STATE_NONE;
        listener.onStateChange(state);
    }

    public void stop() {
        state = STATE_DISCONNECT;
    }

    public void closeBluetooth() {
        state = STATE_NONE;
    }

    public int getState() {
        return state;
    }
}
