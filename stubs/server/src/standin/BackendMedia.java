/*
 * Stand-in server (not part of the app): the image side of the app's own backend. upload.example
 * stores uploaded pictures and serves them back at the URL it answers with; images.example is the
 * image proxy, which fetches a picture from the stand-in's own hosts and scales it to fit the size
 * asked for; flags.example and www.appsite.example serve a small flag picture per country code.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Dispatches by Host header and path; a request that matches no branch is left unanswered, so the
 * dispatcher answers it with 404. Uploads are kept only in memory, and register() builds a new
 * instance on every reset, so a reset drops them and numbering starts again at 1.
 */
public class BackendMedia implements StandInServer.Handler {
    private static final Set<String> COUNTRIES = new HashSet<String>(Arrays.asList(Locale.getISOCountries()));

    /** Uploaded pictures by their file name ("<n>.<ext>"). */
    private final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<String, byte[]>());

    @Override
    public void handle(Exchange ex) throws IOException {
        String host = ex.host();
        String path = ex.path();
        if ("upload.example".equals(host)) {
            if ("/u".equals(path) && "POST".equals(ex.method())) {
                upload(ex);
            } else if (path.startsWith("/f/") && uploads.containsKey(path.substring(3))) {
                String name = path.substring(3);
                ex.send(200, "image/" + name.substring(name.indexOf('.') + 1), uploads.get(name));
            }
        } else if ("images.example".equals(host) && "/imageproxy".equals(path)) {
            proxy(ex);
        } else if (path.startsWith("/images/flags/") && path.endsWith(".gif")) {
            String code = path.substring(14, path.length() - 4).toUpperCase(Locale.US);
            if (COUNTRIES.contains(code)) {
                ex.send(200, "image/gif", Media.image("flag " + code, 16, 11, "gif"));
            }
        }
    }

    private void upload(Exchange ex) throws IOException {
        byte[] bytes = ex.file("file");
        String format = bytes == null ? null : format(bytes);
        if (format == null) {
            ex.send(415, "text/plain", "Not a picture");
            return;
        }
        String name;
        synchronized (uploads) {
            name = (uploads.size() + 1) + "." + format;
            uploads.put(name, bytes);
        }
        ex.send(200, "text/plain", "http://upload.example/f/" + name);
    }

    private void proxy(Exchange ex) throws IOException {
        String u = ex.param("u");
        int w = ex.intParam("w", 0);
        int h = ex.intParam("h", 0);
        String f = ex.param("f", "JPEG").toLowerCase(Locale.US);
        String format = "png".equals(f) || "gif".equals(f) ? f : "jpeg";
        if (ex.param("key", "").isEmpty() || u == null || w <= 0 || h <= 0) {
            ex.send(400, "text/plain", "key, u, w and h are needed");
            return;
        }
        byte[] source = fetch(u, 3);
        BufferedImage img = source == null ? null : ImageIO.read(new ByteArrayInputStream(source));
        if (img == null) {
            ex.send(404, "text/plain", "No picture at " + u);
            return;
        }
        // fit inside w x h, keeping the proportions; never enlarge
        double scale = Math.min(1.0, Math.min((double) w / img.getWidth(), (double) h / img.getHeight()));
        // An 800x600 source asked at w=200, h=200 gives scale min(1, 0.25, 0.333) = 0.25 and a
        // 200x150 result; a 100x50 source keeps its size.
        int sw = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int sh = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage out = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, sw, sh, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, format, bytes);
        ex.send(200, "image/" + format, bytes.toByteArray());
    }

    /**
     * The body at a URL, asked of the stand-in itself (its plain port, with the URL's host as the
     * Host header), following redirects; null unless it answers 200.
     */
    private static byte[] fetch(String url, int redirects) throws IOException {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            return null;
        }
        String target = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        // Always port 80 of stub.addr with no TLS, even for an https URL, so the scheme only
        // decides whether the URL is accepted.
        Socket socket = new Socket(System.getProperty("stub.addr", "127.0.0.1"), 80);
        try {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + target + " HTTP/1.0\r\nHost: " + uri.getHost() + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            byte[] answer = Exchange.readAll(socket.getInputStream());
            int end = indexOf(answer, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            if (end < 0) {
                return null;
            }
            String[] head = new String(answer, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
            int status = Integer.parseInt(head[0].split(" ")[1]);
            if (status / 100 == 3 && redirects > 0) {
                for (String line : head) {
                    if (line.toLowerCase(Locale.US).startsWith("location:")) {
                        return fetch(uri.resolve(line.substring(9).trim()).toString(), redirects - 1);
                    }
                }
            }
            return status == 200 ? Arrays.copyOfRange(answer, end + 4, answer.length) : null;
        } finally {
            socket.close();
        }
    }

    /** The image format of the bytes ("jpeg", "png", "gif", "bmp"), or null if they are no picture. */
    private static String format(byte[] bytes) throws IOException {
        InputStream in = new ByteArrayInputStream(bytes);
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext() || ImageIO.read(new ByteArrayInputStream(bytes)) == null) {
                return null;
            }
            return readers.next().getFormatName().toLowerCase(Locale.US);
        } finally {
            iis.close();
        }
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
