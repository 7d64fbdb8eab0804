/*
 * STAND-IN for the news portal's JSON API server, which can't be reached from here. A small HTTP
 * server (the JDK's com.sun.net.httpserver) over the articles in stubs/api/news.json; every answer
 * is computed from that file:
 *   GET /?offset=N                   the latest ten articles from N
 *   GET /<category-slug>?offset=N    the same within one category
 *   GET /popular?range=D             articles within D days of the newest, most viewed first
 *   GET /?news_id=a,b                those articles
 *   GET /search/<q>/page/<p>/        ten a page of the articles whose title or content holds q
 *   GET /<id>, /<path>.html, /?p=<id>  one article object
 *   POST /gcm/register               records the push registration id sent as regId
 *   GET /img/...                     stubs/api/placeholder.png
 * List rows are {"id","title","time","image","url"}; an article object adds "author",
 * "categories", "image_desc" and "content".
 */
package newsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewsApiServer implements HttpHandler {
    private static final String DIR = "stubs/api";
    private static final int PAGE = 10;
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static NewsApiServer running;

    private final HttpServer server;
    private final List<JSONObject> articles = new ArrayList<JSONObject>();
    private final List<String> registrations = new CopyOnWriteArrayList<String>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    public NewsApiServer(int port) throws IOException, JSONException {
        JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get(DIR, "news.json")), "UTF-8"));
        for (int i = 0; i < data.length(); i++) articles.add(data.getJSONObject(i));
        // Newest first, as the portal lists them.
        Collections.sort(articles, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString("date").compareTo(a.optString("date"));
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Starts the server once at the port of the api.url system property.
     */
    public static synchronized NewsApiServer ensureStarted() throws IOException, JSONException {
        if (running == null) {
            running = new NewsApiServer(URI.create(System.getProperty("api.url")).getPort());
        }
        return running;
    }

    public void stop() {
        server.stop(0);
        if (running == this) running = null;
    }

    /** The push registration ids received, oldest first. */
    public List<String> registrations() {
        return registrations;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            Object answer;
            if (path.startsWith("/img/")) {
                send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(DIR, "placeholder.png")));
                return;
            } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/gcm/register")) {
                String regId = parseQuery(new String(readAll(exchange.getRequestBody()), "UTF-8")).get("regId");
                if (regId == null || regId.isEmpty()) {
                    send(exchange, 400, "text/plain", "regId missing".getBytes("UTF-8"));
                    return;
                }
                registrations.add(regId);
                answer = "OK";
            } else if (path.equals("/") && query.containsKey("p")) {
                answer = article(findById(query.get("p")), base);
            } else if (path.equals("/") && query.containsKey("news_id")) {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (String id : query.get("news_id").split(",")) {
                    JSONObject a = findById(id);
                    if (a != null) found.add(a);
                }
                answer = rows(found, 0, found.size(), base);
            } else if (path.equals("/popular")) {
                answer = rows(popular(Integer.parseInt(query.get("range"))), 0, articles.size(), base);
            } else if (path.startsWith("/search/")) {
                // /search/<q>/page/<p>/
                String[] parts = path.split("/");
                String q = parts[2].toLowerCase(Locale.US);
                int page = Integer.parseInt(parts[4]);
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject a : articles) {
                    if (a.optString("title").toLowerCase(Locale.US).contains(q)
                            || a.optString("content").toLowerCase(Locale.US).contains(q)) found.add(a);
                }
                answer = rows(found, (page - 1) * PAGE, PAGE, base);
            } else if (path.endsWith(".html")) {
                answer = article(findByUrlPath(path), base);
            } else if (path.matches("/\\d+")) {
                answer = article(findById(path.substring(1)), base);
            } else {
                String category = path.equals("/") ? null : path.substring(1);
                List<JSONObject> listed = new ArrayList<JSONObject>();
                for (JSONObject a : articles) {
                    if (category == null || inCategory(a, category)) listed.add(a);
                }
                int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
                answer = rows(listed, offset, PAGE, base);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private List<JSONObject> popular(int days) throws ParseException {
        long newest = dateFormat.parse(articles.get(0).optString("date")).getTime();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject a : articles) {
            if (newest - dateFormat.parse(a.optString("date")).getTime() <= days * DAY) found.add(a);
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optInt("views") - a.optInt("views");
            }
        });
        return found;
    }

    private JSONObject findById(String id) {
        for (JSONObject a : articles) {
            if (String.valueOf(a.optLong("id")).equals(id)) return a;
        }
        return null;
    }

    private JSONObject findByUrlPath(String path) {
        for (JSONObject a : articles) {
            if (URI.create(a.optString("url")).getPath().equals(path)) return a;
        }
        return null;
    }

    private static boolean inCategory(JSONObject a, String slug) {
        JSONArray categories = a.optJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (slug.equals(categories.optString(i))) return true;
        }
        return false;
    }

    private static JSONArray rows(List<JSONObject> list, int from, int count, String base) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + count); i++) {
            JSONObject a = list.get(i);
            rows.put(new JSONObject()
                    .put("id", a.getLong("id"))
                    .put("title", a.getString("title"))
                    .put("time", a.getString("date"))
                    .put("image", base + a.getString("image"))
                    .put("url", a.getString("url")));
        }
        return rows;
    }

    private static JSONObject article(JSONObject a, String base) throws JSONException {
        if (a == null) return null;
        JSONObject row = rows(Collections.singletonList(a), 0, 1, base).getJSONObject(0);
        JSONArray categories = a.getJSONArray("categories");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < categories.length(); i++) joined.append(i > 0 ? ", " : "").append(categories.getString(i));
        return row.put("author", a.getString("author"))
                .put("categories", joined.toString())
                .put("image_desc", a.getString("image_desc"))
                .put("content", a.getString("content"));
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
