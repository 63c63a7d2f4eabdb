// Stand-in for the phone verification web service: an HTTP server on 127.0.0.1 (port from HUAYU_VERIFY_URL)
// that issues 6-digit codes and records the SMS it would send instead of sending it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class VerificationServer {
    // The state is held in JDK objects kept in the system properties, so test sandboxes that load this
    // class with their own class loaders all share the one server of this JVM.
    private static final String SHARED_KEY = "standin.VerificationServer.state";
    private static VerificationServer instance;

    private final Map<String, String> codes;
    private final List<String> sms;
    private final SecureRandom random = new SecureRandom();

    @SuppressWarnings("unchecked")
    private VerificationServer(Object[] state) {
        codes = (Map<String, String>) state[0];
        sms = (List<String>) state[1];
    }

    public static synchronized VerificationServer startOnce() {
        if (instance != null) return instance;
        Properties props = System.getProperties();
        synchronized (props) {
            Object[] state = (Object[]) props.get(SHARED_KEY);
            boolean first = state == null;
            if (first) state = new Object[] {new ConcurrentHashMap<String, String>(), Collections.synchronizedList(new ArrayList<String>())};
            VerificationServer server = new VerificationServer(state);
            if (first) {
                server.start();
                props.put(SHARED_KEY, state);
            }
            return instance = server;
        }
    }

    private void start() {
        String url = System.getenv("HUAYU_VERIFY_URL");
        int port = URI.create(url == null || url.isEmpty() ? "http://127.0.0.1:18765/" : url).getPort();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException("port " + port, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath(), number = query.get("number"), body;
        int status;
        if (path.endsWith("/SendVerificationCode")) {
            if (number == null || number.isEmpty()) {
                status = 400;
                body = "missing number";
            } else {
                String code = String.valueOf(100000 + random.nextInt(900000));
                codes.put(number, code);
                String text = number + ": Your Huayu verification code is " + code;
                sms.add(text);
                System.out.println("[VerificationServer] SMS " + text);
                status = 200;
                body = "sent";
            }
        } else if (path.endsWith("/VerifyPhoneNumber")) {
            String code = number == null ? null : codes.get(number);
            status = code != null && code.equals(query.get("verificationcode")) ? 200 : 422;
            body = status == 200 ? "verified" : "wrong code";
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The last code issued to this E.164 number, or null. */
    public String lastCode(String number) { return codes.get(number); }

    /** The SMS "sent" so far, oldest first, e.g. "+4479...: Your Huayu verification code is 123456". */
    public List<String> sentSms() {
        synchronized (sms) { return new ArrayList<>(sms); }
    }

    public void clear() {
        codes.clear();
        sms.clear();
    }
}
