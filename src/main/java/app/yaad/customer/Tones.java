/*
 * Sounds and vibrations of the notifications. A tone is the name of a raw tone_* file ("chime"
 * for tone_chime) and a vibration is a pattern name. From API 26 a channel carries both, so
 * ensureChannel makes one channel per kind, tone and vibration, under an id built from the three.
 * ensureBase makes the fixed channels that are named directly (missed_v1, quiet_v1).
 */
package app.yaad.customer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public class Tones {

    /** The tone of a notification card, and of an alarm or call card, when none is usable. */
    static String fallback(String style) { return "notify".equals(style) ? "chime" : "classic"; }

    static boolean exists(Context c, String tone) {
        return tone != null && !tone.isEmpty()
            && c.getResources().getIdentifier("tone_" + tone, "raw", c.getPackageName()) != 0;
    }

    static String pickChecked(Context c, String tone, String style) {
        return exists(c, tone) ? tone : fallback(style);
    }

    /** "auto" (or an unknown name) becomes "normal" for notification cards and "long" for the rest. */
    static String resolveVib(String vib, String style) {
        if ("none".equals(vib) || "short".equals(vib) || "normal".equals(vib) || "long".equals(vib)) return vib;
        return "notify".equals(style) ? "normal" : "long";
    }

    static long[] pattern(String vib) {
        if ("none".equals(vib)) return null;
        if ("short".equals(vib)) return new long[]{0, 200};
        if ("long".equals(vib)) return new long[]{0, 800, 400, 800, 400, 800};
        return new long[]{0, 300, 200, 300};
    }

    static Uri uri(Context c, String tone) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/tone_" + tone);
    }

    static void ensureBase(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel missed = new NotificationChannel("missed_v1", "Missed reminders",
            NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel quiet = new NotificationChannel("quiet_v1", "Quiet updates",
            NotificationManager.IMPORTANCE_LOW);
        quiet.setSound(null, null);
        nm.createNotificationChannel(missed);
        nm.createNotificationChannel(quiet);
    }

    /** kind "n" is a notification channel, "r" a ringing (alarm) one; returns the channel id. */
    static String ensureChannel(Context c, String kind, String tone, String vib) {
        String id = kind + "_" + tone + "_" + vib + "_v1";
        if (Build.VERSION.SDK_INT < 26) return id;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(id) != null) return id;
        boolean ring = "r".equals(kind);
        NotificationChannel ch = new NotificationChannel(id, (ring ? "Alarm · " : "Reminder · ") + tone,
            NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(uri(c, tone), new AudioAttributes.Builder()
            .setUsage(ring ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        long[] p = pattern(vib);
        ch.enableVibration(p != null);
        if (p != null) ch.setVibrationPattern(p);
        nm.createNotificationChannel(ch);
        return id;
    }
}
