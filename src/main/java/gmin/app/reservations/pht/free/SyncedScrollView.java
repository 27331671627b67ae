/*
 * Passes each scroll change, with its new and old offsets, to the single listener set through
 * ScrollSource. Setting another listener replaces the first, and null stops the reporting.
 */
package gmin.app.reservations.pht.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling to the listener ScrollSyncManager sets.
 */
public class SyncedScrollView extends ScrollView implements ScrollSource {

    private ScrollListener listener;

    public SyncedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // Base handling runs before the listener hears of the change.
        super.onScrollChanged(x, y, oldX, oldY);
        if (listener != null) {
            listener.onScrolled(this, x, y, oldX, oldY);
        }
    }
}
