/*
 * Keeps several scroll views at the same position. Each view added through addScrollView reports
 * its scrolls to the manager, which copies the new position to the other registered views of the
 * matching kind. attachSync links the two scroll views of an activity this way. The manager holds
 * no other state than its view list and a re-entry flag.
 */
package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Manages synchronization between multiple scrollable views.
 * Handles both horizontal and vertical scrolling.
 */
public class ScrollSyncManager implements ScrollListener {
    /**
     * Registered sources; each must also be a View, since onScrolled casts it.
     */
    private ArrayList scrollListeners = new ArrayList<>(4);
    /**
     * Set while positions are being copied. A target's scrollTo fires its own listener back into
     * onScrolled, and this flag makes that nested call return at once instead of looping.
     */
    private volatile boolean syncing = false;
    private int scrollDirection = 1; // HORIZONTAL_SCROLL

    /**
     * Initialize scroll synchronization for the given activity
     */
    public static void attachSync(Activity activity) {
        // The manager is not stored anywhere; it stays reachable through the listeners set on the
        // views.
        ScrollSyncManager syncManager = new ScrollSyncManager();
        ScrollSource hdScrlHat = (SyncedScrollView) activity.findViewById(R.id.hdScrlHat);
        ScrollSource hdScroll = (SyncedScrollView) activity.findViewById(R.id.hdScroll);

        syncManager.addScrollView(hdScrlHat);
        syncManager.addScrollView(hdScroll);
    }

    /**
     * Handle scroll events and synchronize other views
     */
    @Override
    public void onScrolled(View source, int newX, int newY, int oldX, int oldY) {
        if (syncing) {
            return;
        }

        syncing = true;

        // Determine scroll direction
        if (newX != oldX) {
            scrollDirection = 1; // HORIZONTAL_SCROLL
        } else if (newY != oldY) {
            scrollDirection = 2; // VERTICAL_SCROLL
        } else {
            syncing = false;
            return;
        }

        // Synchronize other scroll views
        for (ScrollSource target : (ArrayList<ScrollSource>) scrollListeners) {
            View targetView = (View) target;
            if (targetView == source) {
                continue;
            }

            // Horizontal moves go only to HorizontalScrollView targets, and vertical moves only to
            // ScrollView or ListView targets. Both coordinates are applied in each case.
            if ((scrollDirection == 1 && targetView instanceof HorizontalScrollView)
                    || (scrollDirection == 2 && (targetView instanceof ScrollView || targetView instanceof ListView))) {
                targetView.scrollTo(newX, newY);
            }
        }

        syncing = false;
    }

    /**
     * Adds the view and makes this manager its listener, so its scrolls are broadcast from then
     * on.
     */
    public void addScrollView(ScrollSource scrollView) {
        scrollListeners.add(scrollView);
        scrollView.setScrollListener(this);
    }
}
