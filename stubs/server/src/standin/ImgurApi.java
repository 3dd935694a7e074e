/*
 * Stand-in server (not part of the app): the Imgur API v3 gallery (api.imgur.com) over the items
 * of stubs/server/data/imgur.json: the hot, top and user sections (any other section name is
 * searched as a term), subreddit galleries and gallery search, sorted by time or score and cut
 * into pages of page_size counted from 0; a Client-ID is required. Also the image bytes,
 * thumbnails by suffix (i.imgur.com).
 */
package standin;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ImgurApi implements StandInServer.Handler {
    private static final Pattern GALLERY = Pattern.compile("/3/gallery/(?:(r)/)?([^/]+)(?:/([a-z]+))?(?:/(\\d+))?(?:\\.json)?");
    private static final Pattern IMAGE = Pattern.compile("/([A-Za-z0-9]{7})([sbtmlh]?)\\.(?:jpg|png|gif)");

    private final int pageSize;
    private final List<String> subreddits = new ArrayList<String>();
    private final List<JsonNode> items = new ArrayList<JsonNode>();

    ImgurApi(Data data) {
        JsonNode root = data.read("imgur.json");
        pageSize = root.get("page_size").getIntValue();
        for (JsonNode s : root.get("subreddits")) {
            subreddits.add(s.getTextValue());
        }
        for (JsonNode item : root.get("items")) {
            items.add(item);
        }
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String path = ex.path().replaceAll("/{2,}", "/");
        if (ex.host().equals("i.imgur.com")) {
            image(ex, path);
            return;
        }
        String auth = ex.header("Authorization");
        if (auth == null || !auth.startsWith("Client-ID ")) {
            error(ex, 401, "Authentication required", path);
            return;
        }
        List<JsonNode> list = new ArrayList<JsonNode>();
        String sort = "viral";
        int page = 0;
        Matcher m = GALLERY.matcher(path);
        if (path.equals("/3/gallery/search") || path.equals("/3/gallery/search.json")) {
            search(ex.param("q", ""), list);
            page = ex.intParam("page", 0);
        } else if (m.matches()) {
            String name = m.group(2);
            sort = m.group(3) == null ? "viral" : m.group(3);
            page = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
            if (m.group(1) != null) {
                if (!contains(subreddits, name)) {
                    error(ex, 404, "Subreddit not found", path);
                    return;
                }
                for (JsonNode item : items) {
                    if (name.equalsIgnoreCase(item.get("subreddit").asText())) {
                        list.add(item);
                    }
                }
            } else if (name.equals("hot") || name.equals("top") || name.equals("user")) {
                for (JsonNode item : items) {
                    for (JsonNode s : item.get("sections")) {
                        if (s.getTextValue().equals(name)) {
                            list.add(item);
                        }
                    }
                }
            } else {
                search(name, list);
            }
        } else {
            return;
        }
        final boolean byTime = sort.equals("time");
        Collections.sort(list, new Comparator<JsonNode>() {
            public int compare(JsonNode a, JsonNode b) {
                String key = byTime ? "datetime" : "score";
                return Long.compare(b.get(key).asLong(), a.get(key).asLong());
            }
        });
        ObjectNode out = Exchange.MAPPER.createObjectNode();
        ArrayNode data = out.putArray("data");
        for (int i = page * pageSize; i >= 0 && i < list.size() && i < (page + 1) * pageSize; i++) {
            data.add(item(list.get(i)));
        }
        out.put("success", true);
        out.put("status", 200);
        ex.json(200, out);
    }

    /** Items whose title or tags hold every word of the term. */
    private void search(String term, List<JsonNode> list) {
        String[] words = term.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (JsonNode item : items) {
            String text = (item.get("title").asText() + " " + item.get("tags").toString()).toLowerCase(Locale.ROOT);
            boolean all = words.length > 0 && !words[0].isEmpty();
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all) {
                list.add(item);
            }
        }
    }

    private ObjectNode item(JsonNode item) {
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        String id = item.get("id").getTextValue();
        boolean album = item.path("is_album").asBoolean();
        o.put("id", id);
        o.put("title", item.get("title"));
        o.put("datetime", item.get("datetime"));
        o.put("score", item.get("score"));
        o.put("section", item.get("subreddit"));
        // Every item is reported as not NSFW here, whereas the Imgur API gives each gallery item's
        // own nsfw flag.
        o.put("nsfw", false);
        o.put("is_album", album);
        if (album) {
            o.put("cover", item.get("cover"));
            o.put("cover_width", item.get("cover_width"));
            o.put("cover_height", item.get("cover_height"));
            o.put("link", "http://imgur.com/a/" + id);
        } else {
            // The type is always image/jpeg, animated is always false and the link always ends in
            // .jpg in this stub, whereas Imgur reports each image's real MIME type and animated
            // flag.
            o.put("type", "image/jpeg");
            o.put("animated", false);
            o.put("width", item.get("width"));
            o.put("height", item.get("height"));
            o.put("link", "http://i.imgur.com/" + id + ".jpg");
        }
        return o;
    }

    /** An image or album cover by id, at the size its suffix names. */
    private void image(Exchange ex, String path) throws IOException {
        Matcher m = IMAGE.matcher(path);
        if (!m.matches()) {
            return;
        }
        for (JsonNode item : items) {
            boolean album = item.path("is_album").asBoolean();
            String id = album ? item.get("cover").getTextValue() : item.get("id").getTextValue();
            if (id.equals(m.group(1))) {
                int w = item.get(album ? "cover_width" : "width").getIntValue();
                int h = item.get(album ? "cover_height" : "height").getIntValue();
                String suffix = m.group(2);
                int side = suffix.isEmpty() ? 0 : new int[] {90, 160, 160, 320, 640, 1024}["sbtmlh".indexOf(suffix)];
                if (suffix.equals("s") || suffix.equals("b")) {
                    w = h = side;
                } else if (side > 0 && Math.max(w, h) > side) {
                    int longest = Math.max(w, h);
                    w = w * side / longest;
                    h = h * side / longest;
                }
                Media.send(ex, w, h);
                return;
            }
        }
    }

    private static boolean contains(List<String> list, String name) {
        for (String s : list) {
            if (s.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static void error(Exchange ex, int status, String message, String path) throws IOException {
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        ObjectNode data = o.putObject("data");
        data.put("error", message);
        data.put("request", path);
        data.put("method", ex.method());
        o.put("success", false);
        o.put("status", status);
        ex.json(status, o);
    }
}
