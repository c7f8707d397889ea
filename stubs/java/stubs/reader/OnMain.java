package stubs.reader;

import android.os.Handler;
import android.os.Looper;

/**
 * For the reader stand-ins: a reader SDK answers on the app's main thread (the app's callbacks show dialogs), also when
 * the app calls it from a worker thread. A stand-in method called off the main thread hands the whole call to the
 * main looper and returns; on the main thread it runs at once.
 */
public final class OnMain {

    private OnMain() {
    }

    /** True when the call was handed to the main looper (the caller returns), false on the main thread. */
    public static boolean redo(Runnable call) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(call);
        return true;
    }
}
