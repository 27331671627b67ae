package gmin.app.reservations.pht.free;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Mirrors a scroll on one registered view to the others of a matching type.
 */
public class ScrollSynchronizer implements ScrollListener {

	private static final int HORIZONTAL_SCROLL_MODE = 1;

	private static final int VERTICAL_SCROLL_MODE = 2;

	/**
	 * Holds every registered source; the loop casts each to View, so all sources must be Views.
	 */
	private ArrayList scrollViews = new ArrayList(4);

	private volatile boolean dispatching = false;

	private int scrollMode = HORIZONTAL_SCROLL_MODE;

	/**
	 * Create a synchronizer and connect it to the scroll sources in the
	 * activity.
	 * 
	 * @param a
	 *            activity containing scroll sources.
	 */

	public static void bindActivityScrollViews(Activity a) {
		// The synchronizer stays reachable only through the listener each registered view holds.
		ScrollSynchronizer ss = new ScrollSynchronizer();
		ss.registerScrollView((SyncedHorizontalScrollView) a
				.findViewById(2131296592));
		ss.registerScrollView((SyncedHorizontalScrollView) a
				.findViewById(2131297184));
	}

	@Override
	public void onScrolled(View scrollSource, int scrollX, int scrollY,
			int oldX, int oldY) {

		// skip if we are still synchronizing other scroll sources

		if (dispatching)
			return;
		// Set before scrolling the others so the scroll events they raise back into this listener
		// are ignored.
		dispatching = true;

		// determine scrolling and skip if none or duplicated

		if (scrollX != oldX) {
			// A change in X takes priority; a move in both axes counts as horizontal.
			scrollMode = HORIZONTAL_SCROLL_MODE;
		} else if (scrollY != oldY) {
			scrollMode = VERTICAL_SCROLL_MODE;
		} else {
			// Cleared here too, or every later event would be skipped.
			dispatching = false;
			return;
		}

		// scroll each scrollable in the same manner

		for (Iterator i = scrollViews.iterator(); i.hasNext();) {

			// skip the source scrollable

			View view = (View) i.next();
			if (view == scrollSource)
				continue;

			// scroll views with the same mode as scroll source

			if (((scrollMode == HORIZONTAL_SCROLL_MODE) && (view instanceof HorizontalScrollView))
					|| ((scrollMode == VERTICAL_SCROLL_MODE) && (view instanceof ScrollView))
					|| ((scrollMode == VERTICAL_SCROLL_MODE) && (view instanceof ListView))) {
				view.scrollTo(scrollX, scrollY);
			}
		}

		// mark end of syncing

		dispatching = false;

	}

	/**
	 * Connect the synchronizer to a scroll source (scrollable view).
	 * 
	 * @param scrollSource
	 *            the scroll source to connect to.
	 */

	public void registerScrollView(ScrollSource scrollSource) {
		// No duplicate check: registering twice adds the view twice.
		scrollViews.add(scrollSource);
		scrollSource.setScrollListener(this);
	}

}
