/*
 * Runs the app's jobs end to end under Robolectric through the Host helper. Each test saves
 * reminders with page calls to the "Yaad" plugin, fires the next armed alarm, and taps
 * notifications or their action buttons. It then opens whichever activity the app asked to start.
 * Checks look at notifications, channels, started intents and the event log that takeEvents
 * returns. Each test builds its own Host on the fresh application Robolectric gives it, so no
 * state passes between tests.
 */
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


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.yaad.customer") // the app's clock moves with the looper (Host)
public class JobsTest {
    /**
     * Wraps the given members in {"reminder":{...}} with an "at" one minute from now, so the
     * one-shot is still ahead when saved and becomes the next armed alarm. The fields string is
     * spliced in raw: "\"id\":\"a\"" gives {"reminder":{"at":<now+60000>,"id":"a"}}. It must
     * therefore be JSON members with quoted keys, and every caller here passes at least one.
     */
    static JSObject reminder(String fields) throws Exception {
        long at = System.currentTimeMillis() + 60_000L;
        return new JSObject("{\"reminder\":{\"at\":" + at + "," + fields + "}}");
    }

    @Test
    public void anAlarmRingsOnItsTonesChannelAndUnknownTonesFallBack() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"a\",\"title\":\"Dawa\",\"style\":\"alarm\",\"tone\":\"harp\",\"vib\":\"short\""));
        // True only if saving the reminder armed an alarm for it.
        assertTrue(h.fireNext());
        // The channel is read back from NotificationManager by the posted notification's id, so
        // the sound and vibration checked are the ones the system will use.
        String id = h.notifications().get(0).getNotification().getChannelId();
        NotificationChannel ch = ((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(id);
        assertEquals(Tones.uri(h.app, "harp"), ch.getSound());
        assertArrayEquals(new long[] {0, 200}, ch.getVibrationPattern());
        // "nosuch" is not a tone, so the pick falls back: "classic" for alarm style, "chime" for
        // notify style.
        assertEquals("classic", Tones.pickChecked(h.app, "nosuch", "alarm"));
        assertEquals("chime", Tones.pickChecked(h.app, "nosuch", "notify"));
        // The same tone and vibration give the same channel id again, and a different tone gives a
        // new one.
        String harp = Tones.ensureChannel(h.app, "r", "harp", "short");
        assertEquals(harp, Tones.ensureChannel(h.app, "r", "harp", "short"));
        assertFalse(harp.equals(Tones.ensureChannel(h.app, "r", "bells", "short")));
    }

    @Test
    public void theCallScreenAnswersSnoozesAndIsDone() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"r\",\"title\":\"Dawa\",\"style\":\"call\""));
        h.fireNext();
        // True only when there was a notification to tap; the tap is what asks for the call
        // screen.
        assertTrue(h.tap());
        // The activity the app asked to start is built and opened here, which is why the cast to
        // CallActivity holds for a call-style reminder.
        CallActivity screen = (CallActivity) h.openStarted();
        screen.accept();
        assertTrue(h.notifications().isEmpty());
        screen.snooze(10);
        // matches() needs the whole string to fit, so this also checks that "answered" comes
        // before "snooze" in the log.
        assertTrue(h.call("Yaad", "takeEvents", new JSObject()).matches(".*answered.*snooze.*"));
        // The armed snooze is now the next alarm.
        assertTrue(h.fireNext());
        assertFalse(h.notifications().isEmpty());
        h.tap();
        ((CallActivity) h.openStarted()).done();
        assertTrue(h.notifications().isEmpty());
        // The snooze rang, not the one-shot again: no second "fired".
        String ev = h.call("Yaad", "takeEvents", new JSObject());
        // The first takeEvents already returned the one-shot's fired event, so this one holds only
        // what came after. The events are passed as the message, so a failure prints them.
        assertTrue(ev, ev.contains("\"done\"") && !ev.contains("fired"));
    }

    @Test
    public void notificationActionsSnoozeAndMarkDone() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"n\",\"title\":\"Bill\",\"style\":\"alarm\""));
        h.fireNext();
        // Buttons are found by their title as shown; true means a button with that title was sent.
        // Snoozing from the button clears the notification.
        assertTrue(h.action("min baad"));
        assertTrue(h.notifications().isEmpty());
        h.fireNext();
        assertTrue(h.action("Band karo"));
        String ev = h.call("Yaad", "takeEvents", new JSObject());
        // The order fired, snooze, done checks that both buttons were logged after the alarm.
        assertTrue(ev, ev.matches(".*fired.*snooze.*done.*"));
    }

    @Test
    public void waterCardsTakeADrinkFromTheNotification() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"w\",\"title\":\"Pani\",\"kind\":\"water\""));
        h.fireNext();
        assertFalse(h.notifications().isEmpty());
        // The drink button's broadcast is built by hand with the reminder's id, which is what the
        // receiver reads.
        Intent drink = new Intent(h.app, ActionReceiver.class).setAction(ActionReceiver.DRINK).putExtra("id", "w");
        h.app.sendBroadcast(drink);
        // Runs the queued broadcast before the water count is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(h.call("Yaad", "waterState", new JSObject()).contains("\"count\":1"));
    }

    @Test
    public void goActivityOpensTheReminderOrCalls() throws Exception {
        Host h = new Host().start();
        // GoActivity reads "go" to choose a job; "open" hands the id on as openReminder to the
        // activity it starts.
        Intent open = new Intent(h.app, GoActivity.class).putExtra("go", "open").putExtra("id", "x");
        org.robolectric.Robolectric.buildActivity(GoActivity.class, open).setup();
        // Moves the intents started so far into h.started, so the last entry is the one GoActivity
        // just started.
        h.drainStarted();
        assertEquals("x", h.started.get(h.started.size() - 1).getStringExtra("openReminder"));
        Intent call = new Intent(h.app, GoActivity.class).putExtra("go", "call").putExtra("id", "x").putExtra("phone", "+91 98765 43210");
        org.robolectric.Robolectric.buildActivity(GoActivity.class, call).setup();
        h.drainStarted();
        // The spaces of "+91 98765 43210" are gone from the dial URI.
        assertTrue(h.started.get(h.started.size() - 1).getData().toString().contains("9876543210"));
        Intent wa = new Intent(h.app, GoActivity.class).putExtra("go", "wa").putExtra("id", "x").putExtra("phone", "98765 43210").putExtra("text", "Hi");
        org.robolectric.Robolectric.buildActivity(GoActivity.class, wa).setup();
        h.drainStarted();
        // A ten-digit number gets the 91 prefix, and the text rides as a query parameter.
        assertEquals("https://wa.me/919876543210?text=Hi", h.started.get(h.started.size() - 1).getDataString());
        // Both the call and the WhatsApp jump are logged, in that order.
        assertTrue(h.call("Yaad", "takeEvents", new JSObject()).matches(".*called.*wa.*"));
    }

    @Test
    public void bootRearmsSavedReminders() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"k\",\"title\":\"Boot\""));
        ((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        // Confirms the wipe before the boot broadcast, so the later count can only come from the
        // re-arm.
        assertEquals(0, h.armed());
        // Addressed to BootReceiver by class, so no manifest filter is needed for it to be
        // delivered.
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(h.app, BootReceiver.class));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The one saved reminder is armed again from storage.
        assertEquals(1, h.armed());
    }

    @Test
    public void bothWidgetsDrawTheDaysRows() throws Exception {
        Host h = new Host().start();
        h.call("Yaad", "put", reminder("\"id\":\"g\",\"title\":\"Gym\""));
        // false asks for the big widget's rows and true for the small one's; each title appears in
        // brackets.
        assertTrue(h.widgetRows(false).toString().contains("[Gym]"));
        assertTrue(h.widgetRows(true).toString().contains("[Gym]"));
        assertTrue(h.call("Yaad", "widgetDump", new JSObject()).contains("value"));
    }

    @Test
    public void theWakeUpLockHoldsKeysUntilStopped() throws Exception {
        Host h = new Host().start();
        // Lets the shadow MediaPlayer play clips, so isPlaying and the data-source-to-clip lookup
        // below work.
        h.playClips();
        h.call("Yaad", "lockStart", new JSObject("{\"lockSound\":\"harp\"}"));
        // The newest player is the one lockStart created.
        android.media.MediaPlayer tone = h.players.get(h.players.size() - 1);
        assertTrue(tone.isPlaying() && tone.isLooping());
        // The "harp" sound maps to the raw clip tone_harp.
        assertEquals("tone_harp", h.clips.get(shadowOf(tone).getDataSource()));
        // While locked, volume down is consumed by the activity, so dispatchKeyEvent returns true.
        assertTrue(h.main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN)));
        h.call("Yaad", "lockStop", new JSObject());
        assertFalse(UthaoLock.isLocked());
    }

    @Test
    public void anOpenedReminderReachesThePage() throws Exception {
        Host h = new Host().start();
        // An intent carrying openReminder is handed to MainActivity as if it had been started with
        // it.
        h.main.handle(new Intent().putExtra("openReminder", "r9"));
        // The page collects the opened id through takeShared.
        assertTrue(h.call("Yaad", "takeShared", new JSObject()).contains("\"open\":\"r9\""));
        assertNotNull(h.main.getBridge().getWebView());
    }

    @Test
    public void aTaskAlarmOpensTheTaskOnThePageAndBackAsksThePage() throws Exception {
        Host h = new Host().start();
        // The id "uthao.7" and kind "uthao" make the alarm offer a task button.
        h.call("Yaad", "put", reminder("\"id\":\"uthao.7\",\"title\":\"Uthao\",\"kind\":\"uthao\",\"style\":\"alarm\""));
        h.fireNext();
        assertTrue(h.action("Task karo"));
        h.drainStarted();
        // The task button starts an activity whose intent carries the reminder id.
        assertEquals("uthao.7", h.started.get(h.started.size() - 1).getStringExtra("openReminder"));
        h.openStarted();
        // The probe for window.__uthaoFire has gone to the page.
        assertEquals(null, MainActivity.pendingOpen);
        org.robolectric.shadows.ShadowWebView web = shadowOf(h.main.getBridge().getWebView());
        // Back does not leave at once; it asks the page through window.yaadBack and waits for the
        // answer.
        h.main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.yaadBack"));
        // Answers arrive JSON-quoted, as evaluateJavascript returns them; "y" means the page
        // handled back, so the task stays in front.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"y\"");
        assertFalse(shadowOf(h.main).isTaskMovedToBack());
        // "n" lets back through, and the task moves to the background.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"n\"");
        assertTrue(shadowOf(h.main).isTaskMovedToBack());
    }

    @Test
    public void stepsSleepVoiceAndWidgetPinAnswerThePage() throws Exception {
        Host h = new Host().start();
        android.hardware.SensorManager sm = (android.hardware.SensorManager) h.app.getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor counter = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(counter);
        // A step counter is present but ACTIVITY_RECOGNITION is not granted yet, so the state
        // reports denied.
        assertTrue(h.call("Yaad", "stepsState", new JSObject()).contains("\"perm\":\"denied\""));
        shadowOf(h.app).grantPermissions(android.Manifest.permission.ACTIVITY_RECOGNITION);
        // This call after the grant comes before the sensor event; the event's 4321 then shows as
        // the total.
        h.call("Yaad", "stepsState", new JSObject());
        shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(counter, new float[] {4321}).build());
        assertTrue(h.call("Yaad", "stepsState", new JSObject()).contains("\"total\":4321"));

        h.call("Yaad", "neendRecord", new JSObject("{\"type\":\"chargeOn\"}"));
        h.call("Yaad", "neendRecord", new JSObject("{\"type\":\"other\"}"));
        String sleep = h.call("Yaad", "neendState", new JSObject());
        // Only known record types are kept: chargeOn is listed and "other" is not.
        assertTrue(sleep, sleep.contains("\"type\":\"chargeOn\"") && !sleep.contains("other"));
        assertTrue(h.call("Yaad", "neendState", new JSObject("{\"action\":\"settings\"}")).contains("\"opened\":true"));

        h.playClips();
        // Stops any voice clip first, so the preview below starts from no player.
        h.call("Yaad", "voiceStop", new JSObject());
        h.call("Yaad", "voicePreview", new JSObject("{\"mode\":\"off\"}"));
        assertTrue(Voice.mp != null && Voice.mp.isPlaying());
        h.call("Yaad", "voiceStop", new JSObject());
        // Stopping clears both the player and the busy flag.
        assertTrue(Voice.mp == null && !Voice.busy);

        // Pinning is unsupported by default, so the call reports false until the shadow allows it.
        assertTrue(h.call("Yaad", "widgetPin", new JSObject()).contains("\"value\":false"));
        shadowOf(android.appwidget.AppWidgetManager.getInstance(h.app)).setRequestPinAppWidgetSupported(true);
        assertTrue(h.call("Yaad", "widgetPin", new JSObject("{\"small\":true}")).contains("\"value\":true"));
    }
}
