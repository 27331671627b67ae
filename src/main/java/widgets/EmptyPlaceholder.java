package widgets;

import android.content.Context;
import android.view.View;

/**
 * Stands in the grid when there is no reservation to show.
 */
public class EmptyPlaceholder extends View {

    public EmptyPlaceholder(Context context, long entryId) {
        super(context);
    }
}
