/*
 * Stand-in server (not part of the app): Yahoo BOSS v2 search (yboss.yahooapis.com) over the
 * stored pages and images of stubs/server/data/yahoo.json: the web, limitedweb, blogs (blog front
 * pages) and images services; every word of q must occur; sites limits hosts; the adult filter
 * (web "-porn", images "yes" by default); start and count. An OAuth consumer key is required.
 * Also the image and thumbnail bytes (images.pics.example, ts1.mm.bing.net).
 */
package standin;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves search requests from two lists that the constructor loads once from the data file, and
 * handle dispatches on host and path. Image hosts look up a stored image by id and send media at
 * its stored size, or scaled so the longer side is 160 for thumbnails. Search paths are validated,
 * then matched item by item, sliced by start and count, and wrapped in a bossresponse block whose
 * image thumbnail URLs and sizes agree with what the thumbnail host later serves.
 */
class YahooBoss implements StandInServer.Handler {
    private final List<JsonNode> pages = new ArrayList<JsonNode>();
    private final List<JsonNode> images = new ArrayList<JsonNode>();

    YahooBoss(Data data) {
        JsonNode root = data.read("yahoo.json");
        for (JsonNode p : root.get("pages")) {
            pages.add(p);
        }
        for (JsonNode i : root.get("images")) {
            images.add(i);
        }
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String host = ex.host();
        if (host.equals("images.pics.example") || host.equals("ts1.mm.bing.net")) {
            String id = host.equals("ts1.mm.bing.net") ? ex.param("id", "") : ex.path().replaceAll("^/img/|\\.jpg$", "");
            JsonNode img = image(id);
            if (img != null) {
                int w = img.get("width").getIntValue(), h = img.get("height").getIntValue();
                Media.send(ex, host.startsWith("ts1") ? w * 160 / Math.max(w, h) : w, host.startsWith("ts1") ? h * 160 / Math.max(w, h) : h);
            }
            return;
        }
        if (!ex.path().startsWith("/ysearch/")) {
            return;
        }
        String service = ex.path().substring("/ysearch/".length());
        String q = ex.param("q", "").trim();
        // Only the presence of oauth_consumer_key is checked here, and any value is accepted,
        // unlike the real BOSS service, which validates the OAuth request signature.
        if (ex.param("oauth_consumer_key") == null) {
            error(ex, 401, "Please provide valid credentials. OAuth oauth_problem=\"consumer_key_unknown\"");
            return;
        }
        if (q.isEmpty()) {
            error(ex, 400, "Please provide valid search query");
            return;
        }
        boolean isImages = service.equals("images");
        if (!isImages && !service.equals("web") && !service.equals("limitedweb") && !service.equals("blogs")) {
            error(ex, 404, "Service not found");
            return;
        }
        String filter = ex.param("filter", isImages ? "yes" : "");
        boolean noAdult = isImages ? !"no".equals(filter) : filter.contains("-porn");
        String[] sites = ex.param("sites") == null ? null : ex.param("sites").toLowerCase(Locale.ROOT).split(",");
        String[] words = q.toLowerCase(Locale.ROOT).split("\\s+");

        List<JsonNode> found = new ArrayList<JsonNode>();
        for (JsonNode item : isImages ? images : pages) {
            String url = isImages ? item.get("refererurl").asText() : item.get("url").asText();
            String text = (item.get("title").asText() + " " + item.get("abstract").asText()).toLowerCase(Locale.ROOT);
            boolean match = !(noAdult && item.get("adult").asBoolean()) && onSites(url, sites);
            if (service.equals("blogs")) {
                match &= "/".equals(URI.create(url).getPath());
            }
            for (String w : words) {
                match &= text.contains(w);
            }
            if (match) {
                found.add(item);
            }
        }
        int start = Math.max(0, ex.intParam("start", 0));
        int count = Math.max(1, Math.min(50, ex.intParam("count", isImages ? 35 : 50)));
        ObjectNode out = Exchange.MAPPER.createObjectNode();
        ObjectNode boss = out.putObject("bossresponse");
        boss.put("responsecode", "200");
        ObjectNode block = boss.putObject(service);
        ArrayNode results = Exchange.MAPPER.createArrayNode();
        for (int i = start; i < found.size() && i < start + count; i++) {
            results.add(isImages ? imageResult(found.get(i)) : webResult(found.get(i)));
        }
        block.put("start", String.valueOf(start));
        block.put("count", String.valueOf(results.size()));
        block.put("totalresults", String.valueOf(found.size()));
        block.put("results", results);
        ex.json(200, out);
    }

    private static ObjectNode webResult(JsonNode p) {
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        String url = p.get("url").asText();
        o.put("date", p.get("date").asText());
        o.put("clickurl", url);
        o.put("url", url);
        o.put("dispurl", url.replaceFirst("^https?://", ""));
        o.put("title", p.get("title").asText());
        o.put("abstract", p.get("abstract").asText());
        return o;
    }

    private static ObjectNode imageResult(JsonNode img) {
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        String id = img.get("id").asText();
        int w = img.get("width").getIntValue(), h = img.get("height").getIntValue();
        String url = "http://images.pics.example/img/" + id + ".jpg";
        o.put("clickurl", url);
        o.put("url", url);
        o.put("title", img.get("title").asText());
        o.put("abstract", img.get("abstract").asText());
        o.put("refererurl", img.get("refererurl").asText());
        o.put("refererclickurl", img.get("refererurl").asText());
        o.put("format", "jpeg");
        o.put("size", (w * h / 8 / 1024) + "KB");
        o.put("width", String.valueOf(w));
        o.put("height", String.valueOf(h));
        o.put("thumbnailurl", "http://ts1.mm.bing.net/th?id=" + id + "&pid=15.1");
        o.put("thumbnailwidth", String.valueOf(w * 160 / Math.max(w, h)));
        o.put("thumbnailheight", String.valueOf(h * 160 / Math.max(w, h)));
        return o;
    }

    private static boolean onSites(String url, String[] sites) {
        if (sites == null) {
            return true;
        }
        String host = URI.create(url).getHost().toLowerCase(Locale.ROOT);
        for (String site : sites) {
            if (host.equals(site.trim()) || host.endsWith("." + site.trim())) {
                return true;
            }
        }
        return false;
    }

    private JsonNode image(String id) {
        for (JsonNode img : images) {
            if (img.get("id").asText().equals(id)) {
                return img;
            }
        }
        return null;
    }

    private static void error(Exchange ex, int status, String description) throws IOException {
        ObjectNode o = Exchange.MAPPER.createObjectNode();
        ObjectNode error = o.putObject("error");
        error.put("lang", "en-US");
        error.put("description", description);
        ex.json(status, o);
    }
}
