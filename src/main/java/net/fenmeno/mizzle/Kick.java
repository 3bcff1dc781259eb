package net.fenmeno.mizzle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Kick extends BroadcastReceiver {
    static final String REFRESH = "net.fenmeno.mizzle.REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context outlives this receiver, so the worker thread can keep using it.
        final Context c = context.getApplicationContext();
        Refresher.schedule(c);   // re-arm for next time
        // A tap always refreshes; otherwise top up only when the last refresh
        // is at least 20 minutes old.
        boolean manual = REFRESH.equals(intent.getAction());
        // A scheduled wake-up skips fetching when the last refresh was under 20 minutes ago.
        if (manual || Refresher.due(c, Widgets.STALE_MS)) {
            // Also queues one immediate background refresh; one already queued stays in place.
            Refresher.now(c);
            // Fetch off the main thread; goAsync keeps the receiver alive
            // until the work finishes.
            final PendingResult pending = goAsync();
            new Thread(() -> {
                try {
                    // The due check is repeated on the worker thread for scheduled runs, using the
                    // same 20-minute window.
                    if (manual) Refresher.run(c);
                    else Refresher.runIfDue(c, Widgets.STALE_MS);
                } finally {
                    // finish must run even when the refresh throws, or the broadcast is never
                    // released.
                    pending.finish();
                }
            }).start();
            if (manual) {
                Store.sp(c).edit().putLong("tapAt", System.currentTimeMillis()).apply();
                Widgets.updateAll(c);   // show the spin NOW, not when the fetch returns
            }
        }
    }
}
