package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import popup.PopupBuilder;

/**
 * Edit or delete one linked record. The result's arg1 is the button pressed
 * (R.id.pht_menu_popup_edit or R.id.pht_toolbar_button_delete), arg2 the category passed in and
 * obj the record id as a Long.
 */
public class ItemPickerDialog {

    public static void show(Activity activity, final long recordId, final int category, View anchor, String title, final Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.ui_item_picker);
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(title);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                Message m = new Message();
                m.arg1 = v.getId();
                m.arg2 = category;
                m.obj = Long.valueOf(recordId);
                new Handler(callback).sendMessage(m);
            }
        };
        builder.getContentView().findViewById(R.id.pht_menu_popup_edit).setOnClickListener(listener);
        builder.getContentView().findViewById(R.id.pht_toolbar_button_delete).setOnClickListener(listener);
        builder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
