/*
 * Shows a popup of name buttons and reports the chosen button's text through a Handler.Callback.
 * showNameChoices checks the request, builds the popup through PopupBuilder, clears choice_list,
 * adds a top divider, then calls addNameButton once per option; each call appends a button and
 * then a divider, so the list alternates button and divider. In MODE_ALL two fixed string
 * resources are offered; in MODE_BY_NAME the pair shown depends on which of those two strings
 * queryValue equals. A click dismisses the popup and posts the label through postNameSelection.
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

public abstract class NameChoicePopup {

    /**
     * Values for queryType in showNameChoices, compared with ==. Any other value skips the checks
     * and both branches, so the popup shows with the top divider, no title set here and no
     * buttons.
     */
    public static int MODE_ALL = 0;
    public static int MODE_BY_NAME = 1;

    /**
     * Queues a Message whose obj is a new String with the answer's text, so the receiver casts
     * message.obj to String; the callback runs on a later pass of the calling thread's Looper.
     * Always returns true.
     */
    public static boolean postNameSelection(View view, final Handler.Callback callback, String answer) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.obj = new String(answer);
        handler.sendMessage(message);
        return true;
    }

    /**
     * Appends one styled button and then one divider to choice_list. The click reports buttonLabel
     * as a String, so the receiver gets the text, not the long answer.
     */
    private static void addNameButton(final Activity activity,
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
        // Minimum width and height keep short labels at a fixed tappable size.
        button.setMinWidth(activity.getResources().getDimensionPixelSize(2131165396));
        button.setTextColor(UiUtils.resolveColor(activity, 2130969906));
        // Long labels stay on one line and are cut at the end with an ellipsis.
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinHeight(activity.getResources().getDimensionPixelSize(2131165288));
        button.setPadding(activity.getResources().getDimensionPixelSize(2131165392),
                activity.getResources().getDimensionPixelSize(2131165391),
                activity.getResources().getDimensionPixelSize(2131165392),
                activity.getResources().getDimensionPixelSize(2131165391));

        button.setText(buttonLabel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before posting closes the popup before the queued callback runs.
                popup.dismiss();
                postNameSelection(v, mCallback, buttonLabel);
            }
        });
        ((LinearLayout) contentView.findViewById(R.id.choice_list)).addView(button, params);

        // The divider is a Button with only a background colour; its height comes from
        // dividerParams.
        Button divider = new Button(activity);
        divider.setBackgroundColor(activity.getColor(2131100516));
        ((LinearLayout) contentView.findViewById(R.id.choice_list)).addView(divider, dividerParams);
    }

    /**
     * Builds and shows the popup only after the checks below pass; otherwise nothing is shown and
     * the callback never fires.
     */
    public static void showNameChoices(Activity activity, DatabaseHelper dbAdapter, View anchor, int queryType, String queryValue, Handler.Callback mCallback) {

        // Invalid queries
        if (queryType == MODE_BY_NAME) {
            // In MODE_BY_NAME, queryValue must equal one of two string resources; null, empty or
            // any other text returns before the popup is built.
            if (queryValue == null || queryValue.isEmpty()) return;
            if (!queryValue.equals(activity.getString(2131886511)) &&
                    !queryValue.equals(activity.getString(2131886510))) {
                return;
            }
        }

        // Build popup
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, 2131492930);
        View contentView = popupBuilder.getContentView();
        final PopupWindow popup = popupBuilder.getPopupWindow();
        // The bottom padding is twice the side padding: with an 8px dimension the sides are 8 and
        // the bottom 16.
        View topText = contentView.findViewById(R.id.popup_menu_title);

        // Add some extra padding in the title
        topText.setPadding(activity.getResources().getDimensionPixelSize(2131165391),
                activity.getResources().getDimensionPixelSize(2131165399),
                activity.getResources().getDimensionPixelSize(2131165391),
                activity.getResources().getDimensionPixelSize(2131165391) * 2);

        // Layout for each option button
        Resources resources = activity.getResources();
        // Equal margins on all four sides, shared by every option button.
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayout.setMargins(resources.getDimensionPixelSize(2131165389),
                resources.getDimensionPixelSize(2131165389),
                resources.getDimensionPixelSize(2131165389),
                resources.getDimensionPixelSize(2131165389));
        // Only the top divider gets a top margin; dividerLayout below has none, so each later
        // divider sits right under its button's margin.
        LinearLayout.LayoutParams dividerTopLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(2131166131));
        dividerTopLayout.setMargins(activity.getResources().getDimensionPixelSize(2131165392),
                activity.getResources().getDimensionPixelSize(2131165389),
                activity.getResources().getDimensionPixelSize(2131165392), 0);
        LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(2131166131));
        dividerLayout.setMargins(activity.getResources().getDimensionPixelSize(2131165392), 0,
                activity.getResources().getDimensionPixelSize(2131165392), 0);

        ((LinearLayout) contentView.findViewById(R.id.choice_list)).removeAllViews();

        // Add a divider at the top of the list
        Button dividerTop = new Button(activity);
        // The list starts with this divider, so with two options the container holds five
        // children: divider, button, divider, button, divider.
        dividerTop.setBackgroundColor(activity.getColor(2131100516));
        ((LinearLayout) contentView.findViewById(R.id.choice_list)).addView(dividerTop, dividerTopLayout);


        if (queryType == MODE_ALL) {
            // Add title
            popupBuilder.setTitle(activity.getString(2131887520));

            // Add answers
            String[] answers = {activity.getString(2131886510),
                    activity.getString(2131886511)};
            // Each option passes -1 as answer and true as isEnabled.
            for (int counter = 0; counter < answers.length; counter++)
                addNameButton(activity, popup, contentView, answers[counter], mCallback, buttonLayout, -1, true, dividerLayout);
        } else if (queryType == MODE_BY_NAME) {
            // Add title
            popupBuilder.setTitle(activity.getString(2131887521));

            // Add answers
            if (queryValue.equals(activity.getString(2131886511))) {
                // Both name branches offer the same first option and differ only in the second.
                String[] answers = {activity.getResources().getString(2131886509),
                        activity.getResources().getString(2131886512)};
                for (int counter = 0; counter < answers.length; counter++)
                    addNameButton(activity, popup, contentView, answers[counter], mCallback, buttonLayout, -1, true, dividerLayout);
            } else if (queryValue.equals(activity.getString(2131886510))) {
                String[] answers = {activity.getResources().getString(2131886509),
                        activity.getResources().getString(2131886513)};
                for (int counter = 0; counter < answers.length; counter++)
                    addNameButton(activity, popup, contentView, answers[counter], mCallback, buttonLayout, -1, true, dividerLayout);
            }
        }

        // Show popup
        popupBuilder.show(activity, anchor, UiUtils.getThemeIndex(activity));
    }
}
