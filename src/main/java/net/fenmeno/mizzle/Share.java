/*
 * Answers forecast requests from other apps. onReceive sends either build's JSON or an error
 * object, depending on the allowShare preference. build copies chosen snapshot keys and at most 48
 * hourly entries into a versioned object.
 */
package net.fenmeno.mizzle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Answers net.fenmeno.mizzle.REQUEST_FORECAST with the forecast JSON (only when the user
 *  allows sharing), both as the ordered-broadcast result and as a
 *  net.fenmeno.mizzle.FORECAST broadcast. */
public final class Share extends BroadcastReceiver {
    /**
     * The only action handled; any other intent returns at once.
     */
    private static final String PULL = "net.fenmeno.mizzle.REQUEST_FORECAST";

    @Override public void onReceive(Context ctx, Intent intent) {
        if (!PULL.equals(intent.getAction())) return;
        // Sharing stays off until allowShare is set to true.
        String json = Store.sp(ctx).getBoolean("allowShare", false)
                ? build(Store.snapshot(ctx)).toString()
                : "{\"error\":\"off\",\"message\":\"Turn on 'Let other apps read the forecast' in Mizzle (Location button)\"}";
        // Result data applies only to ordered broadcasts; the FORECAST broadcast goes out either
        // way.
        if (isOrderedBroadcast()) setResultData(json);
        ctx.sendBroadcast(new Intent("net.fenmeno.mizzle.FORECAST").putExtra("json", json));
    }

    /** The shared subset of a snapshot: metadata, up to 48 hours, days and alerts. */
    static JSONObject build(JSONObject snap) {
        JSONObject o = new JSONObject();
        try {
            o.put("format", "mizzle-forecast").put("v", 1).put("provider", "NWS").put("units", "us");
            // No snapshot yet: the header fields plus error none.
            if (snap == null) return o.put("error", "none");
            for (String k : new String[]{"place", "fetchedAt", "at", "now", "lat", "lon", "timezone", "zone"})
                if (snap.has(k)) o.put(k, snap.get(k));
            JSONArray hours = snap.optJSONArray("hours"), out = new JSONArray();
            // Copies at most the first 48 entries.
            if (hours != null) for (int i = 0; i < hours.length() && i < 48; i++) out.put(hours.get(i));
            o.put("hours", out);
            if (snap.has("days")) o.put("days", snap.get("days"));
            if (snap.has("alerts")) o.put("alerts", snap.get("alerts"));
        } catch (Exception e) { try { o.put("error", "read"); } catch (Exception x) {} }
        return o;
    }
}
