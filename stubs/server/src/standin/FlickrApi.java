/*
 * Stand-in server (not part of the app): Flickr's REST API (api.flickr.com) for
 * flickr.photos.search over the photos of stubs/server/data/flickr.json: text or tags, safe_search
 * levels, newest first, page and per_page; errors as stat "fail". Also the photo bytes by size
 * suffix (farm1/farm2.staticflickr.com).
 */
package standin;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FlickrApi implements StandInServer.Handler {
    private static final Pattern IMAGE = Pattern.compile("/(\\d+)/(\\d+)_([0-9a-f]+)(?:_([sqtmnzcb]))?\\.jpg");

    private final List<JsonNode> photos = new ArrayList<JsonNode>();

    FlickrApi(Data data) {
        for (JsonNode p : data.read("flickr.json").get("photos")) {
            photos.add(p);
        }
        // newest first: ids grow with upload time
        java.util.Collections.reverse(photos);
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        if (ex.host().endsWith(".staticflickr.com")) {
            image(ex);
            return;
        }
        if (!ex.path().equals("/services/rest/") && !ex.path().equals("/services/rest")) {
            return;
        }
        ObjectNode out = Exchange.MAPPER.createObjectNode();
        String method = ex.param("method", "");
        String text = ex.param("text", "").trim().toLowerCase(Locale.ROOT);
        String tags = ex.param("tags", "").trim().toLowerCase(Locale.ROOT);
        // Any api_key value is accepted and only a missing one fails, while Flickr rejects keys it
        // does not know.
        if (ex.param("api_key") == null) {
            fail(out, 100, "Invalid API Key (Key not found)");
        } else if (!method.equals("flickr.photos.search")) {
            fail(out, 112, "Method \"" + method + "\" not found");
        } else if (text.isEmpty() && tags.isEmpty()) {
            fail(out, 3, "Parameterless searches have been disabled. Please use flickr.photos.getRecent instead.");
        } else {
            int safe = ex.intParam("safe_search", 1);
            List<JsonNode> found = new ArrayList<JsonNode>();
            for (JsonNode p : photos) {
                String words = (p.get("title").asText() + " " + p.get("tags").toString()).toLowerCase(Locale.ROOT);
                boolean match = true;
                for (String w : text.split("\\s+")) {
                    match &= words.contains(w);
                }
                for (String t : tags.isEmpty() ? new String[0] : tags.split(",")) {
                    match &= p.get("tags").toString().contains("\"" + t.trim() + "\"");
                }
                if (match && p.get("safety").getIntValue() <= safe) {
                    found.add(p);
                }
            }
            int perPage = Math.max(1, Math.min(500, ex.intParam("per_page", 100)));
            int page = Math.max(1, ex.intParam("page", 1));
            ObjectNode result = out.putObject("photos");
            result.put("page", page);
            result.put("pages", (found.size() + perPage - 1) / perPage);
            result.put("perpage", perPage);
            result.put("total", String.valueOf(found.size()));
            ArrayNode list = result.putArray("photo");
            for (int i = (page - 1) * perPage; i < found.size() && i < page * perPage; i++) {
                JsonNode p = found.get(i);
                ObjectNode o = list.addObject();
                // The extras parameter is ignored, so each photo carries only these fields, never
                // the extra ones Flickr adds on request.
                for (String key : new String[] {"id", "owner", "secret", "server", "farm", "title"}) {
                    o.put(key, p.get(key));
                }
                o.put("ispublic", 1);
                o.put("isfriend", 0);
                o.put("isfamily", 0);
            }
            out.put("stat", "ok");
        }
        // The answer is always JSON here, while Flickr answers in XML unless the format parameter
        // asks for another, so a request without format=json gets JSON from this stub but XML from
        // Flickr.
        String json = Exchange.MAPPER.writeValueAsString(out);
        if ("json".equals(ex.param("format")) && !"1".equals(ex.param("nojsoncallback"))) {
            json = "jsonFlickrApi(" + json + ")";
        }
        ex.send(200, "application/json", json);
    }

    private void image(Exchange ex) throws IOException {
        Matcher m = IMAGE.matcher(ex.path());
        if (!m.matches()) {
            return;
        }
        for (JsonNode p : photos) {
            if (p.get("id").asText().equals(m.group(2)) && p.get("secret").asText().equals(m.group(3))
                    && ex.host().equals("farm" + p.get("farm").getIntValue() + ".staticflickr.com")) {
                int w = p.get("width").getIntValue(), h = p.get("height").getIntValue();
                String suffix = m.group(4);
                int side = suffix == null ? 500 : new int[] {75, 150, 100, 240, 320, 640, 800, 1024}["sqtmnzcb".indexOf(suffix)];
                if ("s".equals(suffix) || "q".equals(suffix)) {
                    w = h = side;
                } else {
                    int longest = Math.max(w, h);
                    w = w * side / longest;
                    h = h * side / longest;
                }
                Media.send(ex, w, h);
                return;
            }
        }
    }

    private static void fail(ObjectNode out, int code, String message) {
        out.put("stat", "fail");
        out.put("code", code);
        out.put("message", message);
    }
}
