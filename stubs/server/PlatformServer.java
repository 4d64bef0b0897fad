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
            server.start();
        }
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    interface Endpoint {
        JSONObject answer(JSONObject request) throws Exception;
    }

    /** A request that the endpoint can't answer gets status 500 and the reason. */
    private static void endpoint(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            int status = 200;
            JSONObject body;
            try {
                body = endpoint.answer(request(exchange));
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
        });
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

    private static JSONObject data(String name) throws Exception {
        try (InputStream in = PlatformServer.class.getResourceAsStream("/server/" + name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject request(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }
}
