/*
 * Turns each TimelineItem of the caller's list into a plain TextView row showing its formatted
 * date, title and text, and highlights every occurrence of the current filter. A tap on a row
 * starts the entry editor for a result, passing the parent id and the item's id. The list is held
 * by reference and read on every bind and count, so the caller changes it and notifies the adapter
 * itself. setFilter only stores the text, and nothing is redrawn until rows are bound again.
 */
package timelinelist;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.DatabaseHelper;
import app.ui.DateFormatUtil;
import app.ui.ThemeUtils;
import gmin.app.reservations.pht.free.R;
import gmin.app.reservations.pht.free.timeline.ActTimeLineEntryEdit;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adapter over the caller's list of TimelineItem: date, title and text per row, matches of the
 * filter text highlighted. Tapping a row opens it in ActTimeLineEntryEdit (request 9301).
 */
public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ItemViewHolder> {

    private final Activity activity;
    private final ArrayList items;
    private final long parentId;
    private String filter = "";

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ItemViewHolder(TextView itemView) {
            super(itemView);
        }
    }

    public TimelineAdapter(Activity activity, DatabaseHelper db, ArrayList items, long parentId) {
        this.activity = activity;
        this.items = items;
        this.parentId = parentId;
    }

    public void setFilter(String filter) {
        // Null becomes empty, so the later toLowerCase and trim calls on filter never see null.
        this.filter = filter == null ? "" : filter;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(activity);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(24, 16, 24, 16);
        return new ItemViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The cast is needed because the list is raw; an element that is not a TimelineItem throws
        // ClassCastException here.
        final TimelineItem item = (TimelineItem) items.get(position);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(item.timeMillis);
        String text = DateFormatUtil.formatDate(activity, date) + "\n" + item.title + "\n" + item.text;
        SpannableString span = new SpannableString(text);
        // Queries with fewer than two non-blank characters mark nothing.
        for (int start = text.toLowerCase().indexOf(filter.toLowerCase()); filter.trim().length() >= 2 && start >= 0;
             start = text.toLowerCase().indexOf(filter.toLowerCase(), start + 1)) {
            // The search restarts at start + 1, so overlapping matches are all marked: filter "aa"
            // on "aaaa" marks matches at 0, 1 and 2. Each span covers filter.length() characters
            // from its match.
            span.setSpan(new BackgroundColorSpan(0x33BBBBBB), start, start + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(ThemeUtils.resolveColor(activity, R.attr.colorAppTxtHighlite)), start, start + filter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) holder.itemView).setText(span);
        // The listener is replaced on every bind, so a recycled row always opens the item now
        // bound to it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActTimeLineEntryEdit.class);
                intent.putExtra("pi", parentId);
                intent.putExtra("id", item.id);
                activity.startActivityForResult(intent, 9301);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
