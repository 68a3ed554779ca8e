/*
 * Tests the pure rules under Robolectric with times built in local time by at(). Most tests pass a
 * fixed "now" so results are exact, and only the scheduler test reads the real clock. Storage goes
 * through the app's Store on the test's fresh application. The scheduler's armed alarms are read
 * back from ShadowAlarmManager.
 */
package app.yaad.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules the jobs rest on: repeats, alarm slots and snoozes, update maths, phone numbers, widget rows. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /** Local time y-m(0-based)-d h:mi. */
    static long at(int y, int m, int d, int h, int mi) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds, so every result is an exact minute.
        c.clear();
        c.set(y, m, d, h, mi);
        return c.getTimeInMillis();
    }

    static JSONObject rem(String json) throws Exception { return new JSONObject(json); }

    @Test
    public void nextFireFollowsEachRepeat() throws Exception {
        long now = at(2027, 1, 10, 12, 0); // Wednesday 10 Feb 2027, noon
        // A one-shot that has passed gives -1; one still ahead returns its own time.
        assertEquals(-1, Store.nextFire(rem("{\"at\":" + (now - 1) + "}"), now));
        assertEquals(now + 5, Store.nextFire(rem("{\"at\":" + (now + 5) + "}"), now));
        // An inactive reminder gives -1 even when its time is still ahead.
        assertEquals(-1, Store.nextFire(rem("{\"active\":false,\"at\":" + (now + 5) + "}"), now));
        // Daily at 09:00 has passed today, so tomorrow; at 13:30 it is still today.
        assertEquals(at(2027, 1, 11, 9, 0), Store.nextFire(rem("{\"hh\":9,\"repeat\":{\"type\":\"daily\"}}"), now));
        // Both cases fall on today's or tomorrow's hh:mm. Reminders without hh, as in the cases
        // that follow, land at 09:00.
        assertEquals(at(2027, 1, 10, 13, 30), Store.nextFire(rem("{\"hh\":13,\"mm\":30,\"repeat\":{\"type\":\"daily\"}}"), now));
        // Weekly on Monday (1) only.
        assertEquals(at(2027, 1, 15, 9, 0), Store.nextFire(rem("{\"repeat\":{\"type\":\"weekly\",\"days\":[1]}}"), now));
        // Monthly on the 31st lands on 28 February.
        assertEquals(at(2027, 1, 28, 9, 0), Store.nextFire(rem("{\"repeat\":{\"type\":\"monthly\",\"dom\":31}}"), now));
        // Yearly on 29 February lands on the 28th in 2027.
        assertEquals(at(2027, 1, 28, 9, 0), Store.nextFire(rem("{\"repeat\":{\"type\":\"yearly\",\"m\":1,\"d\":29}}"), now));
        // "until" ends a repeat; "start" holds it back to its first day.
        assertEquals(-1, Store.nextFire(rem("{\"repeat\":{\"type\":\"daily\",\"until\":" + at(2027, 1, 11, 8, 0) + "}}"), now));
        // Month 2 is March, so the start is 1 March 09:00.
        long start = at(2027, 2, 1, 9, 0);
        // Before its start day a daily repeat returns the start itself.
        assertEquals(start, Store.nextFire(rem("{\"repeat\":{\"type\":\"daily\",\"start\":" + start + "}}"), now));
        // A repeat type that is not handled gives -1.
        assertEquals(-1, Store.nextFire(rem("{\"repeat\":{\"type\":\"hourly\"}}"), now));
    }

    @Test
    public void intervalsStayInsideTheirWindow() throws Exception {
        String every90 = "{\"repeat\":{\"type\":\"interval\",\"every\":90,\"from\":\"08:00\",\"to\":\"22:00\"}}";
        // Slots step by 90 minutes from 08:00: 08:00, 09:30, 11:00, 12:30. At 12:00 the next one
        // is 12:30.
        assertEquals(at(2027, 1, 10, 12, 30), Store.nextFire(rem(every90), at(2027, 1, 10, 12, 0)));
        // After 21:30 the next slot, 23:00, is past "to", so tomorrow's 08:00 follows.
        assertEquals(at(2027, 1, 11, 8, 0), Store.nextFire(rem(every90), at(2027, 1, 10, 21, 30)));
        // Spacing is at least 15 minutes; an inverted window becomes one hour from "from".
        assertEquals(at(2027, 1, 10, 8, 15),
            Store.nextFire(rem("{\"repeat\":{\"type\":\"interval\",\"every\":1}}"), at(2027, 1, 10, 8, 0)));
        String inverted = "{\"repeat\":{\"type\":\"interval\",\"every\":30,\"from\":\"10:00\",\"to\":\"09:00\"}}";
        // The inverted window runs 10:00 to 11:00. At 11:00 nothing later is left today, so
        // tomorrow's 10:00 is next.
        assertEquals(at(2027, 1, 11, 10, 0), Store.nextFire(rem(inverted), at(2027, 1, 10, 11, 0)));
        // An unparsable time gives back the default, here 480 minutes.
        assertEquals(8 * 60, Store.hm("bad", 8 * 60));
    }

    @Test
    public void schedulerArmsAdvanceNoticesAndKeepsSnoozes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow lists every alarm armed, with its trigger time.
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // "polygenelubricants" hashes to Integer.MIN_VALUE; its codes stay non-negative and apart.
        assertEquals(Scheduler.code("polygenelubricants", 0) + 2, Scheduler.code("polygenelubricants", 2));
        assertTrue(Scheduler.code("polygenelubricants", 0) >= 0);
        long now = System.currentTimeMillis();
        // A daily 09:00 reminder with an advance notice 15 minutes before each occurrence.
        JSONObject r = rem("{\"id\":\"d\",\"hh\":9,\"advance\":15,\"repeat\":{\"type\":\"daily\"}}");
        Store.put(app, r);
        // The returned due time is the occurrence nextFire gives.
        long due = Scheduler.scheduleOne(app, r);
        assertEquals(Store.nextFire(r, now), due);
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) times.add(a.getTriggerAtMs());
        long advance = due - 15 * 60000L;
        // A notice already past moves to the next occurrence's notice.
        assertTrue(times.toString(), times.contains(due)
            && times.contains(advance > now ? advance : Store.nextFire(r, due) - 15 * 60000L));
        Scheduler.scheduleSnooze(app, "d", now + 600_000L);
        // Arming the reminder again keeps the snooze and adds no copies: due, notice and snooze
        // make 3.
        Scheduler.scheduleOne(app, r);
        assertEquals(3, am.getScheduledAlarms().size());
        // On reboot a future snooze is armed again and a past one is dropped.
        Store.setSnooze(app, "gone", now - 1);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        // Returns 1 for the one saved reminder "d"; its two alarms and its future snooze are armed
        // again.
        assertEquals(1, Scheduler.rescheduleAll(app));
        assertEquals(3, am.getScheduledAlarms().size());
        assertFalse(Store.snoozes(app).has("gone"));
        // Cancelling "d" removes its snooze along with the due and notice alarms.
        Scheduler.cancel(app, "d");
        assertEquals(0, am.getScheduledAlarms().size());
    }

    @Test
    public void updateMathComparesVersionsAndJoinsChecksummedPieces() throws Exception {
        // Parts compare as numbers, so 10 > 9.
        assertEquals(1, UpdateMath.compareVersion("1.3.10", "1.3.9"));
        // A missing part counts as 0.
        assertEquals(0, UpdateMath.compareVersion("1.3", "1.3.0"));
        // A non-numeric part sorts lower.
        assertEquals(-1, UpdateMath.compareVersion("1.x", "1.2"));
        assertEquals(0, UpdateMath.compareVersion("1.999999999", "1.100000000"));
        // Equal version codes are not newer.
        assertFalse(UpdateMath.isNewer(5, 5));
        File dir = Files.createTempDirectory("um").toFile();
        File a = new File(dir, "a"), b = new File(dir, "b"), out = new File(dir, "out");
        Files.write(a.toPath(), new byte[] {1, 2});
        Files.write(b.toPath(), new byte[] {(byte) 0xff});
        // Returns the total bytes written, 2 + 1 = 3, with a's bytes first.
        assertEquals(3, UpdateMath.join(Arrays.asList(a, b), out));
        assertEquals(UpdateMath.sha256Hex(new byte[] {1, 2, (byte) 0xff}), UpdateMath.sha256Hex(out));
        // Two lowercase hex digits per byte; -1 is ff.
        assertEquals("01ff", UpdateMath.hex(new byte[] {1, -1}));
    }

    @Test
    public void phoneNumbersBecomeWhatsAppDialAndDisplayForms() throws Exception {
        // A leading 0 is dropped and 91 prefixed; a leading 0091 becomes 91.
        assertEquals("919876543210", Phone.wa("09876543210"));
        assertEquals("919876543210", Phone.wa("0091 98765 43210"));
        // Ten digits get +91, and separators are removed. A short number keeps only its digits,
        // with no country code.
        assertEquals("+919876543210", Phone.tel("98765-43210"));
        assertEquals("123456", Phone.tel("12-34-56"));
        // Ten digits are shown as +91 and two five-digit groups. Other lengths are only trimmed.
        assertEquals("+91 98765 43210", Phone.pretty("9876543210"));
        assertEquals("12345", Phone.pretty(" 12345 "));
        assertFalse(Phone.valid("12345"));
        Application app = RuntimeEnvironment.getApplication();
        // Without CALL_PHONE, and in "dial" mode even with it, the dialer opens.
        assertEquals(Intent.ACTION_DIAL, Phone.callIntent(app, "9876543210", true).getAction());
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted the intent calls directly.
        assertEquals(Intent.ACTION_CALL, Phone.callIntent(app, "9876543210", true).getAction());
        // The "dial" setting wins over the granted permission.
        Store.putSettings(app, new JSONObject("{\"callMode\":\"dial\"}"));
        assertEquals(Intent.ACTION_DIAL, Phone.callIntent(app, "9876543210", true).getAction());
        // The text is URL-encoded, with the space as %20.
        assertEquals("https://wa.me/919876543210?text=hi%20there", Phone.waIntent(app, "9876543210", "hi there").getDataString());
    }

    @Test
    public void widgetDataListsOverdueThenUpcomingThenDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed noon, so each row's day and overdue state are known.
        long now = at(2027, 1, 10, 12, 0);
        long day = WidgetData.DAY;
        JSONArray arr = new JSONArray()
            .put(rem("{\"id\":\"later\",\"title\":\"Later\",\"at\":" + (now + 3_600_000L) + "}"))
            .put(rem("{\"id\":\"soon\",\"title\":\"Soon\",\"at\":" + (now + 600_000L) + "}"))
            .put(rem("{\"id\":\"missed\",\"title\":\"Missed\",\"at\":" + (now - 3_600_000L) + "}"))
            .put(rem("{\"id\":\"old\",\"title\":\"Old\",\"done\":false,\"at\":" + (now - 2 * day) + "}"))
            .put(rem("{\"id\":\"ancient\",\"title\":\"Ancient\",\"done\":false,\"at\":" + (now - 8 * day) + "}"))
            .put(rem("{\"id\":\"daily\",\"title\":\"Walk\",\"cname\":\"Papa\",\"hh\":8,\"repeat\":{\"type\":\"daily\"},"
                + "\"doneOcc\":[" + at(2027, 1, 10, 8, 0) + "]}"))
            .put(rem("{\"id\":\"w\",\"title\":\"Water\",\"kind\":\"water\",\"at\":" + (now + 1) + "}"))
            .put(rem("{\"id\":\"__test\",\"title\":\"T\",\"at\":" + (now + 1) + "}"));
        Store.saveAll(app, arr);
        // A done event at its own time marks "later" done.
        Store.addEvent(app, "done", "later", now + 3_600_000L);
        WidgetData w = WidgetData.compute(app, now);
        List<String> order = new ArrayList<>();
        for (WidgetData.Item it : w.items) order.add(it.id);
        // Overdue rows come first, oldest first (old, missed); then upcoming (soon); then done
        // rows by time (daily at 08:00, later at 13:00). "ancient", the water card and "__test"
        // are left out.
        assertEquals(Arrays.asList("old", "missed", "soon", "daily", "later"), order);
        // Today has missed, soon, daily and later, which makes 4. Of these, daily and later are
        // done, and old and missed are overdue.
        assertEquals(4, w.todayTotal);
        assertEquals(2, w.todayDone);
        assertEquals(2, w.overdue);
        // The daily row has a cname and carries "Walk" as sub; "soon" has no cname and gets an
        // empty sub.
        assertEquals("Walk", w.items.get(3).sub);
        assertEquals("", w.items.get(2).sub);
        // The next undone row today comes before the 30-minute ceiling.
        assertEquals(now + 602_000L, w.nextTick());
        assertEquals("Kal", WidgetData.relDay(now - day, now));
        assertEquals("2 din pehle", WidgetData.relDay(now - 2 * day, now));
    }
}
