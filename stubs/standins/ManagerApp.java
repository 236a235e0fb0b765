/*
 * Stand-in for the manager app com.ixveza.manage. A line socket on 127.0.0.1:9015 answers
 * "GetTeosBaseUrl" with this stand-in's HTTP address and prints every other line (the receiver's
 * signals). The HTTP server serves the paths the receiver calls: IPTV channels and location per
 * device from manager-data.json, and IPTV start/stop, kept as state per device.
 *   java stubs/standins/ManagerApp.java [data file]
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class ManagerApp {
    public static final String DATA = "stubs/standins/manager-data.json";
    /** Device IP -> "template channel1 [channel2]" of the IPTV running there. */
    public final Map<String, String> iptv = new ConcurrentHashMap<>();
    private final Map<?, ?> data;
    private final ServerSocket lineSocket;
    private final HttpServer http;
    private final String baseUrl;

    public static ManagerApp start() throws IOException { return start(9015, 9016, DATA); }

    public static ManagerApp start(int socketPort, int httpPort, String dataFile) throws IOException {
        return new ManagerApp(socketPort, httpPort, dataFile);
    }

    private ManagerApp(int socketPort, int httpPort, String dataFile) throws IOException {
        data = (Map<?, ?>) new Json(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).value();
        InetAddress local = InetAddress.getLoopbackAddress();
        baseUrl = "http://127.0.0.1:" + httpPort;
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        lineSocket = new ServerSocket(socketPort, 50, local);
        Thread accept = new Thread(() -> {
            while (!lineSocket.isClosed()) {
                try {
                    Socket s = lineSocket.accept();
                    new Thread(() -> lines(s)).start();
                } catch (IOException e) { /* closed */ }
            }
        });
        accept.setDaemon(true);
        accept.start();
        System.out.println("ManagerApp: socket 127.0.0.1:" + socketPort + ", HTTP " + baseUrl);
    }

    private void lines(Socket s) {
        try (Socket c = s; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
             PrintStream out = new PrintStream(c.getOutputStream(), true)) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.equals("GetTeosBaseUrl")) {
                    System.out.println("ManagerApp: GetTeosBaseUrl -> " + baseUrl);
                    out.println(baseUrl);
                } else {
                    System.out.println("ManagerApp: signal " + line);
                }
            }
        } catch (IOException e) { /* connection gone */ }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        System.out.println("ManagerApp: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        Map<?, ?> device = (Map<?, ?>) ((Map<?, ?>) data.get("devices")).get(q.getOrDefault("ipAddress", q.get("ip")));
        List<?> channels = (List<?>) data.get("channels");
        int code = 200;
        String body = "";
        boolean post = ex.getRequestMethod().equals("POST");
        if (path.equals("/en/IptvChannels/GetIptvChannels")) {
            body = Json.write(channels);
        } else if (path.equals("/en/TvSolution/GetIptvChannels") && device != null) {
            List<Object> own = new ArrayList<>();
            for (Object c : channels)
                if (((List<?>) device.get("channels")).contains(((Map<?, ?>) c).get("id"))) own.add(c);
            body = Json.write(own);
        } else if (path.equals("/en/Device/GetLocationByIp") && device != null) {
            body = (String) device.get("location");
        } else if (post && path.equals("/en/Device/SetIptvByIpAddress") && q.containsKey("ipAddress")
                && q.containsKey("template") && q.containsKey("iptvChannel1Id")) {
            String ch2 = q.get("iptvChannel2Id");
            iptv.put(q.get("ipAddress"), q.get("template") + " " + q.get("iptvChannel1Id") + (ch2 == null ? "" : " " + ch2));
            System.out.println("ManagerApp: IPTV on " + q.get("ipAddress") + ": " + iptv.get(q.get("ipAddress")));
        } else if (post && path.equals("/en/Device/RemoveIptvByIpAddress") && q.containsKey("ipAddress")) {
            String was = iptv.remove(q.get("ipAddress"));
            System.out.println("ManagerApp: IPTV off on " + q.get("ipAddress") + " (was " + was + ", forceUpdate=" + q.get("forceUpdate") + ")");
        } else {
            code = 404;
            body = "Not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
        return q;
    }

    public void close() {
        http.stop(0);
        try { lineSocket.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws IOException {
        start(9015, 9016, args.length > 0 ? args[0] : DATA);
    }

    /** The little JSON the data file needs: objects, arrays, strings, whole numbers, true/false/null. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                for (i++; skip() != '}'; ) {
                    String k = (String) value();
                    skip(); i++; // ':'
                    m.put(k, value());
                    if (skip() == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                for (i++; skip() != ']'; ) {
                    l.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) b.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(start, i);
            return w.equals("null") ? null : w.equals("true") || w.equals("false") ? (Object) Boolean.valueOf(w) : (Object) Long.valueOf(w);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        static String write(Object v) {
            if (v instanceof Map) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                ((Map<?, ?>) v).forEach((k, x) -> j.add(write(k) + ":" + write(x)));
                return j.toString();
            }
            if (v instanceof List) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                ((List<?>) v).forEach(x -> j.add(write(x)));
                return j.toString();
            }
            if (v instanceof String)
                return "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            return String.valueOf(v);
        }
    }
}
