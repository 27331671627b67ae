/*
 * Lets a scrollable view be given a ScrollListener to notify whenever it scrolls.
 */
package gmin.app.reservations.pht.free;

interface ScrollSource {

	void setScrollListener(ScrollListener listener);

}
