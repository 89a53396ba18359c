// Stand-in for the app's cloud server, used by tests and the start command: a small HTTP/1.1
// server on a loopback port (plain JDK sockets) that hands each request to StubApi.
package cyvilio.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves one request per connection. A daemon thread accepts loopback connections and starts a
 * thread for each, which reads the request line, the headers and a body sized by Content-Length or
 * chunked encoding, then hands them to StubApi unless the server is paused. It writes the reply
 * with Connection: close and closes the socket; the set of open sockets lets stop() close
 * connections still being served.
 */
public final class CloudStubServer {
    private final ServerSocket socket;
    private final StubApi api;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean paused;

    private CloudStubServer(ServerSocket socket) {
        this.socket = socket;
        this.api = new StubApi("http://127.0.0.1:" + socket.getLocalPort());
        Thread accept = new Thread(this::acceptLoop, "cloud-stub-" + socket.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port); a fixed port can be taken again right after stop(). */
    public static CloudStubServer start(int port) {
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            return new CloudStubServer(s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String apiBaseUrl() { return api.origin + "/api/"; }

    public String cepBaseUrl() { return api.origin + "/ws/"; }

    public int port() { return socket.getLocalPort(); }

    /** While paused every request gets 503 {"error":"offline"}, which the app treats as transient. */
    public void pause() { paused = true; }

    public void resume() { paused = false; }

    /** Test hook: ends the trial of the account with this e-mail, so its subscription is blocked. */
    public void expireTrial(String email) { api.expireTrial(email); }

    /** Test hook: publishes a newer app version in the update manifest. */
    public void publishAppVersion(String version, int versionCode) {
        synchronized (api) { api.latestVersion = version; api.latestVersionCode = versionCode; }
    }

    public void stop() {
        try { socket.close(); } catch (IOException ignored) { }
        for (Socket s : open) { try { s.close(); } catch (IOException ignored) { } }
    }

    public static void main(String[] args) throws InterruptedException {
        CloudStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.apiBaseUrl());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                open.add(c);
                Thread t = new Thread(() -> serve(c), "cloud-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        try (c; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
            String line = readLine(in);
            if (line == null || line.isBlank()) return;
            String[] start = line.split(" ");
            Map<String, String> headers = new HashMap<>();
            // Lines whose name is blank (": android") are kept under "" and otherwise ignored.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int i = line.indexOf(':');
                if (i >= 0) headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
            }
            byte[] body = readBody(in, headers);
            StubApi.Resp r = paused
                ? StubApi.json(503, StubApi.o("error", "offline", "code", "OFFLINE"))
                : api.handle(start[0], start.length > 1 ? start[1] : "/", headers, body);
            // The reason phrase is only "OK" below 300 and "Error" otherwise, not the standard
            // HTTP phrase for each status.
            String head = "HTTP/1.1 " + r.status() + " " + (r.status() < 300 ? "OK" : "Error") + "\r\nContent-Type: " + r.type()
                + "\r\nContent-Length: " + r.body().length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(r.body());
            out.flush();
        } catch (IOException ignored) {
        } finally {
            open.remove(c);
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.getOrDefault("transfer-encoding", ""))) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) all.write(in.readNBytes(size));
            for (String l = readLine(in); l != null && !l.isEmpty(); l = readLine(in)) { } // trailers
            return all.toByteArray();
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0").trim());
        return in.readNBytes(length);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') b.write(ch);
        if (ch == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
