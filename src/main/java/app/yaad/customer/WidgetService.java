/*
 * Feeds the list widgets their rows. The launcher gets a Factory from onGetViewFactory, calls
 * onDataSetChanged to reload it, then asks for each row by position. A reload runs
 * WidgetData.compute and keeps its items and its now, which relDay uses for past items. The
 * "small" extra set in YaadWidget.draw picks the compact row, which has no subtitle and no call or
 * wa buttons.
 */
package app.yaad.customer;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/** Feeds the list widgets their rows. The factory never throws. */
public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext(), intent.getBooleanExtra("small", false));
    }

    static class Factory implements RemoteViewsFactory {
        final Context ctx;
        final boolean small;
        /**
         * Replaced as a whole on each reload, never changed in place.
         */
        List<WidgetData.Item> items = new ArrayList<>();
        long now;

        Factory(Context c, boolean small) { ctx = c; this.small = small; }

        public void onCreate() { }

        public void onDataSetChanged() {
            try {
                WidgetData w = WidgetData.compute(ctx, System.currentTimeMillis());
                items = w.items;
                now = w.now;
            } catch (Throwable t) {
                // After a failed reload the list shows empty, not the previous rows.
                items = new ArrayList<>();
            }
        }

        public void onDestroy() { items = new ArrayList<>(); }
        public int getCount() { return items.size(); }
        public int getViewTypeCount() { return 1; }
        /**
         * Ids come from the reminder id's hash so rows stay matched across reloads; a position
         * past the end falls back to the position itself.
         */
        public long getItemId(int pos) { return pos < items.size() ? items.get(pos).id.hashCode() : pos; }
        public boolean hasStableIds() { return true; }
        public RemoteViews getLoadingView() { return null; }

        public RemoteViews getViewAt(int pos) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), small ? R.layout.widget_row_small : R.layout.widget_row);
            // An out-of-range position gets the bare row layout, with nothing filled in.
            if (pos >= items.size()) return v;
            try {
                WidgetData.Item it = items.get(pos);
                String nm = it.name.length() > 0 ? it.name : it.title;
                String sub;
                // Done rows show a check mark in place of a time.
                if (it.done) sub = "\u2713";
                else if (!it.today) {
                    // Rows from earlier days get a relative day label; relDay returns empty for
                    // today, so the time is shown then.
                    String d = WidgetData.relDay(it.at, now);
                    sub = d.length() > 0 ? d : WidgetData.timeStr(it.at);
                } else sub = WidgetData.timeStr(it.at);
                v.setTextViewText(R.id.w_time, sub);
                v.setTextViewText(R.id.w_title, (it.bday ? "\uD83C\uDF82 " : "") + nm); // 🎂
                // Overdue rows use a fixed ARGB colour; other rows take a colour resource chosen
                // by done state.
                v.setInt(R.id.w_time, "setTextColor",
                    it.over ? 0xFFFF5C8A : ctx.getResources().getColor(it.done ? R.color.w_text2 : R.color.w_time));
                v.setFloat(R.id.w_row, "setAlpha", it.done ? 0.5f : 1f);

                if (!small) {
                    // The subtitle is the title when a name fills the main line; for past rows
                    // without one, the time is used.
                    String ss = it.name.length() > 0 ? it.title : "";
                    if (ss.length() == 0 && !it.today) ss = WidgetData.timeStr(it.at);
                    if (it.over && it.today) ss = (ss.length() > 0 ? ss + " · " : "") + "beet gaya"; // "missed"
                    v.setTextViewText(R.id.w_sub, ss);
                    v.setViewVisibility(R.id.w_sub, ss.length() > 0 ? View.VISIBLE : View.GONE);

                    // Call and wa buttons appear only for a valid phone on a row that is not done.
                    boolean reachable = it.phone != null && Phone.valid(it.phone) && !it.done;
                    v.setViewVisibility(R.id.w_call, reachable ? View.VISIBLE : View.GONE);
                    v.setViewVisibility(R.id.w_wa, reachable ? View.VISIBLE : View.GONE);
                    // Each fill-in names the action for GoActivity.
                    if (reachable) {
                        v.setOnClickFillInIntent(R.id.w_call, fill("call", it));
                        v.setOnClickFillInIntent(R.id.w_wa, fill("wa", it));
                    }
                }
                // The whole row opens the reminder.
                v.setOnClickFillInIntent(R.id.w_row, fill("open", it));
            } catch (Throwable t) { }
            return v;
        }

        /**
         * Extras merged into the GoActivity template that draw sets on the list: go names the
         * action, and id, phone, text and at go with it.
         */
        Intent fill(String go, WidgetData.Item it) {
            Intent i = new Intent();
            i.putExtra("go", go);
            i.putExtra("id", it.id);
            i.putExtra("phone", it.phone);
            i.putExtra("text", it.waText);
            i.putExtra("at", it.at);
            return i;
        }
    }
}
