/*
 * Builds one JSON weather snapshot for a coordinate from api.weather.gov, using the caller's Http
 * to do every request. The points lookup runs first because it supplies the hourly, daily and
 * station-list URLs, and failures there or in the two forecast fetches propagate to the caller.
 * The observation, yesterday comparison, extras and alerts are each wrapped so that a failure
 * drops only their part. mergeNow runs after the hourly rows are stored because it fills gaps from
 * the first hour. The public glyph and hourLabel helpers turn condition text and ISO timestamps
 * into display strings.
 */
package net.fenmeno.mizzle;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches and parses National Weather Service (api.weather.gov) data for one
 * point.
 *
 * <p>Snapshot shape:
 * <pre>{ t, lat, lon, place,
 *   hours:[{time, temp, pop, text, glyph, day, wind}],
 *   days:[{date, name, hi, lo, pop, text, glyph, detail, night}],
 *   now:{temp, feels, humidity, dew, windMph, wind, feelsWhy, text, glyph, obsTime,
 *        fromForecast?, yTemp?, yFeels?},
 *   extra?,
 *   alerts:[{id, event, headline, severity, desc, instr, ends, type, sent, refs, updates?}] }</pre>
 *
 * <p>Temperatures are converted C->F.
 */
public final class Nws {

    /**
     * Root for the points, station and alert URLs; the hourly and daily forecast URLs come from
     * the points response instead.
     */
    public static final String BASE = "https://api.weather.gov";

    /** How the parser fetches a URL. */
    public interface Http {
        /**
         * Returns the response body as text; the exception it throws either aborts fetch or is
         * swallowed, depending on which request made it.
         */
        String get(String url) throws Exception;
    }

    private Nws() {}

    // ===== Top-level fetch =====

    public static JSONObject fetch(Http http, double lat, double lon, long now) throws Exception {
        // Both strings are formatted once and reused, so the points and alerts requests name the
        // same point.
        String latS = coord(lat), lonS = coord(lon);
        JSONObject pts = new JSONObject(http.get(BASE + "/points/" + latS + "," + lonS));
        JSONObject prop = pts.getJSONObject("properties");

        JSONObject snap = new JSONObject();
        snap.put("t", now).put("lat", lat).put("lon", lon).put("place", place(prop));
        // At most 96 hourly rows are kept.
        snap.put("hours", parseHourly(new JSONObject(http.get(prop.getString("forecastHourly"))), 96));
        snap.put("days", parseDaily(new JSONObject(http.get(prop.getString("forecast")))));

        // obs stays null if anything in the station block throws, and mergeNow then builds "now"
        // from the first forecast hour alone.
        JSONObject obs = null;
        try {
            JSONObject stn = new JSONObject(http.get(prop.getString("observationStations")));
            JSONArray feats = stn.getJSONArray("features");
            if (feats.length() > 0) {
                String sid = feats.getJSONObject(0).getJSONObject("properties").getString("stationIdentifier");
                // Only the first listed station is used; a failure here or in the yesterday lookup
                // leaves obs null or without the y fields.
                obs = parseObs(new JSONObject(http.get(BASE + "/stations/" + sid + "/observations/latest")));
                // "Around this time yesterday" context.
                try {
                    // The query window runs from 26 to 22 Widgets.HOUR_MS before now, and
                    // yesterday then picks the row closest to the 24 mark within it.
                    long from = now - 26 * Widgets.HOUR_MS, to = now - 22 * Widgets.HOUR_MS;
                    // Instant.toString gives a UTC ISO-8601 text, which is used directly as the
                    // start and end query values.
                    String s = Instant.ofEpochMilli(from).toString();
                    String e = Instant.ofEpochMilli(to).toString();
                    JSONObject rows = new JSONObject(http.get(BASE + "/stations/" + sid
                            + "/observations?start=" + s + "&end=" + e));
                    JSONObject y = yesterday(rows, now - 24 * Widgets.HOUR_MS);
                    if (y != null && obs != null) {
                        // yFeels falls back to yTemp when the chosen row had no feels value.
                        obs.put("yTemp", y.getInt("temp")).put("yFeels", y.optInt("feels", y.getInt("temp")));
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}  // observations are best-effort; forecast still shows
        // Must follow the "hours" put, because mergeNow reads the first hour row.
        snap.put("now", mergeNow(obs, snap.getJSONArray("hours")));

        // Extras: multi-model forecast + air quality. Each fetch and the
        // parse are best-effort; the block is included only when at least
        // one of the HTTP calls returned something.
        {
            // Each body stays null when its fetch failed, so Extra.parse receives only what
            // succeeded.
            String forecastJson = null, airJson = null;
            try {
                forecastJson = http.get(Extra.forecastUrl(lat, lon));
            } catch (Exception ignored) {}
            try {
                airJson = http.get(Extra.airUrl(lat, lon));
            } catch (Exception ignored) {}
            try {
                // Local wall-clock time, T-separated ISO form.
                String localNow = LocalDateTime.now().toString();
                // With both fetches failed, the "extra" key is left out of the snapshot.
                if (forecastJson != null || airJson != null) {
                    snap.put("extra", Extra.parse(forecastJson, airJson, localNow));
                }
            } catch (Exception ignored) {}
        }

        try {
            // A failed alert fetch or parse still stores an empty array, so "alerts" is present
            // whenever fetch returns.
            JSONObject al = new JSONObject(http.get(BASE + "/alerts/active?point=" + latS + "," + lonS));
            snap.put("alerts", parseAlerts(al));
        } catch (Exception e) {
            snap.put("alerts", new JSONArray());
        }
        return snap;
    }

    // ===== Coordinate + place =====

    /** Round to 4 decimals and drop trailing zeros. */
    static String coord(double v) {
        // Locale.US forces a dot separator; for example 40.1 formats to "40.1000" and trims to
        // "40.1", while 40.0 trims to "40.".
        String s = String.format(Locale.US, "%.4f", v).replaceAll("0+$", "");
        // Restores one zero so whole numbers read "40.0" rather than "40.".
        if (s.endsWith(".")) s = s + "0";
        return s;
    }

    static String place(JSONObject prop) {
        // A missing relativeLocation or properties object gives an empty place string.
        JSONObject rl = prop.optJSONObject("relativeLocation");
        JSONObject rp = rl == null ? null : rl.optJSONObject("properties");
        if (rp == null) return "";
        String city = rp.optString("city", "");
        String state = rp.optString("state", "");
        // For example city "Denver" with state "CO" gives "Denver, CO"; an empty state leaves the
        // city alone.
        return state.isEmpty() ? city : city + ", " + state;
    }

    // ===== Parsers =====

    /** {@code properties.periods} -> hour rows, capped to {@code max}. */
    static JSONArray parseHourly(JSONObject doc, int max) throws Exception {
        // A missing properties or periods entry throws here, and fetch lets that propagate.
        JSONArray periods = doc.getJSONObject("properties").getJSONArray("periods");
        JSONArray out = new JSONArray();
        // Stops at max rows or at the end of the periods, whichever comes first.
        for (int i = 0; i < periods.length() && out.length() < max; i++) {
            JSONObject p = periods.getJSONObject(i);
            String text = p.optString("shortForecast", "");
            // A period without isDaytime is treated as daytime.
            boolean day = p.optBoolean("isDaytime", true);
            // The trim means a missing speed or direction leaves no stray space; "10 mph" and "NW"
            // give "10 mph NW".
            out.put(new JSONObject()
                    .put("time", p.getString("startTime"))
                    .put("temp", p.getInt("temperature"))
                    .put("pop", pop(p))
                    .put("text", text)
                    .put("glyph", glyph(text, day))
                    .put("day", day)
                    .put("wind", (p.optString("windSpeed", "") + " " + p.optString("windDirection", "")).trim()));
        }
        return out;
    }

    /** Day/night periods -> one row per day (date order preserved). */
    static JSONArray parseDaily(JSONObject doc) throws Exception {
        JSONArray periods = doc.getJSONObject("properties").getJSONArray("periods");
        // LinkedHashMap keeps dates in first-seen order; the key is the yyyy-MM-dd prefix of
        // startTime.
        Map<String, JSONObject> days = new LinkedHashMap<>();
        for (int i = 0; i < periods.length(); i++) {
            JSONObject p = periods.getJSONObject(i);
            // A night period joins the row of the date it starts on, so each date holds at most
            // one hi and one lo.
            String date = p.getString("startTime").substring(0, 10);
            JSONObject row = days.get(date);
            if (row == null) {
                row = new JSONObject().put("date", date);
                days.put(date, row);
            }
            boolean day = p.optBoolean("isDaytime", true);
            String text = p.optString("shortForecast", "");
            if (day) row.put("hi", p.getInt("temperature"));
            else { row.put("lo", p.getInt("temperature")); row.put("night", p.optString("detailedForecast", "")); }
            // A daytime period always overwrites name, text, glyph and detail; a night period
            // fills them only when the row has none, so a date whose only period is a night keeps
            // the night's text.
            if (day || !row.has("text")) {
                row.put("name", p.optString("name", ""))
                        .put("text", text).put("glyph", glyph(text, day))
                        .put("detail", p.optString("detailedForecast", ""));
            }
            // pop is the larger of the date's periods, so a day at 20 and a night at 60 give 60.
            row.put("pop", Math.max(row.optInt("pop", 0), pop(p)));
        }
        JSONArray out = new JSONArray();
        for (JSONObject r : days.values()) out.put(r);
        return out;
    }

    /** Latest observation, Celsius -> Fahrenheit (rounded), missing fields omitted. */
    static JSONObject parseObs(JSONObject doc) throws Exception {
        JSONObject p = doc.getJSONObject("properties");
        JSONObject out = new JSONObject();
        // val returns null for absent or null fields, so each output key is written only when the
        // station reported it.
        Double t = val(p, "temperature");
        if (t != null) out.put("temp", (int) Math.round(c2f(t)));
        // Heat index is preferred over wind chill when both are reported.
        Double feels = val(p, "heatIndex");
        if (feels == null) feels = val(p, "windChill");
        if (feels != null) out.put("feels", (int) Math.round(c2f(feels)));
        Double humidity = val(p, "relativeHumidity");
        // Humidity is already a percentage and is only rounded.
        if (humidity != null) out.put("humidity", (int) Math.round(humidity));
        Double dew = val(p, "dewpoint");
        if (dew != null) out.put("dew", (int) Math.round(c2f(dew)));
        Double ws = val(p, "windSpeed");
        // The factor converts km/h to mph before rounding.
        if (ws != null) out.put("windMph", (int) Math.round(ws * 0.621371));
        // feelsWhy gets unrounded Fahrenheit values and mph, so its own rounding matches the
        // rounded fields above.
        if (t != null) out.put("feelsWhy", feelsWhy(c2f(t),
                val(p, "heatIndex") != null ? c2f(val(p, "heatIndex")) : null,
                val(p, "windChill") != null ? c2f(val(p, "windChill")) : null,
                humidity, ws != null ? ws * 0.621371 : null));
        if (ws != null) {
            Double dir = val(p, "windDirection");
            // For example 16.1 km/h at 300 degrees gives "10 mph NW"; below 1 km/h or with no
            // direction, only the speed is written.
            out.put("wind", Math.round(ws * 0.621371) + " mph"
                    + ((dir != null && ws >= 1) ? " " + compass(dir) : ""));
        }
        String text = p.optString("textDescription", "");
        // Skips empty text and the literal text "null".
        if (!text.isEmpty() && !"null".equals(text)) out.put("text", text);
        // obsTime is always written, and is empty when the timestamp is missing.
        out.put("obsTime", p.optString("timestamp", ""));
        return out;
    }

    /** One-line "why it feels like this", built only from reported values. */
    static String feelsWhy(double tf, Double hi, Double wc, Double humidity, Double windMph) {
        // The rounded air temperature is the baseline every message compares against.
        int actual = (int) Math.round(tf);
        // Heat index is checked first and counts only when it rounds differently; air 90.0, heat
        // index 97.4 and humidity 55 give "Feels 97", humidity (55%) adding 7 degrees.
        if (hi != null && Math.round(hi) != actual)
            return "Feels " + Math.round(hi) + "\u00b0: humidity"
                    + (humidity != null ? " (" + Math.round(humidity) + "%)" : "")
                    + " adds " + (Math.round(hi) - actual) + "\u00b0 (heat index)";
        // For example air 30, wind chill 22 and wind 15 mph give "Feels 22", the wind taking 8
        // degrees off.
        if (wc != null && Math.round(wc) != actual)
            return "Feels " + Math.round(wc) + "\u00b0: the wind"
                    + (windMph != null ? " (" + Math.round(windMph) + " mph)" : "")
                    + " takes " + (actual - Math.round(wc)) + "\u00b0 off (wind chill)";
        // The remaining lines explain an unchanged reading, including a heat index or wind chill
        // that rounds to the air temperature.
        if (tf <= 50 && windMph != null && windMph <= 3) return "Feels like the air: " + actual + "\u00b0 (almost no wind)";
        if (tf >= 80 && humidity != null && humidity < 40) return "Feels like the air: " + actual + "\u00b0 (dry air, no extra heat)";
        return "Feels like the air: " + actual + "\u00b0 (no wind chill or heat index now)";
    }

    /** The observation nearest {@code target}, only if within 90 minutes. */
    static JSONObject yesterday(JSONObject doc, long target) throws Exception {
        // Missing features leave best null, so no yesterday fields are added.
        JSONArray feats = doc.optJSONArray("features");
        JSONObject best = null; long bestDiff = Long.MAX_VALUE;
        for (int i = 0; feats != null && i < feats.length(); i++) {
            JSONObject p = feats.getJSONObject(i).getJSONObject("properties");
            Double t = val(p, "temperature");
            // Rows without a temperature or with an unparseable timestamp are skipped.
            if (t == null) continue;
            long ts;
            try { ts = OffsetDateTime.parse(p.optString("timestamp")).toInstant().toEpochMilli(); }
            catch (Exception e) { continue; }
            long d = Math.abs(ts - target);
            // The strict comparisons keep the earlier row on a tie and reject rows 90 minutes or
            // more from target, so null is possible even when rows exist.
            if (d < bestDiff && d < 90 * 60 * 1000L) {
                Double feels = val(p, "heatIndex");
                if (feels == null) feels = val(p, "windChill");
                best = new JSONObject().put("temp", (int) Math.round(c2f(t)))
                        .put("feels", (int) Math.round(c2f(feels != null ? feels : t)));
                bestDiff = d;
            }
        }
        return best;
    }

    /** Backfill missing current temp, text and wind from the first forecast hour. */
    static JSONObject mergeNow(JSONObject now, JSONArray hours) throws Exception {
        // A null observation starts from an empty object, so "now" always exists.
        if (now == null) now = new JSONObject();
        // With no hours, an empty row stands in, so temp stays absent and text and wind become
        // empty strings.
        JSONObject first = hours.length() > 0 ? hours.getJSONObject(0) : new JSONObject();
        if (!now.has("temp") && first.has("temp")) {
            now.put("temp", first.getInt("temp"));
            // Marks that temp came from the forecast rather than an observation.
            now.put("fromForecast", true);
        }
        if (!now.has("text")) now.put("text", first.optString("text", ""));
        if (!now.has("wind")) now.put("wind", first.optString("wind", ""));
        // The icon follows the first forecast hour's day/night flag.
        boolean day = first.optBoolean("day", true);
        // The glyph is derived from whichever text survived, observed or forecast.
        now.put("glyph", glyph(now.optString("text", ""), day));
        return now;
    }

    /** Drop cancel-type and "Test" alerts; fold updates (references + Update) into one card. */
    static JSONArray parseAlerts(JSONObject alerts) throws Exception {
        // No features yields an empty list without calling lifecycle.
        JSONArray feats = alerts.optJSONArray("features");
        JSONArray cleaned = new JSONArray();
        if (feats == null) return cleaned;
        for (int i = 0; i < feats.length(); i++) {
            JSONObject p = feats.getJSONObject(i).getJSONObject("properties");
            // Test and Cancel entries are removed before lifecycle, so a cancel's references never
            // hide the alerts it refers to.
            if ("Test".equalsIgnoreCase(p.optString("status"))) continue;
            if ("Cancel".equalsIgnoreCase(p.optString("messageType"))) continue;
            // isNull is true both for a JSON null and for an absent key, so either case falls back
            // to expires.
            String ends = p.isNull("ends") ? p.optString("expires", "") : p.optString("ends", "");
            // Explicit JSON nulls in headline, description and instruction are written as empty
            // strings.
            cleaned.put(new JSONObject()
                    .put("id", p.optString("id", p.optString("@id", "")))
                    .put("event", p.optString("event", "Weather alert"))
                    .put("headline", p.isNull("headline") ? "" : p.optString("headline", ""))
                    .put("severity", p.optString("severity", ""))
                    .put("desc", p.isNull("description") ? "" : p.optString("description", ""))
                    .put("instr", p.isNull("instruction") ? "" : p.optString("instruction", ""))
                    .put("ends", ends)
                    .put("type", p.optString("messageType", "Alert"))
                    .put("sent", p.optString("sent", ""))
                    .put("refs", refs(p)));
        }
        return lifecycle(cleaned);
    }

    static JSONArray refs(JSONObject p) {
        JSONArray out = new JSONArray();
        JSONArray r = p.optJSONArray("references");
        for (int i = 0; r != null && i < r.length(); i++) {
            JSONObject ref = r.optJSONObject(i);
            if (ref != null) out.put(ref.optString("identifier", ref.optString("@id", "")));
        }
        return out;
    }

    static JSONArray lifecycle(JSONArray alerts) throws Exception {
        // The first pass gathers every id that any remaining alert references.
        Set<String> superseded = new HashSet<>();
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < alerts.length(); i++) {
            JSONArray refs = alerts.getJSONObject(i).getJSONArray("refs");
            for (int j = 0; j < refs.length(); j++) superseded.add(refs.getString(j));
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.getJSONObject(i);
            // An alert referenced by another is dropped, so for A, B referencing A, and C
            // referencing B, only C remains.
            if (superseded.contains(a.optString("id"))) continue;
            int n = a.getJSONArray("refs").length();
            // updates is the reference count, or 1 for an Update with no references; an alert with
            // 2 references gets 2.
            if (n > 0 || "Update".equalsIgnoreCase(a.optString("type")))
                a.put("updates", Math.max(1, n));
            out.put(a);
        }
        return out;
    }

    // ===== Helpers =====

    /** Missing probability means zero. */
    static int pop(JSONObject p) {
        JSONObject o = p.optJSONObject("probabilityOfPrecipitation");
        // For example a value of 33.6 gives 34; an absent object or null value gives 0.
        return (o == null || o.isNull("value")) ? 0 : (int) Math.round(o.optDouble("value", 0));
    }

    /** Unit-coded value: null means the field is absent or its value is null. */
    static Double val(JSONObject p, String k) {
        // NaN is also mapped to null, so callers only need a null check.
        JSONObject o = p.optJSONObject(k);
        if (o == null || o.isNull("value")) return null;
        double v = o.optDouble("value", Double.NaN);
        return Double.isNaN(v) ? null : v;
    }

    /**
     * For example 20 C gives 68 F, and -40 stays -40.
     */
    static double c2f(double c) { return c * 9 / 5 + 32; }

    static String compass(double deg) {
        String[] d = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // The double modulo maps negatives into 0 to 360, and rounding degrees over 45 picks the
        // nearest of eight sectors, with % 8 folding 360 back to N; -10 becomes 350, 7.78 rounds
        // to 8, giving N.
        return d[(int) Math.round((((deg % 360) + 360) % 360) / 45.0) % 8];
    }

    /** Grouped condition -> glyph. Keyword first, then day/night default. */
    public static String glyph(String text, boolean day) {
        // Null text counts as empty and falls through to the day/night default.
        String t = text == null ? "" : text.toLowerCase(Locale.US);
        // Order decides mixed text: "rain and snow" matches the snow group first, and "Partly
        // Cloudy" matches "partly" before "cloud".
        if (t.contains("thunder") || t.contains("t-storm")) return "\u26C8\uFE0F";
        if (t.contains("snow") || t.contains("flurr") || t.contains("blizzard")
                || t.contains("sleet") || t.contains("freezing") || t.contains("ice")
                || t.contains("wintry")) return "\uD83C\uDF28\uFE0F";
        if (t.contains("rain") || t.contains("shower") || t.contains("drizzle")) return "\uD83C\uDF27\uFE0F";
        if (t.contains("fog") || t.contains("haze") || t.contains("mist") || t.contains("smoke")) return "\uD83C\uDF2B\uFE0F";
        if (t.contains("partly") || t.contains("mostly sunny") || t.contains("mostly clear")) return day ? "\u26C5" : "\uD83C\uDF19";
        if (t.contains("cloud") || t.contains("overcast")) return "\u2601\uFE0F";
        if (t.contains("sunny") || t.contains("clear") || t.contains("fair")) return day ? "\u2600\uFE0F" : "\uD83C\uDF19";
        // Wind words count only when no sky or precipitation keyword matched.
        if (t.contains("wind") || t.contains("breez")) return "\uD83D\uDCA8";
        return day ? "\u2600\uFE0F" : "\uD83C\uDF19";
    }

    /** 12-h label with zone only on ambiguous DST fall-back labels. */
    public static String hourLabel(String iso, String prevIso, String nextIso) {
        // An empty label means the ISO text could not be read, and it is returned without a zone.
        String h = hourLabel(iso);
        if (h.isEmpty()) return h;
        // The previous hour is preferred when its label matches; otherwise the next hour is tried
        // and checked on the next line.
        String twin = prevIso != null && hourLabel(prevIso).equals(h) ? prevIso : nextIso;
        // For example two consecutive "1 AM" rows at -05:00 and -06:00 both get a zone suffix,
        // while unrepeated hours stay bare.
        boolean amb = twin != null && hourLabel(twin).equals(h);
        return amb ? h + " " + zoneAbbr(iso, twin) : h;
    }

    /** Best-effort zone abbreviation from an ISO-8601 offset and the other half of its repeated
     *  hour (no java.time.zone needed). */
    static String zoneAbbr(String iso, String twin) {
        try {
            // Everything after the 19-character date-time prefix is the offset text.
            String off = iso.length() > 19 ? iso.substring(19) : "";
            // The daylight half has the higher offset; the standard offset of its twin names the
            // zone, so -05:00 reads as CDT beside -06:00 and as EST beside -04:00.
            if (OffsetDateTime.parse(iso).getOffset().getTotalSeconds()
                    > OffsetDateTime.parse(twin).getOffset().getTotalSeconds()) {
                // The recursive call has the lower offset first, so it goes straight to the switch
                // and stops after one level.
                String std = zoneAbbr(twin, iso);
                // A twin with an unmapped offset gives "UTC" plus this hour's own offset, and any
                // parse failure yields an empty string.
                return std.endsWith("ST") ? std.replace("ST", "DT") : "UTC" + off;
            }
            switch (off) {
                // Only fixed offsets are mapped; other offsets come out as "UTC" plus the offset.
                case "-05:00": case "-05:00:00": return "EST";
                case "-04:00": return "EDT";
                case "-06:00": return "CST";
                case "-07:00": return "MST";
                case "-08:00": return "PST";
                default: return "UTC" + off;
            }
        } catch (Exception e) { return ""; }
    }

    public static String hourLabel(String iso) {
        try {
            // Characters 11 and 12 hold the hour, so 00 gives "12 AM", 12 gives "12 PM" and 13
            // gives "1 PM"; short or non-numeric text yields an empty string.
            int h = Integer.parseInt(iso.substring(11, 13));
            return (h % 12 == 0 ? 12 : h % 12) + (h < 12 ? " AM" : " PM");
        } catch (Exception e) { return ""; }
    }
}
