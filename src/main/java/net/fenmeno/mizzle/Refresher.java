/*
 * Refreshes the stored weather snapshot and paces repeated attempts. run fetches through Nws using
 * http, saves through Store, raises alert and rain notifications, updates widgets, and records
 * lastTry and a fails count in shared preferences. due reads those keys plus the snapshot's t
 * field, with backoffMs spacing retries after failures. schedule and now enqueue RefreshWorker
 * through WorkManager, and that worker calls due before run.
 */
package net.fenmeno.mizzle;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class Refresher {
    private Refresher() {}

    /**
     * User-Agent sent on every request here and by Radar.get.
     */
    static final String UA = "Mizzle/1.0 (personal weather app; mizzle.example)";

    /** Fetch, store, notify, redraw. One pass; returns whether the fetch succeeded. */
    static synchronized boolean run(Context ctx) {
        // Device fix or the default location, as Store.location decides.
        double[] loc = Store.location(ctx);
        boolean ok = false;
        try {
            // Any exception from fetching, saving or notifying skips the remaining steps and
            // counts as a failure.
            JSONObject snap = Nws.fetch(Refresher::http, loc[0], loc[1], System.currentTimeMillis());
            Store.save(ctx, snap);
            Alerts.notifyNew(ctx, snap);
            Alerts.notifyRain(ctx, snap);
            ok = true;
        } catch (Exception e) {
            // Only the message is written; the previous snapshot stays in place.
            Store.error(ctx, e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // A success resets the failure count; each failure lengthens the back-off.
        Store.sp(ctx).edit().putLong("lastTry", System.currentTimeMillis())
                .putInt("fails", ok ? 0 : Store.sp(ctx).getInt("fails", 0) + 1).apply();
        // Widgets update after every pass, whether it succeeded or failed.
        Widgets.updateAll(ctx);
        return ok;
    }

    /** Back-off after consecutive failures: 5 min, doubling per failure, capped at 120 min. */
    static long backoffMs(int fails) {
        // No failures means no wait.
        if (fails <= 0) return 0;
        // 1 fail gives 5 min, 2 give 10, 3 give 20, 4 give 40, 5 give 80; from 6 on the shift
        // stays at 5 (160) and the cap gives 120, and capping the shift also keeps large counts
        // from overflowing.
        return Math.min(120L, 5L << Math.min(fails - 1, 5)) * 60_000L;
    }

    /** True when the snapshot is stale by maxAgeMs AND we aren't inside a failure back-off. */
    static boolean due(Context ctx, long maxAgeMs) {
        long now = System.currentTimeMillis();
        JSONObject snap = Store.snapshot(ctx);
        // A fresh snapshot blocks a refresh whatever the failures; a missing t reads as 0, so such
        // a snapshot counts as stale.
        if (snap != null && now - snap.optLong("t") <= maxAgeMs) return false;
        // With fails at 0 the back-off is 0, so a stale snapshot is due at once.
        return now - Store.sp(ctx).getLong("lastTry", 0) >= backoffMs(Store.sp(ctx).getInt("fails", 0));
    }

    /** Runs a refresh only when due(). */
    static boolean runIfDue(Context ctx, long maxAgeMs) {
        // && short-circuits, so run is skipped and false returned when not due.
        return due(ctx, maxAgeMs) && run(ctx);
    }

    static String http(String url) throws Exception {
        // Retries once after 1.2 s on I/O errors, which include non-200 answers from get; a second
        // failure propagates.
        try { return get(url); }
        catch (IOException e) { Thread.sleep(1200); return get(url); }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000); c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept", "application/geo+json");
            int code = c.getResponseCode();
            // Any other status becomes an IOException so http retries it.
            if (code != 200) throw new IOException("weather.gov answered " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
    }

    /** Background keep-fresh schedule. */
    static void schedule(Context ctx) {
        try {
            // 30-minute period; RefreshWorker itself skips the fetch unless the snapshot is over
            // 15 minutes old.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(RefreshWorker.class, 30, TimeUnit.MINUTES).build();
            // UPDATE keeps a single mizzle-refresh job and replaces its request if one exists;
            // WorkManager errors are ignored.
            WorkManager.getInstance(ctx.getApplicationContext())
                    .enqueueUniquePeriodicWork("mizzle-refresh", ExistingPeriodicWorkPolicy.UPDATE, req);
        } catch (Exception ignored) {}
    }

    /** One immediate refresh; KEEP leaves an already queued one in place. */
    static void now(Context ctx) {
        try {
            // The worker still checks due, so a snapshot younger than 15 minutes means no fetch.
            WorkManager.getInstance(ctx.getApplicationContext()).enqueueUniqueWork(
                    "mizzle-now", ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(RefreshWorker.class).build());
        } catch (Exception ignored) {}
    }
}
