/*
 * Shows a popup that lists one button for each appointment row from ApptLookup whose flag column
 * is nonzero, and reports the tapped row's id back through a Handler.Callback. showItemList builds
 * the popup through PopupBuilder, fills its choice_list container and shows it at the anchor. Each
 * button's click listener dismisses the popup and then calls postItemSelection, which wraps the id
 * in a Message.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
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

public abstract class ItemListPopup {

    public static void showItemList(Activity activity,
                                    View anchor,
                                    DatabaseHelper dbAdapter,
                                    final Handler.Callback mCallback) {

        // Build popup
        final PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, 2131492930);
        final View contentView = popupBuilder.getContentView();
        final PopupWindow popup = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(activity.getString(2131887036));

        // Get appointments with items
        ArrayList<EntryRow> result = ApptLookup.getAppointments(activity, dbAdapter);
        // When the lookup gives null or no rows, the method returns before show is called, so no
        // popup appears and the callback never fires.
        if (result == null) return;
        if (result.size() == 0) return;

        // Build button list
        ((LinearLayout) contentView.findViewById(R.id.choice_list)).removeAllViews();
        // One LayoutParams instance is shared by every button added below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // All three margins scale the same dimension: if it is 20px, left and right become
        // (int)(20*0.6)=12 and bottom (int)(20*0.52)=10, since 10.4 is truncated.
        params.leftMargin = (int) (activity.getResources().getDimensionPixelSize(2131165398) * 0.6f);
        params.rightMargin = (int) (activity.getResources().getDimensionPixelSize(2131165398) * 0.6f);
        params.bottomMargin = (int) (activity.getResources().getDimensionPixelSize(2131165398) * 0.52f);
        params.topMargin = 0;

        // Add buttons
        for (int counter = 0; counter < result.size(); counter++) {
            // Rows whose integer under this column is 0 get no button, so the list can have fewer
            // buttons than result has rows.
            if (result.get(counter).getValues().getAsInteger(activity.getString(2131886697)) != 0) {
                // Copied into a final local so the click listener still sees this row's id after
                // the loop moves on.
                final long answer = result.get(counter).getId();
                int servantType = result.get(counter).getValues().getAsInteger(activity.getString(2131886698));
                String buttonLabel = result.get(counter).getValues().getAsString(activity.getString(2131886704));
                // The label is the two string columns joined with no separator.
                buttonLabel += result.get(counter).getValues().getAsString(activity.getString(2131886701));

                Button button = new Button(activity);
                // The background drawable depends on the row's type value, as chosen by
                // ApptLookup.
                button.setBackgroundResource(ApptLookup.getBackgroundForType(activity, servantType));
                UiUtils.applyTextStyle(activity, button, 2131952875);
                button.setSingleLine();
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setTextColor(Color.WHITE);
                button.setText(buttonLabel);
                button.setPadding(activity.getResources().getDimensionPixelSize(2131165392),
                        activity.getResources().getDimensionPixelSize(2131165391),
                        activity.getResources().getDimensionPixelSize(2131165392),
                        activity.getResources().getDimensionPixelSize(2131165391));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is closed first; the callback runs later, when the queued
                        // message is handled.
                        popup.dismiss();
                        postItemSelection(v, mCallback, answer);
                    }
                });
                ((LinearLayout) contentView.findViewById(R.id.choice_list)).addView(button, params);
            }
        }

        // Show popup
        popupBuilder.show(activity, anchor, UiUtils.getThemeIndex(activity));
    }

    /**
     * A Handler built with only a callback is bound to the calling thread's Looper, so sendMessage
     * queues the message and handleMessage runs on a later pass of that loop, not inside this
     * call. It always returns true.
     */
    public static boolean postItemSelection(View view, final Handler.Callback callback, long answer) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        // The id is boxed as a Long, so the receiver must cast message.obj to Long.
        message.obj = new Long(answer);
        handler.sendMessage(message);
        return true;
    }

}
