/*
 * Handles the action buttons on reminder notifications. It first cancels the notification whose id
 * came in the "nid" extra. For ids starting with "uthao." it opens MainActivity with that id. For
 * other ids it branches on the intent action to schedule a snooze, add water, or log a done event
 * through Store. The sender must put "id", "nid", "at" and, for snooze, "min" in the intent.
 */
package app.yaad.customer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Notification ke action buttons.
 *   - id "uthao.*" → app khol deta hai
 *   - snooze → "min" minute baad dubara bajega
 *   - drink  → pani darj karta hai
 *   - done   → sirf event log karta hai
 */
public class ActionReceiver extends BroadcastReceiver {
    static final String SNOOZE = "app.yaad.customer.SNOOZE";
    static final String DONE = "app.yaad.customer.DONE";
    static final String DRINK = "app.yaad.customer.DRINK";

    @Override public void onReceive(Context ctx, Intent i) {
        String id = i.getStringExtra("id");
        int nid = i.getIntExtra("nid", 0);
        long at = i.getLongExtra("at", 0);
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(nid);
        if (id == null) return;
        // Uthao notification, uthaate hi app khul jaaye
        if (id.startsWith("uthao.")) {
            Intent a = new Intent(ctx, MainActivity.class);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            a.putExtra("openReminder", id);
            ctx.startActivity(a);
            return;
        }

        String act = i.getAction();
        if (SNOOZE.equals(act)) {
            int min = i.getIntExtra("min", 10);
            // Example: the default min of 10 gives now + 600,000 ms. The long literal keeps the
            // multiplication out of int overflow.
            Scheduler.scheduleSnooze(ctx, id, System.currentTimeMillis() + min * 60_000L);
            Store.addEvent(ctx, "snooze", id, at);
        } else if (DRINK.equals(act)) {
            // notification se hi pani darj
            int count = Water.add(ctx, 1);
            // The drink event is logged with the current time, while snooze and done use the
            // original "at" time.
            Store.addEvent(ctx, "drink", id, System.currentTimeMillis());
            Water.thanks(ctx, count);
        } else if (DONE.equals(act)) {
            Store.addEvent(ctx, "done", id, at);
        }
    }
}
