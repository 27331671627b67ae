/*
 * Builds a popup through PopupBuilder, fills its choice list with one button per entry and shows
 * it at the anchor in the current theme. Each button takes its entry's name, shown on one line and
 * cut with an ellipsis at the end, and a tap closes the popup before passing the entry id on to
 * callback.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import popup.PopupBuilder;

import java.util.ArrayList;

/**
 * Lists the entries (resources) that are not separators as buttons in their own colours and
 * reports the tapped entry's id as a Long in obj, as ItemListPopup does for servants.
 */
public abstract class TemplatePicker {

    public static void show(Activity activity, View anchor, DatabaseHelper db, final Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, 2131492930);
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(activity.getString(R.string.ui_pick_entry));
        LinearLayout list = builder.getContentView().findViewById(R.id.choice_list);
        // The inflated list is emptied first, so only the buttons added by this call appear.
        list.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Buttons span the full width, with a bottom margin of 0.52 of the dimension truncated to
        // whole pixels: a 20 px dimension gives 10.4, so 10 px.
        params.bottomMargin = (int) (activity.getResources().getDimensionPixelSize(2131165398) * 0.52f);

        ArrayList<EntryRow> entries = EntryQuery.getAll(activity, db);
        for (EntryRow entry : entries) {
            // Only rows whose resource-type value is 0 get a button; any other value skips the
            // row.
            if (entry.getValues().getAsInteger(activity.getString(R.string.db_column_resource_type)) != 0) continue;
            // Copied to a final local so that each button's listener reports its own entry's id.
            final long id = entry.getId();
            int background = entry.getValues().getAsInteger(activity.getString(R.string.etry_bkg_col));
            Button button = new Button(activity);
            // -1 marks an entry with no colour: the light rounded drawable with white text.
            if (background == -1) {
                button.setBackgroundResource(R.drawable.bkg_roundcorner_light);
                button.setTextColor(Color.WHITE);
            } else {
                // The stored integer is used directly as the background colour, and the text
                // colour comes from the entry's own text-colour column.
                button.setBackgroundColor(background);
                button.setTextColor(entry.getValues().getAsInteger(activity.getString(R.string.etry_txt_col)));
            }
            button.setSingleLine();
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setText(entry.getValues().getAsString(activity.getString(R.string.etry_name)));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before the id is posted, so it is gone whatever the
                    // callback then does.
                    popup.dismiss();
                    ItemListPopup.postItemSelection(v, callback, id);
                }
            });
            list.addView(button, params);
        }
        builder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
