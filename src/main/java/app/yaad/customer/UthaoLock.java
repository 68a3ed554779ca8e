/*
 * Static, single-instance alarm. start stops any earlier run and saves the current alarm-stream
 * volume. It then loops a raw tone on the ALARM stream, starts a repeating vibration and calls
 * tick, which reschedules itself on the main looper every second. Each tick raises the alarm
 * volume to a target that climbs from 50% to 100% in 10-point steps every 15 ticks. stop clears
 * the flag, cancels the pending tick, releases the player and vibrator, and restores the saved
 * volume. All state lives in static fields; locked is volatile so other threads can read it.
 */
package app.yaad.customer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Alarm lock: loops a tone on the ALARM stream, vibrates, and ramps the alarm
 * stream volume up every second until {@link #stop()} is called. The previous
 * alarm volume is restored on stop.
 */
public class UthaoLock {

    public static volatile boolean locked = false;

    private static MediaPlayer player;
    private static Vibrator vibrator;
    private static Context ctx;
    private static int prevVol = -1;

    public static boolean isLocked() { return locked; }

    public static void start(Context c, String lockSound) {
        // Stopping first keeps a second start from leaking the previous player, vibration or tick
        // loop.
        stop();
        ctx = c.getApplicationContext();
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // Captured before tick changes the volume, so stop can put it back.
            prevVol = am.getStreamVolume(AudioManager.STREAM_ALARM);
        } catch (Exception ignored) {}
        locked = true;
        level = 0;
        ticks = 0;
        // looping tone on the ALARM stream; tick() ramps the stream volume up
        try {
            player = new MediaPlayer();
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            player.setAudioAttributes(aa);
            // A null lockSound selects "tone_tezghanti"; otherwise the raw resource "tone_" plus
            // the given name.
            String base = "tone_" + (lockSound == null ? "tezghanti" : lockSound);
            int res = ctx.getResources().getIdentifier(base, "raw", ctx.getPackageName());
            // getIdentifier returns 0 for a name with no resource, in which case tone_sunrise is
            // used.
            if (res == 0) res = ctx.getResources()
                    .getIdentifier("tone_sunrise", "raw", ctx.getPackageName());
            AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(res);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setLooping(true);
            player.setVolume(1f, 1f);
            player.prepare();
            player.start();
        } catch (Exception ignored) {}
        // vibrate hard
        try {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Starts immediately, then alternates 600, 200, 600, 200, 900 ms; the repeat index
                // 0 loops the whole pattern until cancel.
                long[] pat = {0, 600, 200, 600, 200, 900};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vibrator.vibrate(VibrationEffect.createWaveform(pat, 0));
                else vibrator.vibrate(pat, 0);
            }
        } catch (Exception ignored) {}
        handler = new Handler(Looper.getMainLooper());
        // The first tick runs at once, so the volume is raised without waiting a second.
        tick();
    }

    public static void stop() {
        locked = false;
        if (handler != null) {
            // Removing the pending runnable ends the loop; clearing handler also makes any tick
            // already running skip its reschedule.
            handler.removeCallbacks(tickRun);
            handler = null;
        }
        try { if (player != null) player.stop(); } catch (Exception ignored) {}
        try { if (player != null) player.release(); } catch (Exception ignored) {}
        player = null;
        if (vibrator != null) { vibrator.cancel(); vibrator = null; }
        // A saved volume of -1 means "nothing saved" and leaves the volume as it is; 0 (silent) is
        // put back like any other.
        if (prevVol >= 0) {
            try {
                if (ctx == null) return;
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_ALARM, prevVol, 0);
            } catch (Exception ignored) {}
            prevVol = -1;
        }
    }

    private static int level = 0;  // 0..5, each ~15s raises toward full
    private static int ticks = 0;
    private static Handler handler;
    private static final Runnable tickRun = new Runnable() {
        @Override public void run() { tick(); }
    };

    // ramp-up: every second re-assert alarm-stream volume and step up every ~15s
    static void tick() {
        // Once locked is false or there is no context, the loop ends because nothing is
        // rescheduled.
        if (!locked || ctx == null) return;
        try {
            ticks++;
            // ramp-up intensity slowly (every 15s one step, 50%..100%)
            if (ticks % 15 == 0 && level < 5) level++;
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                // For a stream maximum of 7: level 0 gives 7*50/100 = 3, level 3 gives 5, and
                // level 5 gives 7.
                int target = max * (50 + level * 10) / 100; // 50%..100%
                // Keeps the alarm audible when a very small maximum would round the target down to
                // 0.
                if (target <= 0) target = 1;
                // The volume is only raised, never lowered, so a user who sets it higher keeps
                // that level.
                if (am.getStreamVolume(AudioManager.STREAM_ALARM) < target) {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0);
                }
            }
            // Restarts the tone if playback has stopped while still locked.
            if (player != null && !player.isPlaying()) player.start();
        } catch (Exception ignored) {}
        if (handler != null) {
            handler.postDelayed(tickRun, 1000);
        }
    }
}
