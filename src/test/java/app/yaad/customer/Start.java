/*
 * The app's start command (see README): Robolectric is the host. It starts MainActivity, then runs
 * the steps given in -Dyaad="step ;; step ..." and prints what each one results in:
 *   call Plugin.method {json}   a page call through the bridge's plugin; prints resolve/reject
 *   fire                        the next alarm AlarmManager holds (AlarmReceiver)
 *   action <title>              a notification's action button (ActionReceiver, GoActivity)
 *   tap                         the newest notification (full-screen intent, else content)
 *   open                        the activity the app last asked to start (CallActivity, GoActivity)
 *   screen accept|snooze|done|call|wa   a button on the open call screen
 *   wait <seconds>              that much time passes on the phone (looper and the app's clock)
 *   steps <n>                   the phone's step counter, allowed to the app, reports n
 *   key volume_up|volume_down|back   presses that key on MainActivity; prints if the app held it
 *   boot                        BOOT_COMPLETED after a reboot cleared the alarms; prints how many are armed
 *   share <file>                a shared image (ACTION_SEND image/*)
 *   back [y|n]                  the back key on MainActivity; the page answers y (handled) or n
 *   widgets                     places both widgets and prints their rows
 *   server <apk> <code> <name> <pieces>   publishes a build on the stubs/ update server
 *   updatetest                  the UpdateTestReceiver broadcast; prints its log
 * After each step it prints new replies and events, notifications, started activities and the
 * clips that played or are playing.
 */
package app.yaad.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import com.getcapacitor.JSObject;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
// The app's clock moves with the looper; the phone has a step counter.
@Config(instrumentedPackages = "app.yaad.customer", shadows = Host.StepCounter.class)
public class Start {
    Host h;
    Activity screen;
    int seen;
    final java.util.Set<MediaPlayer> told = new java.util.HashSet<>();

    @Test
    public void run() throws Exception {
        h = new Host().start();
        h.playClips();
        System.out.println("started " + h.main.getClass().getSimpleName()
            + " plugins Yaad=" + (h.main.getBridge().getPlugin("Yaad") != null)
            + " YaadUpdate=" + (h.main.getBridge().getPlugin("YaadUpdate") != null));
        for (String step : System.getProperty("yaad", "").split(";;")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            step(step.split(" ", 2)[0], step.contains(" ") ? step.split(" ", 2)[1].trim() : "");
            report();
        }
    }

    void step(String verb, String arg) throws Exception {
        switch (verb) {
            case "call": {
                String[] pm = arg.split(" ", 2)[0].split("\\.");
                String json = arg.contains(" ") ? arg.split(" ", 2)[1] : "{}";
                h.call(pm[0], pm[1], new JSObject(json));
                break;
            }
            case "fire": System.out.println(h.fireNext() ? "fired" : "no alarm armed"); break;
            case "action": System.out.println(h.action(arg) ? "sent" : "no such action"); break;
            case "tap": System.out.println(h.tap() ? "tapped" : "no notification to tap"); break;
            case "open":
                Activity a = h.openStarted();
                if (a instanceof CallActivity) screen = a;
                System.out.println("opened " + (a == null ? "nothing" : a.getClass().getSimpleName()));
                break;
            case "screen":
                CallActivity c = (CallActivity) screen;
                if (c == null) { System.out.println("no call screen open"); break; }
                if (arg.equals("accept")) c.accept();
                else if (arg.equals("snooze")) c.snooze(Store.snoozeMin(c));
                else if (arg.equals("call")) c.goCall();
                else if (arg.equals("wa")) c.goWa();
                else c.done();
                break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(Long.parseLong(arg))); break;
            case "steps": h.steps(Integer.parseInt(arg)); break;
            case "key": {
                int code = arg.equals("back") ? KeyEvent.KEYCODE_BACK
                    : arg.equals("volume_up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
                int toasts = ShadowToast.shownToastCount();
                boolean held = h.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                h.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                System.out.println(held ? "held" : "not held");
                if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
                break;
            }
            case "boot":
                ((android.app.AlarmManager) h.app.getSystemService(android.content.Context.ALARM_SERVICE)).cancelAll();
                h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(h.app, BootReceiver.class));
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("armed " + h.armed() + " alarms");
                break;
            case "share":
                h.main.handle(new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg))));
                break;
            case "back": {
                // The page answers window.yaadBack with the given word: y (it handled back) or n.
                h.main.getOnBackPressedDispatcher().onBackPressed();
                org.robolectric.shadows.ShadowWebView web = shadowOf(h.main.getBridge().getWebView());
                System.out.println("asked page " + web.getLastEvaluatedJavascript());
                web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + (arg.isEmpty() ? "n" : arg) + "\"");
                System.out.println(shadowOf(h.main).isTaskMovedToBack() ? "app moved to background" : "page handled back");
                break;
            }
            case "widgets":
                for (String r : h.widgetRows(false)) System.out.println("big " + r);
                for (String r : h.widgetRows(true)) System.out.println("small " + r);
                break;
            case "server": {
                String[] a2 = arg.split(" ");
                File dir = java.nio.file.Files.createTempDirectory("yaad-update").toFile();
                new UpdateServer(dir, 8765).publish(new File(a2[0]), Long.parseLong(a2[1]), a2[2], "", Integer.parseInt(a2[3]));
                System.out.println("serving " + dir + " on " + h.app.getString(R.string.yaad_update_url));
                break;
            }
            case "updatetest":
                // As on a debug build, the only kind on which the receiver acts.
                h.app.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
                h.app.sendBroadcast(new Intent(h.app, UpdateTestReceiver.class));
                for (int i = 0; i < 300 && !done(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
                for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("YaadUpd")) System.out.println("log " + l.msg);
                break;
            default: System.out.println("unknown step " + verb);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean done() {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("YaadUpd")) {
            if (l.msg.startsWith("FAIL") || l.msg.startsWith("NEEDS") || l.msg.startsWith("INSTALLER")) return true;
        }
        return false;
    }

    void report() {
        synchronized (h.replies) {
            for (; seen < h.replies.size(); seen++) System.out.println("page " + h.replies.get(seen));
        }
        for (StatusBarNotification s : h.notifications()) System.out.println(Host.describe(s));
        for (Intent i : h.drainStarted()) System.out.println("started " + i + " " + i.getExtras() + (i.getData() == null ? "" : " " + i.getDataString()));
        for (java.util.Iterator<MediaPlayer> i = h.players.iterator(); i.hasNext(); ) {
            MediaPlayer p = i.next();
            ShadowMediaPlayer s = shadowOf(p);
            String clip = h.clips.get(s.getDataSource());
            if (s.getState() == ShadowMediaPlayer.State.STARTED) {
                System.out.println("playing " + clip + (p.isLooping() ? " (looping)" : ""));
                told.add(p);
            } else if (s.getState() == ShadowMediaPlayer.State.END || s.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED) {
                // Played and done since the last step; one already told as playing is only dropped.
                if (clip != null && !told.remove(p)) System.out.println("played " + clip);
                i.remove();
            }
        }
    }
}
