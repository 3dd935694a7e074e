/*
 * Stand-in server (not part of the app): one small HTTP and HTTPS server for every outside host
 * that the app calls (the Tumblr API, the photo sites, the app's own backend). It listens on the
 * loopback address given by the system property stub.addr (127.0.0.1 by default), ports 80 and
 * 443; the JVM of the app reaches it through jdk.net.hosts.file (stubs/server/hosts) and trusts
 * its certificate through javax.net.ssl.trustStore (made by the build, stub.keystore).
 * Each host's part is a Handler, registered in register() below by the host names it serves.
 * State is loaded from the data files in stubs/server/data (stub.data) and changed by requests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** One host's part of the stand-in. */
    public interface Handler {
        void handle(Exchange ex) throws IOException;
    }

    private static StandInServer running;

    private final Map<String, Handler> hosts = new LinkedHashMap<String, Handler>();
    private HttpServer http;
    private HttpsServer https;

    /** Starts the server once per JVM (later calls return the running one). */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer s = new StandInServer();
            s.register();
            s.listen();
            running = s;
        }
        return running;
    }

    /** Reloads every part's state from its data file. */
    public static synchronized void reset() {
        if (running != null) {
            running.hosts.clear();
            running.register();
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    /** The parts, by the host names they serve. */
    private void register() {
        Data data = Data.load();
        // Each part adds its hosts here, e.g. serve(new TumblrApi(data), "api.tumblr.com");
        serve(new TumblrApi(data), "api.tumblr.com", "www.tumblr.com", "media.tumblr.com", ".tumblr.com");
        serve(new Backend(data), "appserver.example", "sync.example", "api.example", "service.example", "seeds.example", "publish.example");
        serve(new BackendMedia(), "upload.example", "images.example", "flags.example", "www.appsite.example");
        serve(new Px500(data), "api.500px.com", "pcdn.500px.net", "pacdn.500px.org");
        serve(new InstagramApi(data), "api.instagram.com", "scontent.cdninstagram.com");
        serve(new ImgurApi(data), "api.imgur.com", "i.imgur.com");
        serve(new FlickrApi(data), "api.flickr.com", "farm1.staticflickr.com", "farm2.staticflickr.com");
        serve(new YahooBoss(data), "yboss.yahooapis.com", "images.pics.example", "ts1.mm.bing.net");
        serve(new CloudSearch(data), "search.sync.example");
        serve(new DeviantFeed(data), "backend.deviantart.com", "orig01.deviantart.net", "th01.deviantart.net");
        serve(new BooruBoards(data), "danbooru.donmai.us", "sonohara.donmai.us", "hijiribe.donmai.us", "konachan.com", "yande.re", "ichijou.org", "behoimi.org");
        serve(new GoogleImages(data), "images.google.com", "i.pinimg.com");
    }

    /** The part for a host: by its whole name, else by a registered ending such as ".tumblr.com". */
    private Handler handlerFor(String host) {
        Handler h = hosts.get(host);
        for (int dot = host.indexOf('.'); h == null && dot >= 0; dot = host.indexOf('.', dot + 1)) {
            h = hosts.get(host.substring(dot));
        }
        return h;
    }

    /** Registers a part for host names; a name that starts with a dot serves every host under it. */
    void serve(Handler handler, String... names) {
        for (String name : names) {
            hosts.put(name.toLowerCase(), handler);
        }
    }

    private void listen() throws Exception {
        String addr = System.getProperty("stub.addr", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(addr, 80), 50);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        https = HttpsServer.create(new InetSocketAddress(addr, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::dispatch);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub.p12");
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(path));
        try {
            ks.load(in, pass);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void dispatch(HttpExchange he) throws IOException {
        Exchange ex = new Exchange(he);
        try {
            Handler h;
            synchronized (StandInServer.class) {
                h = handlerFor(ex.host());
            }
            if (h == null) {
                ex.send(404, "text/plain", "no such host: " + ex.host());
            } else {
                h.handle(ex);
                if (!ex.sent()) {
                    ex.send(404, "text/plain", "not found: " + ex.path());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (!ex.sent()) {
                ex.send(500, "text/plain", String.valueOf(t));
            }
        } finally {
            he.close();
        }
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on " + System.getProperty("stub.addr", "127.0.0.1") + ":80 and :443");
        Thread.currentThread().join();
    }
}
