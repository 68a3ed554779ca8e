/*
 * On the broadcast it calls Tones.ensureBase, Scheduler.rescheduleAll and YaadWidget.refreshAll,
 * in that order.
 */
package app.yaad.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** sab yaad dobara lagate hain */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        Tones.ensureBase(ctx);
        Scheduler.rescheduleAll(ctx);
        YaadWidget.refreshAll(ctx);
    }
}
