/*
 * Daily water counter stored in the "yaad_water" prefs under the keys day, count, times and hist.
 * state and add are synchronized on the class, so a read and a concurrent add cannot interleave.
 * When the stored day differs from today's yyyyMMdd, both read count and times as empty, which
 * resets them automatically. add also records the day's count in hist, trimmed to 40 days. notify
 * builds the interval reminder with DRINK and SNOOZE actions, and thanks shows a short
 * confirmation under the same notification id, replacing the reminder.
 */
package app.yaad.customer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daily water tracking. Counters are plain prefs keyed by day (yyyyMMdd) —
 * reset is automatic when the date changes.
 */
public class Water {
    static final String ID = "water";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("yaad_water", Context.MODE_PRIVATE);
    }

    static String today() {
        // A fixed English locale keeps the digits ASCII, so day keys compare as strings in date
        // order.
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
    }

    /** Today's count plus the glass log timestamps. */
    static synchronized JSONObject state(Context c) {
        JSONObject j = new JSONObject();
        try {
            String day = prefs(c).getString("day", "");
            // A stale day reads as 0 glasses and an empty log, without rewriting prefs.
            int count = today().equals(day) ? prefs(c).getInt("count", 0) : 0;
            JSONArray times = today().equals(day)
                    ? new JSONArray(prefs(c).getString("times", "[]")) : new JSONArray();
            j.put("count", count);
            j.put("times", times);
            j.put("day", today());
            // History is returned whatever the stored day is.
            j.put("history", new JSONObject(prefs(c).getString("hist", "{}")));
        } catch (Exception ignored) {}
        return j;
    }

    /** Adds (positive) or removes (negative) glasses for TODAY; returns the new count. */
    static synchronized int add(Context c, int sign) {
        try {
            String day = prefs(c).getString("day", "");
            boolean sameDay = today().equals(day);
            int count = sameDay ? prefs(c).getInt("count", 0) : 0;
            JSONArray times = sameDay ? new JSONArray(prefs(c).getString("times", "[]")) : new JSONArray();
            if (sign > 0) {
                count += sign;
                // Each added glass is stamped with the current time, so times.length() tracks
                // count.
                for (int i = 0; i < sign; i++) times.put(System.currentTimeMillis());
            } else if (sign < 0 && count > 0) {
                count = Math.max(0, count + sign);
                while (times.length() > count) times.remove(times.length() - 1);
            }
            JSONObject hist = new JSONObject(prefs(c).getString("hist", "{}"));
            hist.put(today(), count);
            // keep last ~40 days
            if (hist.length() > 40) {
                Iterator<String> it = hist.keys();
                String oldest = null;
                // yyyyMMdd strings sort lexicographically in date order, so the smallest key is
                // the oldest day.
                while (it.hasNext()) { String k = it.next(); if (oldest == null || k.compareTo(oldest) < 0) oldest = k; }
                if (oldest != null) hist.remove(oldest);
            }
            // commit writes synchronously, so the count returned matches what is stored.
            prefs(c).edit().putString("day", today()).putInt("count", count)
                    .putString("times", times.toString()).putString("hist", hist.toString()).commit();
            return count;
        } catch (Exception e) {
            // Any parse or storage failure returns 0 without writing anything.
            return 0;
        }
    }

    static String progress(int count, int goal, int ml) {
        // For example, progress(3, 8, 250) gives "Aaj: 3/8 glass · 750 ml / 2 L".
        String s = "Aaj: " + count + "/" + goal + " glass";
        if (ml > 0) s += " \u00b7 " + litres(count * ml) + " / " + litres(goal * ml);
        return s;
    }

    static String litres(int ml) {
        // Whole litres have no decimal (2000 becomes "2 L"), other values of 1000 or more get one
        // decimal (1500 becomes "1.5 L"), and smaller ones stay in ml (750 becomes "750 ml").
        return ml >= 1000 ? (ml % 1000 == 0 ? (ml / 1000) + " L" : String.format(Locale.ENGLISH, "%.1f L", ml / 1000.0)) : ml + " ml";
    }

    /** Show the interval-water notification with today's progress. */
    static void notify(Context c, JSONObject cfg, String kind, long at) {
        // The goal is at least 1, so the progress bar always has a positive maximum.
        int goal = Math.max(1, cfg.optInt("goal", 8));
        int ml = cfg.optInt("ml", 250);
        int count = state(c).optInt("count", 0);
        if (count >= goal && !"snooze".equals(kind)) {
            // A reached goal suppresses regular slots, but a snoozed reminder still shows.
            return; // goal reached: only a snooze still notifies
        }
        String tone = Tones.pickChecked(c, cfg.optString("tone", "droplet"), "notify");
        String vib = Tones.resolveVib(cfg.optString("vib", "normal"), "notify");
        int nid = Notifier.nid(ID, 0);
        int code = Scheduler.code(ID, 3);
        String[] lines = {
                "Ek glass paani pee lo, sehat ke liye 💙",
                "Thoda paani break ho jaye? 🥤",
                "Paani peeyo, fresh raho ✨",
                "Body ko paani chahiye — ek glass abhi 💧",
        };
        // The message rotates by at divided by 60000, modulo 4; for example, at 180000
        // gives index 3, the last line.
        String msg = lines[(int) ((at / 60000L) % lines.length)];
        NotificationCompat.Builder b = new NotificationCompat.Builder(c,
                Tones.ensureChannel(c, "n", tone, vib))
                .setSmallIcon(R.drawable.ic_stat_yaad)
                .setColor(Color.parseColor("#2BB7FF"))
                .setContentTitle("💧 Paani peene ka time!")
                .setContentText(progress(count, goal, ml))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg + "\n" + progress(count, goal, ml)))
                .setProgress(goal, Math.min(count, goal), false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setTimeoutAfter(50 * 60 * 1000L)
                .setContentIntent(Notifier.openApp(c, ID))
                .addAction(0, "Pi liya ✅",
                        Notifier.action(c, ActionReceiver.DRINK, ID, nid, at, 0, code + 7))
                .addAction(0, "15 min baad",
                        Notifier.action(c, ActionReceiver.SNOOZE, ID, nid, at, 15, code + 2));
        Notifier.legacy(c, b, tone, vib);
        // A SecurityException from posting is swallowed, so a missing notification permission does
        // not crash the caller.
        try { NotificationManagerCompat.from(c).notify(nid, b.build()); } catch (SecurityException ignored) {}
    }

    /** Short auto-dismissing confirmation with today's progress. */
    static void thanks(Context c, int count) {
        JSONObject cfg = Store.get(c, ID);
        // Without a stored config, the defaults are 8 glasses of 250 ml.
        int goal = cfg != null ? Math.max(1, cfg.optInt("goal", 8)) : 8;
        int ml = cfg != null ? cfg.optInt("ml", 250) : 250;
        Tones.ensureBase(c);
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, "quiet_v1")
                .setSmallIcon(R.drawable.ic_stat_yaad)
                .setColor(Color.parseColor("#2BB7FF"))
                .setContentTitle(count >= goal ? "🎉 Shabaash! Aaj ka paani goal pura" : "✅ Bahut badhiya! " + count + "/" + goal + " glass")
                .setContentText(progress(count, goal, ml))
                .setProgress(goal, Math.min(count, goal), false)
                .setTimeoutAfter(6000)
                .setAutoCancel(true)
                .setContentIntent(Notifier.openApp(c, ID));
        // It reuses the reminder's id, so it replaces the reminder instead of stacking beside it.
        try { NotificationManagerCompat.from(c).notify(Notifier.nid(ID, 0), b.build()); }
        catch (SecurityException ignored) {}
    }

}
