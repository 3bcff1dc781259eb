package net.fenmeno.mizzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the jobs rest on, and the failure path with no weather service to reach. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Application app;

    @Before public void init() { app = RuntimeEnvironment.getApplication(); }

    private static JSONObject j(String json) throws Exception { return new JSONObject(json); }

    private static String period(String start, boolean day, int temp, String text, int pop) {
        return "{startTime:'" + start + "',isDaytime:" + day + ",temperature:" + temp + ",shortForecast:'" + text
                + "',name:'" + (day ? "Sunday" : "Tonight") + "',detailedForecast:'" + text + " all " + (day ? "day'" : "night'")
                + ",probabilityOfPrecipitation:{value:" + pop + "}}";
    }

    @Test public void hourlyIsCappedAndDaysFoldDayAndNight() throws Exception {
        String night = period("2026-12-12T18:00:00-05:00", false, 30, "Clear", 0);
        String sun = period("2026-12-13T06:00:00-05:00", true, 45, "Sunny", 20);
        String sunNight = period("2026-12-13T18:00:00-05:00", false, 33, "Rain", 60);
        JSONObject doc = j("{properties:{periods:[" + night + "," + sun + "," + sunNight + "]}}");
        JSONArray hours = Nws.parseHourly(doc, 2);
        assertEquals(2, hours.length());
        assertEquals(0, hours.getJSONObject(0).getInt("pop"));
        assertEquals("\uD83C\uDF19", hours.getJSONObject(0).getString("glyph"));
        JSONArray days = Nws.parseDaily(doc);
        assertEquals(2, days.length());
        assertEquals("Tonight", days.getJSONObject(0).getString("name"));
        assertFalse(days.getJSONObject(0).has("hi"));
        JSONObject d = days.getJSONObject(1);
        assertEquals("Sunday 45° / 33° Sunny 60 Rain all night",
                d.getString("name") + " " + Widgets.hiLo(d) + " " + d.getString("text") + " " + d.getInt("pop") + " " + d.getString("night"));
    }

    @Test public void observationUnitsAndWhyItFeelsSo() throws Exception {
        JSONObject o = Nws.parseObs(j("{properties:{temperature:{value:5},windChill:{value:1},windSpeed:{value:16},"
                + "windDirection:{value:270},relativeHumidity:{value:80.4},dewpoint:{value:null},textDescription:'null',timestamp:'x'}}"));
        assertEquals("41 34 80 10 mph W false", o.getInt("temp") + " " + o.getInt("feels") + " " + o.getInt("humidity")
                + " " + o.getString("wind") + " " + (o.has("dew") || o.has("text")));
        assertEquals("Feels 34°: the wind (10 mph) takes 7° off (wind chill)", o.getString("feelsWhy"));
        assertEquals("0 mph", Nws.parseObs(j("{properties:{windSpeed:{value:0.5},windDirection:{value:90}}}")).getString("wind"));
        assertEquals("Feels 96°: humidity (60%) adds 6° (heat index)", Nws.feelsWhy(90, 96.0, null, 60.0, 5.0));
        assertEquals("Feels like the air: 45° (almost no wind)", Nws.feelsWhy(45, null, null, 50.0, 2.0));
        assertEquals("Feels like the air: 85° (dry air, no extra heat)", Nws.feelsWhy(85, null, null, 30.0, 9.0));
        assertEquals("Feels like the air: 60° (no wind chill or heat index now)", Nws.feelsWhy(60, null, null, 30.0, 2.0));
    }

    @Test public void yesterdayTakesTheNearestReadingWithin90Minutes() throws Exception {
        long target = java.time.Instant.parse("2026-12-11T12:00:00Z").toEpochMilli();
        JSONObject rows = j("{features:[" + row("10:10", 0) + "," + row("11:30", 10) + "," + row("12:30", 20) + "," + row("12:10", null) + "]}");
        assertEquals(50, Nws.yesterday(rows, target).getInt("temp"));
        assertNull(Nws.yesterday(j("{features:[" + row("10:20", 0) + "]}"), target));
    }

    private static String row(String hm, Integer c) {
        return "{properties:{timestamp:'2026-12-11T" + hm + ":00+00:00',temperature:{value:" + c + "}}}";
    }

    @Test public void alertsDropTestAndCancelAndFoldUpdates() throws Exception {
        JSONArray a = Nws.parseAlerts(j("{features:["
                + "{properties:{id:'a',event:'Wind Advisory',messageType:'Alert',ends:'2026-12-13T18:00:00-05:00'}},"
                + "{properties:{id:'b',event:'Wind Advisory',messageType:'Update',references:[{identifier:'a'}],ends:'2026-12-13T20:00:00-05:00'}},"
                + "{properties:{id:'c',event:'Test',status:'Test'}},{properties:{id:'d',event:'Frost',messageType:'Cancel'}},"
                + "{properties:{id:'e',event:'Flood Watch',messageType:'Update',ends:null,expires:'2026-12-14T06:00:00-05:00',headline:null}}]}"));
        assertEquals(2, a.length());
        assertEquals("b 1 2026-12-13T20:00:00-05:00", a.getJSONObject(0).getString("id") + " " + a.getJSONObject(0).getInt("updates")
                + " " + a.getJSONObject(0).getString("ends"));
        assertEquals("e 1 2026-12-14T06:00:00-05:00 ", a.getJSONObject(1).getString("id") + " " + a.getJSONObject(1).getInt("updates")
                + " " + a.getJSONObject(1).getString("ends") + " " + a.getJSONObject(1).getString("headline"));
    }

    @Test public void coordGlyphAndHourLabelRules() {
        assertEquals("40.5 40.0 -73.7949 40.7128", Nws.coord(40.5) + " " + Nws.coord(40) + " " + Nws.coord(-73.7949) + " " + Nws.coord(40.712849));
        assertEquals("\uD83C\uDF28\uFE0F", Nws.glyph("Chance Rain And Snow", true));
        assertEquals("\u26C8\uFE0F", Nws.glyph("Showers And Thunderstorms", true));
        assertEquals("\uD83C\uDF19", Nws.glyph("Partly Cloudy", false));
        assertEquals("\u2601\uFE0F", Nws.glyph("Mostly Cloudy", true));
        String a = "2026-11-01T01:00:00-04:00", b = "2026-11-01T01:00:00-05:00";
        assertEquals("1 AM EDT", Nws.hourLabel(a, "2026-11-01T00:00:00-04:00", b));
        assertEquals("1 AM EST", Nws.hourLabel(b, a, "2026-11-01T02:00:00-05:00"));
        assertEquals("2 AM", Nws.hourLabel("2026-11-01T02:00:00-05:00", b, "2026-11-01T03:00:00-05:00"));
        String c = "2026-11-01T01:00:00-07:00", d = "2026-11-01T01:00:00-08:00";
        assertEquals("1 AM PDT, 1 AM PST", Nws.hourLabel(c, null, d) + ", " + Nws.hourLabel(d, c, null));
        assertEquals("12 PM", Nws.hourLabel("2026-11-01T12:00:00-05:00"));
    }

    private static String rain(double... mm) throws Exception {
        JSONArray t = new JSONArray(), p = new JSONArray();
        for (int i = 0; i < mm.length; i++) {
            int m = 11 * 60 + 30 + 15 * i;
            t.put(String.format("2026-07-08T%02d:%02d", m / 60, m % 60));
            p.put(mm[i]);
        }
        return Extra.rainSoon(t, p, "2026-07-08T11:50:12");
    }

    @Test public void rainSoonReadsOnlyTheBucketsAhead() throws Exception {
        assertEquals("Dry for the next 2 hours", rain(2, 0, 0, 0.05, 0, 0, 0, 0, 0));
        assertEquals("Rain from about 12:15 pm", rain(0, 0, 0, 0.3, 1, 0, 0, 0, 0));
        assertEquals("Rain now, stopping around 12:15 pm", rain(0, 1, 1, 0, 1, 0, 0, 0, 0));
        assertEquals("Rain for the next 2 hours", rain(0, 1, 1, 1, 1, 1, 1, 1, 1));
    }

    @Test public void rainNotesOncePerSpellAndReArmOnDry() throws Exception {
        assertEquals("Rain from 2 pm", Alerts.rainToNotify("Rain from 2 pm", ""));
        assertNull(Alerts.rainToNotify("Rain from 2:15 pm", "Rain from 2 pm"));
        assertNull(Alerts.rainToNotify("Rain now, stopping around 3 pm", ""));
        Alerts.notifyRain(app, j("{extra:{rainSoon:'Rain from about 2:15 pm'}}"));
        Alerts.notifyRain(app, j("{extra:{rainSoon:'Rain now, stopping around 3 pm'}}"));
        assertEquals("Rain from about 2:15 pm", Store.sp(app).getString("rainNotified", null));
        Alerts.notifyRain(app, j("{extra:{rainSoon:'Dry for the next 2 hours'}}"));
        assertEquals("", Store.sp(app).getString("rainNotified", null));
    }

    @Test public void backOffDoublesToTwoHoursAndDueWaitsForIt() throws Exception {
        long[] mins = new long[8];
        for (int f = 0; f < 8; f++) mins[f] = Refresher.backoffMs(f) / 60_000L;
        assertArrayEquals(new long[]{0, 5, 10, 20, 40, 80, 120, 120}, mins);
        long now = System.currentTimeMillis();
        assertTrue(Refresher.due(app, Widgets.STALE_MS));
        Store.save(app, j("{t:" + now + "}"));
        assertFalse(Refresher.due(app, Widgets.STALE_MS));
        Store.save(app, j("{t:" + (now - 30 * 60_000L) + "}"));
        Store.sp(app).edit().putInt("fails", 2).putLong("lastTry", now - 9 * 60_000L).apply();
        assertFalse(Refresher.due(app, Widgets.STALE_MS));
        Store.sp(app).edit().putLong("lastTry", now - 11 * 60_000L).apply();
        assertTrue(Refresher.due(app, Widgets.STALE_MS));
    }

    @Test public void slotTakesTheHourElseTheDaysHighOrLow() throws Exception {
        JSONObject s = j("{hours:[{time:'2026-12-12T12:00:00-05:00',temp:40},{time:'2026-12-12T13:00:00-05:00',temp:42},"
                + "{time:'2026-12-12T14:00:00-05:00'}],days:[{date:'2026-12-12',hi:45,lo:30,glyph:'d'},{date:'2026-12-13',lo:28}]}");
        long noon = java.time.Instant.parse("2026-12-12T17:00:00Z").toEpochMilli(), h = Widgets.HOUR_MS;
        assertEquals(40, Widgets.slot(s, noon + h / 2).getInt("temp"));
        assertEquals("2026-12-12T14:00:00-05:00", Widgets.hourAt(s, noon + 4 * h + h / 2).getString("time"));
        assertNull(Widgets.hourAt(s, noon + 4 * h + h / 2 + 1));
        assertEquals(45, Widgets.slot(s, noon + 2 * h).getInt("temp"));
        assertEquals(30, Widgets.slot(s, noon + 10 * h).getInt("temp"));
        assertEquals(28, Widgets.slot(s, noon + 24 * h).getInt("temp"));
        assertNull(Widgets.slot(s, noon + 48 * h));
    }

    @Test public void freshnessSaysCachedUpdatingOrWhatFailed() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject fresh = j("{t:" + now + "}"), old = j("{t:" + (now - 2 * Widgets.HOUR_MS) + "}");
        assertEquals(Widgets.clock(now), Widgets.freshness(app, fresh, now));
        Store.error(app, "java.net.UnknownHostException: Unable to resolve host");
        Store.sp(app).edit().putInt("fails", 1).putLong("lastTry", now - 60_000).apply();
        assertEquals(Widgets.clock(now) + " (cached)", Widgets.freshness(app, fresh, now));
        String base = "⚠ old " + Widgets.clock(old.getLong("t"));
        assertEquals(base + " · tried " + Widgets.clock(now - 60_000) + ": no internet · tap ↻", Widgets.freshness(app, old, now));
        Store.sp(app).edit().putLong("tapAt", now - 1000).apply();
        assertEquals(base + " · updating…", Widgets.freshness(app, old, now));
        assertEquals("timed out", Widgets.shortErr("SocketTimeoutException: connect timed out"));
        assertEquals("weather.gov answered 503 because the ser…", Widgets.shortErr("java.io.IOException: weather.gov answered 503 because the server is busy"));
    }

    @Test public void compareMatchesClockHoursAndSummarises() throws Exception {
        JSONArray nws = new JSONArray("[{time:'2026-12-12T10:00:00-05:00',temp:40,pop:10},{time:'2026-12-12T11:00:00-05:00',temp:41,pop:20},"
                + "{time:'2026-12-12T12:00:00-05:00',temp:42,pop:70}]");
        List<Object[]> rows = Compare.rows(nws, "{hourly:{time:['2026-12-12T10:00','2026-12-12T11:00','2026-12-12T12:00'],"
                + "temperature_2m:[41.4,null,49.6],precipitation_probability:[10,20,null]}}", 24);
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[]{"12 PM", 42, 70, 50, -1}, rows.get(1));
        assertEquals("Temperatures differ most at 12 PM: 8°. Rain chances agree (within 0%).", Compare.summary(rows));
        assertEquals("Temperatures agree (within 1°). Rain chances agree (within 0%).", Compare.summary(rows.subList(0, 1)));
        assertEquals("No hours to compare.", Compare.summary(rows.subList(0, 0)));
    }

    @Test public void shareBuildKeepsTheSharedSubset() throws Exception {
        assertEquals("none", Share.build(null).getString("error"));
        JSONArray hours = new JSONArray();
        for (int i = 0; i < 60; i++) hours.put(new JSONObject().put("temp", i));
        JSONObject o = Share.build(j("{place:'Queens, NY',lat:1,secret:2,days:[],alerts:[]}").put("hours", hours));
        assertEquals(48, o.getJSONArray("hours").length());
        assertEquals("Queens, NY mizzle-forecast true false", o.getString("place") + " " + o.getString("format") + " "
                + o.has("alerts") + " " + o.has("secret"));
    }

    @Test public void radarTilesCentreTheBlockOnThePoint() {
        assertArrayEquals(new double[]{64, 64}, Radar.tileXY(0, 0, 7), 1e-9);
        assertArrayEquals(new int[]{63, 63}, Radar.block(0, 0, 7));
        assertArrayEquals(new int[]{37, 47}, Radar.block(Store.DEF_LAT, Store.DEF_LON, Radar.Z));
    }

    @Test public void withNoServiceTheFailureIsRecordedAndShown() throws Exception {
        View v = Widgets.render(app, Widgets.SMALL).apply(app, new FrameLayout(app));
        assertEquals("Tap to load weather", ((TextView) v.findViewById(R.id.w_place)).getText().toString());
        long old = System.currentTimeMillis() - 2 * Widgets.HOUR_MS;
        Store.save(app, j("{t:" + old + ",place:'Queens, NY'}"));
        assertFalse(Refresher.run(app));
        assertEquals(1, Store.sp(app).getInt("fails", 0));
        assertFalse(Refresher.due(app, Widgets.STALE_MS));
        v = Widgets.render(app, Widgets.SMALL).apply(app, new FrameLayout(app));
        String place = ((TextView) v.findViewById(R.id.w_place)).getText().toString();
        assertTrue(place, place.matches("Queens, NY · ⚠ old .* · tried .*: Connection refused · tap ↻"));

        Store.sp(app).edit().remove("snap").apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JobsTest.find(a.findViewById(android.R.id.content), TextView.class, "Compare").performClick();
        View compare = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Start.until(() -> JobsTest.find(compare, TextView.class, "Couldn't compare: no forecast yet") != null);
        JobsTest.find(a.findViewById(android.R.id.content), TextView.class, "Radar").performClick();
        View radar = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Start.until(() -> Start.texts(radar, new StringBuilder()).toString().contains("Couldn't load the radar ("));
        Start.until(() -> Store.sp(app).getInt("fails", 0) == 2);   // the screen's own try
    }
}
