/*
 * Turns a reminder held as a JSONObject into a posted notification: an advance heads-up, a plain
 * card, or a full-screen alarm or incoming-call card. The choice comes from the kind argument and
 * the record's style and kind fields. fire is the entry point; it resolves tone, vibration and
 * snooze minutes, fills one NotificationCompat.Builder, applies pre-26 sound settings through
 * legacy, and posts it. Notification ids come from Scheduler.code: slot 0 for the main card, 1 for
 * the advance card and 2 for the missed card, so each kind replaces only its own earlier card.
 * Buttons carry PendingIntents to ActionReceiver, GoActivity, CallActivity or MainActivity, each
 * with its own request code offset from one base code.
 */
package app.yaad.customer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Builds the actual notifications for a fired reminder. */
public class Notifier {

    /**
     * The slot keeps one reminder's advance, main and missed cards under separate ids; fire uses 0
     * and 1, and missed uses 2.
     */
    static int nid(String id, int slot) { return Scheduler.code(id, slot); }

    /**
     * A fresh formatter is made on each call, with the English locale and the device's default
     * time zone; a time of 14:05 becomes "2:05 PM".
     */
    static String timeStr(long at) {
        return new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(new Date(at));
    }

    static PendingIntent openApp(Context c, String id) {
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("openReminder", id);
        // The request code is slot 3 of Scheduler.code, the same base code fire offsets its other
        // PendingIntents from. FLAG_UPDATE_CURRENT lets a later call for the same id replace the
        // openReminder extra.
        return PendingIntent.getActivity(c, Scheduler.code(id, 3), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent action(Context c, String action, String id, int nid, long at, int min, int code) {
        // DONE actions pass min 0 and SNOOZE actions pass the configured snooze minutes, and min
        // is part of the data URI.
        Intent i = new Intent(c, ActionReceiver.class);
        i.setAction(action);
        // Unique data URI so the PendingIntents of different reminders' actions stay distinct.
        i.setData(Uri.parse("yaad://act/" + id + "/" + action + "/" + min));
        i.putExtra("id", id);
        i.putExtra("nid", nid);
        i.putExtra("at", at);
        i.putExtra("min", min);
        return PendingIntent.getBroadcast(c, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Open one of the phone sheets directly (call picker / WhatsApp). */
    static PendingIntent go(Context c, String go, JSONObject r, int nid, long at, int code) {
        Intent i = new Intent(c, GoActivity.class);
        // Opens GoActivity without a history entry or a recents entry. The go value ("call" or
        // "wa"), the phone and the WhatsApp text travel as extras.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Unique data per call/wa so the two buttons' PendingIntents stay distinct.
        i.setData(Uri.parse("yaad://go/" + r.optString("id") + "/" + go));
        i.putExtra("go", go);
        i.putExtra("id", r.optString("id"));
        i.putExtra("phone", r.optString("phone", ""));
        i.putExtra("text", r.optString("waText", ""));
        i.putExtra("nid", nid);
        i.putExtra("at", at);
        return PendingIntent.getActivity(c, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A phone counts only when it has at least six digits once non-digits are stripped. This gates
     * the Call and WhatsApp buttons and the number shown by who.
     */
    static boolean hasPhone(JSONObject r) { return Phone.valid(r.optString("phone", "")); }

    /** Contact name and pretty number joined with " · " — shown on notifications. */
    static String who(JSONObject r) {
        String name = r.optString("cname", "").trim();
        String num = hasPhone(r) ? Phone.pretty(r.optString("phone")) : "";
        // With name "A" and phone "9876543210" the result is "A · +91 98765 43210". With only one
        // part present, that part alone is returned; with neither, the result is empty.
        if (!name.isEmpty() && !num.isEmpty()) return name + " · " + num;
        return name.isEmpty() ? num : name;
    }

    /** The full-screen call UI intent. */
    static Intent callIntent(Context c, JSONObject o, long at, boolean label) {
        Intent i = new Intent(c, CallActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        i.putExtra("id", o.optString("id"));
        i.putExtra("title", o.optString("title", "Reminder"));
        i.putExtra("note", o.optString("note", ""));
        i.putExtra("emoji", o.optString("emoji", "🔔"));
        i.putExtra("style", o.optString("style", "call"));
        i.putExtra("cname", o.optString("cname", ""));
        i.putExtra("phone", o.optString("phone", ""));
        i.putExtra("waText", o.optString("waText", ""));
        i.putExtra("at", at);
        // fire builds one intent with false, for the tap and full-screen launch, and one with
        // true, for the call card's answer button.
        i.putExtra("answered", label);
        // This is the slot-0 id under which fire posts the alarm or call card.
        i.putExtra("nid", nid(o.optString("id"), 0));
        return i;
    }

    /**
     * kind "advance" selects the heads-up and any other kind the main card. For the main card,
     * style "notify" gives the plain card, "call" the call card, and anything else the alarm card.
     */
    static void fire(Context c, JSONObject r, String kind, long at) {
        String id = r.optString("id");
        String title = r.optString("title", "Reminder");
        String emoji = r.optString("emoji", "🔔");
        String note = r.optString("note", "");
        String style = r.optString("style", "notify");
        // Water reminders have their own notification path.
        if ("water".equals(r.optString("kind"))) { Water.notify(c, r, kind, at); return; }

        // kind "advance" is the heads-up before the reminder's time.
        // The tone goes through the checked picker so it is always backed by a real sound.
        String tone = Tones.pickChecked(c, r.optString("tone", ""), style);
        Log.i("YaadTone", "fire " + id + " kind=" + kind + " style=" + style
                + " sound=" + Tones.uri(c, tone));
        String vib = Tones.resolveVib(r.optString("vib", "auto"), style);
        // With snMin 10 the button reads "10 min baad", and the same 10 goes into every SNOOZE
        // action.
        int snMin = Store.snoozeMin(c);
        String snLbl = snMin + " min baad";
        String who = who(r);
        boolean num = hasPhone(r);
        // Puts who on its own line above the note; it is empty when both who and the note are
        // empty.
        String body = (who.isEmpty() ? "" : who + "\n") + (note.isEmpty() ? "" : note);
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        // This is the base request code. Offsets +1 done, +2 snooze, +3 full-screen, +4 answer, +5
        // call and +6 WhatsApp keep this reminder's PendingIntents from overwriting each other,
        // and openApp uses the base itself.
        int code = Scheduler.code(id, 3);

        // Any SecurityException while building or posting is swallowed, so nothing is shown for
        // that fire.
        try {
            // ── Advance heads-up before the main time ──
            if ("advance".equals(kind)) {
                long diff = at - System.currentTimeMillis();
                // Minutes until at are rounded and floored at 1, so a late or past fire still
                // reads 1 min.
                long mins = Math.max(1, Math.round(diff / 60000.0));
                // The bands work like this: under 60 minutes shows minutes; under 1080 shows
                // rounded hours, so 90 min gives "2 ghante mein"; under 2160 shows Kal; beyond
                // that it shows rounded days, so 3000 min gives "2 din mein".
                String inTxt = mins < 60 ? (mins + " min mein") : mins < 1080 ? (Math.round(mins / 60.0) + " ghante mein")
                        : mins < 2160 ? "Kal" : (Math.round(mins / 1440.0) + " din mein");
                NotificationCompat.Builder bp = new NotificationCompat.Builder(c, Tones.ensureChannel(c, "n", tone, vib))
                        .setSmallIcon(R.drawable.ic_stat_yaad).setColor(Color.parseColor("#C9962F"))
                        .setContentTitle("⏳ " + inTxt + ": " + emoji + " " + title)
                        .setContentText(timeStr(at) + (who.isEmpty() ? (note.isEmpty() ? " · taiyaar ho jao" : " · " + note) : " · " + who))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(timeStr(at) + (body.isEmpty() ? "" : "\n" + body.trim())))
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setAutoCancel(true)
                        .setContentIntent(openApp(c, id));
                legacy(c, bp, tone, vib);
                // Slot 1 keeps the heads-up from replacing the main card, which is posted at slot
                // 0.
                nm.notify(nid(id, 1), bp.build());
                return;
            }

            // This main-card id goes in as the nid extra of every action built below.
            int nid = nid(id, 0);

            // ── Plain notification ──
            if ("notify".equals(style)) {
                // The title prefix is 🎉 for birthdays, else 📞 when the phone is valid, else the
                // reminder's own emoji.
                NotificationCompat.Builder b = new NotificationCompat.Builder(c, Tones.ensureChannel(c, "n", tone, vib))
                        .setSmallIcon(R.drawable.ic_stat_yaad).setColor(Color.parseColor("#C9962F"))
                        .setContentTitle(("bday".equals(r.optString("kind")) ? "🎉 " : num ? "📞 " : emoji + " ") + title)
                        .setContentText(timeStr(at) + (who.isEmpty() ? (note.isEmpty() ? " · Yaad hai na?" : " · " + note) : " · " + who))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(timeStr(at) + (body.isEmpty() ? "" : "\n" + body.trim())))
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setAutoCancel(true)
                        .setContentIntent(openApp(c, id));
                boolean bday = "bday".equals(r.optString("kind"));
                // With a phone the card gets Call, WhatsApp (labelled Wish karo for birthdays) and
                // snooze; without one it gets Done and snooze.
                if (num) { // tapping these opens the app's call/WA sheets
                    b.addAction(0, "📞 Call", go(c, "call", r, nid, at, code + 5))
                     .addAction(0, bday ? "🎂 Wish karo" : "💬 WhatsApp", go(c, "wa", r, nid, at, code + 6))
                     .addAction(0, snLbl, action(c, ActionReceiver.SNOOZE, id, nid, at, snMin, code + 2));
                } else b.addAction(0, "Ho gaya ✓", action(c, ActionReceiver.DONE, id, nid, at, 0, code + 1))
                         .addAction(0, snLbl, action(c, ActionReceiver.SNOOZE, id, nid, at, snMin, code + 2));
                legacy(c, b, tone, vib);
                nm.notify(nid(id, 0), b.build());
                return;
            }

            // ── Alarm / Call ──
            PendingIntent fs = PendingIntent.getActivity(c, code + 3,
                    callIntent(c, r, at, false), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The two CallActivity intents differ only in an extra, so they need distinct request
            // codes, +3 and +4, to stay separate PendingIntents.
            PendingIntent fsAns = PendingIntent.getActivity(c, code + 4,
                    callIntent(c, r, at, true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // One snooze PendingIntent is shared: the alarm card's snooze button and the call
            // card's decline both use it.
            PendingIntent snPI = action(c, ActionReceiver.SNOOZE, id, nid, at, snMin, code + 2);

            // Uses channel "r" rather than "n". The card is ongoing at max priority, and the
            // full-screen intent doubles as the tap action.
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, Tones.ensureChannel(c, "r", tone, vib))
                    .setSmallIcon(R.drawable.ic_stat_yaad).setColor(Color.parseColor("#C9962F"))
                    .setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOngoing(true).setAutoCancel(false)
                    // Auto-clear after 75s like a real phone.
                    .setTimeoutAfter(75000)
                    .setFullScreenIntent(fs, true).setContentIntent(fs);

            if ("call".equals(style)) {
                // Real call UI.
                Person caller = new Person.Builder()
                        .setName(title).setImportant(true).build();
                // forIncomingCall takes decline then answer, so declining snoozes and answering
                // opens CallActivity with answered true. The reminder title is shown as the
                // caller's name.
                b.setCategory(NotificationCompat.CATEGORY_CALL).setContentTitle(title)
                        .setContentText((who.isEmpty() ? "📞 Yaad call" : "📞 " + who) + " · " + timeStr(at))
                        .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, snPI, fsAns));
                // Only a WhatsApp button is added here; the answer and decline buttons come from
                // CallStyle.
                if (num) b.addAction(0, "💬 WhatsApp", go(c, "wa", r, nid, at, code + 6));
            } else {
                // Any style other than notify or call ends up here as an alarm card.
                b.setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setContentTitle("⏰ " + title)
                    .setContentText(timeStr(at) + (who.isEmpty() ? (note.isEmpty() ? "" : " · " + note) : " · " + who));
                if (num) b.addAction(0, "📞 Call", go(c, "call", r, nid, at, code + 5));
                if ("uthao".equals(r.optString("kind"))) { // task alarm: open the task instead of dismissing
                    b.addAction(0, "Task karo", openApp(c, id));
                } else b.addAction(0, "Band karo ✓", action(c, ActionReceiver.DONE, id, nid, at, 0, code + 1))
                         .addAction(0, snLbl, snPI);
            }
            // legacy runs before build so that on pre-26 devices the sound and vibration end up in
            // the built Notification.
            legacy(c, b, tone, vib);
            Notification n = b.build();
            n.flags |= Notification.FLAG_INSISTENT; // keeps the sound going until user acts
            // This uses the same slot-0 id as the plain card, so a newer fire of this reminder
            // replaces the earlier card.
            nm.notify(nid(id, 0), n);
        } catch (SecurityException ignored) {}
    }

    /** On API <26 there are no channels — set sound/vibration explicitly. */
    static void legacy(Context c, NotificationCompat.Builder b, String tone, String vib) {
        // From API 26 the channel chosen by Tones.ensureChannel carries the sound and vibration,
        // so builder-level settings are skipped.
        if (Build.VERSION.SDK_INT >= 26) return;
        b.setSound(Tones.uri(c, tone));
        long[] p = Tones.pattern(vib);
        // A null pattern leaves vibration unset on the builder.
        if (p != null) b.setVibrate(p);
    }

    /** Posts a "Missed" card for a reminder; tapping it opens the app. */
    static void missed(Context c, String id, String title, long at) {
        try {
            // Runs Tones.ensureBase before the builder names channel missed_v1.
            Tones.ensureBase(c);
            NotificationCompat.Builder b = new NotificationCompat.Builder(c, "missed_v1")
                    .setSmallIcon(R.drawable.ic_stat_yaad).setColor(Color.parseColor("#FF5C8A"))
                    .setContentTitle("Missed: " + title)
                    .setContentText(timeStr(at) + " ka reminder · tap karke dekho")
                    .setAutoCancel(true).setContentIntent(openApp(c, id));
            // Slot 2 lets the missed card sit beside a main card at slot 0 instead of replacing
            // it.
            NotificationManagerCompat.from(c).notify(nid(id, 2), b.build());
        } catch (SecurityException ignored) {}
    }
}
