/*
 * Stands in for the weather web service that the app calls over plain HTTP. The app's
 * HttpURLConnection reaches it through the JVM proxy settings http.proxyHost/http.proxyPort,
 * so requests arrive with absolute URIs (http://api.openweathermap.org/data/2.5/...).
 * Every answer is computed from the city table (/cities.csv on the class path), the position
 * and the time; there are no fixed replies.
 */
package stubs.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.*;
import javax.imageio.ImageIO;

public final class WeatherServer {
    /** Full URI of every request, in arrival order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    record City(long id, String name, String cc, double lat, double lon) {}
    static final List<City> CITIES = new ArrayList<>();
    static final String[] ICONS = {"01", "02", "03", "04", "10", "13"};
    static final String[] DESC =
            {"clear sky", "few clouds", "scattered clouds", "overcast clouds", "rain", "snow"};
    static final int[] COLORS = {0xFFD700, 0xFFA500, 0xA0A0A0, 0x404870, 0x1E64FF, 0x80E0FF};
    static HttpServer server;

    public static synchronized int start() {
        if (server == null) try {
            try (var r = new BufferedReader(new InputStreamReader(
                    WeatherServer.class.getResourceAsStream("/cities.csv"), StandardCharsets.UTF_8))) {
                r.lines().skip(1).filter(l -> !l.isBlank()).map(l -> l.split(",")).forEach(f -> CITIES.add(new City(
                        Long.parseLong(f[0].trim()), f[1].trim(), f[2].trim().toUpperCase(Locale.ROOT),
                        Double.parseDouble(f[3].trim()), Double.parseDouble(f[4].trim()))));
            }
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", WeatherServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            Thread t = new Thread(s::start); // a daemon starts it: the dispatcher thread is then a daemon
            t.setDaemon(true);                // too and never keeps the JVM alive
            t.start();
            t.join();
            server = s;
        } catch (IOException | InterruptedException e) { throw new IllegalStateException(e); }
        return server.getAddress().getPort();
    }

    /**
     * Ignores appid, units and lang, unlike the real service: no key is checked, so its 401 for a
     * missing key never comes, and temperatures are always Kelvin, the real default.
     */
    static void handle(HttpExchange ex) throws IOException {
        URI u = ex.getRequestURI();
        requests.add(u.toString());
        String p = Objects.toString(u.getPath(), ""), body = null;
        byte[] png = null;
        int code = 200;
        long now = System.currentTimeMillis() / 1000;
        try {
            var q = new HashMap<String, String>();
            if (u.getRawQuery() != null) for (String kv : u.getRawQuery().split("&")) {
                int i = kv.indexOf('=');
                q.put(i < 0 ? kv : kv.substring(0, i),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            if (p.startsWith("/img/w/") && p.endsWith(".png")) png = icon(p.substring(7, p.length() - 4));
            else if (p.equals("/data/2.5/weather")) {
                Optional<City> c;
                if (q.containsKey("q")) {
                    String[] a = q.get("q").split(",", 2);
                    c = CITIES.stream().filter(x -> x.name.equalsIgnoreCase(a[0].trim())
                            && (a.length < 2 || a[1].isBlank() || x.cc.equalsIgnoreCase(a[1].trim()))).findFirst();
                } else {
                    double la = Double.parseDouble(q.get("lat")), lo = Double.parseDouble(q.get("lon"));
                    c = CITIES.stream().min(Comparator.comparingDouble(x -> dist(x, la, lo)));
                }
                body = c.map(x -> entry(x, now)).orElse(null);
            } else if (p.equals("/data/2.5/find")) {
                String[] a = q.getOrDefault("q", "").split(",", 2);
                String term = a[0].trim().toLowerCase(Locale.ROOT), cc = a.length > 1 ? a[1].trim() : "";
                if (term.isEmpty()) code = 400;
                else body = list(CITIES.stream().filter(x -> x.name.toLowerCase(Locale.ROOT).contains(term)
                        && (cc.isEmpty() || x.cc.equalsIgnoreCase(cc))).map(x -> entry(x, now)));
            } else if (p.equals("/data/2.5/group")) {
                body = list(Arrays.stream(q.getOrDefault("id", "").split(","))
                        .flatMap(s -> byId(s).stream()).map(x -> entry(x, now)));
            } else if (p.equals("/data/2.5/forecast")) {
                long t0 = (now / 10800 + 1) * 10800;
                // Gives only the 40-entry list, without the city object that the real forecast
                // reply carries.
                body = byId(q.getOrDefault("id", "")).map(x -> list(LongStream.range(0, 40)
                        .mapToObj(i -> entry(x, t0 + i * 10800)))).orElse(null);
            }
        } catch (RuntimeException e) {
            code = 400;
        }
        if (body == null && png == null) {
            if (code == 200) code = 404;
            body = String.format("{\"cod\":\"%d\",\"message\":\"%s\"}", code,
                    code == 400 ? "bad request" : p.startsWith("/data/") ? "city not found" : "not found");
        }
        byte[] b = png != null ? png : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", png != null ? "image/png" : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static Optional<City> byId(String id) {
        return CITIES.stream().filter(x -> String.valueOf(x.id).equals(id.trim())).findFirst();
    }

    static String list(Stream<String> entries) {
        List<String> l = entries.toList();
        return "{\"cod\":\"200\",\"cnt\":" + l.size() + ",\"list\":[" + String.join(",", l) + "]}";
    }

    /** Central angle, spherical law of cosines. */
    static double dist(City c, double lat, double lon) {
        double a = Math.toRadians(c.lat), b = Math.toRadians(lat), d = Math.toRadians(c.lon - lon);
        return Math.acos(Math.min(1, Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(d)));
    }

    /** Weather of a city at epoch second t. */
    static String entry(City c, long t) {
        long slot = Math.floorDiv(t, 10800), h = new SplittableRandom(c.id * 1_000_003L + slot).nextLong();
        double hour = (Math.floorMod(t, 86400) / 3600.0 + c.lon / 15 + 48) % 24;
        double alat = Math.abs(c.lat), doy = (t / 86400.0) % 365.2425;
        // colder with latitude (more so beyond 55 deg), winter mid-January in the north, warmest at
        // 15h local solar time, +-2 degrees of noise per 3-hour slot
        double cel = 32 - 0.45 * alat - 2 * Math.max(0, alat - 55)
                - 0.2 * alat * Math.signum(c.lat) * Math.cos(2 * Math.PI * (doy - 15) / 365.2425)
                - 5 * Math.cos(2 * Math.PI * (hour - 3) / 24) + (h & 0xFF) / 64.0 - 2;
        double spread = 0.5 + ((h >>> 8) & 0xFF) / 128.0;
        boolean wet = ((h >>> 16) & 0xFF) < 64 || Math.floorMod(slot + c.id, 4) == 0, snow = cel < 0;
        double mm = wet ? 0.1 + ((h >>> 24) & 0xFF) / 40.0 : 0;
        int clouds = (int) (wet ? 75 + (h >>> 32) % 26 : (h >>> 32) % 101);
        int ic = wet ? (snow ? 5 : 4) : clouds < 11 ? 0 : clouds < 25 ? 1 : clouds < 51 ? 2 : 3;
        String desc = (wet ? (mm < 2.5 ? "light " : "moderate ") : "") + DESC[ic];
        // Each weather item has only description and icon, lacking the id and main fields that the
        // real service sends.
        return String.format(Locale.ROOT, "{\"id\":%d,\"name\":\"%s\",\"dt\":%d,\"coord\":{\"lat\":%.4f,\"lon\":%.4f},"
                + "\"main\":{\"temp\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"pressure\":%d,\"humidity\":%d},"
                + "\"wind\":{\"speed\":%.2f,\"deg\":%d},\"clouds\":{\"all\":%d},\"sys\":{\"country\":\"%s\"},"
                + "\"weather\":[{\"description\":\"%s\",\"icon\":\"%s%s\"}]%s}",
                c.id, c.name, t, c.lat, c.lon, cel + 273.15, cel + 273.15 - spread, cel + 273.15 + spread,
                1000 + ((h >>> 56) & 0x1F) - (wet ? 8 : 0), Math.min(100, 35 + clouds / 2 + (wet ? 15 : 0)),
                ((h >>> 40) & 0xFF) / 20.0 + (wet ? 2 : 0), (h >>> 48) % 360, clouds, c.cc,
                desc, ICONS[ic], hour >= 6 && hour < 18 ? "d" : "n",
                wet ? String.format(Locale.ROOT, ",\"%s\":{\"3h\":%.2f}", snow ? "snow" : "rain", mm) : "");
    }

    /** 50x50 solid circle on transparent ground, a colour per code (night darker); null if unknown. */
    static byte[] icon(String code) {
        // Draws a plain coloured circle instead of the real service's weather pictures.
        int i = code.length() == 3 ? Arrays.asList(ICONS).indexOf(code.substring(0, 2)) : -1;
        if (i < 0 || "dn".indexOf(code.charAt(2)) < 0) return null;
        int rgb = code.charAt(2) == 'n' ? (COLORS[i] >> 1) & 0x7F7F7F : COLORS[i];
        BufferedImage im = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 50; y++) for (int x = 0; x < 50; x++)
            if ((x - 24.5) * (x - 24.5) + (y - 24.5) * (y - 24.5) <= 400) im.setRGB(x, y, 0xFF000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(im, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }
}
