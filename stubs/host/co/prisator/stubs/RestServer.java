/*
 * Stand-in for the app's own REST server, the one that R.string.config_api_url names and that
 * RESTRequest, SignedRESTRequest, VersionManager, GCMBroadcastService and the models call. That
 * server can't be had, so this one answers the same calls on 127.0.0.1, from the files of a data
 * folder (stubs/rest-data):
 *   POST auth                         a fresh api_token with current_time and expiration_time (s)
 *   GET  meta/<name>                  [meta/<name>.json], or [] when there is no such file
 *   POST me/push/track                {}, or {"elapsed": s} when data names a video message
 *   GET  conversations/sync[?t=]      conversations/*.json modified after t, and the next token
 *   GET  conversations/<id>           conversations/<id>.json, with messages if with_messages=1
 *   GET  videos/<vid>/mp4/video       videos/<vid>.mp4       (these three answer a Range header
 *   GET  videos/<vid>/thumbnail       videos/<vid>.jpg        with 206 and Content-Range)
 *   GET  images/<iconID>              images/<iconID>.png
 * Signed calls carry the token in Authorization and media URLs in api_token; an unknown or expired
 * token gets 401 {"error":{"code":"API_TOKEN_EXPIRED"}}, any other call 404 NOT_FOUND.
 * -Drest.port (default 18080) and -Drest.data (default stubs/rest-data) override the defaults.
 * It needs only the JDK: javac -d target/rest stubs/host/co/prisator/stubs/RestServer.java
 * && java -cp target/rest co.prisator.stubs.RestServer
 */
package co.prisator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RestServer {
    static final long TOKEN_LIFETIME = 3600;
    private static final String ID = "([\\w-]+)";
    private static final Pattern META = Pattern.compile("GET meta/" + ID);
    private static final Pattern SIGNED = Pattern.compile("POST me/push/track|GET conversations/" + ID
            + "|GET videos/" + ID + "/(mp4/video|thumbnail)|GET images/" + ID);
    private static final Pattern CONVERSATION = Pattern.compile("GET conversations/" + ID);
    private static final Pattern VIDEO = Pattern.compile("GET videos/" + ID + "/mp4/video");
    private static final Pattern THUMBNAIL = Pattern.compile("GET videos/" + ID + "/thumbnail");
    private static final Pattern IMAGE = Pattern.compile("GET images/" + ID);
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File _data;
    private final HttpServer _server;
    /** api_token to its expiration time in seconds. */
    private final Map<String, Long> _tokens = new ConcurrentHashMap<>();

    public RestServer(int port, File data) throws IOException {
        _data = data;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "RestServer");
            thread.setDaemon(true);
            return thread;
        }));
        _server.start();
    }

    /** Starts on -Drest.port and -Drest.data, else on 18080 and stubs/rest-data. */
    public static RestServer start() throws IOException {
        return new RestServer(Integer.getInteger("rest.port", 18080),
                new File(System.getProperty("rest.data", "stubs/rest-data")));
    }

    public void stop() {
        _server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RestServer server = start();
        System.out.println("REST stand-in on http://127.0.0.1:" + server._server.getAddress().getPort()
                + "/ serving " + server._data.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring(1);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String token = ex.getRequestHeaders().getFirst("Authorization");
            Long expiration = _tokens.get(token != null ? token : query.getOrDefault("api_token", ""));
            Matcher m;
            if (route.equals("POST auth")) {
                long now = System.currentTimeMillis() / 1000;
                token = UUID.randomUUID().toString().replace("-", "");
                _tokens.put(token, now + TOKEN_LIFETIME);
                json(ex, 200, object("api_token", token, "current_time", now,
                        "expiration_time", now + TOKEN_LIFETIME));
            } else if ((m = META.matcher(route)).matches()) {
                File file = new File(_data, "meta/" + m.group(1) + ".json");
                json(ex, 200, file.isFile() ? List.of(parse(read(file))) : List.of());
            } else if (!SIGNED.matcher(route).matches()) {
                error(ex, 404, "NOT_FOUND");
            } else if (expiration == null || expiration <= System.currentTimeMillis() / 1000) {
                error(ex, 401, "API_TOKEN_EXPIRED");
            } else if (route.equals("POST me/push/track")) {
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                Map<?, ?> request = (Map<?, ?>) parse(body.isEmpty() ? "{}" : body);
                json(ex, 200, track((Map<?, ?>) request.get("data")));
            } else if (route.equals("GET conversations/sync")) {
                sync(ex, query.containsKey("t") ? Long.parseLong(query.get("t")) : -1);
            } else if ((m = CONVERSATION.matcher(route)).matches()) {
                Map<?, ?> conversation = conversation(m.group(1));
                if (conversation == null) {
                    error(ex, 404, "NOT_FOUND");
                } else {
                    if (!"1".equals(query.get("with_messages"))) {
                        conversation.remove("messages");
                    }
                    json(ex, 200, conversation);
                }
            } else if ((m = VIDEO.matcher(route)).matches()) {
                serve(ex, new File(_data, "videos/" + m.group(1) + ".mp4"), "video/mp4");
            } else if ((m = THUMBNAIL.matcher(route)).matches()) {
                serve(ex, new File(_data, "videos/" + m.group(1) + ".jpg"), "image/jpeg");
            } else if ((m = IMAGE.matcher(route)).matches()) {
                serve(ex, new File(_data, "images/" + m.group(1) + ".png"), "image/png");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            error(ex, 400, "BAD_REQUEST");
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(ex, 500, "SERVER_ERROR");
        } finally {
            ex.close();
        }
    }

    /** The time since the named video message was created, when the push names one. */
    private Map<String, Object> track(Map<?, ?> data) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (data == null || !"nm".equals(data.get("type")) || !(data.get("cid") instanceof String)) {
            return answer;
        }
        Map<?, ?> conversation = conversation((String) data.get("cid"));
        Map<?, ?> messages = conversation != null ? (Map<?, ?>) conversation.get("messages") : null;
        for (Object entry : messages != null ? (List<?>) messages.get("entries") : List.of()) {
            Map<?, ?> message = (Map<?, ?>) entry;
            Map<?, ?> video = (Map<?, ?>) message.get("video");
            if (video != null && video.get("video_id").equals(data.get("vid"))) {
                long createdAt = ((Number) message.get("created_at")).longValue();
                answer.put("elapsed", System.currentTimeMillis() / 1000.0 - createdAt);
            }
        }
        return answer;
    }

    /** Answers the conversations modified after the token, with the latest modified_at as the next. */
    private void sync(HttpExchange ex, long since) throws IOException {
        List<Object> conversations = new ArrayList<>();
        long latest = Math.max(since, 0);
        File[] files = new File(_data, "conversations").listFiles((dir, name) -> name.endsWith(".json"));
        files = files != null ? files : new File[0];
        Arrays.sort(files);
        for (File file : files) {
            Map<?, ?> conversation = (Map<?, ?>) parse(read(file));
            long modifiedAt = ((Number) conversation.get("modified_at")).longValue();
            if (modifiedAt > since) {
                conversations.add(conversation);
            }
            latest = Math.max(latest, modifiedAt);
        }
        json(ex, 200, object("conversations", conversations, "sync", String.valueOf(latest), "continue", false));
    }

    private Map<?, ?> conversation(String id) throws IOException {
        File file = new File(_data, "conversations/" + id + ".json");
        return id.matches(ID) && file.isFile() ? (Map<?, ?>) parse(read(file)) : null;
    }

    /** Sends the file, or from a Range header's first byte on with 206 and Content-Range. */
    private void serve(HttpExchange ex, File file, String type) throws IOException {
        if (!file.isFile()) {
            error(ex, 404, "NOT_FOUND");
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range != null ? range : "");
        int code = 200;
        if (m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                error(ex, 416, "RANGE_NOT_SATISFIABLE");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            code = 206;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long left = end - start + 1;
        ex.sendResponseHeaders(code, left > 0 ? left : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            for (int n; left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0; left -= n) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Sends JSON, gzipped when the caller accepts it, as RESTRequest does. */
    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        byte[] body = write(value, new StringBuilder()).toString().getBytes(UTF_8);
        String encodings = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (encodings != null && encodings.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void error(HttpExchange ex, int code, String error) throws IOException {
        json(ex, code, object("error", object("code", error)));
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return query;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    // Minimal JSON: objects are LinkedHashMaps, arrays Lists, numbers Longs or Doubles.

    static StringBuilder write(Object value, StringBuilder out) {
        if (value instanceof Map || value instanceof List) {
            boolean isMap = value instanceof Map;
            out.append(isMap ? '{' : '[');
            String separator = "";
            for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                out.append(separator);
                if (isMap) {
                    write(((Map.Entry<?, ?>) item).getKey(), out).append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(item, out);
                separator = ",";
            }
            return out.append(isMap ? '}' : ']');
        }
        if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            return out.append('"');
        }
        return out.append(value);
    }

    static Object parse(String text) {
        Parser parser = new Parser(text);
        Object value = parser.value();
        parser.skip();
        if (parser.i != text.length()) {
            throw new IllegalArgumentException("JSON text goes on at " + parser.i);
        }
        return value;
    }

    private static final class Parser {
        final String s;
        int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            if (peek('{')) {
                Map<String, Object> object = new LinkedHashMap<>();
                if (!peek('}')) {
                    do {
                        skip();
                        String key = string();
                        expect(':');
                        object.put(key, value());
                    } while (peek(','));
                    expect('}');
                }
                return object;
            }
            if (peek('[')) {
                List<Object> array = new ArrayList<>();
                if (!peek(']')) {
                    do {
                        array.add(value());
                    } while (peek(','));
                    expect(']');
                }
                return array;
            }
            if (i < s.length() && s.charAt(i) == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; out.append(c)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
                    }
                }
            }
            return out.toString();
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        boolean peek(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("JSON expects " + c + " at " + i);
            }
        }
    }
}
