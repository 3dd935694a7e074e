/*
 * Stand-in server (not part of the app): the 500px API v1 (api.500px.com) over the users and
 * photos of stubs/server/data/px500.json: feature streams, categories (only/exclude), a user's
 * photos and favourites, search by term or tag, profiles and friends, paged 1-based with rpp;
 * and the photo and userpic bytes (pcdn.500px.net, pacdn.500px.org).
 */
package standin;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Px500 implements StandInServer.Handler {
    private static final Pattern FRIENDS = Pattern.compile("/v1/users/(\\d+)/friends");
    private static final Pattern PHOTO = Pattern.compile("/(\\d+)/([1-4])\\.jpg");
    private static final Pattern USERPIC = Pattern.compile("/(\\d+)/(\\d+)\\.jpg");

    private final Map<String, String> categories = new LinkedHashMap<String, String>();
    private final Map<Integer, JsonNode> users = new LinkedHashMap<Integer, JsonNode>();
    private final List<JsonNode> photos = new ArrayList<JsonNode>();

    Px500(Data data) {
        JsonNode root = data.read("px500.json");
        for (Iterator<Map.Entry<String, JsonNode>> it = root.get("categories").getFields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            categories.put(e.getKey(), e.getValue().getTextValue());
        }
        for (JsonNode u : root.get("users")) {
            users.put(u.get("id").getIntValue(), u);
        }
        for (JsonNode p : root.get("photos")) {
            photos.add(p);
        }
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String host = ex.host();
        String path = ex.path();
        if (host.equals("pcdn.500px.net")) {
            Matcher m = PHOTO.matcher(path);
            JsonNode p = m.matches() ? photo(Integer.parseInt(m.group(1))) : null;
            if (p != null) {
                int size = Integer.parseInt(m.group(2));
                int w = p.get("width").getIntValue(), h = p.get("height").getIntValue();
                if (size < 4) {
                    w = h = new int[] {70, 140, 280}[size - 1];
                } else {
                    int longest = Math.max(w, h);
                    w = w * 900 / longest;
                    h = h * 900 / longest;
                }
                Media.send(ex, w, h);
            }
            return;
        }
        if (host.equals("pacdn.500px.org")) {
            Matcher m = USERPIC.matcher(path);
            if (m.matches() && users.containsKey(Integer.parseInt(m.group(1)))) {
                int side = 75 * Math.max(1, Math.min(4, Integer.parseInt(m.group(2))));
                Media.send(ex, side, side);
            }
            return;
        }
        if (ex.param("consumer_key") == null) {
            error(ex, 401, "Unauthorized");
            return;
        }
        if (path.equals("/v1/photos")) {
            stream(ex);
        } else if (path.equals("/v1/photos/search")) {
            search(ex);
        } else if (path.equals("/v1/users/show")) {
            JsonNode u = user(ex.param("id"), ex.param("username"));
            if (u == null) {
                error(ex, 404, "Not Found");
            } else {
                ObjectNode out = Exchange.MAPPER.createObjectNode();
                out.put("user", full(u));
                ex.json(200, out);
            }
        } else {
            Matcher m = FRIENDS.matcher(path);
            if (m.matches()) {
                friends(ex, Integer.parseInt(m.group(1)));
            }
        }
    }

    /** GET /v1/photos: feature (required), only, exclude, user_id or username, sort, paging. */
    private void stream(Exchange ex) throws IOException {
        String feature = ex.param("feature");
        if (feature == null) {
            error(ex, 400, "Bad Request");
            return;
        }
        List<JsonNode> found = new ArrayList<JsonNode>();
        if (feature.equals("user") || feature.equals("user_favorites")) {
            JsonNode u = user(ex.param("user_id"), ex.param("username"));
            if (u == null) {
                error(ex, 404, "Not Found");
                return;
            }
            if (feature.equals("user")) {
                for (JsonNode p : photos) {
                    if (p.get("user_id").getIntValue() == u.get("id").getIntValue()) {
                        found.add(p);
                    }
                }
            } else {
                for (JsonNode id : u.get("favorites")) {
                    found.add(photo(id.getIntValue()));
                }
            }
        } else {
            for (JsonNode p : photos) {
                // the fresh streams hold every photo (newest first by default); the others their flag
                if (feature.startsWith("fresh_") || has(p.get("features"), feature)) {
                    found.add(p);
                }
            }
        }
        String only = ex.param("only");
        String exclude = ex.param("exclude");
        List<JsonNode> kept = new ArrayList<JsonNode>();
        for (JsonNode p : found) {
            String cat = categories.get(p.get("category").asText());
            if ((only == null || in(only, cat)) && (exclude == null || !in(exclude, cat))) {
                kept.add(p);
            }
        }
        ObjectNode out = page(ex, kept);
        out.put("feature", feature);
        ObjectNode filters = out.putObject("filters");
        filters.put("category", only == null ? (JsonNode) null : Exchange.MAPPER.getNodeFactory().textNode(only));
        filters.put("exclude", exclude == null ? (JsonNode) null : Exchange.MAPPER.getNodeFactory().textNode(exclude));
        ex.json(200, out);
    }

    /** GET /v1/photos/search: term (every word in name, description or tags) or tag. */
    private void search(Exchange ex) throws IOException {
        String term = ex.param("term");
        String tag = ex.param("tag");
        if ((term == null || term.trim().isEmpty()) && (tag == null || tag.trim().isEmpty())) {
            error(ex, 400, "Bad Request");
            return;
        }
        List<JsonNode> kept = new ArrayList<JsonNode>();
        for (JsonNode p : photos) {
            if (tag != null ? has(p.get("tags"), tag.toLowerCase(Locale.ROOT)) : words(p, term)) {
                kept.add(p);
            }
        }
        ex.json(200, page(ex, kept));
    }

    private void friends(Exchange ex, int id) throws IOException {
        JsonNode u = users.get(id);
        if (u == null) {
            error(ex, 404, "Not Found");
            return;
        }
        int rpp = Math.max(1, Math.min(100, ex.intParam("rpp", 20)));
        int page = Math.max(1, ex.intParam("page", 1));
        JsonNode friends = u.get("friends");
        ObjectNode out = Exchange.MAPPER.createObjectNode();
        out.put("page", page);
        out.put("friends_count", friends.size());
        out.put("friends_pages", (friends.size() + rpp - 1) / rpp);
        ArrayNode list = out.putArray("friends");
        for (int i = (page - 1) * rpp; i < friends.size() && i < page * rpp; i++) {
            list.add(brief(users.get(friends.get(i).getIntValue())));
        }
        ex.json(200, out);
    }

    /** Sorts (sort, newest first by default), then cuts page (from 1) of rpp photos. */
    private ObjectNode page(Exchange ex, List<JsonNode> list) {
        final String sort = ex.param("sort", "created_at");
        Collections.sort(list, new Comparator<JsonNode>() {
            public int compare(JsonNode a, JsonNode b) {
                JsonNode x = a.get(sort), y = b.get(sort);
                if (x == null || y == null) {
                    x = a.get("created_at");
                    y = b.get("created_at");
                }
                return x.isNumber() ? Double.compare(y.asDouble(), x.asDouble()) : y.asText().compareTo(x.asText());
            }
        });
        int rpp = Math.max(1, Math.min(100, ex.intParam("rpp", 20)));
        int page = Math.max(1, ex.intParam("page", 1));
        int size = Math.max(1, Math.min(4, ex.intParam("image_size", 1)));
        ObjectNode out = Exchange.MAPPER.createObjectNode();
        out.put("current_page", page);
        out.put("total_pages", (list.size() + rpp - 1) / rpp);
        out.put("total_items", list.size());
        ArrayNode items = out.putArray("photos");
        for (int i = (page - 1) * rpp; i < list.size() && i < page * rpp; i++) {
            JsonNode p = list.get(i);
            ObjectNode o = items.addObject();
            for (String key : new String[] {"id", "name", "description", "category", "created_at", "rating", "times_viewed", "votes_count", "favorites_count", "width", "height"}) {
                o.put(key, p.get(key));
            }
            // The comment count is always 0 in this stub, whereas 500px reports each photo's real
            // number of comments.
            o.put("comments_count", 0);
            o.put("image_url", "http://pcdn.500px.net/" + p.get("id").getIntValue() + "/" + size + ".jpg");
            o.put("user", brief(users.get(p.get("user_id").getIntValue())));
        }
        return out;
    }

    private ObjectNode brief(JsonNode u) {
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        for (String key : new String[] {"id", "username", "firstname", "lastname", "fullname", "city", "country"}) {
            o.put(key, u.get(key));
        }
        o.put("userpic_url", "http://pacdn.500px.org/" + u.get("id").getIntValue() + "/1.jpg");
        return o;
    }

    private ObjectNode full(JsonNode u) {
        ObjectNode o = brief(u);
        for (String key : new String[] {"about", "state", "domain", "birthday", "affection"}) {
            o.put(key, u.get(key));
        }
        int id = u.get("id").getIntValue();
        int photosCount = 0, inFavorites = 0, followers = 0;
        for (JsonNode p : photos) {
            if (p.get("user_id").getIntValue() == id) {
                photosCount++;
            }
        }
        for (JsonNode other : users.values()) {
            if (has(other.get("friends"), String.valueOf(id))) {
                followers++;
            }
            for (JsonNode fav : other.get("favorites")) {
                JsonNode p = photo(fav.getIntValue());
                if (p != null && p.get("user_id").getIntValue() == id) {
                    inFavorites++;
                }
            }
        }
        o.put("photos_count", photosCount);
        o.put("friends_count", u.get("friends").size());
        o.put("followers_count", followers);
        o.put("in_favorites_count", inFavorites);
        return o;
    }

    private JsonNode user(String id, String username) {
        for (JsonNode u : users.values()) {
            if (u.get("id").asText().equals(id) || u.get("username").getTextValue().equalsIgnoreCase(String.valueOf(username))) {
                return u;
            }
        }
        return null;
    }

    private JsonNode photo(int id) {
        for (JsonNode p : photos) {
            if (p.get("id").getIntValue() == id) {
                return p;
            }
        }
        return null;
    }

    private static boolean has(JsonNode array, String value) {
        for (JsonNode v : array) {
            if (v.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** A comma separated list of category names holds the name. */
    private static boolean in(String list, String name) {
        for (String c : list.split(",")) {
            if (c.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean words(JsonNode p, String term) {
        String text = (p.get("name").asText() + " " + p.get("description").asText() + " " + p.get("tags").toString()).toLowerCase(Locale.ROOT);
        for (String w : term.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!w.isEmpty() && !text.contains(w)) {
                return false;
            }
        }
        return true;
    }

    private static void error(Exchange ex, int status, String error) throws IOException {
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        o.put("status", status);
        o.put("error", error);
        ex.json(status, o);
    }
}
