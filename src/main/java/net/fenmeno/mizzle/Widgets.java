package net.fenmeno.mizzle;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared rendering for the three home-screen widget sizes.
 *
 * SMALL: glyph + temp + place with the data-age line.
 * MEDIUM / LARGE: a single-line row layout or a tall layout with forecast
 *                 cells, optionally a forecast-days row and an alert line.
 */
public abstract class Widgets extends AppWidgetProvider {

    static final int SMALL = 0, MEDIUM = 1, LARGE = 2;

    private static final int[] LBL = {R.id.hl1, R.id.hl2, R.id.hl3, R.id.hl4};
    private static final int[] ICO = {R.id.hi1, R.id.hi2, R.id.hi3, R.id.hi4};
    private static final int[] TMP = {R.id.ht1, R.id.ht2, R.id.ht3, R.id.ht4};
    private static final int[] DAY_IDS = {R.id.d0, R.id.d1, R.id.d2};
    // Hours ahead of now for the four forecast cells.
    static final int[] AHEAD_H = {6, 12, 24, 48};

    abstract int kind();

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids)
            mgr.updateAppWidget(id, render(ctx, kind()));
        Refresher.schedule(ctx);
        // Widget updates also start a refresh right away once the last one is more than 20 minutes
        // old.
        if (Refresher.due(ctx, STALE_MS)) Refresher.now(ctx);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr,
                                          int id, Bundle opts) {
        // This re-renders for the new size. On API 31+ the system then picks the nearest view from
        // the size map.
        mgr.updateAppWidget(id, render(ctx, kind()));
    }

    static final int ROW = 0, TALL = 1, TALL_DAYS = 2;

    static void updateAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        Class<?>[] kinds = {WidgetSmall.class, WidgetMedium.class, WidgetLarge.class};
        // The loop index doubles as the kind constant, so this array's order has to match SMALL,
        // MEDIUM and LARGE.
        for (int k = 0; k < kinds.length; k++)
            for (int id : mgr.getAppWidgetIds(new ComponentName(ctx, kinds[k])))
                mgr.updateAppWidget(id, render(ctx, k));
    }

    /** RemoteViews for a widget kind: the small layout, a size-keyed set on
     *  API 31+, or a single layout on older versions. */
    static RemoteViews render(Context ctx, int kind) {
        if (kind == SMALL)
            return fill(ctx, new RemoteViews(ctx.getPackageName(),
                    R.layout.widget_small), kind, SMALL);
        // API 31+ accepts one view per size and switches between them without calling back into
        // the provider.
        if (Build.VERSION.SDK_INT >= 31) {
            Map<SizeF, RemoteViews> sized = new HashMap<>();
            // The sizes are in dp. The shortest height gets the single-line row, and 150dp or more
            // adds the days row.
            sized.put(new SizeF(110f, 30f),
                    fill(ctx, new RemoteViews(ctx.getPackageName(), R.layout.widget_row), kind, ROW));
            sized.put(new SizeF(110f, 72f),
                    fill(ctx, new RemoteViews(ctx.getPackageName(), R.layout.widget_tall), kind, TALL));
            sized.put(new SizeF(110f, 150f),
                    fill(ctx, new RemoteViews(ctx.getPackageName(), R.layout.widget_tall), kind, TALL_DAYS));
            return new RemoteViews(sized);
        }
        // Before API 31 only one layout is possible: MEDIUM gets the row and LARGE gets tall with
        // days.
        return kind == MEDIUM
                ? fill(ctx, new RemoteViews(ctx.getPackageName(),
                        R.layout.widget_row), kind, ROW)
                : fill(ctx, new RemoteViews(ctx.getPackageName(),
                        R.layout.widget_tall), kind, TALL_DAYS);
    }

    /** Fill a layout; sizeTag decides which extras (forecast row, days, alerts)
     *  the layout actually carries. */
    static RemoteViews fill(Context ctx, RemoteViews v, int kind, int sizeTag) {
        // Tapping the widget opens the app.
        Intent home = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(
                ctx, 0, home, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        JSONObject snap = Store.snapshot(ctx);
        // With no snapshot there is nothing to show, so placeholders go in and forecast, days and
        // alerts are left as the layout has them.
        if (snap == null) {
            v.setTextViewText(R.id.w_glyph, "⛅");
            v.setTextViewText(R.id.w_temp, "--°");
            v.setTextViewText(R.id.w_place, "Tap to load weather");
            return v;
        }

        long now = System.currentTimeMillis();
        // Once the snapshot is over an hour old, the top stats show the next
        // forecast hour instead of the stale "now".
        JSONObject cur = snap.optJSONObject("now");
        if (cur == null) cur = new JSONObject();
        List<JSONObject> coming = upcomingHours(snap, 1);
        // The snapshot counts as "over an hour old" only when more than HOUR_MS has passed since
        // "t" and at least one forecast hour is still running. Without a running hour, "now" stays
        // on screen however old it is.
        boolean nextHour = now - snap.optLong("t") > HOUR_MS && !coming.isEmpty();
        if (nextHour) cur = coming.get(0);
        v.setTextViewText(R.id.w_glyph, cur.optString("glyph", "⛅"));
        v.setTextViewText(R.id.w_temp, cur.has("temp") ? cur.optInt("temp") + "°" : "--°");

        String place = snap.optString("place", "Queens, NY");

        // Freshness label. Tapping the status text (or the place line on
        // single-line layouts) asks for a refresh.
        String freshnessText = freshness(ctx, snap, now);
        // Request code 1 keeps the refresh broadcast apart from the code-0 activity intent that
        // opens the app.
        PendingIntent tap = PendingIntent.getBroadcast(ctx, 1,
                new Intent(ctx, Kick.class).setAction(Kick.REFRESH),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.w_text, tap);
        // On single-line layouts the status text is not a separate line, so the place line also
        // takes the refresh tap.
        if (kind == SMALL || sizeTag == ROW) v.setOnClickPendingIntent(R.id.w_place, tap);

        if (kind != SMALL && sizeTag != ROW) {
            v.setTextViewText(R.id.w_place, place);
            // When the top stats show the next hour, the current-conditions text is dropped
            // because it no longer matches them.
            String story = nextHour ? "" : cur.optString("text", "");
            v.setTextViewText(R.id.w_text, (story.isEmpty() ? "" : story + " · ")
                    + (freshnessText.startsWith("⚠") ? freshnessText : "updated " + freshnessText));
        } else {
            // Single-line layouts carry place and freshness together.
            v.setTextViewText(R.id.w_place, place + " · " + freshnessText);
            // The small layout has no forecast cells, days or alerts, so filling stops here.
            if (kind == SMALL) return v;
        }

        // Forecast ladder: +6h, +12h, +24h, +48h, each cell opening the app at
        // that time.
        for (int i = 0; i < LBL.length; i++) {
            // This is the target instant for each cell. For example, cell 2 is now plus 24 ×
            // 3,600,000 ms.
            long at = now + AHEAD_H[i] * HOUR_MS;
            JSONObject h = slot(snap, at);
            // Labels from a day out carry the weekday; times follow the
            // forecast's own UTC offset.
            String day = h != null && h.has("time")
                    ? slotLabel(i, h.optString("time"))
                    : clockLabel(i, at, placeZone(snap));
            // Request codes 100 + i keep each cell's PendingIntent separate. With a shared code,
            // FLAG_UPDATE_CURRENT would overwrite the "at" extra of the other cells.
            PendingIntent open = PendingIntent.getActivity(ctx, 100 + i,
                    new Intent(ctx, MainActivity.class).putExtra("at", at)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            for (int id : new int[]{LBL[i], ICO[i], TMP[i]})
                v.setOnClickPendingIntent(id, open);
            v.setTextViewText(LBL[i], day);
            v.setTextViewText(ICO[i], h != null ? h.optString("glyph", "⛅") : "⛅");
            v.setTextViewText(TMP[i], h != null && h.has("temp")
                    ? h.optInt("temp") + "°" : "··");
            // Spoken description of the whole slot.
            v.setContentDescription(LBL[i], "In " + AHEAD_H[i] + " hours, " + day
                    + (h != null && h.has("temp")
                            ? ": " + h.optInt("temp") + " degrees, " + h.optString("text", "") : ": not in the forecast yet"));
        }
        boolean days = sizeTag == TALL_DAYS;
        // The TALL and TALL_DAYS sizes share the widget_tall layout, so the days row has to be
        // hidden explicitly when it isn't wanted.
        v.setViewVisibility(R.id.w_days, days ? View.VISIBLE : View.GONE);
        if (days) {
            List<JSONObject> next = nextDays(snap, DAY_IDS.length);
            for (int i = 0; i < DAY_IDS.length; i++)
                v.setTextViewText(DAY_IDS[i], i < next.size()
                        ? dayName(next.get(i)) + " " + next.get(i).optString("glyph")
                          + " " + hiLo(next.get(i)).replace(" / ", "/") : "");
        }

        // Alerts only on the tall layouts: the first event plus a count of the rest.
        JSONArray alerts = snap.optJSONArray("alerts");
        // ROW layouts get no alert line. The count shows how many events there are beyond the
        // first.
        if (sizeTag != ROW && alerts != null && alerts.length() > 0) {
            v.setTextViewText(R.id.w_alert, "⚠️ " + alerts.optJSONObject(0).optString("event")
                    + (alerts.length() > 1 ? "  +" + (alerts.length() - 1) : ""));
            v.setViewVisibility(R.id.w_alert, View.VISIBLE);
        } else {
            v.setViewVisibility(R.id.w_alert, View.GONE);
        }
        return v;
    }

    // ---- freshness / observation-age / formatting helpers --------------------------

    /** Freshness, plus what the app last tried to do when the snapshot is old:
     *  an update in progress, or the time and cause of the last failed try. */
    static String freshness(Context ctx, JSONObject snap, long now) {
        String base = freshness(snap, now);
        // A fresh snapshot still gets " (cached)" while the stored fail count is above zero.
        if (!base.startsWith("⚠")) return Store.sp(ctx).getInt("fails", 0) > 0 ? base + " (cached)" : base;
        long failed = Store.sp(ctx).getLong("lastTry", 0);
        long tapped = Store.sp(ctx).getLong("tapAt", 0);
        String err = Store.error(ctx);
        // A tap in the last two minutes that is newer than the last failed try reads as an update
        // in progress.
        if (tapped > failed && now - tapped < 120_000) return base + " · updating…";
        // The failed try is shown only if it came after the snapshot. An older failure is already
        // superseded by this data.
        if (failed > snap.optLong("t"))
            return base + " · tried " + clock(failed) + (err == null ? "" : ": " + shortErr(err)) + " · tap ↻";
        return base + " · tap ↻";
    }

    static String clock(long ms) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ms));
    }

    /** The exception class is noise; "UnknownHostException" teaches nothing. */
    static String shortErr(String e) {
        // This strips a leading exception class name, whether qualified or bare, along with its
        // colon.
        e = e.replaceAll("^[A-Za-z.]*Exception: ?", "");
        if (e.contains("UnknownHost") || e.contains("Unable to resolve")) return "no internet";
        if (e.contains("timeout") || e.contains("timed out")) return "timed out";
        // Messages longer than 40 characters are cut to 40 and get an ellipsis.
        return e.length() > 40 ? e.substring(0, 40) + "…" : e;
    }

    static String freshness(JSONObject snap, long now) {
        long t = snap.optLong("t");
        String when = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(t));
        // Snapshots more than 90 minutes old start with "⚠". Callers test for that prefix to
        // choose their wording.
        return now - t > OLD_MS ? "⚠ old " + when : when;
    }

    // ISO observation timestamp ("2026-07-17T14:25:00-04:00") → a short
    // local time.
    static String obsLabel(String iso) {
        // An empty or unparsable timestamp gives an empty label, never an exception.
        if (iso == null || iso.isEmpty()) return "";
        try {
            long ms = OffsetDateTime.parse(iso).toInstant().toEpochMilli();
            return "observed " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ms));
        } catch (Exception e) { return ""; }
    }

    static final long HOUR_MS = 3_600_000L;
    static final long STALE_MS = 20 * 60_000L;  // self-heal threshold
    static final long OLD_MS = 90 * 60_000L;    // visibly old snapshot

    /** Up to `max` forecast hours that haven't ended yet; hours whose time
     *  can't be parsed are kept. */
    static List<JSONObject> upcomingHours(JSONObject snap, int max) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray hours = snap.optJSONArray("hours");
        long now = System.currentTimeMillis();
        for (int i = 0; hours != null && i < hours.length() && out.size() < max; i++) {
            JSONObject h = hours.optJSONObject(i);
            if (h == null) continue;
            boolean current = true;
            // If the time can't be parsed, `current` keeps its value of true, so the hour is kept
            // and not dropped.
            try { current = OffsetDateTime.parse(h.optString("time"))
                    .toInstant().toEpochMilli() + HOUR_MS > now; } catch (Exception ignored) { }
            if (current) out.add(h);
        }
        return out;
    }

    /** The forecast hour covering instant `at`, else the hour whose middle is
     *  nearest, as long as that is within two hours. */
    static JSONObject hourAt(JSONObject snap, long at) {
        JSONArray hours = snap.optJSONArray("hours");
        long best = Long.MAX_VALUE;
        JSONObject bestH = null;
        for (int i = 0; hours != null && i < hours.length(); i++) {
            JSONObject h = hours.optJSONObject(i);
            if (h == null) continue;
            try {
                long hMs = OffsetDateTime.parse(h.optString("time")).toInstant().toEpochMilli();
                // Each hour covers the half-open span [hMs, hMs + 1h). An instant exactly on a
                // boundary belongs to the later hour.
                if (at >= hMs && at < hMs + HOUR_MS) return h;
                // Nearness is measured to the middle of the hour. For example, if `at` falls 30
                // minutes past the last listed hour, d is 1h, which is inside the two-hour limit.
                long d = Math.abs(hMs + HOUR_MS / 2 - at);
                if (d < best) { best = d; bestH = h; }
            } catch (Exception ignored) { }
        }
        // When no hour parses, best stays Long.MAX_VALUE and null comes back. The limit is
        // inclusive, so d of exactly 2h still counts.
        return best <= 2 * HOUR_MS ? bestH : null;
    }

    /** Forecast for instant `at`: the hour if it has a temperature, else that
     *  date's daily entry as glyph+text+temp, using the high by day and the low
     *  by night (the other one if the preferred is missing). */
    static JSONObject slot(JSONObject snap, long at) {
        JSONObject exact = hourAt(snap, at);
        // A matching hour without a "temp" falls through to the daily entry instead of showing a
        // blank cell.
        if (exact != null && exact.has("temp")) return exact;
        java.time.ZonedDateTime local = java.time.Instant.ofEpochMilli(at)
                .atZone(placeZone(snap));
        JSONArray days = snap.optJSONArray("days");
        for (int i = 0; days != null && i < days.length(); i++) {
            JSONObject d = days.optJSONObject(i);
            if (d == null || !local.toLocalDate().toString().equals(d.optString("date"))) continue;
            // Hours 6:00 through 17:59 in the place's zone count as day, which picks "hi" first.
            // Every other hour picks "lo" first.
            boolean day = local.getHour() >= 6 && local.getHour() < 18;
            JSONObject fallback = new JSONObject();
            try {
                fallback.put("glyph", d.optString("glyph", "⛅"))
                        .put("text", d.optString("text", ""));
                String preferred = day ? "hi" : "lo";
                String other = day ? "lo" : "hi";
                if (d.has(preferred)) {
                    fallback.put("temp", d.optInt(preferred));
                } else if (d.has(other)) {
                    fallback.put("temp", d.optInt(other));
                }
            } catch (Exception ignored) { }
            // A date match always returns here, even when neither hi nor lo exists. The result
            // then has no "temp", and the cell shows "··".
            return fallback;
        }
        return null;
    }

    /** The place's own UTC offset — the forecast carries its local times
     *  WITH offsets. Device zone only as the degenerate fallback. */
    static java.time.ZoneId placeZone(JSONObject snap) {
        try {
            JSONArray hours = snap.optJSONArray("hours");
            if (hours != null && hours.length() > 0)
                return OffsetDateTime.parse(hours.optJSONObject(0).optString("time")).getOffset();
        } catch (Exception ignored) { }
        return java.time.ZoneId.systemDefault();
    }

    // Beyond a day out, a bare hour re-reads as a TIME TODAY ("6 PM" three
    // days from now is not tonight at six) — prefix the weekday.
    static String clockLabel(int i, long ms) {
        return clockLabel(i, ms, java.time.ZoneId.systemDefault());
    }

    static String clockLabel(int i, long ms, java.time.ZoneId zone) {
        java.time.ZonedDateTime z = java.time.Instant.ofEpochMilli(ms).atZone(zone);
        int h = z.getHour();
        // This is a 12-hour clock: hour 0 shows "12 AM" and hour 12 shows "12 PM".
        String clock = (h % 12 == 0 ? 12 : h % 12) + (h < 12 ? " AM" : " PM");
        // Only cells 24 or more hours ahead get the weekday, which here means the +24h and +48h
        // cells.
        return AHEAD_H[i] >= 24
                ? z.getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT,
                        java.util.Locale.getDefault()) + " " + clock : clock;
    }

    static String slotLabel(int i, String time) {
        return AHEAD_H[i] >= 24 ? weekday(time) + " " + Nws.hourLabel(time) : Nws.hourLabel(time);
    }

    static String weekday(String iso) {
        try {
            return OffsetDateTime.parse(iso).getDayOfWeek()
                    .getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.getDefault());
        } catch (Exception e) { return ""; }
    }

    /** Daily outlook slice that starts after today. */
    static List<JSONObject> nextDays(JSONObject snap, int max) {
        // This uses the device's date, not the place's. Near midnight the two can differ, and then
        // today's entry may be kept or a day skipped.
        String today = java.time.LocalDate.now().toString();
        List<JSONObject> out = new ArrayList<>();
        // Asking for max + 1 leaves room to drop today's entry and still return max days.
        for (JSONObject d : upcomingDays(snap, max + 1))
            if (!d.optString("date").equals(today) && out.size() < max) out.add(d);
        return out;
    }

    static List<JSONObject> upcomingDays(JSONObject snap, int max) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray days = snap.optJSONArray("days");
        String today = java.time.LocalDate.now().toString();
        for (int i = 0; days != null && i < days.length() && out.size() < max; i++) {
            JSONObject d = days.optJSONObject(i);
            // ISO yyyy-MM-dd strings sort the same way as dates, so a plain string comparison
            // skips past days. Entries with a missing date compare below today and are skipped
            // too.
            if (d != null && d.optString("date").compareTo(today) >= 0) out.add(d);
        }
        return out;
    }

    static String dayName(JSONObject d) {
        try {
            // Today reads "Today" while it still has a high, else "Tonight".
            java.time.LocalDate date = java.time.LocalDate.parse(d.optString("date"));
            if (date.equals(java.time.LocalDate.now()))
                return d.has("hi") ? "Today" : "Tonight";
            return date.getDayOfWeek().getDisplayName(
                    java.time.format.TextStyle.SHORT, java.util.Locale.getDefault());
        } catch (Exception e) {
            return d.optString("name");
        }
    }

    static String hiLo(JSONObject d) {
        return (d.has("hi") ? d.optInt("hi") + "°" : "–") + " / "
                + (d.has("lo") ? d.optInt("lo") + "°" : "–");
    }
}
