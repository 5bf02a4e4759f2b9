/*
 * Sends GET and form-encoded POST requests and returns the status code with the body read as UTF-8
 * text. Both get overloads and post funnel into request, and encode turns a parameter map into
 * key=value pairs joined by '&'. That string becomes the query string for GET and the request body
 * for POST. request opens a new connection on every call, writes a body only when a form is given,
 * and disconnects in finally whether reading succeeds or throws.
 */
package com.huawei.avenuesearch.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * Plain GET and form POST over HttpURLConnection. A refused connection or a status of 400 or more
 * ends in IOException.
 */
public class HttpUtil {
    public static HttpResponse get(String url) throws IOException {
        return request("GET", url, null);
    }

    public static HttpResponse get(String url, Map<String, String> params) throws IOException {
        String query = encode(params);
        // An empty or null map gives an empty query, so no bare '?' is appended; {q="a b"} gives
        // url?q=a+b, because URLEncoder turns a space into '+'.
        return request("GET", query.isEmpty() ? url : url + "?" + query, null);
    }

    public static HttpResponse post(String url, Map<String, String> params) throws IOException {
        return request("POST", url, encode(params));
    }

    private static String encode(Map<String, String> params) {
        // post with a null map still sends an empty form body, because request then receives ""
        // rather than null.
        if (params == null)
            return "";
        return params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private static HttpResponse request(String method, String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // GET always passes null here, so only POST opens the output stream.
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws IOException for a status of 400 or more.
            try (InputStream in = conn.getInputStream()) {
                return new HttpResponse(conn.getResponseCode(), IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        } finally {
            conn.disconnect();
        }
    }
}
