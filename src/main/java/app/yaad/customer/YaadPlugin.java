/*
 * Capacitor plugin "Yaad": the page's bridge to the native side. MainActivity registers it before
 * the bridge starts, and load keeps the instance so that MainActivity can tell the page at once
 * when a shared image or an opened reminder is waiting (notifyShared). The page then takes those
 * values with takeShared, which clears each one once it is handed on. The other methods hand the
 * page's native jobs (reminders, settings, events, water, steps, sleep, voice, wake-up lock,
 * widgets, calls) to the classes that do them and resolve with what those return.
 */
package app.yaad.customer;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "Yaad")
public class YaadPlugin extends Plugin {

    static volatile YaadPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    /** Tells the page's "yaadShared" listeners that MainActivity holds something for it. */
    void notifyShared() {
        JSObject r = new JSObject();
        r.put("shared", MainActivity.pendingShared != null);
        r.put("open", MainActivity.pendingOpen != null);
        notifyListeners("yaadShared", r, true);
    }

    @PluginMethod
    public void takeShared(PluginCall call) {
        JSObject r = new JSObject();
        String shared = MainActivity.pendingShared;
        MainActivity.pendingShared = null;
        if (shared != null) r.put("image", shared);
        // "uthao." ids stay for MainActivity.onResume, which hands them to window.__uthaoFire.
        String open = MainActivity.pendingOpen;
        if (open != null && !open.startsWith("uthao.")) {
            MainActivity.pendingOpen = null;
            r.put("open", open);
        }
        call.resolve(r);
    }

    /** Saves one reminder and arms it; resolves with its next due time (-1 when none). */
    @PluginMethod
    public void put(PluginCall call) {
        JSObject m = call.getObject("reminder");
        if (m == null || m.optString("id").isEmpty()) { call.reject("reminder missing", "missing"); return; }
        Store.put(getContext(), m);
        JSObject r = new JSObject();
        r.put("id", m.optString("id"));
        r.put("due", Scheduler.scheduleOne(getContext(), m));
        call.resolve(r);
    }

    /** Removes one reminder and disarms its alarms, snooze included. */
    @PluginMethod
    public void remove(PluginCall call) {
        String id = call.getString("id");
        if (id == null) { call.reject("id missing", "missing"); return; }
        Context c = getContext();
        Scheduler.cancel(c, id);
        JSONArray all = Store.all(c), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject x = all.optJSONObject(i);
            if (x != null && !id.equals(x.optString("id"))) out.put(x);
        }
        Store.saveAll(c, out);
        call.resolve();
    }

    @PluginMethod
    public void ids(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ids", new JSArray(Store.ids(getContext())));
        call.resolve(r);
    }

    @PluginMethod
    public void canExact(PluginCall call) {
        JSObject r = new JSObject();
        r.put("value", Scheduler.canExact(getContext()));
        call.resolve(r);
    }

    /**
     * Test ring: stores the reminder as the "__test" record and arms a "test-" alarm after delay
     * seconds, which AlarmReceiver and CallActivity read back from that record.
     */
    @PluginMethod
    public void testRing(PluginCall call) {
        JSObject m = call.getObject("reminder");
        if (m == null) { call.reject("reminder missing", "missing"); return; }
        m.put("id", "__test");
        Store.put(getContext(), m);
        long at = System.currentTimeMillis() + call.getInt("delay", 5) * 1000L;
        Scheduler.set(getContext(), at, Scheduler.pi(getContext(), "test-" + at, 0, "test", at, true), true);
        JSObject r = new JSObject();
        r.put("at", at);
        call.resolve(r);
    }

    @PluginMethod
    public void putSettings(PluginCall call) {
        JSObject s = call.getObject("settings");
        if (s == null) { call.reject("settings missing", "missing"); return; }
        Store.putSettings(getContext(), s);
        call.resolve();
    }

    @PluginMethod
    public void takeEvents(PluginCall call) {
        JSObject r = new JSObject();
        r.put("events", Store.takeEvents(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void waterState(PluginCall call) {
        resolve(call, Water.state(getContext()));
    }

    /** sign +1 adds a glass, -1 takes one back; resolves with today's state. */
    @PluginMethod
    public void waterAdd(PluginCall call) {
        Integer sign = call.getInt("sign");
        if (sign == null) { call.reject("sign missing", "missing"); return; }
        Water.add(getContext(), sign);
        resolve(call, Water.state(getContext()));
    }

    @PluginMethod
    public void stepsState(PluginCall call) {
        Steps.ensure(getContext());
        resolve(call, Steps.state(getContext()));
    }

    @PluginMethod
    public void neendRecord(PluginCall call) {
        String type = call.getString("type");
        if (type == null) { call.reject("type missing", "missing"); return; }
        Neend.record(getContext(), type);
        call.resolve();
    }

    /** action "settings" opens usage access; anything else returns the last days' events. */
    @PluginMethod
    public void neendState(PluginCall call) {
        resolve(call, Neend.state(getContext(), call.getString("action", "")));
    }

    @PluginMethod
    public void voicePreview(PluginCall call) {
        Voice.preview(getContext(), call.getString("mode"));
        call.resolve();
    }

    @PluginMethod
    public void voiceStop(PluginCall call) {
        Voice.stop();
        call.resolve();
    }

    @PluginMethod
    public void lockStart(PluginCall call) {
        UthaoLock.start(getContext(), call.getString("lockSound"));
        call.resolve();
    }

    @PluginMethod
    public void lockStop(PluginCall call) {
        UthaoLock.stop();
        call.resolve();
    }

    @PluginMethod
    public void widgetCanPin(PluginCall call) {
        JSObject r = new JSObject();
        r.put("value", YaadWidget.canPin(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void widgetPin(PluginCall call) {
        JSObject r = new JSObject();
        r.put("value", YaadWidget.pin(getContext(), call.getBoolean("small", false)));
        call.resolve(r);
    }

    @PluginMethod
    public void widgetDump(PluginCall call) {
        JSObject r = new JSObject();
        r.put("value", YaadWidget.dump(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void widgetRefresh(PluginCall call) {
        YaadWidget.refreshAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void canDirectCall(PluginCall call) {
        JSObject r = new JSObject();
        r.put("value", Phone.canDirectCall(getContext()));
        call.resolve(r);
    }

    private static void resolve(PluginCall call, JSONObject o) {
        try { call.resolve(JSObject.fromJSONObject(o)); }
        catch (Exception e) { call.reject(e.getMessage(), "json"); }
    }
}
