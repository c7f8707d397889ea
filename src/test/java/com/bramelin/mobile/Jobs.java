package com.bramelin.mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.ui.UINavi;

import stubs.server.Server;
import stubs.server.Store;

/**
 * Drives the app's screens in the job tests: starts the replacement server on free ports and points the app at it,
 * runs the main looper while the app's background requests answer, types into and clicks the real views, follows
 * the screen an activity starts, and signs in through UILogin as a user does.
 */
public final class Jobs {

    /** Operator of the main edition in the server's seed (MCC 9995411). */
    public static final String PHONE = "13800000001";
    public static final String PASSWORD = "123456";

    private Jobs() {
    }

    /** Starts a fresh server from the seed and sets the server-address setting to it. */
    public static Server startServer() throws Exception {
        if (Boolean.getBoolean("jobs.log")) { // -Djobs.log=true prints the app's log
            ShadowLog.stream = System.out;
            A.LOG_LEVEL = 10;
        }
        androidRetrofit();
        Server server = Server.start(Server.SEED);
        System.setProperty("bramelin.server", server.address());
        return server;
    }

    /**
     * Retrofit chooses its platform once per class loader from java.vm.name: on a device ("Dalvik") it answers
     * Call.enqueue callbacks on the main thread, elsewhere on its HTTP thread. Loads it as on the device (OkHttp's
     * own platform first, with the real VM name), so the app's callbacks run where they run on a phone.
     */
    private static void androidRetrofit() throws Exception {
        Class.forName("okhttp3.internal.platform.Platform");
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Runs the main looper for the given time, letting the app's worker and HTTP threads post back. */
    public static void run(long millis) {
        // The looper's clock and the wall clock advance together, so delayed messages and the answers of
        // the app's HTTP threads both arrive within the time given.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        run(300);
        return activity;
    }

    /** Waits up to the given time for the screen an activity starts, and starts it. */
    public static Activity next(long millis) throws Exception {
        Intent intent = null;
        for (long t = 0; intent == null && t < millis; t += 100) {
            run(100);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no screen was started", intent);
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return start(screen, intent);
    }

    /** Types text into a view the user has focused. */
    public static void type(Activity activity, int id, String text) {
        TextView view = (TextView) activity.findViewById(id);
        view.requestFocus();
        // Robolectric's activity reports the focused view only when told (ShadowActivity.getCurrentFocus)
        shadowOf(activity).setCurrentFocus(view);
        view.setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Signs in on UILogin: types the phone, picks the merchant (one merchant per phone is picked at once), types
     * the password and logs in. Returns the login screen; the screen it starts is then the next one.
     */
    public static UILogin signIn(String phone, String password) {
        UILogin login = start(UILogin.class);
        type(login, R.id.login_username_et_001, phone);
        click(login, R.id.ly_sh);
        run(1500);
        type(login, R.id.login_pwd_et_001, password);
        click(login, R.id.login_btn_001);
        run(1500);
        return login;
    }

    /** Puts a paid card payment of today for the seed's main-edition merchant in the server's store. */
    public static Store.Order paidOrder(Server server, long cents, String rrn) {
        Store.Order o = new Store.Order();
        o.id = server.store().nextId();
        o.externalId = o.rrn = rrn;
        o.customerNo = "8880000001";
        o.kind = "CONSUME";
        o.status = "SUCCESS";
        o.pan = "6212340000000000018";
        o.batchNo = "000001";
        o.traceNo = "000001";
        o.amount = cents;
        o.fee = cents * 6 / 1000;
        o.time = System.currentTimeMillis();
        synchronized (server.store()) {
            server.store().orders.add(o);
        }
        return o;
    }

    /** Signs in as the seed's main-edition operator and opens the screen it leads to (UINavi). */
    public static UINavi signInToNavi() throws Exception {
        signIn(PHONE, PASSWORD);
        UINavi navi = (UINavi) next(1000);
        run(1500);
        return navi;
    }

    /**
     * Opens a tab of UINavi: clicks its bottom-bar item and starts the tab's screen. (UINavi embeds the tab
     * screens through LocalActivityManager, which Robolectric does not run, so the tab screen is started on its
     * own.)
     */
    public static <T extends Activity> T tab(UINavi navi, int id, Class<T> screen) {
        click(navi, id);
        T activity = start(screen);
        run(1500);
        return activity;
    }
}
