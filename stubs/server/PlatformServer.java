/*
 * Stand-in for the platform's servers, which are not rebuilt: one small HTTP server on this
 * machine's loopback address. Each endpoint computes its answer from the request and the data files
 * beside this class. The SDK finds it through Configuration.platformServerUrl.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformServer {
    private static HttpServer server;

    private PlatformServer() {}

    /** Starts the server once; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            endpoint("/repayment/list", PlatformServer::repaymentList);
            endpoint("/promotion/init", PlatformServer::promotionInit);
            server.createContext("/promotion/images/", exchange -> {
                String name = exchange.getRequestURI().getPath().substring("/promotion/images/".length());
                try (InputStream in = PlatformServer.class.getResourceAsStream("/server/images/" + name)) {
                    byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(in == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                    if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
            });
            endpoint("/promotion/navigation", request -> ok(data("promotion.json").getJSONObject("navigation")));
            endpoint("/promotion/banner_list", request -> ok(new JSONObject().put("banner",
                    data("promotion.json").getJSONObject("banner_lists").optJSONArray(request.optString("promotion_type")))));
            endpoint("/promotion/banner_info", PlatformServer::bannerInfo);
            endpoint("/promotion/review", request -> ok(data("promotion.json").getJSONObject("review")));
            endpoint("/promotion/moregames", request -> ok(new JSONObject().put("games", data("promotion.json").getJSONArray("games"))));
            endpoint("/promotion/invitation", request -> ok(data("promotion.json").getJSONObject("invitation")));
            endpoint("/promotion/invitation/sender", request -> ok(new JSONObject().put("sender_vid",
                    data("promotion.json").getJSONObject("invitation_senders").getString(request.optString("appid")))));
            endpoint("/auth/init", PlatformServer::authInit);
            for (String path : new String[] {"/auth/login", "/auth/select", "/auth/logout", "/auth/signout"}) {
                endpoint(path, request -> SocialHub.auth(path.substring("/auth/".length()), request));
            }
            // The hub's pages: the page's kind and the player it shows.
            server.createContext("/hub/dialog/", exchange -> {
                String page = "<html><body><h1>" + exchange.getRequestURI().getPath().substring("/hub/dialog/".length()) + "</h1><p>"
                        + exchange.getRequestURI().getQuery() + "</p></body></html>";
                byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.createContext("/hub/", exchange -> reply(exchange, () -> SocialHub.hub(exchange.getRequestURI().getPath().substring("/hub/".length()), request(exchange))));
            endpoint("/auth/maintenance", request -> {
                JSONObject notice = data("auth.json").getJSONObject("maintenance").optJSONObject(request.optString("appid"));
                return ok(notice != null ? notice : new JSONObject());
            });
            endpoint("/auth/permission_view", request -> ok(data("auth.json").getJSONObject("permission_view")));
            // Logs: the answer names what was logged.
            for (String log : new String[] {"/promotion/news/log_click", "/promotion/news/log_open", "/promotion/review/click",
                    "/promotion/moregames/click", "/promotion/cpi", "/promotion/video/end", "/promotion/video/close", "/analytics/funnels", "/analytics/log"}) {
                endpoint(log, request -> ok(new JSONObject().put("id", request.optInt("pid")).put("tail", "").put("logged", log)));
            }
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    interface Endpoint {
        JSONObject answer(JSONObject request) throws Exception;
    }

    /** A request that the endpoint can't answer gets status 500 and the reason. */
    private static void endpoint(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> reply(exchange, () -> endpoint.answer(request(exchange))));
    }

    private static void reply(HttpExchange exchange, java.util.concurrent.Callable<JSONObject> answer) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            body = answer.call();
        } catch (Exception e) {
            status = 500;
            body = new JSONObject(java.util.Map.of("error", String.valueOf(e)));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject ok(JSONObject body) throws Exception {
        return body.put("result_code", 200).put("result_message", "Success");
    }

    /**
     * The web views of the requested type (all for "all"). A badge's start is given in the data as
     * seconds before now ("start_before"), so its window moves with the clock.
     */
    static JSONObject promotionInit(JSONObject request) throws Exception {
        JSONArray all = data("promotion.json").getJSONArray("webviews");
        JSONArray webviews = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        String type = request.optString("type_webview");
        for (int i = 0; i < all.length(); i++) {
            JSONObject webview = new JSONObject(all.getJSONObject(i).toString());
            if (!type.equals("all") && !type.equals(webview.optString("type_webview"))) continue;
            if (!request.isNull("content_key") && !request.optString("content_key").equals(webview.optString("content_key", request.optString("content_key")))) continue;
            JSONObject badge = webview.optJSONObject("badge");
            if (badge != null) badge.put("startdate", now - badge.optLong("start_before"));
            webviews.put(webview);
        }
        return ok(new JSONObject().put("count", webviews.length()).put("webview", webviews).put("image_list", new JSONArray()));
    }

    /** The banners of that campaign type (and banner type, when given), as JSON text. */
    static JSONObject bannerInfo(JSONObject request) throws Exception {
        JSONArray all = data("promotion.json").getJSONArray("banner_info");
        JSONArray banners = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject banner = all.getJSONObject(i);
            if (banner.optString("type_camp").equals(request.optString("type_camp"))
                    && (request.optString("type_banner").isEmpty() || banner.optString("type_banner").equals(request.optString("type_banner")))) {
                banners.put(banner);
            }
        }
        return ok(new JSONObject().put("banner", banners.toString()));
    }

    private static final java.util.concurrent.atomic.AtomicLong issuedDids = new java.util.concurrent.atomic.AtomicLong();

    /**
     * A device keeps the id it was given; a new one gets the next from "first_did". The terms and
     * the app's agreement come with it, the agreement as a scheme URL with Base64 JSON.
     */
    static JSONObject authInit(JSONObject request) throws Exception {
        JSONObject auth = data("auth.json");
        String did = request.optString("did");
        if (did.isEmpty()) did = String.valueOf(auth.getLong("first_did") + issuedDids.getAndIncrement());
        String agreement = auth.getJSONObject("agreements").getJSONObject(request.getString("appid")).toString();
        return ok(new JSONObject().put("did", did).put("terms_url", auth.getString("terms_url")).put("agreement_scheme",
                "hive://agreement?agreement=" + java.util.Base64.getEncoder().encodeToString(agreement.getBytes(StandardCharsets.UTF_8))));
    }

    /** The account's refunded items; each says whether it was bought in the asking app. */
    static JSONObject repaymentList(JSONObject request) throws Exception {
        JSONArray items = data("repayment.json").optJSONArray(request.optString("vid"));
        JSONArray answer = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            item.put("is_app_id_match", item.optString("app_id").equals(request.optString("app_id")));
            answer.put(item);
        }
        return new JSONObject().put("result_code", 0).put("items", answer);
    }

    /** A data file; its paths under "/promotion/" become addresses of this server. */
    static JSONObject data(String name) throws Exception {
        try (InputStream in = PlatformServer.class.getResourceAsStream("/server/" + name)) {
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\"/promotion/", "\"" + base + "/promotion/"));
        }
    }

    private static JSONObject request(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }
}
