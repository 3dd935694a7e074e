/*
 * Stand-in server (not part of the app): DeviantArt's RSS search feed
 * (backend.deviantart.com/rss.xml?type=deviation&q=) over the deviations of
 * stubs/server/data/deviantart.json: every word of q in the title or keywords ("by:<artist>"
 * limits the artist), newest first, at most 60 items, as RSS 2.0 with Media RSS; items without
 * an image (literature) have no media:content. Also the image bytes (orig01, th01.deviantart.net).
 */
package standin;

import org.codehaus.jackson.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DeviantFeed implements StandInServer.Handler {
    private static final Pattern IMAGE = Pattern.compile("(?:/150)?/(\\w+)\\.jpg");

    private final List<JsonNode> deviations = new ArrayList<JsonNode>();

    DeviantFeed(Data data) {
        for (JsonNode d : data.read("deviantart.json").get("deviations")) {
            deviations.add(d);
        }
        Collections.reverse(deviations);
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        if (!ex.host().equals("backend.deviantart.com")) {
            Matcher m = IMAGE.matcher(ex.path());
            JsonNode d = m.matches() ? find(m.group(1)) : null;
            if (d != null && d.get("image").asBoolean()) {
                int w = d.get("width").getIntValue(), h = d.get("height").getIntValue();
                if (ex.host().startsWith("th")) {
                    int longest = Math.max(w, h);
                    w = w * 150 / longest;
                    h = h * 150 / longest;
                }
                Media.send(ex, w, h);
            }
            return;
        }
        if (!ex.path().equals("/rss.xml")) {
            return;
        }
        if (!"deviation".equals(ex.param("type"))) {
            ex.send(400, "text/plain", "unknown feed type");
            return;
        }
        String q = ex.param("q", "").trim().toLowerCase(Locale.ROOT);
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        rss.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n");
        rss.append("<channel>\n<title>DeviantArt: Search for ").append(escape(q)).append("</title>\n");
        rss.append("<link>http://www.deviantart.com/</link>\n<description>DeviantArt RSS for ").append(escape(q)).append("</description>\n");
        int n = 0;
        for (JsonNode d : deviations) {
            // Matches past the first 60 are dropped; the real feed pages through further results
            // with an offset parameter, which this stub ignores.
            if (n == 60 || !matches(d, q)) {
                continue;
            }
            n++;
            String id = d.get("id").asText();
            String title = escape(d.get("title").asText());
            String artist = d.get("artist").asText();
            String link = "http://" + artist + ".deviantart.com/art/" + d.get("title").asText().replaceAll("\\W+", "-") + "-" + id;
            rss.append("<item>\n<title>").append(title).append("</title>\n");
            rss.append("<link>").append(escape(link)).append("</link>\n");
            rss.append("<guid isPermaLink=\"true\">").append(escape(link)).append("</guid>\n");
            rss.append("<pubDate>").append(d.get("published").asText()).append("</pubDate>\n");
            rss.append("<media:title type=\"plain\">").append(title).append("</media:title>\n");
            rss.append("<media:keywords>").append(escape(d.get("keywords").toString().replaceAll("[\\[\\]\"]", ""))).append("</media:keywords>\n");
            rss.append("<media:credit role=\"author\" scheme=\"urn:ebu\">").append(artist).append("</media:credit>\n");
            if (d.get("image").asBoolean()) {
                int w = d.get("width").getIntValue(), h = d.get("height").getIntValue();
                int longest = Math.max(w, h);
                rss.append("<media:content url=\"http://orig01.deviantart.net/").append(id).append(".jpg\" height=\"").append(h)
                        .append("\" width=\"").append(w).append("\" medium=\"image\"/>\n");
                rss.append("<media:thumbnail url=\"http://th01.deviantart.net/150/").append(id).append(".jpg\" height=\"")
                        .append(h * 150 / longest).append("\" width=\"").append(w * 150 / longest).append("\"/>\n");
            } else {
                rss.append("<media:text type=\"html\">A story.</media:text>\n");
            }
            rss.append("</item>\n");
        }
        rss.append("</channel>\n</rss>\n");
        ex.send(200, "application/rss+xml; charset=utf-8", rss.toString());
    }

    private static boolean matches(JsonNode d, String q) {
        String text = (d.get("title").asText() + " " + d.get("keywords").toString()).toLowerCase(Locale.ROOT);
        boolean any = false;
        for (String w : q.split("\\s+")) {
            if (w.startsWith("by:")) {
                if (!d.get("artist").asText().equalsIgnoreCase(w.substring(3))) {
                    return false;
                }
            } else if (!w.isEmpty()) {
                if (!text.contains(w)) {
                    return false;
                }
                any = true;
            }
        }
        return any || q.startsWith("by:");
    }

    private JsonNode find(String id) {
        for (JsonNode d : deviations) {
            if (d.get("id").asText().equals(id)) {
                return d;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
