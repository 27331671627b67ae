/*
 * Reuses SearchRsv_v2 and changes only the mode and the picker. By resource it opens
 * TemplatePicker and passes the picked id and its name to picked. By group it opens ItemListPopup
 * and passes the group's colour index instead of an id, so groupId then holds that index.
 */
package gmin.app.reservations.pht.free.srch2;

import app.list.ListMode;
import app.ui.ApptLookup;
import app.ui.EntryQuery;
import app.ui.ItemListPopup;
import app.ui.TemplatePicker;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import gmin.app.reservations.pht.free.R;

/**
 * The reservation search by resource (blank-key extra 0) or by group (1).
 */
public class SearchResourceRsv_v2 extends SearchRsv_v2 {

    @Override
    protected ListMode readMode() {
        // Only the value 1 selects groups; any other value, including a missing extra, selects
        // resources.
        return getIntent().getIntExtra("", 0) == 1 ? ListMode.BY_GROUP : ListMode.BY_SERVICE;
    }

    @Override
    protected void pick(View anchor) {
        if (mode == ListMode.BY_SERVICE) {
            TemplatePicker.show(activity, anchor, database, new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    // A null or -1 result is a cancelled pick and leaves the current pick in
                    // place.
                    if (msg.obj == null || (Long) msg.obj == -1L) return true;
                    long id = (Long) msg.obj;
                    picked(id, (String) EntryQuery.getNameMap(activity, database).get(id));
                    return true;
                }
            });
        } else {
            // A group is a servant; reservations carry its colour index.
            ItemListPopup.showItemList(activity, anchor, database, new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    ContentValues group = ApptLookup.getServant((Long) msg.obj, activity, database);
                    // A null group leaves the pick unchanged.
                    if (group == null) return true;
                    picked(group.getAsInteger(getString(R.string.sc_13_ds_servant_color)),
                            group.getAsString(getString(2131886704)) + group.getAsString(getString(2131886701)));
                    return true;
                }
            });
        }
    }
}
