/*
 * Speaks reminder prompts, either as bundled raw audio clips looked up by name or through the
 * platform TextToSpeech engine. Callers build a list of prompt items and hand it to play, which
 * either starts a new session or appends to the running one; next then drains the shared static
 * queue one item at a time, chaining through MediaPlayer completion or utterance callbacks. A
 * generation counter stamps each session, so callbacks from a stopped or replaced session return
 * without acting. In TTS modes, keys become localized sentences from TTS_TEXT, and applyVoice
 * picks an installed voice by scoring language, gender, quality, offline use and latency. All
 * state is static and shared by every caller.
 */
package app.yaad.customer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Yaad Voice — offline reminder voice. Recorded clips for modes aisha/monika;
 * tts_m/tts_f = system TTS with an auto-scored offline voice.
 */
public class Voice {

    static final String TAG = "YaadVoice";
    /**
     * Main-looper handler: done callbacks, the gap between clips, TTS readiness polling and
     * utterance callbacks are all posted here.
     */
    static final Handler h = new Handler(Looper.getMainLooper());

    /**
     * Player for the clip now sounding; null between clips and after stop.
     */
    static MediaPlayer mp;
    static boolean busy;
    /**
     * Holds two kinds of item: a String names a raw clip, and a StringBuilder holds literal text
     * for TTS. next dispatches on that type.
     */
    static List<Object> queue = new ArrayList<>();
    static Runnable onDone;
    static TextToSpeech tts;
    static boolean ttsReady = false;
    /**
     * Raised by stop and by play when a session starts; each next chain carries the value captured
     * at its start, and any mismatch ends that chain silently.
     */
    static int gen = 0;

    // ---------- public API ----------
    static String voice(Context c) {
        String v = Store.settings(c).optString("voice", "aisha");
        // Any unknown stored value falls back to aisha, so "xyz" yields "aisha".
        if ("off".equals(v) || "monika".equals(v) || "aisha".equals(v) || isTts(v)) return v;
        return "aisha";   // kuch bhi aur → aisha
    }
    static boolean isTts(String v) { return "tts_m".equals(v) || "tts_f".equals(v); }
    /**
     * Recorded modes ask for a female TTS voice, so text chunks spoken in aisha or monika mode
     * match them; "default" makes applyVoice ignore gender.
     */
    static String wantOf(String v) {
        if ("tts_m".equals(v)) return "male";
        if ("tts_f".equals(v) || "aisha".equals(v) || "monika".equals(v)) return "female";
        return "default";
    }
    static boolean sayName(Context c) { return Store.settings(c).optBoolean("sayName", false); }

    /**
     * Hour bands: 4–11 morning, 12–16 afternoon, 17–21 evening, and 22–3 a plain hello. For
     * example, 3 gives greet_hello and 21 gives greet_evening.
     */
    static String greeting() {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= 4  && h < 12) return "greet_morning";
        if (h >= 12 && h < 17) return "greet_afternoon";
        if (h >= 17 && h < 22) return "greet_evening";
        return "greet_hello";
    }
    /**
     * The first matching check wins, so the order decides the result. With cid "dawai" and the
     * title "Birthday", the result is main_birthday, not main_medicine. A null title counts as
     * empty, and lowercasing makes the keyword tests case-insensitive.
     */
    static String mainLine(String cid, String kind, String title, boolean call, boolean followup, String style) {
        String t = (title == null ? "" : title).toLowerCase(Locale.ENGLISH);
        if ("bday".equals(kind) || t.contains("birthday") || t.contains("bday") || t.contains("janamdin")) return "main_birthday";
        if ("water".equals(kind) || "paani".equals(cid)) return "main_water";
        if ("dawai".equals(cid)) return "main_medicine";
        if (followup || t.contains("follow")) return "main_followup";
        if (call || "call".equals(cid)) return "main_call";
        if ("kaam".equals(cid) || t.contains("meeting")) return "main_meeting";
        if ("paise".equals(cid)) return "main_payment";
        // The alarm line is used only for an alarm style whose title is empty or holds a wake word;
        // other titles fall through to the generic line.
        if ("alarm".equals(style) && (t.isEmpty() || t.contains("alarm") || t.contains("utho") || t.contains("wake"))) return "main_alarm";
        return "main_generic";
    }
    /**
     * Buckets minutes to the nearest recorded lead time: 1000+ → pre_day, 45–999 → pre_60, 23–44 →
     * pre_30, 13–22 → pre_15, 8–12 → pre_10, below 8 → pre_5. For example, 20 gives pre_15.
     */
    static String preLine(long min) {
        if (min >= 1000) return "pre_day";
        if (min >= 45)   return "pre_60";
        if (min >= 23)   return "pre_30";
        if (min >= 13)   return "pre_15";
        if (min >= 8)    return "pre_10";
        return "pre_5";
    }

    // ---------- core play ----------
    static int res(Context c, String mode, String name) {
        // Builds the raw resource name v_<mode>_<name>, for example mode aisha with pre_60 gives
        // v_aisha_pre_60. It returns 0 when no such resource exists, and next then skips the item.
        return c.getResources().getIdentifier("v_" + mode + "_" + name, "raw", c.getPackageName());
    }

    /** name = greet_morning, pre_60, main_medicine ... */
    static void playKeys(Context c, String[] names, Runnable done) {
        String m = voice(c);
        // With voice off, done is still posted, so a caller waiting on it carries on.
        if ("off".equals(m)) { if (done != null) h.post(done); return; }
        List<Object> q = new ArrayList<>();
        for (String n : names) q.add(n);
        play(c, m, q, done);
    }

    static synchronized void play(Context c, final String mode, List<Object> items, final Runnable done) {
        // If a session is running with fewer than 10 pending items, the new items are appended;
        // otherwise the old session is cut off and a new one begins.
        boolean incoming = busy && queue != null && queue.size() < 10;
        // stop already raises gen, and this raises it again; either way every callback of the old
        // session now sees a stale stamp.
        if (!incoming) { stop(); gen++; }
        // In TTS modes each key becomes its localized sentence wrapped in a StringBuilder so next
        // speaks it. Keys with no text are dropped, and existing StringBuilders such as title
        // chunks pass through.
        if (isTts(mode)) {
            List<Object> mapped = new ArrayList<>();
            for (Object it : items) {
                if (it instanceof String) {
                    String line = line((String) it, langOf(c));
                    if (!line.isEmpty()) mapped.add(new StringBuilder(line));
                } else mapped.add(it);
            }
            items = mapped;
        }
        if (incoming) {
            queue.addAll(items);
            // On append, the first session's done is kept unless it had none.
            if (onDone == null) onDone = done;
            // Pointing items at the whole queue makes the TTS check below cover the pending items
            // too.
            items = queue;
        } else { queue = items; onDone = done; busy = true; }

        // The callbacks capture the application context rather than the passed one.
        final Context app = c.getApplicationContext();
        final int myGen = gen;
        boolean needTts = isTts(mode);
        // Even recorded modes may carry StringBuilder text, such as title chunks, so the engine is
        // started whenever any is present.
        for (Object it : items) if (it instanceof StringBuilder) needTts = true;
        if (needTts) initTts(app, wantOf(mode));
        // Only a new session starts the chain; appended items are picked up by the chain that is
        // already running.
        if (!incoming) next(app, mode, myGen);
    }

    static void next(final Context c, final String mode, final int stamp) {
        if (stamp != gen) return;
        // An empty queue ends the session: busy clears, and done is taken and cleared before it is
        // posted, so it runs once.
        if (queue.isEmpty()) { busy = false; Runnable d = onDone; onDone = null; if (d != null) h.post(d); return; }
        Object item = queue.remove(0);
        if (item instanceof StringBuilder) { sayTts(c, mode, item.toString(), stamp); return; }
        final String name = (String) item;
        final int id = res(c, mode, name);
        // A missing clip is skipped by recursing straight to the next item.
        if (id == 0) { next(c, mode, stamp); return; }
        try {
            mp = new MediaPlayer();
            // Alarm usage routes the clip through the alarm stream and its volume.
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mp.setDataSource(c, Uri.parse("android.resource://" + c.getPackageName() + "/" + id));
            // The player is released, but mp is cleared only if it still points at this player,
            // since stop or a newer item may have replaced it. A 120 ms gap follows before the
            // next item.
            mp.setOnCompletionListener(p -> { p.release(); if (mp == p) mp = null; h.postDelayed(() -> next(c, mode, stamp), 120); });
            // Returning true marks the error handled, so the completion listener does not also
            // fire and advance the queue twice.
            mp.setOnErrorListener((p, w, extra) -> { p.release(); if (mp == p) mp = null; next(c, mode, stamp); return true; });
            // prepare is synchronous, so setup failures land in the catch below, which skips the
            // item.
            mp.prepare(); mp.start();
            Log.i(TAG, "play v_" + mode + "_" + name);
        } catch (Exception e) { Log.w(TAG, "play failed " + name + " " + e); next(c, mode, stamp); }
    }

    // ---------- tts ----------
    static String selLang = "hinglish";   // langOf ka last value — applyVoice Store read nahi karta

    /**
     * "female" is tested before "male" because it contains "male". Name fragments are matched as
     * substrings, and an unrecognized name returns "".
     */
    static String genderOf(String nl) {
        String n = nl == null ? "" : nl.toLowerCase(Locale.ENGLISH);
        if (n.contains("female")) return "female";
        String[]fem={"hia","ahp","cxx","heera","kalpana","veena","swara","neerja","aditi","priya","dhwani"};
        for (String f : fem) if (n.contains(f)) return "female";
        if (n.contains("male")) return "male";
        String[]mal={"hid","ravi","hemant","madhur","prabhat","niranjan"};
        for (String m : mal) if (n.contains(m)) return "male";
        return "";
    }
    static String lastLang = "", lastGender = "";
    /**
     * Set by applyVoice, by the engine init callback and by the whenTts timeout to describe the
     * last voice choice and engine state.
     */
    static boolean lastFound, lastFallback, lastNone, lastEngine = true;

    static void initTts(final Context c) { initTts(c, "default"); }
    /**
     * If the engine is ready, the voice is reapplied at once. If it exists but is not ready, the
     * call returns and the init callback later applies lastGender, so the latest request wins. A
     * failed init leaves tts non-null and ttsReady false, so the engine is never re-created, and
     * sayTts skips text after its wait.
     */
    static void initTts(final Context c, String gender) {
        langOf(c);
        lastGender = gender;
        if (tts != null && ttsReady) { applyVoice(tts, gender); return; }
        if (tts != null) return;
        tts = new TextToSpeech(c, status -> {
            if (status != TextToSpeech.SUCCESS) { lastEngine = false; return; }
            // An applyVoice failure still marks the engine ready, so speech goes ahead with the
            // engine's own voice.
            try { applyVoice(tts, lastGender); ttsReady = true; } catch (Exception e) { ttsReady = true; }
        });
    }

    /** Engine+voice ready hone ke baad niklo (ya ≤3s timeout). */
    static void whenTts(final Context c, String mode, final Runnable then) {
        initTts(c.getApplicationContext(), wantOf(mode));
        final long t0 = System.currentTimeMillis();
        // Polls every 120 ms. Past 3000 ms it records that no engine or voice is available and
        // runs then anyway, so the caller is never left waiting.
        h.post(new Runnable() { public void run() {
            if (ttsReady || System.currentTimeMillis() - t0 > 3000) {
                if (!ttsReady) { lastEngine = false; lastFound = lastFallback = false; lastNone = true; lastLang = ""; }
                then.run();
            } else h.postDelayed(this, 120);
        }});
    }

    static void sayTts(final Context c, final String mode, final String text, final int stamp) {
        // With no engine the text item is skipped.
        if (tts == null) { next(c, mode, stamp); return; }
        if (!ttsReady) {
            final long t0 = System.currentTimeMillis();
            // Polls every 150 ms and gives up after about 2500 ms by skipping the item. It stops
            // quietly if the session was replaced.
            h.postDelayed(new Runnable() { public void run() {
                if (stamp != gen) return;
                if (ttsReady) sayTts(c, mode, text, stamp);
                else if (System.currentTimeMillis() - t0 > 2500) next(c, mode, stamp);
                else h.postDelayed(this, 150);
            }}, 150);
            return;
        }
        try {
            // The listener is set again for each utterance, so its callbacks carry this item's
            // stamp. They are posted to the main handler so next runs there.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String id) {}
                public void onDone(String id) { h.post(() -> next(c, mode, stamp)); }
                public void onError(String id) { h.post(() -> next(c, mode, stamp)); }
            });
            Bundle p = new Bundle();
            p.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, android.media.AudioManager.STREAM_ALARM);
            // QUEUE_ADD keeps any utterance still sounding, and the alarm stream matches the clip
            // playback.
            tts.speak(text, TextToSpeech.QUEUE_ADD, p, "y" + stamp);
            Log.i(TAG, "tts " + text);
        } catch (Exception e) { next(c, mode, stamp); }
    }

    static synchronized void stop() {
        // Raising gen makes every pending completion, poll or utterance callback of the old
        // session a no-op. onDone is neither run nor cleared here; the next play overwrites it.
        gen++; busy = false; queue = new ArrayList<>();
        // Each step has its own try, so a player in a bad state is still released and dropped.
        if (mp != null) { try { mp.stop(); } catch (Exception e) {} try { mp.release(); } catch (Exception e) {} mp = null; }
        if (tts != null) { try { tts.stop(); } catch (Exception e) {} }
    }

    /** Long text ko sentence boundaries pe todo, har chunk max 140 chars. */
    static void addChunks(List<Object> items, String text) {
        if (text == null) return;
        String t = text.trim();
        if (t.isEmpty()) return;
        // Splits after ., !, ? or the danda when whitespace follows, keeping the punctuation on
        // the sentence.
        String[] parts = t.split("(?<=[.!?।])\\s+");
        for (String p0 : parts) {
            String p = p0.trim();
            // Long pieces are cut at the last space at or before index 140. If that space is
            // before index 50 or missing (-1), the cut is hard at 140. For example, a
            // 200-character run whose last such space is at 30 becomes chunks of 140 and 60.
            while (p.length() > 140) {
                int cut = p.lastIndexOf(' ', 140);
                if (cut < 50) cut = 140;
                String head = p.substring(0, cut).trim();
                if (!head.isEmpty()) items.add(new StringBuilder(head));
                p = p.substring(cut).trim();
            }
            if (!p.isEmpty()) items.add(new StringBuilder(p));
        }
    }

    /**
     * Auto-score every installed TTS voice for the chosen language.
     * The voice locale must match the language spoken (hi-IN / en-IN / gu-IN);
     * wanted gender, quality, offline use and latency adjust the score.
     */
    static void applyVoice(TextToSpeech t, String gender) {
        String lang = selLang != null ? selLang : "hinglish";
        String wantGender = gender != null ? gender : "default";
        android.speech.tts.Voice best = null; int bestScore = -1; String bestGender = "";
        // Voices the score rejects (-1) and voices not installed are skipped.
        Set<android.speech.tts.Voice> all = t.getVoices();
        if (all != null) for (android.speech.tts.Voice v : all) {
            Locale loc = v.getLocale();
            if (loc == null) continue;
            int langScore = scoreVoice(lang, loc.getLanguage(), loc.getCountry());
            if (langScore < 0) continue;
            Set<String> feats = v.getFeatures();
            if (feats != null && feats.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
            String nl = v.getName() == null ? "" : v.getName().toLowerCase(Locale.ENGLISH);
            String vg = genderOf(nl);
            int score = langScore;
            // A gender preference adds 25 for a match and subtracts 25 for a known mismatch;
            // voices of unknown gender get neither.
            if ("male".equals(wantGender) || "female".equals(wantGender)) {
                if (wantGender.equals(vg)) score += 25;
                else if (!vg.isEmpty()) score -= 25;
            }
            // Quality /20 and latency /100 are small adjustments: QUALITY_VERY_HIGH 500 adds 25,
            // and LATENCY_NORMAL 300 subtracts 3. For example, an offline hi-IN female voice
            // wanted as female, with quality 400 and latency 300, scores 100+25+20+6−3 = 148.
            score += v.getQuality() / 20;
            if (!v.isNetworkConnectionRequired()) score += 6;     // offline-first
            score -= v.getLatency() / 100;
            // The comparison is strict, so on a tie the voice seen first in the set stays.
            // bestScore starts at −1, so any voice that passed the language filter can win.
            if (score > bestScore) { bestScore = score; best = v; bestGender = vg; }
        }
        boolean wanted = "male".equals(wantGender) || "female".equals(wantGender);
        if (best != null) {
            t.setVoice(best);
            lastNone = false;
            lastFound = wanted && wantGender.equals(bestGender);
            lastFallback = wanted && !lastFound;
            lastLang = best.getLocale().toLanguageTag();
        } else {
            lastNone = true; lastFound = false; lastFallback = wanted; lastLang = "";
            // With no usable voice, only the locale is set: hi-IN for hi and hinglish, en-IN or
            // gu-IN otherwise.
            String tag = "hi";
            if ("en".equals(lang)) tag = "en";
            else if ("gu".equals(lang)) tag = "gu";
            t.setLanguage(new Locale(tag, "IN"));
        }
        // Rate and pitch are reset on every apply, whichever branch ran.
        t.setSpeechRate(0.95f);
        t.setPitch(1.0f);
        Log.i(TAG,"tts lang="+lang+" want="+wantGender+" found="+lastFound+" fallback="+lastFallback+" voiceLang="+lastLang);
    }

    static String clean(String s) {
        if (s == null) return "";
        // Strips "other symbol" characters such as emoji, plus unassigned code points, so they are
        // not read aloud.
        return s.replaceAll("[\\p{So}\\p{Cn}]", "").trim();
    }

    /** Current content language (for desc speak + TTS). */
    static String langOf(Context c) {
        String l = Store.settings(c).optString("lang", "hinglish");
        // Unknown values become hinglish. Setting selLang here is a side effect that applyVoice
        // depends on.
        if (!"en".equals(l) && !"hi".equals(l) && !"gu".equals(l)) l = "hinglish";
        selLang = l;
        return l;
    }

    /**
     * Unprefixed keys hold the Hinglish text; the "en:", "hi:" and "gu:" prefixes hold the other
     * languages.
     */
    static final HashMap<String, String> TTS_TEXT = new HashMap<>();
    static {
        TTS_TEXT.put("greet_morning", "Suprabhat ji."); TTS_TEXT.put("greet_afternoon", "Namaste ji."); TTS_TEXT.put("greet_evening", "Shubh sandhya ji."); TTS_TEXT.put("greet_hello", "Namaste ji.");
        TTS_TEXT.put("pre_day", "Aapka reminder aane wala hai."); TTS_TEXT.put("pre_60", "Ek ghante mein yaad dilana tha."); TTS_TEXT.put("pre_30", "Aadha ghanta baaki hai."); TTS_TEXT.put("pre_15", "Pandrah minute baaki hain."); TTS_TEXT.put("pre_10", "Das minute baaki hain."); TTS_TEXT.put("pre_5", "Paanch minute mein.");
        TTS_TEXT.put("main_birthday", "Aaj kisi ka birthday hai. Unhe wish karna mat bhoolna."); TTS_TEXT.put("main_water", "Paani peena yaad rakhiye. Ek glass abhi."); TTS_TEXT.put("main_medicine", "Dawai ka time ho gaya hai."); TTS_TEXT.put("main_followup", "Follow-up ka time ho gaya hai. Customer ko call ya message karein."); TTS_TEXT.put("main_call", "Call karne ka time ho gaya hai."); TTS_TEXT.put("main_meeting", "Meeting ka time ho gaya hai."); TTS_TEXT.put("main_payment", "Payment ka reminder hai. Check kar lijiye."); TTS_TEXT.put("main_alarm", "Utho, alarm ka time ho gaya hai."); TTS_TEXT.put("main_generic", "Aapka reminder aa gaya hai.");
        TTS_TEXT.put("title_lead", "Reminder hai:");
        TTS_TEXT.put("snooze_5", "Theek hai, paanch minute baad yaad dilaunga."); TTS_TEXT.put("snooze_10", "Theek hai, das minute baad yaad dilaunga."); TTS_TEXT.put("snooze_15", "Theek hai, pandrah minute baad yaad dilaunga."); TTS_TEXT.put("snooze_30", "Theek hai, aadhe ghante baad yaad dilaunga.");
        TTS_TEXT.put("water_drank", "Shabaash, paani pi liya."); TTS_TEXT.put("water_goal", "Aaj ka paani ka goal poora ho gaya. Shabaash!"); TTS_TEXT.put("done", "Ho gaya. Shabaash.");
        TTS_TEXT.put("preview", "Ye aapki awaaz ka preview hai. Reminder aise bolega.");

        TTS_TEXT.put("en:greet_morning", "Good morning."); TTS_TEXT.put("en:greet_afternoon", "Hello."); TTS_TEXT.put("en:greet_evening", "Good evening."); TTS_TEXT.put("en:greet_hello", "Hello.");
        TTS_TEXT.put("en:pre_day", "Your reminder is coming up."); TTS_TEXT.put("en:pre_60", "You asked to be reminded in an hour."); TTS_TEXT.put("en:pre_30", "Half an hour left."); TTS_TEXT.put("en:pre_15", "Fifteen minutes left."); TTS_TEXT.put("en:pre_10", "Ten minutes left."); TTS_TEXT.put("en:pre_5", "In five minutes.");
        TTS_TEXT.put("en:main_birthday", "It is someone's birthday today. Do not forget to wish them."); TTS_TEXT.put("en:main_water", "Remember to drink water. Have a glass now."); TTS_TEXT.put("en:main_medicine", "It is time for your medicine."); TTS_TEXT.put("en:main_followup", "It is time to follow up. Call or message the customer."); TTS_TEXT.put("en:main_call", "It is time to make the call."); TTS_TEXT.put("en:main_meeting", "It is time for your meeting."); TTS_TEXT.put("en:main_payment", "This is a payment reminder. Please check."); TTS_TEXT.put("en:main_alarm", "Wake up, it is alarm time."); TTS_TEXT.put("en:main_generic", "Your reminder is here.");
        TTS_TEXT.put("en:title_lead", "Reminder:");
        TTS_TEXT.put("en:preview", "This is your voice preview. Your reminder will sound like this.");
        TTS_TEXT.put("en:snooze_5", "Okay, I will remind you again in five minutes."); TTS_TEXT.put("en:snooze_10", "Okay, I will remind you again in ten minutes."); TTS_TEXT.put("en:snooze_15", "Okay, I will remind you again in fifteen minutes."); TTS_TEXT.put("en:snooze_30", "Okay, I will remind you again in half an hour.");
        TTS_TEXT.put("en:water_drank", "Well done, you drank water."); TTS_TEXT.put("en:water_goal", "Today's water goal is complete. Well done!"); TTS_TEXT.put("en:done", "Done. Well done.");

        TTS_TEXT.put("hi:greet_morning", "सुप्रभात जी।"); TTS_TEXT.put("hi:greet_afternoon", "नमस्ते जी।"); TTS_TEXT.put("hi:greet_evening", "शुभ संध्या जी।"); TTS_TEXT.put("hi:greet_hello", "नमस्ते जी।");
        TTS_TEXT.put("hi:pre_day", "आपका रिमाइंडर आने वाला है।"); TTS_TEXT.put("hi:pre_60", "एक घंटे में याद दिलाना था।"); TTS_TEXT.put("hi:pre_30", "आधा घंटा बाकी है।"); TTS_TEXT.put("hi:pre_15", "पंद्रह मिनट बाकी हैं।"); TTS_TEXT.put("hi:pre_10", "दस मिनट बाकी हैं।"); TTS_TEXT.put("hi:pre_5", "पाँच मिनट में।");
        TTS_TEXT.put("hi:main_birthday", "आज किसी का जन्मदिन है। उन्हें बधाई देना मत भूलना।"); TTS_TEXT.put("hi:main_water", "पानी पीना याद रखिए। एक गिलास अभी।"); TTS_TEXT.put("hi:main_medicine", "दवाई का समय हो गया है।"); TTS_TEXT.put("hi:main_followup", "फ़ॉलो-अप का समय हो गया है। ग्राहक को कॉल या संदेश करें।"); TTS_TEXT.put("hi:main_call", "कॉल करने का समय हो गया है।"); TTS_TEXT.put("hi:main_meeting", "मीटिंग का समय हो गया है।"); TTS_TEXT.put("hi:main_payment", "भुगतान का रिमाइंडर है। जाँच कर लीजिए।"); TTS_TEXT.put("hi:main_alarm", "उठो, अलार्म का समय हो गया है।"); TTS_TEXT.put("hi:main_generic", "आपका रिमाइंडर आ गया है।");
        TTS_TEXT.put("hi:title_lead", "रिमाइंडर है:");
        TTS_TEXT.put("hi:preview", "यह आपकी आवाज़ का प्रीव्यू है। रिमाइंडर ऐसे बोलेगा।");
        TTS_TEXT.put("hi:snooze_5", "ठीक है, पाँच मिनट बाद याद दिलाऊँगी।"); TTS_TEXT.put("hi:snooze_10", "ठीक है, दस मिनट बाद याद दिलाऊँगी।"); TTS_TEXT.put("hi:snooze_15", "ठीक है, पंद्रह मिनट बाद याद दिलाऊँगी।"); TTS_TEXT.put("hi:snooze_30", "ठीक है, आधे घंटे बाद याद दिलाऊँगी।");
        TTS_TEXT.put("hi:water_drank", "शाबाश, पानी पी लिया।"); TTS_TEXT.put("hi:water_goal", "आज का पानी का लक्ष्य पूरा हो गया। शाबाश!"); TTS_TEXT.put("hi:done", "हो गया। शाबाश।");

        TTS_TEXT.put("gu:greet_morning", "સુપ્રભાત જી."); TTS_TEXT.put("gu:greet_afternoon", "નમસ્તે જી."); TTS_TEXT.put("gu:greet_evening", "શુભ સાંજ જી."); TTS_TEXT.put("gu:greet_hello", "નમસ્તે જી.");
        TTS_TEXT.put("gu:pre_day", "તમારું રિમાઇન્ડર આવવાનું છે."); TTS_TEXT.put("gu:pre_60", "એક કલાકમાં યાદ કરાવવાનું હતું."); TTS_TEXT.put("gu:pre_30", "અડધો કલાક બાકી છે."); TTS_TEXT.put("gu:pre_15", "પંદર મિનિટ બાકી છે."); TTS_TEXT.put("gu:pre_10", "દસ મિનિટ બાકી છે."); TTS_TEXT.put("gu:pre_5", "પાંચ મિનિટમાં.");
        TTS_TEXT.put("gu:main_birthday", "આજે કોઈનો જન્મદિવસ છે. તેમને શુભેચ્છા આપવાનું ભૂલશો નહીં."); TTS_TEXT.put("gu:main_water", "પાણી પીવાનું યાદ રાખો. એક ગ્લાસ અત્યારે."); TTS_TEXT.put("gu:main_medicine", "દવાનો સમય થઈ ગયો છે."); TTS_TEXT.put("gu:main_followup", "ફોલો-અપનો સમય થઈ ગયો છે. ગ્રાહકને કોલ અથવા સંદેશ કરો."); TTS_TEXT.put("gu:main_call", "કોલ કરવાનો સમય થઈ ગયો છે."); TTS_TEXT.put("gu:main_meeting", "મીટિંગનો સમય થઈ ગયો છે."); TTS_TEXT.put("gu:main_payment", "ચુકવણીનું રિમાઇન્ડર છે. તપાસી લો."); TTS_TEXT.put("gu:main_alarm", "ઉઠો, એલાર્મનો સમય થઈ ગયો છે."); TTS_TEXT.put("gu:main_generic", "તમારું રિમાઇન્ડર આવી ગયું છે.");
        TTS_TEXT.put("gu:title_lead", "રિમાઇન્ડર છે:");
        TTS_TEXT.put("gu:preview", "આ તમારા અવાજનું પ્રિવ્યૂ છે. રિમાઇન્ડર આવી રીતે બોલશે.");
        TTS_TEXT.put("gu:snooze_5", "બરાબર, પાંચ મિનિટ પછી યાદ કરાવીશ."); TTS_TEXT.put("gu:snooze_10", "બરાબર, દસ મિનિટ પછી યાદ કરાવીશ."); TTS_TEXT.put("gu:snooze_15", "બરાબર, પંદર મિનિટ પછી યાદ કરાવીશ."); TTS_TEXT.put("gu:snooze_30", "બરાબર, અડધા કલાક પછી યાદ કરાવીશ.");
        TTS_TEXT.put("gu:water_drank", "શાબાશ, પાણી પી લીધું."); TTS_TEXT.put("gu:water_goal", "આજનો પાણીનો લક્ષ્ય પૂરો થઈ ગયો. શાબાશ!"); TTS_TEXT.put("gu:done", "થઈ ગયું. શાબાશ.");
    }
    /** content language ke liye desc line (fallback: Hinglish line). */
    static String line(String key, String lang) {
        if (lang == null || "hinglish".equals(lang)) return TTS_TEXT.containsKey(key) ? TTS_TEXT.get(key) : "";
        String k = lang + ":" + key;
        // For lang "gu" and key "preview", it looks up "gu:preview". A missing prefixed key falls
        // back to the Hinglish line, and then to "", which play drops.
        return TTS_TEXT.containsKey(k) ? TTS_TEXT.get(k) : (TTS_TEXT.containsKey(key) ? TTS_TEXT.get(key) : "");
    }

    /** Chuni hui voice ka sample sunao, proper structure. */
    static void preview(final Context c, String mode) {
        // Off or null becomes aisha, so a preview always makes sound. The mode passed in is used
        // instead of the stored setting.
        if (mode == null || "off".equals(mode)) mode = "aisha";
        List<Object> items = new ArrayList<>();
        items.add("preview");
        play(c, mode, items, null);
    }

    /**
     * Language score of a voice:
     * - en -> English, pref en-IN
     * - gu -> Gujarati, pref gu-IN
     * - hi/hinglish -> Hindi, pref hi-IN, tolerate en-IN
     */
    static int scoreVoice(String lang, String voiceLang, String voiceCountry) {
        // Both hi and hinglish want Hindi.
        String want = "hi";
        if (lang != null) {
            if ("en".equals(lang)) want = "en";
            else if ("gu".equals(lang)) want = "gu";
        }
        boolean india = "IN".equals(voiceCountry);
        // Examples: for hinglish, hi-IN → 100, en-IN → 85, en-US → 25, ta-IN → 45, fr-FR → −1. For
        // en, en-GB → 85 and hi-IN → 60. For gu, gu with no IN country → 92.
        if (want.equals(voiceLang)) {
            if (india) return 100;            // e.g. hi-IN for hi, gu-IN for gu
            return ("en".equals(want)) ? 85 : 92;   // other regional is okay if country missing
        }
        if ("hinglish".equals(lang) && "en".equals(voiceLang)) {
            return india ? 85 : 25;           // en-IN-ish is the best Hinglish fallback
        }
        if (!india) {
            if ("en".equals(voiceLang)) return 25;
            return -1;
        }
        return ("hi".equals(voiceLang) || "en".equals(voiceLang)) ? 60 : 45; // last resort only
    }

    // ---------- high-level: sab sequence ek call ----------
    static void speakReminder(Context c, String titleStr, String cid, String kind,
                              boolean call, boolean followup, String style, long minLeft) {
        String m = voice(c); if ("off".equals(m)) return;
        langOf(c);
        // More than 2 minutes left plays a lead-time line instead of the main line, so minLeft 20
        // gives pre_15 and minLeft 2 gives the main line.
        String mainK = minLeft > 2 ? preLine(minLeft)
                : mainLine(cid, kind, titleStr, call, followup, style);
        // split title into task + description
        String task = "", desc = "";
        if (titleStr != null) {
            // The title splits on a spaced em dash: the first segment is the task, and the
            // cleaned, non-empty rest are joined with ". " into the description.
            String[] seg = titleStr.split(" — ");
            if (seg.length > 0) {
                task = clean(seg[0]);
                StringBuilder d = new StringBuilder();
                for (int i = 1; i < seg.length; i++){ String s=clean(seg[i]); if(!s.isEmpty()){ if(d.length()!=0) d.append(". "); d.append(s);} }
                desc = d.toString();
            }
        }
        List<Object> items = new ArrayList<>();
        items.add(greeting());
        items.add(mainK);
        // The lead-in is spoken only when there is a task to follow it.
        if (!task.isEmpty()) items.add("title_lead");
        // Naam+Kaam natural ek jumla, description bhi ek jumla.
        StringBuilder line = new StringBuilder();
        if (!task.isEmpty()) { line.append(task); if (!desc.isEmpty()) { line.append(". "); line.append(desc); } }
        else { line.append(desc); }
        // Title text goes in as StringBuilder chunks, so it is spoken by TTS even in recorded
        // modes.
        addChunks(items, line.toString());
        play(c, m, items, null);
    }
}
