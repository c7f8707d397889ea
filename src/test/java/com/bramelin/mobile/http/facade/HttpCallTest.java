package com.bramelin.mobile.http.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bramelin.mobile.client.message.LefuTMsgParser;
import com.bramelin.okhttp.OkHttpUtils;
import com.bramelin.okhttp.callback.Callback;
import com.lansavex.bramelin.mobile.http.facade.WSError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Scanner;

import okhttp3.Call;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's HTTP calls, pointed by the bramelin.server setting at a small local server: the change-password form post
 * (UIChgPwd's call and LefuTMsgParser.parseChgPwd) through Caller and through OkHttpUtils. An errCode reply becomes a
 * WSError, which an OkHttp callback receives in onError, as it does an HTTP failure.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCallTest {

    private HttpServer server;
    private final LinkedList<String[]> replies = new LinkedList<String[]>();
    private volatile String path;
    private volatile String loginKeyHeader;
    private volatile Map<String, String> form;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    path = exchange.getRequestURI().getPath();
                    loginKeyHeader = exchange.getRequestHeaders().getFirst("loginKey");
                    Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
                    form = new HashMap<String, String>();
                    for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
                        String[] kv = pair.split("=", 2);
                        if (kv.length == 2) {
                            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                        }
                    }
                    String[] reply = replies.removeFirst();
                    byte[] body = reply[1].getBytes("UTF-8");
                    exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.start();
        System.setProperty(ServerAddress.PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerAddress.PROPERTY);
        server.stop(0);
    }

    private void reply(int status, String body) {
        replies.add(new String[] { String.valueOf(status), body });
    }

    private static Map<String, String> changePassword() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("customerNo", "8600001");
        params.put("oldPassword", "OLDMD5");
        params.put("newPassword", "NEWMD5");
        return params;
    }

    @Test
    public void callerPostsTheFormAndAnErrCodeReplyBecomesWSError() throws Exception {
        reply(200, "{\"msg\":\"SUCCESS\"}");
        String rev = Caller.doPost1(changePassword(), "LT-KEY", "http://v.paycenter.example/mes/user/resetpassword");
        assertTrue(LefuTMsgParser.parseChgPwd(rev));
        assertEquals("/mes/user/resetpassword", path);
        assertEquals("LT-KEY", loginKeyHeader);
        assertEquals(changePassword(), form);

        reply(200, "{\"errCode\":\"P01\",\"errMsg\":\"原密码错误\"}");
        try {
            LefuTMsgParser.parseChgPwd(Caller.doPost1(changePassword(), "LT-KEY",
                    "http://v.paycenter.example/mes/user/resetpassword"));
            fail("an errCode reply must be refused");
        } catch (WSError e) {
            assertEquals(792, e.getErrCode());
            assertEquals("P01", e.getMessage());
        }

        reply(500, "down");
        try {
            Caller.doPost1(changePassword(), null, "http://v.paycenter.example/mes/user/resetpassword");
            fail("an HTTP failure must be refused");
        } catch (WSError e) {
            assertEquals(513, e.getErrCode());
            assertEquals("500", e.getMessage());
        }
    }

    @Test
    public void aReplyCutOffMidwayIsANetworkFailure() throws Exception {
        ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = cut.accept()) {
                s.getInputStream().read(new byte[4096]);
                // a chunked reply whose connection drops inside its first chunk
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n20\r\n{\"msg\":\"SUCC".getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        System.setProperty(ServerAddress.PROPERTY, "127.0.0.1:" + cut.getLocalPort());
        try {
            Caller.doPost1(changePassword(), "LT-KEY", "http://v.paycenter.example/mes/user/resetpassword");
            fail("a reply cut off midway must be refused");
        } catch (WSError e) {
            assertEquals(516, e.getErrCode());
        } finally {
            cut.close();
        }
    }

    /** Runs the main looper until the OkHttp callback has been delivered. */
    private static void awaitCallback(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("callback delivered", done[0]);
    }

    @Test
    public void okHttpPostReachesOnResponseAndErrorsReachOnError() throws Exception {
        Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        Callback<Boolean> callback = new Callback<Boolean>() {
            @Override
            public Boolean parseNetworkResponse(Response response, int id) throws Exception {
                return LefuTMsgParser.parseChgPwd(response.body().string());
            }

            @Override
            public void onResponse(Boolean response, int id) {
                result[0] = response;
                done[0] = true;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                result[0] = e;
                done[0] = true;
            }
        };

        reply(200, "{\"msg\":\"SUCCESS\"}");
        OkHttpUtils.post().url("http://v.paycenter.example/mes/user/resetpassword").params(changePassword()).build()
                .execute(callback);
        awaitCallback(done);
        assertEquals(Boolean.TRUE, result[0]);
        assertEquals("/mes/user/resetpassword", path);
        assertEquals(changePassword(), form);

        done[0] = false;
        reply(200, "{\"errCode\":\"P01\",\"errMsg\":\"原密码错误\"}");
        OkHttpUtils.post().url("http://v.paycenter.example/mes/user/resetpassword").addParams("customerNo", "8600001")
                .build().execute(callback);
        awaitCallback(done);
        assertEquals(792, ((WSError) result[0]).getErrCode());

        done[0] = false;
        reply(502, "bad gateway");
        OkHttpUtils.get().url("http://v.paycenter.example/mes/user/resetpassword").addParams("customerNo", "8600001")
                .build().execute(callback);
        awaitCallback(done);
        assertTrue(result[0] instanceof java.io.IOException);
        assertEquals("/mes/user/resetpassword", path);
    }
}
