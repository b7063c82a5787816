/*
 * Stand-in for the two Jamendo servers that the app calls and that can't be reached here: a small
 * HTTP server on loopback that answers the Solr search at /solr/jamcom and the track download at
 * /download/track/{id}/mp32 from stubs/jamendo/catalogue.tsv and the mp3 files in stubs/jamendo/tracks.
 */
package jamendo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a loopback HTTP server that answers a Solr-style search and track downloads from
 * catalogue.tsv and the mp3 files under stubs/jamendo, with the catalogue read once in the
 * constructor. The server starts on a free port before useForApp runs, and useForApp points both
 * of the app's host properties at that port. Both handlers add to one shared request counter.
 */
public class JamendoStandIn {

    public static final Path FOLDER = Paths.get("stubs", "jamendo");
    /** The fields a query term is looked for in. */
    private static final String[] SEARCHED_FIELDS = {"name", "artist_name", "album_name"};
    /** A filter query that leaves out docs whose field holds a token, as in license_cc:(-nc). */
    private static final Pattern EXCLUDING_FILTER = Pattern.compile("(\\w+):\\(-(\\w+)\\)");
    private static final Pattern DOWNLOAD_PATH = Pattern.compile("/download/track/([^/]+)/mp32");

    /** The tracks by id, in the catalogue's order. */
    private final Map<String, Map<String, String>> catalogue = new LinkedHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public JamendoStandIn() throws IOException {
        List<String> lines = Files.readAllLines(FOLDER.resolve("catalogue.tsv"), StandardCharsets.UTF_8);
        String[] header = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t");
            Map<String, String> track = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                track.put(header[i], values[i]);
            }
            catalogue.put(track.get("id"), track);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/solr/jamcom", this::search);
        server.createContext("/download/track/", this::download);
        server.start();
    }

    /** Points the app's two server settings at this stand-in. */
    public void useForApp() {
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("jamendo.solr.host", host);
        System.setProperty("jamendo.storage.host", host);
    }

    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> params = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        // terms come joined by '+' (or spaces); every term must be found in a searched field
        String q = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        List<String> terms = new ArrayList<>(Arrays.asList(q.split("[+\\s]+")));
        terms.remove("");
        Matcher filter = EXCLUDING_FILTER.matcher(params.getOrDefault("fq", ""));
        // Only an fq of the exact form field:(-token) is applied; any other fq is ignored here,
        // whereas Solr would apply it.
        boolean filtered = filter.matches();

        StringBuilder docs = new StringBuilder();
        int found = 0;
        // Every match goes into one response with start=0, because rows and start are never read;
        // Solr returns 10 rows by default and pages with those parameters.
        for (Map<String, String> track : catalogue.values()) {
            if (filtered && Arrays.asList(track.getOrDefault(filter.group(1), "").split("-")).contains(filter.group(2))) {
                continue;
            }
            if (matchesAll(track, terms)) {
                found++;
                docs.append("<doc>");
                for (Map.Entry<String, String> field : track.entrySet()) {
                    docs.append("<str name=\"").append(field.getKey()).append("\">")
                            .append(escapeXml(field.getValue())).append("</str>");
                }
                docs.append("</doc>\n");
            }
        }
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n"
                + "<lst name=\"responseHeader\"><int name=\"status\">0</int></lst>\n"
                + "<result name=\"response\" numFound=\"" + found + "\" start=\"0\">\n" + docs + "</result>\n</response>\n";
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matchesAll(Map<String, String> track, List<String> terms) {
        for (String term : terms) {
            boolean found = false;
            for (String field : SEARCHED_FIELDS) {
                found |= track.get(field).toLowerCase(Locale.ROOT).contains(term);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private void download(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Matcher path = DOWNLOAD_PATH.matcher(exchange.getRequestURI().getPath());
        String id = path.matches() ? path.group(1) : "";
        Path track = FOLDER.resolve("tracks").resolve(id + ".mp3");
        if (!catalogue.containsKey(id) || !Files.isRegularFile(track)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        send(exchange, 200, Files.readAllBytes(track));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // a fixed length, so the client gets a Content-Length header
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
