package widgets;

import android.content.Context;
import android.widget.TextView;

/**
 * The name cell of a resource (entry) row.
 */
public class ResourceCellView extends TextView {

    public long entryId;

    public ResourceCellView(Context context, long entryId) {
        super(context);
        this.entryId = entryId;
    }
}
