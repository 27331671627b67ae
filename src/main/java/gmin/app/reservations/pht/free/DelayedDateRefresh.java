/*
 * Runnable that passes its listener's stored date, handler, data sources and row map to
 * ReservationGrid.refreshDateView.
 */
package gmin.app.reservations.pht.free;

class DelayedDateRefresh implements Runnable {
    final DateClickListener owner;

    DelayedDateRefresh(DateClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DateClickListener d = owner;
        ReservationGrid.refreshDateView(d.activity, d.db, d.settings, d.handler, d.year, d.month, d.day, d.map);
    }
}
