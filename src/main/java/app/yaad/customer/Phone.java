/*
 * Normalizes phone strings toward a bare international number, giving ten-digit numbers the 91
 * country code, and builds call and WhatsApp intents from it. wa holds the base rule; tel and
 * pretty reuse it, while valid only counts digits. callIntent picks ACTION_CALL or ACTION_DIAL
 * from the caller's request, the stored callMode setting and the CALL_PHONE permission. start
 * launches an intent and falls back from a refused call to the dialer.
 */
package app.yaad.customer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/** Phone helpers: digits→number parsing, and opening the dialer/WhatsApp. */
public class Phone {

    /**
     * Null becomes empty; "+91 98765-43210" gives "919876543210".
     */
    static String digits(String raw) { return raw == null ? "" : raw.replaceAll("[^0-9]", ""); }

    /** wa.me expects a bare international number with no + and no leading 0. */
    static String wa(String raw) {
        String d = digits(raw);
        // Order matters. First an 00 prefix is dropped, then a leading 0 on 11 digits, then 91 is
        // added to exactly 10 digits. So "09876543210" becomes "9876543210" and then
        // "919876543210"; other lengths pass through unchanged.
        if (d.startsWith("00")) d = d.substring(2);
        if (d.length() == 11 && d.startsWith("0")) d = d.substring(1);
        if (d.length() == 10) d = "91" + d; // bare Indian mobile → add country code
        return d;
    }

    /** Same rules for dialing. */
    static String tel(String raw) {
        String d = wa(raw);
        // numbers with a country code get the +
        if (d.length() >= 11) return "+" + d;
        // Shorter results, such as a six-digit local number, are dialed as the raw digits with no
        // plus sign.
        return digits(raw);
    }

    static boolean valid(String raw) { return digits(raw).length() >= 6; }

    /** True when we hold CALL_PHONE. */
    static boolean canDirectCall(Context c) {
        return c.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Intent for the call, honoring the settings' "direct" vs "dial" mode.
     *  Direct ACTION_CALL places the call without taps.
     *  Fallback ACTION_DIAL = number pre-filled, user presses green circle. */
    static Intent callIntent(Context c, String raw, boolean direct) {
        Uri u = Uri.parse("tel:" + Phone.tel(raw));
        boolean dialMode = "dial".equals(Store.settings(c).optString("callMode", "direct"));
        // A direct call needs three things: the caller asks for it, callMode is not "dial" (a
        // missing value means direct), and CALL_PHONE is granted. Otherwise the dialer opens.
        boolean wantDirect = direct && !dialMode && canDirectCall(c);
        Intent i = new Intent(wantDirect ? Intent.ACTION_CALL : Intent.ACTION_DIAL, u);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /** wa.me link with optional auto-filled text (open-ended: user hits send). */
    static Intent waIntent(Context c, String raw, String text) {
        // Null or blank text leaves out the query; any other text is URI-encoded into ?text=.
        String url = "https://wa.me/" + Phone.wa(raw)
                + (text == null || text.trim().isEmpty() ? "" : "?text=" + Uri.encode(text));
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /** Indian numbers as "+91 XXXXX XXXXX" for notification text. */
    static String pretty(String raw) {
        String d = wa(raw);
        // Only a 12-digit result starting with 91 is formatted; anything else comes back as the
        // trimmed raw input.
        if (d.length() == 12 && d.startsWith("91"))
            return "+91 " + d.substring(2, 7) + " " + d.substring(7);
        return raw == null ? "" : raw.trim();
    }

    /** Starts the intent; a denied CALL degrades to the dialer. */
    static void start(Context c, Intent i) {
        Log.i("YaadGo", "open " + i.getAction() + " " + i.getDataString());
        try {
            c.startActivity(i);
        } catch (SecurityException se) {
            // CALL denied (permission revoked) → degrade to dialer.
            if (Intent.ACTION_CALL.equals(i.getAction())) {
                // Reuses the same tel: data, so the dialer opens with the number filled in.
                Intent d = new Intent(Intent.ACTION_DIAL, i.getData());
                d.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    c.startActivity(d);
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // Other failures, such as no app handling the URI, are logged and dropped.
            Log.w("YaadGo", "no app for " + i.getDataString() + ": " + e);
        }
    }
}
