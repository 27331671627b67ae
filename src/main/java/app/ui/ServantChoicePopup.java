/*
 * Shows a popup of rows fetched from one of three sources and reports the chosen row's id through
 * a Handler.Callback. showChoices checks the mode and query value, builds the popup through
 * PopupBuilder and adds a top divider, then loads rows: item links for queryValue in MODE_DEFAULT,
 * all owners in MODE_BY_OWNER, breeds for queryValue in MODE_BY_TYPE. Each row with a non-empty
 * label becomes a button through addChoiceButton, followed by a divider. A click dismisses the
 * popup and posts the row id as a Long through postSelection.
 */
package app.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import popup.PopupBuilder;

import java.util.ArrayList;

public abstract class ServantChoicePopup {

    /**
     * Values for queryType in showChoices. MODE_BY_OWNER ignores queryValue, so -1 is accepted
     * there; any value outside these three shows an empty popup with only the top divider.
     */
    public static int MODE_DEFAULT = 0;
    public static int MODE_BY_OWNER = 1;
    public static int MODE_BY_TYPE = 2;

    /**
     * Queues a Message carrying the id boxed as a Long; the callback runs on a later pass of the
     * calling thread's Looper, so the receiver casts message.obj to Long. Always returns true.
     */
    public static boolean postSelection(View view, final Handler.Callback callback, long answer) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.obj = new Long(answer);
        handler.sendMessage(message);
        return true;
    }

    /**
     * Appends one button and then one divider to choice_list, with the same styling as the name
     * buttons plus a leading icon. The click posts answer, the row id, not the label.
     */
    private static void addChoiceButton(final Activity activity,
                                        final PopupWindow popup,
                                        View contentView,
                                        String buttonLabel,
                                        final Handler.Callback mCallback,
                                        LinearLayout.LayoutParams params,
                                        final long answer,
                                        boolean isEnabled,
                                        LinearLayout.LayoutParams dividerParams) {

        Button button = new Button(activity);
        UiUtils.applyTextStyle(activity, button, 2131952875);
        button.setBackgroundResource(2131231701);
        button.setMinWidth(activity.getResources().getDimensionPixelSize(2131165396));
        button.setTextColor(UiUtils.resolveColor(activity, 2130969906));
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinHeight(activity.getResources().getDimensionPixelSize(2131165288));
        button.setPadding(activity.getResources().getDimensionPixelSize(2131165392),
                activity.getResources().getDimensionPixelSize(2131165391),
                activity.getResources().getDimensionPixelSize(2131165392),
                activity.getResources().getDimensionPixelSize(2131165391));

        // The icon depends on the theme index: an index of 4 or more picks the first drawable, 3
        // or below picks the second.
        if (UiUtils.getThemeIndex(activity) > 3) {
            // Zero for the top, right and bottom slots means no drawable there, so the icon shows
            // only on the left.
            button.setCompoundDrawablesWithIntrinsicBounds(2131231432, 0, 0, 0);
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(2131231431, 0, 0, 0);
        }

        button.setText(buttonLabel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // answer is the final parameter, so each listener keeps the id of its own row.
                postSelection(v, mCallback, answer);
            }
        });
        ((LinearLayout) contentView.findViewById(R.id.choice_list)).addView(button, params);

        Button divider = new Button(activity);
        divider.setBackgroundColor(activity.getColor(2131100516));
        ((LinearLayout) contentView.findViewById(R.id.choice_list)).addView(divider, dividerParams);
    }

    public static void showChoices(Activity activity, DatabaseHelper dbAdapter, View anchor, int queryType, long queryValue, Handler.Callback mCallback) {

        // Invalid requests
        if ((queryType == MODE_DEFAULT) && (queryValue == -1)) return;
        // MODE_DEFAULT and MODE_BY_TYPE need a real id; -1 returns before the popup is built, so
        // the callback never fires.
        if ((queryType == MODE_BY_TYPE) && (queryValue == -1)) return;

        // Build popup
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, 2131492930);
        View contentView = popupBuilder.getContentView();
        final PopupWindow popup = popupBuilder.getPopupWindow();
        // The title gets twice the side padding below it, the same as in the name popup.
        View topText = contentView.findViewById(R.id.popup_menu_title);

        // Add some extra padding in the title
        topText.setPadding(activity.getResources().getDimensionPixelSize(2131165391),
                activity.getResources().getDimensionPixelSize(2131165399),
                activity.getResources().getDimensionPixelSize(2131165391),
                activity.getResources().getDimensionPixelSize(2131165391) * 2);

        // Layout for each option button
        Resources resources = activity.getResources();
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayout.setMargins(resources.getDimensionPixelSize(2131165389),
                resources.getDimensionPixelSize(2131165389),
                resources.getDimensionPixelSize(2131165389),
                resources.getDimensionPixelSize(2131165389));
        LinearLayout.LayoutParams dividerTopLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(2131166131));
        // Only the top divider has a top margin; later dividers sit right under each button's
        // margin.
        dividerTopLayout.setMargins(activity.getResources().getDimensionPixelSize(2131165392),
                activity.getResources().getDimensionPixelSize(2131165398),
                activity.getResources().getDimensionPixelSize(2131165392), 0);
        LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(2131166131));
        dividerLayout.setMargins(activity.getResources().getDimensionPixelSize(2131165392), 0,
                activity.getResources().getDimensionPixelSize(2131165392), 0);

        ((LinearLayout) contentView.findViewById(R.id.choice_list)).removeAllViews();

        // Add a divider at the top of the list
        Button dividerTop = new Button(activity);
        dividerTop.setBackgroundColor(activity.getColor(2131100516));
        ((LinearLayout) contentView.findViewById(R.id.choice_list)).addView(dividerTop, dividerTopLayout);


        // Each branch sets its own title, loads its rows and reads the label from a different
        // column.
        if (queryType == MODE_DEFAULT) {
            // Add title
            popupBuilder.setTitle(activity.getString(2131887509));

            // SQL query
            ArrayList<EntryRow> result = ItemLinkDb.getItemLinks(queryValue, activity, dbAdapter);

            // Add answers
            for (EntryRow entry : result) {
                // The row id becomes the value posted when this button is tapped.
                long answer = entry.getId();
                String answerText = entry.getValues().getAsString(resources.getString(2131886622));
                // Rows with an empty label get no button; if every label is empty the popup shows
                // only the top divider.
                if (answerText.isEmpty()) continue;
                addChoiceButton(activity, popup, contentView, answerText, mCallback, buttonLayout, answer, false, dividerLayout);
            }
        } else if (queryType == MODE_BY_OWNER) {
            // Add title
            popupBuilder.setTitle(activity.getString(2131887522));

            // SQL query all
            ArrayList<EntryRow> result = OwnerRepository.getOwners(activity, dbAdapter);

            // Add answers
            for (EntryRow entry : result) {
                // Owners are not filtered, so queryValue plays no part in this branch.
                long answer = entry.getId();
                String answerText = entry.getValues().getAsString(resources.getString(2131886708));
                if (answerText.isEmpty()) continue;
                addChoiceButton(activity, popup, contentView, answerText, mCallback, buttonLayout, answer, false, dividerLayout);
            }
        } else if (queryType == MODE_BY_TYPE) {
            // Add title
            popupBuilder.setTitle(activity.getString(2131887510));

            // SQL query
            ArrayList<EntryRow> result = BreedStore.getBreeds(queryValue, activity, dbAdapter);

            // Add answers
            for (EntryRow entry : result) {
                // Breeds are fetched for the id passed in as queryValue.
                long answer = entry.getId();
                String answerText = entry.getValues().getAsString(resources.getString(2131886567));
                if (answerText.isEmpty()) continue;
                addChoiceButton(activity, popup, contentView, answerText, mCallback, buttonLayout, answer, false, dividerLayout);
            }
        }

        // Show popup
        popupBuilder.show(activity, anchor, UiUtils.getThemeIndex(activity));
    }
}
