/*
 * Stand-in server (not part of the app): the app maker's cloud file search
 * (search.sync.example/v1/search, a POST of q, pn, ps, isadult) over the files of
 * stubs/server/data/cloudsearch.json: a word of q in the name or keywords, adult files only when
 * isadult is true, page pn (from 0) of ps; and the files and their thumbnails.
 */
package standin;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File and thumbnail URLs that match FILE get a generated picture sized from the entry, with
 * thumbnails scaled so the longer side is 200; any other path but /v1/search is left unanswered.
 */
class CloudSearch implements StandInServer.Handler {
    private static final Pattern FILE = Pattern.compile("/(files|thumbs)/(\\d+)(?:/.*|\\.jpg)");

    private final List<JsonNode> files = new ArrayList<JsonNode>();

    CloudSearch(Data data) {
        for (JsonNode f : data.read("cloudsearch.json").get("files")) {
            files.add(f);
        }
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        Matcher m = FILE.matcher(ex.path());
        if (m.matches()) {
            for (JsonNode f : files) {
                if (f.get("id").asText().equals(m.group(2))) {
                    int w = f.get("width").getIntValue(), h = f.get("height").getIntValue();
                    if (m.group(1).equals("thumbs")) {
                        int longest = Math.max(w, h);
                        w = w * 200 / longest;
                        h = h * 200 / longest;
                    }
                    Media.send(ex, w, h);
                }
            }
            return;
        }
        if (!ex.path().equals("/v1/search")) {
            return;
        }
        if (!"POST".equals(ex.method())) {
            ex.send(405, "text/plain", "POST only");
            return;
        }
        String q = ex.param("q", "").trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            ex.send(400, "text/plain", "missing q");
            return;
        }
        boolean adult = "true".equals(ex.param("isadult"));
        List<JsonNode> found = new ArrayList<JsonNode>();
        for (JsonNode f : files) {
            String text = (f.get("name").asText() + " " + f.get("keywords").toString()).toLowerCase(Locale.ROOT);
            boolean match = false;
            // A file matches when any one word of q occurs in it as a substring.
            for (String w : q.split("\\s+")) {
                match |= text.contains(w);
            }
            if (match && (adult || !f.get("adult").asBoolean())) {
                found.add(f);
            }
        }
        int ps = Math.max(1, ex.intParam("ps", 20));
        int pn = Math.max(0, ex.intParam("pn", 0));
        ObjectNode out = Exchange.MAPPER.createObjectNode();
        out.put("total", found.size());
        ArrayNode model = out.putArray("model");
        for (int i = pn * ps; i < found.size() && i < (pn + 1) * ps; i++) {
            JsonNode f = found.get(i);
            ObjectNode o = model.addObject();
            o.put("name", f.get("name"));
            o.put("size", f.get("size"));
            o.put("downloadURL", "http://search.sync.example/files/" + f.get("id").asText() + "/"
                    + URLEncoder.encode(f.get("name").asText(), "UTF-8").replace("+", "%20"));
            o.put("thumbnailURL", "http://search.sync.example/thumbs/" + f.get("id").asText() + ".jpg");
        }
        ex.json(200, out);
    }
}
