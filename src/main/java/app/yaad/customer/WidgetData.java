/*
 * Builds a snapshot of what the widgets show, from the records returned by Store.all. Each stored
 * reminder becomes an Item flagged as today, overdue or done, and the counters todayTotal,
 * todayDone and overdue are tallied as items are added. One-shot entries are placed by their "at"
 * time, repeating ones by Store.nextFire, and interval entries are skipped. Done state combines
 * the record's own flags with the "done" events still queued in prefs. The list is then sorted and
 * capped, and nextTick uses the same snapshot to choose when to recompute.
 */
package app.yaad.customer;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Computes what the home-screen widgets show: today's follow-ups and recent overdue one-shots.
 * Recurring follow-ups are placed via Store.nextFire, so a reminder whose next fire is today lands on
 * today's card even if its repeat started long ago.
 */
public class WidgetData {

    /**
     * Milliseconds in one day; each day window here is [startOfDay, startOfDay + DAY).
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * One widget row: at is the shown epoch-ms time, today marks today's window, over marks missed
     * and not done, bday marks the birthday kind.
     */
    static class Item {
        String id = "", title = "", name = "", emoji = "", phone = "", waText = "", sub = "";
        long at;
        boolean done, today, over, bday;
    }

    List<Item> items = new ArrayList<>();
    int todayTotal = 0; // due today, including the done
    int todayDone = 0;
    int overdue = 0;
    String dateLabel = "";
    /**
     * The instant compute ran for; nextTick measures from it instead of reading the clock again.
     */
    long now;

    /**
     * Twelve-hour time with an AM/PM marker, in English whatever the device locale is.
     */
    static String timeStr(long ms) {
        return new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(new Date(ms));
    }

    /**
     * Never fails on store problems: each record is parsed in its own try, so a bad one is
     * skipped, and an unreadable store leaves an empty list with zero counts.
     */
    static WidgetData compute(Context ctx, long now) {
        WidgetData w = new WidgetData();
        w.now = now;
        try {
            w.dateLabel = new SimpleDateFormat("EEE, d MMM", Locale.ENGLISH).format(new Date(now));
        } catch (Exception e) { }

        try {
            JSONArray arr = Store.all(ctx);
            long today = Store.startOfDay(now);
            // Keys are "id@at", so a queued event marks only the one occurrence at that exact
            // time.
            Set<String> done = pendingDone(ctx);

            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject r = arr.optJSONObject(i);
                    if (r == null) continue;
                    String id = r.optString("id", "");
                    if (id.length() == 0 || id.startsWith("__")) continue; // internal entries
                    if ("water".equals(r.optString("kind"))) continue;
                    String cname = r.optString("cname", "").trim();
                    String title = r.optString("title", "").trim();
                    // A record with neither title nor contact name would render blank, so it is
                    // dropped.
                    if (title.length() == 0 && cname.length() == 0) continue;

                    JSONObject rep = r.optJSONObject("repeat");
                    String rt = rep == null ? "none" : rep.optString("type", "none");

                    Item it = new Item();
                    it.id = id;
                    it.title = title;
                    it.name = cname;
                    it.emoji = r.optString("emoji", "");
                    it.phone = r.optString("phone", "");
                    it.waText = r.optString("waText", "");
                    it.bday = "bday".equals(r.optString("kind"));

                    if ("none".equals(rt)) {
                        long at = r.optLong("at", -1);
                        if (at <= 0) continue;
                        boolean isDone = r.optBoolean("done", false) || done.contains(id + "@" + at);
                        it.at = at;
                        it.done = isDone;
                        // Only records that carry a "done" key at all can be listed as overdue
                        // from earlier days.
                        boolean has = r.has("done");
                        // Example: with today starting at T, an undone entry at T - 2*DAY that has
                        // a done key shows as overdue, while one at T - 8*DAY is past the 7-day
                        // lookback and is dropped.
                        if (at >= today && at < today + DAY) it.today = true;
                        else if (at < today && at >= today - 7 * DAY && has && !isDone) it.over = true;
                        else continue; // older or already done one-shots stay out
                        // A today entry whose time has passed is also overdue, so it counts in
                        // both todayTotal and overdue.
                        if (it.today && !isDone && at < now) it.over = true;
                    } else if ("interval".equals(rt)) {
                        continue; // interval reminders are not listed
                    } else {
                        // Works on a copy, so `r` itself is never changed.
                        JSONObject probe = new JSONObject(r.toString());
                        // Only the probe is marked active before nextFire sees it; the stored
                        // record keeps its own value.
                        probe.put("active", true);
                        long next = Store.nextFire(probe, today - 1);
                        // Only a fire inside today's window keeps the entry; a fire on any other
                        // day drops it.
                        if (next < today || next >= today + DAY) continue;
                        it.at = next;
                        it.today = true;
                        JSONArray occ = r.optJSONArray("doneOcc");
                        boolean isDone = done.contains(id + "@" + next);
                        // Done if either the queued events or the record's doneOcc list holds this
                        // exact fire time.
                        if (occ != null) for (int k = 0; k < occ.length(); k++) if (occ.optLong(k, -1) == next) isDone = true;
                        it.done = isDone;
                        // missed earlier today and not marked done → overdue
                        if (!isDone && next < now) it.over = true;
                    }

                    // The title becomes a subtitle only when a contact name takes the main line.
                    it.sub = it.name.length() > 0 ? it.title : "";

                    if (it.today) {
                        w.todayTotal++;
                        if (it.done) w.todayDone++;
                    }
                    if (it.over) w.overdue++;
                    w.items.add(it);
                } catch (Exception e) { /* one bad record must not blank the widget */ }
            }
        } catch (Throwable t) { /* an unreadable store is still a working (empty) widget */ }

        Collections.sort(w.items, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                // overdue → to come → done, then by time.
                int ka = a.done ? 2 : (a.over ? 0 : 1);
                int kb = b.done ? 2 : (b.over ? 0 : 1);
                if (ka != kb) return ka - kb;
                return Long.compare(a.at, b.at);
            }
        });
        // The cap applies after sorting, so overdue and upcoming rows come before done ones, and
        // the counters still cover every item.
        if (w.items.size() > 40) w.items = new ArrayList<>(w.items.subList(0, 40));
        return w;
    }

    // "id@at" keys of the "done" events still queued in the prefs.
    static Set<String> pendingDone(Context ctx) {
        // A missing or malformed events string gives an empty set; an event without "at" gets key
        // time 0, which no listed item has, since listed times are inside today or positive.
        Set<String> s = new HashSet<>();
        try {
            JSONArray ev = new JSONArray(Store.p(ctx).getString("events", "[]"));
            for (int i = 0; i < ev.length(); i++) {
                JSONObject e = ev.optJSONObject(i);
                if (e != null && "done".equals(e.optString("type")))
                    s.add(e.optString("id") + "@" + e.optLong("at", 0));
            }
        } catch (Exception e) { }
        return s;
    }

    /** The soonest instant the "today" card must be recomputed: a listed item's time, or the rollover. */
    long nextTick() {
        // Begins at a 30-minute ceiling, then moves earlier to the rollover plus 5 s and to 2 s
        // after the soonest pending item today.
        long at = now + 30 * 60 * 1000L;
        long rollover = Store.startOfDay(now) + DAY + 5000;
        if (rollover < at) at = rollover;
        for (Item it : items) {
            if (!it.today || it.done) continue;
            // Example: at 10:00 with an undone item at 10:10, the tick becomes 10:10:02, ahead of
            // the 10:30 ceiling.
            if (it.at > now && it.at + 2000 < at) at = it.at + 2000;
        }
        // The result is never earlier than 15 s ahead, which bounds how often the widgets redraw.
        return at < now + 15000 ? now + 15000 : at;
    }

    static String relDay(long when, long now) {
        // Whole calendar days between the two instants: one day back gives "Kal", two gives "2 din
        // pehle", and today or later gives "" so callers show a time instead.
        long d = (Store.startOfDay(now) - Store.startOfDay(when)) / DAY;
        if (d <= 0) return "";
        if (d == 1) return "Kal";
        return d + " din pehle";
    }
}
