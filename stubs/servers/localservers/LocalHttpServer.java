package localservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Base of the replacement servers: an HTTP server on 127.0.0.1 on a free port that reads each
 * request's form (query string and urlencoded body) and answers with the text a subclass returns.
 */
public abstract class LocalHttpServer implements Closeable {
    private final HttpServer server;

    protected LocalHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers the request at path with its form: a status code and a body. */
    protected abstract Answer answer(String path, HashMap<String, String> form);

    /** The same, for a subclass that also needs the caller's address. */
    protected Answer answer(String path, HashMap<String, String> form, String caller) {
        return answer(path, form);
    }

    protected static final class Answer {
        final int code;
        final byte[] body;

        public Answer(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        public Answer(int code, String body) {
            this(code, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        HashMap<String, String> form = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), form);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), form);
        Answer answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath(), form, exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.sendResponseHeaders(answer.code, answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private static void parseForm(String text, HashMap<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
