// Stand-in web host for tests and local runs (com.sun.net.httpserver on 127.0.0.1): it serves the
// object images, records the view/download hits of the stats host and answers the stats lists
// computed from those hits. The app's http:// URLs reach it through the JVM proxy settings.
package com.velvoria.ergosky.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebHost {

    private static final Pattern IMAGE_PATH = Pattern.compile("/data/objects/(ldpi|mdpi|hdpi)/([^/]+)\\.jpg");

    private final Set<String> ids;
    private final List<String[]> hits = new ArrayList<String[]>(); // {feature, id}, oldest first
    private final List<String> requestPaths = new ArrayList<String>();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger imagesInFlight = new AtomicInteger();
    private final AtomicInteger maxImagesInFlight = new AtomicInteger();
    private volatile long imageDelayMillis = 0;
    private volatile String dropPathPrefix = null;
    private HttpServer server;
    private ExecutorService executor;

    public WebHost(Collection<String> ids) {
        this.ids = new HashSet<String>(ids);
    }

    public synchronized WebHost start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webhost");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sets http.proxyHost/http.proxyPort so every http:// URL of this JVM reaches this host. */
    public WebHost useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    /** Stops the host and clears the proxy settings that point at it. */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** Delay before each image response, so that concurrent downloads overlap. */
    public void setImageDelayMillis(long millis) {
        imageDelayMillis = millis;
    }

    /** Requests whose path starts with the prefix (null: none) get the first bytes of a body, then the connection drops. */
    public void dropMidway(String pathPrefix) {
        dropPathPrefix = pathPrefix;
    }

    /** Number of requests (any method) whose path starts with the prefix. */
    public synchronized int requestCount(String pathPrefix) {
        int n = 0;
        for (String path : requestPaths) {
            if (path.startsWith(pathPrefix)) {
                n++;
            }
        }
        return n;
    }

    /** Peak number of image requests open at the same time. */
    public int maxConcurrentImages() {
        return maxImagesInFlight.get();
    }

    /** Number of recorded stats hits with that feature (view, download, ...) for that id. */
    public synchronized int hitCount(String feature, String id) {
        int n = 0;
        for (String[] hit : hits) {
            if (hit[0].equals(feature) && hit[1].equals(id)) {
                n++;
            }
        }
        return n;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String drop = dropPathPrefix;
        if (drop != null && exchange.getRequestURI().getPath().startsWith(drop)) {
            // chunked, and the exchange left open: the server closes the connection before the last chunk
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped midway");
        }
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            synchronized (this) {
                requestPaths.add(path);
            }
            Matcher m = IMAGE_PATH.matcher(path);
            if (m.matches()) {
                serveImage(exchange, m.group(1), m.group(2));
            } else if (path.equals("/stats/stats.php")) {
                String feature = param(query, "feature");
                String id = param(query, "data_var");
                if (feature == null || id == null) {
                    send(exchange, 400, "text/plain", "missing feature or data_var".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                synchronized (this) {
                    hits.add(new String[]{feature, id});
                }
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/data_objects_stats.php")) {
                String json = statsJson(param(query, "feature"), param(query, "nb"));
                if (json == null) {
                    send(exchange, 400, "text/plain", "unknown feature".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void serveImage(HttpExchange exchange, String density, String id) throws IOException {
        int now = imagesInFlight.incrementAndGet();
        maxImagesInFlight.accumulateAndGet(now, Math::max);
        try {
            if (imageDelayMillis > 0) {
                try {
                    Thread.sleep(imageDelayMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (!ids.contains(id)) {
                send(exchange, 404, "text/plain", "no such object".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] jpeg = imageCache.get(density + "/" + id);
            if (jpeg == null) {
                jpeg = makeJpeg(density, id);
                imageCache.put(density + "/" + id, jpeg);
            }
            send(exchange, 200, "image/jpeg", jpeg);
        } finally {
            imagesInFlight.decrementAndGet();
        }
    }

    private static byte[] makeJpeg(String density, String id) throws IOException {
        int w = 64, h = 64;
        if (density.equals("mdpi")) {
            w = 320;
            h = 240;
        } else if (density.equals("hdpi")) {
            w = 1024;
            h = 768;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(id.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!javax.imageio.ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }

    /** JSON array of {"title_var", "stats_number"} from the recorded hits, at most nb entries. */
    private synchronized String statsJson(String feature, String nb) {
        int max = Integer.MAX_VALUE;
        try {
            if (nb != null) {
                max = Integer.parseInt(nb);
            }
        } catch (NumberFormatException e) {
            // no limit
        }
        Map<String, Integer> counts = new HashMap<String, Integer>();
        List<String> order;
        if ("popular".equals(feature) || "downloads".equals(feature)) {
            String wanted = "popular".equals(feature) ? "view" : "download";
            for (String[] hit : hits) {
                if (hit[0].equals(wanted)) {
                    counts.merge(hit[1], 1, Integer::sum);
                }
            }
            order = new ArrayList<String>(counts.keySet());
            order.sort((a, b) -> counts.get(a).equals(counts.get(b)) ? a.compareTo(b) : counts.get(b) - counts.get(a));
        } else if ("realtime".equals(feature)) {
            Map<String, Boolean> newestFirst = new LinkedHashMap<String, Boolean>();
            for (int i = hits.size() - 1; i >= 0; i--) {
                counts.merge(hits.get(i)[1], 1, Integer::sum);
                newestFirst.put(hits.get(i)[1], Boolean.TRUE);
            }
            order = new ArrayList<String>(newestFirst.keySet());
        } else {
            return null;
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < order.size() && i < max; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append("{\"title_var\":\"").append(escape(order.get(i)))
                    .append("\",\"stats_number\":").append(counts.get(order.get(i))).append('}');
        }
        return sb.append(']').toString();
    }

    /** A query value under the app's ErgoSky_ or ErgsArt_ prefix. */
    private static String param(Map<String, String> query, String name) {
        String value = query.get("ErgoSky_" + name);
        return value != null ? value : query.get("ErgsArt_" + name);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
