package net.fenmeno.mizzle;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Background refresh: fetches only when the snapshot is older than 15 minutes and no
 *  failure back-off is pending. */
public class RefreshWorker extends Worker {
    public RefreshWorker(Context c, WorkerParameters p) { super(c, p); }

    /**
     * Serves both the periodic and the "now" requests. Always returning success means WorkManager
     * never retries on its own.
     */
    @Override public Result doWork() {
        Context ctx = getApplicationContext();
        if (!Refresher.due(ctx, 15 * 60_000L)) return Result.success();
        Refresher.run(ctx);
        return Result.success(); // failures recorded + backed off inside run(), not here
    }
}
