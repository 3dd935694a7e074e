/*
 * Stand-in server (not part of the app): Google's search-by-image page
 * (images.google.com/searchbyimage?image_url=) over the images of stubs/server/data/google.json:
 * the images that share a tag with the one asked for, most shared first, as an HTML page of
 * <img> tags with links to search again from each; an unknown image gets a page without
 * results. Also the Pinterest-style thumbnails it shows (i.pinimg.com, 192x and 236x).
 */
package standin;

import org.codehaus.jackson.JsonNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GoogleImages implements StandInServer.Handler {
    private final List<JsonNode> images = new ArrayList<JsonNode>();

    GoogleImages(Data data) {
        for (JsonNode i : data.read("google.json").get("images")) {
            images.add(i);
        }
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        if (ex.host().equals("i.pinimg.com")) {
            String path = ex.path().replaceFirst("^/236x/", "/192x/");
            for (JsonNode i : images) {
                if (i.get("url").getTextValue().equals("http://i.pinimg.com" + path)) {
                    int w = i.get("width").getIntValue(), h = i.get("height").getIntValue();
                    int width = ex.path().startsWith("/236x/") ? 236 : 192;
                    Media.send(ex, width, h * width / w);
                }
            }
            return;
        }
        if (!ex.path().equals("/searchbyimage")) {
            return;
        }
        String url = ex.param("image_url");
        if (url == null || url.isEmpty()) {
            ex.redirect("http://images.google.com/imghp");
            return;
        }
        JsonNode asked = null;
        for (JsonNode i : images) {
            if (i.get("url").getTextValue().equals(url)) {
                asked = i;
            }
        }
        final Set<String> tags = new HashSet<String>();
        if (asked != null) {
            for (JsonNode t : asked.get("tags")) {
                tags.add(t.getTextValue());
            }
        }
        List<JsonNode> similar = new ArrayList<JsonNode>();
        for (JsonNode i : images) {
            // Similarity here is only the count of tags shared with the asked image from the data
            // file, whereas Google's search by image compares the pictures themselves.
            if (i != asked && shared(i, tags) > 0) {
                similar.add(i);
            }
        }
        Collections.sort(similar, new Comparator<JsonNode>() {
            public int compare(JsonNode a, JsonNode b) {
                return shared(b, tags) - shared(a, tags);
            }
        });
        StringBuilder html = new StringBuilder("<!doctype html><html><head><title>Google Search</title></head><body>");
        if (similar.isEmpty()) {
            html.append("<p>No other sizes of this image found.</p>");
        } else {
            html.append("<h3>Visually similar images</h3><div id=\"res\">");
            for (JsonNode i : similar) {
                String src = i.get("url").getTextValue();
                html.append("<a href=\"/searchbyimage?image_url=").append(URLEncoder.encode(src, "UTF-8")).append("\">");
                html.append("<img class=\"rg_i\" src=\"").append(src).append("\" width=\"").append(i.get("width").getIntValue())
                        .append("\" height=\"").append(i.get("height").getIntValue()).append("\"></a>");
            }
            html.append("</div>");
        }
        html.append("</body></html>");
        ex.send(200, "text/html", html.toString());
    }

    private static int shared(JsonNode image, Set<String> tags) {
        int n = 0;
        for (JsonNode t : image.get("tags")) {
            if (tags.contains(t.getTextValue())) {
                n++;
            }
        }
        return n;
    }
}
