/*
 * Stand-in server (not part of the app): the Instagram API v1 (api.instagram.com) over the users
 * and media of stubs/server/data/instagram.json: popular media, a tag's and a user's recent media
 * (newest first, page_size per page, continued by the next_url it gives), user details, search,
 * follows and followed-by; and the picture bytes (scontent.cdninstagram.com).
 */
package standin;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class InstagramApi implements StandInServer.Handler {
    private static final Pattern TAG = Pattern.compile("/v1/tags/([^/]+)/media/recent");
    private static final Pattern USER = Pattern.compile("/v1/users/(\\d+)(/media/recent|/follows|/followed-by)?");
    private static final Pattern IMAGE = Pattern.compile("/(\\d+)_([567])\\.jpg");
    private static final Pattern PROFILE = Pattern.compile("/profile_(\\d+)\\.jpg");

    private final int pageSize;
    private final Map<String, JsonNode> users = new LinkedHashMap<String, JsonNode>();
    private final List<JsonNode> media = new ArrayList<JsonNode>();

    InstagramApi(Data data) {
        JsonNode root = data.read("instagram.json");
        pageSize = root.get("page_size").getIntValue();
        for (JsonNode u : root.get("users")) {
            users.put(u.get("id").getTextValue(), u);
        }
        for (JsonNode m : root.get("media")) {
            media.add(m);
        }
        // newest first; ids grow with time, so they serve as the paging cursor
        Collections.sort(media, new Comparator<JsonNode>() {
            public int compare(JsonNode a, JsonNode b) {
                return Long.compare(b.get("id").asLong(), a.get("id").asLong());
            }
        });
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String path = ex.path().replaceAll("/{2,}", "/");
        if (ex.host().equals("scontent.cdninstagram.com")) {
            Matcher m = IMAGE.matcher(path);
            if (m.matches() && find(m.group(1)) != null) {
                int side = new int[] {150, 306, 612}[m.group(2).charAt(0) - '5'];
                Media.send(ex, side, side);
            } else if ((m = PROFILE.matcher(path)).matches() && users.containsKey(m.group(1))) {
                Media.send(ex, 150, 150);
            }
            return;
        }
        String clientId = ex.param("client_id");
        if (clientId == null) {
            error(ex, "OAuthParameterException", "Missing client_id or access_token URL parameter.");
            return;
        }
        // next urls keep the scheme the request came by
        String server = (ex.secure() ? "https" : "http") + "://api.instagram.com/v1";
        Matcher m;
        if (path.equals("/v1/media/popular")) {
            List<JsonNode> list = new ArrayList<JsonNode>(media);
            Collections.sort(list, new Comparator<JsonNode>() {
                public int compare(JsonNode a, JsonNode b) {
                    return b.get("likes").getIntValue() - a.get("likes").getIntValue();
                }
            });
            ObjectNode out = envelope();
            out.putObject("pagination");
            ArrayNode data = out.putArray("data");
            for (JsonNode item : list.subList(0, Math.min(20, list.size()))) {
                data.add(item(item));
            }
            ex.json(200, out);
        } else if (path.equals("/v1/users/search")) {
            String q = ex.param("q", "").toLowerCase();
            ObjectNode out = envelope();
            ArrayNode data = out.putArray("data");
            for (JsonNode u : users.values()) {
                if (!q.isEmpty() && u.get("username").getTextValue().toLowerCase().startsWith(q)) {
                    data.add(brief(u));
                }
            }
            ex.json(200, out);
        } else if ((m = TAG.matcher(path)).matches()) {
            String tag = m.group(1).toLowerCase();
            List<JsonNode> list = new ArrayList<JsonNode>();
            for (JsonNode item : media) {
                for (JsonNode t : item.get("tags")) {
                    if (t.getTextValue().toLowerCase().equals(tag)) {
                        list.add(item);
                    }
                }
            }
            page(ex, list, server + "/tags/" + URLEncoder.encode(m.group(1), "UTF-8").replace("+", "%20") + "/media/recent?client_id=" + clientId, "max_tag_id");
        } else if ((m = USER.matcher(path)).matches()) {
            JsonNode u = users.get(m.group(1));
            if (u == null) {
                error(ex, "APINotFoundError", "this user does not exist");
            } else if (m.group(2) == null) {
                ObjectNode out = envelope();
                out.put("data", details(u));
                ex.json(200, out);
            } else if (m.group(2).equals("/media/recent")) {
                List<JsonNode> list = new ArrayList<JsonNode>();
                long minId = Long.parseLong(ex.param("min_id", "0"));
                for (JsonNode item : media) {
                    if (item.get("user").getTextValue().equals(m.group(1)) && item.get("id").asLong() > minId) {
                        list.add(item);
                    }
                }
                page(ex, list, server + "/users/" + m.group(1) + "/media/recent?client_id=" + clientId, "max_id");
            } else {
                List<JsonNode> list = new ArrayList<JsonNode>();
                if (m.group(2).equals("/follows")) {
                    for (JsonNode id : u.get("follows")) {
                        list.add(users.get(id.getTextValue()));
                    }
                } else {
                    for (JsonNode other : users.values()) {
                        if (follows(other, m.group(1))) {
                            list.add(other);
                        }
                    }
                }
                ObjectNode out = envelope();
                // The pagination object stays empty and the whole list is sent at once, whereas
                // the Instagram API pages follows and followed-by lists with a next cursor.
                out.putObject("pagination");
                ArrayNode data = out.putArray("data");
                for (JsonNode other : list) {
                    data.add(brief(other));
                }
                ex.json(200, out);
            }
        }
    }

    /**
     * One page of newest-first media: those older than the cursor parameter, page_size of them,
     * and a next_url naming the last one when more remain.
     */
    private void page(Exchange ex, List<JsonNode> list, String base, String cursor) throws IOException {
        long before = Long.parseLong(ex.param(cursor, String.valueOf(Long.MAX_VALUE)));
        List<JsonNode> older = new ArrayList<JsonNode>();
        for (JsonNode item : list) {
            if (item.get("id").asLong() < before) {
                older.add(item);
            }
        }
        ObjectNode out = envelope();
        ObjectNode pagination = out.putObject("pagination");
        ArrayNode data = out.putArray("data");
        List<JsonNode> page = older.subList(0, Math.min(pageSize, older.size()));
        for (JsonNode item : page) {
            data.add(item(item));
        }
        if (older.size() > pageSize) {
            String last = page.get(page.size() - 1).get("id").getTextValue();
            pagination.put("next_" + cursor, last);
            pagination.put("next_url", base + "&" + cursor + "=" + last);
        }
        ex.json(200, out);
    }

    private ObjectNode item(JsonNode m) {
        String id = m.get("id").getTextValue();
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        o.put("id", id);
        o.put("type", m.get("type"));
        o.put("link", "http://instagram.com/p/" + id + "/");
        o.put("tags", m.get("tags"));
        o.put("created_time", m.get("created_time").asText());
        // The likes object holds only a count in this stub, whereas the Instagram API also lists
        // some of the liking users under data.
        o.putObject("likes").put("count", m.get("likes").getIntValue());
        if (m.get("caption").isNull()) {
            o.putNull("caption");
        } else {
            ObjectNode caption = o.putObject("caption");
            caption.put("id", "c" + id);
            caption.put("text", m.get("caption").getTextValue());
            caption.put("created_time", m.get("created_time").asText());
        }
        ObjectNode images = o.putObject("images");
        String[] names = {"thumbnail", "low_resolution", "standard_resolution"};
        for (int i = 0; i < 3; i++) {
            ObjectNode size = images.putObject(names[i]);
            int side = new int[] {150, 306, 612}[i];
            size.put("url", "http://scontent.cdninstagram.com/" + id + "_" + (5 + i) + ".jpg");
            size.put("width", side);
            size.put("height", side);
        }
        if ("video".equals(m.get("type").getTextValue())) {
            ObjectNode video = o.putObject("videos").putObject("standard_resolution");
            video.put("url", "http://scontent.cdninstagram.com/" + id + "_101.mp4");
            video.put("width", 640);
            video.put("height", 640);
        }
        o.put("user", brief(users.get(m.get("user").getTextValue())));
        return o;
    }

    private ObjectNode brief(JsonNode u) {
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        o.put("id", u.get("id"));
        o.put("username", u.get("username"));
        o.put("full_name", u.get("full_name"));
        o.put("profile_picture", "http://scontent.cdninstagram.com/profile_" + u.get("id").getTextValue() + ".jpg");
        return o;
    }

    private ObjectNode details(JsonNode u) {
        ObjectNode o = brief(u);
        o.put("bio", u.get("bio"));
        o.put("website", u.get("website"));
        String id = u.get("id").getTextValue();
        int count = 0, followers = 0;
        for (JsonNode item : media) {
            if (item.get("user").getTextValue().equals(id)) {
                count++;
            }
        }
        for (JsonNode other : users.values()) {
            if (follows(other, id)) {
                followers++;
            }
        }
        ObjectNode counts = o.putObject("counts");
        counts.put("media", count);
        counts.put("follows", u.get("follows").size());
        counts.put("followed_by", followers);
        return o;
    }

    private static boolean follows(JsonNode user, String id) {
        for (JsonNode f : user.get("follows")) {
            if (f.getTextValue().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private JsonNode find(String id) {
        for (JsonNode item : media) {
            if (item.get("id").getTextValue().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static ObjectNode envelope() {
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        o.putObject("meta").put("code", 200);
        return o;
    }

    private static void error(Exchange ex, String type, String message) throws IOException {
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        ObjectNode meta = o.putObject("meta");
        meta.put("error_type", type);
        meta.put("code", 400);
        meta.put("error_message", message);
        ex.json(400, o);
    }
}
