package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.addsection.DebitChange.AddCard;
import com.lansavex.bramelin.mobile.addsection.DebitChange.MyDebitCard;
import com.lansavex.bramelin.mobile.addsection.DebitChange.SelecChangeType;
import com.lansavex.bramelin.mobile.addsection.repair.MainPg;

import stubs.server.Server;

/**
 * Changing the settlement debit card, as far as its screens go: the service centre's link shows the merchant's
 * debit card from the server (MyDebitCard), "change" lists it to pick (SelecChangeType), and the pick shows its
 * details to edit (AddCard).
 */
@RunWith(RobolectricTestRunner.class)
public class DebitCardChangeTest {

    private Server server;

    @Before
    public void setUp() throws Exception {
        server = Jobs.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void debitCardIsShownPickedAndOpened() throws Exception {
        MeUINavi navi = MeJobs.signInToNavi();
        Jobs.click(navi, R.id.tab3_tools);
        MainPg page = Jobs.start(MainPg.class);
        ServiceCentreTest.follow(page, ServiceCentreTest.menuLink(page, "debitCard"));
        MyDebitCard card = (MyDebitCard) Jobs.next(1000);
        Jobs.run(1500);
        assertEquals("李四", Jobs.text(card, R.id.cust_names));
        assertEquals("测试银行北京分行", Jobs.text(card, R.id.open_bakinfo));

        Jobs.click(card, R.id.change_cd);
        SelecChangeType pick = (SelecChangeType) Jobs.next(1000);
        assertEquals("**** ***0026", Jobs.text(pick, R.id.me_changk_no));

        Jobs.click(pick, R.id.id_de_txt);
        AddCard add = (AddCard) Jobs.next(1000);
        assertEquals("6212340000000000026", Jobs.text(add, R.id.put_no));
        assertEquals("测试银行", Jobs.text(add, R.id.bk_nmss));
    }
}
