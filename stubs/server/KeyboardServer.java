/*
 * Stand-in for the app's community server (the PHP backend behind the *.example hosts), which can't
 * be had here. It is a small HTTPS server on this machine: the JVM reaches it as its proxy
 * (https.proxyHost / https.proxyPort), it answers CONNECT, ends TLS with the *.example certificate
 * that tools/gen-tls.sh makes, and answers each request of the app by path from the data it keeps
 * in memory. Endpoints live in the classes beside it (Accounts, ...), each registering its paths.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class KeyboardServer {

    /** One request: its path below /keyboard/, and its form or query fields (first value wins). */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public byte[] file;
        /** File parts by field name (the last one is also in file). */
        public final Map<String, byte[]> parts = new HashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }

        public long getLong(String name) {
            try {
                return Long.parseLong(get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Answers a request with the reply's lines, or null for 404. */
    public interface Handler {
        List<String> handle(Request request) throws Exception;
    }

    private static KeyboardServer running;

    private final Map<String, Handler> handlers = new HashMap<>();
    /** Static files by path below /keyboard/, e.g. "charts/12.sav". */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Every request seen, as "name field=value ...", for the log. */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    public final Accounts accounts = new Accounts(this);
    public final Charts charts = new Charts(this);
    public final Community community = new Community(this);
    public final Rewards rewards = new Rewards(this);
    private final ServerSocket socket;

    private KeyboardServer(int port, String tlsDir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(tlsDir + "/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        // "TLS", not SunJSSE: inside Robolectric Conscrypt is the first provider.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLSocketFactory factory = ctx.getSocketFactory();
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket raw = socket.accept();
                    new Thread(() -> serve(raw, factory), "server-conn").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "keyboard-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server once per JVM on the proxy port the JVM was given, and returns it. */
    public static synchronized KeyboardServer start() throws Exception {
        if (running == null) {
            running = new KeyboardServer(Integer.getInteger("https.proxyPort"), System.getProperty("test.tls.dir"));
        }
        return running;
    }

    /** Registers a handler for a path name: "freeuser" serves /keyboard/freeuser153326123.php. */
    public void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    private void serve(Socket raw, SSLSocketFactory factory) {
        try (Socket r = raw) {
            InputStream rin = r.getInputStream();
            readLine(rin);
            while (!readLine(rin).isEmpty()) {
                // proxy headers
            }
            OutputStream rout = r.getOutputStream();
            rout.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            rout.flush();
            try (SSLSocket tls = (SSLSocket) factory.createSocket(r, r.getInetAddress().getHostAddress(), r.getPort(), false)) {
                tls.setUseClientMode(false);
                InputStream in = tls.getInputStream();
                String[] line = readLine(in).split(" ");
                int length = 0;
                boolean chunked = false;
                String type = "";
                for (String h; !(h = readLine(in)).isEmpty(); ) {
                    String lower = h.toLowerCase();
                    if (lower.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                    if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) chunked = true;
                    if (lower.startsWith("content-type:")) type = h.substring(13).trim();
                }
                byte[] body = chunked ? readChunked(in) : in.readNBytes(length);
                byte[] reply = answer(line[0], line[1], type, body);
                OutputStream out = tls.getOutputStream();
                String status = reply == null ? "404 Not Found" : "200 OK";
                if (reply == null) reply = new byte[0];
                out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                        + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(reply);
                out.flush();
            }
        } catch (Exception e) {
            seen.add("ERR " + e);
        }
    }

    byte[] answer(String method, String target, String type, byte[] body) throws Exception {
        int q = target.indexOf('?');
        String path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8");
        if (!path.startsWith("/keyboard/")) return null;
        path = path.substring("/keyboard/".length());
        Request request = new Request(method, path);
        if (q >= 0) parseQuery(target.substring(q + 1), request.fields);
        int b = type.indexOf("boundary=");
        if (b >= 0) parseMultipart(body, type.substring(b + 9), request);
        String name = path.replaceAll("\\d*\\.php$", "");
        Handler handler = path.endsWith(".php") ? handlers.get(name) : null;
        seen.add(name + " " + request.fields);
        if (handler == null) return files.get(path);
        List<String> lines = handler.handle(request);
        if (lines == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(clean(l)).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Values echoed into positional replies keep to one line. */
    public static String clean(Object value) {
        return String.valueOf(value).replace("\r", " ").replace("\n", " ");
    }

    private static void parseQuery(String query, Map<String, String> fields) throws IOException {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Parts split on the boundary; the header lines the app writes before the first one are skipped. */
    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split(java.util.regex.Pattern.quote("--" + boundary));
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = part.substring(0, end);
            String value = part.substring(end + 4);
            // The CRLF before the next boundary belongs to it, not to the value.
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            int n = headers.indexOf("name=\"");
            if (n < 0) continue;
            String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
            if (headers.contains("filename=")) {
                request.parts.put(name, request.file = value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                request.fields.putIfAbsent(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
            out.write(in.readNBytes(size));
            readLine(in);
        }
        readLine(in);
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }
}
