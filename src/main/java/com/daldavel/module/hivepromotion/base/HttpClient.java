package com.daldavel.module.hivepromotion.base;

import android.os.Handler;
import android.os.Looper;

import com.galvivo.ResultAPI;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** JSON over HTTP POST for the promotion module; the request runs on a network thread, the listener on the main thread. */
public class HttpClient {
    private static final ExecutorService network = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public interface HttpRequestListener {
        void onHttpRequest(ResultAPI resultApi, HttpClientResponse response);
    }

    public static class HttpClientResponse {
        public int code;
        public String content;

        @Override
        public String toString() {
            return "HttpClientResponse{code=" + code + ", content=" + content + "}";
        }
    }

    /** Posts body to url; a transport failure is a -5 network error. */
    public static void post(String url, String body, int timeoutSeconds, HttpRequestListener listener) {
        network.execute(() -> {
            HttpClientResponse response = new HttpClientResponse();
            ResultAPI result;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(timeoutSeconds * 1000);
                connection.setReadTimeout(timeoutSeconds * 1000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                response.code = connection.getResponseCode();
                try (InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    response.content = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                result = response.code == 200 ? new ResultAPI()
                        : new ResultAPI(-8, ResultAPI.Code.PromotionNetworkError, "HTTP " + response.code);
            } catch (Exception e) {
                result = new ResultAPI(-5, ResultAPI.Code.PromotionNetworkError, String.valueOf(e));
            }
            final ResultAPI answer = result;
            main.post(() -> listener.onHttpRequest(answer, response));
        });
    }
}
