package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cloud server http://cloud.gamestudio.example (client: app.cloud.CloudClient),
 * on loopback. A request carries one parameter sc = base64url(scrambled JSON) "." base64url(HMAC-SHA256
 * of the scrambled bytes, keyed by the device udid). Devices are the udids given at start plus those
 * of /auth/session requests; a player is a session token. /me/news serves the JSON array in the news
 * file, /me/leaderboard keeps each player's best score per mode and ranks them, /me/agent keeps names
 * and refuses one taken by another player. GET /files/NAME serves the file NAME beside the news file
 * (news pictures), with an Expires header a day ahead. /auth/session and /me/redeem need replies signed with the
 * key embedded in CloudClient, which this stand-in does not have, so it refuses them.
 * Usage: java stubs.server.CloudServer port [newsfile [udid...]]
 */
public final class CloudServer {
    private final Set<String> devices = new HashSet<>();
    private final Map<String, String> names = new HashMap<>();
    private final List<Map<String, Integer>> boards = new ArrayList<>();
    private final Path newsFile;
    private final HttpServer server;

    public CloudServer(int port, Path newsFile, String... udids) throws IOException {
        this.newsFile = newsFile;
        devices.addAll(List.of(udids));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        String[] udids = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0];
        CloudServer cloud = new CloudServer(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null, udids);
        cloud.start();
        System.out.println("CloudServer on port " + cloud.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath();
        if (file.startsWith("/files/") && newsFile != null) {
            byte[] data = Files.readAllBytes(newsFile.resolveSibling(Path.of(file.substring(7)).getFileName()));
            exchange.getResponseHeaders().set("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(1)));
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
            return;
        }
        int status = 403;
        String reply = "";
        try {
            String form = "POST".equals(exchange.getRequestMethod())
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)
                    : exchange.getRequestURI().getRawQuery();
            String sc = formValue(form, "sc");
            int dot = sc == null ? -1 : sc.indexOf('.');
            if (dot != -1) {
                byte[] payload = Base64.getUrlDecoder().decode(sc.substring(0, dot));
                byte[] mac = Base64.getUrlDecoder().decode(sc.substring(dot + 1));
                byte[] json = payload.clone();
                scramble(json);
                Map<String, String> request = parseObject(new String(json, StandardCharsets.UTF_8));
                String path = exchange.getRequestURI().getPath();
                String session = request.get("session");
                if (path.equals("/auth/session") && request.get("udid") != null && verify(request.get("udid"), payload, mac)) {
                    devices.add(request.get("udid"));
                    // The udid is kept, so requests it signs are accepted afterwards, though no
                    // session token is issued here.
                    status = 501;
                } else if (session != null && devices.stream().anyMatch(udid -> verify(udid, payload, mac))) {
                    String[] answer = answer(exchange.getRequestMethod(), path, session, request);
                    status = Integer.parseInt(answer[0]);
                    reply = answer[1];
                }
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // A 4xx reply makes the client drop its session, so refusals that leave the session valid are 5xx.
    private String[] answer(String method, String path, String session, Map<String, String> request) throws IOException {
        switch (method + " " + path) {
            case "GET /me/news":
                return new String[] {"200", newsFile == null ? "[]" : Files.readString(newsFile)};
            case "POST /me/agent": {
                String name = request.get("name");
                if (name == null || name.isEmpty() || names.entrySet().stream()
                        .anyMatch(e -> !e.getKey().equals(session) && e.getValue().equalsIgnoreCase(name))) {
                    return new String[] {"500", ""};
                }
                names.put(session, name);
                return new String[] {"200", ""};
            }
            case "POST /me/leaderboard": {
                Map<String, Integer> board = board(request.get("mode"));
                board.merge(session, Integer.parseInt(request.get("value")), Math::max);
                return new String[] {"200", ""};
            }
            case "GET /me/leaderboard":
                return new String[] {"200", ranking(board(request.get("mode")), session,
                        request.containsKey("limit") ? Integer.parseInt(request.get("limit")) : 10)};
            case "GET /me/redeem":
                return new String[] {"501", ""};
            default:
                return new String[] {"404", ""};
        }
    }

    private Map<String, Integer> board(String mode) {
        int index = mode == null ? 0 : Integer.parseInt(mode);
        while (boards.size() <= index) {
            boards.add(new LinkedHashMap<>());
        }
        return boards.get(index);
    }

    // The best rows first, rank 0-based; the requesting player's row is added when it falls below the limit.
    private String ranking(Map<String, Integer> board, String session, int limit) {
        List<String> players = new ArrayList<>(board.keySet());
        players.sort((a, b) -> Integer.compare(board.get(b), board.get(a)));
        StringBuilder out = new StringBuilder("[");
        for (int rank = 0; rank < players.size(); rank++) {
            String player = players.get(rank);
            if (rank >= limit && !player.equals(session)) {
                continue;
            }
            String name = names.getOrDefault(player, "Agent " + (new ArrayList<>(board.keySet()).indexOf(player) + 1));
            out.append(out.length() > 1 ? "," : "").append("{\"me\":").append(player.equals(session) ? 1 : 0)
                    .append(",\"rank\":").append(rank).append(",\"score\":").append(board.get(player))
                    .append(",\"name\":").append(quote(name)).append('}');
        }
        return out.append(']').toString();
    }

    private static boolean verify(String udid, byte[] payload, byte[] mac) {
        try {
            byte[] key = new byte[udid.length()];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) udid.charAt(i);
            }
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
            return MessageDigest.isEqual(hmac.doFinal(payload), mac);
        } catch (Exception e) {
            return false;
        }
    }

    // The request encoding: XOR with two multiply-with-carry streams; applying it twice restores the input.
    private static void scramble(byte[] data) {
        int z = 15285;
        int w = 29943;
        for (int i = 0; i < data.length; i += 4) {
            int key = (w << 16) + z;
            for (int j = 0; j < 4 && i + j < data.length; j++) {
                data[i + j] ^= (byte) (key >> (j * 8));
            }
            w = (w >> 16 & 0xFFFF) + (w & 0xFFFF) * 36969;
            z = (z >> 16 & 0xFFFF) + (z & 0xFFFF) * 18000;
        }
    }

    private static String formValue(String form, String key) {
        if (form != null) {
            for (String pair : form.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    // The request body is one flat JSON object with string values.
    private static Map<String, String> parseObject(String json) {
        Map<String, String> map = new HashMap<>();
        int[] pos = {json.indexOf('{') + 1};
        while (true) {
            int quote = json.indexOf('"', pos[0]);
            if (quote == -1 || json.lastIndexOf('}') < quote) {
                return map;
            }
            pos[0] = quote + 1;
            String key = readString(json, pos);
            pos[0] = json.indexOf(':', pos[0]) + 1;
            while (Character.isWhitespace(json.charAt(pos[0]))) {
                pos[0]++;
            }
            if (json.charAt(pos[0]) == '"') {
                pos[0]++;
                map.put(key, readString(json, pos));
            }
        }
    }

    private static String readString(String json, int[] pos) {
        StringBuilder out = new StringBuilder();
        for (char c; (c = json.charAt(pos[0]++)) != '"'; ) {
            if (c == '\\') {
                c = json.charAt(pos[0]++);
                switch (c) {
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u': c = (char) Integer.parseInt(json.substring(pos[0], pos[0] += 4), 16); break;
                    default: break;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
