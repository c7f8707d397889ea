package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;

/**
 * Replacement server (stubs/) for the payment back end the app talks to, which cannot be had here: one program with
 * one store (Store, seeded from stubs/server-seed.json), the socket side on the ports of 28003 and 28005
 * (SocketSide, Host) and the HTTP side (Http and its route classes) on one plain HTTP port. The app reaches it
 * through the server-address setting: -Dbramelin.server=127.0.0.1:HTTP:P28003:P28005 (see address()).
 * <p>
 * Start: {@code mvn -B -ntp -q compile exec:java -Dexec.mainClass=stubs.server.Server
 * [-Dserver.seed=stubs/server-seed.json] [-Dserver.ports=8080:28003:28005]}. Tests: {@code Server s = Server.start(seedFile)} on free
 * ports, {@code System.setProperty("bramelin.server", s.address())}, {@code s.store()} / {@code s.lastSms()},
 * {@code s.stop()}.
 */
public final class Server {

    public static final String SEED = "stubs/server-seed.json";

    private final Store store;
    private final HttpServer http;
    private final ServerSocket socket28003;
    private final ServerSocket socket28005;

    private Server(Store store, int httpPort, int port28003, int port28005) throws IOException {
        this.store = store;
        Host host = new Host(store);
        socket28003 = new ServerSocket(port28003);
        socket28005 = new ServerSocket(port28005);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", new Http(store, host));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        thread(new SocketSide(socket28003, false, store, host));
        thread(new SocketSide(socket28005, true, store, host));
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "server-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Starts on free ports from the seed file. */
    public static Server start(String seedFile) throws IOException {
        return start(seedFile, 0, 0, 0);
    }

    public static Server start(String seedFile, int httpPort, int port28003, int port28005) throws IOException {
        return new Server(Store.load(seedFile), httpPort, port28003, port28005);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int port28003() {
        return socket28003.getLocalPort();
    }

    public int port28005() {
        return socket28005.getLocalPort();
    }

    /** Value of the server-address setting (bramelin.server) that points the app here. */
    public String address() {
        return "127.0.0.1:" + httpPort() + ":" + port28003() + ":" + port28005();
    }

    public Store store() {
        return store;
    }

    /** Last SMS code the server sent (a run types it in where the app asks for it). */
    public String lastSms() {
        synchronized (store) {
            return store.lastSms;
        }
    }

    public void stop() {
        http.stop(0);
        try {
            socket28003.close();
            socket28005.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Runs until stopped. Seed file: system property server.seed (default stubs/server-seed.json); ports: server.ports
     * = HTTP:P28003:P28005 (default 8080:28003:28005).
     */
    public static void main(String[] args) throws Exception {
        String seed = System.getProperty("server.seed", SEED);
        String[] ports = System.getProperty("server.ports", "8080:28003:28005").split(":");
        Server server = start(seed, Integer.parseInt(ports[0]), Integer.parseInt(ports[1]), Integer.parseInt(ports[2]));
        System.out.println("server listening; start the app with -Dbramelin.server=" + server.address());
        Thread.currentThread().join();
    }
}
