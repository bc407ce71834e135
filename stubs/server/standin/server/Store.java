/*
 * Stand-in for the app's REST server (test code), not the real server: accounts, the item trees
 * with the bytes of the files (in memory), versions, bin and shares. Callers hold the store's lock.
 */
package standin.server;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

final class Store {

    static final class Node {
        final int id;
        Integer parentId;
        String name, mime, sha1;
        boolean dir, version, camera, deleted;
        byte[] data;
        Date created = new Date(), modified = created;
        Account creator;
        Media.Info info;
        final Map<String, byte[]> renditions = new HashMap<>();

        Node(int id) {
            this.id = id;
        }

        boolean is(String type) {
            return !dir && mime.startsWith(type);
        }

        Date date() {
            return info != null && info.taken != null ? info.taken : modified;
        }
    }

    static final class Share {
        final int id;
        final String key = UUID.randomUUID().toString().replace("-", "");
        Account owner;
        String type, name, password;
        boolean album, isWritable, isSecured, isEnabled = true;
        final Date created = new Date();
        List<Integer> itemIds = new ArrayList<>();
        final List<Map<String, Object>> recipients = new ArrayList<>();
        int nbAccess;

        Share(int id) {
            this.id = id;
        }
    }

    private int lastId = 100;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Account> byRoot = new HashMap<>();
    final Map<Integer, Node> nodes = new LinkedHashMap<>();
    final Map<Integer, Share> shares = new LinkedHashMap<>();

    int nextId() {
        return ++lastId;
    }

    Account addAccount(String email, String password) {
        Node root = new Node(nextId());
        root.dir = true;
        root.name = "My files";
        nodes.put(root.id, root);
        Account a = new Account(email, password, nextId(), root.id);
        root.creator = a;
        accounts.put(email.toLowerCase(), a);
        byRoot.put(root.id, a);
        return a;
    }

    Account account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase());
    }

    // ---- tree queries ----

    Node parent(Node n) {
        return n.parentId == null ? null : nodes.get(n.parentId);
    }

    /** The account whose root holds the node. */
    Account owner(Node n) {
        while (parent(n) != null) n = parent(n);
        return byRoot.get(n.id);
    }

    boolean alive(Node n) {
        for (; n != null; n = parent(n)) if (n.deleted) return false;
        return true;
    }

    /** The folder of another account linked by a, holding n (or n itself); null if none. */
    Node linkedTop(Account a, Node n) {
        for (; n != null; n = parent(n)) if (a.linked.containsKey(n.id) && a.linked.get(n.id).isEnabled) return n;
        return null;
    }

    boolean canSee(Account a, Node n) {
        return n != null && alive(n) && (owner(n) == a || linkedTop(a, n) != null);
    }

    boolean canWrite(Account a, Node n) {
        return owner(n) == a || a.linked.get(linkedTop(a, n).id).isWritable;
    }

    boolean within(Node n, Node top) {
        for (; n != null; n = parent(n)) if (n == top) return true;
        return false;
    }

    /** Live children (no versions), folders first, then by name. */
    List<Node> children(Node folder) {
        List<Node> list = new ArrayList<>();
        for (Node n : nodes.values()) {
            if (n.parentId != null && n.parentId == folder.id && !n.version && !n.deleted) list.add(n);
        }
        list.sort(Comparator.comparing((Node n) -> !n.dir).thenComparing(n -> n.name.toLowerCase()));
        return list;
    }

    /** Former contents of a file, newest first. */
    List<Node> versions(Node file) {
        List<Node> list = new ArrayList<>();
        for (Node n : nodes.values()) if (n.version && n.parentId == file.id) list.add(0, n);
        return list;
    }

    Node child(Node folder, String name) {
        for (Node n : children(folder)) if (n.name.equals(name)) return n;
        return null;
    }

    /** Folder followed by all nodes below it, versions and deleted ones included. */
    List<Node> subtree(Node top) {
        List<Node> list = new ArrayList<>();
        for (Node n : nodes.values()) if (within(n, top)) list.add(n);
        return list;
    }

    /** Bytes of the account's files: [live, in bin]. */
    long[] space(Account a) {
        long[] s = new long[2];
        for (Node n : nodes.values()) if (n.data != null && owner(n) == a) s[alive(n) ? 0 : 1] += n.data.length;
        return s;
    }

    void checkSpace(Account a, long more) {
        long[] s = space(a);
        if (a.paymentRequired) throw new Api.Fail(402, "00222");
        if (a.maxSpace >= 0 && s[0] + s[1] > a.maxSpace) throw new Api.Fail(507, "00223");
        if (a.maxSpace >= 0 && s[0] + s[1] + more > a.maxSpace) throw new Api.Fail(507, "00409");
    }

    /** Pictures and videos of the account's own tree. */
    List<Node> media(Account a) {
        List<Node> list = new ArrayList<>();
        for (Node n : nodes.values()) {
            if (!n.version && (n.is("image") || n.is("video")) && alive(n) && owner(n) == a) list.add(n);
        }
        list.sort(Comparator.comparing(Node::date).reversed());
        return list;
    }

    /** "/A/B" below the owner's root. */
    String path(Node n) {
        String p = "";
        for (; parent(n) != null; n = parent(n)) p = "/" + n.name + p;
        return p.isEmpty() ? "/" : p;
    }

    // ---- changes ----

    Node mkdir(Account creator, Node parent, String name) {
        if (child(parent, name) != null) throw new Api.Fail(409, "00402");
        Node n = new Node(nextId());
        n.dir = true;
        n.name = name;
        n.parentId = parent.id;
        n.creator = creator;
        nodes.put(n.id, n);
        return n;
    }

    /** Stores a file; a file of that name already in the folder becomes a version of it. */
    Node putFile(Account creator, Node parent, String name, byte[] data) {
        Node n = child(parent, name);
        if (n != null && n.dir) throw new Api.Fail(409, "00402");
        if (n != null) {
            Node old = new Node(nextId());
            old.version = true;
            old.parentId = n.id;
            old.name = n.name;
            setData(old, n.data, n.mime);
            old.created = n.created;
            old.modified = n.modified;
            old.creator = n.creator;
            nodes.put(old.id, old);
            n.created = new Date();
            n.modified = n.created;
        } else {
            n = new Node(nextId());
            n.name = name;
            n.parentId = parent.id;
            nodes.put(n.id, n);
        }
        n.creator = creator;
        setData(n, data, Media.mimeType(name));
        return n;
    }

    void setData(Node n, byte[] data, String mime) {
        n.data = data;
        n.mime = mime;
        n.sha1 = hex(digest(data));
        n.info = n.mime.startsWith("image") ? Media.info(data) : null;
        n.renditions.clear();
    }

    /** Copies the live part of a folder or file into folder `into` (for imports). */
    Node copy(Account creator, Node src, Node into, Consumer<Node> onEach) {
        Node n;
        if (src.dir) {
            n = mkdir(creator, into, unique(into, src.name));
            for (Node c : children(src)) copy(creator, c, n, onEach);
        } else {
            n = putFile(creator, into, unique(into, src.name), src.data);
            n.modified = src.modified;
        }
        onEach.accept(n);
        return n;
    }

    String unique(Node folder, String name) {
        String base = name, ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        String candidate = name;
        for (int i = 2; child(folder, candidate) != null; i++) candidate = base + " (" + i + ")" + ext;
        return candidate;
    }

    void remove(Node top) {
        for (Node n : subtree(top)) nodes.remove(n.id);
    }

    static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
