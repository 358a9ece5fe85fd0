// Stands in for the app's push backend (NetworkManager's BASE_URL, setting push.backend.url) and the
// directions service (setting directions.url), which can't be had here. It answers in the formats that
// NetworkManager, MediaDownloaderPlugin and MapDirectionAsyncTask read, from the data its caller gives it,
// and records every request in order.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer
{
    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private final Map<String, Map<String, JSONObject>> messages = new HashMap<>();
    private final Map<String, List<String>> deleted = new HashMap<>();
    private final Map<String, byte[]> served = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean directionsFound = true;

    public StandInServer(int port)
    {
        this.port = port;
    }

    public StandInServer start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor = Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
        // The server is stopped first with no grace delay, and then any handler threads still
        // running are interrupted.
        executor.shutdownNow();
    }

    /** Forgets the data and the requests, keeping the server and its port. */
    public synchronized void reset()
    {
        // This is one synchronized block, so a reply cannot see half-cleared data. The request log
        // has its own lock, and the directions flag is volatile.
        messages.clear();
        deleted.clear();
        served.clear();
        requests.clear();
        directionsFound = true;
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String pushBackendUrl()
    {
        return baseUrl() + "/ajax";
    }

    public String directionsUrl()
    {
        return baseUrl() + "/directions/json";
    }

    public synchronized void addMessage(String acid, JSONObject message)
    {
        // Messages are kept per acid in a LinkedHashMap keyed by msg_id, so GetMissedMsgByAcId
        // returns them in the order they were added. Adding a second message with the same id
        // replaces the first but keeps its position.
        messages.computeIfAbsent(acid, a -> new LinkedHashMap<>()).put(message.optString("msg_id"), message);
    }

    public synchronized void addDeleted(String acid, String messageId)
    {
        deleted.computeIfAbsent(acid, a -> new ArrayList<>()).add(messageId);
    }

    public synchronized void removeMessage(String acid, String messageId)
    {
        // An unknown acid falls back to a throwaway empty map, so removing from it does nothing
        // and never throws.
        messages.getOrDefault(acid, new HashMap<>()).remove(messageId);
    }

    public synchronized String addFile(String name, byte[] bytes)
    {
        // Served paths are checked before every routed endpoint in reply, so a name here can never
        // clash with the /ajax routes.
        served.put("/files/" + name, bytes);
        return baseUrl() + "/files/" + name;
    }

    public synchronized String addMediaList(String name, JSONObject list)
    {
        served.put("/media/" + name, list.toString().getBytes(StandardCharsets.UTF_8));
        return baseUrl() + "/media/" + name;
    }

    public void setDirectionsFound(boolean found)
    {
        directionsFound = found;
    }

    public List<String> requests()
    {
        synchronized (requests) {
            // The copy is taken under the list's own lock, so callers can filter it or iterate it
            // while new requests keep arriving.
            return new ArrayList<>(requests);
        }
    }

    public List<String> requestsTo(String pathPart)
    {
        List<String> result = requests();
        // This is a plain substring test on the whole recorded line, which is the method, the URI
        // with its query, and any POST body, so a match in a body also counts.
        result.removeIf(request -> !request.contains(pathPart));
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The request is logged before the reply is built, so failing and 404 requests still
        // appear in order.
        requests.add(method + " " + exchange.getRequestURI() + ("POST".equals(method) ? " " + body : ""));
        byte[] reply;
        try {
            reply = reply(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // A length of -1 sends the 404 with no body. A 200 sends the exact reply length.
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    private synchronized byte[] reply(String path, Map<String, String> query) throws JSONException
    {
        if (served.containsKey(path)) {
            return served.get(path);
        }
        JSONObject reply = new JSONObject();
        // If the acid parameter is absent or has no messages, the lookup gives an empty map, so
        // the missed-message list comes back empty rather than failing.
        Map<String, JSONObject> ofAcid = messages.getOrDefault(query.get("acid"), Collections.emptyMap());
        switch (path) {
            case "/ajax/GetMissedMsgByAcId":
                JSONArray data = new JSONArray();
                for (JSONObject message : ofAcid.values()) {
                    JSONObject n = new JSONObject().put("should_save", true).put("is_rich", true);
                    // Only these keys are copied. A key the message lacks is left out, because
                    // org.json's put with a null value removes the key.
                    for (String key : new String[] {"msg_id", "body", "type", "badge", "content", "thumbnails", "sound"}) {
                        n.put(key, message.opt(key));
                    }
                    data.put(n);
                }
                List<String> ids = deleted.getOrDefault(query.get("acid"), Collections.emptyList());
                reply.put("result", "true").put("data", data).put("deleted", new JSONArray(ids));
                break;
            case "/ajax/GetRichMsgByAcId":
                JSONObject message = ofAcid.get(query.get("msg_id"));
                JSONArray rich = new JSONArray();
                if (message != null) {
                    // Thumbnails, read and metadata are sent as strings. Read defaults to "false",
                    // and metadata becomes the JSON text of the value or the word null.
                    rich.put(new JSONObject().put("mid", message.opt("msg_id")).put("body", message.opt("body"))
                            .put("rich", message.opt("rich")).put("type", message.opt("type"))
                            .put("thumbnails", message.optString("thumbnails")).put("read", message.optString("read", "false"))
                            .put("metadata", message.has("metadata") ? message.get("metadata").toString() : "null"));
                }
                // An unknown msg_id still gets a 200, with result "false" and an empty data array.
                reply.put("result", String.valueOf(message != null)).put("data", rich);
                break;
            case "/ajax/Delivered":
            case "/ajax/confirmDeleting":
            case "/ajax/Clicked":
            case "/ajax/addLocation/":
            case "/ajax/LocationDisabled":
                reply.put("result", "true");
                break;
            case "/directions/json":
                JSONArray routes = new JSONArray();
                if (directionsFound) {
                    // The route is a straight two-point line from origin to destination. Each is
                    // given as "lat,lng".
                    String points = polyline(query.get("origin").split(","), query.get("destination").split(","));
                    routes.put(new JSONObject().put("overview_polyline", new JSONObject().put("points", points)));
                }
                // When setDirectionsFound(false) has been called, the reply carries ZERO_RESULTS
                // and an empty routes array.
                reply.put("status", directionsFound ? "OK" : "ZERO_RESULTS").put("routes", routes);
                break;
            default:
                return null;
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                // A pair with no '=', or with an empty name, is dropped. A repeated name keeps its
                // last value.
                if (i > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    // Standard encoded polyline: coordinates rounded to 1e-5, each point as the change from the last.
    private static String polyline(String[]... points)
    {
        StringBuilder result = new StringBuilder();
        // The running totals start at 0, so the first point is encoded as its absolute rounded
        // value. For example, 38.5 becomes 3850000.
        long lastLat = 0;
        long lastLng = 0;
        for (String[] point : points) {
            long lat = Math.round(Double.parseDouble(point[0]) * 1e5);
            long lng = Math.round(Double.parseDouble(point[1]) * 1e5);
            encode(result, lat - lastLat);
            encode(result, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return result.toString();
    }

    private static void encode(StringBuilder result, long value)
    {
        // The value is shifted left so the low bit carries the sign, and negative values are
        // inverted. For example, 1 becomes 2, and -1 becomes ~(-2) = 1.
        value = value < 0 ? ~(value << 1) : value << 1;
        // Five bits go out per character, lowest first. The 0x20 bit marks that more characters
        // follow, and adding 63 keeps each character printable. For example, 2 encodes as the
        // single character 'A' and 1 as '@'.
        while (value >= 0x20) {
            result.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        result.append((char) (value + 63));
    }

    public static void main(String[] args) throws Exception
    {
        // The first argument is the port, defaulting to 0 for any free port. The optional second
        // argument is a JSON file mapping each acid to an array of messages.
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        if (args.length > 1) {
            JSONObject data = new JSONObject(Files.readString(Path.of(args[1])));
            for (Iterator<String> acids = data.keys(); acids.hasNext(); ) {
                String acid = acids.next();
                JSONArray list = data.getJSONArray(acid);
                for (int i = 0; i < list.length(); i++) {
                    server.addMessage(acid, list.getJSONObject(i));
                }
            }
        }
        System.out.println("push.backend.url=" + server.pushBackendUrl());
        System.out.println("directions.url=" + server.directionsUrl());
        // Joining its own thread blocks main forever, leaving the server running until the process
        // is killed.
        Thread.currentThread().join();
    }
}
