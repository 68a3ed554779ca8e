/*
 * Handles a notification tap without showing any UI of its own. It cancels the notification, then
 * either opens MainActivity with the reminder id, or, when the phone number passes Phone.valid,
 * logs an event and starts a WhatsApp or call intent. Every path ends in finish().
 */
package app.yaad.customer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Notification se aaya tap. Yahan sirf forward hai.
 *  - open  → app khule, reminder ke saath
 *  - wa    → WhatsApp khule, message bhara hua
 *  - baaki → number par call
 */
public class GoActivity extends Activity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Intent i = getIntent();
        String go = i.getStringExtra("go"), id = i.getStringExtra("id"),
               phone = i.getStringExtra("phone"), text = i.getStringExtra("text");
        int nid = i.getIntExtra("nid", 0);
        long at = i.getLongExtra("at", 0);
        // A missing "nid" defaults to 0, and in that case nothing is cancelled.
        if (nid != 0) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(nid);
        // notification khud pakda, app khol deni hai
        if ("open".equals(go)) {
            Intent a = new Intent(this, MainActivity.class);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (id != null) a.putExtra("openReminder", id); // wahi reminder khule
            startActivity(a);
            finish();
            return;
        }
        // Without a valid phone number nothing is logged or started and the activity just closes.
        // Events are logged only when an id is present.
        if (phone != null && Phone.valid(phone)) {
            if ("wa".equals(go)) {
                if (id != null) Store.addEvent(this, "wa", id, at);
                Phone.start(this, Phone.waIntent(this, phone, text));
            } else {
                if (id != null) Store.addEvent(this, "called", id, at);
                // Any "go" value other than "open" or "wa", including null, takes this call
                // branch.
                Phone.start(this, Phone.callIntent(this, phone, true));
            }
        }
        finish();
    }
}
