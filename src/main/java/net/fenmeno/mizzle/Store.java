/*
 * Wraps the app's single private SharedPreferences file, holding the snapshot, the last error, the
 * location choice and seen alert ids. The snapshot is kept as a JSON string and reparsed on each
 * read, and coordinates are kept as their long bit patterns.
 */
package net.fenmeno.mizzle;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class Store {
    private Store() {}

    // Fallback location when no device fix is used.
    static final double DEF_LAT = 40.7282, DEF_LON = -73.7949;
    static final String DEF_PLACE = "Queens, NY";

    /**
     * The application context gives every caller the same file, whatever context it holds.
     */
    static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("mizzle", Context.MODE_PRIVATE);
    }

    static JSONObject snapshot(Context ctx) {
        try {
            String s = sp(ctx).getString("snap", null);
            // Null when nothing is stored or the string fails to parse.
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    static void save(Context ctx, JSONObject snap) {
        // A successful save clears any earlier error message.
        sp(ctx).edit().putString("snap", snap.toString()).remove("error").apply();
    }

    static void error(Context ctx, String msg) {
        sp(ctx).edit().putString("error", msg).apply();
    }

    static String error(Context ctx) { return sp(ctx).getString("error", null); }

    static boolean useDevice(Context ctx) { return sp(ctx).getBoolean("useDevice", true); }

    static void useDevice(Context ctx, boolean on) {
        sp(ctx).edit().putBoolean("useDevice", on).apply();
    }

    static double[] location(Context ctx) {
        SharedPreferences p = sp(ctx);
        // Stored coordinates count only while useDevice is on (default true) and a fix exists;
        // otherwise the fixed default applies.
        if (p.getBoolean("useDevice", true) && p.contains("lat"))
            return new double[]{Double.longBitsToDouble(p.getLong("lat", 0)), Double.longBitsToDouble(p.getLong("lon", 0))};
        return new double[]{DEF_LAT, DEF_LON};
    }

    /** Stores the latest device location. */
    static void deviceFix(Context ctx, double lat, double lon) {
        // Raw bits because SharedPreferences has no double type; location reverses this.
        sp(ctx).edit().putLong("lat", Double.doubleToLongBits(lat)).putLong("lon", Double.doubleToLongBits(lon)).apply();
    }

    static Set<String> seenAlerts(Context ctx) {
        // Returns a copy, so callers can edit it without touching the set SharedPreferences holds.
        return new HashSet<>(sp(ctx).getStringSet("seen", new HashSet<>()));
    }

    static void seenAlerts(Context ctx, Set<String> ids) {
        sp(ctx).edit().putStringSet("seen", ids).apply();
    }
}
