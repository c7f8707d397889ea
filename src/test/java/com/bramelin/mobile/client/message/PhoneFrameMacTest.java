package com.bramelin.mobile.client.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bramelin.mobile.client.bean.request.RequestCheckLoginPwdBean;
import com.bramelin.mobile.client.bean.response.ResponseCheckLoginPwdBean;
import com.bramelin.mobile.client.business.BusinessCheckLoginPwdImpl;
import com.bramelin.mobile.client.core1.SocketCore;
import com.bramelin.mobile.http.facade.ServerAddress;
import com.bramelin.mobile.iso8583.utils.ISO8583Utile;
import com.bramelin.mobile.iso8583.utils.MacCheckException;
import com.lansavex.bramelin.mobile.client.message.PhoneMacMode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.BitSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A login-mode socket business (0012, check login password) goes over a real socket, pointed at a local server by the
 * bramelin.server setting: the server finds the request's MAC right under the login MAC key, and the client takes a
 * reply whose MAC is right and refuses one whose MAC was tampered with.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneFrameMacTest {

    private static final String MAC_KEY = "0123456789ABCDEF";

    private ServerSocket server;
    private volatile byte[] request;
    private volatile boolean requestMacRight;

    @Before
    public void setUp() throws Exception {
        server = new ServerSocket(0);
        System.setProperty(ServerAddress.PROPERTY, "127.0.0.1:1:" + server.getLocalPort() + ":1");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(ServerAddress.PROPERTY);
        server.close();
    }

    /** Answers one request with body + MAC; tamper flips one MAC byte. */
    private void answerOnce(String body, final boolean tamper) {
        answerOnce(body, tamper, false);
    }

    /** As answerOnce; split sends the length header's first byte alone, a moment before the rest. */
    private void answerOnce(String body, final boolean tamper, final boolean split) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    request = readRequest(socket.getInputStream());
                    byte[] macSource = Arrays.copyOfRange(request, 1, request.length - 16);
                    requestMacRight = Arrays.equals(Md5.getMd5Bytes(ISO8583Utile.getXorString(macSource) + MAC_KEY),
                            Arrays.copyOfRange(request, request.length - 16, request.length));
                    byte[] mac = Md5.getMd5Bytes(ISO8583Utile.getXorString(body.getBytes()) + MAC_KEY);
                    if (tamper) {
                        mac[3] ^= 0x40;
                    }
                    OutputStream out = socket.getOutputStream();
                    byte[] length = ByteUtil.int2bcd(body.getBytes().length + 16, 2);
                    if (split) {
                        out.write(length, 0, 1);
                        out.flush();
                        Thread.sleep(200);
                        out.write(length, 1, 1);
                    } else {
                        out.write(length);
                    }
                    out.write(body.getBytes());
                    out.write(mac);
                    out.flush();
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /** Reads one request frame: bitmap, 4-byte type, then the fields its bitmap names, then the 16-byte MAC. */
    private static byte[] readRequest(InputStream stream) throws Exception {
        DataInputStream in = new DataInputStream(stream);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte bitmap = in.readByte();
        frame.write(bitmap);
        BitSet fields = ByteUtil.getBitMap(bitmap);
        byte[] type = new byte[4];
        in.readFully(type);
        frame.write(type);
        for (int field = 2; field <= 7; field++) {
            if (fields.get(field)) {
                byte[] len = new byte[field == 4 ? 2 : 1];
                in.readFully(len);
                byte[] data = new byte[Integer.parseInt(ISO8583Utile.bcd2String(len, false))];
                in.readFully(data);
                frame.write(len);
                frame.write(data);
            }
        }
        byte[] mac = new byte[16];
        in.readFully(mac);
        frame.write(mac);
        return frame.toByteArray();
    }

    private static RequestCheckLoginPwdBean checkPwd() {
        RequestCheckLoginPwdBean req = new RequestCheckLoginPwdBean();
        req.setData("secret");
        req.operatorCode = "OP01";
        req.loginKey = "LK01";
        req.macKey = MAC_KEY;
        req.field5 = "dev-01";
        return req;
    }

    @Test
    public void replyWithRightMacIsTaken() throws Exception {
        answerOnce("00|ok", false);

        ResponseCheckLoginPwdBean res = new BusinessCheckLoginPwdImpl().send(checkPwd());

        assertEquals("00", res.responseCode);
        assertEquals(true, requestMacRight);
        // bitmap 0xF9, type 0012, then F2 operator code, F3 login key, F4 password, F5 device id
        assertArrayEquals("0012\004OP01\004LK01\000\006secret\006dev-01".getBytes(),
                Arrays.copyOfRange(request, 1, request.length - 16));
    }

    @Test
    public void replyWithTamperedMacIsRefused() throws Exception {
        answerOnce("00|ok", true);
        try {
            new BusinessCheckLoginPwdImpl().send(checkPwd());
            fail("a reply whose MAC does not match must be refused");
        } catch (ParseException e) {
            // the business wraps the parser's refusal
        }

        answerOnce("00|ok", true);
        byte[] reply = SocketCore.send(MobileMsgPackager.makePhoneMsg(PhoneBitmap.CHECK_LOGIN_PWD, "OP01", "LK01",
                "secret".getBytes(), "dev-01", null, null, PhoneMacMode.MSG_MAC_TYPE_LOGIN, MAC_KEY, null, null));
        try {
            MobileMsgParser.parse(PhoneMacMode.MSG_MAC_TYPE_LOGIN, PhoneBitmap.CHECK_LOGIN_PWD, MAC_KEY, reply);
            fail("a reply whose MAC does not match must be refused");
        } catch (MacCheckException e) {
            assertEquals(MacCheckException.MSG_PHONE_MAC_ERROR, e.errorType);
        }
    }

    @Test
    public void replyWhoseLengthArrivesInTwoPartsIsReadWhole() throws Exception {
        answerOnce("00|ok", false, true);

        ResponseCheckLoginPwdBean res = new BusinessCheckLoginPwdImpl().send(checkPwd());

        assertEquals("00", res.responseCode);
    }
}
