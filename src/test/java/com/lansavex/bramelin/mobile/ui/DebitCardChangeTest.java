package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.lansavex.bramelin.mobile.addsection.DebitChange.AddCard;
import com.lansavex.bramelin.mobile.addsection.DebitChange.MyDebitCard;
import com.lansavex.bramelin.mobile.addsection.DebitChange.SelecChangeType;
import com.lansavex.bramelin.mobile.addsection.repair.MainPg;

/**
 * Changing the settlement debit card, as far as its screens go: the service centre's link shows the merchant's
 * debit card from the server (MyDebitCard), "change" lists it to pick (SelecChangeType), and the pick shows its
 * details to edit (AddCard).
 */
@RunWith(RobolectricTestRunner.class)
public class DebitCardChangeTest extends Jobs {

    @Test
    public void debitCardIsShownPickedAndOpened() throws Exception {
        MeUINavi navi = MeJobs.signInToNavi();
        click(navi, R.id.tab3_tools);
        MainPg page = start(MainPg.class);
        ServiceCentreTest.follow(page, ServiceCentreTest.menuLink(page, "debitCard"));
        MyDebitCard card = next(MyDebitCard.class);
        until(() -> assertEquals("李四", text(card, R.id.cust_names)));
        assertEquals("测试银行北京分行", text(card, R.id.open_bakinfo));

        click(card, R.id.change_cd);
        SelecChangeType pick = next(SelecChangeType.class);
        until(() -> assertEquals("**** ***0026", text(pick, R.id.me_changk_no)));

        click(pick, R.id.id_de_txt);
        AddCard add = next(AddCard.class);
        until(() -> assertEquals("6212340000000000026", text(add, R.id.put_no)));
        assertEquals("测试银行", text(add, R.id.bk_nmss));
    }
}
