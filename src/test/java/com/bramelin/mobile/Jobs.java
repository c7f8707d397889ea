package com.bramelin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import cn.jpush.android.api.JPushInterface;

import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.ui.UINavi;
import com.bramelin.mobile.ui.uimine.UIMineActivity;
import com.bramelin.okhttp.OkHttpUtils;

import com.sun.net.httpserver.HttpServer;

import stubs.server.Server;
import stubs.server.Store;

/**
 * Drives the app's screens in the job tests (the base of a job test): starts the replacement server on free ports
 * and points the app at it, runs the main looper while the app's background requests answer, types into and clicks
 * the real views, follows the screen an activity starts, and signs in through UILogin as a user does. A step waits
 * for what the screen is to show, up to WAIT: a loaded machine answers late.
 */
public abstract class Jobs {

    /** Operator of the main edition in the server's seed (MCC 9995411). */
    public static final String PHONE = "13800000001";
    public static final String PASSWORD = "123456";

    /** How long a step waits at the most, in milliseconds. */
    public static final long WAIT = 60000;

    /** The test's server, fresh from the seed. */
    protected Server server;

    /** Starts a fresh server from the seed and sets the server-address setting to it. */
    @Before
    public void startServer() throws Exception {
        if (Boolean.getBoolean("jobs.log")) { // -Djobs.log=true prints the app's log
            ShadowLog.stream = System.out;
            A.LOG_LEVEL = 10;
        }
        androidRetrofit();
        server = Server.start(Server.SEED);
        System.setProperty("bramelin.server", server.address());
    }

    @After
    public void stopServer() {
        server.stop();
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

    /**
     * Runs the main looper until the check passes (the app's threads answer meanwhile); past WAIT, fails as the check
     * last failed.
     */
    public static void until(Runnable check) {
        for (long end = System.currentTimeMillis() + WAIT;; run(20)) {
            try {
                check.run();
                return;
            } catch (AssertionError | RuntimeException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Waits until the app's requests (OkHttpUtils) have answered, and runs what the answers post to the screen. */
    public static void answered() {
        until(() -> assertEquals(0, OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount()));
        run(20);
    }

    /** Waits for the screen an activity starts, and starts it. */
    public static Activity next() throws Exception {
        return next(null);
    }

    /**
     * Waits for the app to start a screen of the class (passing over another it starts meanwhile, such as the home
     * page's bulletin), and starts it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> screen) throws Exception {
        Intent[] intent = new Intent[1];
        until(() -> {
            intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("no screen was started", intent[0]);
            if (screen != null) {
                assertEquals(screen.getName(), intent[0].getComponent().getClassName());
            }
        });
        return (T) start(Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class), intent[0]);
    }

    /** The rows a list shows, besides its header and footer views (0 before it has an adapter). */
    public static int rows(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Every text a view of the screen shows from now on, in order. */
    public static List<String> shown(Activity activity, int id) {
        List<String> shown = new ArrayList<String>();
        ((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {}
        });
        return shown;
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
     * Signs in on UILogin: types the phone, picks the merchant (one merchant per phone is picked at once, and shown),
     * types the password and logs in. Returns the login screen; the screen it starts is then the next one.
     */
    public static UILogin signIn(String phone, String password) {
        UILogin login = start(UILogin.class);
        type(login, R.id.login_username_et_001, phone);
        click(login, R.id.ly_sh);
        until(() -> assertNotEquals("", text(login, R.id.tv_login_sh_001)));
        type(login, R.id.login_pwd_et_001, password);
        click(login, R.id.login_btn_001);
        return login;
    }

    /**
     * Serves this app's package at /app.apk of a file server (its length announced, or chunked without one), which the
     * caller stops, and has the server offer it as version 9.0.
     */
    protected HttpServer offerUpdate(byte[] apk, boolean announced) throws IOException {
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, announced ? apk.length : 0);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        files.start();
        server.store().app.put("appVer", "9.0");
        server.store().app.put("appUrl", "http://127.0.0.1:" + files.getAddress().getPort() + "/app.apk");
        return files;
    }

    /** Waits for the SMS code the server sends, and returns it. */
    protected String sms() {
        until(() -> assertNotNull(server.lastSms()));
        return server.lastSms();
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
        return next(UINavi.class);
    }

    /** Changes the password on the screen of either edition (UIChgPwd): the old one, the new one twice, confirm. */
    public static void changePassword(Activity chg, String old, String now) {
        type(chg, R.id.chg_old_pwd_001, old);
        type(chg, R.id.chg_new_pwd_001, now);
        type(chg, R.id.chg_again_pwd_001, now);
        click(chg, R.id.chg_ok_001);
    }

    /**
     * The operator taps a trade notification (msgGroup TRADE_CALL) that JPush shows; returns what the app starts for
     * it.
     */
    public static Intent openTradeNotification() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        extras.putString(JPushInterface.EXTRA_EXTRA, "{\"msgGroup\":\"TRADE_CALL\"}");
        extras.putString(JPushInterface.EXTRA_TITLE, "交易提醒");
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtras(extras));
        Intent[] started = new Intent[1];
        until(() -> assertNotNull(started[0] = shadowOf(app).getNextStartedActivity()));
        return started[0];
    }

    /** The photo screen hands the form back the three compressed ID photos the camera took. */
    public static void idPhotosTaken(Activity form) throws IOException {
        Intent photoRequest = shadowOf(form).getNextStartedActivityForResult().intent;
        Intent photos = new Intent();
        for (int i = 1; i <= 3; i++) {
            File f = new File(form.getCacheDir(), "id" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(f);
            out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
            out.close();
            photos.putExtra("compressPath" + i, f.getPath());
        }
        shadowOf(form).receiveResult(photoRequest, Activity.RESULT_OK, photos);
    }

    /**
     * Opens a tab of UINavi: clicks its bottom-bar item and starts the tab's screen. (UINavi embeds the tab
     * screens through LocalActivityManager, which Robolectric does not run, so the tab screen is started on its
     * own.)
     */
    public static <T extends Activity> T tab(UINavi navi, int id, Class<T> screen) {
        click(navi, id);
        return start(screen);
    }

    /** Opens "mine" and waits until it shows the merchant it loads (what its entries go by). */
    public static UIMineActivity mine(UINavi navi) {
        UIMineActivity mine = tab(navi, R.id.mine_ll, UIMineActivity.class);
        until(() -> assertNotEquals("", text(mine, R.id.tv_nick_name)));
        return mine;
    }
}
