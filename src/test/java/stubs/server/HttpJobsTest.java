package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.bramelin.mobile.http.facade.Caller;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.iso8583.UnionPayBean;
import com.bramelin.okhttp.responseBean.BaseResponseBean;
import com.bramelin.okhttp.responseBean.CheckCustomerBean;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 12: the HTTP side with the app's own Caller and response beans against the running server: a login hands out
 * the keys the socket side accepts, so a purchase taken over the socket shows in the HTTP order list; a wrong password
 * is refused, and so is a withdrawal above the available cash.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {

    private Server server;

    @Before
    public void setUp() throws Exception {
        server = Server.start(Server.SEED);
        System.setProperty(ServerAddress.PROPERTY, server.address());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerAddress.PROPERTY);
        server.stop();
    }

    @Test
    public void socketPurchaseShowsInOrderList() throws Exception {
        Terminal t = new Terminal().start("13800000001");
        UnionPayBean paid = t.purchase(Terminal.PAN, "000000012345", t.readerMac);
        assertEquals("00", paid.getResponseCode());

        // OrderScreen.queryOrders
        Map<String, String> p = new HashMap<String, String>();
        p.put("loginKey", t.ilk);
        p.put("merchantCode", t.customerNo);
        p.put("terminalNO", t.terminal);
        JSONObject r = new JSONObject(Caller.doPost1(p, null, "http://v.pay-service.example/mes/order/queryOrders"));
        assertEquals("true", r.getString("success"));
        JSONObject order = r.getJSONObject("orderTodayInfo").getJSONArray("orderList").getJSONObject(0);
        assertEquals(paid.getRetrievalReferenceNumber(), order.getString("orderNo"));
        assertEquals("123.45", order.getString("amount"));
        assertEquals("SUCCESS", order.getString("orderStatus"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        assertNotEquals("00", Terminal.login("13800000001", "654321").resultCode);
        assertEquals("00", Terminal.login("13800000001", "123456").resultCode);
    }

    @Test
    public void withdrawalAboveCashIsRefused() throws Exception {
        String key = Terminal.login("13800000001", "123456").llk;
        Map<String, String> p = new HashMap<String, String>();
        p.put("loginKey", key);
        p.put("customerNo", "8880000001");
        String cash = new Gson().fromJson(Caller.doPost1(p, null,
                "https://v.payserver.example/customerapp/zztx/selAccountState"), CheckCustomerBean.class).cashAvailable;
        assertEquals("1000.00", cash);

        p.put("amount", "1000.01");
        BaseResponseBean refused = new Gson().fromJson(Caller.doPost1(p, null,
                "http://v.pay.example/customerapp//zztx/selfHelpMoney"), BaseResponseBean.class);
        assertEquals("false", refused.success);
        p.put("amount", "600.00");
        assertEquals("true", new Gson().fromJson(Caller.doPost1(p, null,
                "http://v.pay.example/customerapp//zztx/selfHelpMoney"), BaseResponseBean.class).success);
        p.remove("amount");
        assertEquals("400.00", new Gson().fromJson(Caller.doPost1(p, null,
                "https://v.payserver.example/customerapp/zztx/selAccountState"), CheckCustomerBean.class).cashAvailable);
    }
}
