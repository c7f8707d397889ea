package com.bramelin.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.ui.UIAppStart;
import com.bramelin.mobile.ui.UILogin;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;

import stubs.reader.CardReader;
import stubs.server.Server;

/**
 * Shared steps of the card-job tests: the replacement server on free ports, the card the reader stand-ins present
 * (stubs/card.properties, changed per test), signing in through UILogin, and running the main looper while the app's
 * pool threads and sockets work.
 */
public abstract class CardJobs {

    protected static final String PHONE = "13800000001";
    protected static final String PASSWORD = "123456";

    protected Server server;
    protected Properties card;

    @Before
    public void startServer() throws Exception {
        server = Server.start(Server.SEED);
        System.setProperty(ServerAddress.PROPERTY, server.address());
        card = new Properties();
        FileInputStream in = new FileInputStream(CardReader.DEFAULT_FILE);
        try {
            card.load(in);
        } finally {
            in.close();
        }
        CardReader.use(card);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ServerAddress.PROPERTY);
    }

    /** Starts the app (its splash gives the phone its id) and signs in; returns the screen UILogin opens. */
    protected Intent login() throws Exception {
        Robolectric.buildActivity(UIAppStart.class).setup();
        advance(1600);
        // past the splash and the first-run guide it opens
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<UILogin> c = Robolectric.buildActivity(UILogin.class).setup();
        final UILogin login = c.get();
        type(login, R.id.login_username_et_001, PHONE);
        click(login, R.id.ly_sh);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppContext.getStoreCode().length() > 0;
            }
        });
        type(login, R.id.login_pwd_et_001, PASSWORD);
        click(login, R.id.login_btn_001);
        return nextActivity(login);
    }

    /** Runs the main looper until the condition holds (pool threads and sockets answer meanwhile). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to start another screen and returns its intent. */
    protected static Intent nextActivity(final Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(a).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Moves the clock on, e.g. past a countdown, running what falls due. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts a screen whose onCreate hands a reader search to the app's pool, and lets the pool run it once the screen
     * is up and listening: the stand-in answers at once, a real reader only after seconds.
     */
    protected static <T extends Activity> T startSearching(Class<T> screen, Intent intent) {
        ExecutorService pool = AppContext.mPool;
        PausedExecutorService held = new PausedExecutorService();
        AppContext.mPool = held;
        try {
            T a = start(screen, intent);
            held.runAll();
            ShadowLooper.idleMainLooper();
            return a;
        } finally {
            AppContext.mPool = pool;
        }
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the field (it takes the focus) and types the text. */
    /** Lays the screen out again (a list shows the rows its adapter holds now). */
    protected static void layout(Activity a) {
        ShadowLooper.idleMainLooper();
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.EXACTLY));
        d.layout(0, 0, d.getWidth(), d.getHeight());
    }

    protected static void type(Activity a, int id, String text) {
        EditText field = (EditText) a.findViewById(id);
        field.requestFocus();
        shadowOf(a).setCurrentFocus(field);
        field.setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("view " + a.getResources().getResourceEntryName(id) + " shown", v != null && v.isShown());
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
