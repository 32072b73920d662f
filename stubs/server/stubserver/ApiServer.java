// Stands in for the app's API server (host service.example, which is not in the code) and for its
// image, video, upload and update-file hosts: a small working replacement on 127.0.0.1 only.
//
// Start:  java -cp <classes>:fastjson-1.2.83.jar stubserver.ApiServer <port>
// In a test: ApiServer server = ApiServer.start(0); ... server.baseUrl() ...; server.stop();
//
// Paths (base http://127.0.0.1:<port>/):
//   v1/...                 the API calls (see Api); reply {"code":0,"msg":"","data":{...}}, always HTTP 200,
//                          code 1 = not logged in, 2 = refused (msg says why), 404 = missing post/topic/user.
//                          Session: cookie token=<ticket> (also sent as Set-Cookie on login).
//                          Params from the query, urlencoded bodies and multipart/form-data bodies.
//   img/<uuid>@<w>w.<fmt>  a solid-colour PNG of width w (colour from the uuid), or the uploaded bytes
//                          (avatar, post cover) stored under that image uuid.
//   video/<postUuid>       302 redirect to files/<key>, which serves the stored video.
//   upload/<key>           multipart upload from v1/upload/config (field "key", file part "file",
//                          header X-Upload-Token from the config); HTTP 400 when refused.
//   update/estel.apk       the update file named by v1/constant/android (placeholder bytes).
//
// Seed (seed/seed.json and seed/seed.mp4 from the classpath, else stubs/server/seed/ under the working
// dir): 12 topics, 16 posts, a few likes, comments and follows. Seed users (mobile / password):
//   Alice 13800000001 / alice123   Bob 13800000002 / bob12345
//   Carol 13800000003 / carol123   Dave 13800000004 / dave1234
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request, on any path, goes to handle on a cached thread pool bound to 127.0.0.1. handle
 * parses a Req from the query, body and token cookie, then dispatches on the path prefix. Every
 * read or write of Store happens inside synchronized(store), so concurrent requests see one
 * consistent state, while the volatile version codes are set by a test without that lock. start
 * fills store.baseUrl and loads the seed before http.start, so the first request already sees
 * seeded data and absolute URLs. stop halts the listener at once and interrupts the pool threads.
 */
public final class ApiServer {
    static final String UPDATE_PATH = "update/estel.apk";
    static final String UPLOAD_TOKEN_HEADER = "X-Upload-Token";
    private static final Pattern IMAGE = Pattern.compile("/img/([^/@]+?)(?:@(\\d+)w)?(?:\\.\\w+)?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store store = new Store();
    private final Api api = new Api(this, store);
    volatile int leastVersionCode = 1;
    volatile int latestVersionCode = 1;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) with the seed loaded. */
    public static ApiServer start(int port) {
        try {
            ApiServer server = new ApiServer(port);
            server.store.baseUrl = server.baseUrl();
            byte[] seed = readSeed("seed.json");
            if (seed != null) {
                server.store.seed(JSON.parseObject(new String(seed, StandardCharsets.UTF_8)), readSeed("seed.mp4"));
            }
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** What v1/constant/android reports, so a test can force an update (defaults 1 and 1: none). */
    public void setVersionCodes(int least, int latest) {
        leastVersionCode = least;
        latestVersionCode = latest;
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer server = start(Integer.parseInt(args[0]));
        System.out.println("Estel API stand-in listening at " + server.baseUrl());
        Thread.currentThread().join();
    }

    private static byte[] readSeed(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/seed/" + name)) {
            if (in != null) {
                return in.readAllBytes();
            }
        }
        Path file = Path.of("stubs", "server", "seed", name);
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    /** One request's params (query, urlencoded or multipart body), file parts and session token. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String token;
        String setCookie;

        Req(HttpExchange ex) throws IOException {
            parseForm(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
                String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
                parseMultipart(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
            }
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String cookie : header.split(";")) {
                    if (cookie.trim().startsWith("token=")) {
                        token = cookie.trim().substring(6);
                    }
                }
            }
        }

        String param(String key) {
            return params.get(key);
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        /** Each part sits between delimiter lines; its headers end at a blank line, its content before CRLF + delimiter. */
        private void parseMultipart(byte[] body, byte[] delimiter) {
            byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int headersStart = at + delimiter.length + 2;
                int headersEnd = indexOf(body, blankLine, headersStart);
                int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
                if (next < 0) {
                    return;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
                Matcher name = PART_NAME.matcher(headers);
                if (name.find()) {
                    if (PART_FILENAME.matcher(headers).find()) {
                        files.put(name.group(1), content);
                    } else {
                        params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                at = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Req r = new Req(ex);
            if (path.startsWith("/v1/")) {
                JSONObject reply;
                try {
                    JSONObject data;
                    synchronized (store) {
                        data = api.call(path.substring(4), r);
                    }
                    reply = Store.obj("code", 0, "msg", "", "data", data);
                } catch (Api.Refused e) {
                    reply = Store.obj("code", e.code, "msg", e.getMessage(), "data", new JSONObject());
                }
                if (r.setCookie != null) {
                    ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
                }
                send(ex, 200, "application/json; charset=utf-8", JSON.toJSONBytes(reply));
            } else if (path.startsWith("/img/")) {
                image(ex, path);
            } else if (path.startsWith("/video/")) {
                Store.Post p;
                synchronized (store) {
                    p = store.posts.get(path.substring(7));
                    if (p != null) {
                        p.playCount++;
                    }
                }
                if (p == null) {
                    send(ex, 404, "text/plain", "no such post".getBytes(StandardCharsets.UTF_8));
                } else {
                    ex.getResponseHeaders().set("Location", baseUrl() + "files/" + p.videoKey);
                    send(ex, 302, "text/plain", new byte[0]);
                }
            } else if (path.startsWith("/files/")) {
                byte[] file;
                synchronized (store) {
                    file = store.files.get(path.substring(7));
                }
                send(ex, file == null ? 404 : 200, path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream",
                        file == null ? "no such file".getBytes(StandardCharsets.UTF_8) : file);
            } else if (path.startsWith("/upload/")) {
                upload(ex, r, path.substring(8));
            } else if (path.equals("/" + UPDATE_PATH)) {
                // The body is one text line naming latestVersionCode, repeated 32 times, yet it is
                // sent with the Android package content type: a client that tries to install it
                // gets a file that is not a real package, unlike the update file a real update
                // host would serve.
                byte[] placeholder = ("Estel update placeholder, version " + latestVersionCode + "\n").repeat(32)
                        .getBytes(StandardCharsets.UTF_8);
                send(ex, 200, "application/vnd.android.package-archive", placeholder);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            ex.getResponseBody().write(body);
        }
    }

    /** Uploaded bytes for the uuid if any, else a square solid PNG whose colour comes from the uuid. */
    private void image(HttpExchange ex, String path) throws IOException {
        Matcher m = IMAGE.matcher(path);
        if (!m.matches()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] uploaded;
        synchronized (store) {
            uploaded = store.images.get(m.group(1));
        }
        if (uploaded != null) {
            boolean png = uploaded.length > 3 && uploaded[1] == 'P' && uploaded[2] == 'N' && uploaded[3] == 'G';
            send(ex, 200, png ? "image/png" : "image/jpeg", uploaded);
            return;
        }
        int width = m.group(2) == null ? 100 : Math.max(1, Math.min(1024, Integer.parseInt(m.group(2))));
        BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
        int hash = m.group(1).hashCode() * 0x9E3779B1;
        Color colour = Color.getHSBColor((hash & 0xffff) / 65536f, 0.45f + ((hash >>> 16) & 0xff) / 1024f, 0.8f);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, width);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** Stores a file for a key handed out by v1/upload/config; the key field and token header must match. */
    private void upload(HttpExchange ex, Req r, String key) throws IOException {
        String error = null;
        synchronized (store) {
            String token = store.uploadTokens.get(key);
            byte[] file = r.files.get("file");
            if (token == null || !key.equals(r.param("key"))) {
                error = "unknown upload key";
            } else if (!token.equals(ex.getRequestHeaders().getFirst(UPLOAD_TOKEN_HEADER))) {
                error = "missing or wrong " + UPLOAD_TOKEN_HEADER + " header";
            } else if (file == null || file.length == 0) {
                error = "no file part named \"file\"";
            } else {
                store.files.put(key, file);
            }
        }
        JSONObject reply = Store.obj("code", error == null ? 0 : 2, "msg", error == null ? "" : error, "data", new JSONObject());
        send(ex, error == null ? 200 : 400, "application/json; charset=utf-8", JSON.toJSONBytes(reply));
    }
}
