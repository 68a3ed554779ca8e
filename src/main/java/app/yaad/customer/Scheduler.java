/*
 * Arms, re-arms and cancels the AlarmManager alarms that deliver reminders to AlarmReceiver. Each
 * reminder id maps to three PendingIntent slots (main, advance, snooze), and each slot is told
 * apart by both its request code and its data URI, so a lookup can find the same intent later.
 * scheduleOne asks Store.nextFire for the next due time and arms the main alarm, plus an optional
 * advance notice. Snooze times are persisted through Store, so rescheduleAll can rebuild every
 * alarm from stored state.
 */
package app.yaad.customer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scheduler {

    static final String ACTION_FIRE = "app.yaad.customer.FIRE";

    // Four request-code slots per reminder: 0 = main, 1 = advance, 2 = snooze.
    static int code(String id, int slot) {
        // The mask keeps the hash non-negative and small enough that multiplying by 4 cannot
        // overflow. For example, a masked hash of 5 with slot 1 gives 21.
        return (id.hashCode() & 0x0FFFFFFF) * 4 + slot;
    }

    static PendingIntent pi(
        Context ctx, String id, int slot, String kind, long at, boolean create
    ) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.setAction(ACTION_FIRE);
        // Extras are not compared when Android matches intents, but the data URI is, so it keeps
        // each id and slot pair a separate PendingIntent.
        i.setData(Uri.parse("yaad://alarm/" + id + "/" + slot));
        i.putExtra("id", id);
        i.putExtra("kind", kind);
        i.putExtra("at", at);
        // With create false, FLAG_NO_CREATE makes this return null when no matching alarm exists,
        // which lets callers use it as a lookup. With create true, FLAG_UPDATE_CURRENT replaces
        // the extras of an existing match.
        int flags = PendingIntent.FLAG_IMMUTABLE
            | (create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE);
        return PendingIntent.getBroadcast(ctx, code(id, slot), i, flags);
    }

    static boolean canExact(Context ctx) {
        // Below API 31 exact alarms need no permission check.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am.canScheduleExactAlarms();
    }

    static void set(Context ctx, long at, PendingIntent pi, boolean claim) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        try {
            if (canExact(ctx)) {
                // Claimed alarms use setAlarmClock, so the system shows them as the user's alarm
                // and tapping that opens MainActivity. Unclaimed alarms use a plain exact alarm.
                if (claim) {
                    PendingIntent show = PendingIntent.getActivity(
                        ctx, 7,
                        new Intent(ctx, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    am.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(at, show), pi);
                } else {
                    am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, at, pi);
                }
            } else {
                // Without exact-alarm permission the alarm can still fire while the device is
                // idle, but the system may delay it.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (SecurityException e) {
            // The fallback keeps the reminder armed even if the exact call is refused.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    static void cancel(Context ctx, String id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (int slot = 0; slot < 3; slot++) {
            // The kind and time passed here do not affect matching; only the id and slot do.
            PendingIntent old = pi(ctx, id, slot, "main", 0, false);
            if (old != null) {
                am.cancel(old);
                old.cancel();
            }
        }
    }

    static long scheduleOne(Context ctx, JSONObject m) {
        String id = m.optString("id");
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Only slots 0 and 1 are cleared, so a pending snooze (slot 2) survives a reschedule.
        for (int old = 0; old < 2; old++) {
            PendingIntent p = pi(ctx, id, old, "main", 0, false);
            if (p != null) {
                am.cancel(p);
                p.cancel();
            }
        }
        long now = System.currentTimeMillis();
        long due = Store.nextFire(m, now);
        // Returns -1 with nothing armed when the reminder is inactive or has no future occurrence.
        if (due < 0) return -1;

        // Water reminders fire as plain exact alarms, not as alarm clocks.
        boolean water = "water".equals(m.optString("kind"));
        set(ctx, due, pi(ctx, id, 0, "main", due, true), !water);

        int adv = m.optInt("advance", 0);
        if (adv > 0) {
            // For example, due 09:00 with advance 15 gives 08:45. If it is already 08:50, the
            // notice moves to 08:45 before the next occurrence, and that notice carries the next
            // occurrence's time.
            long fire2 = due - adv * 60000L;
            long advDue = due;
            if (fire2 <= now) {
                // Too late for this occurrence's advance notice; use the next one.
                advDue = Store.nextFire(m, due);
                fire2 = (advDue > 0) ? advDue - adv * 60000L : -1;
            }
            if (fire2 > 0) {
                set(ctx, fire2, pi(ctx, id, 1, "advance", advDue, true), false);
            }
        }
        return due;
    }

    static void scheduleSnooze(Context ctx, String id, long when) {
        Store.setSnooze(ctx, id, when);
        set(ctx, when, pi(ctx, id, 2, "snooze", when, true), true);
    }

    static int rescheduleAll(Context ctx) {
        JSONArray arr = Store.all(ctx);
        int n = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null) continue;
            // Counts only the reminders that got a future main alarm.
            if (scheduleOne(ctx, m) > 0) n++;
        }
        JSONObject sn = Store.snoozes(ctx);
        long now = System.currentTimeMillis();
        Iterator<String> keys = sn.keys();
        List<String> expired = new ArrayList<>();
        // Future snoozes are re-armed. Past ones are collected and cleared after the loop, so the
        // key iterator is not used while its map changes.
        while (keys.hasNext()) {
            String id = keys.next();
            long when = sn.optLong(id, 0);
            if (when > now) {
                set(ctx, when, pi(ctx, id, 2, "snooze", when, true), true);
            } else {
                expired.add(id);
            }
        }
        for (String e : expired) Store.setSnooze(ctx, e, 0);
        return n;
    }
}
