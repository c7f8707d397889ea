package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.SettleCardVO;

/**
 * Settlement cards (merchant menu): UISettleCard lists the merchant's settlement card from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettlementCardsTest extends Jobs {

    @Test
    public void settlementCardIsListed() throws Exception {
        UISettleCard cards = MeJobs.openMenu(MeJobs.merchantTab(), 2, UISettleCard.class);
        ListView list = (ListView) cards.findViewById(R.id.settle_card_list_listview);
        until(() -> assertEquals(1, list.getCount()));
        SettleCardVO card = (SettleCardVO) list.getItemAtPosition(0);
        assertTrue(card.bankAccountNo, card.bankAccountNo.endsWith("0026"));
        assertEquals("测试银行北京分行", card.openBankName);
    }
}
