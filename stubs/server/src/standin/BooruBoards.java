/*
 * Stand-in server (not part of the app): booru image boards over the posts of
 * stubs/server/data/booru.json, one store per board (mirrors share their main board's):
 * post/index.json by GET or POST with page (from 1), limit and tags (all must match; "-tag"
 * excludes; "rating:s|q|e" and "-rating:" filter the rating), newest first, up to the board's
 * tag limit. Danbooru-style boards give relative file and preview urls and no jpeg_url; Moebooru
 * ones absolute urls. Also tag/index.json, artist/index.json and the image bytes.
 */
package standin;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BooruBoards implements StandInServer.Handler {
    private static final Pattern IMAGE = Pattern.compile("/(image|jpeg|data|data/preview)/([0-9a-f]{32})\\.jpg");

    private final JsonNode boards;

    BooruBoards(Data data) {
        boards = data.read("booru.json").get("boards");
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String host = ex.host();
        JsonNode board = boards.get(host.toLowerCase(Locale.ROOT));
        if (board == null) {
            return;
        }
        if (board.has("mirror")) {
            board = boards.get(board.get("mirror").getTextValue());
        }
        List<JsonNode> posts = new ArrayList<JsonNode>();
        for (JsonNode p : board.get("posts")) {
            posts.add(p);
        }
        Collections.sort(posts, new Comparator<JsonNode>() {
            public int compare(JsonNode a, JsonNode b) {
                return b.get("id").getIntValue() - a.get("id").getIntValue();
            }
        });
        String path = ex.path();
        Matcher m = IMAGE.matcher(path);
        if (m.matches()) {
            for (JsonNode p : posts) {
                if (p.get("md5").getTextValue().equals(m.group(2))) {
                    int w = p.get("width").getIntValue(), h = p.get("height").getIntValue();
                    if (m.group(1).equals("data/preview")) {
                        int longest = Math.max(w, h);
                        w = w * 150 / longest;
                        h = h * 150 / longest;
                    }
                    Media.send(ex, w, h);
                }
            }
        } else if (path.equals("/post/index.json")) {
            index(ex, host, board, posts);
        } else if (path.equals("/tag/index.json")) {
            Map<String, Integer> counts = new TreeMap<String, Integer>();
            for (JsonNode p : posts) {
                for (String t : p.get("tags").getTextValue().split(" ")) {
                    counts.put(t, counts.containsKey(t) ? counts.get(t) + 1 : 1);
                }
            }
            ArrayNode out = Exchange.MAPPER.createArrayNode();
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                if (ex.param("name") == null || e.getKey().equals(ex.param("name"))) {
                    ObjectNode o = out.addObject();
                    o.put("name", e.getKey());
                    o.put("count", e.getValue());
                }
            }
            ex.json(200, out);
        } else if (path.equals("/artist/index.json")) {
            Map<String, Integer> artists = new LinkedHashMap<String, Integer>();
            for (JsonNode p : posts) {
                if (!artists.containsKey(p.get("author").getTextValue())) {
                    artists.put(p.get("author").getTextValue(), artists.size() + 1);
                }
            }
            ArrayNode out = Exchange.MAPPER.createArrayNode();
            for (Map.Entry<String, Integer> e : artists.entrySet()) {
                if (ex.param("name") == null || e.getKey().equals(ex.param("name"))) {
                    ObjectNode o = out.addObject();
                    // Artist ids are only the order in which authors first appear among the
                    // newest-first posts, so they shift as posts are added, unlike the fixed ids a
                    // real board gives its artists.
                    o.put("id", e.getValue());
                    o.put("name", e.getKey());
                }
            }
            ex.json(200, out);
        }
    }

    private void index(Exchange ex, String host, JsonNode board, List<JsonNode> posts) throws IOException {
        String[] tags = ex.param("tags", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (tags.length == 1 && tags[0].isEmpty()) {
            tags = new String[0];
        }
        if (tags.length > board.get("tag_limit").getIntValue()) {
            ObjectNode o = Exchange.MAPPER.createObjectNode();
            o.put("success", false);
            o.put("reason", "You can only search up to " + board.get("tag_limit").getIntValue() + " tags at once");
            ex.json(422, o);
            return;
        }
        int limit = Math.max(1, Math.min(100, ex.intParam("limit", 16)));
        int page = Math.max(1, ex.intParam("page", 1));
        List<JsonNode> found = new ArrayList<JsonNode>();
        for (JsonNode p : posts) {
            if (matches(p, tags)) {
                found.add(p);
            }
        }
        boolean danbooru = "danbooru".equals(board.get("style").getTextValue());
        String prefix = danbooru ? "" : "http://" + host;
        ArrayNode out = Exchange.MAPPER.createArrayNode();
        for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
            JsonNode p = found.get(i);
            String md5 = p.get("md5").getTextValue();
            int w = p.get("width").getIntValue(), h = p.get("height").getIntValue();
            ObjectNode o = out.addObject();
            for (String key : new String[] {"id", "tags", "author", "rating", "width", "height", "md5", "created_at"}) {
                o.put(key, p.get(key));
            }
            // Score is always 0 and status always active here, while a real board reports each
            // post's own score and status.
            o.put("score", 0);
            o.put("status", "active");
            o.put("file_url", prefix + (danbooru ? "/data/" : "/image/") + md5 + ".jpg");
            o.put("preview_url", prefix + "/data/preview/" + md5 + ".jpg");
            o.put("preview_width", w * 150 / Math.max(w, h));
            o.put("preview_height", h * 150 / Math.max(w, h));
            if (!danbooru) {
                o.put("jpeg_url", prefix + "/jpeg/" + md5 + ".jpg");
                o.put("jpeg_width", w);
                o.put("jpeg_height", h);
            }
        }
        ex.json(200, out);
    }

    private static boolean matches(JsonNode p, String[] tags) {
        List<String> own = new ArrayList<String>();
        Collections.addAll(own, p.get("tags").getTextValue().split(" "));
        String rating = p.get("rating").getTextValue();
        for (String t : tags) {
            boolean not = t.startsWith("-");
            String tag = not ? t.substring(1) : t;
            // Only a leading "-" and the rating: prefix are special here; any other metatag that
            // real boards accept, such as order:, is taken as a plain tag and so matches no post.
            boolean has = tag.startsWith("rating:") ? tag.substring(7).startsWith(rating) : own.contains(tag);
            if (has == not) {
                return false;
            }
        }
        return true;
    }
}
