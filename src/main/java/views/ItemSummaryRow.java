package views;

import android.content.Context;
import android.widget.TableLayout;

/**
 * The summary block of one linked record; rowId is that record's id.
 */
public class ItemSummaryRow extends TableLayout {

    public long rowId;

    public ItemSummaryRow(Context context, long rowId) {
        super(context);
        this.rowId = rowId;
    }
}
