/*
 * Stand-in for the SDK's event server, which can't be had here: a loopback HTTP server on a free
 * port. It answers 200 to any GET (the reachability check); a POST's body is gunzipped when it
 * is gzipped, parsed as JSON and recorded with its path, and answered with the status set.
 */
package com.dralatec.traceback.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventServer implements HttpHandler, AutoCloseable {

    /**
     * One POST as it arrived.
     */
    public static final class Post {
        public final String path;
        public final boolean gzipped;
        public final String text;
        public final JSONObject body;

        Post(String path, boolean gzipped, String text) throws JSONException {
            this.path = path;
            this.gzipped = gzipped;
            this.text = text;
            this.body = new JSONObject(text);
        }
    }

    private final HttpServer server;
    private final List<Post> posts = new ArrayList<Post>();
    private volatile int status = 200;

    public EventServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * The base URL that TracebackConfig.setDeviceId takes.
     */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /**
     * The status that later POSTs are answered with.
     */
    public void answer(int status) {
        this.status = status;
    }

    public synchronized List<Post> posts() {
        return new ArrayList<Post>(posts);
    }

    /**
     * Waits up to ten seconds for at least count POSTs, and returns what has arrived.
     */
    public synchronized List<Post> await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (posts.size() < count && System.currentTimeMillis() < end) {
            wait(end - System.currentTimeMillis());
        }
        return posts();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int answer = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            boolean gzipped = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            InputStream in = gzipped ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            try {
                Post post = new Post(exchange.getRequestURI().getPath(), gzipped, bytes.toString(StandardCharsets.UTF_8));
                synchronized (this) {
                    posts.add(post);
                    notifyAll();
                }
                answer = status;
            } catch (JSONException e) {
                answer = 400;
            }
        }
        exchange.sendResponseHeaders(answer, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
