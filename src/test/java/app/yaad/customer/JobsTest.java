package app.yaad.customer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static JSObject reminder(String fields) throws Exception {
        long at = System.currentTimeMillis() + 60_000L;
        return new JSObject("{\"reminder\":{\"at\":" + at + "," + fields + "}}");
    }

    static NotificationChannel channelOfNewest(Host h) {
        List<android.service.notification.StatusBarNotification> n = h.notifications();
        String id = n.get(0).getNotification().getChannelId();
        return ((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(id);
    }

    int armed(Host h) {
        return shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void anAlarmRingsOnItsTonesChannelAndUnknownTonesFallBack() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"a\",\"title\":\"Dawa\",\"style\":\"alarm\",\"tone\":\"harp\",\"vib\":\"short\""));
        assertTrue(h.fireNext());
        NotificationChannel ch = channelOfNewest(h);
        assertEquals(Tones.uri(h.app, "harp"), ch.getSound());
        assertArrayEquals(new long[] {0, 200}, ch.getVibrationPattern());
        assertEquals("classic", Tones.pickChecked(h.app, "nosuch", "alarm"));
        assertEquals("chime", Tones.pickChecked(h.app, "nosuch", "notify"));
        String harp = Tones.ensureChannel(h.app, "r", "harp", "short");
        assertEquals(harp, Tones.ensureChannel(h.app, "r", "harp", "short"));
        assertFalse(harp.equals(Tones.ensureChannel(h.app, "r", "bells", "short")));
    }

    @Test
    public void theCallScreenAnswersSnoozesAndIsDone() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"r\",\"title\":\"Dawa\",\"style\":\"call\""));
        h.fireNext();
        assertTrue(h.tap());
        CallActivity screen = (CallActivity) h.openStarted();
        screen.accept();
        assertTrue(h.notifications().isEmpty());
        screen.snooze(10);
        assertTrue(h.call("Yaad", "takeEvents", new JSObject()).matches(".*answered.*snooze.*"));
        assertTrue(h.fireNext());
        assertFalse(h.notifications().isEmpty());
    }

    @Test
    public void notificationActionsSnoozeAndMarkDone() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"n\",\"title\":\"Bill\",\"style\":\"alarm\""));
        h.fireNext();
        assertTrue(h.action("min baad"));
        assertTrue(h.notifications().isEmpty());
        h.fireNext();
        assertTrue(h.action("Band karo"));
        String ev = h.call("Yaad", "takeEvents", new JSObject());
        assertTrue(ev, ev.matches(".*fired.*snooze.*done.*"));
    }

    @Test
    public void waterCardsTakeADrinkFromTheNotification() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"w\",\"title\":\"Pani\",\"kind\":\"water\""));
        h.fireNext();
        assertFalse(h.notifications().isEmpty());
        Intent drink = new Intent(h.app, ActionReceiver.class).setAction(ActionReceiver.DRINK).putExtra("id", "w");
        h.app.sendBroadcast(drink);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(h.call("Yaad", "waterState", new JSObject()).contains("\"count\":1"));
    }

    @Test
    public void goActivityOpensTheReminderOrCalls() {
        Host h = new Host().start();
        Intent open = new Intent(h.app, GoActivity.class).putExtra("go", "open").putExtra("id", "x");
        org.robolectric.Robolectric.buildActivity(GoActivity.class, open).setup();
        h.drainStarted();
        assertEquals("x", h.started.get(h.started.size() - 1).getStringExtra("openReminder"));
        Intent call = new Intent(h.app, GoActivity.class).putExtra("go", "call").putExtra("id", "x").putExtra("phone", "+91 98765 43210");
        org.robolectric.Robolectric.buildActivity(GoActivity.class, call).setup();
        h.drainStarted();
        assertTrue(h.started.get(h.started.size() - 1).getData().toString().contains("9876543210"));
    }

    @Test
    public void bootRearmsSavedReminders() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"k\",\"title\":\"Boot\""));
        ((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        assertEquals(0, armed(h));
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(h.app, BootReceiver.class));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, armed(h));
    }

    @Test
    public void bothWidgetsDrawTheDaysRows() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"g\",\"title\":\"Gym\""));
        assertTrue(h.widgetRows(false).toString().contains("[Gym]"));
        assertTrue(h.widgetRows(true).toString().contains("[Gym]"));
        assertTrue(h.call("Yaad", "widgetDump", new JSObject()).contains("value"));
    }

    @Test
    public void theWakeUpLockHoldsKeysUntilStopped() {
        Host h = new Host().start();
        h.call("Yaad", "lockStart", new JSObject());
        assertTrue(h.main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN)));
        h.call("Yaad", "lockStop", new JSObject());
        assertFalse(UthaoLock.isLocked());
    }

    @Test
    public void anOpenedReminderReachesThePage() throws Exception {
        Host h = new Host().start();
        h.main.handle(new Intent().putExtra("openReminder", "r9"));
        assertTrue(h.call("Yaad", "takeShared", new JSObject()).contains("\"open\":\"r9\""));
        assertNotNull(h.main.getBridge().getWebView());
    }
}
