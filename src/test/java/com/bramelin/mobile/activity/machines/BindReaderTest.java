package com.bramelin.mobile.activity.machines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.bramelin.mobile.AppContext;
import com.bramelin.mobile.CardJobs;
import com.bramelin.mobile.R;
import com.bramelin.mobile.ui.UINavi;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 16: bind a reader. From the reader models list the merchant picks the MF60, the search finds the stand-in, a tap
 * opens it, reads its SN and binds it on the server, the reader is initialised and the bound list opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BindReaderTest extends CardJobs {

    @Test
    public void bindsTheMf60TheSearchFinds() throws Exception {
        assertEquals(UINavi.class.getName(), login().getComponent().getClassName());

        final UIDeviceList list = start(UIDeviceList.class, new Intent().putExtra("isShow", true));
        RecyclerView types = (RecyclerView) list.findViewById(R.id.rv_device_list);
        layout(list);
        types.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.rl_device_root).performClick();
        layout(list);
        assertEquals("MF60", AppContext.choseDevice);
        types.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.btn_device_init).performClick();
        Intent choose = nextActivity(list);
        assertEquals(UIDeviceChoose.class.getName(), choose.getComponent().getClassName());

        final UIDeviceChoose screen = startSearching(UIDeviceChoose.class, choose);
        final RecyclerView found = (RecyclerView) screen.findViewById(R.id.rv_list_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return found.getAdapter().getItemCount() > 0;
            }
        });
        layout(screen);
        found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_device_root).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppContext.isDeviceIsBind();
            }
        });
        assertEquals(AppContext.getCustomerNo(), server.store().device("CR202400000001").customerNo);

        // the countdown retries the initialisation ten seconds after the bind
        advance(11000);
        Intent bound = nextActivity(screen);
        assertEquals(UIBindList.class.getName(), bound.getComponent().getClassName());
        assertTrue(AppContext.isInitSuccess());
    }
}
