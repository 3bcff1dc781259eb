package net.fenmeno.mizzle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parts of a weather app beyond the forecast itself: UV, sunrise and
 * sunset, rain in the next two hours and air quality.
 */
final class Extra {
    private Extra() {}

    // Daily UV, sunrise and sunset, plus two hours of 15-minute precipitation
    // buckets (8 of them), from Open-Meteo.
    static String forecastUrl(double lat, double lon) {
        return String.format(java.util.Locale.US,
                "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
                        + "&daily=uv_index_max,sunrise,sunset"
                        + "&minutely_15=precipitation&forecast_minutely_15=8"
                        + "&forecast_days=1&timezone=auto", lat, lon);
    }

    // Air quality, from Open-Meteo's separate air-quality API.
    static String airUrl(double lat, double lon) {
        return String.format(java.util.Locale.US,
                "https://air-quality-api.open-meteo.com/v1/air-quality"
                        + "?latitude=%.4f&longitude=%.4f"
                        + "&current=us_aqi,pm2_5&timezone=auto", lat, lon);
    }

    // Parse whichever responses came back; either may be null.
    //
    // Each part leaves its keys out when it has nothing to say, so the widget
    // asks `has()` and knows what it may draw.
    static JSONObject parse(String forecastJson, String airJson, String now) throws Exception {
        JSONObject out = new JSONObject();
        if (forecastJson != null) {
            JSONObject fc = new JSONObject(forecastJson);
            JSONObject daily = fc.optJSONObject("daily");
            if (daily != null) {
                JSONArray uv = daily.optJSONArray("uv_index_max");
                if (uv != null && uv.length() > 0 && !uv.isNull(0))
                    out.put("uv", Math.round(uv.getDouble(0)));
                // Pull the clock off an ISO time. Open-Meteo gives the
                // location's local time (timezone=auto).
                JSONArray sr = daily.optJSONArray("sunrise");
                JSONArray ss = daily.optJSONArray("sunset");
                // Characters 11 to 16 of "2026-07-08T05:42" give "05:42".
                if (sr != null && sr.length() > 0) out.put("sunrise", sr.getString(0).substring(11, 16));
                if (ss != null && ss.length() > 0) out.put("sunset", ss.getString(0).substring(11, 16));
            }
            JSONObject minutely = fc.optJSONObject("minutely_15");
            if (minutely != null)
                out.put("rainSoon", rainSoon(minutely.getJSONArray("time"),
                        minutely.getJSONArray("precipitation"), now));
        }
        if (airJson != null) {
            JSONObject cur = new JSONObject(airJson).optJSONObject("current");
            if (cur != null && cur.has("us_aqi") && !cur.isNull("us_aqi")) {
                int aqi = cur.getInt("us_aqi");
                out.put("aqi", aqi).put("aqiLabel", aqiLabel(aqi));
            }
        }
        return out;
    }

    // The shortest honest summary of the next two hours.
    //
    // Walks only the buckets that are still ahead, starting from the one that
    // now falls inside. Empty when every bucket fell before now. (now == null
    // keeps every bucket, for callers that have no clock.)
    static String rainSoon(JSONArray t, JSONArray mm, String now) throws Exception {
        int stop = -1, start = -1, first = -1;
        boolean wet = false;
        for (int i = 0; i < t.length(); i++) {
            // The box we are in covers now: 11:50 in the 11:45 box is still 11:45.
            String box = t.getString(i);
            // Skips a bucket only when the next bucket also starts at or before now. With now
            // 11:50 and buckets 11:30, 11:45 and 12:00, 11:30 is skipped and 11:45 is kept. The
            // comparison is a plain string comparison, so both times must share the same ISO
            // format.
            if (now != null && box.compareTo(now.substring(0, 16)) < 0
                    && i + 1 < t.length() && t.getString(i + 1).compareTo(now.substring(0, 16)) <= 0)
                continue;
            if (first < 0) first = i;
            // A bucket counts as wet at 0.1 mm or more; null counts as dry.
            boolean w = !mm.isNull(i) && mm.getDouble(i) >= 0.1;
            if (i == first) wet = w;
            if (w && start < 0) start = i;
            // Records only the first dry bucket after rain that was already falling in the first
            // bucket kept.
            if (!w && start >= 0 && stop < 0 && wet) stop = i;
        }
        if (first < 0) return "";
        // stop is always after first, so a value above 0 means rain stops within the window.
        if (wet) return stop > 0
                ? "Rain now, stopping around " + clock(t.getString(stop))
                : "Rain for the next 2 hours";
        return start >= 0
                ? "Rain from about " + clock(t.getString(start))
                : "Dry for the next 2 hours";
    }

    // "2026-07-08T14:15" to "2:15 pm". Local time already.
    static String clock(String iso) {
        int h = Integer.parseInt(iso.substring(11, 13));
        int m = Integer.parseInt(iso.substring(14, 16));
        // Hour 0 shows as 12 am and hour 12 as 12 pm.
        return (h % 12 == 0 ? 12 : h % 12) + ":" + String.format(java.util.Locale.US, "%02d", m) + (h < 12 ? " am" : " pm");
    }

    // A twelve-hour clock from an "HH:MM" string, or empty when there is none.
    static String clock12(String hm) {
        // The padding puts "HH:MM" at characters 11 to 16, which is where clock reads it.
        return hm == null || hm.length() < 5 ? "" : clock("0000-00-00T" + hm);
    }

    // US AQI bands as words.
    static String aqiLabel(int aqi) {
        return aqi <= 50 ? "good" : aqi <= 100 ? "moderate"
                : aqi <= 150 ? "unhealthy for sensitive groups"
                : aqi <= 200 ? "unhealthy" : aqi <= 300 ? "very unhealthy" : "hazardous";
    }

    // UV index bands as words.
    static String uvLabel(long uv) {
        return uv <= 2 ? "low" : uv <= 5 ? "moderate" : uv <= 7 ? "high"
                : uv <= 10 ? "very high" : "extreme";
    }
}
