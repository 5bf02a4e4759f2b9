/*
 * Tests HttpRoller's rotation over several base URLs against local JDK HttpServer instances that
 * echo their name, the request method, the raw query and the body. start records each server in
 * servers so the AfterEach method stops all of them, including ones a test has already stopped.
 * The cases cover query and form encoding, alternation between servers, skipping servers that
 * refuse connections or answer 500, an IOException when no server answers, and a stopped server
 * being used again once it restarts on the same port.
 */
package com.huawei.avenuesearch.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpRollerTest {
    final List<HttpServer> servers = new ArrayList<>();

    /**
     * Starts a server on 127.0.0.1 that answers "name method query body", or 500 when name is
     * "error".
     */
    String start(String name, int port) throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getRawQuery returns null when the request has no query, so such answers contain the
            // literal text "null".
            byte[] answer = (name + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(name.equals("error") ? 500 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops each server at once.
        servers.forEach(server -> server.stop(0));
    }

    @Test
    void requestsCarryQueryAndBody() throws IOException {
        HttpRoller roller = new HttpRoller(Arrays.asList(start("a", 0)));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b");
        params.put("n", "1&2");

        HttpResponse response = roller.get();
        assertEquals(200, response.getCode());
        // The no-argument get sends no query and no body, leaving a trailing space after "null".
        assertEquals("a GET null ", response.getBody());
        assertEquals("a GET x=1 ", roller.get("x=1").getBody());
        // LinkedHashMap keeps q before n; form encoding turns the space into "+" and the "&"
        // inside a value into "%26".
        assertEquals("a GET q=a+b&n=1%262 ", roller.get(params).getBody());
        // post sends the same encoded pairs as the request body and no query.
        assertEquals("a POST null q=a+b&n=1%262", roller.post(params).getBody());
        assertEquals("a POST null ", roller.post().getBody());
    }

    @Test
    void callsAlternateBetweenServers() throws IOException {
        HttpRoller roller = new HttpRoller(Arrays.asList(start("a", 0), start("b", 0)));
        // The first character of the body is the answering server's name, so three calls show a,
        // b, a.
        assertEquals("a", roller.get().getBody().substring(0, 1));
        assertEquals("b", roller.get().getBody().substring(0, 1));
        assertEquals("a", roller.get().getBody().substring(0, 1));
    }

    @Test
    void failingUrlsAreSkipped() throws IOException {
        String stopped = start("stopped", 0);
        servers.get(0).stop(0);
        // The first URL refuses connections and the second answers 500; every call is expected to
        // land on server a.
        HttpRoller roller = new HttpRoller(Arrays.asList(stopped, start("error", 0), start("a", 0)));
        for (int i = 0; i < 3; i++)
            assertEquals("a GET null ", roller.get().getBody());
    }

    @Test
    void allServersDownThrows() throws IOException {
        String url = start("a", 0);
        servers.get(0).stop(0);
        HttpRoller roller = new HttpRoller(Arrays.asList(url));
        assertThrows(IOException.class, roller::get);
        // post(null) is expected to fail with IOException as well when the only server is down.
        assertThrows(IOException.class, () -> roller.post(null));
    }

    @Test
    void restartedServerComesBackAfterProbe() throws Exception {
        String url = start("a", 0);
        // The port is kept so the server can be restarted later at the very same URL.
        int port = servers.get(0).getAddress().getPort();
        HttpRoller roller = new HttpRoller(Arrays.asList(url, start("b", 0)));
        servers.get(0).stop(0);
        for (int i = 0; i < 2; i++)
            assertEquals("b", roller.get().getBody().substring(0, 1));

        start("a", port);
        boolean back = false;
        // Polls for up to 150 × 100 ms = 15 s, since a skipped server comes back only when the
        // roller tries it again.
        for (int i = 0; i < 150 && !back; i++) {
            Thread.sleep(100);
            back = roller.get().getBody().startsWith("a");
        }
        assertTrue(back);
    }
}
