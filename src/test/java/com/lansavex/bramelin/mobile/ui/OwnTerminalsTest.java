package com.lansavex.bramelin.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bramelin.mobile.Jobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.client.bean.lefut.OwnDeviceVO;

/**
 * Own terminals (merchant menu): UIOwnDev lists the readers the server binds to the merchant.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnTerminalsTest extends Jobs {

    @Test
    public void boundReaderIsListed() throws Exception {
        server.store().device("CR202400000001").customerNo = MeJobs.CUSTOMER_NO;
        UIOwnDev own = MeJobs.openMenu(MeJobs.merchantTab(), 3, UIOwnDev.class);
        ListView list = (ListView) own.findViewById(R.id.own_dev_list_listview);
        until(() -> assertEquals(1, list.getCount()));
        assertTrue(((OwnDeviceVO) list.getItemAtPosition(0)).posSn.endsWith("CR202400000001"));
    }
}
