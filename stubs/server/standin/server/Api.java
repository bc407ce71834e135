/*
 * Stand-in for the app's REST server (test code), not the real server: the REST routes under
 * /api/ (see stubs/shared SERVER-API.md), Basic auth, JSON in and out, error codes in X-Error-code.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.server.Store.Node;
import standin.server.Store.Share;

final class Api implements HttpHandler {

    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(iso(d))).create();
    private static final String CAMERA = "application/vnd.sharebox.item.camera.upload";
    private static final String[] KINDS = {"thumb", "medium", "large", "preview"};
    private static final int[] BOXES = {120, 240, 480, 1280};
    private static final int MONTH_PREVIEW = 12;
    /** Access levels: public, login (authentication/validate), no passphrase needed, full. */
    private static final int PUBLIC = 0, LOGIN = 1, SESSION = 2, FULL = 3;

    /** A refusal: HTTP status, X-Error-code (may be null) and JSON body. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;
        final Object body;

        Fail(int status, String code, Object... body) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
            this.body = map(body);
        }
    }

    record Resp(int status, String type, byte[] body, Map<String, String> headers) {
        Resp(int status, String type, byte[] body) {
            this(status, type, body, new LinkedHashMap<>());
        }
    }

    final class Req {
        final HttpExchange ex;
        final List<String> params = new ArrayList<>();
        final Map<String, String> q = new HashMap<>();
        Account acc;
        private byte[] body;

        Req(HttpExchange ex) {
            this.ex = ex;
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String device() {
            String d = header("X-DeviceId");
            return d == null ? "" : d.split(";")[0];
        }

        String base() {
            return "http://" + header("Host") + StandInServer.REST;
        }

        byte[] body() throws IOException {
            if (body == null) body = ex.getRequestBody().readAllBytes();
            return body;
        }

        JsonElement json() throws IOException {
            try {
                return new JsonParser().parse(new String(body(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Fail(400, null);
            }
        }

        String str(String key) throws IOException {
            JsonElement e = json().isJsonObject() ? json().getAsJsonObject().get(key) : null;
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        int id(int i) {
            try {
                return Integer.parseInt(params.get(i));
            } catch (NumberFormatException e) {
                throw new Fail(404, null);
            }
        }

        /** The item of path parameter i, if this account can see it. */
        Node node(int i) {
            Node n = store.nodes.get(id(i));
            if (n == null || !store.canSee(acc, n.version ? store.parent(n) : n)) throw new Fail(404, null);
            return n;
        }

        Node folder(int i, boolean write) {
            Node n = node(i);
            if (!n.dir) throw new Fail(400, null);
            if (write && !store.canWrite(acc, n)) throw new Fail(403, null);
            return n;
        }

        Set<String> filters() {
            String f = q.get("f");
            return f == null ? Set.of() : new HashSet<>(Arrays.asList(f.split(",")));
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private record Route(String method, String[] segs, int access, Handler h) {
    }

    private final Store store;
    private final StandInServer server;
    private final List<Route> routes = new ArrayList<>();

    Api(Store store, StandInServer server) {
        this.store = store;
        this.server = server;
        on("POST", "account", PUBLIC, this::createAccount);
        on("GET", "account/{}/resend", PUBLIC, this::resend);
        on("GET", "link/{}", PUBLIC, this::linkPage);
        on("GET", "link/{}/{}", PUBLIC, this::linkFile);
        on("GET", "authentication/validate", LOGIN, r -> map());
        on("GET", "config", SESSION, this::config);
        on("POST", "account/security", SESSION, this::createSecurity);
        on("PUT", "account/security", SESSION, this::sendPassphrase);
        on("PUT", "account/device", SESSION, r -> {
            r.acc.pushIds.put(r.device(), r.str("pushIdentifier"));
            return map();
        });
        on("PUT", "account/device/ban", SESSION, r -> {
            r.acc.bannedDevices.add(r.device());
            return map();
        });
        on("PUT", "account/usage/{}", FULL, r -> {
            r.acc.usages.add(r.params.get(0));
            return map();
        });
        on("GET", "authentication/chromecast/token", FULL, this::castToken);
        on("POST", "item", FULL, this::itemsInfo);
        on("POST", "item/move", FULL, this::move);
        on("POST", "item/delete", FULL, this::deleteItems);
        on("DELETE", "item/bin", FULL, this::emptyBin);
        on("GET", "item/special", FULL, r -> item(r, cameraFolder(r.acc)));
        on("POST", "item/special/camera", FULL, this::cameraUpload);
        on("GET", "item/album", FULL, r -> albums(r, r.filters(), String.valueOf(r.header("Accept")).contains("gallery+json")));
        on("GET", "item/album/search", FULL, this::searchAlbums);
        on("GET", "item/album/{}", FULL, this::album);
        on("GET", "item/gallerybydate", FULL, this::timeline);
        on("GET", "item/gallerybydate/{}", FULL, this::month);
        on("GET", "item/geo", FULL, this::geo);
        on("GET", "item/search", FULL, this::search);
        on("GET", "item/{}", FULL, this::getItem);
        on("PUT", "item/{}", FULL, this::rename);
        on("GET", "item/{}/item", FULL, this::children);
        on("GET", "item/{}/path", FULL, r -> items(r, chain(r.acc, r.node(0))));
        on("GET", "item/{}/parents", FULL, r -> {
            List<Node> chain = chain(r.acc, r.node(0));
            return items(r, chain.subList(1, chain.size()));
        });
        on("GET", "item/{}/folder", FULL, this::folders);
        on("POST", "item/{}/folder", FULL, this::mkdir);
        on("POST", "item/{}/file", FULL, r -> item(r, put(r, r.folder(0, true), fileName(r), r.body())));
        on("POST", "images", FULL, this::images);
        on("GET", "images/{}/{}", FULL, r -> rendition(r, "images/" + r.params.get(0) + "/" + r.params.get(1)));
        on("GET", "stream/{}/{}", FULL, r -> bytes(r, r.node(0).data, r.node(0).mime));
        on("GET", "document/{}/{}", FULL, r -> bytes(r, r.node(0).data, r.node(0).mime));
        on("GET", "fingerprint/camera", FULL, this::fingerprints);
        on("POST", "fingerprint/camera", FULL, this::addFingerprints);
        on("DELETE", "fingerprint/camera", FULL, r -> {
            if ("true".equals(r.q.get("anydevice"))) {
                r.acc.fingerprints.clear();
            } else {
                r.acc.fingerprints.remove(r.device());
            }
            return map();
        });
        on("GET", "share", FULL, this::shares);
        on("GET", "share/search", FULL, this::searchShares);
        on("POST", "share/mail", FULL, r -> shareByMail(r, false));
        on("POST", "share/album", FULL, r -> shareByMail(r, true));
        on("POST", "share/link", FULL, this::shareByLink);
        on("POST", "share/import/{}", FULL, this::importShare);
        on("PUT", "share/{}", FULL, this::updateShare);
        on("DELETE", "share/{}", FULL, r -> {
            Share s = ownShare(r);
            store.shares.remove(s.id);
            for (Account a : store.accounts.values()) a.linked.values().remove(s);
            return map();
        });
        on("DELETE", "share/{}/recipient/{}", FULL, r -> {
            if (!ownShare(r).recipients.removeIf(x -> x.get("id").equals(r.id(1)))) throw new Fail(404, null);
            return map();
        });
        on("POST", "shareaccess/link/{}", FULL, this::linkSharedFolder);
        on("GET", "contact", FULL, r -> r.acc.contacts);
        on("GET", "contact/search", FULL, this::searchContacts);
        on("POST", "contact", FULL, this::modifyContacts);
        on("GET", "data/notes", FULL, r -> r.acc.notes.values());
        on("POST", "data/notes", FULL, r -> saveNote(r, String.valueOf(store.nextId())));
        on("PUT", "data/notes/{}", FULL, r -> {
            if (!r.acc.notes.containsKey(r.params.get(0))) throw new Fail(404, null);
            return saveNote(r, r.params.get(0));
        });
        on("DELETE", "data/notes/{}", FULL, r -> {
            if (r.acc.notes.remove(r.params.get(0)) == null) throw new Fail(404, null);
            return new Resp(204, null, null);
        });
    }

    private void on(String method, String path, int access, Handler h) {
        routes.add(new Route(method, path.split("/"), access, h));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (!path.startsWith(StandInServer.REST)) throw new Fail(404, null);
            String[] segs = path.substring(StandInServer.REST.length()).split("/");
            Req r = new Req(ex);
            Route route = match(ex.getRequestMethod(), segs, r.params);
            Object out;
            synchronized (store) {
                if (route.access() != PUBLIC) r.acc = auth(r, route.access());
                out = route.h().handle(r);
            }
            resp = out instanceof Resp ? (Resp) out : json(200, out);
        } catch (Fail f) {
            resp = json(f.status, f.body);
            if (f.code != null) resp.headers().put("X-Error-code", f.code);
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, map("error", String.valueOf(e)));
        }
        System.out.println("[stand-in server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                + resp.status() + (resp.headers().containsKey("X-Error-code") ? " " + resp.headers().get("X-Error-code") : ""));
        resp.headers().forEach(ex.getResponseHeaders()::set);
        ex.getResponseHeaders().set("Connection", "close");
        if (resp.type() != null) ex.getResponseHeaders().set("Content-Type", resp.type());
        boolean empty = resp.body() == null || resp.body().length == 0;
        ex.sendResponseHeaders(resp.status(), empty ? -1 : resp.body().length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body());
            }
        }
        ex.close();
    }

    private Route match(String method, String[] segs, List<String> params) {
        boolean pathFound = false;
        for (Route route : routes) {
            if (route.segs().length != segs.length) continue;
            List<String> values = new ArrayList<>();
            int i = 0;
            for (; i < segs.length; i++) {
                if (route.segs()[i].equals("{}")) {
                    values.add(segs[i]);
                } else if (!route.segs()[i].equals(segs[i])) {
                    break;
                }
            }
            if (i == segs.length) {
                pathFound = true;
                if (route.method().equals(method)) {
                    params.addAll(values);
                    return route;
                }
            }
        }
        throw new Fail(pathFound ? 405 : 404, null);
    }

    /** Basic credentials (or the cast cookie) and the refusals of SERVER-API.md §1.4. */
    private Account auth(Req r, int level) {
        Account a = basic(r.header("Authorization"));
        for (Account x : store.accounts.values()) {
            if (a == null && x.castToken != null && x.castToken.equals(r.q.get("accessToken"))) a = x;
        }
        if (a == null) throw new Fail(401, null);
        if (a.blocked) throw new Fail(401, "00204");
        if (level == LOGIN) {
            if (a.mustValidate) throw new Fail(403, "00236", "resendPath", a.resendPath());
            if (a.deviceToValidate) throw new Fail(403, "00220");
            if (a.tooManyDevices) throw new Fail(403, "00706");
            a.bannedDevices.remove(r.device());
        } else if (a.bannedDevices.contains(r.device())) {
            throw new Fail(401, "00217");
        }
        String p = r.header("X-Passphrase");
        if ("MANUAL".equals(a.securityType) && a.passphrase != null && level != SESSION
                && (p != null ? !p.equals(a.passphrase) : level == FULL)) {
            throw new Fail(p != null ? 401 : 403, null);
        }
        return a;
    }

    Account basic(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = up.indexOf(':');
        Account a = colon < 0 ? null : store.account(up.substring(0, colon));
        return a != null && a.password.equals(up.substring(colon + 1)) ? a : null;
    }

    // ---- account ----

    private Object createAccount(Req r) throws IOException {
        String email = r.str("email"), password = r.str("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) throw new Fail(400, null);
        if (store.account(email) != null) throw new Fail(409, "00201");
        Account a = store.addAccount(email, password);
        a.firstName = r.str("firstName") != null ? r.str("firstName") : "";
        a.lastName = r.str("lastName") != null ? r.str("lastName") : "";
        return map("userId", a.userId);
    }

    private Object resend(Req r) {
        for (Account a : store.accounts.values()) {
            if (a.userId == r.id(0) && a.mustValidate) {
                a.resendCount++;
                return map();
            }
        }
        throw new Fail(404, null);
    }

    private Object config(Req r) {
        Account a = r.acc;
        long[] space = store.space(a);
        return map("userName", (a.firstName + " " + a.lastName).trim().isEmpty() ? a.email : (a.firstName + " " + a.lastName).trim(),
                "userFirstName", a.firstName, "userLastName", a.lastName, "userId", a.userId, "userMail", a.email,
                "rootItemId", a.rootId, "rootItem", item(r, store.nodes.get(a.rootId)), "paidAccount", a.paidAccount,
                "maxSpace", a.maxSpace, "usedSpace", space[0] + space[1], "binSpace", space[1],
                "product", a.paidAccount ? map("sizeInGb", Math.max(1, a.maxSpace >> 30)) : null,
                "fileSizeLimits", map("defaultMaxFileSize", a.maxFileSize, "byType", List.of()),
                "useBin", a.useBin, "binAlreadyUsed", a.binAlreadyUsed, "paymentRequired", a.paymentRequired,
                "securityType", a.securityType, "isPassphraseSet", a.passphrase != null);
    }

    private Object createSecurity(Req r) throws IOException {
        String type = r.str("accountSecurityType"), pass = r.str("passPhrase");
        if (!Set.of("NONE", "AUTO", "MANUAL").contains(String.valueOf(type))) throw new Fail(400, null);
        r.acc.securityType = type;
        r.acc.passphrase = pass == null || pass.isEmpty() ? null : pass;
        return map();
    }

    private Object sendPassphrase(Req r) throws IOException {
        String pass = r.str("passPhrase");
        if (pass == null || r.acc.passphrase != null && !r.acc.passphrase.equals(pass)) throw new Fail(403, null);
        r.acc.passphrase = pass;
        return map();
    }

    private Object castToken(Req r) {
        if (r.acc.castToken == null) r.acc.castToken = UUID.randomUUID().toString();
        return map("accessUrl", r.base() + "?accessToken=" + r.acc.castToken);
    }

    // ---- items ----

    Map<String, Object> item(Req r, Node n) {
        Account a = r.acc, owner = store.owner(n.version ? store.parent(n) : n);
        Node top = a == null ? null : store.linkedTop(a, n);
        Share via = top == null || owner == a ? null : a.linked.get(top.id);
        Map<String, Object> m = map("id", n.id, "parentId", via != null && top == n ? Integer.valueOf(a.rootId) : n.parentId,
                "name", n.name, "isDir", n.dir, "mimeType", n.dir ? (n.camera ? CAMERA : null) : n.mime,
                "modificationDate", n.modified);
        Node cover = n;
        if (n.dir) {
            List<Node> children = store.children(n);
            long size = 0;
            for (Node x : store.subtree(n)) size += x.data != null && !x.version && store.alive(x) ? x.data.length : 0;
            m.put("size", size);
            m.put("filesCount", (int) children.stream().filter(c -> !c.dir).count());
            m.put("foldersCount", (int) children.stream().filter(c -> c.dir).count());
            cover = children.stream().filter(c -> c.is("image")).max(Comparator.comparing(Node::date)).orElse(null);
        } else {
            m.put("size", n.data.length);
            m.put("sha1", n.sha1);
        }
        if (cover != null && cover.is("image")) {
            if (!n.dir) {
                m.put("thumbnail", renditionPath(n, 0));
                m.put("mediumThumbnail", renditionPath(n, 1));
                m.put("preview", renditionPath(n, 3));
            }
            m.put("mediumLargeThumbnail", renditionPath(cover, 2));
            m.put("predominantColor", cover.info.color);
        }
        String sha8 = n.dir ? "" : n.sha1.substring(0, 8);
        if (n.is("video")) {
            m.put("stream", "stream/" + n.id + "/" + sha8 + n.name.substring(Math.max(0, n.name.lastIndexOf('.'))));
        }
        if ("application/pdf".equals(n.mime)) m.put("document", "document/" + n.id + "/" + sha8 + ".pdf");
        for (Share s : store.shares.values()) {
            if (s.owner == owner && s.isEnabled && s.type.startsWith("DIRECT_LINK") && s.itemIds.contains(n.id)) {
                m.put("shareLink", r.base() + "link/" + s.key);
            }
        }
        boolean linkedByOthers = false, belowLinked = false;
        for (Account x : store.accounts.values()) {
            for (Integer id : x.linked.keySet()) {
                Node l = store.nodes.get(id);
                linkedByOthers |= id == n.id;
                belowLinked |= l != null && l != n && store.within(n, l);
            }
        }
        m.put("isGalleryable", n.is("image") || n.is("video"));
        m.put("isVersioned", !n.dir && !n.version && !store.versions(n).isEmpty());
        m.put("isSharedFolder", n.dir && linkedByOthers);
        m.put("isSharedFolderChild", belowLinked);
        m.put("isWritableShare", via != null && via.isWritable);
        Account c = n.creator;
        if (c != null) {
            String initials = (c.firstName.isEmpty() ? c.email.substring(0, 1) : c.firstName.substring(0, 1))
                    + (c.lastName.isEmpty() ? "" : c.lastName.substring(0, 1));
            m.putAll(map("creatorEmail", c.email, "creatorFirstname", c.firstName, "creatorLastname", c.lastName,
                    "creatorInitials", initials.toUpperCase(), "creatorIsMe", c == a));
        }
        if (n.info != null && n.info.lat != null) {
            m.put("properties", map("coordinates", n.info.lat + "," + n.info.lng));
        }
        return m;
    }

    private List<Object> items(Req r, List<Node> nodes) {
        List<Object> list = new ArrayList<>();
        for (Node n : nodes) list.add(item(r, n));
        return list;
    }

    /** The account's root first, down to n. */
    private List<Node> chain(Account a, Node n) {
        LinkedList<Node> chain = new LinkedList<>();
        for (Node x = n; x != null; x = store.parent(x)) {
            chain.addFirst(x);
            if (x.id == a.rootId) break;
            if (a.linked.containsKey(x.id) && store.owner(x) != a) {
                chain.addFirst(store.nodes.get(a.rootId));
                break;
            }
        }
        return chain;
    }

    private List<Node> childrenWithLinks(Req r, Node folder) {
        List<Node> list = store.children(folder);
        if (folder.id == r.acc.rootId) {
            for (Integer id : r.acc.linked.keySet()) {
                Node n = store.nodes.get(id);
                if (store.canSee(r.acc, n)) list.add(n);
            }
        }
        return list;
    }

    private Object children(Req r) {
        Node n = r.node(0);
        return items(r, n.dir ? childrenWithLinks(r, n) : store.versions(n));
    }

    private Object folders(Req r) {
        List<Node> list = childrenWithLinks(r, r.folder(0, false));
        list.removeIf(n -> !n.dir);
        return items(r, list);
    }

    private Object itemsInfo(Req r) throws IOException {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : r.json().getAsJsonArray()) {
            Node n = store.nodes.get(e.getAsInt());
            if (n != null && store.canSee(r.acc, n.version ? store.parent(n) : n)) list.add(item(r, n));
        }
        return list;
    }

    private Object getItem(Req r) {
        Node n = r.node(0);
        String accept = String.valueOf(r.header("Accept"));
        if (accept.contains("vnd.sharebox.item+json")) {
            return item(r, n);
        } else if (accept.contains("categorized-properties+json")) {
            return properties(n);
        } else if (accept.contains("vnd.sharebox.share+json")) {
            return map("url", r.base() + "link/" + linkShare(r.acc, List.of(n.id), false).key);
        } else if (n.dir) {
            throw new Fail(400, null);
        }
        return bytes(r, n.data, n.mime);
    }

    private List<Object> properties(Node n) {
        List<Object> cats = new ArrayList<>();
        cats.add(category("GENERAL", "name", "STRING", n.name, "type", "STRING", n.dir ? null : n.mime,
                "size", "SIZE", n.dir ? null : n.data.length, "creationDate", "DATE", iso(n.created),
                "modificationDate", "DATE", iso(n.modified), "creator", "STRING", n.creator == null ? null : n.creator.email,
                "filesCount", "NUMBER", n.dir ? store.children(n).stream().filter(c -> !c.dir).count() : null,
                "versions", "NUMBER", n.dir ? null : store.versions(n).size()));
        if (n.info != null && n.info.width > 0) {
            cats.add(category("PICTURE", "width", "NUMBER", n.info.width, "height", "NUMBER", n.info.height,
                    "dateTaken", "DATE", n.info.taken == null ? null : iso(n.info.taken)));
        }
        if (n.info != null && n.info.lat != null) {
            cats.add(category("LOCATION", "coordinates", "GPSCOORDINATES", n.info.lat + "," + n.info.lng));
        }
        return cats;
    }

    /** name, type, value triples; null values left out. */
    private static Map<String, Object> category(String name, Object... props) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < props.length; i += 3) {
            if (props[i + 2] != null) {
                list.add(map("name", props[i], "type", props[i + 1], "value", String.valueOf(props[i + 2])));
            }
        }
        return map("name", name, "properties", list);
    }

    private Object mkdir(Req r) throws IOException {
        Node parent = r.folder(0, true);
        String name = checkName(r.str("name"));
        Node n = store.mkdir(r.acc, parent, name);
        changed(parent);
        return item(r, n);
    }

    private Object rename(Req r) throws IOException {
        if (!String.valueOf(r.header("Content-Type")).contains("rename+json")) throw new Fail(415, null);
        Node n = r.node(0);
        String name = checkName(r.str("name"));
        Node parent = store.parent(n);
        if (parent == null || n.version || !store.canWrite(r.acc, n)) throw new Fail(403, null);
        Node other = store.child(parent, name);
        if (other != null && other != n) throw new Fail(409, "00402");
        n.name = name;
        changed(parent);
        return item(r, n);
    }

    private static String checkName(String name) {
        if (name == null || name.trim().isEmpty() || name.contains("/")) throw new Fail(400, null);
        return name.trim();
    }

    private Object move(Req r) throws IOException {
        JsonObject body = r.json().getAsJsonObject();
        Node dest = store.nodes.get(body.get("destination").getAsInt());
        if (dest == null || !dest.dir || !store.canSee(r.acc, dest)) throw new Fail(410, "00405");
        if (!store.canWrite(r.acc, dest)) throw new Fail(403, null);
        List<Node> moving = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray("items")) {
            Node n = store.nodes.get(e.getAsInt());
            if (n == null || n.version || n.parentId == null || !store.canSee(r.acc, n)) throw new Fail(410, "00405");
            if (store.within(dest, n) || !store.canWrite(r.acc, n)) throw new Fail(400, null);
            Node same = store.child(dest, n.name);
            if (same != null && same != n) throw new Fail(409, "00402");
            moving.add(n);
        }
        for (Node n : moving) {
            Node from = store.parent(n);
            n.parentId = dest.id;
            changed(from);
        }
        changed(dest);
        return items(r, moving);
    }

    private Object deleteItems(Req r) throws IOException {
        List<Integer> deleted = new ArrayList<>();
        for (JsonElement e : r.json().getAsJsonArray()) {
            Node n = store.nodes.get(e.getAsInt());
            if (n != null && store.canSee(r.acc, n.version ? store.parent(n) : n)) {
                delete(r.acc, n);
                deleted.add(n.id);
            }
        }
        return deleted;
    }

    /** To the bin (when the owner uses one), for good otherwise; a folder linked from another account is unlinked. */
    private void delete(Account a, Node n) {
        Node parent = store.parent(n);
        Account owner = store.owner(n.version ? parent : n);
        if (owner != a && a.linked.containsKey(n.id)) {
            a.linked.remove(n.id);
            changed(store.nodes.get(a.rootId));
            return;
        }
        if (parent == null || !store.canWrite(a, n)) throw new Fail(403, null);
        if (owner.useBin && !n.version) {
            n.deleted = true;
            owner.binAlreadyUsed = true;
        } else {
            store.remove(n);
        }
        changed(parent);
    }

    private Object emptyBin(Req r) {
        for (Node n : new ArrayList<>(store.nodes.values())) {
            if (n.deleted && store.nodes.containsKey(n.id) && store.owner(n) == r.acc) store.remove(n);
        }
        return map();
    }

    /** Stores an upload; quota, file size and payment are checked against the folder's owner. */
    private Node put(Req r, Node folder, String name, byte[] data) {
        Account owner = store.owner(folder);
        if (data.length > owner.maxFileSize) throw new Fail(413, null);
        store.checkSpace(owner, data.length);
        Node n = store.putFile(r.acc, folder, checkName(name), data);
        changed(folder);
        return n;
    }

    private static String fileName(Req r) {
        String cd = String.valueOf(r.header("Content-Disposition"));
        Matcher m = Pattern.compile("filename\\*=UTF-8''([^;]+)").matcher(cd);
        if (m.find()) return decode(m.group(1).trim());
        m = Pattern.compile("filename=\"([^\"]*)\"").matcher(cd);
        return m.find() ? m.group(1) : "upload";
    }

    private Node cameraFolder(Account a) {
        Node root = store.nodes.get(a.rootId);
        for (Node n : store.children(root)) if (n.camera) return n;
        Node n = store.mkdir(a, root, store.unique(root, "Camera uploads"));
        n.camera = true;
        changed(root);
        return n;
    }

    private Object cameraUpload(Req r) throws IOException {
        Node n = put(r, cameraFolder(r.acc), fileName(r), r.body());
        r.acc.fingerprints.computeIfAbsent(r.device(), d -> new LinkedHashSet<>())
                .add(Base64.getEncoder().encodeToString(Store.digest(n.data)));
        return item(r, n);
    }

    private Object fingerprints(Req r) {
        Set<String> all = new LinkedHashSet<>();
        for (Map.Entry<String, Set<String>> e : r.acc.fingerprints.entrySet()) {
            if ("true".equals(r.q.get("anydevice")) || e.getKey().equals(r.device())) all.addAll(e.getValue());
        }
        List<Object> list = new ArrayList<>();
        all.forEach(s -> list.add(map("sha1", s)));
        return list;
    }

    private Object addFingerprints(Req r) throws IOException {
        Set<String> set = r.acc.fingerprints.computeIfAbsent(r.device(), d -> new LinkedHashSet<>());
        for (JsonElement e : r.json().getAsJsonArray()) set.add(e.getAsJsonObject().get("sha1").getAsString());
        return map();
    }

    // ---- renditions, streams ----

    private static String renditionPath(Node n, int kind) {
        return "images/" + n.id + "/" + KINDS[kind] + "-" + n.sha1.substring(0, 8) + (n.info.alpha ? ".png" : ".jpg");
    }

    /** Bytes of one of our rendition paths, or null. */
    private byte[] renditionBytes(Req r, String uri) throws IOException {
        Matcher m = Pattern.compile("/?images/(\\d+)/([a-z]+)-[0-9a-f]{8}\\.(jpg|png)").matcher(String.valueOf(uri));
        int kind = m.matches() ? Arrays.asList(KINDS).indexOf(m.group(2)) : -1;
        Node n = kind < 0 ? null : store.nodes.get(Integer.parseInt(m.group(1)));
        if (n == null || !n.is("image") || !store.canSee(r.acc, n.version ? store.parent(n) : n)) return null;
        byte[] bytes = n.renditions.get(KINDS[kind]);
        if (bytes == null) {
            bytes = n.info.width > 0 ? Media.rendition(n.data, n.info, BOXES[kind]) : n.data;
            n.renditions.put(KINDS[kind], bytes);
        }
        return bytes;
    }

    private Object rendition(Req r, String uri) throws IOException {
        byte[] bytes = renditionBytes(r, uri);
        if (bytes == null) throw new Fail(404, null);
        return new Resp(200, uri.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
    }

    /** POST /images: a ustar archive, one entry per known URI, named exactly as requested. */
    private Object images(Req r) throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        for (JsonElement e : r.json().getAsJsonArray()) {
            String uri = e.isJsonNull() ? null : e.getAsString();
            byte[] bytes = uri == null || uri.length() > 100 ? null : renditionBytes(r, uri);
            if (bytes != null) Media.tarEntry(tar, uri, bytes);
        }
        Media.tarEnd(tar);
        return new Resp(200, "application/x-tar", tar.toByteArray());
    }

    /** The bytes, or the part a "Range: bytes=a-b" header asks for (206). */
    private static Resp bytes(Req r, byte[] data, String type) {
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(r.header("Range")));
        Resp resp = new Resp(200, type, data);
        if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
            int last = data.length - 1, from = m.group(1).isEmpty() ? Math.max(0, data.length - Integer.parseInt(m.group(2)))
                    : Integer.parseInt(m.group(1)), to = m.group(1).isEmpty() || m.group(2).isEmpty() ? last
                    : Math.min(last, Integer.parseInt(m.group(2)));
            boolean valid = from <= to;
            resp = new Resp(valid ? 206 : 416, type, valid ? Arrays.copyOfRange(data, from, to + 1) : null);
            resp.headers().put("Content-Range", valid ? "bytes " + from + "-" + to + "/" + data.length : "bytes */" + data.length);
        }
        resp.headers().put("Accept-Ranges", "bytes");
        return resp;
    }

    // ---- gallery ----

    /** The account's pictures and videos, newest first, without those the filters hide. */
    private List<Node> gallery(Account a, Set<String> f) {
        List<Node> media = store.media(a);
        media.removeIf(n -> f.contains("small") && n.is("image") && n.data.length < 102400
                || f.contains("bitmap") && (n.mime.equals("image/gif") || n.mime.equals("image/bmp")));
        if (f.contains("album")) {
            Map<Integer, Integer> pictures = new HashMap<>(); // as the app's isAlbum5Pics: 5 pictures or any video
            media.forEach(n -> pictures.merge(n.parentId, n.is("image") ? 1 : 5, Integer::sum));
            media.removeIf(n -> pictures.get(n.parentId) < 5);
        }
        return media;
    }

    /** One album per folder holding pictures or videos. */
    private List<Object> albums(Req r, Set<String> f, boolean withItems) {
        Map<Integer, List<Node>> byFolder = new LinkedHashMap<>();
        for (Node n : gallery(r.acc, f)) byFolder.computeIfAbsent(n.parentId, k -> new ArrayList<>()).add(n);
        List<Object> albums = new ArrayList<>();
        byFolder.forEach((id, media) -> {
            Node folder = store.nodes.get(id), cover = media.stream().filter(n -> n.is("image")).findFirst().orElse(null);
            int images = (int) media.stream().filter(n -> n.is("image")).count();
            Map<String, Object> album = map("itemId", id, "parentId", folder.parentId, "imageCount", images,
                    "videoCount", media.size() - images, "name", folder.name, "modificationDate", media.get(0).date(),
                    "read", true);
            if (cover != null) {
                album.putAll(map("preview", renditionPath(cover, 3), "mediumLargeThumbnail", renditionPath(cover, 2),
                        "predominantColor", cover.info.color));
            }
            if (withItems) album.put("items", items(r, media));
            albums.add(album);
        });
        return albums;
    }

    private Object album(Req r) {
        Node folder = r.folder(0, false);
        List<Node> media = gallery(r.acc, r.filters());
        media.removeIf(n -> n.parentId != folder.id);
        if (String.valueOf(r.header("Accept")).contains("categorized-properties+json")) {
            long images = media.stream().filter(n -> n.is("image")).count(), size = 0;
            for (Node n : media) size += n.data.length;
            return List.of(category("GENERAL", "name", "STRING", folder.name, "imageCount", "NUMBER", images,
                    "videoCount", "NUMBER", media.size() - images, "size", "SIZE", size,
                    "modificationDate", "DATE", media.isEmpty() ? null : iso(media.get(0).date())));
        }
        return items(r, media);
    }

    private static String monthOf(Node n) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMM");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(n.date());
    }

    private Object timeline(Req r) {
        Map<String, List<Node>> months = new LinkedHashMap<>();
        for (Node n : gallery(r.acc, r.filters())) months.computeIfAbsent(monthOf(n), k -> new ArrayList<>()).add(n);
        List<Object> list = new ArrayList<>();
        months.forEach((month, media) -> {
            int shown = Math.min(MONTH_PREVIEW, media.size());
            list.add(map("date", month, "hiddenItemsCount", media.size() - shown, "hasMore", media.size() > shown,
                    "items", items(r, media.subList(0, shown))));
        });
        return list;
    }

    private Object month(Req r) {
        List<Node> media = gallery(r.acc, Set.of());
        media.removeIf(n -> !monthOf(n).equals(r.params.get(0)));
        return items(r, media);
    }

    private Object geo(Req r) {
        List<Node> media = gallery(r.acc, Set.of());
        media.removeIf(n -> n.info == null || n.info.lat == null);
        return items(r, media);
    }

    // ---- search ----

    private Object search(Req r) {
        String term = r.q.getOrDefault("q", "").toLowerCase(), sort = r.q.getOrDefault("s", "name");
        int limit = r.q.containsKey("limit") ? Integer.parseInt(r.q.get("limit")) : 200;
        List<Node> hits = new ArrayList<>();
        for (Node n : store.nodes.values()) {
            if (!n.version && n.parentId != null && n.name.toLowerCase().contains(term) && store.canSee(r.acc, n)) {
                hits.add(n);
            }
        }
        Comparator<Node> byName = Comparator.comparing(n -> n.name.toLowerCase());
        Map<String, Comparator<Node>> sorts = Map.of("date", Comparator.comparing(Node::date).reversed(),
                "type", Comparator.comparing((Node n) -> n.dir ? "" : n.mime).thenComparing(byName),
                "author", Comparator.comparing((Node n) -> n.creator == null ? "" : n.creator.email).thenComparing(byName),
                "geo", Comparator.comparing((Node n) -> n.info == null || n.info.lat == null).thenComparing(byName));
        hits.sort(sorts.getOrDefault(sort, byName));
        boolean truncated = hits.size() > limit;
        hits = hits.subList(0, Math.min(limit, hits.size()));
        Set<Node> parents = new LinkedHashSet<>();
        hits.forEach(n -> parents.add(store.parent(n)));
        return map("items", items(r, hits), "parents", items(r, new ArrayList<>(parents)), "isTruncated", truncated);
    }

    private Object searchAlbums(Req r) {
        String term = r.q.getOrDefault("q", "").toLowerCase();
        List<Object> albums = albums(r, Set.of(), false);
        albums.removeIf(a -> !String.valueOf(((Map<?, ?>) a).get("name")).toLowerCase().contains(term));
        if ("name".equals(r.q.get("s"))) {
            albums.sort(Comparator.comparing(a -> String.valueOf(((Map<?, ?>) a).get("name")).toLowerCase()));
        }
        return albums;
    }

    // ---- shares ----

    private Share newShare(Account a, String type, List<Integer> ids, boolean album) {
        List<Node> nodes = new ArrayList<>();
        for (Integer id : ids) {
            Node n = store.nodes.get(id);
            if (n == null || !store.canSee(a, n)) throw new Fail(404, null);
            nodes.add(n);
        }
        Share s = new Share(store.nextId());
        s.owner = a;
        s.type = type;
        s.album = album;
        s.itemIds = new ArrayList<>(ids);
        s.name = nodes.isEmpty() ? "Share" : nodes.get(0).name + (nodes.size() > 1 ? " (+" + (nodes.size() - 1) + ")" : "");
        store.shares.put(s.id, s);
        return s;
    }

    private Share linkShare(Account a, List<Integer> ids, boolean album) {
        String type = album ? "DIRECT_LINK_ALBUM" : "DIRECT_LINK";
        for (Share s : store.shares.values()) {
            if (s.owner == a && s.isEnabled && s.type.equals(type) && s.itemIds.equals(ids)) return s;
        }
        return newShare(a, type, ids, album);
    }

    private static List<Integer> ids(JsonObject body, String key) {
        List<Integer> ids = new ArrayList<>();
        if (body.has(key)) body.getAsJsonArray(key).forEach(e -> ids.add(e.getAsInt()));
        return ids;
    }

    private Object shareByMail(Req r, boolean album) throws IOException {
        JsonObject b = r.json().getAsJsonObject();
        Share s = newShare(r.acc, "MAIL", ids(b, "itemIds"), album);
        fillMailShare(r, s, b);
        s.isWritable = b.has("isWritable") && b.get("isWritable").getAsBoolean();
        s.isSecured = b.has("isSecured") && b.get("isSecured").getAsBoolean();
        s.password = s.isSecured && b.has("password") ? b.get("password").getAsString() : null;
        return share(r, s);
    }

    private void fillMailShare(Req r, Share s, JsonObject b) {
        if (r.acc.paymentRequired) throw new Fail(402, "00222");
        if (b.has("msgTitle") && !b.get("msgTitle").getAsString().trim().isEmpty()) {
            s.name = b.get("msgTitle").getAsString().trim();
        }
        if (b.has("shareRecipients")) {
            for (JsonElement e : b.getAsJsonArray("shareRecipients")) addRecipient(r, s, e.getAsJsonObject());
        }
    }

    private void addRecipient(Req r, Share s, JsonObject o) {
        String email = o.get("email").getAsString();
        for (Map<String, Object> x : s.recipients) if (email.equalsIgnoreCase((String) x.get("email"))) return;
        Map<String, Object> contact = contact(r.acc, email, str(o, "firstName"), str(o, "lastName"));
        int id = store.nextId();
        s.recipients.add(map("id", id, "email", email, "accessed", false, "linked", false));
        System.out.println("[stand-in server] share " + s.id + " mailed to " + contact.get("email") + ": "
                + r.base() + "link/" + s.key + "?r=" + id + " (import key " + s.key + ")");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private Object shareByLink(Req r) throws IOException {
        boolean album = String.valueOf(r.header("Content-Type")).contains("albumlink+json");
        Share s = linkShare(r.acc, ids(r.json().getAsJsonObject(), "itemIds"), album);
        for (Integer id : s.itemIds) {
            Node parent = store.parent(store.nodes.get(id));
            if (parent != null) changed(parent);
        }
        return map("url", r.base() + "link/" + s.key);
    }

    private Share ownShare(Req r) {
        Share s = store.shares.get(r.id(0));
        if (s == null || s.owner != r.acc) throw new Fail(404, null);
        return s;
    }

    private Object updateShare(Req r) throws IOException {
        Share s = ownShare(r);
        String type = String.valueOf(r.header("Content-Type"));
        if (type.contains("share.activation+json")) {
            s.isEnabled = Boolean.parseBoolean(r.str("isEnabled"));
            return map();
        } else if (type.contains("share.recipients+json")) {
            for (JsonElement e : r.json().getAsJsonArray()) addRecipient(r, s, e.getAsJsonObject());
            return share(r, s);
        } else if (type.contains("share.resend+json")) {
            s.recipients.forEach(x -> System.out.println("[stand-in server] share " + s.id + " mailed again to " + x.get("email")));
            return map();
        }
        throw new Fail(415, null);
    }

    /** What a share gives: its items, or for an album share the pictures and videos of each album. */
    private List<Node> shared(Share s) {
        List<Node> list = new ArrayList<>();
        for (Integer id : s.itemIds) {
            Node n = store.nodes.get(id);
            if (n != null && store.alive(n)) {
                if (s.album) {
                    store.children(n).stream().filter(c -> c.is("image") || c.is("video")).forEach(list::add);
                } else {
                    list.add(n);
                }
            }
        }
        return list;
    }

    /** The files of a share, folders walked down. */
    private List<Node> sharedFiles(Share s) {
        List<Node> files = new ArrayList<>();
        for (Node n : shared(s)) {
            for (Node x : n.dir ? store.subtree(n) : List.of(n)) {
                if (!x.dir && !x.version && store.alive(x)) files.add(x);
            }
        }
        return files;
    }

    private Map<String, Object> share(Req r, Share s) {
        List<Node> items = new ArrayList<>();
        s.itemIds.forEach(id -> {
            Node n = store.nodes.get(id);
            if (n != null && store.alive(n)) items.add(n);
        });
        List<Node> files = sharedFiles(s);
        Node cover = files.stream().filter(n -> n.is("image")).findFirst().orElse(null);
        List<Object> recipients = new ArrayList<>();
        for (Map<String, Object> x : s.recipients) {
            Map<String, Object> rec = new LinkedHashMap<>(x);
            Map<String, Object> c = contact(s.owner, (String) x.get("email"), null, null);
            rec.put("firstName", c.get("firstName"));
            rec.put("lastName", c.get("lastName"));
            recipients.add(rec);
        }
        Map<String, Object> m = map("id", s.id, "isWritable", s.isWritable, "creationDate", s.created,
                "isEnabled", s.isEnabled, "items", items(r, items), "recipients", recipients, "isSecured", s.isSecured,
                "name", s.name, "filesCount", files.size(),
                "nbAccess", s.nbAccess, "type", s.type);
        if (cover != null) {
            m.putAll(map("thumbnail", renditionPath(cover, 0), "mediumThumbnail", renditionPath(cover, 1),
                    "mediumLargeThumbnail", renditionPath(cover, 2), "preview", renditionPath(cover, 3)));
        }
        return m;
    }

    private Object shares(Req r) {
        Set<String> f = r.filters();
        List<Object> list = new ArrayList<>();
        long month = 30L * 24 * 3600 * 1000;
        for (Share s : store.shares.values()) {
            if (s.owner == r.acc && !(f.contains("disabled") && !s.isEnabled)
                    && !(f.contains("older") && s.created.getTime() < System.currentTimeMillis() - month)) {
                list.add(0, share(r, s));
            }
        }
        return list;
    }

    private Object searchShares(Req r) {
        String term = r.q.getOrDefault("q", "").toLowerCase();
        List<Object> list = new ArrayList<>();
        for (Share s : store.shares.values()) {
            boolean hit = s.name.toLowerCase().contains(term);
            for (Map<String, Object> x : s.recipients) hit |= ((String) x.get("email")).toLowerCase().contains(term);
            if (s.owner == r.acc && hit) list.add(0, share(r, s));
        }
        return list;
    }

    private Share shareByKey(String key) {
        for (Share s : store.shares.values()) if (s.key.equals(key) && s.isEnabled) return s;
        throw new Fail(404, null);
    }

    /** Copies what a share gives into a new folder of the importer's root, reporting progress on the websocket. */
    private Object importShare(Req r) {
        Share s = shareByKey(r.params.get(0));
        List<Node> sources = shared(s);
        long[] total = new long[3];
        for (Node n : sources) {
            for (Node x : n.dir ? store.subtree(n) : List.of(n)) {
                if (!x.version && store.alive(x)) {
                    total[x.dir ? 1 : 0]++;
                    total[2] += x.dir ? 0 : x.data.length;
                }
            }
        }
        store.checkSpace(r.acc, total[2]);
        Node root = store.nodes.get(r.acc.rootId);
        Node into = store.mkdir(r.acc, root, store.unique(root, s.name));
        String id = "import-" + store.nextId();
        long[] done = new long[3];
        Runnable progress = () -> server.send(r.acc, "SHARE_IMPORT_PROGRESS", map("id", id, "importFolderId", into.id,
                "isFinished", done[0] == total[0] && done[1] == total[1], "doneFilesCount", done[0],
                "totalFilesCount", total[0], "doneFoldersCount", done[1], "totalFoldersCount", total[1],
                "doneSize", done[2], "totalSize", total[2]));
        progress.run();
        for (Node n : sources) {
            store.copy(r.acc, n, into, c -> {
                done[c.dir ? 1 : 0]++;
                done[2] += c.dir ? 0 : c.data.length;
                progress.run();
            });
        }
        if (sources.isEmpty()) progress.run();
        changed(root);
        return map("importFolderId", into.id);
    }

    /** Links the folders of a share into the caller's root (key = the share's key). */
    private Object linkSharedFolder(Req r) {
        Share s = store.shares.get(r.id(0));
        if (s == null || !s.isEnabled) throw new Fail(404, null);
        if (!s.key.equals(r.q.get("key"))) throw new Fail(403, null);
        Map<String, Object> result = map();
        for (Node n : shared(s)) {
            if (n.dir && store.owner(n) != r.acc) {
                r.acc.linked.put(n.id, s);
                result = item(r, n);
            }
        }
        s.recipients.forEach(x -> x.put("linked", x.get("linked") == Boolean.TRUE || r.acc.email.equalsIgnoreCase((String) x.get("email"))));
        changed(store.nodes.get(r.acc.rootId));
        return result;
    }

    /** The public page of a share (no login): its files with download links. */
    private Object linkPage(Req r) {
        Share s = publicShare(r);
        s.nbAccess++;
        for (Map<String, Object> x : s.recipients) {
            if (String.valueOf(x.get("id")).equals(r.q.get("r"))) {
                x.put("accessed", true);
                x.put("lastAccessDate", new Date());
            }
        }
        String pass = s.isSecured ? "?password=" + r.q.get("password") : "";
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(s.name)).append("</title></head><body><h1>").append(escape(s.name)).append("</h1><ul>");
        for (Node n : sharedFiles(s)) {
            html.append("<li><a href=\"").append(s.key).append('/').append(n.id).append(pass).append("\">")
                    .append(escape(n.name)).append("</a> (").append(n.data.length).append(" bytes)</li>");
        }
        return new Resp(200, "text/html; charset=UTF-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object linkFile(Req r) {
        Share s = publicShare(r);
        for (Node n : sharedFiles(s)) {
            if (String.valueOf(n.id).equals(r.params.get(1))) {
                return bytes(r, n.data, n.mime);
            }
        }
        throw new Fail(404, null);
    }

    private Share publicShare(Req r) {
        Share s = shareByKey(r.params.get(0));
        if (s.isSecured && !String.valueOf(s.password).equals(r.q.get("password"))) {
            throw new Fail(401, null, "error", "this share needs ?password=");
        }
        return s;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- contacts, notes ----

    /** The contact of that e-mail, added when new; non-null names replace the stored ones. */
    private Map<String, Object> contact(Account a, String email, String firstName, String lastName) {
        Map<String, Object> c = null;
        for (Map<String, Object> x : a.contacts) if (email.equalsIgnoreCase((String) x.get("email"))) c = x;
        if (c == null) {
            c = map("id", store.nextId(), "email", email);
            a.contacts.add(c);
        }
        if (firstName != null) c.put("firstName", firstName);
        if (lastName != null) c.put("lastName", lastName);
        return c;
    }

    private Object searchContacts(Req r) {
        String term = r.q.getOrDefault("q", "").toLowerCase();
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : r.acc.contacts) {
            if ((c.get("email") + " " + c.get("firstName") + " " + c.get("lastName")).toLowerCase().contains(term)) {
                list.add(c);
            }
        }
        return list;
    }

    private Object modifyContacts(Req r) throws IOException {
        List<Object> list = new ArrayList<>();
        for (JsonElement e : r.json().getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            list.add(contact(r.acc, o.get("email").getAsString(), str(o, "firstName"), str(o, "lastName")));
        }
        return list;
    }

    private Object saveNote(Req r, String id) throws IOException {
        JsonObject note = r.json().getAsJsonObject();
        note.addProperty("id", id);
        if (!note.has("modificationDate")) note.addProperty("modificationDate", iso(new Date()));
        r.acc.notes.put(id, note);
        return note;
    }

    // ---- helpers ----

    /** ACCOUNT_MODIFICATION to every account that sees the folder. */
    void changed(Node folder) {
        folder.modified = new Date();
        for (Account a : store.accounts.values()) {
            if (store.canSee(a, folder)) {
                server.send(a, "ACCOUNT_MODIFICATION", map("id", folder.id, "userId", a.userId, "deviceId", 0,
                        "changeId", ++a.changeId, "path", store.path(folder), "recurse", false));
            }
        }
    }

    static Resp json(int status, Object body) {
        return new Resp(status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Ordered map of key/value pairs, null values left out. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
