/*
 * Runs when a scheduled alarm fires. Under a partial wake lock it loads the reminder JSON from
 * Store and shows it through Notifier. For "main" alarms it also logs a "fired" event and
 * schedules the next one, then refreshes the widgets. A missing id or deleted reminder ends the
 * work early, and the finally block releases the lock on every path.
 */
package app.yaad.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.json.JSONObject;

/**
 * Alarm yahin bajta hai: reminder padhna, notification dikhana,
 * aur "main" alarm ke baad agla alarm laga dena.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // kaam poora hone tak phone jaaga rahe (max 10 second)
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "yaad:fire");
        // With a timeout, the lock also drops by itself after 10 seconds if release is never
        // reached.
        wl.acquire(10_000);
        try {
        String id = intent.getStringExtra("id");
        String kind = intent.getStringExtra("kind");
        long at = intent.getLongExtra("at", System.currentTimeMillis());
        if (id == null) return;
        // Every id starting with "test-" reads the same "__test" entry, so test alarms need no
        // stored reminder of their own.
        JSONObject rem = id.startsWith("test-") ? Store.get(ctx, "__test") : Store.get(ctx, id);

        if (rem == null) return; // delete ho chuka
        if ("snooze".equals(kind)) Store.setSnooze(ctx, id, 0);
        Notifier.fire(ctx, rem, kind != null ? kind : "main", at);
        if ("main".equals(kind)) {
            Store.addEvent(ctx, "fired", id, at);
            Scheduler.scheduleOne(ctx, rem); // agli baar ke liye
        }
        YaadWidget.refreshAll(ctx); // bina khole hi agla kaam dikhe
        } finally {
            if (wl.isHeld()) wl.release();
        }
    }
}
