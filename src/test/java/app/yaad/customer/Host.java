/*
 * Plays Android's and the page's part around the app under Robolectric, for Start and the tests:
 * starts MainActivity as the launcher does (with a WebView installed), calls plugin methods as
 * the page does and records what they resolve, reject or notify, fires the next alarm, sends
 * notification actions, opens the activities the app started, and reads notifications and rows.
 * It also gives the phone's parts that Robolectric lacks: a player for the app's raw clips and a
 * step counter that reports its count to each listener that registers.
 */
package app.yaad.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

class Host {
    final android.app.Application app = RuntimeEnvironment.getApplication();
    MainActivity main;
    org.robolectric.android.controller.ActivityController<MainActivity> mainScreen;
    Page page;
    /** Every reply and event the page got, in order: "method resolve {..}" / "method reject {..}". */
    final List<String> replies = new ArrayList<>();

    /** The page's side of the bridge: keeps each reply instead of posting it to the WebView. */
    class Page extends MessageHandler {
        Page() { super(main.getBridge(), main.getBridge().getWebView(), null); }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult err) {
            synchronized (replies) {
                replies.add(call.getMethodName() + (err != null ? " reject " + err : " resolve " + (ok == null ? "{}" : ok)));
            }
        }
    }

    Host start() {
        PackageInfo web = new PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(web);
        // View animations run only as views are drawn, so the call screen's endless pulse cannot spin.
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        // The phone's clock reads today. Where the app's package is instrumented (Start, JobsTest),
        // its System.currentTimeMillis() is this clock, which moves only as the looper is idled.
        // Calendar.getInstance() and new Date() in the app still read the machine's clock.
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        main = (mainScreen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        page = new Page();
        listen("Yaad", "yaadShared");
        listen("YaadUpdate", "yaadUpdateProgress");
        return this;
    }

    void listen(String plugin, String event) {
        JSObject in = new JSObject();
        in.put("eventName", event);
        PluginCall c = new PluginCall(page, plugin, "listen-" + event, "addListener", in);
        c.setKeepAlive(true);
        invoke(plugin, "addListener", c);
    }

    /** Calls plugin.method with input as the page would; returns its reply once it comes. */
    String call(String plugin, String method, JSObject input) {
        int before;
        synchronized (replies) { before = replies.size(); }
        invoke(plugin, method, new PluginCall(page, plugin, "c" + before, method, input));
        // Up to 30 s of real time: this class may read the paused clock, which stands still here.
        for (int wait = 0; wait < 1500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (replies) {
                for (int i = before; i < replies.size(); i++) {
                    if (replies.get(i).startsWith(method + " ")) return replies.get(i);
                }
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return method + " no reply";
    }

    void invoke(String plugin, String method, PluginCall c) {
        try { main.getBridge().getPlugin(plugin).invoke(method, c); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Each raw clip's name by the data source that the app hands the player, and every player made. */
    final Map<org.robolectric.shadows.util.DataSource, String> clips = new HashMap<>();
    final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Lets MediaPlayer play the app's raw clips, as the phone can: opened by URI (Voice) or by file
     * descriptor (UthaoLock), each lasting as long as its WAV data. Keeps each player the app makes.
     */
    void playClips() throws Exception {
        // A descriptor into the resource apk is known by where the clip starts in it.
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        for (java.lang.reflect.Field f : R.raw.class.getFields()) {
            // Instrumenting adds a field of its own to each class.
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            int id = f.getInt(null);
            AssetFileDescriptor afd = app.getResources().openRawResourceFd(id);
            byte[] head = new byte[44];
            try (java.io.DataInputStream in = new java.io.DataInputStream(afd.createInputStream())) { in.readFully(head); }
            ByteBuffer wav = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            // The data chunk's bytes over the bytes a second.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 0);
            // A looping clip's restart is scheduled twice by the shadow (once as it starts again,
            // once after the end event), so each pass would double its events; this keeps one.
            info.scheduleEventAtOffset(info.duration, (p, s) -> {
                if (!p.isLooping()) return;
                s.doStop();
                s.getHandler().post(() -> { if (s.getState() == ShadowMediaPlayer.State.STARTED) s.doStart(); });
            });
            for (org.robolectric.shadows.util.DataSource d : new org.robolectric.shadows.util.DataSource[] {
                    org.robolectric.shadows.util.DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)),
                    org.robolectric.shadows.util.DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())}) {
                ShadowMediaPlayer.addMediaInfo(d, info);
                clips.put(d, f.getName());
            }
        }
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
    }

    /**
     * The phone's step counter (given to a test by @Config(shadows = Host.StepCounter.class)): as
     * the phone's sensor service does, it hands its last count to each listener as it registers.
     */
    @Implements(SensorManager.class)
    public static class StepCounter extends ShadowSensorManager {
        static float steps = -1;

        @Implementation
        protected boolean registerListener(SensorEventListener l, Sensor s, int rate, int latency) {
            boolean ok = super.registerListener(l, s, rate, latency);
            if (ok && steps >= 0 && s.getType() == Sensor.TYPE_STEP_COUNTER) {
                l.onSensorChanged(SensorEventBuilder.newBuilder(s, new float[] {steps}).build());
            }
            return ok;
        }
    }

    /** The phone has a step counter, the user has let the app read it, and it counts n. */
    void steps(int n) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (counter == null) shadowOf(sm).addSensor(counter = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACTIVITY_RECOGNITION);
        StepCounter.steps = n;
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {n}).build());
    }

    /** Fires the earliest alarm that AlarmManager holds; false when none is armed. */
    boolean fireNext() throws Exception {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            if (a.operation != null && (next == null || a.getTriggerAtMs() < next.getTriggerAtMs())) next = a;
        }
        if (next == null) return false;
        // The clock moves on to the alarm's time, as it would have on the phone.
        long wait = next.getTriggerAtMs() - System.currentTimeMillis();
        if (wait > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(wait));
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(next.operation);
        next.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** How many alarms AlarmManager holds. */
    int armed() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /** The shown notifications, oldest post first (the manager keeps them in no order). */
    List<StatusBarNotification> notifications() {
        List<StatusBarNotification> all = new ArrayList<>(java.util.Arrays.asList(
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()));
        all.sort(java.util.Comparator.comparingLong(StatusBarNotification::getPostTime));
        return all;
    }

    /** Sends the action button with this title on the newest notification that has it. */
    boolean action(String title) throws Exception {
        List<StatusBarNotification> all = notifications();
        for (int i = all.size() - 1; i >= 0; i--) {
            Notification n = all.get(i).getNotification();
            if (n.actions == null) continue;
            for (Notification.Action a : n.actions) {
                if (a.title != null && a.title.toString().contains(title)) {
                    a.actionIntent.send();
                    shadowOf(Looper.getMainLooper()).idle();
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the newest notification: its full-screen intent when it has one, else its content. */
    boolean tap() throws Exception {
        List<StatusBarNotification> all = notifications();
        if (all.isEmpty()) return false;
        Notification n = all.get(all.size() - 1).getNotification();
        PendingIntent p = n.fullScreenIntent != null ? n.fullScreenIntent : n.contentIntent;
        if (p == null) return false;
        p.send();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Activities the app asked to start, oldest first. */
    final List<Intent> started = new ArrayList<>();

    /** Moves the activities the app asked to start since the last call into started. */
    List<Intent> drainStarted() {
        List<Intent> fresh = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) fresh.add(i);
        started.addAll(fresh);
        return fresh;
    }

    /** Opens the activity the app last asked to start, if it is one of the app's own. */
    Activity openStarted() {
        drainStarted();
        Intent i = started.isEmpty() ? null : started.remove(started.size() - 1);
        if (i == null || i.getComponent() == null) return null;
        String cls = i.getComponent().getClassName();
        if (cls.equals(MainActivity.class.getName())) {
            // As on the phone: the open activity is paused, gets the intent, and resumes.
            mainScreen.pause().newIntent(i).resume();
            return main;
        }
        // Resumed but not drawn, so the call screen's endless pulse asks for no frames.
        if (cls.equals(CallActivity.class.getName())) return Robolectric.buildActivity(CallActivity.class, i).create().start().resume().get();
        if (cls.equals(GoActivity.class.getName())) return Robolectric.buildActivity(GoActivity.class, i).setup().get();
        return null;
    }

    /** Places one widget of the given provider and returns the texts of each row it shows. */
    List<String> widgetRows(boolean small) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        int id = shadowOf(mgr).createWidget(small ? YaadWidgetSmall.class : YaadWidget.class,
            small ? R.layout.widget_small : R.layout.widget_big);
        YaadWidget.refreshAll(app);
        WidgetService.Factory f = new WidgetService.Factory(app, small);
        f.onDataSetChanged();
        List<String> rows = new ArrayList<>();
        android.view.View head = shadowOf(mgr).getViewFor(id);
        // As the launcher's list does, the empty view shows only while the list has no rows.
        if (f.getCount() > 0) head.findViewById(R.id.w_empty).setVisibility(android.view.View.GONE);
        rows.add("head " + texts(head));
        for (int i = 0; i < f.getCount(); i++) rows.add("row " + texts(apply(f.getViewAt(i))));
        return rows;
    }

    android.view.View apply(RemoteViews v) {
        return v.apply(app, new FrameLayout(app));
    }

    static String texts(android.view.View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == android.view.View.VISIBLE) {
            s.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) s.append(texts(g.getChildAt(i)));
        }
        return s.toString();
    }

    static String describe(StatusBarNotification s) {
        Notification n = s.getNotification();
        StringBuilder b = new StringBuilder("notification " + s.getId() + " channel=" + n.getChannelId()
            + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (n.actions != null) for (Notification.Action a : n.actions) b.append(" [").append(a.title).append(']');
        return b.toString();
    }
}
