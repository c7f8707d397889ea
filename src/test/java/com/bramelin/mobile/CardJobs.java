package com.bramelin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelin.mobile.activity.machines.UIDeviceList;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.qpos.QPSign;
import com.bramelin.mobile.qpos.QPSwipAndPIN;
import com.bramelin.mobile.qpos.QPTrading;
import com.bramelin.mobile.ui.UIAppStart;
import com.bramelin.mobile.ui.UIApplication;
import com.bramelin.mobile.ui.UILogin;
import com.bramelin.mobile.ui.UISubMain;
import com.bramelin.mobile.ui.common.ConsumeScreen;
import com.bramelin.mobile.ui.uimine.UITradeManageActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.reader.CardReader;
import stubs.server.Server;
import stubs.server.Store;

/**
 * Shared steps of the card-job tests: the replacement server on free ports, the card the reader stand-ins present
 * (stubs/card.properties, changed per test), signing in through UILogin, and running the main looper while the app's
 * pool threads and sockets work. Retrofit takes a JVM for a phone unless java.vm.name says Dalvik: the screens' own
 * Retrofit calls then answer on the main thread as on a phone (a sandbox of its own, so Retrofit starts afresh).
 */
@Config(instrumentedPackages = "retrofit2")
public abstract class CardJobs {

    protected static final String PHONE = "13800000001";
    protected static final String PASSWORD = "123456";

    protected Server server;
    protected Properties card;

    private String vm;

    @Before
    public void startServer() throws Exception {
        if (System.getProperty("cardjobs.log") != null) {
            A.LOG_LEVEL = 99;
            ShadowLog.stream = System.out;
        }
        vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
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

    /** The host goes away: its ports, HTTP and socket, now refuse connections. */
    protected void hostGone() throws IOException {
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        int port = gone.getLocalPort();
        System.setProperty(ServerAddress.PROPERTY, server.address().split(":")[0] + ":" + port + ":" + port + ":" + port);
    }

    /** Screens a test started: closed afterwards, as a phone closes them, so none stays registered (EventBus). */
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @After
    public void stopServer() {
        for (ActivityController<?> c : started) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already closed by the app
            }
        }
        started.clear();
        server.stop();
        System.clearProperty(ServerAddress.PROPERTY);
        System.setProperty("java.vm.name", vm);
    }

    /**
     * Puts a credit card of a bank the app knows in the server's store (CMB, bin 622588; 16 digits, as the app's
     * credit-card check asks), held by 王五 (ID 110101199003031234, phone 13900000009).
     */
    protected Store.Card creditCard(long balance) {
        Map<String, String> bank = new HashMap<String, String>();
        bank.put("bankName", "招商银行");
        bank.put("bankCode", "CMB");
        bank.put("bin", "622588");
        server.store().banks.add(bank);
        Store.Card c = new Store.Card();
        c.pan = "6225880000000019";
        c.kind = "CREDIT";
        c.bankName = "招商银行";
        c.bankCode = "CMB";
        c.holder = "王五";
        c.idNo = "110101199003031234";
        c.phone = "13900000009";
        c.balance = balance;
        server.store().cards.add(c);
        return c;
    }

    /** Starts the app (its splash gives the phone its id) and signs in; returns the screen UILogin opens. */
    protected Intent login() throws Exception {
        return login(PHONE);
    }

    /** As login(), as the operator of this phone (password PASSWORD). */
    protected Intent login(String phone) throws Exception {
        started.add(Robolectric.buildActivity(UIAppStart.class).setup());
        advance(1600);
        // past the splash and the first-run guide it opens
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<UILogin> c = Robolectric.buildActivity(UILogin.class).setup();
        started.add(c);
        UILogin login = c.get();
        type(login, R.id.login_username_et_001, phone);
        click(login, R.id.ly_sh);
        waitFor(() -> AppContext.getStoreCode().length() > 0);
        type(login, R.id.login_pwd_et_001, PASSWORD);
        click(login, R.id.login_btn_001);
        return nextActivity(login);
    }

    /**
     * Binds and initialises the reader of the given row of the models list (R.array.device_type) the way a merchant
     * does: pick the model, search, tap the reader found; returns the screen the bind ends on.
     */
    protected Intent bindReader(int row) throws Exception {
        Activity screen = bind(row);
        // the countdown retries the initialisation ten seconds after the bind
        advance(11000);
        return nextActivity(screen);
    }

    /** Binds the reader of the row (as bindReader) and returns at once, before the screen initialises it. */
    protected Activity bind(int row) throws Exception {
        UIDeviceList list = start(UIDeviceList.class, new Intent().putExtra("isShow", true));
        RecyclerView types = (RecyclerView) list.findViewById(R.id.rv_device_list);
        layout(list);
        types.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rl_device_root).performClick();
        layout(list);
        types.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_device_init).performClick();
        Intent choose = nextActivity(list);
        Activity screen = startSearching(Class.forName(choose.getComponent().getClassName())
                .asSubclass(Activity.class), choose);
        searching();
        RecyclerView found = (RecyclerView) screen.findViewById(R.id.rv_list_view);
        waitFor(() -> found.getAdapter().getItemCount() > 0);
        layout(screen);
        found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_device_root).performClick();
        waitFor(() -> AppContext.isDeviceIsBind());
        return screen;
    }

    /** The reader the phone's Bluetooth discovery finds (A19, M188: the app searches through Android's Bluetooth). */
    private BluetoothDevice bluetoothReader;

    protected void bluetoothReader(String name) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetoothReader = ShadowBluetoothDevice.newInstance(card.getProperty("reader.address"));
        shadowOf(bluetoothReader).setName(name);
    }

    /**
     * Called once the search screen searches: the Bluetooth reader answers the discovery once the search screen has
     * started it (on a thread of its own) and listens.
     */
    protected void searching() {
        if (bluetoothReader != null) {
            Jobs.until(() -> assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering()));
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothReader));
        }
    }

    /** The last card payment of the signed-in merchant is stored paid, for the amount, card and signature. */
    protected void paid(long cents) {
        Store.Order paid = server.store().ordersOf(AppContext.getCustomerNo(), "CONSUME").get(0);
        assertEquals(cents, paid.amount);
        assertEquals(card.getProperty("card.pan"), paid.pan);
        assertEquals("SUCCESS", paid.status);
        assertTrue(paid.signPic.length() > 0);
    }

    /** Runs the main looper until the condition holds (pool threads and sockets answer meanwhile). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + Jobs.WAIT;
        while (!condition.call()) {
            assertTrue("timed out, last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to start another screen and returns its intent. */
    protected static Intent nextActivity(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Moves the clock on, e.g. past a countdown, running what falls due. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Starts a screen whose onCreate starts a reader search, and lets the search answer once the screen is up and
     * listening: the stand-ins search on the app's pool (held here until then) or report a second later.
     */
    protected static <T extends Activity> T startSearching(Class<T> screen, Intent intent) {
        ExecutorService pool = AppContext.mPool;
        PausedExecutorService held = new PausedExecutorService();
        AppContext.mPool = held;
        try {
            T a = start(screen, intent);
            held.runAll();
            advance(1500);
            return a;
        } finally {
            AppContext.mPool = pool;
        }
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return open(screen, intent).get();
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        started.add(c);
        return c;
    }

    /**
     * Opens the applications tab once it knows the merchant's bound reader: it asks the server on each start and shows
     * nothing of the answer, but a card entry tapped before it takes the reader for unbound.
     */
    protected static UIApplication applications() throws Exception {
        UIApplication apps = start(UIApplication.class, new Intent());
        Field known = UIApplication.class.getDeclaredField("isHasDevice");
        known.setAccessible(true);
        waitFor(() -> known.getInt(apps) != 0);
        return apps;
    }

    /** Opens the collection tab once the requests it sends on opening have answered (see sent). */
    protected static UISubMain homePage() throws Exception {
        UISubMain home = start(UISubMain.class, new Intent());
        sent(home);
        return home;
    }

    /**
     * Waits until the screen's request under way has answered: until then its entries take no tap (its isSending
     * guard), and it shows nothing of it.
     */
    protected static void sent(Activity screen) throws Exception {
        Field sending = screen.getClass().getDeclaredField("isSending");
        sending.setAccessible(true);
        waitFor(() -> !sending.getBoolean(screen));
    }

    /** Turns the phone's NFC on (and its location, which the NFC payment screens ask for). */
    protected static void nfcOn() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** What Android hands the screen in front when a contactless card (an ISO-DEP tag) is held to the phone. */
    protected static Intent cardHeldToThePhone() {
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] { 1, 2, 3, 4 }),
                ClassParameter.from(int[].class, new int[] { TagTechnology.ISO_DEP }),
                ClassParameter.from(Bundle[].class, new Bundle[] { new Bundle() }), ClassParameter.from(long.class, 0L));
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Opens the amount screen of a card payment and waits until it has loaded the merchant's fee (its dialog closes). */
    protected static ConsumeScreen consumeScreen() throws Exception {
        ConsumeScreen consume = start(ConsumeScreen.class, new Intent());
        dialogClosed();
        return consume;
    }

    /** Waits until the screen's wait dialog has closed. */
    protected static void dialogClosed() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A card payment from the amount screen through the reader, the PIN (typed in the app's dialog, or on the reader's
     * own keypad), the host's answer and the signature to the trade list.
     */
    protected void pay(String amount, Class<? extends Activity> swipe, boolean pinInApp,
            Class<? extends Activity> trading, Class<? extends Activity> signing) throws Exception {
        Intent next = nextActivity(toTrading(amount, swipe, pinInApp ? card.getProperty("card.pin") : null, trading));
        assertEquals(signing.getName(), next.getComponent().getClassName());
        Activity pad = start(signing, next);
        sign(pad);
        answer(R.string.refresh_order_list);
        assertEquals(UITradeManageActivity.class.getName(), nextActivity(pad).getComponent().getClassName());
    }

    /** The same payment up to its trading screen, started; the PIN is typed in the app's dialog unless it is null. */
    protected static <T extends Activity> T toTrading(String amount, Class<? extends Activity> swipe, String pin,
            Class<T> trading) throws Exception {
        return start(trading, cardRead(amount, swipe, pin, trading));
    }

    /** The same payment until the reader has read the card: the intent that opens its trading screen. */
    protected static Intent cardRead(String amount, Class<? extends Activity> swipe, String pin,
            Class<? extends Activity> trading) throws Exception {
        ConsumeScreen consume = consumeScreen();
        type(consume, R.id.et_input_swip_acc, amount);
        click(consume, R.id.bt_go_swip);
        Intent next = nextActivity(consume);
        assertEquals(swipe.getName(), next.getComponent().getClassName());
        Activity reader = start(swipe, next);
        if (pin != null) {
            enterPin(pin);
        }
        next = nextActivity(reader);
        assertEquals(trading.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A magstripe payment on the A19 (Bluetooth), bound from the reader list after signing in. */
    protected void payByMagstripeOnTheA19(String amount) throws Exception {
        card.setProperty("card.kind", "MAG");
        card.setProperty("reader.sn", "QP20240000000001");
        bluetoothReader("MPOS-QP20240000000001");
        login();
        bindReader(4);
        pay(amount, QPSwipAndPIN.class, true, QPTrading.class, QPSign.class);
    }

    /** Waits for the PIN dialog the swipe screen shows once the card is read, types the PIN and confirms. */
    protected static void enterPin(String pin) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.input_pwd_32) != null;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.input_pwd_32)).setText(pin);
        d.findViewById(R.id.pwd_ok_btn_14).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The card holder signs on the pad (six strokes across its middle, where the watermark lies) and confirms. */
    protected static void sign(Activity a) {
        View pad = a.findViewById(R.id.es_canvas_02);
        int w = pad.getWidth(), h = pad.getHeight();
        long t = SystemClock.uptimeMillis();
        for (int stroke = 0; stroke < 6; stroke++) {
            float y = h / 2 + (stroke - 3) * 4;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 10, y, 0));
            for (int i = 1; i <= 8; i++) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, w / 10 + i * w / 10, y + i % 3, 0));
            }
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, w * 9 / 10, y, 0));
        }
        ShadowLooper.idleMainLooper();
        click(a, R.id.sign_sure);
    }

    /** Waits for a dialog offering the button and taps it. */
    protected static void answer(final int buttonText) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(buttonText);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
        });
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the screen out again (a list shows the rows its adapter holds now). */
    protected static void layout(Activity a) {
        ShadowLooper.idleMainLooper();
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.EXACTLY));
        d.layout(0, 0, d.getWidth(), d.getHeight());
    }

    protected static void type(Activity a, int id, String text) {
        Jobs.type(a, id, text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("view " + a.getResources().getResourceEntryName(id) + " shown", v != null && v.isShown());
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
