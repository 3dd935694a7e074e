/*
 * Stand-in server (not part of the app): the app's own backend, the *.example hosts. It keeps
 * accounts and their devices (appserver.example), the records each account syncs per data class
 * (sync.example), published seed lists (publish.example, api.example, seeds.example), blog comments
 * (api.example, service.example) and the lounge of checked-in users (api.example). State starts
 * from data/backend.json. Values that the app encrypts (comments, lounge names) are decrypted here
 * with the scheme of the app's StringEncryptor.
 */
package standin;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps all its state in memory lists and a device counter that the constructor fills once from
 * backend.json, giving each record, seed list and comment a fresh guid and turning each "age" in
 * seconds into a "created" time. handle is synchronized, so only one request runs at a time; it
 * routes each request by host and by the action after "/r/KEY/" to one private method, which
 * answers with plain text or JSON, and it sends nothing for a request that matches no route. Sync
 * and publish first look up the device by its did and dpk. Sync marks each record with hidden
 * _account, _class and _device fields and removes them from the copies it lists. Comments and
 * lounge check-ins are kept newest first.
 */
public class Backend implements StandInServer.Handler {
    /** The passwords the app encrypts with: hex of String.hashCode of its two pass phrases. */
    static final String COMMENT_PASSWORD = "c0c4f846";
    static final String DELETE_PASSWORD = "da03883c";

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final String USERNAME = "[a-zA-Z0-9-_]{4,20}";

    private final SecureRandom random = new SecureRandom();
    private final List<String> featured = new ArrayList<String>();
    private final List<Account> accounts = new ArrayList<Account>();
    private final List<Device> devices = new ArrayList<Device>();
    /** Synced records: objects with guid, modified, syncState and the hidden fields below. */
    private final List<ObjectNode> records = new ArrayList<ObjectNode>();
    private final List<ObjectNode> seedSets = new ArrayList<ObjectNode>();
    private final List<ObjectNode> comments = new ArrayList<ObjectNode>();
    private final List<ObjectNode> lounge = new ArrayList<ObjectNode>();
    private long nextDevice = 1;

    static class Account {
        String username;
        String passwordHash;
        String email;
    }

    static class Device {
        long id;
        String key;
        String name;
        Account account;
    }

    public Backend(Data data) {
        JsonNode root = data.read("backend.json");
        for (JsonNode n : root.path("featured")) {
            featured.add(n.asText());
        }
        for (JsonNode a : root.path("accounts")) {
            Account account = newAccount(a.path("username").asText(), a.path("password").asText(), a.path("email").asText());
            for (JsonNode d : a.path("devices")) {
                Device device = newDevice(account, d.path("name").asText());
                device.id = d.path("id").asLong();
                device.key = d.path("key").asText();
                nextDevice = Math.max(nextDevice, device.id + 1);
            }
        }
        long now = System.currentTimeMillis();
        for (JsonNode r : root.path("records")) {
            ObjectNode rec = copy(r);
            rec.put("guid", UUID.randomUUID().toString());
            rec.put("syncState", 0);
            rec.put("created", now);
            rec.put("modified", now);
            records.add(rec);
        }
        for (JsonNode s : root.path("seedSets")) {
            ObjectNode set = copy(s);
            set.put("guid", UUID.randomUUID().toString());
            set.put("size", set.path("bookmarks").toString().length());
            set.put("created", now - set.path("age").asLong() * 1000L);
            set.remove("age");
            seedSets.add(set);
        }
        for (JsonNode c : root.path("comments")) {
            ObjectNode comment = copy(c);
            comment.put("guid", UUID.randomUUID().toString());
            comment.put("created", now - comment.path("age").asLong() * 1000L);
            comment.remove("age");
            comments.add(comment);
        }
        sortNewestFirst(comments);
        for (JsonNode l : root.path("lounge")) {
            ObjectNode checkin = NODES.objectNode();
            checkin.put("username", l.path("username").asText());
            checkin.put("created", now - l.path("age").asLong() * 1000L);
            lounge.add(checkin);
        }
        sortNewestFirst(lounge);
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        String host = ex.host();
        // the app's paths carry doubled slashes ("/r/KEY//seeds"); the key itself is not checked
        String path = ex.path().replaceAll("/+", "/");
        String action = path.startsWith("/r/") && path.indexOf('/', 3) > 0 ? path.substring(path.indexOf('/', 3) + 1) : null;
        if ("appserver.example".equals(host)) {
            if ("/seeds7.txt".equals(path)) {
                seedBlogs(ex);
            } else if ("register".equals(action)) {
                register(ex);
            } else if ("create".equals(action)) {
                create(ex);
            }
        } else if ("sync.example".equals(host) && action != null) {
            sync(ex, action);
        } else if ("publish.example".equals(host) && "publish".equals(action)) {
            publish(ex);
        } else if ("seeds.example".equals(host) && "seed".equals(action)) {
            seed(ex);
        } else if ("api.example".equals(host) || "service.example".equals(host)) {
            if ("seeds".equals(action) && "api.example".equals(host)) {
                seeds(ex);
            } else if ("tags-add".equals(action) && "api.example".equals(host)) {
                addComment(ex);
            } else if ("tags-list".equals(action)) {
                listComments(ex);
            } else if ("tags-count".equals(action)) {
                countComments(ex);
            } else if ("tags-delete".equals(action) && "service.example".equals(host)) {
                deleteComment(ex);
            } else if ("stumblrs-checkin".equals(action) || "stumblrs-checkout".equals(action)) {
                checkin(ex, action.endsWith("checkin"));
            } else if ("stumblrs".equals(action)) {
                checkins(ex);
            }
        }
    }

    // ---- accounts and devices (appserver.example)

    private void seedBlogs(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder("# featured blogs, one name a line\n");
        for (String name : featured) {
            out.append(name).append('\n');
        }
        ex.send(200, "text/plain", out.toString());
    }

    private void register(Exchange ex) throws IOException {
        String u = ex.param("u");
        Account account = account(u);
        if (account == null) {
            ex.send(404, "text/plain", "Unknown user");
        } else if (!account.passwordHash.equals(hash(ex.param("p", "")))) {
            ex.send(401, "text/plain", "Invalid login");
        } else {
            answerDevice(ex, newDevice(account, ex.param("name", "")));
        }
    }

    private void create(Exchange ex) throws IOException {
        String u = ex.param("u");
        String p = ex.param("p");
        String e = ex.param("e");
        if (u == null || !u.matches(USERNAME) || p == null || p.isEmpty() || e == null || !e.contains("@")) {
            ex.send(400, "text/plain", "Missing or invalid field");
        } else if (account(u) != null) {
            ex.send(409, "text/plain", "Username taken");
        } else {
            answerDevice(ex, newDevice(newAccount(u, p, e), ex.param("name", "")));
        }
    }

    private void answerDevice(Exchange ex, Device device) throws IOException {
        ObjectNode out = NODES.objectNode();
        out.put("id", device.id);
        out.put("password", device.key);
        out.put("username", device.account.username);
        out.put("name", device.name);
        ex.json(200, out);
    }

    private Account newAccount(String username, String password, String email) {
        Account account = new Account();
        account.username = username;
        account.passwordHash = hash(password);
        account.email = email;
        accounts.add(account);
        return account;
    }

    private Device newDevice(Account account, String name) {
        Device device = new Device();
        device.id = nextDevice++;
        byte[] key = new byte[16];
        random.nextBytes(key);
        device.key = hex(key);
        device.name = name;
        device.account = account;
        devices.add(device);
        return device;
    }

    private Account account(String username) {
        for (Account a : accounts) {
            if (a.username.equalsIgnoreCase(String.valueOf(username))) {
                return a;
            }
        }
        return null;
    }

    /** The device named by the request's did and dpk, or null. */
    private Device device(Exchange ex) {
        for (Device d : devices) {
            if (String.valueOf(d.id).equals(ex.param("did")) && d.key.equals(ex.param("dpk"))) {
                return d;
            }
        }
        return null;
    }

    // ---- record sync (sync.example/r/KEY/<Class>[-add|-update|-delete])

    private void sync(Exchange ex, String action) throws IOException {
        Device device = device(ex);
        if (device == null) {
            ex.send(403, "text/plain", "Unknown device");
            return;
        }
        int dash = action.lastIndexOf('-');
        String op = dash < 0 ? "list" : action.substring(dash + 1);
        String dataClass = dash < 0 ? action : action.substring(0, dash);
        long now = System.currentTimeMillis();
        if ("add".equals(op)) {
            ObjectNode rec = parseObject(ex.param("object"));
            if (rec == null) {
                ex.send(400, "text/plain", "Bad object");
                return;
            }
            rec.put("guid", UUID.randomUUID().toString());
            stamp(rec, device, dataClass, 0, now);
            if (rec.path("created").asLong() <= 0) {
                rec.put("created", now);
            }
            records.add(rec);
            ex.send(200, "text/plain", rec.get("guid").asText());
        } else if ("update".equals(op) || "delete".equals(op)) {
            ObjectNode rec = record(device.account, dataClass, ex.param("id"));
            ObjectNode object = "update".equals(op) ? parseObject(ex.param("object")) : null;
            if (rec == null) {
                ex.send(404, "text/plain", "No such record");
            } else if ("update".equals(op) && object == null) {
                ex.send(400, "text/plain", "Bad object");
            } else {
                if (object != null) {
                    object.put("guid", rec.get("guid").asText());
                    object.put("created", rec.path("created").asLong());
                    records.set(records.indexOf(rec), object);
                    rec = object;
                }
                stamp(rec, device, dataClass, "delete".equals(op) ? 2 : 0, now);
                ex.send(200, "text/plain", "");
            }
        } else if ("list".equals(op)) {
            long since = parseLong(ex.param("moda"), 0);
            ArrayNode out = NODES.arrayNode();
            for (ObjectNode rec : records) {
                // a device gets what the account's other devices changed after its last sync
                if (mine(rec, device.account, dataClass) && rec.path("modified").asLong() > since
                        && rec.path("_device").asLong() != device.id) {
                    ObjectNode copy = copy(rec);
                    copy.remove(Arrays.asList("_account", "_class", "_device"));
                    out.add(copy);
                }
            }
            ex.json(200, out);
        } else {
            ex.send(404, "text/plain", "Unknown operation");
        }
    }

    private static void stamp(ObjectNode rec, Device device, String dataClass, int syncState, long now) {
        // the sender's local row id means nothing to the other devices
        rec.remove("luid");
        rec.put("syncState", syncState);
        rec.put("modified", now);
        rec.put("_account", device.account.username);
        rec.put("_class", dataClass);
        rec.put("_device", device.id);
    }

    private ObjectNode record(Account account, String dataClass, String guid) {
        for (ObjectNode rec : records) {
            if (mine(rec, account, dataClass) && rec.path("guid").asText().equals(guid)) {
                return rec;
            }
        }
        return null;
    }

    private static boolean mine(ObjectNode rec, Account account, String dataClass) {
        return rec.path("_account").asText().equals(account.username) && rec.path("_class").asText().equals(dataClass);
    }

    // ---- seed lists (publish.example, api.example, seeds.example)

    private void publish(Exchange ex) throws IOException {
        Device device = device(ex);
        JsonNode bookmarks = parse(ex.param("object"));
        String title = ex.param("title", "").trim();
        if (device == null) {
            ex.send(403, "text/plain", "Unknown device");
        } else if (title.isEmpty() || bookmarks == null || !bookmarks.isArray()) {
            ex.send(400, "text/plain", "Missing title or list");
        } else {
            ObjectNode set = NODES.objectNode();
            set.put("guid", UUID.randomUUID().toString());
            set.put("name", title);
            set.put("description", ex.param("description"));
            set.put("username", device.account.username);
            set.put("isadult", Boolean.parseBoolean(ex.param("isadult")));
            ArrayNode list = set.putArray("bookmarks");
            for (JsonNode b : bookmarks) {
                ObjectNode entry = list.addObject();
                entry.put("name", b.path("name").asText());
                entry.put("title", b.path("title").getTextValue());
            }
            set.put("size", ex.param("object").getBytes(StandardCharsets.UTF_8).length);
            set.put("accessed", 0);
            set.put("created", System.currentTimeMillis());
            seedSets.add(0, set);
            ex.send(200, "text/plain", set.get("guid").asText());
        }
    }

    private void seeds(Exchange ex) throws IOException {
        boolean adult = Boolean.parseBoolean(ex.param("isadult"));
        List<ObjectNode> shown = new ArrayList<ObjectNode>();
        for (ObjectNode set : seedSets) {
            if (adult || !set.path("isadult").asBoolean()) {
                ObjectNode copy = copy(set);
                copy.remove("bookmarks");
                shown.add(copy);
            }
        }
        sortNewestFirst(shown);
        ex.json(200, page(shown, ex));
    }

    private void seed(Exchange ex) throws IOException {
        for (ObjectNode set : seedSets) {
            if (set.path("guid").asText().equals(ex.param("id"))) {
                set.put("accessed", set.path("accessed").asLong() + 1);
                ex.json(200, set.get("bookmarks"));
                return;
            }
        }
        ex.send(404, "text/plain", "No such seed list");
    }

    // ---- blog comments (api.example, service.example)

    private void addComment(Exchange ex) throws IOException {
        ObjectNode comment = parseObject(decrypt(COMMENT_PASSWORD, ex.param("object")));
        if (comment == null || comment.path("name").asText().isEmpty() || comment.path("objectId").asText().isEmpty()
                || comment.path("comment").asText().trim().isEmpty()) {
            ex.send(400, "text/plain", "Bad comment");
            return;
        }
        comment.remove("status");
        comment.put("guid", UUID.randomUUID().toString());
        comment.put("created", System.currentTimeMillis());
        comments.add(0, comment);
        ex.send(200, "text/plain", comment.get("guid").asText());
    }

    private List<ObjectNode> commentsOn(Exchange ex) {
        List<ObjectNode> found = new ArrayList<ObjectNode>();
        String type = ex.param("oyc");
        for (ObjectNode c : comments) {
            if (c.path("objectId").asText().equalsIgnoreCase(ex.param("oid", ""))
                    && (type == null || type.equals(c.path("objectType").asText()))) {
                found.add(c);
            }
        }
        return found;
    }

    private void listComments(Exchange ex) throws IOException {
        ex.json(200, page(commentsOn(ex), ex));
    }

    private void countComments(Exchange ex) throws IOException {
        ex.send(200, "text/plain", String.valueOf(commentsOn(ex).size()));
    }

    private void deleteComment(Exchange ex) throws IOException {
        ObjectNode target = parseObject(decrypt(DELETE_PASSWORD, ex.param("object")));
        String user = decrypt(DELETE_PASSWORD, ex.param("id"));
        if (target == null || user == null) {
            ex.send(400, "text/plain", "Bad request");
            return;
        }
        ObjectNode found = null;
        for (ObjectNode c : comments) {
            boolean same = target.has("guid") && !target.path("guid").isNull()
                    ? c.path("guid").asText().equals(target.path("guid").asText())
                    : c.path("objectId").asText().equals(target.path("objectId").asText())
                            && c.path("name").asText().equals(target.path("name").asText())
                            && c.path("comment").asText().equals(target.path("comment").asText());
            if (same) {
                found = c;
                break;
            }
        }
        if (found == null) {
            ex.send(404, "text/plain", "No such comment");
        } else if (!found.path("objectId").asText().equalsIgnoreCase(user + ".tumblr.com")) {
            // only the owner of the blog a comment is on may remove it
            ex.send(403, "text/plain", "Not your blog");
        } else {
            comments.remove(found);
            ex.send(200, "text/plain", "");
        }
    }

    // ---- lounge (api.example)

    private void checkin(Exchange ex, boolean in) throws IOException {
        String user = decrypt(COMMENT_PASSWORD, ex.param("object"));
        if (user == null || user.trim().isEmpty()) {
            ex.send(400, "text/plain", "Bad user");
            return;
        }
        for (Iterator<ObjectNode> it = lounge.iterator(); it.hasNext();) {
            if (it.next().path("username").asText().equalsIgnoreCase(user)) {
                it.remove();
            }
        }
        if (in) {
            ObjectNode checkin = NODES.objectNode();
            checkin.put("username", user);
            checkin.put("created", System.currentTimeMillis());
            lounge.add(0, checkin);
        }
        ex.send(200, "text/plain", "");
    }

    private void checkins(Exchange ex) throws IOException {
        ex.json(200, page(lounge, ex));
    }

    // ---- helpers

    /** The page pn (0-based) of ps entries. */
    private static ArrayNode page(List<ObjectNode> all, Exchange ex) {
        int ps = Math.max(1, ex.intParam("ps", 20));
        int pn = Math.max(0, ex.intParam("pn", 0));
        ArrayNode out = NODES.arrayNode();
        for (int i = pn * ps; i < all.size() && i < (pn + 1) * ps; i++) {
            out.add(all.get(i));
        }
        return out;
    }

    private static void sortNewestFirst(List<ObjectNode> list) {
        list.sort((a, b) -> Long.compare(b.path("created").asLong(), a.path("created").asLong()));
    }

    /** A copy of the object's fields (the values themselves are shared). */
    private static ObjectNode copy(JsonNode node) {
        ObjectNode out = NODES.objectNode();
        out.putAll((ObjectNode) node);
        return out;
    }

    private static JsonNode parse(String json) {
        try {
            return json == null ? null : Exchange.MAPPER.readTree(json);
        } catch (IOException e) {
            return null;
        }
    }

    private static ObjectNode parseObject(String json) {
        JsonNode node = parse(json);
        return node instanceof ObjectNode ? (ObjectNode) node : null;
    }

    /**
     * Undoes the app's StringEncryptor: Base64 of salt (16) + iv (16) + AES/CBC/PKCS5 ciphertext,
     * key PBKDF2WithHmacSHA1(password, salt, 1000, 128 bits). Null when it does not decrypt.
     */
    static String decrypt(String password, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] all = Base64.getDecoder().decode(text.trim());
            if (all.length < 48) {
                return null;
            }
            byte[] salt = Arrays.copyOfRange(all, 0, 16);
            byte[] iv = Arrays.copyOfRange(all, 16, 32);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 128)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return new String(cipher.doFinal(all, 32, all.length - 32), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String hash(String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
