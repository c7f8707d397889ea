package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement server (stubs/): the HTTP side. Requests are form posts, GET queries or multipart uploads; the login key
 * comes as header loginKey or as parameter loginKey/lk. Paths under /mes/ and /customerapp/ are one route (the two
 * editions use either prefix for the same call); doubled slashes and spaces in the app's URLs are ignored. A login key
 * that the store does not know (logged out, or replaced by a newer login) gets {errCode 23}, which the app answers by
 * signing in again. Routes live in Accounts, Trades, Cash, Readers and Services.
 */
final class Http implements HttpHandler {

    interface Route {
        /** Returns a String (sent as is), byte[] (sent as is) or an object (sent as JSON). */
        Object answer(Call c) throws Exception;
    }

    /** Thrown for a login key the store does not know. */
    static final class Expired extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /** One HTTP request. */
    static final class Call {
        final Store store;
        final String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        String loginKey;

        Call(Store store, String path) {
            this.store = store;
            this.path = path;
        }

        /** A parameter, "" when absent. */
        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        /** The first parameter of these names that is given. */
        String p(String... names) {
            for (String n : names) {
                if (p(n).length() > 0) {
                    return p(n);
                }
            }
            return "";
        }

        long cents(String name) {
            return Util.cents(p(name));
        }

        /** The signed-in operator, null when the call carries no login key. */
        Store.Operator session() throws Expired {
            String key = loginKey != null && loginKey.length() > 0 ? loginKey : p("loginKey", "lk");
            if (key.length() == 0 || key.equals("null")) {
                return null;
            }
            Store.Operator o = store.session(key);
            if (o == null) {
                throw new Expired();
            }
            return o;
        }

        /** The merchant of the session, else the one the parameters name. */
        Store.Merchant merchant() throws Expired {
            Store.Operator o = session();
            if (o != null && o.customerNo != null && store.merchant(o.customerNo) != null) {
                return store.merchant(o.customerNo);
            }
            return store.merchant(p("customerNo", "merchantCode", "customerCode", "c", "u", "user_no"));
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Store store;
    private final Map<String, Route> routes = new HashMap<String, Route>();

    Http(Store store, Host host) {
        this.store = store;
        Accounts.routes(this);
        Trades.routes(this);
        Readers.routes(this, host);
        Services.routes(this);
    }

    /**
     * Registers a route: "~/x" answers /mes/x and /customerapp/x, a path ending in "/" the paths one step below it, any
     * other path only itself.
     */
    void on(String path, Route route) {
        routes.put(path, route);
    }

    static String json(Object o) {
        return GSON.toJson(o);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int status = 200;
        String type = "application/json;charset=UTF-8";
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").replace(" ", "")
                    .replaceAll("/+", "/");
            String key = path.replaceFirst("^/(mes|customerapp)/", "~/");
            Route route = routes.get(key);
            if (route == null) {
                route = routes.get(path);
            }
            if (route == null) {
                route = routes.get(path.substring(0, path.lastIndexOf('/') + 1));
            }
            Call c = new Call(store, path);
            c.loginKey = ex.getRequestHeaders().getFirst("loginKey");
            form(ex.getRequestURI().getRawQuery(), c.params);
            byte[] body = read(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/")) {
                multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), c);
            } else if (body.length > 0) {
                form(new String(body, "UTF-8"), c.params);
            }
            Object answer;
            if (route == null) {
                status = 404;
                answer = "no such path: " + path;
            } else {
                synchronized (store) {
                    try {
                        answer = route.answer(c);
                    } catch (Expired e) {
                        answer = Util.map("errCode", "23", "errMsg", "登录已失效，请重新登录", "code", "23", "msg",
                                "登录已失效，请重新登录");
                    } catch (NullPointerException e) {
                        // a call that names no merchant of the store (e.g. a visitor before its merchant data)
                        System.err.println("server: " + path + " without a merchant: " + e.getStackTrace()[0]);
                        answer = Util.map("errCode", "03", "errMsg", "商户信息不存在", "success", "false", "reason",
                                "商户信息不存在");
                    }
                }
            }
            if (answer instanceof byte[]) {
                reply = (byte[]) answer;
                type = "application/octet-stream";
            } else if (answer instanceof String) {
                reply = ((String) answer).getBytes("UTF-8");
                type = "text/plain;charset=UTF-8";
            } else {
                reply = json(answer).getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = String.valueOf(e).getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void form(String text, Map<String, String> params) throws IOException {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1),
                        "UTF-8"));
            }
        }
    }

    /** multipart/form-data: text parts become parameters, file parts files. */
    private static void multipart(byte[] body, String boundary, Call c) throws IOException {
        byte[] sep = ("--" + boundary.replace("\"", "")).getBytes("UTF-8");
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2;
            int next = indexOf(body, sep, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), start);
            String head = new String(body, start, headEnd - start, "UTF-8");
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name");
            if (head.contains("filename=")) {
                c.files.put(name, value);
            } else if (name != null) {
                c.params.put(name, new String(value, "UTF-8"));
            }
            at = next;
        }
    }

    private static String attribute(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int s = i + name.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer: for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
