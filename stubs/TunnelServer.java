/*
 * Stand-in for the tunnel HTTP server (tunnel_http_srv of the cwmp row in tbl_acs_config)
 * that the ACS's com.ys.acs.web.service.TunnelService posts to. It answers /getFreePort,
 * /establish, /cleanPort and /forceQuit with the JSON that ResponseMessage expects.
 * It keeps its state in memory only, and it does not open any SSH tunnel or proxy.
 * It refuses a request whose sig is not the hex HMAC-SHA256 of sn followed by ts, keyed with the
 * first line of /clouddata/myacs/tunnel.key, the key it shares with the ACS.
 *
 * Run: java stubs/TunnelServer.java [port] [ip] [baseDomain]
 * Defaults: port 8090, ip 127.0.0.1, baseDomain tunnel.localhost. Listens on 127.0.0.1 only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TunnelServer {

    private static final int FIRST_PORT = 10000;

    private static final Map<String, Integer> ports = new HashMap<>();
    private static final Map<String, String> proxies = new HashMap<>();
    private static String ip;
    private static String baseDomain;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        ip = args.length > 1 ? args[1] : "127.0.0.1";
        baseDomain = args.length > 2 ? args[2] : "tunnel.localhost";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TunnelServer::handle);
        server.start();
        System.out.println("TunnelServer listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!List.of("/getFreePort", "/establish", "/cleanPort", "/forceQuit").contains(path)) {
                send(ex, 404, fail("not found: " + path));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, fail("method not allowed"));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            String sn = form.get("sn");
            if (sn == null || sn.isEmpty()) {
                send(ex, 200, fail("missing sn"));
                return;
            }
            if (!signed(form)) {
                send(ex, 200, fail("bad signature"));
                return;
            }
            String reply;
            switch (path) {
                case "/getFreePort": reply = getFreePort(sn); break;
                case "/establish": reply = establish(sn, form.get("proxy")); break;
                case "/cleanPort": reply = cleanPort(sn); break;
                default: reply = forceQuit(sn); break;
            }
            send(ex, 200, reply);
        }
    }

    private static synchronized String getFreePort(String sn) {
        Integer port = ports.get(sn);
        if (port == null) {
            port = FIRST_PORT;
            while (ports.containsValue(port)) {
                port++;
            }
            ports.put(sn, port);
        }
        return ok("{\"ip\":\"" + esc(ip) + "\",\"port\":" + port + "}");
    }

    private static synchronized String establish(String sn, String proxy) {
        if (proxy == null || proxy.isEmpty()) {
            return fail("missing proxy");
        }
        proxies.put(sn, proxy);
        String domain = sn.toLowerCase(Locale.ROOT) + "." + baseDomain;
        return ok("{\"domain\":\"" + esc(domain) + "\"}");
    }

    private static synchronized String cleanPort(String sn) {
        boolean hadPort = ports.containsKey(sn);
        boolean hadProxy = proxies.remove(sn) != null;
        return hadPort || hadProxy ? ok(null) : fail("nothing to clean for sn " + sn);
    }

    private static synchronized String forceQuit(String sn) {
        boolean hadPort = ports.remove(sn) != null;
        boolean hadProxy = proxies.remove(sn) != null;
        return hadPort || hadProxy ? ok(null) : fail("nothing to release for sn " + sn);
    }

    private static boolean signed(Map<String, String> form) {
        try {
            String key = Files.readAllLines(Paths.get("/clouddata/myacs/tunnel.key")).get(0);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal((form.get("sn") + form.get("ts")).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(sig).equals(form.get("sig"));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String ok(String data) {
        String head = "{\"success\":true,\"code\":0,\"msg\":\"ok\"";
        return data == null ? head + "}" : head + ",\"data\":" + data + "}";
    }

    private static String fail(String msg) {
        return "{\"success\":false,\"code\":1,\"msg\":\"" + esc(msg) + "\"}";
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
