/*
 * Collects phone events for sleep tracking and keeps them on the device. record appends
 * "millis:type" entries to one semicolon-joined string in the "yaad_neend" preferences, pruning
 * old or excess entries on each write. state either opens the usage-access settings or builds an
 * 8-day JSON report. The report merges screen and keyguard events from UsageStatsManager, fetched
 * only when the usage-stats app op is allowed, with "chargeOn" and "chargeOff" entries read back
 * from that string, plus the current charging status. Each method catches its own exceptions, so
 * callers get false, a partial object or no write instead of an error.
 */
package app.yaad.customer;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Process;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Neend ke liye phone ke events: screen on/off, lock/unlock (usage access se)
 * aur khud darj kiye charging on/off events.
 *
 * Sab on-device rehta hai.
 */
public class Neend {
    private static final String FILE = "yaad_neend";
    private static final String KEY = "events";

    /**
     * Only MODE_ALLOWED counts as granted. MODE_DEFAULT, any other mode and any exception all give
     * false.
     */
    private static boolean granted(Context c) {
        try {
            AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
            if (ops == null) return false;
            return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), c.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) { return false; }
    }

    private static boolean charging(Context c) {
        try {
            // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without registering anything.
            Intent i = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (i == null) return false;
            int s = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A status of FULL also counts as charging.
            return s == BatteryManager.BATTERY_STATUS_CHARGING || s == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception e) { return false; }
    }

    /**
     * Event "t:type" ke roop mein darj karta hai (";" se jude).
     * 14 din se purane hat jaate hain, aur pichhle 499 ke alawa baaki bhi.
     */
    public static void record(Context c, String type) {
        try {
            if (c == null || type == null) return;
            long now = System.currentTimeMillis();
            // 14 days is 1,209,600,000 ms. The L suffix keeps the product in long.
            long min = now - 14L * 24 * 60 * 60 * 1000;
            SharedPreferences p = c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
            String old = p.getString(KEY, "");
            StringBuilder sb = new StringBuilder();
            int kept = 0;
            if (old != null && old.length() > 0) {
                String[] parts = old.split(";");
                // Example: with 600 stored parts, start is 101, so only the last 499 are scanned.
                // With the new entry that makes at most 500.
                int start = parts.length > 499 ? parts.length - 499 : 0;
                for (int i = start; i < parts.length; i++) {
                    String s = parts[i];
                    if (s == null || s.length() == 0) continue;
                    int colon = s.indexOf(':');
                    // Entries with no colon or an empty timestamp are dropped, and so are
                    // timestamps that fail to parse.
                    if (colon <= 0) continue;
                    try {
                        long t = Long.parseLong(s.substring(0, colon));
                        if (t < min) continue;
                    } catch (Exception e) { continue; }
                    // A separator goes before every kept entry except the first, so skipped
                    // entries leave no leading or doubled ';'.
                    if (kept > 0) sb.append(';');
                    sb.append(s);
                    kept++;
                }
            }
            if (kept > 0) sb.append(';');
            // The new entry is appended after the pruning, so it is never removed in the same
            // call.
            sb.append(now).append(':').append(type);
            p.edit().putString(KEY, sb.toString()).apply();
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * action "settings": usage access settings kholta hai, { opened:boolean } deta hai.
     * Warna pichhle 8 din ka: { granted:boolean, events:[{t,type}], charging:boolean, now:number }
     */
    public static JSONObject state(Context c, String action) {
        JSONObject out = new JSONObject();
        // This branch returns only "opened". The event query is not run.
        if ("settings".equals(action)) {
            boolean ok = false;
            // usage access screen na mile to general settings
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ok becomes true only if startActivity did not throw. If it throws, for example
                // because no activity handles the intent, the general settings screen is tried
                // next.
                c.startActivity(i); ok = true;
            } catch (Exception e) {
                try {
                    Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(i); ok = true;
                } catch (Exception e2) { /* kuch nahi hua */ }
            }
            try { out.put("opened", ok); } catch (Exception ig) {}
            return out;
        }
        try {
            long now = System.currentTimeMillis();
            // The 8-day report window lies inside the 14-day retention that record keeps.
            long from = now - 8L * 24 * 60 * 60 * 1000;
            JSONArray ev = new JSONArray();
            boolean g = granted(c);
            // Without the permission, events holds only charge entries and granted is false.
            if (g) addUsage(c, ev, from, now);  // screen / lock events
            addCharge(c, ev, from);     // charging events
            // Usage events come first and charge entries after them, so the array is not sorted by
            // time. If a put throws, out may be only partly filled.
            out.put("granted", g);
            out.put("events", ev);
            out.put("charging", charging(c));
            out.put("now", now);
        } catch (Exception e) { /* ignore */ }
        return out;
    }

    private static void addUsage(Context c, JSONArray ev, long from, long to) {
        try {
            UsageStatsManager usm = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) return;
            UsageEvents it = usm.queryEvents(from, to);
            if (it == null) return;
            // One Event object is reused, and getNextEvent overwrites it on each pass.
            UsageEvents.Event e = new UsageEvents.Event();
            int n = 0;
            // The 3000 cap counts only the four matched types. Other event types are skipped
            // without being counted.
            while (n < 3000 && it.hasNextEvent()) {
                it.getNextEvent(e);
                int t = e.getEventType();
                String type;
                if (t == UsageEvents.Event.SCREEN_INTERACTIVE) type = "screenOn";
                else if (t == UsageEvents.Event.SCREEN_NON_INTERACTIVE) type = "screenOff";
                else if (t == UsageEvents.Event.KEYGUARD_SHOWN) type = "lock";
                else if (t == UsageEvents.Event.KEYGUARD_HIDDEN) type = "unlock";
                else continue;
                JSONObject o = new JSONObject();
                o.put("t", e.getTimeStamp()); o.put("type", type);
                ev.put(o); n++;
            }
        } catch (Exception e) { /* ignore */ }
    }

    private static void addCharge(Context c, JSONArray ev, long from) {
        try {
            SharedPreferences p = c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
            String raw = p.getString(KEY, "");
            if (raw == null || raw.length() == 0) return;
            // Only chargeOn and chargeOff entries newer than from are taken, so other recorded
            // types, and entries between 8 and 14 days old, are left out.
            for (String s : raw.split(";")) {
                if (s == null) continue;
                int colon = s.indexOf(':');
                if (colon <= 0) continue;
                // The type is everything after the first colon.
                String type = s.substring(colon + 1);
                if (!"chargeOn".equals(type) && !"chargeOff".equals(type)) continue;
                long t;
                try { t = Long.parseLong(s.substring(0, colon)); }
                catch (Exception e2) { continue; }
                if (t < from) continue;
                JSONObject o = new JSONObject();
                o.put("t", t); o.put("type", type);
                ev.put(o);
            }
        } catch (Exception e) { /* ignore */ }
    }
}
