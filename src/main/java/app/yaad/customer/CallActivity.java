/*
 * Shows a full-screen reminder styled as an incoming call ("call" style) or as an alarm (any other
 * style), over the lock screen. read() loads the intent extras into fields, build() creates the
 * whole view tree in code from those fields, and the buttons lead to accept(), snooze() or done().
 * Each of these, like the 70-second timeout, records an event through Store.addEvent and cancels
 * the notification with id nid. The handled and accepted flags are shared by all paths, and
 * timeout reads them to decide whether the reminder was missed. read() must run before build(),
 * and build() before accept(), because accept() edits the status and bottom views that build()
 * creates.
 */
package app.yaad.customer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Yaad ka incoming-call style screen. Phone screen OFF ho toh bhi dikhti hai.
 *  - Utha lo → ringing band, reminder bol kar sunaya jata hai.
 *  - Baad me → snooze schedule hota hai.
 *  - Ho gaya → "done" event, ringing band.
 */
public class CallActivity extends Activity {

    /**
     * Values from the intent extras. read() replaces every null here except id with a default, so
     * id may stay null, and later code checks id != null before using startsWith.
     */
    String id, title, note, emoji, style, cname, phone, waText;
    /**
     * at is the reminder time and defaults to the current time if the extra is absent. acceptedAt
     * is set only in accept() and is the zero point for the call timer.
     */
    long at, acceptedAt;
    int nid;
    /**
     * handled becomes true on any user action (answer, call, WhatsApp, snooze, done). timeout only
     * records a miss when this and accepted are both still false.
     */
    boolean handled = false;
    boolean accepted = false;

    /**
     * These are rebuilt on every build(). accept() later clears bottom and reuses it for the
     * in-call controls.
     */
    LinearLayout root, bottom;
    TextView status, timer;

    /**
     * Uses the main looper, so both runnables run on the UI thread and can touch views. onDestroy
     * removes everything posted here.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Posted once, 70 seconds after onCreate. If no action was taken by then, it clears the
     * notification, calls Notifier.missed, records a "missed" event and closes the screen.
     */
    final Runnable timeout = new Runnable() { public void run() {
        if (!handled && !accepted) {
            stopRing();
            Notifier.missed(CallActivity.this, id, title, at);
            Store.addEvent(CallActivity.this, "missed", id, at);
            finish();
        }
    }};
    final Runnable tick = new Runnable() { public void run() {
        // Whole seconds since the call was answered. For example, 125 s shows "02:05". Minutes are
        // not wrapped at 60, so 3700 s shows "61:40".
        long s = (System.currentTimeMillis() - acceptedAt) / 1000;
        timer.setText(String.format(Locale.ENGLISH, "%02d:%02d", s / 60, s % 60));
        // Reposts itself every second until the activity is finishing. onDestroy also removes it.
        if (!isFinishing()) h.postDelayed(this, 1000);
    }};

    /**
     * Converts density-independent pixels to pixels and truncates to int. For example, at density
     * 2.0, dp(76) returns 152.
     */
    int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // On API 27 and above, these calls let the window show over the keyguard and wake the
        // screen. The window flags below do the same on older versions.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.parseColor("#0B1026"));
        // Order matters here. read() fills the fields, build() uses them, and only then can
        // accept() change the built views.
        read(getIntent());
        build();
        // An "answered" extra skips the ringing state and goes straight to the answered view.
        if (getIntent().getBooleanExtra("answered", false)) accept();
        // Only onCreate posts the timeout. onNewIntent does not post it again.
        h.postDelayed(timeout, 70000);
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above, back only closes the screen once the call is accepted. While it
            // is ringing, back does nothing, just as in onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                () -> { if (accepted) finishAndRemoveTask(); });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest reminder. The screen is then re-read
        // and rebuilt from scratch for it.
        setIntent(intent);
        read(intent);
        build();
        if (intent.getBooleanExtra("answered", false)) accept();
    }

    void read(Intent i) {
        id = i.getStringExtra("id");
        title = i.getStringExtra("title");
        note = i.getStringExtra("note");
        emoji = i.getStringExtra("emoji");
        style = i.getStringExtra("style");
        at = i.getLongExtra("at", System.currentTimeMillis());
        nid = i.getIntExtra("nid", 0);
        cname = i.getStringExtra("cname");
        phone = i.getStringExtra("phone");
        waText = i.getStringExtra("waText");
        if (cname == null) cname = "";
        if (phone == null) phone = "";
        if (waText == null) waText = "";
        if (title == null) title = "Reminder";
        if (note == null) note = "";
        if (emoji == null || emoji.isEmpty()) emoji = "🔔";
        if (style == null) style = "call";
        // Clears both flags so that a reminder delivered through onNewIntent starts in the
        // unanswered state.
        handled = false; accepted = false;
    }

    TextView tv(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        // setTextSize with one argument takes the size in sp. All text built here is centred.
        t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return t;
    }

    View roundBtn(String glyph, String label, int c1, int c2, View.OnClickListener click) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER_HORIZONTAL);
        // Picks the glyph colour from c1's red and green bytes. #F2CE8F has red 242 (>200) and
        // green 206 (>150), so it gets dark text. #FF6B6B has green 107, so it gets white, as does
        // #1C2447.
        TextView c = tv(glyph, 30, ((c1>>16)&0xFF)>200 && ((c1>>8)&0xFF)>150 ? Color.parseColor("#0B1026") : Color.WHITE, true);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        gd.setShape(GradientDrawable.OVAL); gd.setStroke(dp(1), Color.parseColor("#59E8B65C"));
        c.setBackground(gd); c.setElevation(dp(8));
        col.addView(c, new LinearLayout.LayoutParams(dp(76), dp(76)));
        TextView l = tv(label, 15, Color.parseColor("#DDE3F2"), true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        col.addView(l, lp);
        // Only the round circle is clickable, not the label under it.
        c.setOnClickListener(click);
        return col;
    }

    /** Accept ke baad chote pill-style action buttons */
    View pill(String text, View.OnClickListener click) {
        TextView t = tv(text, 15, Color.WHITE, true);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(26)); gd.setColor(Color.parseColor("#26E8B65C"));
        gd.setStroke(dp(1), Color.parseColor("#59E8B65C"));
        t.setBackground(gd);
        t.setPadding(dp(18), dp(12), dp(18), dp(12));
        t.setOnClickListener(click);
        return t;
    }

    /**
     * Solid pill whose fill colour is a string parsed by Color.parseColor. It is used for the call
     * and WhatsApp buttons shown while ringing.
     */
    View actPill(String text, String bg, View.OnClickListener click) {
        TextView t = tv(text, 15, Color.WHITE, true);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dp(24)); gd.setColor(Color.parseColor(bg));
        t.setBackground(gd);
        t.setPadding(dp(18), dp(11), dp(18), dp(11));
        t.setElevation(dp(4));
        t.setOnClickListener(click);
        return t;
    }

    // Screen locked ho toh pehle unlock maango, phir intent start karo
    // (unlock cancel ya fail ho tab bhi start karte hain).
    void launchAfterUnlock(final Intent target) {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The keyguard dismiss request needs API 26 or above. When the device is unlocked, or on
        // older versions, the target starts at once.
        if (android.os.Build.VERSION.SDK_INT >= 26 && km != null && km.isKeyguardLocked()) {
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                // All three callbacks also close this task after starting the target, so the
                // reminder screen does not stay behind it.
                @Override public void onDismissSucceeded() { Phone.start(CallActivity.this, target); finishAndRemoveTask(); }
                @Override public void onDismissCancelled() { Phone.start(CallActivity.this, target); finishAndRemoveTask(); }
                @Override public void onDismissError() { Phone.start(CallActivity.this, target); finishAndRemoveTask(); }
            });
        } else {
            Phone.start(this, target);
            finishAndRemoveTask();
        }
    }

    void goCall() {
        // Setting both flags stops the timeout from recording a miss. Speech is stopped before
        // leaving the screen.
        handled = true; accepted = true; stopRing(); Voice.stop();
        Store.addEvent(this, "called", id, at);
        launchAfterUnlock(Phone.callIntent(this, phone, true));
    }

    void goWa() {
        handled = true; accepted = true; stopRing(); Voice.stop();
        Store.addEvent(this, "wa", id, at);
        launchAfterUnlock(Phone.waIntent(this, phone, waText));
    }

    void build() {
        // Ids that start with "uthao." never show this screen. The notification is cleared and the
        // app's main screen opens with the id as "openReminder". accept, snooze and done repeat
        // this redirect, but the latter two send no id.
        if (id != null && id.startsWith("uthao.")) {
            handled = true; stopRing();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(nid);
            Intent u = new Intent(this, MainActivity.class);
            u.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            u.putExtra("openReminder", id);
            startActivity(u); finishAndRemoveTask(); return;
        }
        // Any style other than "call" is treated as an alarm. That changes the gradient, the
        // heading text, the ring tint and the right-hand bottom button.
        boolean isCall = "call".equals(style);
        FrameLayout frame = new FrameLayout(this);
        int[] cols = isCall
            ? new int[]{Color.parseColor("#1A2145"), Color.parseColor("#0B1026"), Color.parseColor("#060913")}
            : new int[]{Color.parseColor("#2A1E0E"), Color.parseColor("#0F142E"), Color.parseColor("#060913")};
        frame.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cols));

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(70), dp(24), dp(48));
        frame.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String kicker = isCall ? tr("Yaad call aa rahi hai…", "Incoming reminder call…", "याद कॉल आ रही है…", "યાદ કોલ આવી રહ્યો છે…")
                               : tr("Yaad alarm", "Reminder alarm", "याद अलार्म", "યાદ એલાર્મ");
        status = tv(kicker, 15, Color.parseColor("#E8B65C"), false);
        status.setLetterSpacing(0.12f);
        root.addView(status);

        FrameLayout av = new FrameLayout(this);
        // Two translucent rings sit behind the letter badge. pulse() animates them.
        View rp1 = new View(this), rp2 = new View(this);
        for (View r : new View[]{rp1, rp2}) {
            GradientDrawable rg = new GradientDrawable();
            rg.setShape(GradientDrawable.OVAL);
            rg.setColor(Color.parseColor(isCall ? "#33E8B65C" : "#26E8B65C"));
            r.setBackground(rg);
            av.addView(r, new FrameLayout.LayoutParams(dp(150), dp(150), Gravity.CENTER));
        }
        TextView core = tv(mark(), 56, Color.parseColor("#0B1026"), true);
        GradientDrawable cg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            isCall ? new int[]{Color.parseColor("#F2CE8F"), Color.parseColor("#E8B65C")}
                   : new int[]{Color.parseColor("#E8B65C"), Color.parseColor("#C9973F")});
        cg.setShape(GradientDrawable.OVAL);
        cg.setStroke(dp(2), Color.parseColor("#FFF3D6"));
        core.setBackground(cg); core.setElevation(dp(12));
        av.addView(core, new FrameLayout.LayoutParams(dp(120), dp(120), Gravity.CENTER));
        LinearLayout.LayoutParams avp = new LinearLayout.LayoutParams(dp(220), dp(220));
        avp.topMargin = dp(36);
        root.addView(av, avp);
        // The second ring starts 900 ms late, which is half of the 1800 ms cycle, so the two rings
        // pulse alternately.
        pulse(rp1, 0); pulse(rp2, 900);

        TextView ti = tv(title, 34, Color.WHITE, true);
        ti.setMaxLines(3);
        LinearLayout.LayoutParams tip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tip.topMargin = dp(24);
        root.addView(ti, tip);

        TextView at2 = tv(Notifier.timeStr(at) + (isCall
                ? tr(" · Reminder", " · Reminder", " · रिमाइंडर", " · રિમાઇન્ડર")
                : tr(" · Ab time ho gaya", " · It's time", " · समय हो गया", " · સમય થઈ ગયો")),
            17, Color.parseColor("#C7CCDD"), false);
        LinearLayout.LayoutParams a2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        a2.topMargin = dp(8);
        root.addView(at2, a2);

        String who = cname.trim();
        boolean hasPhone = Phone.valid(phone);
        // Joins the trimmed contact name and the formatted number with "  ·  ". With an empty name
        // only the number is shown, and with an invalid phone only the name is shown.
        if (hasPhone) who = (who.isEmpty() ? "" : who + "  ·  ") + Phone.pretty(phone);
        if (!who.isEmpty()) {
            TextView w = tv(who, 18, Color.WHITE, true);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wp.topMargin = dp(10);
            root.addView(w, wp);
        }

        // The call and WhatsApp buttons appear only when Phone.valid accepts the number.
        if (hasPhone) {
            LinearLayout act = new LinearLayout(this);
            act.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ap.setMargins(dp(6), 0, dp(6), 0);
            act.addView(actPill(tr("Call karo", "Call", "कॉल करो", "કોલ કરો"), "#2FD27A", v -> goCall()), ap);
            act.addView(actPill("WhatsApp", "#25D366", v -> goWa()), ap);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.topMargin = dp(14);
            root.addView(act, alp);
        }

        // Empty until accept() posts tick. It reuses the a2 params, so it also gets the 8 dp top
        // margin.
        timer = tv("", 16, Color.parseColor("#E8B65C"), true);
        root.addView(timer, a2);

        if (!note.isEmpty()) {
            TextView n = tv(note, 16, Color.parseColor("#F5EFE0"), false);
            // Long notes are cut off with an ellipsis after four lines.
            n.setMaxLines(4);
            n.setEllipsize(TextUtils.TruncateAt.END);
            GradientDrawable ng = new GradientDrawable();
            ng.setCornerRadius(dp(18));
            ng.setColor(Color.parseColor("#14E8B65C"));
            ng.setStroke(dp(1), Color.parseColor("#40E8B65C"));
            n.setBackground(ng);
            n.setPadding(dp(16), dp(12), dp(16), dp(12));
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            np.topMargin = dp(18);
            root.addView(n, np);
        }

        View spacer = new View(this);
        // A weight-1 spacer takes up the leftover height, so the bottom button row sits at the
        // bottom of the screen.
        root.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

        bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER);
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (isCall) {
            // Store.snoozeMin is read once for the label and again on click, so the click uses the
            // value current at that moment.
            bottom.addView(roundBtn("↺", tr("Baad me · ", "Later · ", "बाद में · ", "પછી · ") + Store.snoozeMin(this) + tr(" min", " min", " मिनट", " મિનિટ"),
                Color.parseColor("#1C2447"), Color.parseColor("#121836"), v -> snooze(Store.snoozeMin(this))),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bottom.addView(roundBtn("☎", tr("Utha lo", "Answer", "उठा लो", "ઉપાડો"),
                Color.parseColor("#F2CE8F"), Color.parseColor("#C9973F"), v -> accept()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            bottom.addView(roundBtn("↺", tr("Baad me · ", "Later · ", "बाद में · ", "પછી · ") + Store.snoozeMin(this) + tr(" min", " min", " मिनट", " મિનિટ"),
                Color.parseColor("#1C2447"), Color.parseColor("#121836"), v -> snooze(Store.snoozeMin(this))),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bottom.addView(roundBtn("✓", tr("Band karo", "Done", "बंद करो", "બંધ કરો"),
                Color.parseColor("#F2CE8F"), Color.parseColor("#C9973F"), v -> done()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Replacing the content view drops any tree from a previous build(), including its
        // listeners and animations.
        setContentView(frame);
    }

    void pulse(View v, long delay) {
        // The scale and the fade run together. Repeat is set on each child animation, which makes
        // the rings grow from 0.8x to 1.45x while fading out, over and over.
        AnimationSet s = new AnimationSet(true);
        ScaleAnimation sc = new ScaleAnimation(0.8f, 1.45f, 0.8f, 1.45f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation al = new AlphaAnimation(0.9f, 0f);
        s.addAnimation(sc); s.addAnimation(al);
        s.setDuration(1800); s.setStartOffset(delay);
        sc.setRepeatCount(Animation.INFINITE); al.setRepeatCount(Animation.INFINITE);
        v.startAnimation(s);
    }

    /**
     * Ringing is tied to notification nid. Cancelling it is the only thing this method does.
     */
    void stopRing() { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(nid); }

    void accept() {
        if (id != null && id.startsWith("uthao.")) {
            handled = true; stopRing();
            Intent u = new Intent(this, MainActivity.class);
            u.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            u.putExtra("openReminder", id);
            startActivity(u); finishAndRemoveTask(); return;
        }
        // Guards against a second accept, for example from the "answered" extra followed by a tap.
        // Without it the event would be logged twice and the timer posted twice.
        if (accepted) return;
        accepted = true; handled = true;
        stopRing();
        Store.addEvent(this, "answered", id, at);
        status.setText(tr("Call chal rahi hai", "Call in progress", "कॉल चल रही है", "કોલ ચાલી રહ્યો છે"));
        // The timer's zero point must be set before tick runs for the first time.
        acceptedAt = System.currentTimeMillis();
        h.post(tick);
        // Swaps the snooze and answer buttons for a row of snooze and done pills above an end-call
        // button. Changing orientation to vertical stacks the row above that button.
        bottom.removeAllViews();
        LinearLayout act = new LinearLayout(this);
        act.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.setMargins(dp(6), 0, dp(6), 0);
        act.addView(pill(Store.snoozeMin(this) + tr(" min baad", " min later", " मिनट बाद", " મિનિટ પછી"), v -> snooze(Store.snoozeMin(this))), ap);
        act.addView(pill(tr("Ho gaya ✓", "Done ✓", "हो गया ✓", "થઈ ગયું ✓"), v -> done()), ap);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.addView(act);
        View end = roundBtn("✕", tr("Call kaato", "End call", "कॉल काटो", "કોલ કાપો"),
            Color.parseColor("#FF6B6B"), Color.parseColor("#E5304F"), v -> { Voice.stop(); finishAndRemoveTask(); });
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ep.topMargin = dp(26);
        bottom.addView(end, ep);
        speak();
    }

    /** Reminder ka title (aur note) bol kar sunao. */
    void speak() {
        // Ids starting with "test-" read the "__test" record, and any other id that has no stored
        // record also falls back to it. If neither exists, category and kind are empty and "fu" is
        // false.
        JSONObject o = (id != null && id.startsWith("test-")) ? Store.get(this, "__test") : Store.get(this, id);
        if (o == null) o = Store.get(this, "__test");
        String cat = o == null ? "" : o.optString("cat", "");
        String kind = o == null ? "" : o.optString("kind", "");
        boolean fu = o != null && o.optBoolean("fu", false);
        String reminder = title;
        // The spoken text is the title, plus " — " and the trimmed note when there is one.
        if (note != null && !note.trim().isEmpty()) reminder = (reminder == null ? "" : reminder) + " — " + note.trim();
        // The fifth argument is true when there is a valid phone or a non-empty contact name.
        Voice.speakReminder(this, reminder, cat, kind, Phone.valid(phone) || !cname.trim().isEmpty(), fu, style, 0);
    }

    void snooze(int minutes) {
        if (id != null && id.startsWith("uthao.")) {
            handled = true; stopRing();
            Intent u = new Intent(this, MainActivity.class);
            u.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(u); finishAndRemoveTask(); return;
        }
        handled = true; stopRing();
        // The long literal keeps the multiplication from overflowing int. For example, 10 minutes
        // becomes 600000 ms after now.
        Scheduler.scheduleSnooze(this, id, System.currentTimeMillis() + minutes * 60000L);
        Store.addEvent(this, "snooze", id, at);
        Toast.makeText(this, minutes + tr(" min baad phir yaad dilaungi", " min later, I will remind you again", " मिनट बाद फिर याद दिलाऊँगी", " મિનિટ પછી ફરી યાદ કરાવીશ"), Toast.LENGTH_SHORT).show();
        // snooze ki awaaz: minutes ko 5/10/15/30 wali key par round karo
        int key = minutes <= 5 ? 5 : (minutes <= 10 ? 10 : (minutes <= 15 ? 15 : 30));
        Voice.playKeys(this, new String[]{"snooze_" + key}, null);
        finishAndRemoveTask();
    }
    void done() {
        if (id != null && id.startsWith("uthao.")) {
            handled = true; stopRing();
            Intent u = new Intent(this, MainActivity.class);
            u.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(u); finishAndRemoveTask(); return;
        }
        handled = true; stopRing();
        // Records "done" and plays the "done" clip before closing, whatever the current style is.
        Store.addEvent(this, "done", id, at);
        Voice.playKeys(this, new String[]{"done"}, null);
        finishAndRemoveTask();
    }

    /**
     * Removes the pending timeout and tick, so neither runs after the activity is gone.
     */
    @Override protected void onDestroy() { h.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * For versions that still route back through here. Back is ignored until the call is accepted.
     */
    @Override public void onBackPressed() { if (accepted) finishAndRemoveTask(); }

    // ---- bhasha (Hinglish / English / Hindi / Gujarati) ----
    String lang() {
        // A missing or unrecognised "lang" setting falls back to "hinglish".
        String l = Store.settings(this).optString("lang", "hinglish");
        return ("en".equals(l) || "hi".equals(l) || "gu".equals(l)) ? l : "hinglish";
    }
    String mark() {
        // Returns the first letter of the title, upper-cased. For example, "9 am gym" gives "G". A
        // title with no letters gives "Y".
        if (title != null) for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            if (Character.isLetter(c)) return title.substring(i, i + 1).toUpperCase(Locale.ENGLISH);
        }
        return "Y";
    }
    String tr(String hing, String en, String hi, String gu) {
        // Reads the settings again on every call, so a language change shows up the next time the
        // screen is built.
        String l = lang();
        if ("en".equals(l)) return en;
        if ("hi".equals(l)) return hi;
        if ("gu".equals(l)) return gu;
        return hing;
    }
}
