/*
 * Shows a RecyclerView list of appointment rows built from a shared item list, and bindItem fills
 * each row with its date, title, colors and checkbox state. Tapping a row flips that item's
 * expanded flag, records the position and rebinds every row. An expanded row then gets edit and
 * calendar buttons and a details panel filled by AppointmentRowBinder, and only the tapped row
 * fades its panel in or out. Selection mode shows checkboxes whose state is kept in selectedIds as
 * appointment ids, so checks survive view recycling and rebinding.
 */
package app.appointments.ui;

import app.ui.DateFormatUtil;
import app.ui.ThemeUtils;
import app.ui.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.pht.free.AddEditReservationActivity;
import gmin.app.reservations.pht.free.CsAppMl24Activity;
import gmin.app.reservations.pht.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The adapter reads and changes the AppointmentItem objects in items directly, so per-row display
 * state such as expanded lives on the items rather than on the views.
 */
public class AppointmentAdapter extends RecyclerView.Adapter {

    private boolean expanded = false;
    /**
     * Position of the last tapped row, or -1 before any tap. bindItem animates only the row at
     * this position, so other rows switch at once when notifyDataSetChanged rebinds them.
     */
    private int expandedPosition = -1;
    /**
     * Ids of checked appointments, stored as Long. The getter returns this same list, so callers
     * see later checks and unchecks.
     */
    ArrayList selectedIds = new ArrayList();
    private boolean selectionMode = false;

    public ArrayList getSelectedIds() {
        return selectedIds;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }
    private Activity activity;
    private DatabaseHelper repository;
    /**
     * Static, so every adapter instance reads the list passed to the most recent constructor call.
     * The positions passed to bindItem index into it.
     */
    private static ArrayList items;
    private String searchText;

    public static class AppointmentViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;
        public AppointmentViewHolder(LinearLayout itemView) {
            super(itemView);
            rowLayout = itemView;
        }
    }

    /**
     * Both animations are built once here and shared by all rows. The fade-in runs 300 ms and the
     * fade-out 120 ms.
     */
    public AppointmentAdapter(Activity activity, DatabaseHelper repository, ArrayList items, String searchText) {
        this.activity = activity;
        this.repository = repository;
        AppointmentAdapter.items = items;
        this.searchText = searchText;

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(120);
    }

    Animation fadeInAnimation;
    Animation fadeOutAnimation;

    /**
     * Text colors come from theme attributes resolved against the activity, so they follow the
     * current theme. The left panel image takes the background resource chosen for the item when
     * the list was built.
     */
    private void bindColors(AppointmentViewHolder holder, int position) {
        holder.rowLayout.setBackgroundColor(0x112233);
        ((TextView)holder.rowLayout.findViewById(R.id.from_date_tv_trackid)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorAppTxt2));
        ((TextView)holder.rowLayout.findViewById(R.id.till_date_tv_trackid)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorAppTxtMn));
        ((TextView)holder.rowLayout.findViewById(R.id.apps_itemappsblock_main_title_tv)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorAppTxtL));
        ((TextView)holder.rowLayout.findViewById(R.id.apps_itemappsblock_main_companyvv_tv)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.colorApp6pxSeparator));
        ((ImageView)holder.rowLayout.findViewById(R.id.align_left_mainpanel)).setBackgroundResource(((AppointmentItem)items.get(position)).backgroundRes);
    }

    /**
     * Expanding fades the details in and returns; otherwise the panel fades out and is hidden
     * afterwards. For an expand, the caller makes the panel visible first.
     */
    public void toggleDetails(LinearLayout detailsLayout, boolean isExpand) {
        if (isExpand) {
            if (fadeInAnimation != null) {
                detailsLayout.startAnimation(fadeInAnimation);
                return;
            }
        }
        if (fadeOutAnimation != null) {
            // The panel is set to GONE only when the fade ends, so it stays on screen while its
            // alpha drops instead of vanishing at once.
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    detailsLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            detailsLayout.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Every visibility is reset first because a recycled holder may still show state from a
     * different row. In the collapsed row only the from-date, title and left panel are visible.
     */
    public void bindItem(AppointmentViewHolder holder, final int position) {
        (holder.rowLayout.findViewById(R.id.from_date_tv_trackid)).setVisibility(View.VISIBLE);
        (holder.rowLayout.findViewById(R.id.till_date_tv_trackid)).setVisibility(View.GONE);
        (holder.rowLayout.findViewById(R.id.apps_itemappsblock_main_title_tv)).setVisibility(View.VISIBLE);
        (holder.rowLayout.findViewById(R.id.apps_itemappsblock_main_companyvv_tv)).setVisibility(View.GONE);
        (holder.rowLayout.findViewById(R.id.align_left_mainpanel)).setVisibility(View.VISIBLE);

        // The stored time is in epoch milliseconds, and Calendar turns it into a date for
        // DateFormatUtil.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(((AppointmentItem)items.get(position)).timeMillis);

        ((TextView)holder.rowLayout.findViewById(R.id.from_date_tv_trackid)).setText(DateFormatUtil.formatDate(activity, calendar));
        ((TextView)holder.rowLayout.findViewById(R.id.till_date_tv_trackid)).setText("");

        ((TextView)holder.rowLayout.findViewById(R.id.apps_itemappsblock_main_title_tv)).setText(((AppointmentItem)items.get(position)).title);
        bindColors(holder, position);

        if (!selectionMode) {
            (holder.rowLayout.findViewById(R.id.checkbox_right_panel)).setVisibility(View.GONE);
        } else {
            (holder.rowLayout.findViewById(R.id.checkbox_right_panel)).setVisibility(View.VISIBLE);
            ((CheckBox)holder.rowLayout.findViewById(R.id.checkbox_selector_id)).setOnCheckedChangeListener(null);
            // The listener was cleared just above, so this setChecked call, which restores the box
            // from selectedIds, cannot fire a listener left by another row that used this recycled
            // view.
            if (selectedIds.contains(((AppointmentItem)items.get(position)).id)) {
                ((CheckBox)holder.rowLayout.findViewById(R.id.checkbox_selector_id)).setChecked(true);
            } else {
                ((CheckBox)holder.rowLayout.findViewById(R.id.checkbox_selector_id)).setChecked(false);
            }

            // The listener captures this bind's position, so it edits selectedIds for the
            // appointment now shown. The next bind replaces it.
            android.widget.CompoundButton.OnCheckedChangeListener cb = new android.widget.CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        selectedIds.add(Long.valueOf(((AppointmentItem)items.get(position)).id));
                    } else {
                        // Removes by value, so the boxed Long matches the Long added on check. An
                        // id that is not in the list leaves the list unchanged.
                        selectedIds.remove(Long.valueOf(((AppointmentItem)items.get(position)).id));
                    }
                }
            };

            ((CheckBox)holder.rowLayout.findViewById(R.id.checkbox_selector_id)).setOnCheckedChangeListener(cb);
        }

        // Flipping the flag on the item rather than the view keeps the expanded state across
        // recycling. notifyDataSetChanged then rebinds every row, and expandedPosition tells
        // bindItem which row to animate.
        holder.rowLayout.findViewById(R.id.main_appsitem_row_outer_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppointmentItem)items.get(position)).expanded = !((AppointmentItem)items.get(position)).expanded;
                expandedPosition = position;
                notifyDataSetChanged();
            }
        });

        // Expanded rows show the edit button, the calendar button and the details panel; collapsed
        // rows hide all three.
        if (((AppointmentItem)items.get(position)).expanded) {

            holder.rowLayout.findViewById(R.id.main_appsitem_edit_container).setVisibility(View.VISIBLE);
            holder.rowLayout.findViewById(R.id.main_appsitem_edit_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, AddEditReservationActivity.class);
                    intent.putExtra("appointment_db_id", ((AppointmentItem)items.get(position)).id);
                    // Started for a result, so the activity's onActivityResult receives the
                    // editor's outcome under this request code.
                    activity.startActivityForResult(intent, 8940);
                }
            });

            holder.rowLayout.findViewById(R.id.chip_contain).setVisibility(View.VISIBLE);
            holder.rowLayout.findViewById(R.id.chip_contain).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calendar.MONTH is zero-based, so m carries the month counted from 0; a March
                    // appointment, for example, sends m=2. y and d are sent as plain values.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(((AppointmentItem)items.get(position)).timeMillis);
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    Intent intent = new Intent(activity, CsAppMl24Activity.class);
                    intent.putExtra("y", year);
                    intent.putExtra("m", (int)month);
                    intent.putExtra("d", (int)day);
                    activity.startActivity(intent);
                }
            });

            // The details panel is rebuilt from the database on each bind of an expanded row. Mode
            // 0 selects the default styling in bindAppointment, which shows both date backgrounds
            // and both dates in italic.
            new AppointmentRowBinder().bindAppointment(activity, repository,
                (LinearLayout)holder.rowLayout.findViewById(R.id.apps_itemappschinese_scrolllistitemview), ((AppointmentItem)items.get(position)).id, searchText, 0);

            holder.rowLayout.findViewById(R.id.apps_itemappschinese_scrolllistitemview).setVisibility(View.VISIBLE);
            // Only the tapped row fades in; other expanded rows are simply visible when they are
            // rebound.
            if (expandedPosition == position) {
                toggleDetails((LinearLayout)holder.rowLayout.findViewById(R.id.apps_itemappschinese_scrolllistitemview), true);
            }
        } else {
            holder.rowLayout.findViewById(R.id.main_appsitem_edit_container).setVisibility(View.GONE);
            holder.rowLayout.findViewById(R.id.chip_contain).setVisibility(View.GONE);
            // The tapped row fades out, and toggleDetails hides it when the fade ends. Every other
            // collapsed row is hidden at once.
            if (expandedPosition == position) {
                toggleDetails((LinearLayout)holder.rowLayout.findViewById(R.id.apps_itemappschinese_scrolllistitemview), false);
            } else {
                holder.rowLayout.findViewById(R.id.apps_itemappschinese_scrolllistitemview).setVisibility(View.GONE);
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView adds the row to the parent itself. The root of
     * the row layout must be a LinearLayout for the cast and the holder.
     */
    @Override
    public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout rowLayout = (LinearLayout)inflater.inflate(R.layout.list_item_schedule_row_g2, parent, false);
        AppointmentViewHolder holder = new AppointmentViewHolder(rowLayout);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppointmentViewHolder viewHolder = (AppointmentViewHolder)holder;
        bindItem(viewHolder, position);
    }

    /**
     * Rebinds every row so the checkboxes appear or disappear. selectedIds is kept as it is when
     * the mode is turned off.
     */
    public void toggleSelectionMode() {
        selectionMode = !selectionMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }
}
