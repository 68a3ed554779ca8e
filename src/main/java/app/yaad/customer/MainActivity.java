/*
 * Hosts the Capacitor web app and passes Android state into the page. onCreate registers
 * YaadPlugin and the site hooks before the bridge starts, then reschedules alarms. It also
 * switches to edge-to-edge drawing and pushes the bar, cutout and keyboard insets into the page as
 * CSS variables. Incoming intents fill the static fields pendingOpen and pendingShared, and
 * YaadPlugin.instance is told at once when it exists. Back presses are first offered to the page's
 * window.yaadBack, and keys are swallowed while UthaoLock reports locked.
 */
package app.yaad.customer;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.InputStream;

public class MainActivity extends BridgeActivity {
    /** SEND intent ki image ka base64 data URL. plugin yahan se lega */
    static volatile String pendingShared;

    /** notification se khula reminder id, jaise "uthao.7" */
    static volatile String pendingOpen;

    @Override public void onCreate(Bundle s) {
        // Plugins must be registered before super.onCreate, because BridgeActivity builds the
        // bridge there.
        registerPlugin(YaadPlugin.class);
        SiteHooks.register(this);
        super.onCreate(s);
        Scheduler.rescheduleAll(this);
        // Edge-to-edge: notch / system bars ki jagah WebView khud CSS se chhodta hai
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The bars are fully transparent so the WebView draws behind them. The page pads itself
        // using --sat and --sab.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // --sat / --sab (system bars + cutout) aur --kb (keyboard / IME inset) CSS vars
        ViewCompat.setOnApplyWindowInsetsListener(getBridge().getWebView(), (v, insets) -> {
            Insets w = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            // Insets arrive in physical pixels. Dividing by density gives dp, which a WebView
            // treats as CSS px. Example: 72 px at density 3.0 becomes 24, written as "24px".
            float d = getResources().getDisplayMetrics().density;
            // These values are kept in fields so that onResume can push them again without a new
            // insets pass.
            top = Math.round(w.top / d); bottom = Math.round(w.bottom / d);
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int kb = Math.round(ime.bottom / d);
            pushInsets(kb);
            // insets consume nahi karte
            return insets;
        });
        // The plugin may not exist yet at launch, so the values from the launch intent wait in the
        // static fields.
        handle(getIntent());
        // Back pehle web app se poocho; usne handle nahi kiya to app background mein
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                getBridge().getWebView().evaluateJavascript(
                    "(window.yaadBack && window.yaadBack()) ? 'y' : 'n'", r -> {
                        // evaluateJavascript hands back a JSON-encoded string such as "\"y\"", so
                        // the check uses contains. A null result or anything without "y" sends the
                        // task to the background.
                        if (r == null || !r.contains("y")) moveTaskToBack(true);
                    });
            }
        });
    }

    // CSS vars. Notch ke neeche bachao (--sat), home-pill (--sab), keyboard (--kb)
    int top = 0;
    int bottom = 0;

    /**
     * Builds one script that sets --sat, --sab and --kb on the root element and posts it to the
     * WebView's thread. Example: top 24, bottom 16 and kb 0 produce '24px', '16px' and '0px'.
     */
    void pushInsets(int kb) {
        final WebView wv = getBridge().getWebView();
        final String js = "document.documentElement.style.setProperty('--sat','" + top + "px');"
            + "document.documentElement.style.setProperty('--sab','" + bottom + "px');"
            + "document.documentElement.style.setProperty('--kb','" + kb + "px');";
        wv.post(() -> wv.evaluateJavascript(js, null));
    }

    @Override public void onResume() {
        super.onResume();
        // Passing 0 resets --kb to zero on every resume, while top and bottom keep their last
        // values.
        pushInsets(0);

        // Uthao reminder se khula: window.__uthaoFire ke banne tak probe karo (400ms, max 25 baar)
        String open = pendingOpen;
        // Only "uthao." ids start this probe. Any other id stays in pendingOpen.
        if (open != null && open.startsWith("uthao.")) {
            Bridge b = getBridge();
            if (b != null) {
                WebView wv = b.getWebView();
                if (wv != null) {
                    // The script checks at t = 0 through 25, which is 26 checks with 25 waits of
                    // 400 ms, about 10 seconds in all, and then stops silently.
                    String js = "(function n(t){if(window.__uthaoFire){"
                        + "window.__uthaoFire();"
                        + "}else if(t<25){"
                        + "setTimeout(function(){n(t+1);},400);"
                        + "}})(0);";
                    wv.evaluateJavascript(js, null);
                    // The field is cleared only once the script has been sent. If the bridge or
                    // WebView is missing, the id stays for the next resume.
                    pendingOpen = null;
                }
            }
        }
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        handle(i);
    }

    /** Share target: shared image ka base64 data URL yahin bana dete hain */
    void handle(Intent i) {
        if (i == null) return;
        // The field is set here but never cleared here, so an older value survives intents that
        // lack the extra.
        String open = i.getStringExtra("openReminder");  // notification ne bheja
        if (open != null) pendingOpen = open;
        if (Intent.ACTION_SEND.equals(i.getAction()) && i.getType() != null && i.getType().startsWith("image/")) {
            Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) {
                try (InputStream in = getContentResolver().openInputStream(u)) {
                    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                    // NO_WRAP keeps line breaks out of the base64 text, so the data URL stays one
                    // string, for example "data:image/png;base64,...".
                    pendingShared = "data:" + i.getType() + ";base64,"
                        + android.util.Base64.encodeToString(bo.toByteArray(), android.util.Base64.NO_WRAP);
                } catch (Exception e) { /* padh nahi paaye; chhod do */ }
            }
        }
        // Plugin zinda hai to web app ko turant bata do
        if (pendingShared != null || pendingOpen != null) {
            YaadPlugin p = YaadPlugin.instance;
            if (p != null) p.notifyShared();
        }
    }

    // Uthao lock ke dauran volume keys aur BACK band
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Returning true consumes the key, so neither the WebView nor the back dispatcher sees it.
        if (UthaoLock.isLocked()) {
            int k = e.getKeyCode();
            if (k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN
                || k == KeyEvent.KEYCODE_VOLUME_MUTE) return true;
            if (k == KeyEvent.KEYCODE_BACK) {
                // Both down and up events are swallowed, but the toast appears only on down, so
                // one press shows one toast.
                if (e.getAction() == KeyEvent.ACTION_DOWN)
                    android.widget.Toast.makeText(this,
                        "Pehle task poora karo, phir band hoga", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }
}
