/*
 * Callback for a view that reports its new scroll position with the old one, so a listener can
 * tell which axis moved.
 */
package gmin.app.reservations.pht.free;

import android.view.View;

interface ScrollListener {

	void onScrolled(View scrollSource,
			int scrollX,
			int scrollY,
			int oldX,
			int oldY);

}
