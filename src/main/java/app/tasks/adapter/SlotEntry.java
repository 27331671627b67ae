package app.tasks.adapter;

/**
 * A task slot generated from a reservation: the task row, the reservation and the slot time.
 */
public class SlotEntry {
    public final long slotId;
    public final long rowId;
    public final long startMillis;

    public SlotEntry(long slotId, long rowId, long startMillis) {
        this.slotId = slotId;
        this.rowId = rowId;
        this.startMillis = startMillis;
    }
}
