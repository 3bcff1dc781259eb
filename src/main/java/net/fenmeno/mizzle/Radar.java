/*
 * Shows a dialog that animates recent rain-radar frames over a map around a lat/lon. tileXY and
 * block turn the point into a 2x2 block of web-map tiles. A background thread fetches the frame
 * list and draws the four map tiles once. For each frame it then copies that base, overlays four
 * radar tiles and a location dot, and posts the result to the main thread, the only thread that
 * touches the frames and times lists. A repeating tick advances the SeekBar, whose listener swaps
 * the picture and the time label; tile and get do the HTTP downloads.
 */
package net.fenmeno.mizzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Animated rain radar dialog. Pure XYZ-tile math: frames come from RainViewer's public tile API
 *  at zoom 7 over an OpenStreetMap base, and a dot marks the location. */
final class Radar {
    /**
     * Zoom level for every tile request; at zoom 7 the world is 128 tiles across each axis.
     */
    static final int Z = 7;

    private Radar() {}

    /** Global (fractional) tile coordinates for a lat/lon at the given zoom. */
    static double[] tileXY(double lat, double lon, int z) {
        // n is the tile count per axis, 2^z, so 128 at zoom 7.
        double n = 1 << z;
        double x = (lon + 180.0) / 360.0 * n;
        double r = Math.toRadians(lat);
        // Web Mercator y runs from 0 at the top edge to n at the bottom; example: lat 0, lon 0 at
        // zoom 7 gives x 64, y 64.
        double y = (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * n;
        return new double[]{x, y};
    }

    /** Top-left tile of the 2x2 block centered (nearest tile) on the lat/lon. */
    static int[] block(double lat, double lon, int z) {
        double[] t = tileXY(lat, lon, z);
        // Rounding picks the tile corner nearest the point, and subtracting 1 makes that corner
        // the block's centre, so the point always lands 0.5 to 1.5 tiles in (128 to 384 px of
        // 512). Example: x 64.3 rounds to 64, the block starts at 63, and the dot sits at 1.3 *
        // 256 = 332.8 px.
        return new int[]{(int) Math.round(t[0]) - 1, (int) Math.round(t[1]) - 1};
    }

    static void show(Activity activity, double lat, double lon) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF10141C);
        // 12 dp of padding converted to pixels with the screen density.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        ImageView img = new ImageView(activity);
        img.setAdjustViewBounds(true);
        root.addView(img, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView when = new TextView(activity);
        when.setTextColor(0xFFE8EAF0);
        when.setTextSize(15);
        when.setText("Loading the radar…");
        when.setGravity(Gravity.CENTER);
        root.addView(when);

        SeekBar bar = new SeekBar(activity);
        root.addView(bar);
        // Stays disabled until the first frame arrives, so there is nothing to scrub before then.
        bar.setEnabled(false);

        Button play = new Button(activity);
        // Starts on the Pause label because playing starts as true.
        play.setText("❚❚ Pause");
        root.addView(play);

        TextView credit = new TextView(activity);
        credit.setTextColor(0xFF8A90A0);
        credit.setTextSize(11);
        credit.setText("Radar: RainViewer · Map: © OpenStreetMap contributors");
        root.addView(credit);

        // Shown before any download starts, so the loading text appears at once.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(root).setNegativeButton("Close", null).show();

        // Every view update and every change to frames and times goes through this main-thread
        // handler.
        Handler ui = new Handler(Looper.getMainLooper());
        List<Bitmap> frames = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // One-element array so lambdas and listeners can share a mutable flag; true means the tick
        // advances frames.
        boolean[] playing = {true};

        // Animation loop that advances one frame and reschedules itself, stopping for good once
        // the dialog is no longer showing.
        Runnable tick = new Runnable() {
            @Override public void run() {
                if (!dialog.isShowing()) return;
                if (playing[0] && !frames.isEmpty()) {
                    // Wraps to 0 after the last frame; with 5 frames, progress 4 goes to 0.
                    int next = (bar.getProgress() + 1) % frames.size();
                    bar.setProgress(next); // drives onProgressChanged, which swaps the frame
                }
                // linger on the newest frame
                long delay = bar.getProgress() == frames.size() - 1 ? 1500 : 450;
                // The delay is chosen after the advance, so the longer 1500 ms pause happens while
                // the newest frame is on screen; other frames get 450 ms.
                ui.postDelayed(this, delay);
            }
        };

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Skips progress values beyond the frames loaded so far.
                if (p < frames.size()) {
                    img.setImageBitmap(frames.get(p));
                    long t = times.get(p);
                    // times hold Unix seconds, so now is converted to seconds and the difference
                    // to whole minutes; a frame 12 minutes old reads "12 min ago", one under 5
                    // minutes reads "latest".
                    long ago = (System.currentTimeMillis() / 1000 - t) / 60;
                    when.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                            .format(new Date(t * 1000)) + (ago < 5 ? "  ·  latest" : "  ·  " + ago + " min ago"));
                }
            }
            // Touching the bar pauses playback so the tick doesn't move it away from the user's
            // position.
            @Override public void onStartTrackingTouch(SeekBar s) { playing[0] = false; play.setText("▶ Play"); }
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        play.setOnClickListener(v -> {
            playing[0] = !playing[0];
            play.setText(playing[0] ? "❚❚ Pause" : "▶ Play");
        });

        // Worker thread for all network and bitmap work; views are touched only through ui.post.
        new Thread(() -> {
            try {
                // The host plus each past entry's path and time feed the radar tile URLs and
                // labels below.
                JSONObject maps = new JSONObject(new String(get("https://api.rainviewer.com/public/weather-maps.json"), "UTF-8"));
                String host = maps.getString("host");
                JSONArray past = maps.getJSONObject("radar").getJSONArray("past");
                int[] b = block(lat, lon, Z);
                // Two 256 px tiles per side.
                int size = 256 * 2;

                // Base map: OpenStreetMap tiles (attribution shown above).
                Bitmap base = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas bc = new Canvas(base);
                // This dark fill shows wherever a map tile fails, since tile returns null on
                // errors.
                bc.drawColor(0xFF20242C);
                for (int x = 0; x < 2; x++)
                    for (int y = 0; y < 2; y++) {
                        Bitmap t = tile("https://tile.openstreetmap.org/" + Z + "/" + (b[0] + x) + "/" + (b[1] + y) + ".png");
                        if (t != null) bc.drawBitmap(t, x * 256, y * 256, null);
                    }
                Paint dim = new Paint(); dim.setColor(0x55000000); // knock the base back behind the echoes
                bc.drawRect(0, 0, size, size, dim);

                double[] hp = tileXY(lat, lon, Z);
                // Dot position in pixels: the point's tile offset from the block corner times 256.
                float hx = (float) ((hp[0] - b[0]) * 256), hy = (float) ((hp[1] - b[1]) * 256);

                for (int i = 0; i < past.length(); i++) {
                    JSONObject f = past.getJSONObject(i);
                    // Each frame draws on its own mutable copy, so radar tiles never land on the
                    // shared base.
                    Bitmap frame = base.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas c = new Canvas(frame);
                    // RainViewer radar tiles for this frame over the 2x2 block.
                    for (int x = 0; x < 2; x++)
                        for (int y = 0; y < 2; y++) {
                            // Radar tile for the same x/y as the map tile beneath it; a failed
                            // download leaves that quarter showing only the map.
                            Bitmap t = tile(host + f.getString("path") + "/256/" + Z + "/"
                                    + (b[0] + x) + "/" + (b[1] + y) + "/2/1_1.png");
                            if (t != null) c.drawBitmap(t, x * 256, y * 256, null);
                        }
                    Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // White disc of radius 7 under a blue one of 4.5, drawn after the radar so it
                    // stays on top.
                    dot.setColor(0xFFFFFFFF); c.drawCircle(hx, hy, 7, dot);
                    dot.setColor(0xFF2E7DFF); c.drawCircle(hx, hy, 4.5f, dot);

                    long t = f.getLong("time");
                    // Adding bitmap and time together on the main thread keeps both lists and the
                    // bar's range in step.
                    ui.post(() -> {
                        frames.add(frame); times.add(t);
                        // Max is the last index, so the bar spans exactly the loaded frames.
                        bar.setMax(frames.size() - 1);
                        bar.setEnabled(true);
                        // Only the first frame shows itself and starts the tick; later frames just
                        // widen the range.
                        if (frames.size() == 1) { img.setImageBitmap(frame); ui.postDelayed(tick, 450); }
                    });
                }
            } catch (Exception e) {
                // Any failure ends loading; frames already posted stay playable.
                ui.post(() -> when.setText("Couldn't load the radar (" + e.getMessage() + ")"));
            }
        }, "mizzle-radar").start();
    }

    /**
     * Downloads and decodes one tile; a network error or undecodable bytes give null, which
     * callers skip.
     */
    static Bitmap tile(String url) {
        try {
            byte[] b = get(url);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) { return null; }
    }

    /**
     * GET with 15 s connect and 20 s read timeouts; any status but 200 throws, otherwise the whole
     * body is buffered in memory, and the connection is disconnected in every case.
     */
    static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000); c.setReadTimeout(20000);
            // Same User-Agent as the weather requests in Refresher.
            c.setRequestProperty("User-Agent", Refresher.UA);
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            }
        } finally { c.disconnect(); }
    }
}
