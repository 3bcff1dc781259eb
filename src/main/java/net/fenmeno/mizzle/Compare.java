/*
 * Builds a side-by-side table of the app's NWS hourly forecast and Open-Meteo's hourly temperature
 * and rain chance for the same location. show opens the dialog at once with a placeholder, then
 * fetches Open-Meteo on a worker thread. On that thread, rows pairs hours by their clock-hour
 * prefix and summary picks the hours of biggest disagreement. The finished text is posted back to
 * the main looper. Each row is an array holding the label, NWS temperature, NWS rain chance,
 * Open-Meteo temperature, and Open-Meteo rain chance (or -1).
 */
package net.fenmeno.mizzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Side-by-side check of the NWS forecast against the Open-Meteo model blend.
 */
final class Compare {
    private Compare() {}

    // Pair NWS hourly against the other model, hours matched by the clock hour
    // they name (`YYYY-MM-DDTHH`), dropping any NWS hour the other model has no
    // value for.
    static List<Object[]> rows(JSONArray nws, String om, int limit) throws Exception {
        JSONObject h = new JSONObject(om).getJSONObject("hourly");
        JSONArray ot = h.getJSONArray("time");
        JSONArray otemp = h.getJSONArray("temperature_2m");
        JSONArray op = h.optJSONArray("precipitation_probability");
        Map<String, Integer> byHour = new HashMap<>();
        // The first 13 characters, e.g. "2026-07-08T14", are the key; if two times share an hour,
        // the later index wins.
        for (int i = 0; i < ot.length(); i++) byHour.put(ot.getString(i).substring(0, 13), i);
        List<Object[]> out = new ArrayList<>();
        String prev = null;
        // The limit counts rows kept, not NWS hours scanned, so skipped hours don't use it up.
        for (int i = 0; i < nws.length() && out.size() < limit; i++) {
            JSONObject p = nws.getJSONObject(i);
            String nt = p.getString("time");
            Integer j = byHour.get(nt.substring(0, 13));
            // Skip hours the model has no temperature for.
            if (j == null || otemp.isNull(j)) continue;
            // Skipped hours never become prev, so the label sees the last hour actually shown.
            String label = Nws.hourLabel(nt, prev,
                    i + 1 < nws.length() ? nws.getJSONObject(i + 1).optString("time") : null);
            out.add(new Object[]{label, p.getInt("temp"), p.optInt("pop", 0),
                    (int) Math.round(otemp.getDouble(j)),
                    op == null || op.isNull(j) ? -1 : op.getInt(j)});
            prev = nt;
        }
        return out;
    }

    // Highlight where the sources disagree most.
    static String summary(List<Object[]> rows) {
        if (rows.isEmpty()) return "No hours to compare.";
        int maxT = 0; String whenT = "";
        int maxP = 0; String whenP = "";
        for (Object[] o : rows) {
            // Strict > keeps the earliest hour on ties. For example, NWS 72 against Open-Meteo 68
            // gives 4, which is above 3 and so is reported as a difference.
            int dt = Math.abs((Integer) o[1] - (Integer) o[3]);
            if (dt > maxT) { maxT = dt; whenT = (String) o[0]; }
            if ((Integer) o[4] >= 0) {
                int dp = Math.abs((Integer) o[2] - (Integer) o[4]);
                if (dp > maxP) { maxP = dp; whenP = (String) o[0]; }
            }
        }
        StringBuilder s = new StringBuilder();
        if (maxT <= 3) s.append("Temperatures agree (within ").append(maxT).append("°).");
        else s.append("Temperatures differ most at ").append(whenT).append(": ").append(maxT).append("°.");
        s.append(" ");
        if (maxP <= 20) s.append("Rain chances agree (within ").append(maxP).append("%).");
        else s.append("Rain chance differs most at ").append(whenP).append(": ").append(maxP).append(" points.");
        return s.toString();
    }

    static void show(Activity a, JSONObject snap) {
        TextView tv = new TextView(a);
        tv.setTextSize(14);
        tv.setTypeface(android.graphics.Typeface.MONOSPACE);
        // 16 dp converted to pixels, with half of it used for top and bottom.
        int pad = (int) (16 * a.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad / 2, pad, pad / 2);
        tv.setText("Asking Open-Meteo…");
        android.widget.ScrollView sv = new android.widget.ScrollView(a);
        sv.addView(tv);
        new AlertDialog.Builder(a)
                .setTitle("NWS vs Open-Meteo, next 24 h")
                .setView(sv).setPositiveButton("Close", null).show();

        Handler h = new Handler(Looper.getMainLooper());
        // The network call runs off the main thread, and the text view is updated only through the
        // handler because views belong to the main thread.
        new Thread(() -> {
            String msg;
            try {
                // With no snapshot, the dialog reads "Couldn't compare: no forecast yet".
                if (snap == null) throw new Exception("no forecast yet");
                // A model blend for the same lat/lon, asked for in Fahrenheit
                // to match NWS.
                String url = String.format(java.util.Locale.US,
                        "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
                                + "&hourly=temperature_2m,precipitation_probability"
                                + "&temperature_unit=fahrenheit&timezone=auto&forecast_days=3",
                        snap.optDouble("lat"), snap.optDouble("lon"));
                List<Object[]> rows = rows(new JSONArray(Widgets.upcomingHours(snap, 24)),
                        new String(Radar.get(url), "UTF-8"), 24);
                StringBuilder sb = new StringBuilder(summary(rows)).append("\n\n")
                        .append(String.format(java.util.Locale.US, "%-9s %9s %12s%n", "", "NWS", "Open-Meteo"));
                for (Object[] o : rows) sb.append(String.format(java.util.Locale.US,
                        "%-9s %4d° %3d%%   %4d° %s%n",
                        o[0], o[1], o[2], o[3], (Integer) o[4] < 0 ? "  –" : String.format(java.util.Locale.US, "%3d%%", (Integer) o[4])));
                sb.append("\nOpen-Meteo: free model blend (open-meteo.com). NWS: the forecast this app shows.");
                msg = sb.toString();
            } catch (Exception e) { msg = "Couldn't compare: " + e.getMessage(); }
            final String say = msg;
            h.post(() -> tv.setText(say));
        }, "mizzle-compare").start();
    }
}
