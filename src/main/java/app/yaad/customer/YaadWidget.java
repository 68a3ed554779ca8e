/*
 * Renders both widget sizes and keeps them current. refreshAll computes one WidgetData snapshot,
 * draws every installed big and small widget from it, and tells each list to reload through
 * WidgetService. It then arms a one-shot alarm for nextTick, or cancels it when no widget is left.
 * The alarm broadcasts TICK back to onReceive, which runs refreshAll again, so each tick arms the
 * next.
 */
package app.yaad.customer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.view.View;

/**
 * "Aaj ke follow-up" and a compact twin of it (YaadWidgetSmall).
 *
 * Everything here swallows its errors: a widget refresh must never crash anything.
 */
public class YaadWidget extends AppWidgetProvider {

    /**
     * The action carried only by the tick alarm's own broadcast.
     */
    static final String TICK = "app.yaad.customer.WIDGET_TICK";

    boolean small() { return false; }

    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { refreshAll(ctx); }

    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        refreshAll(ctx);
    }

    public void onEnabled(Context ctx) {
        refreshAll(ctx);
    }

    public void onDisabled(Context ctx) {
        // The tick is pointless with no widget left.
        if (!anyWidgets(ctx)) cancelTick(ctx);
    }

    public void onReceive(Context ctx, Intent intent) {
        String a = intent == null ? null : intent.getAction();
        // These actions skip AppWidgetProvider's dispatch and just redraw everything.
        if (TICK.equals(a)
                || Intent.ACTION_DATE_CHANGED.equals(a) || Intent.ACTION_TIME_CHANGED.equals(a)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(a) || Intent.ACTION_LOCALE_CHANGED.equals(a)
                || Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            refreshAll(ctx);
            return;
        }
        // If the base dispatch throws, a full redraw runs instead.
        try { super.onReceive(ctx, intent); } catch (Throwable t) { refreshAll(ctx); }
    }

    /** One-line summary of the widget state. */
    static String dump(Context ctx) {
        // Recomputes from the live clock, so it may differ from what is on screen.
        WidgetData w = WidgetData.compute(ctx, System.currentTimeMillis());
        StringBuilder s = new StringBuilder()
            .append("total=").append(w.todayTotal)
            .append(" done=").append(w.todayDone)
            .append(" over=").append(w.overdue)
            .append(" date=").append(w.dateLabel)
            .append(" big=").append(ids(ctx, YaadWidget.class).length)
            .append(" small=").append(ids(ctx, YaadWidgetSmall.class).length)
            .append(" items=");
        for (WidgetData.Item it : w.items) {
            s.append("[").append(it.title).append("|").append(it.name).append("|").append(WidgetData.timeStr(it.at))
             .append(it.done ? "|done" : "").append(it.over ? "|over" : "").append("]");
        }
        return s.toString();
    }

    /**
     * Returns an empty array on failure, so callers can add lengths without checks.
     */
    static int[] ids(Context ctx, Class<?> provider) {
        try {
            return AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, provider));
        } catch (Throwable t) { return new int[0]; }
    }

    static boolean anyWidgets(Context ctx) {
        return ids(ctx, YaadWidget.class).length + ids(ctx, YaadWidgetSmall.class).length > 0;
    }

    // ------------------------------------------------------------------ rendering

    public static void refreshAll(Context ctx) {
        try {
            // Falls back to the given context when no application context is available.
            Context a = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            AppWidgetManager mgr = AppWidgetManager.getInstance(a);
            // One snapshot serves every instance, so both sizes show the same counts.
            WidgetData w = WidgetData.compute(a, System.currentTimeMillis());

            int[] big = ids(a, YaadWidget.class);
            int[] small = ids(a, YaadWidgetSmall.class);
            for (int id : big) draw(a, mgr, id, w, false);
            for (int id : small) draw(a, mgr, id, w, true);
            // Makes each list's Factory run onDataSetChanged and reload its rows.
            if (big.length > 0) mgr.notifyAppWidgetViewDataChanged(big, R.id.w_list);
            if (small.length > 0) mgr.notifyAppWidgetViewDataChanged(small, R.id.w_list);

            // While any widget exists, the tick is set again to the snapshot's next tick time.
            if (big.length + small.length > 0) armTick(a, w.nextTick());
            else cancelTick(a);
        } catch (Throwable t) { /* a widget refresh is never allowed to crash anything */ }
    }

    static void draw(Context a, AppWidgetManager mgr, int id, WidgetData w, boolean small) {
        try {
            RemoteViews v = new RemoteViews(a.getPackageName(), small ? R.layout.widget_small : R.layout.widget_big);

            // Today's items not yet done.
            int left = w.todayTotal - w.todayDone;
            if (small) {
                v.setTextViewText(R.id.w_num, String.valueOf(w.todayTotal));
                v.setTextViewText(R.id.w_date, w.dateLabel);
            } else {
                v.setTextViewText(R.id.w_count, "aaj " + w.todayTotal + " follow-up");
                // Example: todayTotal 5 and todayDone 2 add " · 3 baaki"; with nothing done yet,
                // or nothing due today, the date stands alone.
                v.setTextViewText(R.id.w_date, w.dateLabel + (w.todayTotal > 0 && left < w.todayTotal ? " \u00b7 " + left + " baaki" : ""));
            }
            v.setTextViewText(R.id.w_over, small ? "\u26a0 " + w.overdue : "\u26a0 " + w.overdue + " beet gaye");
            v.setViewVisibility(R.id.w_over, w.overdue > 0 ? View.VISIBLE : View.GONE);

            // The list. setData gives each appWidgetId its own factory intent, since intents that
            // differ only in extras are treated as equal.
            Intent svc = new Intent(a, WidgetService.class);
            svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            svc.putExtra("small", small);
            // The widget id in the extras makes each data URI unique, so every instance gets its
            // own factory.
            svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
            v.setRemoteAdapter(R.id.w_list, svc);
            v.setEmptyView(R.id.w_list, R.id.w_empty);

            // The row template gets filled in per item, so it is mutable from API 31.
            int mut = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            // Request codes 41 to 44 are all different, so the template, open, add and tick
            // PendingIntents never replace each other.
            v.setPendingIntentTemplate(R.id.w_list, PendingIntent.getActivity(a, 41,
                new Intent(a, GoActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | mut));

            // Both flags let a tap reuse a running MainActivity instead of stacking a new one.
            Intent ov = new Intent(a, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setData(Uri.parse("yaad://widget/open"));
            PendingIntent open = PendingIntent.getActivity(a, 42, ov, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
            // Header and empty-state open the app.
            v.setOnClickPendingIntent(R.id.w_head, open);
            v.setOnClickPendingIntent(R.id.w_empty, open);

            if (!small) {
                Intent add = new Intent(a, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setData(Uri.parse("yaad://widget/new"))
                    .putExtra("openReminder", "__new");
                // The "__new" extra asks MainActivity to open a new reminder.
                v.setOnClickPendingIntent(R.id.w_add, PendingIntent.getActivity(a, 43, add,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }

            // Replaces this instance's whole view with v.
            mgr.updateAppWidget(id, v);
        } catch (Throwable t) { }
    }

    // ------------------------------------------------------------------ the rollover tick

    static PendingIntent tickPi(Context a, boolean create) {
        // The fixed data and request code make create and lookup reach the same PendingIntent;
        // when create is false, FLAG_NO_CREATE yields null if none exists.
        Intent it = new Intent(a, YaadWidget.class).setAction(TICK).setData(Uri.parse("yaad://widget/tick"));
        int flags = (create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE)
            | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(a, 44, it, flags);
    }

    static void armTick(Context a, long at) {
        // RTC does not wake the device, so a tick due during sleep comes at the next wake; a
        // matching PendingIntent replaces any earlier tick.
        try { ((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, at, tickPi(a, true)); }
        catch (Throwable t) { }
    }

    static void cancelTick(Context a) {
        try {
            PendingIntent pi = tickPi(a, false);
            // The PendingIntent is cancelled as well, so a later lookup finds none.
            if (pi != null) { ((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).cancel(pi); pi.cancel(); }
        } catch (Throwable t) { }
    }

    // ------------------------------------------------------------------ adding the widget

    static boolean canPin(Context ctx) {
        // Pin requests need API 26 and a launcher that supports them.
        return Build.VERSION.SDK_INT >= 26 && AppWidgetManager.getInstance(ctx).isRequestPinAppWidgetSupported();
    }

    static boolean pin(Context ctx, boolean small) {
        if (!canPin(ctx)) return false;
        ComponentName cn = new ComponentName(ctx, small ? YaadWidgetSmall.class : YaadWidget.class);
        // Returns whether the launcher accepted the request; the user may still decline to place
        // the widget.
        return AppWidgetManager.getInstance(ctx).requestPinAppWidget(cn, null, null);
    }
}
