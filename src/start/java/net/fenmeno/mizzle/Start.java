package net.fenmeno.mizzle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.WeatherStub;

/**
 * The start: Mizzle in Robolectric, its host here, against the stand-in in stubs/. It does what
 * Android does on launch: creates the manifest's InitializationProvider (WorkManager), places one
 * widget of each size, hands the LocationManager the device fix given as -Dfix=lat,lon (none: no
 * fix), opens MainActivity with the launcher intent; then lets the first refresh finish and prints
 * what the main screen and each widget show, with a PNG of each under target/.
 * Run: mvn test -Dtest=Start [-Dfix=lat,lon]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        WeatherStub stub = WeatherStub.start(Path.of(System.getProperty("stub.data", "stubs/weather.json")));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
            // The user answers the app's permission prompts with Allow.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
            String fix = System.getProperty("fix", "");
            if (!fix.isEmpty()) fix(app, Double.parseDouble(fix.split(",")[0]), Double.parseDouble(fix.split(",")[1]));
            AppWidgetManager mgr = AppWidgetManager.getInstance(app);
            shadowOf(mgr).createWidget(WidgetSmall.class, R.layout.widget_small);
            shadowOf(mgr).createWidget(WidgetMedium.class, R.layout.widget_row);
            shadowOf(mgr).createWidget(WidgetLarge.class, R.layout.widget_tall);
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            settle(app);

            View screen = main.findViewById(android.R.id.content);
            System.out.println("\n==== Main screen ====\n" + texts(screen, new StringBuilder()));
            save(screen, 1080, 0, "main");
            String[] names = {"small", "medium", "large"};
            SizeF[] sizes = {new SizeF(110, 80), new SizeF(320, 60), new SizeF(250, 180)};
            for (int k = 0; k < 3; k++) {
                View w = Widgets.render(app, k).apply(app, new FrameLayout(app), null, sizes[k]);
                System.out.println("==== Widget " + names[k] + " ====\n" + texts(w, new StringBuilder()));
                float d = app.getResources().getDisplayMetrics().density;
                save(w, (int) (sizes[k].getWidth() * d), (int) (sizes[k].getHeight() * d), "widget-" + names[k]);
            }
        } finally {
            stub.stop();
        }
    }

    /** The device's last fix, from its network provider, as a device with location on has it. */
    static void fix(Context app, double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
    }

    /** Runs the main looper until done holds, for two minutes at most. */
    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.call());
    }

    /** Runs the main looper until the screen's refresh and the widgets' queued work are done. */
    static void settle(Context app) throws Exception {
        until(() -> {
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("mizzle-main"));
            for (WorkInfo wi : WorkManager.getInstance(app).getWorkInfosForUniqueWork("mizzle-now").get())
                busy |= !wi.getState().isFinished();
            return !busy && Store.snapshot(app) != null;
        });
    }

    static StringBuilder texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Lays the view out at width x height px (height 0: as tall as it wants) and saves it as a PNG. */
    private static void save(View v, int width, int height, String name) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), height == 0
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved target/" + name + ".png)\n");
    }
}
