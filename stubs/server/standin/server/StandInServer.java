/*
 * Stand-in for the app's REST server (test code), not the real server. One public port carries
 * both the REST API under /api/ and the websocket /ws/messages: a small front reads each request
 * head and pipes the connection to an internal JDK HttpServer or to an internal Java-WebSocket
 * server. Usage: StandInServer <email> <password> [port]; tests: new StandInServer(port),
 * addUser(email, password), start(), stop().
 */
package standin.server;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StandInServer {
    /** The REST context: the app's CONTEXT_REST_URL ("/api/"). */
    static final String REST = "/api/";

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private int port;
    private final Store store = new Store();
    private final Api api = new Api(store, this);
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private Sockets sockets;
    private ServerSocket front;

    /** Port 0 picks a free one (see port()). */
    public StandInServer(int port) {
        this.port = port;
    }

    /** Adds an account (AUTO security, 10 GiB quota); change its public fields to set up a test. */
    public Account addUser(String email, String password) {
        synchronized (store) {
            return store.addAccount(email, password);
        }
    }

    public Account account(String email) {
        synchronized (store) {
            return store.account(email);
        }
    }

    /** Creates a folder (ACCOUNT_MODIFICATION to open sockets, as any change); returns its id. */
    public int addFolder(Account a, int parentId, String name) {
        synchronized (store) {
            int id = store.mkdir(a, store.nodes.get(parentId), name).id;
            api.changed(store.nodes.get(parentId));
            return id;
        }
    }

    /** Stores a file (a second one of the same name becomes a version; ACCOUNT_MODIFICATION too); returns its id. */
    public int addFile(Account a, int parentId, String name, byte[] data) {
        synchronized (store) {
            int id = store.putFile(a, store.nodes.get(parentId), name, data).id;
            api.changed(store.nodes.get(parentId));
            return id;
        }
    }

    /** Id of the live item of that name in a folder (no versions), or -1. */
    public int child(int folderId, String name) {
        synchronized (store) {
            Store.Node n = store.child(store.nodes.get(folderId), name);
            return n == null ? -1 : n.id;
        }
    }

    /** The bytes of a stored file. */
    public byte[] data(int fileId) {
        synchronized (store) {
            return store.nodes.get(fileId).data;
        }
    }

    /** The key of a share: for POST /share/import/{key}, /shareaccess/link/{id}?key= and link/{key}. */
    public String shareKey(int shareId) {
        synchronized (store) {
            return store.shares.get(shareId).key;
        }
    }

    public int port() {
        return port;
    }

    public void start() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        http.createContext("/", api);
        http.setExecutor(pool);
        http.start();
        sockets = new Sockets();
        sockets.start();
        sockets.started.await();
        front = new ServerSocket(port);
        port = front.getLocalPort();
        Thread t = new Thread(this::accept, "stand-in server :" + port);
        t.start();
    }

    public void stop() throws IOException, InterruptedException {
        front.close();
        for (Socket s : open) s.close();
        sockets.stop(1000);
        http.stop(0);
        pool.shutdownNow();
    }

    /** Sends one websocket event frame to the account's open sockets that asked for it. */
    void send(Account a, String subject, Object payload) {
        String text = "VERSION:1\nTYPE:EVENT\nSUBJECT:" + subject + "\n\n" + Api.GSON.toJson(payload);
        for (WebSocket c : sockets.getConnections()) {
            Object[] att = c.getAttachment();
            if (att != null && att[0] == a && ((Set<?>) att[1]).contains(subject) && c.isOpen()) c.send(text);
        }
    }

    private final class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            Account a;
            synchronized (store) {
                a = api.basic(handshake.getFieldValue("Authorization"));
            }
            if (a == null || !path.contains("ws/messages")) {
                conn.close(1008, "unauthorized");
                return;
            }
            int q = path.indexOf("events=");
            Set<String> events = new HashSet<>(Arrays.asList(q < 0 ? new String[] {"SHARE_IMPORT_PROGRESS", "ACCOUNT_MODIFICATION"}
                    : URLDecoder.decode(path.substring(q + 7).split("&")[0], StandardCharsets.UTF_8).split(",")));
            conn.setAttachment(new Object[] {a, events});
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    // ---- the front on the public port ----

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                pool.execute(() -> route(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void route(Socket client) {
        open.add(client);
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String head = readHead(in);
            if (head == null) return;
            boolean ws = head.toLowerCase().contains("\nupgrade: websocket");
            try (Socket back = new Socket(InetAddress.getLoopbackAddress(), ws ? sockets.getPort() : http.getAddress().getPort())) {
                open.add(back);
                OutputStream toBack = back.getOutputStream();
                toBack.write((ws ? head : oneRequest(head)).getBytes(StandardCharsets.ISO_8859_1));
                pool.execute(() -> {
                    try {
                        in.transferTo(toBack);
                        back.shutdownOutput();
                    } catch (IOException e) {
                        // the other direction ends the connection
                    }
                });
                back.getInputStream().transferTo(client.getOutputStream());
            } finally {
                open.removeIf(Socket::isClosed);
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, state = 0;
        while (state < 4 && (c = in.read()) >= 0 && head.size() < 65536) {
            head.write(c);
            state = (c == '\r' && state % 2 == 0) || (c == '\n' && state % 2 == 1) ? state + 1 : (c == '\r' ? 1 : 0);
        }
        return state == 4 ? head.toString(StandardCharsets.ISO_8859_1) : null;
    }

    /**
     * The app inserts some values raw into URLs ("{anydevice}", contact search terms with spaces), which the
     * JDK HttpServer refuses: percent-encode the target. "Connection: close" makes the next request come on
     * a new connection, so that it passes here too.
     */
    private static String oneRequest(String head) {
        int eol = head.indexOf("\r\n"), a = head.indexOf(' '), b = head.lastIndexOf(' ', eol);
        StringBuilder out = new StringBuilder(head.substring(0, a + 1));
        String target = head.substring(a + 1, b);
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            boolean escape = c == '%' && i + 2 < target.length() && target.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}");
            if (escape || c > ' ' && c < 127 && "\"<>\\^`{|}[]% ".indexOf(c) < 0) {
                out.append(c);
            } else {
                out.append(String.format("%%%02X", (int) c));
            }
        }
        out.append(head, b, eol + 2);
        for (String line : head.substring(eol + 2, Math.max(eol + 2, head.length() - 4)).split("\r\n")) {
            if (!line.toLowerCase().startsWith("connection:") && !line.isEmpty()) out.append(line).append("\r\n");
        }
        return out.append("Connection: close\r\n\r\n").toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <email> <password> [port]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(args.length > 2 ? Integer.parseInt(args[2]) : 8787);
        server.addUser(args[0], args[1]);
        server.start();
        System.out.println("Stand-in server for " + args[0] + ": REST http://localhost:" + server.port() + REST
                + ", websocket ws://localhost:" + server.port() + "/ws/messages");
    }
}
