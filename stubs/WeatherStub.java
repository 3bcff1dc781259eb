/*
 * A plain stand-in for the web services Mizzle calls (api.weather.gov, api.open-meteo.com,
 * air-quality-api.open-meteo.com, api.rainviewer.com with its tile host, tile.openstreetmap.org),
 * which these machines can't reach. One HTTPS server on 127.0.0.1:443 answers the paths the app
 * asks for, in the shapes its parsers read, built from the request, the clock and the weather in
 * stubs/weather.json (read again on every request, so a run may change it). Host names reach it
 * through -Djdk.net.hosts.file=stubs/hosts; its certificate is made by the build under target/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherStub {
    private static final String NWS = "https://api.weather.gov";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private final HttpsServer server;
    private final Path data;

    private WeatherStub(Path data) throws Exception {
        this.data = data;
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1:443 with the weather in {@code data}. */
    public static WeatherStub start(Path data) throws Exception {
        WeatherStub s = new WeatherStub(data);
        s.server.start();
        return s;
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange x) {
        try {
            String host = x.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            JSONObject w = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            Object body = answer(host, path, q, w, now);
            if (body == null) { send(x, 404, "text/plain", "not served here".getBytes(StandardCharsets.UTF_8)); return; }
            // Every JSON answer goes out as application/geo+json, including the Open-Meteo and
            // RainViewer ones, which those services serve as application/json.
            if (body instanceof byte[]) send(x, 200, "image/png", (byte[]) body);
            else send(x, 200, "application/geo+json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static Object answer(String host, String path, Map<String, String> q, JSONObject w, long now) throws Exception {
        Matcher m;
        switch (host) {
            case "api.weather.gov":
                if ((m = match("/points/(-?[\\d.]+),(-?[\\d.]+)", path)) != null)
                    return points(w, Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
                if ((m = match("/gridpoints/STB/(-?[\\d.]+),(-?[\\d.]+)/(forecast/hourly|forecast|stations)", path)) != null) {
                    double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
                    if (m.group(3).equals("stations")) return stations(nearest(w, lat, lon));
                    return m.group(3).equals("forecast") ? daily(w, lat, lon, now) : hourly(w, lat, lon, now);
                }
                if (match("/stations/\\w+/observations/latest", path) != null) return latest(w, now);
                if (match("/stations/\\w+/observations", path) != null && q.containsKey("start"))
                    return history(w, Instant.parse(q.get("start")), Instant.parse(q.get("end")));
                if (path.equals("/alerts/active") && q.containsKey("point")) {
                    String[] p = q.get("point").split(",");
                    return alerts(w, Double.parseDouble(p[0]), Double.parseDouble(p[1]), now);
                }
                return null;
            case "api.open-meteo.com":
                return path.equals("/v1/forecast") ? openMeteo(w, q, now) : null;
            case "air-quality-api.open-meteo.com":
                return path.equals("/v1/air-quality") ? air(w, q, now) : null;
            case "api.rainviewer.com":
                return path.equals("/public/weather-maps.json") ? maps(w, now) : null;
            case "tilecache.rainviewer.com":
                return (m = match("/v2/radar/(\\d+)/256/\\d+/(\\d+)/(\\d+)/2/1_1\\.png", path)) != null
                        ? radarTile(w, Long.parseLong(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
            case "tile.openstreetmap.org":
                // The zoom in the tile path is matched but not captured, so a base tile looks the
                // same at every zoom, unlike real map tiles. The radar tile path ignores its zoom
                // in the same way.
                return (m = match("/\\d+/(\\d+)/(\\d+)\\.png", path)) != null
                        ? mapTile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))) : null;
            default:
                return null;
        }
    }

    private static Matcher match(String re, String path) {
        Matcher m = Pattern.compile(re).matcher(path);
        return m.matches() ? m : null;
    }

    // ---- the weather, from the data file and the clock ----

    /** The point's UTC offset now: its place's zone when a place in the data is within 2 degrees,
     *  else whole hours from the longitude. */
    private static ZoneOffset offset(JSONObject w, double lat, double lon, long now) throws Exception {
        JSONObject p = nearest(w, lat, lon);
        return Math.hypot(p.getDouble("lat") - lat, p.getDouble("lon") - lon) < 2
                ? ZoneId.of(p.getString("zone")).getRules().getOffset(Instant.ofEpochMilli(now))
                : ZoneOffset.ofHours((int) Math.round(lon / 15));
    }

    private static JSONObject nearest(JSONObject w, double lat, double lon) throws Exception {
        JSONArray places = w.getJSONArray("places");
        JSONObject best = places.getJSONObject(0);
        for (int i = 1; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            if (Math.hypot(p.getDouble("lat") - lat, p.getDouble("lon") - lon)
                    < Math.hypot(best.getDouble("lat") - lat, best.getDouble("lon") - lon)) best = p;
        }
        return best;
    }

    /** Temperature (F) at a local hour: lowest near 5 am, highest near 3 pm. */
    private static double temp(JSONObject w, double hour) throws Exception {
        double lo = w.getDouble("low"), hi = w.getDouble("high");
        return (lo + hi) / 2 + (hi - lo) / 2 * Math.cos(2 * Math.PI * (hour - 15) / 24);
    }

    private static boolean raining(JSONObject w, long from, long to, long now) throws Exception {
        JSONObject r = w.optJSONObject("rain");
        if (r == null) return false;
        long start = now + r.getLong("fromMinutes") * 60_000L, end = start + (long) (r.getDouble("hours") * 3_600_000L);
        return from < end && to > start;
    }

    private static boolean day(int hour) { return hour >= 6 && hour < 18; }

    private static String text(JSONObject w, boolean wet, boolean day) throws Exception {
        return wet ? w.getJSONObject("rain").getString("text") : w.getString(day ? "dayText" : "nightText");
    }

    private static int chance(JSONObject w, boolean wet) throws Exception {
        return wet ? w.getJSONObject("rain").getInt("chance") : w.getInt("chance");
    }

    private static JSONObject unit(String code, Object value) throws Exception {
        return new JSONObject().put("unitCode", "wmoUnit:" + code).put("value", value == null ? JSONObject.NULL : value);
    }

    private static double f2c(double f) { return (f - 32) * 5 / 9; }

    /** NWS wind chill (F, mph), only where it applies. */
    private static Double windChill(double t, double mph) {
        if (t > 50 || mph < 3) return null;
        double v = Math.pow(mph, 0.16);
        return 35.74 + 0.6215 * t - 35.75 * v + 0.4275 * t * v;
    }

    /** Steadman's simple heat index (F), only where it applies. */
    private static Double heatIndex(double t, double rh) {
        return t < 80 ? null : 0.5 * (t + 61 + (t - 68) * 1.2 + rh * 0.094);
    }

    private static JSONObject feature(JSONObject props) throws Exception {
        return new JSONObject().put("type", "Feature").put("properties", props);
    }

    private static JSONObject collection(JSONArray feats) throws Exception {
        return new JSONObject().put("type", "FeatureCollection").put("features", feats);
    }

    private static JSONObject points(JSONObject w, double lat, double lon) throws Exception {
        JSONObject p = nearest(w, lat, lon);
        // The grid links put the raw latitude and longitude under a fixed office STB, which the
        // gridpoints branch of answer matches back. api.weather.gov gives a forecast office and
        // integer grid coordinates instead.
        String grid = NWS + "/gridpoints/STB/" + lat + "," + lon;
        return feature(new JSONObject()
                .put("forecast", grid + "/forecast").put("forecastHourly", grid + "/forecast/hourly")
                .put("observationStations", grid + "/stations")
                .put("relativeLocation", feature(new JSONObject().put("city", p.getString("city")).put("state", p.getString("state")))));
    }

    /**
     * Only one station is listed, the nearest place's, and it has no geometry, where the real
     * stations list for a grid point gives several stations.
     */
    private static JSONObject stations(JSONObject place) throws Exception {
        String id = place.getString("station");
        return collection(new JSONArray().put(feature(new JSONObject().put("@id", NWS + "/stations/" + id)
                .put("stationIdentifier", id).put("name", place.getString("city")))));
    }

    /** One forecast period, as NWS lists them in both its hourly and its day/night forecast. */
    private static JSONObject period(int number, OffsetDateTime start, OffsetDateTime end, boolean day, int temp,
                                     int chance, JSONObject wind, String text) throws Exception {
        return new JSONObject().put("number", number).put("startTime", iso(start)).put("endTime", iso(end))
                .put("isDaytime", day).put("temperature", temp).put("temperatureUnit", "F")
                .put("probabilityOfPrecipitation", unit("percent", chance))
                .put("windSpeed", wind.getInt("mph") + " mph").put("windDirection", wind.getString("dir"))
                .put("shortForecast", text);
    }

    private static JSONObject hourly(JSONObject w, double lat, double lon, long now) throws Exception {
        OffsetDateTime h0 = Instant.ofEpochMilli(now).atOffset(offset(w, lat, lon, now)).truncatedTo(ChronoUnit.HOURS);
        JSONObject wind = w.getJSONObject("wind");
        JSONArray periods = new JSONArray();
        for (int i = 0; i < 156; i++) {
            OffsetDateTime t = h0.plusHours(i);
            long ms = t.toInstant().toEpochMilli();
            boolean wet = raining(w, ms, ms + 3_600_000L, now);
            periods.put(period(i + 1, t, t.plusHours(1), day(t.getHour()), (int) Math.round(temp(w, t.getHour())),
                    chance(w, wet), wind, text(w, wet, day(t.getHour()))));
        }
        return feature(new JSONObject().put("periods", periods));
    }

    private static JSONObject daily(JSONObject w, double lat, double lon, long now) throws Exception {
        OffsetDateTime local = Instant.ofEpochMilli(now).atOffset(offset(w, lat, lon, now));
        OffsetDateTime start = local.truncatedTo(ChronoUnit.DAYS).plusHours(day(local.getHour()) ? 6 : local.getHour() < 6 ? -6 : 18);
        JSONObject wind = w.getJSONObject("wind");
        JSONArray periods = new JSONArray();
        for (int i = 0; i < 14; i++) {
            OffsetDateTime s = start.plusHours(12L * i);
            boolean isDay = s.getHour() == 6;
            long from = s.toInstant().toEpochMilli();
            boolean wet = raining(w, Math.max(from, now), from + 12 * 3_600_000L, now);
            int t = (int) Math.round(isDay ? w.getDouble("high") : w.getDouble("low"));
            String name = i == 0 ? (isDay ? "Today" : "Tonight")
                    : s.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US) + (isDay ? "" : " Night");
            if (i == 1 && !isDay) name = "Tonight";
            String text = text(w, wet, isDay);
            periods.put(period(i + 1, i == 0 ? local.truncatedTo(ChronoUnit.HOURS) : s, s.plusHours(12), isDay, t,
                    chance(w, wet), wind, text).put("name", name)
                    .put("detailedForecast", text + ", with a " + (isDay ? "high" : "low") + " near " + t + ". "
                            + wind.getString("dir") + " wind around " + wind.getInt("mph") + " mph."
                            + (wet ? " Chance of precipitation is " + chance(w, true) + "%." : "")));
        }
        return feature(new JSONObject().put("periods", periods));
    }

    /** One station reading, in the units NWS reports (degC, km/h, percent). */
    private static JSONObject reading(double tf, double rh, Double dewF, double mph, Double dir, String text, Instant at) throws Exception {
        Double wc = windChill(tf, mph), hi = heatIndex(tf, rh);
        return new JSONObject().put("timestamp", iso(at.atOffset(ZoneOffset.UTC)))
                .put("textDescription", text)
                .put("temperature", unit("degC", f2c(tf)))
                .put("dewpoint", unit("degC", dewF == null ? null : f2c(dewF)))
                .put("windDirection", unit("degree_(angle)", dir))
                .put("windSpeed", unit("km_h-1", mph / 0.621371))
                .put("relativeHumidity", unit("percent", rh))
                .put("windChill", unit("degC", wc == null ? null : f2c(wc)))
                .put("heatIndex", unit("degC", hi == null ? null : f2c(hi)));
    }

    private static JSONObject latest(JSONObject w, long now) throws Exception {
        JSONObject o = w.getJSONObject("observation");
        return feature(reading(o.getDouble("temp"), o.getDouble("humidity"), o.getDouble("dew"), o.getDouble("windMph"),
                o.getDouble("windDir"), o.getString("text"), Instant.ofEpochMilli(now - o.getLong("minutesAgo") * 60_000L)));
    }

    /** Hourly readings (at :51, as METARs come) inside the asked window, at yesterday's weather. */
    private static JSONObject history(JSONObject w, Instant start, Instant end) throws Exception {
        JSONObject y = w.getJSONObject("yesterday");
        JSONArray feats = new JSONArray();
        for (Instant t = start.truncatedTo(ChronoUnit.HOURS).plus(51, ChronoUnit.MINUTES); !t.isAfter(end); t = t.plus(1, ChronoUnit.HOURS))
            if (!t.isBefore(start)) feats.put(feature(reading(y.getDouble("temp"), 60, null, y.getDouble("windMph"), null, "", t)));
        return collection(feats);
    }

    private static JSONObject alerts(JSONObject w, double lat, double lon, long now) throws Exception {
        JSONArray all = w.getJSONArray("alerts"), feats = new JSONArray();
        ZoneOffset off = offset(w, lat, lon, now);
        // Every alert in the data is returned whatever the point. The point only sets the time
        // offset, while the real alerts endpoint returns only alerts covering that point.
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            String sent = iso(Instant.ofEpochMilli(now - a.getLong("sentHoursAgo") * 3_600_000L).atOffset(off).truncatedTo(ChronoUnit.MINUTES));
            String ends = iso(Instant.ofEpochMilli(now + a.getLong("endsInHours") * 3_600_000L).atOffset(off).truncatedTo(ChronoUnit.HOURS));
            JSONArray refs = new JSONArray(), ids = a.optJSONArray("references");
            for (int j = 0; ids != null && j < ids.length(); j++)
                refs.put(new JSONObject().put("@id", NWS + "/alerts/" + ids.getString(j)).put("identifier", ids.getString(j))
                        .put("sender", "w-nws.webmaster@noaa.gov"));
            feats.put(feature(new JSONObject().put("@id", NWS + "/alerts/" + a.getString("id")).put("id", a.getString("id"))
                    .put("event", a.getString("event")).put("severity", a.getString("severity"))
                    .put("status", a.optString("status", "Actual")).put("messageType", a.getString("messageType"))
                    .put("headline", a.optString("headline", null)).put("description", a.optString("description", ""))
                    .put("instruction", a.has("instruction") ? a.getString("instruction") : JSONObject.NULL)
                    .put("sent", sent).put("expires", ends).put("ends", ends).put("references", refs)));
        }
        return collection(feats);
    }

    private static String iso(OffsetDateTime t) { return ISO.format(t); }

    private static String clock(OffsetDateTime t) { return t.toLocalDateTime().truncatedTo(ChronoUnit.MINUTES).toString(); }

    private static JSONObject openMeteo(JSONObject w, Map<String, String> q, long now) throws Exception {
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        ZoneOffset off = offset(w, lat, lon, now);
        OffsetDateTime local = Instant.ofEpochMilli(now).atOffset(off);
        int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
        // The timezone query parameter is never read. Times are always in the point's local
        // offset, and the zone is written as GMT plus that offset, whereas Open-Meteo reports GMT
        // unless a timezone is asked for, and then it names the zone asked.
        JSONObject o = new JSONObject().put("latitude", lat).put("longitude", lon)
                .put("utc_offset_seconds", off.getTotalSeconds()).put("timezone", "GMT" + off.getId().replace("Z", ""));
        OffsetDateTime midnight = local.truncatedTo(ChronoUnit.DAYS);
        if (q.containsKey("daily")) {
            JSONObject d = new JSONObject();
            // An unknown daily variable gets a column of nulls here, and an unknown hourly
            // variable is silently dropped, where Open-Meteo answers unknown variable names with
            // an error.
            for (String k : ("time," + q.get("daily")).split(",")) {
                JSONArray col = new JSONArray();
                for (int i = 0; i < days; i++) {
                    OffsetDateTime day = midnight.plusDays(i);
                    if (k.equals("time")) col.put(day.toLocalDate().toString());
                    else if (k.equals("uv_index_max")) col.put(w.getDouble("uv"));
                    else if (k.equals("sunrise") || k.equals("sunset")) col.put(day.toLocalDate() + "T" + w.getString(k));
                    else col.put(JSONObject.NULL);
                }
                d.put(k, col);
            }
            o.put("daily", d);
        }
        if (q.containsKey("minutely_15")) {
            JSONObject mq = new JSONObject();
            JSONArray time = new JSONArray(), mm = new JSONArray();
            OffsetDateTime b = local.truncatedTo(ChronoUnit.HOURS).plusMinutes(local.getMinute() / 15 * 15);
            for (int i = 0; i < Integer.parseInt(q.getOrDefault("forecast_minutely_15", "96")); i++, b = b.plusMinutes(15)) {
                long ms = b.toInstant().toEpochMilli();
                time.put(clock(b));
                mm.put(raining(w, ms, ms + 15 * 60_000L, now) ? w.getJSONObject("rain").getDouble("mm") : 0.0);
            }
            o.put("minutely_15", mq.put("time", time).put("precipitation", mm));
        }
        if (q.containsKey("hourly")) {
            boolean f = "fahrenheit".equals(q.get("temperature_unit"));
            JSONObject h = new JSONObject();
            JSONArray time = new JSONArray(), t2 = new JSONArray(), pp = new JSONArray();
            for (int i = 0; i < days * 24; i++) {
                OffsetDateTime t = midnight.plusHours(i);
                long ms = t.toInstant().toEpochMilli();
                double tf = temp(w, t.getHour()) + w.getDouble("modelOffset");
                time.put(clock(t));
                t2.put(Math.round((f ? tf : f2c(tf)) * 10) / 10.0);
                pp.put(Math.max(0, chance(w, raining(w, ms, ms + 3_600_000L, now)) - 15));
            }
            for (String k : q.get("hourly").split(","))
                if (k.equals("temperature_2m")) h.put(k, t2);
                else if (k.equals("precipitation_probability")) h.put(k, pp);
            o.put("hourly", h.put("time", time));
        }
        return o;
    }

    private static JSONObject air(JSONObject w, Map<String, String> q, long now) throws Exception {
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        OffsetDateTime local = Instant.ofEpochMilli(now).atOffset(offset(w, lat, lon, now));
        JSONObject cur = new JSONObject().put("time", clock(local.truncatedTo(ChronoUnit.HOURS))).put("interval", 3600);
        for (String k : q.getOrDefault("current", "").split(","))
            if (k.equals("us_aqi")) cur.put(k, w.getInt("aqi"));
            else if (k.equals("pm2_5")) cur.put(k, w.getDouble("pm25"));
        return new JSONObject().put("latitude", lat).put("longitude", lon).put("current", cur);
    }

    // ---- radar ----

    private static JSONObject maps(JSONObject w, long now) throws Exception {
        long newest = now / 1000 / 600 * 600;
        JSONArray past = new JSONArray();
        for (int i = w.getInt("radarFrames") - 1; i >= 0; i--) {
            long t = newest - i * 600L;
            past.put(new JSONObject().put("time", t).put("path", "/v2/radar/" + t));
        }
        return new JSONObject().put("version", "2.0").put("generated", now / 1000)
                .put("host", "https://tilecache.rainviewer.com")
                .put("radar", new JSONObject().put("past", past).put("nowcast", new JSONArray()));
    }

    private static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A rain band that drifts east frame by frame, drawn across tile edges. */
    private static byte[] radarTile(JSONObject w, long time, int x, int y) throws Exception {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        if (w.optJSONObject("rain") != null) {
            Graphics2D g = img.createGraphics();
            int cx = (int) ((time / 600) % 12) * 24 - x % 2 * 256, cy = 256 - y % 2 * 256;
            g.setColor(new Color(40, 200, 90, 150));
            g.fillOval(cx - 60, cy - 180, 300, 360);
            g.setColor(new Color(250, 220, 40, 170));
            g.fillOval(cx + 40, cy - 60, 100, 120);
            g.dispose();
        }
        return png(img);
    }

    /** A plain base map: land in two shades, with a grid at the tile edges. */
    private static byte[] mapTile(int x, int y) throws Exception {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor((x + y) % 2 == 0 ? new Color(222, 230, 208) : new Color(210, 222, 196));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(170, 190, 215));
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        return png(img);
    }

    /** Runs the stand-in alone, until the process ends. */
    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs/weather.json"));
        System.out.println("Weather stand-in on 127.0.0.1:443");
    }
}
