/*
 * Posts two kinds of notices from a merged weather payload: one notification per new
 * severe-weather alert, and at most one rain-soon notice per spell of rain. notifyNew compares the
 * alert ids in the payload with the ids kept by Store and notifies only unseen ones. notifyRain
 * keeps the last rain note sent in the "rainNotified" preference and asks rainToNotify whether the
 * current note is new. Each path creates its channel before posting, and neither posts or records
 * anything while notifications are disabled.
 */
package net.fenmeno.mizzle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications, split by what they're for: severe weather goes out at high
 * importance, rain-soon at default importance on its own channel.
 */
final class Alerts {
    private Alerts() {}

    static final String CHANNEL = "severe";
    static final String RAIN = "rainsoon";

    /**
     * Called before each alert is posted, so the channel exists even on first run; creating a
     * channel again with the same id keeps it as one channel.
     */
    static void channel(Context context) {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Severe weather", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Warnings, watches and advisories from the National Weather Service for your area");
        context.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    static void notifyNew(Context context, JSONObject merged) {
        JSONArray alerts = merged.optJSONArray("alerts");
        Set<String> seen = Store.seenAlerts(context);
        Set<String> current = new HashSet<>();
        NotificationManager nm = context.getSystemService(NotificationManager.class);

        // The alerts != null check in the condition lets a payload with no "alerts" array run zero
        // times, so the seen set is then replaced by an empty set.
        for (int i = 0; alerts != null && i < alerts.length(); i++) {
            JSONObject a = alerts.optJSONObject(i);
            if (a == null) continue;
            String id = a.optString("id");
            current.add(id);
            // The id still goes into current, so a known alert stays remembered even while it is
            // skipped.
            if (seen.contains(id) || !nm.areNotificationsEnabled()) continue;

            channel(context);
            // Request code 0 is shared by every alert notice; notifyRain uses 1 so the two
            // PendingIntents stay separate under FLAG_UPDATE_CURRENT.
            PendingIntent open = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String body = a.optString("headline");
            if (body.isEmpty()) body = a.optString("desc");
            // Using the id's hash as the notification id makes a repeated alert replace its own
            // notification instead of stacking.
            nm.notify(id.hashCode(),
                    new Notification.Builder(context, CHANNEL)
                            .setSmallIcon(R.drawable.ic_alert)
                            .setContentTitle(a.optString("event", "Weather alert"))
                            .setContentText(body)
                            .setStyle(new Notification.BigTextStyle().bigText(body))
                            .setContentIntent(open)
                            .setAutoCancel(true)
                            .setCategory(Notification.CATEGORY_ALARM)
                            .build());
        }

        // The stored set is replaced, not merged, so an alert that drops out and later returns
        // notifies again. With notifications off nothing is stored, so current alerts still notify
        // once they are turned on.
        if (nm.areNotificationsEnabled()) Store.seenAlerts(context, current);
    }

    // Given what rain-soon now says and the last note sent, the note to send,
    // or null when this forecast has nothing new to say.
    static String rainToNotify(String current, String lastSent) {
        // Only a note that starts a spell counts. With lastSent "" and current "Rain from about
        // 3:15 pm" it returns current; with lastSent "Rain from about 3:00 pm" it returns null
        // even though the text changed, and any "Rain now" note returns null.
        return current != null && current.startsWith("Rain from") && !current.equals(lastSent)
                && (lastSent == null || !lastSent.startsWith("Rain from")) ? current : null;
    }

    // Rain-soon notices. One notification per spell of rain: it becomes
    // announceable again only after the forecast goes dry. It auto-cancels
    // and expires after two hours.
    static void notifyRain(Context context, JSONObject weather) {
        JSONObject extra = weather.optJSONObject("extra");
        // Without a rainSoon value the stored note stays as it is.
        if (extra == null || !extra.has("rainSoon")) return;
        String current = extra.optString("rainSoon");

        SharedPreferences sp = Store.sp(context);
        String lastSent = sp.getString("rainNotified", "");

        if (current.startsWith("Dry")) {
            // The rain ended, so next time is new news again.
            if (!lastSent.isEmpty()) sp.edit().putString("rainNotified", "").apply();
            return;
        }

        String text = rainToNotify(current, lastSent);
        if (text == null) return;

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (!nm.areNotificationsEnabled()) return;

        NotificationChannel ch = new NotificationChannel(RAIN, "Rain soon",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Rain starting within the next 2 hours where you are");
        nm.createNotificationChannel(ch);

        PendingIntent open = PendingIntent.getActivity(context, 1,
                new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A fixed id means a later rain notice replaces the earlier one rather than adding
        // another.
        nm.notify(7302, new Notification.Builder(context, RAIN)
                .setSmallIcon(R.drawable.ic_alert)
                .setContentTitle("☔ " + text)
                .setContentText(weather.optString("place", ""))
                .setContentIntent(open)
                .setAutoCancel(true)
                .setTimeoutAfter(2 * Widgets.HOUR_MS)
                .build());

        // Recorded only after posting, so a notice skipped while notifications are off is sent
        // once they are enabled, if it is still news.
        sp.edit().putString("rainNotified", text).apply();
    }
}
