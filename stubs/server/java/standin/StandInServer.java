/*
 * Stand-in for the two servers the app talks to: the panel (api/*.php, qr.php) and the IPTV
 * provider (player_api.php, xmltv.php). It serves a data folder given at its start:
 *
 *   X.php            -> the file X.json (api/ads.php -> api/ads.json, api/vpn.php, api/sports.php,
 *                       api/device/epg.php); api/app.php also reports the theme stored for the mac
 *   api/device/theme.php?mac=&theme=   stores the device's theme
 *   api/device/urls.php?mac=           the highest playlist id of api/app.json, as plain text
 *   qr.php?data=     a PNG QR code of the text, white on transparent
 *   player_api.php   checks username/password against provider/account.json; with &action=A the
 *                    file provider/A.json, or provider/A/<id>.json for a series_id or stream_id
 *   xmltv.php        provider/xmltv.xml for the right username/password, else 403
 *   anything else    the file at that path (pages, images, guides, .gz too), else 404
 *
 * In served text "{base}" becomes this server's address and "{mac}" the request's mac.
 */
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StandInServer implements HttpHandler {

    final File data;
    final HttpServer server;
    /** mac -> the theme the device sent. */
    final Map<String, String> themes = new ConcurrentHashMap<String, String>();

    StandInServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts on a free port of 127.0.0.1. */
    public static StandInServer start(File data) throws IOException {
        return new StandInServer(data, 0);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs until killed: java standin.StandInServer DATA_FOLDER [PORT] */
    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + args[0] + " at " + s.base());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String mac = q.containsKey("mac") ? q.get("mac") : "";
            switch (path) {
                case "api/app.php": {
                    JSONObject app = new JSONObject(text("api/app.json", mac));
                    if (themes.containsKey(mac)) app.put("theme", themes.get(mac));
                    send(ex, 200, "application/json", app.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "api/device/theme.php":
                    themes.put(mac, q.get("theme"));
                    send(ex, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                case "api/device/urls.php": {
                    JSONArray urls = new JSONObject(text("api/app.json", mac)).optJSONArray("urls");
                    int max = 0;
                    for (int i = 0; urls != null && i < urls.length(); i++) {
                        max = Math.max(max, urls.getJSONObject(i).optInt("id"));
                    }
                    send(ex, 200, "text/plain", String.valueOf(max).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "qr.php":
                    send(ex, 200, "image/png", qr(q.get("data")));
                    return;
                case "player_api.php": {
                    JSONObject account = new JSONObject(text("provider/account.json", mac));
                    String action = q.get("action");
                    if (!signedIn(account, q)) {
                        send(ex, 200, "application/json", "{\"user_info\":{\"auth\":0}}".getBytes(StandardCharsets.UTF_8));
                    } else if (action == null) {
                        // The reply carries only these four user_info fields and no server_info
                        // block, which an Xtream Codes style player_api.php also returns when no
                        // action is given.
                        JSONObject user = new JSONObject().put("auth", 1).put("status", "Active")
                                .put("username", account.getString("username"))
                                .put("exp_date", account.optString("exp_date"));
                        send(ex, 200, "application/json", new JSONObject().put("user_info", user).toString()
                                .getBytes(StandardCharsets.UTF_8));
                    } else {
                        // Only series_id and stream_id pick a per-id file; a vod_id, which Xtream
                        // Codes style APIs take for get_vod_info, is ignored here, so that request
                        // gets provider/get_vod_info.json whatever the id.
                        String id = q.containsKey("series_id") ? q.get("series_id") : q.get("stream_id");
                        serveFile(ex, "provider/" + action + (id != null ? "/" + id : "") + ".json", mac);
                    }
                    return;
                }
                case "xmltv.php":
                    if (signedIn(new JSONObject(text("provider/account.json", mac)), q)) {
                        serveFile(ex, "provider/xmltv.xml", mac);
                    } else {
                        send(ex, 403, "text/plain", new byte[0]);
                    }
                    return;
                default:
                    serveFile(ex, path.endsWith(".php") ? path.substring(0, path.length() - 4) + ".json" : path, mac);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static boolean signedIn(JSONObject account, Map<String, String> q) throws Exception {
        return account.getString("username").equals(q.get("username"))
                && account.getString("password").equals(q.get("password"));
    }

    void serveFile(HttpExchange ex, String path, String mac) throws IOException {
        File f = new File(data, path);
        if (!f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath())) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String type = Files.probeContentType(f.toPath());
        if (type == null) type = "application/octet-stream";
        boolean text = path.matches(".*\\.(json|html|xml|txt)$");
        send(ex, 200, type, text ? text(path, mac).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(f.toPath()));
    }

    String text(String path, String mac) throws IOException {
        return new String(Files.readAllBytes(new File(data, path).toPath()), StandardCharsets.UTF_8)
                .replace("{base}", base()).replace("{mac}", mac);
    }

    static byte[] qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text == null ? "" : text, BarcodeFormat.QR_CODE, 256, 256);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0xFFFFFFFF : 0x00000000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
