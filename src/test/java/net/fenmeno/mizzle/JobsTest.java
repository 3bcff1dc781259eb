package net.fenmeno.mizzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.WeatherStub;

/** One test a job of ../shared/JOBS.md, from its own start, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private WeatherStub stub;
    private Application app;

    /** The stand-in starts inside the test, as the start does, where Robolectric's TLS provider is in place. */
    @Before public void init() throws Exception {
        stub = WeatherStub.start(Path.of("stubs/weather.json"));
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After public void down() { stub.stop(); }

    /** The first view of class c under root, with that text unless text is null. */
    static <T extends View> T find(View root, Class<T> c, String text) {
        if (c.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return c.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), c, text);
            if (t != null) return t;
        }
        return null;
    }

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent != null ? intent
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private static String screen(MainActivity a) {
        return Start.texts(a.findViewById(android.R.id.content), new StringBuilder()).toString();
    }

    private View dialogAfter(MainActivity a, String button) {
        find(a.findViewById(android.R.id.content), TextView.class, button).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Stores the snapshot again as if it was fetched minutes ago. */
    private void age(int minutes) throws Exception {
        JSONObject s = Store.snapshot(app);
        Store.save(app, s.put("t", s.getLong("t") - minutes * 60_000L));
    }

    private List<String> titles(String channel) {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.getChannelId().equals(channel)) out.add(n.extras.getString(Notification.EXTRA_TITLE));
        return out;
    }

    @Test public void mainScreenLoadsAndShowsTheForecast() throws Exception {
        MainActivity a;
        synchronized (Refresher.class) {   // holds the fetch back while the screen says so
            a = launch(null);
            assertTrue(screen(a).contains("No forecast yet: loading one…"));
        }
        Start.settle(app);
        String s = screen(a);
        for (String part : new String[]{"Queens, NY", "Now\n", "Feels 33°: the wind (14 mph)", "This time yesterday: 37°, felt like 34°",
                "Humidity 63% · dew point 29° · wind 14 mph NW", "observed ", "Rain from about ", "UV 2, low", "Sunrise 7:11 am",
                "Sunset 4:29 pm", "Air quality 57, moderate", "⚠️ Wind Advisory (Moderate)\nWind Advisory now until tomorrow night\nUntil ",
                "Turn around, don't drown.", "Updated 1 time", "Coming hours\n", "% rain   12 mph NW"})
            assertTrue(part, s.contains(part));
        assertTrue(s, s.contains("Days\nToday ") || s.contains("Days\nTonight "));
        assertFalse(s.contains("Test Message") || s.contains("Frost"));
    }

    @Test public void openAtATimeShowsThatSlot() throws Exception {
        Refresher.run(app);
        long at = System.currentTimeMillis() + 24 * Widgets.HOUR_MS;
        JSONObject slot = Widgets.slot(Store.snapshot(app), at);
        String time = slot.getString("time");
        String s = screen(launch(new Intent(app, MainActivity.class).putExtra("at", at)));
        assertTrue(s, s.contains("Forecast for " + Widgets.weekday(time) + " " + Nws.hourLabel(time) + "\n"
                + slot.getString("glyph") + " " + slot.getInt("temp") + "°  " + slot.getString("text")));
    }

    @Test public void locationSwitchesMoveTheForecastAndAllowSharing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Start.fix(app, 39.7392, -104.9903);
        MainActivity a = launch(null);
        Start.settle(app);
        assertEquals("Denver, CO", Store.snapshot(app).getString("place"));

        View d = dialogAfter(a, "Location");
        find(d, Switch.class, "Use this device's location").performClick();
        assertEquals(Store.DEF_LAT, Store.location(app)[0], 0);
        Start.settle(app);
        assertTrue(screen(a).startsWith("Refresh\nLocation\nRadar\nCompare\nQueens, NY"));
        find(d, Switch.class, "Let other apps read the forecast").performClick();
        assertTrue(Store.sp(app).getBoolean("allowShare", false));
    }

    @Test public void refreshFetchesEveryPartAndSaves() throws Exception {
        assertTrue(Refresher.run(app));
        JSONObject s = Store.snapshot(app);
        assertEquals(96, s.getJSONArray("hours").length());
        assertEquals(41, s.getJSONObject("now").getInt("temp"));
        assertEquals(37, s.getJSONObject("now").getInt("yTemp"));
        assertEquals(57, s.getJSONObject("extra").getInt("aqi"));
        assertEquals(2, s.getJSONArray("alerts").length());
        assertTrue(s.getJSONArray("days").length() >= 7);
        assertEquals(0, Store.sp(app).getInt("fails", -1));
    }

    @Test public void workManagerRunsTheWorkerWhenDue() throws Exception {
        Refresher.now(app);
        assertEquals("Queens, NY", Store.snapshot(app).getString("place"));
        age(30);
        long old = Store.snapshot(app).getLong("t");
        Refresher.schedule(app);
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("mizzle-refresh").get().get(0).getId());
        long t = Store.snapshot(app).getLong("t");
        assertNotEquals(old, t);
        Refresher.now(app);   // fresh: the worker leaves it
        assertEquals(t, Store.snapshot(app).getLong("t"));
    }

    @Test public void kickTapShowsUpdatingAndWakeUpRefreshesOnlyWhenDue() throws Exception {
        Refresher.run(app);
        age(120);
        Store.sp(app).edit().putInt("fails", 3).putLong("lastTry", System.currentTimeMillis()).apply();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetSmall.class, R.layout.widget_small);
        synchronized (Refresher.class) {   // holds the tap's fetch back
            app.sendBroadcast(new Intent(app, Kick.class).setAction(Kick.REFRESH));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(place(id).endsWith("· updating…"));
        }
        Start.until(() -> !place(id).contains("⚠"));
        assertEquals(0, Store.sp(app).getInt("fails", -1));

        age(10);
        long t = Store.snapshot(app).getLong("t");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(t, Store.snapshot(app).getLong("t"));
        age(20);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Start.until(() -> Store.snapshot(app).getLong("t") > t);
    }

    private String place(int id) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.w_place)).getText().toString();
    }

    @Test public void appWidgetUpdateRendersEachKind() throws Exception {
        Refresher.run(app);
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        Widgets[] kinds = {new WidgetSmall(), new WidgetMedium(), new WidgetLarge()};
        for (int k = 0; k < 3; k++) {   // the system's APPWIDGET_UPDATE, sent to each provider
            ComponentName cn = new ComponentName(app, kinds[k].getClass());
            shadowOf(mgr).bindAppWidgetId(k + 1, cn);
            kinds[k].onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{k + 1}));
        }
        for (int k = 0; k < 3; k++) {
            View v = shadowOf(mgr).getViewFor(k + 1);
            assertEquals("41°", ((TextView) v.findViewById(R.id.w_temp)).getText().toString());
            assertTrue(((TextView) v.findViewById(R.id.w_place)).getText().toString().startsWith("Queens, NY · "));
            assertEquals(k > 0, v.findViewById(R.id.ht4) != null);
        }
        View tall = Widgets.render(app, Widgets.LARGE).apply(app, new FrameLayout(app), null, new SizeF(250, 180));
        assertEquals(View.VISIBLE, tall.findViewById(R.id.w_days).getVisibility());
        assertEquals("⚠️ Wind Advisory  +1", ((TextView) tall.findViewById(R.id.w_alert)).getText().toString());
    }

    @Test public void newSevereAlertsAreNotifiedOnce() throws Exception {
        Refresher.run(app);
        List<String> posted = titles(Alerts.CHANNEL);
        Collections.sort(posted);
        assertEquals(List.of("Flood Watch", "Wind Advisory"), posted);
        app.getSystemService(NotificationManager.class).cancelAll();
        Refresher.run(app);
        assertTrue(titles(Alerts.CHANNEL).isEmpty());
    }

    @Test public void rainSoonIsNotifiedOncePerSpell() throws Exception {
        Refresher.run(app);
        assertEquals(1, titles(Alerts.RAIN).size());
        assertTrue(titles(Alerts.RAIN).get(0).startsWith("☔ Rain from about "));
        app.getSystemService(NotificationManager.class).cancelAll();
        Refresher.run(app);
        assertTrue(titles(Alerts.RAIN).isEmpty());
    }

    @Test public void shareAnswersOnlyWhenAllowed() throws Exception {
        Refresher.run(app);
        assertEquals("off", new JSONObject(ask()[0]).getString("error"));
        Store.sp(app).edit().putBoolean("allowShare", true).apply();
        String[] got = ask();
        JSONObject o = new JSONObject(got[0]);
        assertEquals("mizzle-forecast", o.getString("format"));
        assertEquals(48, o.getJSONArray("hours").length());
        assertEquals(got[0], got[1]);
    }

    /** Asks Share for the forecast: the ordered-broadcast result and the FORECAST broadcast. */
    private String[] ask() {
        String[] got = new String[2];
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got[1] = i.getStringExtra("json"); }
        }, new IntentFilter("net.fenmeno.mizzle.FORECAST"), Context.RECEIVER_EXPORTED);
        app.sendOrderedBroadcast(new Intent("net.fenmeno.mizzle.REQUEST_FORECAST"), null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got[0] = getResultData(); }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    @Test public void radarLoadsEveryFrame() throws Exception {
        Refresher.run(app);
        View d = dialogAfter(launch(null), "Radar");
        SeekBar bar = find(d, SeekBar.class, null);
        Start.until(() -> bar.getMax() == 5);
        find(d, TextView.class, "❚❚ Pause").performClick();
        assertTrue(find(d, TextView.class, "▶ Play") != null);
        bar.setProgress(5);
        assertTrue(Start.texts(d, new StringBuilder()).toString().matches("(?s).*  ·  (latest|\\d+ min ago)\n.*"));
    }

    @Test public void compareShowsBothForecastsAndTheSummary() throws Exception {
        Refresher.run(app);
        View d = dialogAfter(launch(null), "Compare");
        Start.until(() -> !Start.texts(d, new StringBuilder()).toString().contains("Asking Open-Meteo…"));
        String s = Start.texts(d, new StringBuilder()).toString();
        assertTrue(s, s.contains("Temperatures differ most at ") && s.contains("°. Rain chances agree (within 15%)."));
        assertEquals(24, s.split("%\n").length - 1);
    }
}
