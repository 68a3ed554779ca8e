/*
 * Capacitor plugin "Yaad": the page's bridge to the native side. MainActivity registers it before
 * the bridge starts, and load keeps the instance so that MainActivity can tell the page at once
 * when a shared image or an opened reminder is waiting (notifyShared). The page then takes those
 * values with takeShared, which clears each one once it is handed on.
 */
package app.yaad.customer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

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
}
