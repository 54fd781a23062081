/*
 * Stand-in for the app's own servers. The app calls three hosts on port 8083 (radar-api.example: weather and
 * traffic facility reports; api.example: the protobuf violation query; download.example: version check, data
 * and package files); stubs/hosts points the three names at 127.0.0.1, where this one HTTP server answers
 * every path the app calls. It answers from the small data files in stubs/server/data (each says what it
 * holds) by doing the work the app expects of the real servers: it looks cities, vehicles and files up,
 * checks reports and queries, counts and totals violations, and serves files with Range.
 *
 * Start: AppServer.start() (tests, the start command's launcher), or run main(); either from the project
 * folder, as the data folder is found relative to it. One server per JVM.
 */
package com.fennotix.server;

import com.fennotix.protocol.message.CityResponse;
import com.fennotix.protocol.message.RadarData;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public final class AppServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8083;
    /** Set once the server runs: system properties are shared by every class loader of the JVM. */
    private static final String STARTED_PROPERTY = "fennotix.server.started";

    private static final Gson GSON = new Gson();

    private final File dataDir;
    private final List<String[]> weather;
    private final List<String[]> lifestyle;
    private final List<String[]> rules;
    private final List<String[]> facilities;
    private final List<String[]> cities;
    private final List<String[]> vehicles;
    private final List<String[]> violations;
    private final List<String[]> versions;

    private AppServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        weather = table("weather.tsv");
        lifestyle = table("lifestyle.tsv");
        rules = table("report_rules.tsv");
        facilities = table("facilities.tsv");
        cities = table("cities.tsv");
        vehicles = table("vehicles.tsv");
        violations = table("violations.tsv");
        versions = table("versions.tsv");
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on http://" + HOST + ":" + PORT + "/, data "
                + System.getProperty(STARTED_PROPERTY));
        Thread.currentThread().join();
    }

    /**
     * Starts the server on 127.0.0.1:8083 unless this JVM already runs it (from any class loader). Its
     * threads are daemons, so it ends with the JVM.
     */
    public static void start() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.getProperty(STARTED_PROPERTY) != null) {
                return;
            }
            final File dir = new File("stubs/server/data");
            final Exception[] failure = new Exception[1];
            // the server's dispatcher thread takes its daemon flag from the thread that starts it
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AppServer(dir).listen();
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            }, "stand-in-server-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failure[0] != null) {
                throw new IllegalStateException("stand-in server did not start on " + HOST + ":" + PORT, failure[0]);
            }
            properties.setProperty(STARTED_PROPERTY, dir.getAbsolutePath());
        }
    }

    private void listen() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        route(server, "/weather/nowWeather", new Route() {
            public void handle(HttpExchange ex) throws Exception {
                nowWeather(ex);
            }
        });
        route(server, "/traffic/reportTrafficWarn", new Route() {
            public void handle(HttpExchange ex) throws Exception {
                reportTrafficWarn(ex);
            }
        });
        route(server, "/servletDemo/CityInfoServlet", new Route() {
            public void handle(HttpExchange ex) throws Exception {
                cityInfo(ex);
            }
        });
        route(server, "/servletDemo/TrafficServlet", new Route() {
            public void handle(HttpExchange ex) throws Exception {
                traffic(ex);
            }
        });
        route(server, "/apk/apkVersionInfo", new Route() {
            public void handle(HttpExchange ex) throws Exception {
                apkVersionInfo(ex);
            }
        });
        route(server, "/servletDemo/FileServlet", new Route() {
            public void handle(HttpExchange ex) throws Exception {
                Map<String, String> q = query(ex);
                if (!"downLoadFilebyName".equals(q.get("action"))) {
                    text(ex, 400, "unknown action: " + q.get("action"));
                } else {
                    sendFile(ex, q.get("fileName"));
                }
            }
        });
        // the package path of the version answer's downUrl
        route(server, "/apk/", new Route() {
            public void handle(HttpExchange ex) throws Exception {
                sendFile(ex, ex.getRequestURI().getPath().substring("/apk/".length()));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ---- weather (radar-api.example) ----

    /** GET ?cityName=: the city's current weather with its life-style indices as a JSON list in a string. */
    private void nowWeather(HttpExchange ex) throws IOException {
        String city = query(ex).get("cityName");
        if (city == null || city.isEmpty()) {
            json(ex, 400, answer(400, "cityName missing"));
            return;
        }
        String[] row = find(weather, 0, city);
        if (row == null) {
            json(ex, 404, answer(404, "no weather for " + city));
            return;
        }
        Map<String, Object> w = new LinkedHashMap<String, Object>();
        w.put("id", (long) (weather.indexOf(row) + 1));
        w.put("cityName", row[0]);
        w.put("cityId", row[1]);
        w.put("tmp_current", Integer.parseInt(row[2]));
        w.put("cond_text", row[3]);
        w.put("wind_dir", row[4]);
        w.put("wind_sc", row[5]);
        w.put("wind_spd", row[6]);
        w.put("vis", Integer.parseInt(row[7]));
        w.put("locTime", row[8]);
        w.put("uTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        w.put("lastQueryTime", (int) (System.currentTimeMillis() / 1000));
        List<Map<String, String>> indices = new ArrayList<Map<String, String>>();
        for (String[] l : lifestyle) {
            if (l[0].equals(city)) {
                Map<String, String> index = new LinkedHashMap<String, String>();
                index.put("type", l[1]);
                index.put("brf", l[2]);
                index.put("txt", l[3]);
                indices.add(index);
            }
        }
        if (!indices.isEmpty()) {
            w.put("lifeStyle", GSON.toJson(indices));
        }
        json(ex, 200, w);
    }

    // ---- traffic facility report (radar-api.example) ----

    /**
     * GET ?trafficWarnInfo=<report JSON>: checks the report against report_rules.tsv and the known facilities;
     * keeps it and answers code 200, or answers code 4001 with the failed check's message.
     */
    private void reportTrafficWarn(HttpExchange ex) throws IOException {
        JsonObject report;
        try {
            JsonElement parsed = JsonParser.parseString(String.valueOf(query(ex).get("trafficWarnInfo")));
            report = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            report = null;
        }
        if (report == null) {
            json(ex, 400, answer(400, "trafficWarnInfo missing or not a JSON object"));
            return;
        }
        double lat;
        double lng;
        int type;
        int limit;
        try {
            lat = Double.parseDouble(field(report, "latitude"));
            lng = Double.parseDouble(field(report, "longitude"));
        } catch (RuntimeException e) {
            json(ex, 200, answer(4001, rule("message", "location")[2]));
            return;
        }
        String[] area = rule("area", null);
        if (!(lat >= Double.parseDouble(area[1]) && lat <= Double.parseDouble(area[2])
                && lng >= Double.parseDouble(area[3]) && lng <= Double.parseDouble(area[4]))) {
            json(ex, 200, answer(4001, rule("message", "area")[2]));
            return;
        }
        try {
            type = Integer.parseInt(field(report, "warnType"));
        } catch (RuntimeException e) {
            type = Integer.MIN_VALUE;
        }
        if (rule("type", String.valueOf(type)) == null) {
            json(ex, 200, answer(4001, rule("message", "type")[2]));
            return;
        }
        try {
            limit = Integer.parseInt(field(report, "speedLimit"));
        } catch (RuntimeException e) {
            limit = Integer.MIN_VALUE;
        }
        if (rule("limit", String.valueOf(limit)) == null) {
            json(ex, 200, answer(4001, rule("message", "limit")[2]));
            return;
        }
        double radius = Double.parseDouble(rule("radius", null)[1]);
        synchronized (facilities) {
            for (String[] f : facilities) {
                if (Integer.parseInt(f[2]) == type
                        && distance(lat, lng, Double.parseDouble(f[0]), Double.parseDouble(f[1])) <= radius) {
                    json(ex, 200, answer(4001, rule("message", "duplicate")[2]));
                    return;
                }
            }
            facilities.add(new String[] {String.valueOf(lat), String.valueOf(lng), String.valueOf(type),
                    String.valueOf(limit), String.valueOf(field(report, "direction")), String.valueOf(field(report, "address"))});
        }
        json(ex, 200, answer(200, rule("message", "ok")[2]));
    }

    private static String field(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** The first row of report_rules.tsv of the kind (and key, when given). */
    private String[] rule(String kind, String key) {
        for (String[] r : rules) {
            if (r[0].equals(kind) && (key == null || r[1].equals(key))) {
                return r;
            }
        }
        return null;
    }

    /** Metres between two points (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- violation query (api.example, protobuf) ----

    /** POST CityResponse{city_name URL-encoded}: the city's query fields (key/value) and its id. */
    private void cityInfo(HttpExchange ex) throws IOException {
        CityResponse request;
        try {
            request = CityResponse.parseFrom(body(ex));
        } catch (InvalidProtocolBufferException e) {
            text(ex, 400, "not a CityResponse message");
            return;
        }
        String name = URLDecoder.decode(request.getCityName(), "UTF-8");
        String[] city = find(cities, 1, name);
        if (city == null) {
            text(ex, 404, "unknown city: " + name);
            return;
        }
        CityResponse.Builder answer = CityResponse.newBuilder().setCityName(city[1]).setCityId(city[0]);
        String[] keys = {"classno", "engineno", "registno"};
        for (int i = 0; i < keys.length; i++) {
            answer.addKey(keys[i]).addValue(city[3 + i]);
        }
        send(ex, 200, "application/x-protobuf", answer.build().toByteArray());
    }

    /**
     * POST RadarData (request fields): checks the city, the plate and the numbers the city needs against the
     * registered vehicle, then answers the plate's violations in that city, their count and totals.
     */
    private void traffic(HttpExchange ex) throws IOException {
        RadarData request;
        try {
            request = RadarData.parseFrom(body(ex));
        } catch (InvalidProtocolBufferException e) {
            text(ex, 400, "not a RadarData message");
            return;
        }
        String[] city = find(cities, 0, request.getCityId());
        if (city == null) {
            text(ex, 400, "unknown city_id: " + request.getCityId());
            return;
        }
        String plate = request.getPlateNumber().trim().toUpperCase();
        String[] vehicle = find(vehicles, 0, plate);
        if (vehicle == null) {
            text(ex, 404, "no registered vehicle " + plate);
            return;
        }
        String[] given = {request.getClassNo(), request.getEngineNo(), request.getRegistNo()};
        for (int i = 0; i < given.length; i++) {
            int needed = Integer.parseInt(city[3 + i]);
            String stored = vehicle[1 + i];
            if (needed > 0 && (given[i].length() != needed
                    || !stored.toUpperCase().endsWith(given[i].toUpperCase()))) {
                text(ex, 403, "vehicle details do not match " + plate);
                return;
            }
        }
        RadarData.Builder answer = RadarData.newBuilder().setCityName(city[1]).setCityId(city[0])
                .setPlateNumber(plate).setCarNo(plate);
        int score = 0;
        int money = 0;
        for (String[] v : violations) {
            if (v[0].equals(plate) && v[1].equals(city[0])) {
                answer.addViolation(RadarData.ViolationRecord.newBuilder().setDate(v[2]).setPosition(v[3])
                        .setContent(v[4]).setScore(Integer.parseInt(v[5])).setMoney(Integer.parseInt(v[6]))
                        .setStatus(v[7]));
                score += Integer.parseInt(v[5]);
                money += Integer.parseInt(v[6]);
            }
        }
        answer.setTotalScore(score).setTotalMoney(money);
        send(ex, 200, "application/x-protobuf", answer.build().toByteArray());
    }

    // ---- version check and files (download.example) ----

    /** GET ?deviceId=&apkVersion=: the device type's latest package and whether it is newer. */
    private void apkVersionInfo(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String device = q.get("deviceId");
        String installed = q.get("apkVersion");
        if (device == null || installed == null) {
            json(ex, 400, answer(400, "deviceId and apkVersion needed"));
            return;
        }
        String[] latest = null;
        for (String[] v : versions) {
            if (v[0].equals(device) && (latest == null || compareVersions(v[1], latest[1]) > 0)) {
                latest = v;
            }
        }
        if (latest == null) {
            json(ex, 404, answer(404, "no package for device " + device));
            return;
        }
        Map<String, Object> apk = new LinkedHashMap<String, Object>();
        apk.put("name", latest[2]);
        apk.put("version", latest[1]);
        apk.put("deviceId", device);
        apk.put("size", new File(filesDir(), latest[2]).isFile() ? content(new File(filesDir(), latest[2])).length : 0);
        apk.put("desc", latest[3]);
        Map<String, Object> a = answer(200, "ok");
        a.put("isUpdate", compareVersions(latest[1], installed) > 0);
        a.put("downUrl", "apk/" + latest[2]);
        a.put("apkInfo", apk);
        json(ex, 200, a);
    }

    /** Dotted versions compared number by number; a missing part counts 0, a non-number part as text. */
    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String r = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p), Long.parseLong(r));
            } catch (NumberFormatException e) {
                c = p.compareTo(r);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private File filesDir() {
        return new File(dataDir, "files");
    }

    /** A file of data/files (leading # lines dropped), whole or the one byte range asked for. */
    private void sendFile(HttpExchange ex, String name) throws IOException {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            text(ex, 400, "bad fileName: " + name);
            return;
        }
        File file = new File(filesDir(), name);
        if (!file.isFile()) {
            text(ex, 404, "no such file: " + name);
            return;
        }
        byte[] data = content(file);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        long[] range = range(ex.getRequestHeaders().getFirst("Range"), data.length);
        if (range == null) {
            send(ex, 200, type, data);
        } else if (range[0] < 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            text(ex, 416, "range not satisfiable");
        } else {
            ex.getResponseHeaders().set("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + data.length);
            send(ex, 206, type, Arrays.copyOfRange(data, (int) range[0], (int) range[1] + 1));
        }
    }

    /**
     * One "bytes=first-last" range (last capped at the end, "first-" and "-suffix" forms) as {first, last};
     * {-1} when it lies past the end; null for no header or one that is not a single byte range.
     */
    private static long[] range(String header, long length) {
        if (header == null || !header.startsWith("bytes=") || header.contains(",")) {
            return null;
        }
        String spec = header.substring("bytes=".length()).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) {
            return null;
        }
        try {
            String first = spec.substring(0, dash).trim();
            String last = spec.substring(dash + 1).trim();
            long from;
            long to;
            if (first.isEmpty()) {
                from = Math.max(0, length - Long.parseLong(last));
                to = length - 1;
            } else {
                from = Long.parseLong(first);
                if (!last.isEmpty() && Long.parseLong(last) < from) {
                    return null;
                }
                to = last.isEmpty() ? length - 1 : Math.min(Long.parseLong(last), length - 1);
            }
            return from >= length || to < from ? new long[] {-1} : new long[] {from, to};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- data files ----

    /** The rows of a tab-separated data file, comment (#) and blank lines left out. */
    private List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static String[] find(List<String[]> rows, int column, String value) {
        for (String[] row : rows) {
            if (row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** A served file's bytes without its leading # lines. */
    private static byte[] content(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int start = 0;
        while (start < data.length && data[start] == '#') {
            while (start < data.length && data[start] != '\n') {
                start++;
            }
            start++;
        }
        return Arrays.copyOfRange(data, Math.min(start, data.length), data.length);
    }

    // ---- HTTP plumbing ----

    private interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    private static void route(HttpServer server, String path, final Route route) {
        server.createContext(path, ex -> {
            try {
                route.handle(ex);
            } catch (IllegalArgumentException e) {
                text(ex, 400, "bad request: " + e.getMessage());
            } catch (Exception e) {
                text(ex, 500, "server error: " + e);
            } finally {
                ex.close();
            }
        });
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!q.containsKey(key)) {
                    q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        return in.readAllBytes();
    }

    private static Map<String, Object> answer(int code, String desc) {
        Map<String, Object> a = new LinkedHashMap<String, Object>();
        a.put("code", code);
        a.put("desc", desc);
        return a;
    }

    private static void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
