/*
 * Persists reminders, an event queue, snooze times and settings as JSON strings in one private
 * SharedPreferences file, and computes when a reminder next fires. Readers parse the stored string
 * and fall back to an empty array or object when parsing fails. Writers rebuild the whole string
 * and commit synchronously. nextFire walks calendar days in local time for one-shot, daily,
 * weekly, monthly and yearly repeats, and hands interval repeats to nextInterval.
 */
package app.yaad.customer;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
    static final String PREFS = "yaad_native";

    static SharedPreferences p(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONArray all(Context ctx) {
        try { return new JSONArray(p(ctx).getString("reminders", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static void saveAll(Context ctx, JSONArray arr) {
        p(ctx).edit().putString("reminders", arr.toString()).commit();
    }

    /**
     * Linear scan that returns the first entry with a matching id, or null.
     */
    static JSONObject get(Context ctx, String id) {
        JSONArray arr = all(ctx);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m != null && id.equals(m.optString("id"))) return m;
        }
        return null;
    }

    /**
     * Replaces entries with the same id in place, keeping their position, or appends the new entry
     * when none match. Null entries are dropped from the rewritten list.
     */
    static void put(Context ctx, JSONObject m) {
        JSONArray arr = all(ctx);
        JSONArray out = new JSONArray();
        String id = m.optString("id");
        boolean replaced = false;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject x = arr.optJSONObject(i);
            if (x == null) continue;
            if (id.equals(x.optString("id"))) { out.put(m); replaced = true; }
            else out.put(x);
        }
        if (!replaced) out.put(m);
        saveAll(ctx, out);
    }

    /**
     * Synchronized with takeEvents, so a read-modify-write here cannot interleave with a drain.
     * The queue keeps only the newest 200 events, dropping the oldest first.
     */
    static synchronized void addEvent(Context ctx, String type, String id, long at) {
        try {
            JSONArray arr = new JSONArray(p(ctx).getString("events", "[]"));
            JSONObject ev = new JSONObject();
            ev.put("type", type);
            ev.put("id", id);
            ev.put("at", at);
            ev.put("ts", System.currentTimeMillis());
            arr.put(ev);
            while (arr.length() > 200) arr.remove(0);
            p(ctx).edit().putString("events", arr.toString()).commit();
            if ("done".equals(type)) YaadWidget.refreshAll(ctx);
        } catch (Exception ignored) {}
    }

    /**
     * Drains the queue: returns all pending events and leaves an empty array behind.
     */
    static synchronized JSONArray takeEvents(Context ctx) {
        JSONArray arr;
        try {
            arr = new JSONArray(p(ctx).getString("events", "[]"));
        } catch (Exception e) { arr = new JSONArray(); }
        p(ctx).edit().putString("events", "[]").commit();
        return arr;
    }

    static JSONObject snoozes(Context ctx) {
        try {
            return new JSONObject(
                p(ctx).getString("snoozes", "{}"));
        } catch (Exception e) { return new JSONObject(); }
    }

    static void setSnooze(Context ctx, String id, long when) {
        try {
            JSONObject m = snoozes(ctx);
            // A time of 0 or less deletes the id's snooze instead of storing it.
            if (when <= 0) m.remove(id); else m.put(id, when);
            p(ctx).edit().putString("snoozes", m.toString()).commit();
        } catch (Exception ignored) {}
    }

    /**
     * Uses the default time zone, so the result is local midnight.
     */
    static long startOfDay(long ms) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long nextFire(JSONObject m, long afterEpoch) {
        // A reminder with no "active" field counts as active.
        if (m == null || !m.optBoolean("active", true)) return -1;
        JSONObject r = m.optJSONObject("repeat");
        String type = (r == null) ? "none" : r.optString("type", "none");
        if ("none".equals(type)) {
            long at = m.optLong("at", -1);
            // A one-shot reminder qualifies only when its time is strictly after afterEpoch.
            return at > afterEpoch ? at : -1;
        }

        int hh = m.optInt("hh", 9), mm = m.optInt("mm", 0);
        // Interval repeats return here, before "until" and "start" are read, and they ignore hh
        // and mm.
        if ("interval".equals(type)) return nextInterval(r, afterEpoch);
        long until = r.optLong("until", 0);
        long start = r.optLong("start", 0);

        long anchor = afterEpoch;
        // Moving the anchor to start - 1 lets an occurrence exactly at start pass the at > anchor
        // test.
        if (start > 0 && anchor < start - 1) anchor = start - 1;

        long startDay = startOfDay(anchor);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(startDay);
        JSONArray days = r.optJSONArray("days");

        // 800 days covers more than two years, so a valid yearly date is always reached. An
        // unknown type matches no branch and ends at -1.
        for (int addDay = 0; addDay < 800; addDay++) {
            java.util.Calendar c = (java.util.Calendar) cal.clone();
            c.add(java.util.Calendar.DAY_OF_MONTH, addDay);
            c.set(java.util.Calendar.HOUR_OF_DAY, hh);
            c.set(java.util.Calendar.MINUTE, mm);
            c.set(java.util.Calendar.SECOND, 0);
            c.set(java.util.Calendar.MILLISECOND, 0);
            long at = c.getTimeInMillis();
            // Once a candidate passes "until", no later day can qualify.
            if (until > 0 && at > until) return -1;
            if (at <= anchor) continue;

            if ("daily".equals(type)) return at;
            if ("weekly".equals(type)) {
                // 0 = Sunday ... 6 = Saturday
                int dow = c.get(java.util.Calendar.DAY_OF_WEEK) - 1;
                // A weekly repeat with no days listed fires every day.
                if (days == null || days.length() == 0) return at;
                for (int i = 0; i < days.length(); i++) {
                    if (days.optInt(i, -9) == dow) return at;
                }
            }
            if ("monthly".equals(type)) {
                int last = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
                // The day of month is clamped to the month length, so dom 31 fires on the 28th in
                // a 28-day February.
                int dom = Math.min(r.optInt("dom", 1), last);
                if (c.get(java.util.Calendar.DAY_OF_MONTH) == dom) return at;
            }
            if ("yearly".equals(type)) {
                // "m" is zero-based as in Calendar.MONTH (0 = January). The day is clamped the
                // same way, so February 29 becomes the 28th in a non-leap year.
                int month = r.optInt("m", 0), day = r.optInt("d", 1);
                if (c.get(java.util.Calendar.MONTH) == month) {
                    int last = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
                    if (c.get(java.util.Calendar.DAY_OF_MONTH) == Math.min(day, last)) return at;
                }
            }
        }
        return -1;
    }

    // Parses "HH:MM" into minutes since midnight.
    static int hm(String s, int fallback) {
        try {
            String[] p = s.split(":");
            // A missing colon or a non-numeric part throws and yields the fallback.
            return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
        } catch (Exception e) { return fallback; }
    }

    static long nextInterval(JSONObject r, long afterEpoch) {
        // The spacing is at least 15 minutes. For example, from 08:00 to 22:00 every 90 minutes
        // gives 08:00, 09:30, and so on up to 21:30, since the next slot, 23:00, exceeds 22:00.
        int every = Math.max(15, r.optInt("every", 60));
        int fromM = hm(r.optString("from", "08:00"), 8 * 60);
        int toM = hm(r.optString("to", "22:00"), 22 * 60);
        // An empty or inverted window becomes one hour starting at "from".
        if (toM <= fromM) toM = fromM + 60;
        long startDay = startOfDay(afterEpoch);
        // Scans today and the next two days and returns the first slot after afterEpoch.
        for (int addDay = 0; addDay < 3; addDay++) {
            java.util.Calendar d = java.util.Calendar.getInstance();
            d.setTimeInMillis(startDay);
            d.add(java.util.Calendar.DAY_OF_MONTH, addDay);
            for (int m = fromM; m <= toM; m += every) {
                java.util.Calendar c = (java.util.Calendar) d.clone();
                c.set(java.util.Calendar.HOUR_OF_DAY, m / 60);
                c.set(java.util.Calendar.MINUTE, m % 60);
                c.set(java.util.Calendar.SECOND, 0);
                c.set(java.util.Calendar.MILLISECOND, 0);
                if (c.getTimeInMillis() > afterEpoch) return c.getTimeInMillis();
            }
        }
        return -1;
    }

    static void putSettings(Context ctx, JSONObject s) {
        if (s != null) p(ctx).edit().putString("settings", s.toString()).commit();
    }

    static int snoozeMin(Context ctx) {
        int v = settings(ctx).optInt("snooze", 10);
        // Values outside 1 to 120 minutes fall back to 10.
        return (v >= 1 && v <= 120) ? v : 10;
    }

    static JSONObject settings(Context ctx) {
        try { return new JSONObject(p(ctx).getString("settings", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static java.util.List<String> ids(Context ctx) {
        java.util.List<String> out = new java.util.ArrayList<>();
        JSONArray a = all(ctx);
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.optJSONObject(i);
            // An entry without an id contributes an empty string.
            if (m != null) out.add(m.optString("id"));
        }
        return out;
    }

}
