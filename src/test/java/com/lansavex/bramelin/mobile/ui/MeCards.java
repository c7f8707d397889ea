package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UIAppStart;
import com.lansavex.bramelin.mobile.AppConfig;
import com.lansavex.bramelin.mobile.MeA;
import com.lansavex.bramelin.mobile.ui.common.BindDevice;
import com.lansavex.bramelin.mobile.ui.common.ChoseDevice;
import com.lansavex.bramelin.mobile.ui.common.ConsumeScreen;
import com.lansavex.bramelin.mobile.ui.common.IshuaFunc;
import com.lansavex.bramelin.mobile.ui.ty.BtSearchTy;
import com.lansavex.bramelin.mobile.ui.ty.TYSign;
import com.lansavex.bramelin.mobile.ui.ty.TYSwipAndPIN;
import com.lansavex.bramelin.mobile.ui.ty.TYTrading;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;

/**
 * The merchant edition's card jobs (CardJobs' server, card and steps): the home page and its items, the TY633 reader
 * stand-in bound and initialised the way a merchant does it (其他功能 -> 绑定设备 -> TY633 -> search -> tap -> bind ->
 * 初始化), and the screens this edition starts for a result.
 */
public abstract class MeCards extends CardJobs {

    @Before
    public void log() {
        if (Boolean.getBoolean("jobs.log")) { // -Djobs.log=true prints the app's log
            ShadowLog.stream = System.out;
            MeA.LOG_LEVEL = 10;
        }
    }

    /**
     * Starts the app (its splash gives the phone the id the socket messages carry), signs in as the merchant-edition
     * operator and opens the home page (UISubMain, the MAIN tab).
     */
    protected static UISubMain home() throws Exception {
        Jobs.start(UIAppStart.class);
        Jobs.run(1600);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MeJobs.signInToNavi();
        UISubMain home = Jobs.start(UISubMain.class);
        // past the bulletin the home page shows (three seconds after its update check)
        Jobs.until(() -> assertEquals(UIAppGongGaoMessageShow.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName()));
        sent(home);
        return home;
    }

    /** Taps a home page item: the page alerts 'LocalDevice|invoke|||002|<code>|callBack', as its items do. */
    protected static void item(UISubMain home, String code) {
        WebView web = (WebView) home.findViewById(R.id.sub_main_web);
        shadowOf(web).getWebChromeClient().onJsAlert(web, AppConfig.INIT_OLD_PAGE_PATH,
                "LocalDevice|invoke|||002|" + code + "|callBack", new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        Jobs.run(300);
    }

    /** Taps a row of a list. */
    protected static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Jobs.run(300);
    }

    /** Types an amount on a keypad screen (digits and '.' on its keys bt0..bt9 and dot). */
    protected static void keyIn(Activity a, String amount) {
        for (char c : amount.toCharArray()) {
            int id = c == '.' ? R.id.dot : a.getResources().getIdentifier("bt" + c, "id", a.getPackageName());
            a.findViewById(id).performClick();
        }
    }

    /** The card holder types the PIN on the dialog the reader's screen shows once it read the card; returns the next screen. */
    protected static Activity pin() throws Exception {
        enterPin("123456");
        return Jobs.next();
    }

    /**
     * Connects the reader on the search screen a screen started for a result (a tap on the reader the search finds)
     * and hands the result back.
     */
    protected void connect(Activity parent, Class<? extends Activity> screen) throws Exception {
        Activity search = Jobs.next(screen);
        Jobs.click(search, R.id.choose_blue_start);
        searching();
        ListView found = (ListView) search.findViewById(R.id.choose_blue_listview);
        Jobs.until(() -> assertEquals(1, found.getAdapter().getCount()));
        tapRow(found, 0);
        // the search hands the reader back once it has connected
        Jobs.until(() -> assertTrue(search.isFinishing()));
        returnResult(parent, search);
    }

    /**
     * Takes a card payment of the amount: 刷卡 on the home page, the amount on the keypad, the card read, the PIN, the
     * card holder's signature, whose dialog then offers the order list (刷新订单列表): taps that.
     */
    protected static void payByCard(UISubMain home, String amount) throws Exception {
        payByCard(home, amount, TYSwipAndPIN.class, true, TYTrading.class, TYSign.class);
    }

    /** A card payment (as above) through the reader family's screens; the PIN typed in the app's dialog or on the reader. */
    protected static void payByCard(UISubMain home, String amount, Class<? extends Activity> swipe, boolean pinInApp,
            Class<? extends Activity> trading, Class<? extends Activity> signing) throws Exception {
        item(home, "A01");
        ConsumeScreen consume = Jobs.next(ConsumeScreen.class);
        keyIn(consume, amount);
        assertEquals(amount, Jobs.text(consume, R.id.result));
        Jobs.click(consume, R.id.ok);
        Jobs.next(swipe);
        if (pinInApp) {
            enterPin("123456");
        }
        Jobs.next(trading);
        sign(Jobs.next(signing));
        answer(R.string.refresh_order_list);
    }

    /** Hands the result of a finished screen (started for a result) back to the screen that started it. */
    protected static void returnResult(Activity parent, Activity child) {
        ShadowActivity c = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
        Jobs.run(300);
    }

    /**
     * Binds the TY633 stand-in to the signed-in merchant and initialises it through 其他功能 (IshuaFunc); returns the
     * initialisation screen.
     */
    protected Activity bindAndInit(UISubMain home) throws Exception {
        return bindAndInit(home, 5, BtSearchTy.class);
    }

    /** Opens BindDevice through 其他功能 (IshuaFunc) and picks the reader of the row of the models it offers. */
    protected static BindDevice chooseReader(UISubMain home, int row) throws Exception {
        item(home, "A06");
        IshuaFunc func = Jobs.next(IshuaFunc.class);
        tapRow((ListView) func.findViewById(R.id.list1), 1); // 绑定设备
        BindDevice bind = Jobs.next(BindDevice.class);
        ChoseDevice chose = Jobs.next(ChoseDevice.class);
        tapRow((ListView) chose.findViewById(R.id.choose_device_lv), row);
        Jobs.click(chose, R.id.choose_this_device);
        returnResult(bind, chose);
        return bind;
    }

    /** Binds and initialises (as above) the reader of the row of the models BindDevice offers, found on its search screen. */
    protected Activity bindAndInit(UISubMain home, int row, Class<? extends Activity> search) throws Exception {
        BindDevice bind = chooseReader(home, row);
        connect(bind, search);
        Jobs.click(bind, R.id.bind_sure);
        // the bound screen goes back to the function list after three seconds
        IshuaFunc again = Jobs.next(IshuaFunc.class);
        tapRow((ListView) again.findViewById(R.id.list1), 0); // 初始化
        Activity init = Jobs.next();
        Jobs.until(() -> assertTrue(AppContext.isInitSuccess()));
        return init;
    }
}
