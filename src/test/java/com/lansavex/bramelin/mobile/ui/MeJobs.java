package com.lansavex.bramelin.mobile.ui;

import android.app.Activity;
import android.widget.ListView;

import com.bramelin.mobile.client.bean.lefut.MerchantFuncVO;
import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;

import stubs.server.Server;
import stubs.server.Store;

/**
 * The merchant edition's side of the job tests (Jobs drives the screens): its operator in the server's seed and
 * the sign-in that lands on MeUINavi.
 */
public final class MeJobs {

    /** Operator of the merchant edition in the server's seed (merchant 8880000002, MCC 5812). */
    public static final String PHONE = "13800000002";
    public static final String PASSWORD = "123456";
    public static final String CUSTOMER_NO = "8880000002";

    private MeJobs() {
    }

    /** Puts a paid card payment of today for the seed's merchant-edition merchant in the server's store. */
    public static Store.Order paidOrder(Server server, long cents, String rrn) {
        Store.Order o = Jobs.paidOrder(server, cents, rrn);
        o.customerNo = CUSTOMER_NO;
        return o;
    }

    /** Signs in as the seed's merchant-edition operator and opens the screen it leads to (MeUINavi). */
    public static MeUINavi signInToNavi() throws Exception {
        Jobs.signIn(PHONE, PASSWORD);
        return Jobs.next(MeUINavi.class);
    }

    /** Signs in and opens the MERCHANT tab (UISubMerchant). */
    public static UISubMerchant merchantTab() throws Exception {
        MeUINavi navi = signInToNavi();
        Jobs.click(navi, R.id.tab4_merchant);
        return Jobs.start(UISubMerchant.class);
    }

    /** Taps the merchant menu's entry of the given kind (busType) and starts the screen it opens. */
    public static Activity openMenu(UISubMerchant merchant, int busType) throws Exception {
        return openMenu(merchant, busType, null);
    }

    /** Taps the merchant menu's entry of the given kind (busType) and starts the screen (of the class) it opens. */
    public static <T extends Activity> T openMenu(UISubMerchant merchant, int busType, Class<T> screen)
            throws Exception {
        ListView menu = (ListView) merchant.findViewById(R.id.merchant_funcs_list_listview);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MerchantFuncVO) menu.getItemAtPosition(i)).busType == busType) {
                menu.performItemClick(null, i, i);
                return Jobs.next(screen);
            }
        }
        throw new AssertionError("no menu entry " + busType);
    }
}
